/*
 * Runs the launch screen against a local MerchantServer whose address is stored as the server_url
 * preference. The tests cover the privacy prompt, the choice of next screen, H5 module downloads,
 * a denied permission, app updates and network failures. Each test builds a fresh screen with
 * launch(), which destroys the previous one, then uses next() or nextScreen() to wait for the
 * screen it starts. await() and idle() advance the main looper's clock while sleeping, so
 * background downloads and replies can post back. Unless a test changes it, the privacy policy
 * counts as agreed and no app version is stored, so launch goes on to the welcome screen.
 */
package com.yz.jdd.module.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.yz.jdd.R;
import com.yz.jdd.module.help.WelcomActivity;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.model.H5Module;
import com.yz.jdd.module.launch.view.LaunchActivity;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.main.MainActivity;
import com.yz.jdd.module.upgrade.DownLoadDialogActivity;
import com.yz.jdd.webview.download.H5DownFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import backend.MerchantServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;
    private String serverUrl;
    private ActivityController<LaunchActivity> launched;

    @Before
    public void startServer() throws Exception {
        server = new MerchantServer();
        // Port 0 asks for any free port; the port returned builds the URL the app is pointed at.
        serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
        PrefUtil.putString(context, "server_url", serverUrl);
        // True marks the privacy policy as agreed, so the prompt is skipped except in the two
        // tests that set it back to false.
        PrefUtil.putBoolean(context, "app_first_launch", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock going on, until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Real time bounds the wait at 10 s. Each turn also moves the looper's clock 100 ms so
        // delayed posts come due, and a final failed check reports "not in time".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("not in time", condition.getAsBoolean());
    }

    /** Lets the downloads, the unzipping and the main looper's work, due within five seconds, run. */
    private static void idle() throws InterruptedException {
        // 50 turns of 100 ms looper time and 20 ms of real sleep give 5 s on the looper clock and
        // about 1 s of real time for background threads.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A new launch screen, the one before it gone (its bus subscriptions with it), as in the app. */
    private LaunchActivity launch() {
        if (launched != null) {
            // With the old screen destroyed, only the newest one reacts, so a start seen by next()
            // comes from it.
            launched.pause().stop().destroy();
        }
        launched = Robolectric.buildActivity(LaunchActivity.class).setup();
        return launched.get();
    }

    /** Posts the JSON to the server's call, as the app does; returns the reply. */
    private String post(String call, String json) throws IOException {
        // This create overload takes the media type first, as in the okhttp3 API used here.
        Request request = new Request.Builder().url(serverUrl + call)
                .post(RequestBody.create(MediaType.get("application/json"), json)).build();
        try (Response reply = new OkHttpClient().newCall(request).execute()) {
            return reply.body().string();
        }
    }

    /** The screen the launch went on to. */
    private static Intent next(LaunchActivity activity) throws InterruptedException {
        // Returns and removes the intent, so each call consumes one start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String nextScreen(LaunchActivity activity) throws InterruptedException {
        return next(activity).getComponent().getClassName();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void firstStartShowsThePrivacyPolicyAndAgreeingGoesOnToTheWelcome() throws Exception {
        // False means the policy was never agreed, so the prompt appears.
        PrefUtil.putBoolean(context, "app_first_launch", false);
        LaunchActivity activity = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) privacy.findViewById(R.id.dialog_message)).getText().toString().contains("隐私政策"));
        click(privacy, R.id.dialog_positive);
        // Agreeing stores true and a non-empty GUID, the latter checked once the screen has moved
        // on.
        assertTrue(PrefUtil.getBoolean(context, "app_first_launch"));
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
        assertFalse(PrefUtil.getString(context, "STRING_GUID").isEmpty());
    }

    @Test
    public void disagreeingShowsTheSecondPromptWhoseButtonsShowThePolicyAgainOrExit() {
        PrefUtil.putBoolean(context, "app_first_launch", false);
        LaunchActivity activity = launch();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
        Dialog second = ShadowDialog.getLatestDialog();
        // On the second prompt, agree dismisses it and shows the policy again, whose negative
        // button brings the second prompt back. Exit then finishes the screen without storing
        // agreement.
        assertTrue(((TextView) second.findViewById(R.id.tv_message)).getText().toString().contains("同意"));
        click(second, R.id.btn_agree);
        assertFalse(second.isShowing());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
        click(ShadowDialog.getLatestDialog(), R.id.btn_exit);
        assertTrue(activity.isFinishing());
        assertFalse(PrefUtil.getBoolean(context, "app_first_launch"));
    }

    @Test
    public void laterStartsGoToLoginOrWithAValidSessionToTheMainScreen() throws Exception {
        // Version 1 is what the welcome screen stores, so this launch skips welcome and, with no
        // session, goes to login.
        PrefUtil.putInt(context, "INT_APP_VERSION", 1);
        assertEquals(LoginActivity.class.getName(), nextScreen(launch()));

        String body = post("login", "{\"account\":\"13900000001\",\"password\":\"1\"}");
        // Pulls the resultObject string from the login reply with a regex, so
        // {"resultObject":"abc"} gives abc, and stores it as the session id.
        PrefUtil.putString(context, "sessionId", body.replaceAll(".*\"resultObject\":\"([^\"]+)\".*", "$1"));
        Intent main = next(launch());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is handed the start page of the vuepages module.
        assertTrue(main.getStringExtra("h5_web_url").contains("vuepages/index.html"));
    }

    @Test
    public void changedModulesAreDownloadedCheckedUnzippedAndTheirVersionsStoredThenTheLaunchGoesOnOnce() throws Exception {
        // Two modules the app does not yet have, so both must be fetched.
        server.addH5Module("vuepages", "1.0.1", "首页");
        server.addH5Module("order", "1.0.0", "订单");
        LaunchActivity activity = launch();
        // The screen moves on while the downloads continue; idle() then lets them finish and
        // checks that no second start follows.
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        idle();
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        File page = new File(H5DownFileUtils._UPZIP_FOLDERPATH, "vuepages/index.html");
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("首页"));
        assertTrue(new File(H5DownFileUtils._UPZIP_FOLDERPATH, "order/index.html").exists());
        // The stored versions are a JSON object mapping module name to version.
        Map<?, ?> versions = new Gson().fromJson(PrefUtil.getString(context, "h5Module"), Map.class);
        assertEquals("1.0.1", versions.get("vuepages"));
        assertEquals("1.0.0", versions.get("order"));

        // Deleting the unpacked page and launching again shows that unchanged versions are not
        // fetched: the page stays missing.
        page.delete();
        assertEquals(WelcomActivity.class.getName(), nextScreen(launch()));
        assertFalse("an unchanged module is not downloaded again", page.exists());
    }

    @Test
    public void aFirstModuleDownloadedBeforeTheNextIsAskedForDoesNotUnzipNorGoOnEarlyOrTwice() throws Exception {
        // Launches with no modules, then adds two and reads the list the way the server's launch
        // call reports it.
        LaunchActivity activity = launch();
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        server.addH5Module("vuepages", "1.0.2", "首页");
        server.addH5Module("order", "1.0.2", "订单");
        H5Module[] modules = new Gson().fromJson(JsonParser.parseString(post("launch", "{}")).getAsJsonObject()
                .getAsJsonObject("resultObject").get("h5Modules"), H5Module[].class);
        // Deleting the first zip lets its reappearance signal that the first download has ended.
        File firstZip = new File(H5DownFileUtils._ZIP_FOLDERPATH, modules[0].getName() + ".zip");
        firstZip.delete();
        // The list's get(1) blocks until the first zip exists (at most 300 × 10 ms = 3 s) and then
        // 300 ms more, so the first download ends before the second module is even read.
        activity.downLoadH5Model(new AbstractList<H5Module>() {
            @Override
            public H5Module get(int index) {
                // the second module is handed on only once the first one's download has ended
                if (index == 1) {
                    for (int i = 0; i < 300 && !firstZip.exists(); i++) {
                        LockSupport.parkNanos(10_000_000L);
                    }
                    LockSupport.parkNanos(300_000_000L);
                }
                return modules[index];
            }

            @Override
            public int size() {
                return modules.length;
            }
        });
        // Welcome must start exactly once: nextScreen finds it, and after idle() no second start
        // is found.
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        idle();
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aFailedModuleDownloadShowsTheErrorWhoseRetryGoesOn() throws Exception {
        LaunchActivity activity = launch();
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        // A module whose address points at port 1 on the loopback host, where the download is
        // expected to fail.
        activity.downLoadH5Model(Arrays.asList(new Gson().fromJson(
                "{name:'gone',version:'1',address:'http://127.0.0.1:1/gone.zip'}", H5Module.class)));
        await(() -> ShadowDialog.getLatestDialog() != null);
        // The error dialog's positive button retries, and the launch then goes on.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void aModuleWhoseMd5DiffersIsNotUnzippedNorStored() throws Exception {
        server.addH5Module("other", "2.0", "其他");
        // The server corrupts this module so its checksum no longer matches.
        server.corruptH5Module("other");
        LaunchActivity activity = launch();
        File zip = new File(H5DownFileUtils._ZIP_FOLDERPATH, "other.zip");
        // Waits for the zip to arrive, then idles so any check and unpack would have run.
        await(zip::exists);
        idle();
        assertFalse(new File(H5DownFileUtils._UPZIP_FOLDERPATH, "other").exists());
        // No version is stored for the rejected module, and the launch waits on an error dialog
        // until its positive button is pressed.
        assertEquals("", PrefUtil.getString(context, "h5Module"));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void aDeniedPhonePermissionStillGoesOn() throws Exception {
        // Denying makes the screen request the permission, which Robolectric records as an
        // activity started for result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LaunchActivity activity = launch();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds the reply the system would send: the requested permission names paired with a
        // single denied result.
        Intent denied = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, denied);
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void aForcedOrDueUpdateOpensTheUpdateAtMostOnceADay() throws Exception {
        // A forced update to version 9.0 sends the launch to the download screen and finishes the
        // launch screen.
        server.setAppVersion("9.0", "http://127.0.0.1:1/app.apk", true);
        LaunchActivity activity = launch();
        Intent update = next(activity);
        assertEquals(DownLoadDialogActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("9.0", ((AppVersion) update.getSerializableExtra("appVersion")).getVersion());
        assertEquals("http://127.0.0.1:1/app.apk", update.getStringExtra("url"));

        // Once optional, the same version is not prompted again on the same day.
        server.setAppVersion("9.0", "http://127.0.0.1:1/app.apk", false);
        assertEquals("prompted today", WelcomActivity.class.getName(), nextScreen(launch()));
        // Moving the stored prompt time back 86_400_000 ms, one day, makes the optional update due
        // again.
        PrefUtil.putLong(context, "LONG_TIMESTAP", PrefUtil.getLong(context, "LONG_TIMESTAP") - 86_400_000L);
        assertEquals(DownLoadDialogActivity.class.getName(), nextScreen(launch()));
    }

    @Test
    public void aNetworkFailureShowsTheErrorWhoseRetryGoesOn() throws Exception {
        // Nothing is expected to answer on port 1, so the launch request fails.
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:1/");
        LaunchActivity activity = launch();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("网络连接失败，请检查网络后重试", ((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
        // The working address is restored before the retry, so the retry reaches the server.
        PrefUtil.putString(context, "server_url", serverUrl);
        click(error, R.id.dialog_positive);
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void offlineTheLaunchWaitsForTheConnection() throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // With no active network, the launch shows its loading dialog and waits.
        connectivity.setActiveNetworkInfo(null);
        LaunchActivity activity = launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        connectivity.setActiveNetworkInfo(network);
        // Restores the network and calls onAvailable on each registered callback, as the system
        // would. The list is copied in case a callback unregisters itself.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(connectivity.getNetworkCallbacks())) {
            callback.onAvailable(null);
        }
        assertEquals(WelcomActivity.class.getName(), nextScreen(activity));
        // Once online, the launch goes on and dismisses the loading dialog.
        assertFalse(loading.isShowing());
    }
}
