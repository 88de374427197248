/*
 * Exercises H5BridgeActivity's JavaScript bridge handlers end to end under Robolectric. Before
 * each test a MerchantServer is started and stored as server_url, a session is obtained through
 * H5Page.logIn, and the screen is opened on the server's index page with that session. H5Page
 * wraps the screen's BridgeWebView. Tests invoke handlers by name through it with call or ask, and
 * read answers and loaded scripts back through it. Each test then checks the intents, broadcasts,
 * prefs, files, dialogs and system shadows a group of handlers touches. Refused permissions are
 * answered through H5Page.refusePermission.
 */
package com.yz.jdd.webview;

import static testsupport.Looping.await;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.PhotoViewActivity;
import com.yz.jdd.module.help.HelpActivity;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.scan.view.ScanActivity;
import com.yz.jdd.module.upgrade.DownLoadDialogActivity;
import com.yz.jdd.service.PlayerMusicService;
import com.yz.jdd.webview.download.H5DownFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.voice.SpeechManager;
import backend.MerchantServer;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class H5BridgeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MerchantServer server;
    private String serverUrl;
    /**
     * The session id issued at login; it is expected in the prefs, in getUserInfo answers and in
     * pushed page URLs.
     */
    private String sessionId;
    /**
     * Kept so tests can drive pause and resume on the screen.
     */
    private ActivityController<H5BridgeActivity> controller;
    private H5BridgeActivity activity;
    private H5Page page;

    /** Logs in on the stand-in server and opens the screen as a caller does, with the session and the top bar. */
    @Before
    public void open() throws Exception {
        server = new MerchantServer();
        serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
        PrefUtil.putString(app, "server_url", serverUrl);
        sessionId = H5Page.logIn();
        controller = Robolectric.buildActivity(H5BridgeActivity.class, new Intent(app, H5BridgeActivity.class)
                .putExtra("h5_web_url", serverUrl + "index.html").putExtra("sessionId", sessionId).putExtra("intent", true));
        activity = controller.setup().get();
        page = new H5Page((BridgeWebView) activity.findViewById(R.id.webview));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each call removes the intent it returns, so the asserts must follow the order in which
     * screens were started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }


    /** The file that the app's FileProvider hands out at a content address under its "external" or "pictures" root. */
    private static File provided(Uri uri) {
        // The first path segment names the FileProvider root, and the rest is the path under that
        // root's directory. For example, "/external/Pictures/a.jpg" loses its first 9 characters
        // and becomes "/Pictures/a.jpg" under the external storage directory.
        String root = uri.getPathSegments().get(0);
        assertTrue(root, root.equals("external") || root.equals("pictures"));
        return new File(root.equals("external") ? Environment.getExternalStorageDirectory()
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), uri.getPath().substring(root.length() + 1));
    }

    /**
     * Builds a scan result with only the SSID and signal level set.
     */
    private static ScanResult wifi(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void pageChromeHandlersDriveTheTopBarAndTheWindow() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        // The background "#ff0000" must come out as Color.RED, and showClose makes the close
        // button visible.
        page.call("setTitle", "{\"title\":\"订单\",\"background\":\"#ff0000\",\"color\":\"#00ff00\",\"showClose\":true}");
        assertEquals("订单", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.top_bar).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.close_web).getVisibility());

        TextView menu = activity.findViewById(R.id.right);
        page.call("setOptionMenu", "{\"title\":\"帮助\",\"color\":\"#0000ff\"}");
        page.call("showOptionMenu", "");
        assertEquals("帮助", menu.getText().toString());
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        // Clicking the option menu injects the OPTION_MENU_EVENT trigger into the page.
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);", page.lastScript());
        page.call("hideOptionMenu", "");
        assertEquals(View.GONE, menu.getVisibility());

        page.call("hideSplash", "");
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());

        // A "local" target opens the page from the unzipped module folder in
        // H5BridgeOtherActivity, titled from param.title.
        page.call("pushWindow", "{\"url\":\"order/index.html\",\"target\":\"local\",\"suffixParams\":\"tab=2\",\"param\":{\"title\":"
                + "{\"title\":\"订单详情\",\"background\":\"#ffffff\",\"color\":\"#333333\"}}}");
        Intent pushed = nextStarted();
        assertEquals(H5BridgeOtherActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("订单详情", pushed.getStringExtra("title"));
        assertEquals("file://" + H5DownFileUtils._UPZIP_FOLDERPATH + "order/index.html?s=" + sessionId
                + "&statusBarHeight=0&android=4.1&SDK=35&url=" + serverUrl + "&tab=2", pushed.getStringExtra("h5_web_url"));

        page.call("exitApp", "");
        // exitApp sends the user to the home screen.
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        // With control true, the back key is passed to the page as BACK_EVENT and the screen stays
        // open, until the page calls popWindow.
        page.call("setBackOption", "{\"control\":true}");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.BACK_EVENT);", page.lastScript());
        assertFalse(activity.isFinishing());
        page.call("popWindow", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionHandlersWorkOnTheServersSessionAndResetTheApp() throws Exception {
        assertEquals(sessionId, PrefUtil.getString(app, "sessionId"));
        assertEquals(sessionId, page.ask("getUserInfo", "").getAsJsonObject("resultObject").get("sessionId").getAsString());
        // A relative url is sent to the stored server with the session, and the order list comes
        // back as an array.
        assertTrue(page.ask("sendHttpRequest", "{\"url\":\"orderList\",\"params\":{}}").get("resultObject").isJsonArray());

        page.call("login", "");
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login handler opens LoginActivity with logout set to "1".
        assertEquals("1", login.getStringExtra("logout"));
        assertEquals("0", page.ask("logout", "").get("code").getAsString());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After logout, the same request no longer returns data and answers with code "302".
        assertEquals("302", page.ask("sendHttpRequest", "{\"url\":\"orderList\"}").get("code").getAsString());

        // an H5 module package, as its host serves it
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // An archive with a single entry, order/index.html.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("order/index.html"));
            out.write("<html></html>".getBytes());
        }
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/order.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            // The exchange is closed explicitly, which ends the response.
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        host.start();
        // The file the downloaded module should unpack to.
        File module = new File(H5DownFileUtils._UPZIP_FOLDERPATH, "order/index.html");
        try {
            page.call("downLoadH5Source", "{\"url\":\"http://127.0.0.1:" + host.getAddress().getPort() + "/order.zip\"}");
            // Download and unzip run asynchronously, so the test waits until the file exists.
            await(module::exists);
        } finally {
            host.stop(0);
        }

        // Robolectric records Process.killProcess instead of ending the JVM
        page.call("removeH5Source", "");
        // removeH5Source deletes the unpacked module and kills the process.
        assertFalse(module.exists());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        // The session is restored before each following call, so each handler is shown to clear
        // it.
        PrefUtil.putString(app, "sessionId", sessionId);
        page.call("resetAll", "");
        assertEquals("", PrefUtil.getString(app, "sessionId"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        PrefUtil.putString(app, "sessionId", sessionId);
        PrefUtil.putString(app, "server_url", serverUrl);
        // setServerUrl stores the new address, clears the session and kills the process.
        page.call("setServerUrl", "{\"url\":\"http://127.0.0.1:9/\"}");
        assertEquals("http://127.0.0.1:9/", PrefUtil.getString(app, "server_url"));
        assertEquals("", PrefUtil.getString(app, "sessionId"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deviceHandlersReachTheSystemAndAnswerThePage() throws Exception {
        // Granting these up front lets the device handlers run without a permission prompt.
        shadowOf(app).grantPermissions(CAMERA, READ_PHONE_STATE, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        String scan = page.call("scan", "{\"title\":\"扫一扫\",\"text\":\"对准二维码\"}");
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals("扫一扫", scanner.intent.getStringExtra("title"));
        // Delivers the scanner's result with the scanned code as the extra "code", which the page
        // receives as resultObject.
        shadowOf(activity).receiveResult(scanner.intent, 5, new Intent().putExtra("code", "6220001"));
        assertEquals("6220001", page.answerTo(scan).get("resultObject").getAsString());

        assertEquals("0", page.ask("dial", "{\"mobile\":\"95188\"}").get("code").getAsString());
        assertEquals("tel:95188", nextStarted().getDataString());
        assertEquals("0", page.ask("openApp", "{\"url\":\"alipays://platformapi/startapp\"}").get("code").getAsString());
        assertEquals("alipays://platformapi/startapp", nextStarted().getDataString());
        page.call("openWifi", "");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

        WifiManager wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // Four results: "shop" appears twice and one SSID is empty. The answer lists only "shop"
        // and "home", each once.
        shadowOf(wifiManager).setScanResults(Arrays.asList(wifi("shop", -70), wifi("", -40), wifi("home", -60), wifi("shop", -50)));
        assertEquals("[\"shop\",\"home\"]", page.ask("getNearbyWIFI", "").get("resultObject").toString());

        // The content is a JSON string nested inside JSON, hence the escaped quotes; its name and
        // password are handed to smartConfig.
        page.call("startBroadcast", "{\"content\":\"{\\\"name\\\":\\\"shop\\\",\\\"password\\\":\\\"12345678\\\"}\"}");
        assertEquals("shop", activity.smartConfig.getSsid());
        assertEquals("12345678", activity.smartConfig.getPassword());
        page.call("stopBroadcast", "");
        assertFalse(activity.smartConfig.isRunning());

        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The picture travels as a base64 data URL. The started intent carries the ACTION_SEND
        // intent in EXTRA_INTENT, and its stream points to the written copy.
        page.call("shardBySystem", "{\"imageBase64Str\":\"data:image/jpeg;base64," + Base64.encodeToString(picture, Base64.NO_WRAP) + "\"}");
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertArrayEquals(picture, Files.readAllBytes(provided(share.getParcelableExtra(Intent.EXTRA_STREAM)).toPath()));

        page.call("openDetectVoiceRight", "");
        assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Clearing the SpeechManager singleton makes the handler create a new TextToSpeech, which
        // is then the last instance the shadow knows.
        ReflectionHelpers.setStaticField(SpeechManager.class, "instance", null);
        page.call("testVoiceBroadcast", "{\"text\":\"收款100元\"}");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Collections.singletonList("收款100元"), shadowOf(tts).getSpokenTextList());

        String log = page.call("writeLogToApp", "{\"text\":\"页面日志\"}");
        // writeLogToApp gives the page no answer.
        assertFalse(page.answered(log));
        page.call("updateNativePage", "{\"page\":\"orderPage\"}");
        // Reads the most recent broadcast sent by the application.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("updateNativePage", update.getAction());
        assertEquals("orderPage", update.getStringExtra("page"));
    }

    @Test
    public void pictureHandlersTakeSelectUploadSaveAndViewPictures() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // With "{}", no crop and no compression options are set.
        String take = page.call("takePicture", "{}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a real JPEG where the camera intent's EXTRA_OUTPUT points, as a camera app would.
        try (OutputStream out = new FileOutputStream(provided(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String taken = page.answerTo(take).get("resultObject").getAsString();
        assertTrue(taken, taken.startsWith("file://") && new File(taken.substring(7)).length() > 0);

        // With maxNum 1 and a 3:2 crop, the crop intent gets aspectX 3 and no fixed outputX.
        String select = page.call("selectPicture", "{\"maxNum\":1,\"crop\":{\"widthRatio\":3,\"heightRatio\":2}}");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Returns the picture taken above as the gallery choice.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(taken)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, crop.intent.getIntExtra("aspectX", 0));
        assertFalse(crop.intent.hasExtra("outputX"));
        // Copies the picture to the crop output, as a crop app would.
        Files.copy(new File(taken.substring(7)).toPath(), provided(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(1, page.answerTo(select).getAsJsonArray("resultObject").size());

        JsonObject uploaded = page.ask("uploadPicture", "{\"url\":\"" + serverUrl + "upload/picture\",\"file\":\"" + taken
                + "\",\"data\":{\"type\":\"idCard\"}}");
        assertEquals("图片上传成功", uploaded.get("msg").getAsString());
        String url = uploaded.getAsJsonObject("resultObject").getAsJsonObject("resultObject").get("url").getAsString();
        assertEquals("0", page.ask("savePicture", "{\"url\":\"" + url + "\"}").get("code").getAsString());

        String view = page.call("viewPicture", "{\"current\":0,\"files\":[\"" + url + "\"]}");
        Intent viewer = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer is run, finished and destroyed before the page's answer is read.
        ActivityController<PhotoViewActivity> photos = Robolectric.buildActivity(PhotoViewActivity.class, viewer).setup();
        photos.get().finish();
        photos.pause().stop().destroy();
        assertEquals("0", page.answerTo(view).get("code").getAsString());
    }

    @Test
    public void aPictureTakenWithACompressLimitIsAnsweredWithinIt() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Asks for the taken picture to be kept within 30 KB.
        String take = page.call("takePicture", "{\"compress\":{\"sizeLimit\":30,\"unit\":\"KB\"}}");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        try (OutputStream out = new FileOutputStream(provided(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            // 600x600 random pixels saved at quality 100 give a JPEG large enough that the limit
            // has to be enforced.
            Bitmap.createBitmap(new Random(1).ints(600 * 600).toArray(), 600, 600, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        File taken = new File(page.answerTo(take).get("resultObject").getAsString().substring(7));
        assertTrue(taken.length() + " bytes", taken.length() > 0 && taken.length() <= 30 * 1024);
    }

    @Test
    public void paymentHandlersPayAndAuthoriseThroughAlipayWithTheServersSign() throws Exception {
        JsonObject paid = page.ask("tradePay", "{\"payType\":\"alipay\",\"orderInfo\":\"biz_content=1\"}");
        // The pay's resultStatus is returned to the page inside resultObject.
        assertEquals("6001", paid.getAsJsonObject("resultObject").get("resultStatus").getAsString());

        Map<String, String> authorised = new HashMap<>();
        authorised.put("resultStatus", "9000");
        authorised.put("result", "success=true&result_code=200&auth_code=A100");
        // Queues the result for the next authorisation; the handler reads auth_code A100 out of
        // its result string.
        AuthTask.setNextResult(authorised);
        assertEquals("A100", page.ask("authV2", "").get("resultObject").getAsString());
        // The queued result is used only once, so the second call answers with the failure
        // message.
        assertEquals("授权失败", page.ask("authV2", "").get("msg").getAsString());
        // A server that answers every path with success false, so the handler gets no sign to
        // authorise with.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] reply = "{\"code\":\"-1\",\"success\":false}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        PrefUtil.putString(app, "server_url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            assertEquals("未获取到sign", page.ask("authV2", "").get("msg").getAsString());
        } finally {
            refusing.stop(0);
        }

        page.call("gotoWallet", "{\"walletId\":\"w1\"}");
        // gotoWallet only shows a toast.
        assertEquals("暂不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appHandlersAnswerTheVersionStartTheUpgradeAndCheckTheApiList() throws Exception {
        assertEquals("1.0", page.ask("getAppVersion", "").get("resultObject").getAsString());
        page.call("upgradeApp", "{\"appVersion\":{\"version\":\"2.0.0\",\"address\":\"" + serverUrl + "app.apk\",\"forceUpdate\":\"0\"}}");
        Intent upgrade = nextStarted();
        assertEquals(DownLoadDialogActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(serverUrl + "app.apk", upgrade.getStringExtra("url"));
        // The whole answer is compared, including resultObject for a known handler.
        assertEquals("{\"code\":\"0\",\"msg\":\"支持该接口\",\"success\":true,\"resultObject\":{\"success\":false}}",
                page.ask("checkApi", "{\"apiName\":\"gotoWallet\"}").toString());
        // checkApi reports itself as not existing.
        assertEquals("接口不存在", page.ask("checkApi", "{\"apiName\":\"checkApi\"}").get("msg").getAsString());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndAFinishedPageGetsTheReadyScripts() {
        // Pages loaded from file URLs must not be allowed to read other files or other origins.
        assertFalse(page.inner.getSettings().getAllowFileAccessFromFileURLs() || page.inner.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient client = shadowOf(page.inner).getWebViewClient();
        // A tel: link is taken over by the app and opened as a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(page.inner, "tel:95188"));
        assertEquals("tel:95188", nextStarted().getDataString());
        // A load error swaps the web view for the error layout, and a click on that layout reloads
        // the page once.
        client.onReceivedError(page.inner, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", serverUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        activity.findViewById(R.id.error_layout).performClick();
        assertEquals(1, shadowOf(page.inner).getReloadInvocations());

        // A finished load hides the error and loading layouts and runs readyFunc in the page.
        client.onPageFinished(page.inner, serverUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("javascript:readyFunc();", page.lastScript());

        // A page titled "404 Not Found" is treated as a load error.
        shadowOf(page.inner).getWebChromeClient().onReceivedTitle(page.inner, "404 Not Found");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
    }

    @Test
    public void newOrderBroadcastAndTheLifecycleReachThePageAndTheSilentPlayer() {
        // An updateH5Page broadcast with the voice event fires NEW_ORDER_EVENT in the page; the
        // load-url event reloads the starting URL.
        app.sendBroadcast(new Intent("updateH5Page").putExtra("event", "event_voice_broadcat"));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.NEW_ORDER_EVENT);", page.lastScript());
        app.sendBroadcast(new Intent("updateH5Page").putExtra("event", "event_event_load_url"));
        ShadowLooper.idleMainLooper();
        assertEquals(serverUrl + "index.html", page.lastScript());

        String player = PlayerMusicService.class.getName();
        // PlayerMusicService is stopped while the screen is showing, started on pause, and stopped
        // again on resume, which also fires RESUME_EVENT.
        assertEquals(player, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause();
        assertEquals(player, shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.resume();
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.RESUME_EVENT);", page.lastScript());
        assertEquals(player, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void emptyDataAndRefusedPermissionsGetTheirErrorAnswers() throws Exception {
        // With empty data, scan starts nothing and never answers the page.
        String scanWithoutData = page.call("scan", "");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(page.answered(scanWithoutData));
        assertEquals("数据格式有问题", page.ask("checkApi", "").get("msg").getAsString());
        assertEquals("未获取到orderInfo", page.ask("tradePay", "{\"payType\":\"alipay\",\"orderInfo\":\"\"}").get("msg").getAsString());

        String scan = page.call("scan", "{\"title\":\"扫一扫\"}");
        // Refusing the camera answers the pending scan with code "11".
        H5Page.refusePermission(activity);
        JsonObject noCamera = page.answerTo(scan);
        assertEquals("11", noCamera.get("code").getAsString());
        assertEquals("未开启摄像头权限", noCamera.get("msg").getAsString());

        String save = page.call("savePicture", "{\"url\":\"" + serverUrl + "picture/0\"}");
        // savePicture shows a dialog first; refusing storage answers the page and closes the
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        H5Page.refusePermission(activity);
        assertEquals("未开启存储权限", page.answerTo(save).get("msg").getAsString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
