package rxlifecycle;

import b4.g_2;

import java.util.concurrent.CancellationException;

final class RxFunctions {
    /**
     * An OutsideScopeException maps to true. Any other throwable is first handed to
     * io.reactivex.exceptions.b_2.a, and false is returned only if that call returns.
     */
    static final b4.e_2<Throwable, Boolean> isOutsideScope = new b4.e_2<Throwable, Boolean>() {
        @Override public Boolean apply(Throwable throwable) throws Exception {
            if (throwable instanceof OutsideScopeException) {
                return true;
            }

            io.reactivex.exceptions.b_2.a(throwable);
            return false;
        }
    };

    static final g_2<Boolean> isTrue = new g_2<Boolean>() {
        @Override public boolean a(Boolean bool) throws Exception {
            // Auto-unboxing, so a null Boolean here throws NullPointerException.
            return bool;
        }
    };

    /**
     * The item is ignored. Each one becomes a y3.a_2 built from a fresh CancellationException.
     */
    static final b4.e_2<Object, y3.a_2> toCancellation = new b4.e_2<Object, y3.a_2>() {
        @Override
        public y3.a_2 apply(Object ignore) throws Exception {
            return y3.a_2.a(new CancellationException());
        }
    };
}
