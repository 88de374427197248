package rxlifecycle;

import b4.g_2;

public class RxLifecycle {

    /**
     * No null check of its own. The LifecycleTransformer constructor rejects a null lifecycle.
     */
    public static <T, R> LifecycleTransformer<T> bind(final y3.e_2<R> lifecycle) {
        return new LifecycleTransformer<>(lifecycle);
    }
    public static <T, R> LifecycleTransformer<T> bindWithCorrespondingEvents(final y3.e_2<R> lifecycle, final b4.e_2<R, R> correspondingEvents) {
        // Both arguments are checked before any operator is applied, so a null fails immediately,
        // not on subscription.
        j2.a_2.a(lifecycle, "lifecycle == null");
        j2.a_2.a(correspondingEvents, "correspondingEvents == null");

        return bind(shouldComplete(lifecycle.s(), correspondingEvents));
    }

    public static <T, R> LifecycleTransformer<T> bindUntilEvent(final y3.e_2<R> lifecycle, final R event) {
        j2.a_2.a(lifecycle, "lifecycle == null");
        // A null event is rejected here because filterEvent calls equals on each stream item with
        // this event as the argument.
        j2.a_2.a(event, "event == null");

        return bind(filterEvent(lifecycle, event));
    }

    /**
     * isOutsideScope turns an OutsideScopeException raised in this chain into true and other
     * errors into false. The result is then passed through isTrue.
     */
    private static <R> y3.e_2<Boolean> shouldComplete(y3.e_2<R> lifecycle, b4.e_2<R, R> correspondingEvents) {
        // Combines the mapped lifecycle event with the other lifecycle events;
        // true when the two events match.
        return y3.e_2.f(
                lifecycle.y(1L).n(correspondingEvents), lifecycle.t(1L),
                new b4.b_2<R, R, Boolean>() {
                  @Override
                  public Boolean a(R bindUntilEvent, R lifecycleEvent) throws Exception {
                    // equals is called on the lifecycle event, so a null event from the stream
                    // throws NullPointerException.
                    return lifecycleEvent.equals(bindUntilEvent);
                  }
                })
                .q(RxFunctions.isOutsideScope)
                .k(RxFunctions.isTrue);
    }

    private static <R> y3.e_2<R> filterEvent(y3.e_2<R> lifecycle, final R event) {
        return lifecycle.k(new g_2<R>() {
            @Override
            public boolean a(R activityEvent) throws Exception {
                // Matching uses equals, not identity, so an event equal to the bound one also
                // matches.
                return activityEvent.equals(event);
            }
        });
    }

}
