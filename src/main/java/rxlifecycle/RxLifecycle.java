package rxlifecycle;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.ObjectHelper;

public class RxLifecycle {

    /**
     * No null check of its own. The LifecycleTransformer constructor rejects a null lifecycle.
     */
    public static <T, R> LifecycleTransformer<T> bind(final Observable<R> lifecycle) {
        return new LifecycleTransformer<>(lifecycle);
    }
    public static <T, R> LifecycleTransformer<T> bindWithCorrespondingEvents(final Observable<R> lifecycle, final Function<R, R> correspondingEvents) {
        // Both arguments are checked before any operator is applied, so a null fails immediately,
        // not on subscription.
        ObjectHelper.requireNonNull(lifecycle, "lifecycle == null");
        ObjectHelper.requireNonNull(correspondingEvents, "correspondingEvents == null");

        return bind(shouldComplete(lifecycle.share(), correspondingEvents));
    }

    public static <T, R> LifecycleTransformer<T> bindUntilEvent(final Observable<R> lifecycle, final R event) {
        ObjectHelper.requireNonNull(lifecycle, "lifecycle == null");
        // A null event is rejected here because filterEvent calls equals on each stream item with
        // this event as the argument.
        ObjectHelper.requireNonNull(event, "event == null");

        return bind(filterEvent(lifecycle, event));
    }

    /**
     * isOutsideScope turns an OutsideScopeException raised in this chain into true and other
     * errors into false. The result is then passed through isTrue.
     */
    private static <R> Observable<Boolean> shouldComplete(Observable<R> lifecycle, Function<R, R> correspondingEvents) {
        // Combines the mapped lifecycle event with the other lifecycle events;
        // true when the two events match.
        return Observable.combineLatest(
                lifecycle.take(1L).map(correspondingEvents), lifecycle.skip(1L),
                new BiFunction<R, R, Boolean>() {
                  @Override
                  public Boolean apply(R bindUntilEvent, R lifecycleEvent) throws Exception {
                    // equals is called on the lifecycle event, so a null event from the stream
                    // throws NullPointerException.
                    return lifecycleEvent.equals(bindUntilEvent);
                  }
                })
                .onErrorReturn(RxFunctions.isOutsideScope)
                .filter(RxFunctions.isTrue);
    }

    private static <R> Observable<R> filterEvent(Observable<R> lifecycle, final R event) {
        return lifecycle.filter(new Predicate<R>() {
            @Override
            public boolean test(R activityEvent) throws Exception {
                // Matching uses equals, not identity, so an event equal to the bound one also
                // matches.
                return activityEvent.equals(event);
            }
        });
    }

}
