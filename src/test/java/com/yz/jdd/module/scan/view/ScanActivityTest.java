/*
 * Tests the camera scan screen end to end: the permission request is answered through the shadow
 * activity, a real QR frame is pushed through the shared ScanManager camera, and the outcome
 * depends on the from extra. answer and scan are package-level helpers that
 * ScanEvoucherActivityTest reuses, and the tests call answer before scan. Each test signs in with
 * a fixed sessionId and releases the ScanManager instance afterwards, so the next test opens its
 * camera afresh.
 */
package com.yz.jdd.module.scan.view;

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
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yz.jdd.R;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dialog.CommonDialog;
import scanner.ScanManager;
import scanner.ScanManagerTest;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        PrefUtil.putString(context, "sessionId", "s-1");
    }

    @After
    public void releaseScanner() {
        // ScanManager.getInstance hands out a shared instance, so releasing it keeps one test's
        // camera from carrying into the next.
        ScanManager.getInstance(context).release();
    }

    /** Answers the pending camera request the way Android does (as PermissionHelperTest). */
    static void answer(Activity activity, int result) {
        // The permission request appears as an intent started for a result, carrying the requested
        // permission names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The reply echoes the requested names with a single result, which fits a request for one
        // permission.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Passing the reply back through receiveResult makes the activity handle it as the answer
        // to its permission request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** Creates the screen's surface, so the camera opens, and feeds it a frame with the QR code of text. */
    static void scan(Activity activity, String text) throws Exception {
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The callback list is copied before iterating, because a callback may add or remove
        // callbacks while surfaceCreated runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera is a private field of ScanManager, read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(ScanManager.getInstance(activity), "camera");
        // Nothing else may wait on the main looper, so that awaitDecode waits for the decoder's answer.
        shadowOf(Looper.getMainLooper()).idle();
        // The preview callback receives the frame bytes as if the camera had produced them, and
        // awaitDecode then blocks until the decoder answers.
        shadowOf(camera).invokePreviewCallback(ScanManagerTest.qrFrame(text));
        ScanManagerTest.awaitDecode();
    }

    /**
     * Opens the screen with the given from extra and grants the camera straight away.
     */
    private static ScanActivity openGranted(String from) {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent().putExtra("from", from)).setup().get();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        return activity;
    }

    @Test
    public void refusedCameraClosesOrAfterNeverAskAgainOffersTheSettings() {
        // While a rationale may still be shown, a denial counts as an ordinary refusal and the
        // screen simply finishes.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());

        // With no rationale after a denial, the refusal counts as permanent: the screen stays
        // open, shows a toast and a CommonDialog, and its positive button opens the app's details
        // settings.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(activity.isFinishing());
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
        dialog.findViewById(R.id.dialog_positive).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void aScannedCodeGoesBackToH5CallersAsResult5WithTheSession() throws Exception {
        // Both H5 caller names must take the same path.
        for (String from : new String[]{"H5BridgeActivity", "H5BridgeOtherActivity"}) {
            ScanActivity activity = openGranted(from);
            scan(activity, "6225880137001234");
            assertTrue(activity.isFinishing());
            // Result code 5 carries the scanned text under code and the current session under
            // sessionId.
            assertEquals(5, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("6225880137001234", result.getStringExtra("code"));
            assertEquals("s-1", result.getStringExtra("sessionId"));
            // Released inside the loop, so the second pass opens the camera afresh instead of
            // reusing the one held by the first activity.
            ScanManager.getInstance(context).release();
        }
    }

    @Test
    public void aCodeScannedFromHomeOpensTheScanningPage() throws Exception {
        // From homeFragment the code is not returned; the screen opens the scanning web page and
        // finishes.
        ScanActivity activity = openGranted("homeFragment");
        scan(activity, "device-42");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.yz.jdd.webview.H5BridgeActivity", page.getComponent().getClassName());
        String url = Uri.decode(page.getStringExtra("h5_web_url"));
        // The session is the URL's s parameter, and the scanned text comes last as code.
        assertTrue(url, url.contains("#/scanning?s=s-1&") && url.endsWith("&code=device-42"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTellsH5CallersOfTheCancel() {
        for (String from : new String[]{"H5BridgeActivity", "H5BridgeOtherActivity"}) {
            ScanActivity activity = openGranted(from);
            // For H5 callers, the title back button also answers with result 5, with cancel set to
            // "cancel" and an empty code.
            activity.findViewById(R.id.activity_title_back).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(5, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("cancel", result.getStringExtra("cancel"));
            assertEquals("", result.getStringExtra("code"));
        }
    }
}
