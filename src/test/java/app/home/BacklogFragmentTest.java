/*
 * Checks the main screen's message tab. The backlog cached in pref "pref_msg_count" shows on open.
 * Showing the tab reloads it from the backend and rewrites the cache. Tapping an item opens its
 * route with "?s=" appended.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.yz.jdd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class BacklogFragmentTest {

    private MainScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MainScreen();
    }

    @After
    public void stop() {
        // Stops the backend after each test so none outlives it.
        screen.server.stop();
    }

    @Test
    public void theCachedMessagesShowAndAreReloadedWhenTheTabIsShown() throws Exception {
        PrefUtil.putString(screen.context, "pref_msg_count",
                "{\"appMsgVoList\":[{\"title\":\"待发货\",\"count\":1,\"nextStip\":\"vuepages/index.html#/ship\"}]}");
        screen.server.addBacklog(MainScreen.ACCOUNT, "退款待审核", 3, "vuepages/index.html#/refund");
        screen.server.addBacklog(MainScreen.ACCOUNT, "待发货", 2, "vuepages/index.html#/ship");
        screen.open();
        ListView messages = (ListView) screen.view("message", R.id.message_list_view);
        // Only the one cached item appears, not the backend's two, so the list on open comes from
        // the cache.
        assertEquals(1, messages.getCount());

        screen.activity.findViewById(R.id.tab_message).performClick();
        await(() -> messages.getCount() == 2);
        assertTrue(PrefUtil.getString(screen.context, "pref_msg_count").contains("退款待审核"));
        TextView first = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(android.R.id.text2);
        // The backlog's count of 3 shows as "3 条待处理".
        assertEquals("3 条待处理", first.getText().toString());
        messages.performItemClick(null, 0, 0);
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/refund?s="));
    }
}
