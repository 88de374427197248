/*
 * Tests TakePhotoImpl as it is wrapped by TakePhotoInvocationHandler, whose InvokeListener checks
 * permissions before a call reaches the implementation. When a check answers WAIT, the call's
 * InvokeParam is kept in waiting. answerPermission later plays the system's permission answer back
 * through PermissionManager together with that parameter, so a granted call resumes and a refused
 * one fails through the listener. Results land in the success and failMsg fields. One test picks a
 * large noisy JPEG from the gallery with Luban compression on. The other takes a camera capture,
 * first with the camera permission refused and then with it granted.
 */
package com.yz.jdd.photo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.yz.jdd.photo.compress.CompressOptions;
import com.yz.jdd.photo.model.InvokeParam;
import com.yz.jdd.photo.model.LubanOptions;
import com.yz.jdd.photo.model.TContextWrap;
import com.yz.jdd.photo.model.TImage;
import com.yz.jdd.photo.model.TResult;
import com.yz.jdd.photo.permission.InvokeListener;
import com.yz.jdd.photo.permission.PermissionManager;
import com.yz.jdd.photo.permission.TakePhotoInvocationHandler;
import com.yz.jdd.photo.utils.TImageFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoImplTest {

    private Activity activity;
    /**
     * The result given to takeSuccess; it stays null until then, and the gallery test polls it.
     */
    private TResult success;
    private String failMsg;
    /**
     * The InvokeParam of the call left waiting for a permission; answerPermission passes it on so
     * that call can resume or fail.
     */
    private InvokeParam waiting;
    private TakePhoto takePhoto;
    private TakePhoto.TakeResultListener listener;

    /** Joins TakePhoto to a page the way the H5 screens do: through the permission proxy. */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listener = new TakePhoto.TakeResultListener() {
            public void takeSuccess(TResult result) {
                success = result;
            }

            public void takeFail(TResult result, String msg) {
                failMsg = msg;
            }

            public void takeCancel() {
            }
        };
        InvokeListener invokeListener = new InvokeListener() {
            public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
                // The permission check is based on the method being invoked, so each TakePhoto
                // method can need different permissions.
                PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(activity), invokeParam.getMethod());
                if (PermissionManager.TPermissionType.WAIT.equals(type)) {
                    waiting = invokeParam;
                }
                return type;
            }
        };
        // bind returns a proxy implementing TakePhoto. Every call through takePhoto passes the
        // invoke above before it reaches TakePhotoImpl.
        takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(invokeListener).bind(new TakePhotoImpl(activity, listener));
    }

    /** Answers the permission request as Android does, then hands the answer on as the screens do. */
    private void answerPermission(int grant) {
        // Robolectric records the permission request as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS; this reads it and removes it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Gives every requested permission the same answer.
        Arrays.fill(results, grant);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // A plain Activity does not pass permission results on to TakePhoto. So the answer is
        // converted by onRequestPermissionsResult and handed, with the waiting parameter, to
        // handlePermissionsResult.
        PermissionManager.handlePermissionsResult(activity,
                PermissionManager.onRequestPermissionsResult(asked.requestCode, names, results), waiting, listener);
    }

    @Test
    public void galleryPictureReachesTakeSuccessCompressedUnderTheLimits() throws Exception {
        File picture = new File(activity.getCacheDir(), "big.jpg");
        // A seeded 1600x1200 image of random opaque pixels. Saved as JPEG at quality 100 it stays
        // above 200 KB, so compression has real work to do.
        Bitmap noise = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        int[] row = new int[1600];
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < row.length; x++) {
                // OR-ing with 0xFF000000 sets the alpha byte, so every pixel is fully opaque.
                row[x] = 0xFF000000 | random.nextInt(0xFFFFFF);
            }
            noise.setPixels(row, 0, row.length, 0, y, row.length, 1);
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        assertTrue(picture.length() > 200 * 1024);

        // Limits the compressed picture to 800x800 pixels and 50 KB.
        takePhoto.onEnableCompress(CompressOptions.ofLuban(new LubanOptions.Builder()
                .setMaxWidth(800).setMaxHeight(800).setMaxSize(50 * 1024).setUnit("KB").create()), true);
        takePhoto.onPickFromGallery();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Returns the picked file as a file URI, as a gallery would.
        takePhoto.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Compression finishes off the main thread; this polls for up to 300 x 50 ms, which is 15
        // seconds, idling the main looper each time.
        for (int i = 0; i < 300 && success == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TImage image = success.getImage();
        // The original path still points to the unchanged file, the same length as the one
        // written.
        assertEquals(picture.length(), new File(image.getOriginalPath()).length());
        File compressed = new File(image.getCompressPath());
        assertTrue(compressed.length() > 0 && compressed.length() <= 50 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(compressed.getPath(), bounds);
        // A positive outWidth shows the compressed file still decodes as an image.
        assertTrue(bounds.outWidth <= 800 && bounds.outHeight <= 800 && bounds.outWidth > 0);
        assertEquals(1, success.getImages().size());
    }

    @Test
    public void captureWaitsForTheCameraPermissionFailsWhenRefusedAndRunsWhenGranted() throws Exception {
        Uri output = TImageFiles.getTempFileUri();
        takePhoto.onPickFromCapture(output);
        // The first capture call asks for CAMERA rather than starting the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNotNull(failMsg);
        // After the refusal, failMsg is set and no camera was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        takePhoto.onPickFromCapture(output);
        // The permission is granted in the application shadow before the answer is replayed, so
        // the resumed call finds it held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given a content URI for the output, not the file URI that was passed in.
        assertEquals("content", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());

        // Writes bytes to the output file, as a camera would.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(new byte[]{1, 2, 3});
        }
        // Null data: the capture result is taken from the output file, not from the intent.
        takePhoto.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(output.getPath(), success.getImage().getOriginalPath());
        // Compression was never enabled in this test, so there is no compressed path.
        assertNull(success.getImage().getCompressPath());
    }
}
