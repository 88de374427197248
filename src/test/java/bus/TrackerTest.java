/*
 * Checks the tag-keyed event bus Tracker. A subscriber bound to an activity until DESTROY gets
 * only posts of its own tag, and it stops getting them once that activity is destroyed. Deliveries
 * arrive on the main thread. The subscribe helper collects each event's data into a list that the
 * tests compare afterwards.
 */
package bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yz.jdd.base.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import callback.EventCallback;
import lifecycle.LifecycleEvent;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    public static class OwnerActivity extends BaseActivity {
    }

    /**
     * Returns the list that the callback fills. The assertSame runs at each delivery and checks
     * that the delivery happens on the main looper.
     */
    private static List<Object> subscribe(BaseActivity owner, String tag) {
        final List<Object> received = new ArrayList<>();
        Tracker.with(owner).tag(tag).bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                received.add(event.getData());
            }
        }).subscribe();
        return received;
    }

    @Test
    public void postReachesLiveSubscribersOfItsTagOnlyUntilTheirScreenIsDestroyed() {
        // The first activity is kept as a controller so the test can later drive it through pause,
        // stop and destroy. The second only needs the activity.
        ActivityController<OwnerActivity> first = Robolectric.buildActivity(OwnerActivity.class).setup();
        OwnerActivity second = Robolectric.buildActivity(OwnerActivity.class).setup().get();
        List<Object> firstGot = subscribe(first.get(), "pay_complete_to_close");
        List<Object> secondGot = subscribe(second, "pay_complete_to_close");
        List<Object> otherTagGot = subscribe(second, "event_cancel_pay");

        Tracker.getInstance().post("pay_complete_to_close", "1");
        // Trace: post "1" reaches both pay_complete_to_close subscribers. After the first owner is
        // destroyed, post "2" reaches only the second, giving [1] and [1, 2]. The event_cancel_pay
        // subscriber gets nothing.
        first.pause().stop().destroy();
        Tracker.getInstance().post("pay_complete_to_close", "2");

        assertEquals(Collections.<Object>singletonList("1"), firstGot);
        assertEquals(Arrays.<Object>asList("1", "2"), secondGot);
        assertEquals(Collections.emptyList(), otherTagGot);
    }

    @Test
    public void postFromAnotherThreadArrivesOnTheMainThread() throws InterruptedException {
        List<Object> got = subscribe(Robolectric.buildActivity(OwnerActivity.class).setup().get(), "event_qrcode_pay");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Tracker.getInstance().post("event_qrcode_pay", "code");
            }
        });
        worker.start();
        worker.join();
        // After join the post has run, but nothing has arrived yet: a post from another thread is
        // queued to the main looper, not delivered on the worker.
        assertEquals(Collections.emptyList(), got);

        // Running the queued main-looper work delivers the event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.<Object>singletonList("code"), got);
    }
}
