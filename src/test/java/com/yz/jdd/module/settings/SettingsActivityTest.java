/*
 * Tests the settings screen against a local MerchantServer, preparing server state directly over
 * HTTP with OkHttp in the signed-in session and then checking what the screen loads, shows and
 * sends. Setup starts the server, stores its URL and logs in through the same call helper, so
 * every test begins with a valid sessionId pref. Screen actions are followed by settle, which
 * waits for the loading dialog to close, so assertions run only after that step's server calls are
 * answered. appVoiceSet is then queried to see what the screen saved. Device selectors are opened
 * and saved through openSelector and save, whose 2004 result makes the settings reload.
 */
package com.yz.jdd.module.settings;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.yz.jdd.R;
import com.yz.jdd.module.help.HelpActivity;
import com.yz.jdd.module.main.ChooseShopActivity;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.network.response.Response_UserSwitchSetting;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.voice.SpeechManager;
import backend.MerchantServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;
    private String serverUrl;

    @Before
    public void startServerAndLogIn() throws Exception {
        server = new MerchantServer();
        // start(0) picks a free port; the URL is kept in a field as well as the pref, so call can
        // build request URLs.
        serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
        PrefUtil.putString(context, "server_url", serverUrl);
        // Logs in directly against the server and stores the reply's resultObject string as the
        // session, before any activity is built.
        PrefUtil.putString(context, "sessionId", JsonParser.parseString(
                call("login", "{\"account\":\"13900000001\",\"password\":\"123456\"}")).getAsJsonObject().get("resultObject").getAsString());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Posts to the stand-in server in the signed-in session, as the app does. */
    private String call(String path, String json) throws Exception {
        // The sessionId header is read from prefs at call time, so a test that overwrites the pref
        // posts in that session.
        Request request = new Request.Builder().url(serverUrl + path).header("sessionId", PrefUtil.getString(context, "sessionId"))
                .post(RequestBody.create(MediaType.get("application/json"), json)).build();
        // try-with-resources closes the response once body().string() has read the whole reply.
        try (Response reply = new OkHttpClient().newCall(request).execute()) {
            return reply.body().string();
        }
    }

    private void setShop() throws Exception {
        // Stores one shop, S1; without one, saving is refused with a toast and nothing is sent, as
        // withoutAShopTheScreenAsksForOneAndSendsNothing checks.
        call("updateShopList", "{\"shopList\":[{\"shopId\":\"S1\",\"shopName\":\"一号店\"}]}");
    }


    /** Waits until the loading dialog is gone: the server calls of the last step are answered. */
    private static void settle() throws InterruptedException {
        // The latest dialog is the loading dialog of the last step; if it is already closed, the
        // wait ends at once.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static SettingsActivity open() throws InterruptedException {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening triggers the settings load, so the returned activity already shows the server's
        // values.
        settle();
        return activity;
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadedSettingsShowTheShopEachSwitchItsLimitLabelAndTheCancelOrderRow() throws Exception {
        setShop();
        // QRCODE_VOICE gets limitation 1 with two codes, which the label shows as a selected count
        // of 2.
        call("updateUserSwitchSetting", "{\"switchType\":\"QRCODE_VOICE\",\"switchSet\":\"OPEN\",\"limitation\":1,\"limitationList\":[\"c1\",\"c2\"]}");
        // POS has no limitation, which shows the not-limited label.
        call("updateUserSwitchSetting", "{\"switchType\":\"POS_COLLECTION_VOICE\",\"switchSet\":\"OPEN\"}");
        call("updateUserSwitchSetting", "{\"switchType\":\"PC_COLLECTION_VOICE\",\"switchSet\":\"OPEN\"}");
        // A closed switch hides its extra row.
        call("updateUserSwitchSetting", "{\"switchType\":\"MKL_COLLECTION_VOICE\",\"switchSet\":\"CLOSED\"}");
        // cancelOrderStatus "1" shows as a checked switch with the cancel row visible.
        call("updateCancelOrderSwitch", "{\"cancelOrderStatus\":\"1\"}");
        SettingsActivity activity = open();
        assertEquals("一号店", text(activity, R.id.shop_name));
        assertTrue(checked(activity, R.id.qrcode_switch));
        assertEquals(View.VISIBLE, visibility(activity, R.id.qrcode_extra_row));
        assertEquals("已选择2个", text(activity, R.id.qrcode_limit));
        assertTrue(checked(activity, R.id.pos_switch));
        assertEquals("不限制", text(activity, R.id.pos_limit));
        assertTrue(checked(activity, R.id.pc_switch));
        assertFalse(checked(activity, R.id.mkl_switch));
        assertEquals(View.GONE, visibility(activity, R.id.mkl_extra_row));
        assertTrue(checked(activity, R.id.order_cancel_switch));
        assertEquals(View.VISIBLE, visibility(activity, R.id.order_cancel_layout));
    }

    @Test
    public void limitLabelSaysSelectedNOnlyForLimitationOneWithAList() throws Exception {
        SettingsActivity activity = open();
        // The cases are applied in order to the same row, so a case that leaves the label alone
        // shows the previous case's text.
        String[][] cases = {
                {"{switchSet:'OPEN',limitation:1,limitationList:['a','b','c']}", "已选择3个"},
                // any other limitation with a list leaves the label as it was
                {"{switchSet:'OPEN',limitation:2,limitationList:['a']}", "已选择3个"},
                {"{switchSet:'OPEN',limitation:1}", "不限制"},
                {"{switchSet:'OPEN',limitation:1,limitationList:['a']}", "已选择1个"},
                {"{switchSet:'OPEN',limitation:0,limitationList:['a']}", "不限制"},
                {"{switchSet:'OPEN',limitation:1,limitationList:['a']}", "已选择1个"},
                {"{switchSet:'OPEN',limitation:1,limitationList:[]}", "不限制"},
        };
        for (String[] c : cases) {
            activity.showUserSwitchSetting("SMART_BOX_COLLECTION_VOICE", new Gson().fromJson(c[0], Response_UserSwitchSetting.class));
            assertEquals(c[0], c[1], text(activity, R.id.smart_box_limit));
            // Every case is OPEN, so the switch stays checked throughout.
            assertTrue(checked(activity, R.id.smart_box_switch));
        }
        // CLOSED unchecks the switch and hides the extra row.
        activity.showUserSwitchSetting("SMART_BOX_COLLECTION_VOICE", new Gson().fromJson("{switchSet:'CLOSED'}", Response_UserSwitchSetting.class));
        assertFalse(checked(activity, R.id.smart_box_switch));
        assertEquals(View.GONE, visibility(activity, R.id.smart_box_extra_row));
    }

    @Test
    public void withoutAShopTheScreenAsksForOneAndSendsNothing() throws Exception {
        SettingsActivity activity = open();
        assertEquals("设置门店", text(activity, R.id.shop_name));
        activity.findViewById(R.id.qrcode_save).performClick();
        assertEquals("请先设置播报门店", ShadowToast.getTextOfLatestToast());
        // The server's saved settings list stays empty, so the refused save sent nothing.
        assertTrue(call("appVoiceSet", "{}").contains("\"userSwitchSettings\":[]"));
    }

    @Test
    public void eachSaveButtonSendsItsTypeFlippedAndTheReloadShowsIt() throws Exception {
        setShop();
        SettingsActivity activity = open();
        // Pairs of save button and switch; each save flips its switch type on the server, and the
        // reload shows the new state.
        int[][] rows = {{R.id.qrcode_save, R.id.qrcode_switch}, {R.id.pc_voice_save, R.id.pc_switch}, {R.id.pos_save, R.id.pos_switch},
                {R.id.smart_box_save, R.id.smart_box_switch}, {R.id.mkl_save, R.id.mkl_switch}, {R.id.box_save, R.id.box_switch}};
        for (int[] row : rows) {
            // The fresh server holds no switch settings, so each switch starts unchecked.
            assertFalse(checked(activity, row[1]));
            click(activity, row[0]);
            assertTrue(checked(activity, row[1]));
        }
        assertEquals(View.VISIBLE, visibility(activity, R.id.box_extra_row));
        // A second save on the same row flips it back to CLOSED, which hides the row and is what
        // the server keeps.
        click(activity, R.id.qrcode_save);
        assertFalse(checked(activity, R.id.qrcode_switch));
        assertEquals(View.GONE, visibility(activity, R.id.qrcode_extra_row));
        assertTrue(call("appVoiceSet", "{}").contains("{\"switchType\":\"QRCODE_VOICE\",\"switchSet\":\"CLOSED\""));
    }

    @Test
    public void cancelOrderConfirmNeedsTheQrcodeSwitchToTurnOnAndFlipsIt() throws Exception {
        setShop();
        SettingsActivity activity = open();
        // With the QR code switch off, the confirm is refused with a toast and the cancel-order
        // switch stays off.
        click(activity, R.id.order_cancel_confirm);
        assertEquals("请先开启收款码播报收款开关", ShadowToast.getTextOfLatestToast());
        assertFalse(checked(activity, R.id.order_cancel_switch));
        // Turning the QR code switch on first lets the confirm turn the cancel-order switch on.
        click(activity, R.id.qrcode_save);
        click(activity, R.id.order_cancel_confirm);
        assertTrue(checked(activity, R.id.order_cancel_switch));
        assertEquals(View.VISIBLE, visibility(activity, R.id.order_cancel_layout));
        click(activity, R.id.qrcode_save);
        click(activity, R.id.order_cancel_confirm);
        assertFalse(checked(activity, R.id.order_cancel_switch));
        assertEquals(View.GONE, visibility(activity, R.id.order_cancel_layout));
    }

    @Test
    public void localSwitchesAndTheSpeedBarWriteTheirPrefs() throws Exception {
        // Speed 1 appears as progress 50 on the bar.
        PrefUtil.putInt(context, "int_voice_speed", 1);
        SettingsActivity activity = open();
        // The local receivables switch starts checked with no pref stored, and clicking it writes
        // false.
        assertTrue(checked(activity, R.id.local_receivables_switch));
        activity.findViewById(R.id.join_order_pay_switch).performClick();
        activity.findViewById(R.id.order_cancel_amount_switch).performClick();
        activity.findViewById(R.id.local_receivables_switch).performClick();
        // The two other clicks write true into their prefs.
        assertTrue(PrefUtil.getBoolean(context, "boolean_combine_order"));
        assertTrue(PrefUtil.getBoolean(context, "boolean_order_cancel_amount"));
        assertFalse(PrefUtil.getBoolean(context, "boolean_local_receivables", true));

        SeekBar bar = activity.findViewById(R.id.voice_speeds_bar);
        assertEquals(50, bar.getProgress());
        // The listener is driven by hand, since setProgress does not call the start and stop
        // tracking callbacks.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(90);
        drag.onStopTrackingTouch(bar);
        // Releasing at 90 stores speed 2 and snaps the bar to 100, so progress moves in fixed
        // steps, for example 50 for speed 1 and 100 for speed 2.
        assertEquals(2, PrefUtil.getInt(context, "int_voice_speed", -1));
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void testSoundSpeaksThroughSpeechManagerOnlyWithPhoneStatePermission() throws Exception {
        // Clears the SpeechManager instance so no engine from an earlier test counts as the last
        // one.
        ReflectionHelpers.setStaticField(SpeechManager.class, "instance", null);
        SettingsActivity activity = open();
        click(activity, R.id.testpay);
        // Without the phone-state permission, no text-to-speech engine is created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click(activity, R.id.testpay);
        // Idles the main looper so the queued speech runs before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("金多多收款100元", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void chosenShopIsSentAndShown() throws Exception {
        SettingsActivity activity = open();
        // The shop name opens ChooseShopActivity for a result, with isSettingsActivity set.
        click(activity, R.id.shop_name);
        ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseShopActivity.class.getName(), choose.intent.getComponent().getClassName());
        assertTrue(choose.intent.getBooleanExtra("isSettingsActivity", false));
        ShopListItem.ResultObjectBean.PageDataBean.ShopsBean shop = new Gson().fromJson(
                "{\"shopId\":\"S2\",\"shopName\":\"二号店\"}", ShopListItem.ResultObjectBean.PageDataBean.ShopsBean.class);
        // Result code 2002 with a shopsBean extra is what the chooser returns in settings mode, as
        // ChooseShopActivityTest checks.
        shadowOf(activity).receiveResult(choose.intent, 2002, new Intent().putExtra("shopsBean", shop));
        // The chosen shop is sent to the server, so settle waits for that call.
        settle();
        assertEquals("二号店", text(activity, R.id.shop_name));
        assertTrue(call("appVoiceSet", "{}").contains("{\"shopId\":\"S2\",\"shopName\":\"二号店\"}"));
    }

    /** Opens the selector that the settings started, waits for its list, and returns it. */
    private static SelectDeviceActivity openSelector(SettingsActivity settings, int limitId, Class<? extends SelectDeviceActivity> type) throws Exception {
        // The limit label opens a selector for a result; type is the selector class expected for
        // that row.
        click(settings, limitId);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // A real selector is built from that intent, so it loads the devices for the same row.
        SelectDeviceActivity selector = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return selector;
    }

    /** Saves the selector's choice and hands its result back to the settings, which reload. */
    private static void save(SettingsActivity settings, SelectDeviceActivity selector) throws Exception {
        click(selector, R.id.select_save);
        assertTrue(selector.isFinishing());
        assertEquals(2004, shadowOf(selector).getResultCode());
        // The result is delivered under the selector's own intent with no data; 2004 is enough for
        // the settings to reload and update their labels.
        shadowOf(settings).receiveResult(selector.getIntent(), 2004, null);
        settle();
    }

    @Test
    public void selectorsTickTheLimitationListSaveTheChoiceAndTheSettingsReload() throws Exception {
        setShop();
        // S1 has two codes and one POS device, and S2 has a POS device that the POS list must
        // leave out, since S1 is the shop.
        server.addDevice("S1", "QRCODE", "c1", "前台收款码");
        server.addDevice("S1", "QRCODE", "c2", "收银台收款码");
        server.addDevice("S1", "POS", "p1", "POS一号");
        server.addDevice("S2", "POS", "p2", "别店POS");
        // Code c2 is preselected, so row 1 starts ticked and row 0 does not.
        call("updateUserSwitchSetting", "{\"switchType\":\"QRCODE_VOICE\",\"switchSet\":\"OPEN\",\"limitation\":1,\"limitationList\":[\"c2\"]}");
        call("updateUserSwitchSetting", "{\"switchType\":\"POS_COLLECTION_VOICE\",\"switchSet\":\"OPEN\"}");
        SettingsActivity settings = open();

        SelectDeviceActivity codes = openSelector(settings, R.id.qrcode_limit, SelectCodeActivity.class);
        ListView list = codes.findViewById(R.id.device_list);
        assertEquals("一号店", text(codes, R.id.select_shop_name));
        assertEquals(2, list.getCount());
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        assertFalse(checked(codes, R.id.no_limit));
        // Ticking c1 as well gives two codes, shown as a count of 2.
        list.performItemClick(null, 0, 0);
        save(settings, codes);
        assertEquals("已选择2个", text(settings, R.id.qrcode_limit));

        SelectDeviceActivity pos = openSelector(settings, R.id.pos_limit, SelectDeviceActivity.class);
        list = pos.findViewById(R.id.device_list);
        assertEquals("POS一号", list.getItemAtPosition(0).toString());
        assertEquals(1, list.getCount());
        // POS has no limitation, so no limit starts checked, and ticking a device unchecks it.
        assertTrue(checked(pos, R.id.no_limit));
        list.performItemClick(null, 0, 0);
        assertFalse(checked(pos, R.id.no_limit));
        save(settings, pos);
        assertEquals("已选择1个", text(settings, R.id.pos_limit));

        pos = openSelector(settings, R.id.pos_limit, SelectDeviceActivity.class);
        list = pos.findViewById(R.id.device_list);
        assertTrue(list.isItemChecked(0));
        // Clicking no limit unticks the device, and saving returns the label to not limited.
        pos.findViewById(R.id.no_limit).performClick();
        assertFalse(list.isItemChecked(0));
        save(settings, pos);
        assertEquals("不限制", text(settings, R.id.pos_limit));
    }

    @Test
    public void helpAndCommonProblemsOpenTheirScreens() throws Exception {
        SettingsActivity activity = open();
        click(activity, R.id.help);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.common_problem);
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Common problems opens an H5 page in the other bridge activity at a fixed route.
        assertEquals("com.yz.jdd.webview.H5BridgeOtherActivity", page.getComponent().getClassName());
        assertTrue(page.getStringExtra("h5_web_url").endsWith("#/commonProblemJD"));
    }

    @Test
    public void refusedLoadEndsTheLoadingWithTheServersMessage() throws Exception {
        // With a session the server does not know, the load fails and shows the server's message,
        // and the shop stays unset.
        PrefUtil.putString(context, "sessionId", "expired");
        SettingsActivity activity = open();
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("设置门店", text(activity, R.id.shop_name));
    }
}
