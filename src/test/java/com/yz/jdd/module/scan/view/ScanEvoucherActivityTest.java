/*
 * Tests the evoucher scan screen, reusing the answer and scan helpers from ScanActivityTest and
 * the signed-in server and choose helper from ChooseShopActivityTest. The stored evoucher shop
 * prefs decide the shop sent with a scanned code. The title opens the shop choice in the test that
 * stores a shop count of 2, and nothing in the test that stores none. Only the shop-choice test
 * starts a server, so it stops it itself.
 */
package com.yz.jdd.module.scan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.main.ChooseShopActivity;
import com.yz.jdd.module.main.ChooseShopActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.MerchantServer;
import scanner.ScanManager;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ScanEvoucherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void releaseScanner() {
        // Releases the shared scanner after every test, including the one that scans.
        ScanManager.getInstance(context).release();
    }

    @Test
    public void aScannedCodeOpensTheVerificationWithTheStoredShop() throws Exception {
        PrefUtil.putString(context, "pref_evoucher_shopid", "s1");
        PrefUtil.putString(context, "pref_evoucher_shopname", "一号店");
        PrefUtil.putInt(context, "pref_evoucher_shopnum", 2);
        ScanEvoucherActivity activity = Robolectric.buildActivity(ScanEvoucherActivity.class).setup().get();
        // Grants the camera by answering its request, so scan can open it.
        ScanActivityTest.answer(activity, PackageManager.PERMISSION_GRANTED);
        ScanActivityTest.scan(activity, "20230001");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.yz.jdd.webview.H5BridgeActivity", page.getComponent().getClassName());
        String url = Uri.decode(page.getStringExtra("h5_web_url"));
        // type=1 for a scanned code, compared with type=0 for manual entry in
        // InputCodeActivityTest.
        assertTrue(url, url.contains("#/cancelVerifi?") && url.endsWith("&shopId=s1&shopName=一号店&type=1&code=20230001"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theInputLinkOpensManualEntryAndWithoutShopsTheTitleOpensNothing() {
        // Granting up front leaves no permission request pending, so the started activities
        // reflect only the clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanEvoucherActivity activity = Robolectric.buildActivity(ScanEvoucherActivity.class).setup().get();
        activity.findViewById(R.id.activity_title_back_text).performClick();
        // With no shop count stored, the title click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.input_code).performClick();
        assertEquals(InputCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withSeveralShopsTheTitleOpensTheShopChoiceAndTheChoiceShows() throws Exception {
        // Signs in and fills the server; the finally block stops it because this class has no
        // per-test server.
        MerchantServer server = ChooseShopActivityTest.serverWithTwoShops(context);
        try {
            PrefUtil.putInt(context, "pref_evoucher_shopnum", 2);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // The controller is kept so the activity can be paused and resumed after the result
            // arrives.
            ActivityController<ScanEvoucherActivity> controller = Robolectric.buildActivity(ScanEvoucherActivity.class).setup();
            ScanEvoucherActivity activity = controller.get();
            activity.findViewById(R.id.activity_title_back_text).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ChooseShopActivity.class.getName(), chooser.intent.getComponent().getClassName());

            // The chooser's own intent is replayed into a real ChooseShopActivity, which picks row
            // 1, the second shop.
            ChooseShopActivity choice = ChooseShopActivityTest.choose(chooser.intent, 1);
            // The choice's result code and intent are delivered back as the answer to the chooser
            // request.
            shadowOf(activity).receiveResult(chooser.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
            // The title is read only after a pause and resume, so the check covers what the screen
            // shows once back in the foreground.
            controller.pause().resume();
            assertEquals("二号店", ((TextView) activity.findViewById(R.id.activity_title_back_text)).getText().toString());
            // Unlike the settings mode checked in ChooseShopActivityTest, this path stores the
            // pick as the evoucher shop, and the stored count stays at 2.
            assertEquals("s2", PrefUtil.getString(context, "pref_evoucher_shopid"));
            assertEquals(2, PrefUtil.getInt(context, "pref_evoucher_shopnum", 0));
        } finally {
            server.stop();
        }
    }
}
