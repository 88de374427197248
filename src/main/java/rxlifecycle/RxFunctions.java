package rxlifecycle;

import io.reactivex.Completable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.CancellationException;

final class RxFunctions {
    /**
     * An OutsideScopeException maps to true. Any other throwable is first handed to
     * Exceptions.propagate, and false is returned only if that call returns.
     */
    static final Function<Throwable, Boolean> isOutsideScope = new Function<Throwable, Boolean>() {
        @Override public Boolean apply(Throwable throwable) throws Exception {
            if (throwable instanceof OutsideScopeException) {
                return true;
            }

            Exceptions.propagate(throwable);
            return false;
        }
    };

    static final Predicate<Boolean> isTrue = new Predicate<Boolean>() {
        @Override public boolean test(Boolean bool) throws Exception {
            // Auto-unboxing, so a null Boolean here throws NullPointerException.
            return bool;
        }
    };

    /**
     * The item is ignored. Each one becomes a Completable built from a fresh CancellationException.
     */
    static final Function<Object, Completable> toCancellation = new Function<Object, Completable>() {
        @Override
        public Completable apply(Object ignore) throws Exception {
            return Completable.error(new CancellationException());
        }
    };
}
