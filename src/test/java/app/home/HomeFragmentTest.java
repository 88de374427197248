/*
 * Tests the main screen's home tab against the backend. It covers today's figures and
 * pull-to-refresh; the menu, news, store and banner entries read from the backend's menu; and the
 * scan popup and the other entries. It also covers the sales-manager popup in both forms, and
 * checks that leaving the tab before the sales-manager request answers brings no error and no new
 * screen.
 */
package app.home;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.youth.banner.Banner;
import com.yz.jdd.R;
import com.yz.jdd.module.main.ActivityPopupWindow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;
import rx.plugins.RxJavaHooks;

import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainScreen screen;

    @Before
    public void start() throws Exception {
        screen = new MainScreen();
    }

    @After
    public void stop() {
        screen.server.stop();
    }

    /**
     * Text of the home tab's view with the given id.
     */
    private String text(int id) {
        return ((TextView) screen.view("home", id)).getText().toString();
    }

    @Test
    public void todaysFiguresShowAndAPullRefreshesThem() throws Exception {
        // Yesterday's 3.00 must not count, so today's figures show 12.50 alone.
        screen.server.addOrder(MainScreen.ACCOUNT, "0", LocalDate.now().toString(), "12.50");
        screen.server.addOrder(MainScreen.ACCOUNT, "0", LocalDate.now().minusDays(1).toString(), "3.00");
        screen.open();
        // Waits because the figures arrive from the backend after the screen opens.
        await(() -> "12.50".equals(text(R.id.tv_pay_amt)));
        assertEquals("12.50", text(R.id.tv_income));
        assertEquals("0.00", text(R.id.tv_refund));
        assertTrue(text(R.id.tv_update_time).startsWith("数据更新时间: " + LocalDate.now()));

        // A third order today, then a pull refresh: the amount becomes 12.50 + 7.50 = 20.00 only
        // if the refresh asks the backend again.
        screen.server.addOrder(MainScreen.ACCOUNT, "0", LocalDate.now().toString(), "7.50");
        ((SmartRefreshLayout) screen.view("home", R.id.pull_refresh_layout)).autoRefresh();
        await(() -> "20.00".equals(text(R.id.tv_pay_amt)));
    }

    @Test
    public void theCachedMenuNewsStoreAndBannerOpenTheirPages() throws Exception {
        String url = PrefUtil.getString(screen.context, "server_url");
        // Uploads a real picture to the backend first, so the banner's imgUrl points to an image
        // it can load.
        RequestBody picture = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "ad.png",
                RequestBody.create(MediaType.get("image/png"), Files.readAllBytes(Paths.get("src/main/res/mipmap/hstyf.png")))).build();
        String reply = new OkHttpClient().newCall(new Request.Builder().url(url + "upload/picture").post(picture).build()).execute().body().string();
        String image = JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("resultObject").get("url").getAsString();
        // The store is marked local, and the news and ad are marked server. The assertions below
        // expect local routes to get "?s=" appended and server URLs to open unchanged.
        screen.server.setMenu("{tab0: {store: {router: 'vuepages/index.html#/store', target: 'local'}, menuList: [{title: '会员', router: 'vuepages/index.html#/member'}],"
                + " news: {title: '新功能', router: 'https://news.example/1', target: 'server'},"
                + " adList: [{imgUrl: '" + image + "', router: 'https://ad.example/1', backUrl: 'https://ad.example/done', title: '活动', target: 'server'}]}, tab3: {}}");
        screen.open();

        GridView grid = (GridView) screen.view("home", R.id.gv_home_menu);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/member?s="));
        assertEquals("新功能", text(R.id.tv_news));
        screen.view("home", R.id.tv_news).performClick();
        assertEquals("https://news.example/1", MainScreen.nextPage());
        screen.view("home", R.id.rl_store).performClick();
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/store?s="));

        assertEquals(View.VISIBLE, screen.view("home", R.id.cl_ad).getVisibility());
        ImageView ad = (ImageView) ((Banner) screen.view("home", R.id.banner)).getChildAt(0);
        // Waits for the uploaded image to be in the banner before tapping it.
        await(() -> ad.getDrawable() != null);
        ad.performClick();
        Intent page = MainScreen.nextStarted("com.yz.jdd.webview.H5BridgeOtherActivity");
        assertEquals("https://ad.example/1", page.getStringExtra("h5_web_url"));
        assertEquals("https://ad.example/done", page.getStringExtra("backUrl"));
    }

    @Test
    public void theScanPopupCashierAndMessageEntriesOpenTheirScreens() throws Exception {
        screen.open();
        screen.view("home", R.id.iv_scan).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_1).performClick();
        assertEquals("扫描设备二维码", MainScreen.nextStarted("com.yz.jdd.module.scan.view.ScanActivity").getStringExtra("title"));
        popup.getContentView().findViewById(R.id.tv_2).performClick();
        MainScreen.nextStarted("com.yz.jdd.module.scan.view.ScanEvoucherActivity");
        screen.view("home", R.id.iv_cashier).performClick();
        MainScreen.nextStarted("com.yz.jdd.module.cashier.CashierActivity");

        screen.view("home", R.id.cl_message_entry).performClick();
        // The message entry changes tab, so the test waits for the message fragment to show.
        await(() -> screen.fragment("message").isVisible());
    }

    @Test
    public void theSalesManagerPopupDialsTheManagerOrOpensTheContactPage() throws Exception {
        screen.open();
        screen.view("home", R.id.iv_kefu).performClick();
        // The popup starts only after the backend answers, so the test waits for it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // With no manager set, the popup carries the contact route, and its action opens that
        // page.
        Intent contact = MainScreen.nextStarted(ActivityPopupWindow.class.getName());
        assertEquals("vuepages/index.html#/concat", contact.getStringExtra("router"));
        Robolectric.buildActivity(ActivityPopupWindow.class, contact).setup().get().findViewById(R.id.tv_popup_action).performClick();
        assertTrue(MainScreen.nextPage().contains("vuepages/index.html#/concat?s="));

        // With a manager set, the same tap gives a popup showing the number; its action dials it
        // and closes the popup.
        screen.server.setSalesManager(MainScreen.ACCOUNT, "13800000002");
        screen.view("home", R.id.iv_kefu).performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent manager = MainScreen.nextStarted(ActivityPopupWindow.class.getName());
        ActivityPopupWindow popup = Robolectric.buildActivity(ActivityPopupWindow.class, manager).setup().get();
        assertEquals("您的销售经理电话：13800000002", ((TextView) popup.findViewById(R.id.tv_popup_message)).getText().toString());
        popup.findViewById(R.id.tv_popup_action).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void leavingBeforeTheSalesManagerAnswersOpensNothing() throws Exception {
        screen.open();
        // CopyOnWriteArrayList is used because the hooks can run on other threads while the test
        // reads the lists.
        List<Subscription> requests = new CopyOnWriteArrayList<>();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Records the Subscription returned by every subscribe, so the test can see when the
        // sales-manager request is cancelled.
        RxJavaHooks.setOnObservableReturn(request -> {
            requests.add(request);
            return request;
        });
        // an answer's exception ends up here, and on a device in the main thread's crash
        RxJavaHooks.setOnError(crashes::add);
        try {
            screen.view("home", R.id.iv_kefu).performClick();
            // Removes the home fragment at once, before the request answers, which is the case
            // under test.
            screen.activity.getFragmentManager().beginTransaction().remove(screen.fragment("home")).commitNow();
            // Waits until the first subscription recorded after the hook was set is unsubscribed.
            await(() -> requests.get(0).isUnsubscribed());
        } finally {
            // The hooks are static and global, so they are reset even on failure to keep them out
            // of later tests.
            RxJavaHooks.reset();
        }
        // No error reached the hook, and no screen started after the fragment went.
        assertEquals("[]", crashes.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
