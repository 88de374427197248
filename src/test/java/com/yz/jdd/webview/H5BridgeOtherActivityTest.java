/*
 * Drives H5BridgeOtherActivity, the screen that pushWindow opens, through its start extras and
 * bridge calls. open() adds the start address, runs setup and returns the controller, so a test
 * can pause and resume the screen; page() wraps its web view in an H5Page. The tests cover top-bar
 * styling from extras, pushed windows, the file chooser, web view settings, the reload broadcast,
 * resume events, the help screen and Alipay authorisation. Two of the tests put the session and
 * server address in preferences, and the last one points the server address at a local
 * MerchantServer.
 */
package com.yz.jdd.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.yz.jdd.R;
import com.yz.jdd.module.help.HelpActivity;
import com.yz.jdd.webview.download.H5DownFileUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import backend.MerchantServer;
import util.PrefUtil;

/** Where H5BridgeOtherActivity differs from H5BridgeActivity (whose test covers the handlers they share). */
@RunWith(RobolectricTestRunner.class)
public class H5BridgeOtherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setClass changes the passed intent in place; each call builds a separate instance.
     */
    private ActivityController<H5BridgeOtherActivity> open(Intent extras) {
        return Robolectric.buildActivity(H5BridgeOtherActivity.class,
                extras.setClass(app, H5BridgeOtherActivity.class).putExtra("h5_web_url", "file:///index.html")).setup();
    }

    private static H5Page page(Activity activity) {
        // This screen's web view has the id publicWebView, unlike the fragment screen's webview.
        return new H5Page((BridgeWebView) activity.findViewById(R.id.publicWebView));
    }

    @Test
    public void startExtrasStyleTheTopBarItsMenuTapReachesThePageAndTheBackUrlCloses() {
        // The background extra "#ff0000" must end up as a ColorDrawable of Color.RED on the top
        // bar.
        H5BridgeOtherActivity activity = open(new Intent().putExtra("title", "订单详情").putExtra("background", "#ff0000")
                .putExtra("backUrl", "https://m.example/back")).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals("订单详情", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.top_bar).getBackground()).getColor());

        H5Page page = page(activity);
        activity.findViewById(R.id.right).performClick();
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.OPTION_MENU_EVENT);", page.lastScript());
        // Loading the backUrl given at start closes the screen instead of navigating.
        shadowOf(page.inner).getWebViewClient().shouldOverrideUrlLoading(page.inner, "https://m.example/back");
        assertTrue(activity.isFinishing());

        // A showTop extra equal to "showTop" hides the top bar.
        Intent noTop = new Intent().putExtra("title", "订单详情").putExtra("showTop", "showTop");
        assertEquals(View.GONE, open(noTop).get().findViewById(R.id.top_bar).getVisibility());
    }

    @Test
    public void pushWindowOpensAnotherOfItselfAtTheLocalAddressWithTheSuffixOnce() {
        // No session extra is passed here, so the s=s-1 in the pushed address comes from this
        // preference.
        PrefUtil.putString(app, "sessionId", "s-1");
        PrefUtil.putString(app, "server_url", "http://127.0.0.1:8080/");
        H5BridgeOtherActivity activity = open(new Intent()).get();
        page(activity).call("pushWindow", "{\"url\":\"order/index.html\",\"target\":\"local\",\"suffixParams\":\"tab=2\",\"param\":{}}");
        Intent pushed = shadowOf(activity).getNextStartedActivity();
        assertEquals(H5BridgeOtherActivity.class.getName(), pushed.getComponent().getClassName());
        // The pushed screen carries showTop, so by the rule tested above it opens with the top bar
        // hidden.
        assertEquals("showTop", pushed.getStringExtra("showTop"));
        assertEquals("file://" + H5DownFileUtils._UPZIP_FOLDERPATH + "order/index.html?s=s-1&statusBarHeight=0&android=4.1&SDK=35"
                + "&url=http://127.0.0.1:8080/&tab=2", pushed.getStringExtra("h5_web_url"));
    }

    @Test
    public void aFileInputTakesAPictureLocalPagesReadNoOtherFilesAndTheLoadUrlEventReloads() {
        H5BridgeOtherActivity activity = open(new Intent()).get();
        H5Page page = page(activity);
        // A one-slot array lets the callback lambda store the chosen uris for the assertion.
        Uri[][] chosen = new Uri[1][];
        // The chooser returns true to take the request and starts a camera capture instead of a
        // file picker.
        assertTrue(shadowOf(page.inner).getWebChromeClient().onShowFileChooser(page.inner, uris -> chosen[0] = uris, null));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries no data, so the answer is the EXTRA_OUTPUT uri that was placed
        // on the capture intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), chosen[0][0]);

        assertFalse(page.inner.getSettings().getAllowFileAccessFromFileURLs() || page.inner.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(shadowOf(page.inner).getWebViewClient().shouldOverrideUrlLoading(page.inner, "tel:95188"));
        app.sendBroadcast(new Intent("updateH5Page").putExtra("event", "event_event_load_url"));
        ShadowLooper.idleMainLooper();
        assertEquals("file:///index.html", page.lastScript());
    }

    @Test
    public void resumeSkipsTheFirstTimeAndPausingStartsNoPlayer() {
        // Setup already resumed once, and that first resume sends no RESUME_EVENT; pausing starts
        // no service; only the second resume triggers the event.
        ActivityController<H5BridgeOtherActivity> controller = open(new Intent());
        H5Page page = page(controller.get());
        assertFalse(page.lastScript().contains("RESUME_EVENT"));
        controller.pause();
        assertNull(shadowOf(app).getNextStartedService());
        controller.resume();
        assertEquals("javascript:AppUtil.trigger(AppUtil.EVENTS.RESUME_EVENT);", page.lastScript());
    }

    @Test
    public void otherPagesOpenHelpAndAuthorisationAnswersTheAuthCode() throws Exception {
        MerchantServer server = new MerchantServer();
        // start(0) returns the port it bound, which goes into server_url so the screen's requests
        // reach this server.
        PrefUtil.putString(app, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        try {
            // H5Page.logIn() supplies the session id that the screen receives as a start extra.
            H5BridgeOtherActivity activity = open(new Intent().putExtra("sessionId", H5Page.logIn())).get();
            H5Page page = page(activity);
            // updateNativePage with settingPage opens HelpActivity.
            page.call("updateNativePage", "{\"page\":\"settingPage\"}");
            assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            Map<String, String> authorised = new HashMap<>();
            authorised.put("resultStatus", "9000");
            authorised.put("result", "success=true&result_code=200&auth_code=A100");
            // The seeded result is what AuthTask returns next; authV2 takes auth_code from its
            // result string, so A100 comes back.
            AuthTask.setNextResult(authorised);
            assertEquals("A100", page.ask("authV2", "").get("resultObject").getAsString());
        } finally {
            // Stopped in finally so the server closes even when an assertion fails.
            server.stop();
        }
    }
}
