/*
 * Robolectric tests of the profile tab, run after MainScreen has signed in and the profile tab has
 * been clicked. They read the user fields, click the detail area and the rows of the menu
 * container, and check which activity each click starts through MainScreen.nextStarted and
 * nextPage. The sales manager test changes the server record between two clicks to show both
 * outcomes of that row.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private MainScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MainScreen();
        screen.open();
        // Every test starts on the profile tab.
        screen.activity.findViewById(R.id.tab_profile).performClick();
    }

    @After
    public void stop() {
        screen.server.stop();
    }

    private TextView row(int index) {
        // Menu rows are the plain TextView children of the menu container, in display order.
        return (TextView) ((ViewGroup) screen.view("profile", R.id.menu_container)).getChildAt(index);
    }

    @Test
    public void theUserShowsWithAMaskedPhoneAndTheMenuRowsOpenTheirPages() throws Exception {
        TextView phone = (TextView) screen.view("profile", R.id.phone);
        // The user data arrives from the server after the tab is shown, so the test waits for any
        // phone text.
        await(() -> phone.getText().length() > 0);
        // The account keeps its first three and last four digits, with the four in between masked.
        assertEquals("139****0001", phone.getText().toString());
        assertEquals(MainScreen.ACCOUNT, ((TextView) screen.view("profile", R.id.name)).getText().toString());
        screen.view("profile", R.id.detail_layout).performClick();
        String detail = MainScreen.nextPage();
        // The detail page receives the full account as both mobile and name.
        assertTrue(detail, detail.contains("vuepages/index.html#/myDetail?") && detail.contains("&mobile=13900000001&name=13900000001&"));

        assertEquals(3, ((ViewGroup) screen.view("profile", R.id.menu_container)).getChildCount());
        assertEquals("语音播报", row(0).getText().toString());
        row(0).performClick();
        // Only the class of the started activity is checked here.
        MainScreen.nextStarted(SettingsActivity.class.getName());
        assertEquals("帮助中心", row(2).getText().toString());
        row(2).performClick();
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/help?s="));
    }

    @Test
    public void theSalesManagerRowOpensTheContactPageOrDialsTheManager() throws Exception {
        assertEquals("销售经理", row(1).getText().toString());
        // With no sales manager recorded on the server, the row opens the contact H5 page.
        row(1).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/concat?s="));

        // Once a number is recorded, the same row opens the dialer with it instead of a page.
        screen.server.setSalesManager(MainScreen.ACCOUNT, "13800000002");
        row(1).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
    }
}
