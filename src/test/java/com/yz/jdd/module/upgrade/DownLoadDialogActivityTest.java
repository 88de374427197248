/*
 * Drives the upgrade dialog screen under Robolectric and checks where each way out of it leads,
 * and what a finished download hands to the system. Every test builds the screen through open,
 * which puts a Gson-parsed AppVersion, a download URL and an autoLogin flag into the starting
 * intent and runs the screen up to resumed. A version that is not forced can be left by the later
 * button or by back, while a forced one keeps the screen open. The download test serves an APK
 * from a local HttpServer and idles the main looper until the installer intent appears.
 */
package com.yz.jdd.module.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.yz.jdd.R;
import com.yz.jdd.module.help.WelcomActivity;
import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.login.view.LoginActivity;
import com.yz.jdd.module.main.MainActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.DeviceUtil;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class DownLoadDialogActivityTest {

    /**
     * Uses autoLogin "true", the case in which the later button leads to MainActivity in the first
     * test.
     */
    private static DownLoadDialogActivity open(String forceUpdate, String url) {
        return open(forceUpdate, url, "true");
    }

    private static DownLoadDialogActivity open(String forceUpdate, String url, String autoLogin) {
        // Only version and forceUpdate are set; "2.0.0" is what the title text and the saved file
        // name jdd_2.0.0.apk are checked against later.
        AppVersion version = new Gson().fromJson("{\"version\":\"2.0.0\",\"forceUpdate\":\"" + forceUpdate + "\"}", AppVersion.class);
        Intent intent = new Intent().putExtra("url", url).putExtra("autoLogin", autoLogin).putExtra("appVersion", version);
        // setup() takes the screen through create, start and resume, so its views exist before
        // findViewById is called.
        return Robolectric.buildActivity(DownLoadDialogActivity.class, intent).setup().get();
    }

    @Test
    public void aVersionThatIsNotForcedIsSkippedByLaterOrBackToTheMainScreen() {
        // The update button is never pressed in this test, so the URL on loopback port 1 is never
        // fetched.
        DownLoadDialogActivity later = open("false", "http://127.0.0.1:1/app.apk");
        assertEquals("发现新版本 V2.0.0", ((TextView) later.findViewById(R.id.tv_version)).getText().toString());
        later.findViewById(R.id.btn_later).performClick();
        assertTrue(later.isFinishing());
        // getNextStartedActivity removes the intent it returns, so each started screen can be read
        // only once.
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only the fixed route prefix is asserted; the text after "s=" is not checked.
        assertTrue(main.getStringExtra("h5_web_url").contains("vuepages/index.html#/?s="));

        DownLoadDialogActivity back = open("false", "http://127.0.0.1:1/app.apk");
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void laterWithoutASessionGoesToTheWelcomeOnAFirstStartOfThisVersionElseToLogin() {
        // With autoLogin "false" and nothing stored under INT_APP_VERSION yet, the later button
        // leads to WelcomActivity.
        DownLoadDialogActivity first = open("false", "http://127.0.0.1:1/app.apk", "false");
        first.findViewById(R.id.btn_later).performClick();
        assertEquals(WelcomActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Storing the installed version code under INT_APP_VERSION makes the second screen's later
        // button lead to LoginActivity instead; the pref is still there when the second screen is
        // built within the same test.
        PrefUtil.putInt(first, "INT_APP_VERSION", DeviceUtil.getVersionCode(first));
        DownLoadDialogActivity later = open("false", "http://127.0.0.1:1/app.apk", "false");
        later.findViewById(R.id.btn_later).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void aForcedVersionCannotBeSkipped() {
        DownLoadDialogActivity activity = open("true", "http://127.0.0.1:1/app.apk");
        // A forced version hides the later button entirely, and pressing back does not finish the
        // screen.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_later).getVisibility());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFinishedDownloadHandsTheApkToTheInstaller() throws Exception {
        // The 50,000 bytes all hold the value 7; the content only has to match byte for byte at
        // the end.
        byte[] apk = new byte[50_000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/app.apk", exchange -> {
            // The declared length equals the array length, so the client receives a body of known,
            // complete size.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        http.start();
        try {
            DownLoadDialogActivity activity = open("true", "http://127.0.0.1:" + http.getAddress().getPort() + "/app.apk");
            activity.findViewById(R.id.btn_update).performClick();
            // The download runs off the main thread, so the loop keeps idling the main looper to
            // run the work it posts there. It gives up after 10 seconds, in which case
            // assertNotNull fails with "no installer in time".
            long end = System.currentTimeMillis() + 10_000;
            while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertNotNull("no installer in time", installer);
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The installer must be granted read access to the content URI, or it could not open
            // the file.
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = installer.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.yz.jdd.provider", uri.getAuthority());
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "jdd_2.0.0.apk");
            // The URI path is the provider root followed by the file's place under
            // getExternalFilesDir, i.e. Download/jdd_2.0.0.apk.
            assertEquals("/external_files/Download/jdd_2.0.0.apk", uri.getPath());
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            // The progress text has to end at 100% once the file is complete.
            assertEquals("正在下载 100%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            http.stop(0);
        }
    }
}
