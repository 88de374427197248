/*
 * Exercises PermissionHelper's request flow on Robolectric. When some asked permission is not
 * granted, the helper starts the system permission request for a result, and answer plays that
 * result back the way Android does. The listener records each callback as a string, so a test
 * checks the callbacks, their order and their arguments with one comparison.
 */
package com.taldarel.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private Activity activity;
    /**
     * Holds one entry per listener call: "has [perms] isAll" or "no [perms] never", in call order.
     */
    private final List<String> calls = new ArrayList<>();
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void hasPermission(List<String> permissions, boolean isAll) {
            calls.add("has " + permissions + " " + isAll);
        }

        @Override
        public void noPermission(List<String> permissions, boolean never) {
            calls.add("no " + permissions + " " + never);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Answers the pending system request the way Android does, one grant result per asked permission. */
    private void answer(int... results) {
        // Takes and consumes the pending request intent. It is null if the helper asked nothing,
        // which makes the dereference fail.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void grantedPermissionReachesHasPermissionWithAll() {
        PermissionHelper.with(activity).permission(CAMERA).request(listener);
        assertTrue(calls.isEmpty());
        answer(PackageManager.PERMISSION_GRANTED);
        // With one permission asked and granted, isAll is true and no denial callback follows.
        assertEquals("[has [" + CAMERA + "] true]", calls.toString());
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutAsking() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, PHONE);
        PermissionHelper.with(activity).permission(CAMERA, PHONE).request(listener);
        assertEquals("[has [" + CAMERA + ", " + PHONE + "] true]", calls.toString());
        // Nothing was started for a result, so the answer came synchronously inside request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void deniedAfterGrantingOneReportsBothListsAndNotNever() {
        // CAMERA is already granted, so only PHONE is asked and answer supplies one result.
        // Expected: has [CAMERA] false, since not all were granted. Then no [PHONE] false, since
        // the rationale flag set to true means the denial is not permanent.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        PermissionHelper.with(activity).permission(CAMERA, PHONE).request(listener);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("[has [" + CAMERA + "] false, no [" + PHONE + "] false]", calls.toString());
    }

    @Test
    public void deniedForGoodReportsNever() {
        // With no rationale set, a denial reads as permanent, so never is true.
        PermissionHelper.with(activity).permission(CAMERA).request(listener);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("[no [" + CAMERA + "] true]", calls.toString());
    }

    @Test
    public void undeclaredPermissionThrows() {
        try {
            // SEND_SMS is not declared, as the expected exception shows. The throw comes from
            // request before anything is asked, even though CAMERA is listed first, and the
            // listener stays untouched.
            PermissionHelper.with(activity).permission(CAMERA, Manifest.permission.SEND_SMS).request(listener);
            fail();
        } catch (ManifestPermissionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(Manifest.permission.SEND_SMS));
        }
        assertTrue(calls.isEmpty());
    }
}
