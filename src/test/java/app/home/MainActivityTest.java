/*
 * Robolectric tests of the merchant main screen, each run against a local merchant server that a
 * fresh MainScreen starts and signs in to before the test. Each test opens MainActivity through
 * that helper, then drives it by clicking tabs, posting Tracker events or sending broadcasts. It
 * checks the outcome through fragment visibility, stored preferences, started activity or service
 * intents, toasts and text-to-speech output. Because MainScreen.nextStarted consumes the next
 * started activity, an assertion only sees activities started since the last such call.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarel.iot.auth.Auth;
import com.taldarel.iot.service.HeartBeatService;
import com.yz.jdd.R;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.webview.H5BridgeFragment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.voice.SpeechManager;
import bus.Tracker;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Rebuilt before every test, so each test gets its own server, login session and activity.
     */
    private MainScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MainScreen();
    }

    @After
    public void stop() {
        // Releases the server port opened by the MainScreen constructor, even when the test
        // failed.
        screen.server.stop();
    }

    @Test
    public void theTabsSwitchAndTheH5EntryOpensTheH5HomePage() throws Exception {
        screen.open();
        // The menu names come from the server during startup, so a stored menu containing this
        // entry shows the fetch reached the server.
        assertTrue(PrefUtil.getString(screen.context, "pref_menuinfo").contains("门店简介"));
        assertTrue(screen.fragment("home").isVisible());
        assertTrue(screen.fragment("order").isHidden());
        screen.activity.findViewById(R.id.tab_order).performClick();
        // The tab switch may finish on a later looper pass, so the test waits instead of asserting
        // at once.
        await(() -> screen.fragment("order").isVisible());
        assertTrue(screen.fragment("home").isHidden());
        assertTrue(screen.activity.findViewById(R.id.tab_order).isSelected());
        assertFalse(screen.activity.findViewById(R.id.tab_home).isSelected());

        screen.activity.findViewById(R.id.tab_h5).performClick();
        // The H5 entry must pass through the address given to open() unchanged, together with the
        // session stored at sign-in.
        Intent h5 = MainScreen.nextStarted("com.yz.jdd.webview.H5BridgeFragment");
        assertEquals(MainScreen.H5_HOME, h5.getStringExtra("h5_web_url"));
        assertEquals(PrefUtil.getString(screen.context, "sessionId"), h5.getStringExtra("sessionId"));
    }

    @Test
    public void theHostShowsTheMessagesAndRefreshesThePagesTheH5PagesName() throws Exception {
        screen.open();
        // Posting this event is how the host is asked to bring the messages fragment forward.
        Tracker.getInstance().post("event_fragment_change", "");
        await(() -> screen.fragment("message").isVisible());
        ListView messages = (ListView) screen.view("message", R.id.message_list_view);
        await(() -> messages.getAdapter() != null);

        screen.server.addBacklog(MainScreen.ACCOUNT, "退款待审核", 2, "vuepages/index.html#/refund");
        // The broadcast names the page to reload; newsPage should refetch the backlog, so the list
        // grows from zero to one row.
        screen.context.sendBroadcast(new Intent("updateNativePage").putExtra("page", "newsPage"));
        await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        assertTrue(PrefUtil.getString(screen.context, "pref_msg_count").contains("退款待审核"));

        screen.server.addOrder(MainScreen.ACCOUNT, "0", LocalDate.now().toString(), "5.00");
        // The same broadcast with orderPage reloads the cash orders, and today's single order
        // forms one day group.
        screen.context.sendBroadcast(new Intent("updateNativePage").putExtra("page", "orderPage"));
        OrderListFragment orders = screen.fragment("order");
        await(() -> orders.cashList.getExpandableListAdapter().getGroupCount() == 1);
    }

    @Test
    public void theMainScreenStartsTheHeartBeatWithTheDevicesCredentialsFromTheDeviceCloud() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port number that was free at that moment
        // for the broker to listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        screen.server.startBroker(port);
        // The device id stored here must become the heartbeat user name.
        PrefUtil.putString(screen.context, "STRING_GUID", "dev1");
        screen.open();
        // The heartbeat service starts only after the device credentials come back from the device
        // cloud, so the test waits for it.
        await(() -> shadowOf(screen.activity).peekNextStartedService() != null);
        Intent started = shadowOf(screen.activity).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        Auth auth = (Auth) started.getSerializableExtra("auth");
        assertEquals("tcp://127.0.0.1:" + port, auth.getUrl());
        assertEquals("dev1", auth.getUserName());
    }

    @Test
    public void aNewOrderFromTheHeartBeatReachesTheOrdersTabAndTheOpenH5Page() throws Exception {
        screen.open();
        screen.activity.findViewById(R.id.tab_h5).performClick();
        // The started intent is replayed into a real H5BridgeFragment activity so that its WebView
        // exists and can record loaded URLs.
        H5BridgeFragment h5 = Robolectric.buildActivity(H5BridgeFragment.class,
                MainScreen.nextStarted(H5BridgeFragment.class.getName())).setup().get();
        // The WebView is the first child of the webview container, not the container itself.
        WebView page = (WebView) ((ViewGroup) h5.findViewById(R.id.webview)).getChildAt(0);
        Tracker.getInstance().post("event_voice_broadcat", "");
        await(() -> "javascript:AppUtil.trigger(AppUtil.EVENTS.NEW_ORDER_EVENT);".equals(shadowOf(page).getLastLoadedUrl()));
        assertTrue(ShadowToast.showedToast("您有新订单!"));
    }

    @Test
    public void aPaymentFromTheHeartBeatIsSpoken() throws Exception {
        Field instance = SpeechManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the cached SpeechManager so the one built for this test speaks through this
        // test's TextToSpeech shadow.
        instance.set(null, null);
        screen.open();
        Tracker.getInstance().post("event_qrcode_pay", "微信收款0.01元");
        await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && "微信收款0.01元".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    @Test
    public void withoutAnAddressAsAfterABindTheH5EntryOpensTheH5HomeWithTheSession() {
        // Built without an h5_web_url extra, so the H5 entry must compose its address from the
        // stored session instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_h5).performClick();
        String url = MainScreen.nextStarted(H5BridgeFragment.class.getName()).getStringExtra("h5_web_url");
        assertTrue(url, url.contains("vuepages/index.html#/?s=" + PrefUtil.getString(screen.context, "sessionId") + "&"));
    }

    @Test
    public void aLogoutFromAnH5PageClosesTheMainScreen() throws Exception {
        screen.open();
        Tracker.getInstance().post("event_302_code", "");
        // Asserted right after posting, so finishing must happen while the event is being
        // delivered, without a looper pass.
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void theAccountsFirstShopIsTheHomeCashierAndEvoucherShop() throws Exception {
        // Shops are added in this order; the first added must win for the home name and both
        // stored shop ids.
        screen.server.addShop(MainScreen.ACCOUNT, "s1", "一号店");
        screen.server.addShop(MainScreen.ACCOUNT, "s2", "二号店");
        screen.open();
        assertEquals("一号店", ((TextView) screen.view("home", R.id.tv_store_name)).getText().toString());
        assertEquals("s1", PrefUtil.getString(screen.context, "pref_cash_shopid"));
        assertEquals("s1", PrefUtil.getString(screen.context, "pref_evoucher_shopid"));
        // The shop count covers every shop of the account, here two.
        assertEquals(2, PrefUtil.getInt(screen.context, "pref_evoucher_shopnum", 0));
    }
}
