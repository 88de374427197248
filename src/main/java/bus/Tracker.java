/*
 * Single app-wide event bus on a serialized PublishSubject: post wraps a tag and data in a
 * BusEvent and pushes it from any thread. with(activity or fragment) starts a Builder bound to the
 * owner's lifecycle observable; the caller sets tag, bindUntil and onEvent, then subscribe chains
 * a tag filter, a hop to the main thread and an RxLifecycle cut-off at the chosen event. A
 * subscription sees only events posted after it was made, since a PublishSubject replays nothing.
 */
package bus;

import android.os.Handler;
import android.os.Looper;

import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.activity.BaseFragment;

import java.util.concurrent.Executor;

import callback.EventCallback;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import lifecycle.LifecycleEvent;
import com.trello.rxlifecycle2.RxLifecycle;

/**
 * The app's event bus. {@link #post} hands an event to every live subscription of its tag; a
 * subscription is built with {@link #with}, and ends at its owner's lifecycle event.
 */
public final class Tracker {

    private static final Tracker INSTANCE = new Tracker();

    /** Runs at once on the main thread, and is posted to it from any other thread. */
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                new Handler(Looper.getMainLooper()).post(command);
            }
        }
    });

    /**
     * toSerialized lets post run from several threads at once without breaking the one-at-a-time
     * onNext rule of a subject.
     */
    private final Subject<BusEvent<?>> bus = PublishSubject.<BusEvent<?>>create().toSerialized();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    /**
     * The data may be of any type; subscribers receive it as BusEvent<?> and must cast it
     * themselves.
     */
    public void post(String tag, Object data) {
        bus.onNext(new BusEvent<>(tag, data));
    }

    public static Builder with(BaseActivity activity) {
        // Works for activities and fragments extending the app's base classes, whose lifecycle()
        // supplies the events a subscription can end at.
        return new Builder(activity.lifecycle());
    }

    public static Builder with(BaseFragment fragment) {
        return new Builder(fragment.lifecycle());
    }

    /** A subscription being built: its tag, the owner's event it ends at, and its callback. */
    public static final class Builder {
        private final Observable<LifecycleEvent> lifecycle;
        private String tag;
        private LifecycleEvent endEvent;
        private EventCallback<BusEvent<?>> callback;

        Builder(Observable<LifecycleEvent> lifecycle) {
            this.lifecycle = lifecycle;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder bindUntil(LifecycleEvent endEvent) {
            this.endEvent = endEvent;
            return this;
        }

        public Builder onEvent(EventCallback<BusEvent<?>> callback) {
            this.callback = callback;
            return this;
        }

        public Disposable subscribe() {
            // tag and callback are copied to locals so later calls on this Builder leave a made
            // subscription unchanged; tag must be set, since the filter calls tag.equals.
            final String tag = this.tag;
            final EventCallback<BusEvent<?>> callback = this.callback;
            return INSTANCE.bus
                    .filter(new Predicate<BusEvent<?>>() {
                        @Override
                        public boolean test(BusEvent<?> event) {
                            // Exact, case-sensitive tag match; events with another tag are dropped
                            // before the thread hop.
                            return tag.equals(event.getTag());
                        }
                    })
                    .observeOn(MAIN_THREAD)
                    .compose(RxLifecycle.<BusEvent<?>, LifecycleEvent>bindUntilEvent(lifecycle, endEvent))
                    .subscribe(new Consumer<BusEvent<?>>() {
                        @Override
                        public void accept(BusEvent<?> event) {
                            callback.call(event);
                        }
                    });
        }
    }
}
