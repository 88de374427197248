/*
 * Drives H5BridgeFragment, launched as a full screen by Robolectric, through its web page's bridge
 * calls the way a page would. Before each test, open() stores a server address, starts the screen
 * with an address, a session, a loading flag and a top-bar flag, and wraps its web view in an
 * H5Page. The tests then read each handler's answer, the intents the screen starts, its dialogs
 * and its web view settings. The app, activity and page fields are rebuilt for every test, so no
 * state carries between them.
 */
package com.yz.jdd.webview;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.yz.jdd.R;
import com.yz.jdd.webview.download.H5DownFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import app.voice.SpeechManager;
import util.PrefUtil;

/** Where H5BridgeFragment differs from H5BridgeActivity (whose test covers the handlers they share). */
@RunWith(RobolectricTestRunner.class)
public class H5BridgeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen launched in open(); findViewById and shadowOf work on it as on any activity.
     */
    private H5BridgeFragment activity;
    /**
     * Sends bridge calls into the screen's web view and reads back the handlers' answers and the
     * scripts they run.
     */
    private H5Page page;

    /** Opened as the main screen opens it: the address, the session, no loading page and the top bar. */
    @Before
    public void open() {
        // Stored before setup; the pushWindow check expects this address as the url parameter of
        // the pushed page.
        PrefUtil.putString(app, "server_url", "http://127.0.0.1:8080/");
        // setup() runs create, start and resume, so the web view and top bar exist before the
        // lookups below.
        activity = Robolectric.buildActivity(H5BridgeFragment.class, new Intent(app, H5BridgeFragment.class)
                .putExtra("h5_web_url", "file:///index.html").putExtra("sessionId", "s-1")
                .putExtra("loading", "0").putExtra("intent", true)).setup().get();
        page = new H5Page((BridgeWebView) activity.findViewById(R.id.webview));
    }


    /**
     * Only SSID is set, which is all the getNearbyWIFI check reads: two results named shop and
     * home must come back as ["shop","home"], in scan order.
     */
    private static ScanResult wifi(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void itsIntentAndHandlersServeThePageAsTheOtherScreensDo() throws Exception {
        // With the extras from open(), the top bar is shown and the loading layout is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("s-1", page.ask("getUserInfo", "").getAsJsonObject("resultObject").get("sessionId").getAsString());
        // The menu needs a title and a show call before tapping the right button fires the
        // option-menu event script.
        page.call("setOptionMenu", "{\"title\":\"帮助\"}");
        page.call("showOptionMenu", "");
        activity.findViewById(R.id.right).performClick();
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);", page.lastScript());

        // A local target builds a file address under the unzip folder, adds the query s=s-1,
        // statusBarHeight=0, android=4.1, SDK=35 and url=<server_url>, then appends suffixParams,
        // here tab=2, last.
        page.call("pushWindow", "{\"url\":\"order/index.html\",\"target\":\"local\",\"suffixParams\":\"tab=2\",\"param\":{}}");
        Intent pushed = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5BridgeOtherActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("file://" + H5DownFileUtils._UPZIP_FOLDERPATH + "order/index.html?s=s-1&statusBarHeight=0&android=4.1&SDK=35"
                + "&url=http://127.0.0.1:8080/&tab=2", pushed.getStringExtra("h5_web_url"));

        // The voice handler needs the phone-state grant, and clearing the SpeechManager singleton
        // makes it build a new TextToSpeech, so the last instance's shadow is the one that spoke.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        ReflectionHelpers.setStaticField(SpeechManager.class, "instance", null);
        page.call("testVoiceBroadcast", "{\"text\":\"收款100元\"}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Collections.singletonList("收款100元"), shadowOf(tts).getSpokenTextList());

        // tradePay answers with the payment result's resultStatus as a string inside resultObject.
        assertEquals("6001", page.ask("tradePay", "{\"payType\":\"alipay\",\"orderInfo\":\"biz_content=1\"}")
                .getAsJsonObject("resultObject").get("resultStatus").getAsString());
        assertEquals("1.0", page.ask("getAppVersion", "").get("resultObject").getAsString());

        // Both file-URL access settings must be off for this screen's web view.
        assertFalse(page.inner.getSettings().getAllowFileAccessFromFileURLs() || page.inner.getSettings().getAllowUniversalAccessFromFileURLs());
        // A tel: link is intercepted rather than loaded, and the screen starts an intent carrying
        // that link as its data.
        assertTrue(shadowOf(page.inner).getWebViewClient().shouldOverrideUrlLoading(page.inner, "tel:95188"));
        assertEquals("tel:95188", shadowOf(activity).getNextStartedActivity().getDataString());
        app.sendBroadcast(new Intent("updateH5Page").putExtra("event", "event_event_load_url"));
        // The broadcast is handled on the main looper, so it has to be idled before the page
        // reloads its start address.
        ShadowLooper.idleMainLooper();
        assertEquals("file:///index.html", page.lastScript());
    }

    @Test
    public void nearbyWifiIsRefusedWithoutLocationOffersTheSettingsWhenOffAndListsTheNetworks() throws Exception {
        // The handle returned here is later passed to answerTo to read the answer to this
        // particular call, given once the permission request has been refused.
        String refused = page.call("getNearbyWIFI", "");
        H5Page.refusePermission(activity);
        assertEquals("未开启wifi权限", page.answerTo(refused).get("msg").getAsString());

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        // With location granted but Wi-Fi off, the handler shows a dialog whose positive button
        // opens the Wi-Fi settings.
        wifiManager.setWifiEnabled(false);
        page.call("getNearbyWIFI", "");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(Arrays.asList(wifi("shop"), wifi("home")));
        assertEquals("[\"shop\",\"home\"]", page.ask("getNearbyWIFI", "").get("resultObject").toString());
    }

    @Test
    public void aSinglePictureIsCroppedToThePagesRatioAndARefusedSaveDropsTheTip() throws Exception {
        // The dialog shows while storage permission is requested; refusing it answers with the
        // message below and closes the dialog.
        String save = page.call("savePicture", "{\"url\":\"http://127.0.0.1:8080/picture/0\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        H5Page.refusePermission(activity);
        assertEquals("未开启存储权限", page.answerTo(save).get("msg").getAsString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // maxNum 1 with a crop ratio opens the gallery, and the picked file then goes to a crop
        // intent with aspectX 3, aspectY 2 and no fixed output size.
        page.call("selectPicture", "{\"maxNum\":1,\"crop\":{\"widthRatio\":3,\"heightRatio\":2}}");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // Three bytes make the picked file exist before it is returned as the gallery result.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(3, crop.getIntExtra("aspectX", 0));
        assertEquals(2, crop.getIntExtra("aspectY", 0));
        assertFalse(crop.hasExtra("outputX"));
    }
}
