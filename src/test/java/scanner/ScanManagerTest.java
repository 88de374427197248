/*
 * Feeds synthetic NV21 preview frames to ScanManager through Robolectric's shadow Camera and
 * checks what its ScanCallback receives. A QR frame's text must arrive on the main thread. A blank
 * frame must give nothing and still let the next frame decode. Each test opens the scanner in the
 * @Before method and releases it afterwards. awaitDecode bridges the decode thread and the main
 * looper.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yz.jdd.scan.view.ViewfinderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private final List<String> results = new ArrayList<>();
    private ScanManager scanManager;
    private Camera camera;

    @Before
    public void openCamera() {
        Context context = RuntimeEnvironment.getApplication();
        SurfaceView surfaceView = new SurfaceView(context);
        scanManager = ScanManager.getInstance(context);
        scanManager.init(surfaceView, new ViewfinderView(context, null));
        scanManager.startScan(new ScanCallback() {
            @Override
            public void onResult(Result result) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                results.add(result.getText());
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        }, true);
        // The fake holder fires no callbacks by itself, so the test calls surfaceCreated on each
        // one. Looping over a copy keeps the loop valid if a callback changes the holder's list.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The camera is read from ScanManager's private field so the test can fire preview
        // callbacks on it.
        camera = ReflectionHelpers.getField(scanManager, "camera");
    }

    @After
    public void release() {
        scanManager.release();
    }

    @Test
    public void decodesAQrCodeFrameOnTheMainThread() throws Exception {
        shadowOf(camera).invokePreviewCallback(qrFrame("6225880137001234"));
        awaitDecode();
        assertEquals(Arrays.asList("6225880137001234"), results);
    }

    @Test
    public void aBlankFrameGivesNoResultAndAsksForTheNextFrame() throws Exception {
        // An NV21 frame is a full Y plane plus half as much chroma: 640*480*3/2 = 460800 bytes.
        // Setting every byte to 0xFF makes the luminance all white, so there is nothing to decode.
        byte[] blank = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(blank, (byte) 0xFF);
        shadowOf(camera).invokePreviewCallback(blank);
        // The frame is taken: a real camera drops a one-shot callback once it has fired.
        camera.setOneShotPreviewCallback(null);
        awaitDecode();
        // Neither onResult nor onFailed was called, so the list stays empty.
        assertTrue(results.isEmpty());

        // The callback was cleared above, so this frame reaches ScanManager only if it set a
        // preview callback again after the blank frame.
        shadowOf(camera).invokePreviewCallback(qrFrame("next"));
        awaitDecode();
        assertEquals(Arrays.asList("next"), results);
    }

    /** Waits for the decode thread's answer, then runs it on the main looper. */
    public static void awaitDecode() throws InterruptedException {
        // The wait is at most 500 rounds of 10 ms, about five seconds, while the main looper has
        // nothing queued. The decode thread's message ends the wait, and idle then runs it,
        // calling the ScanCallback on the main thread.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 preview frame, white, with the QR code of text in its middle. */
    public static byte[] qrFrame(String text) throws Exception {
        // Centres a 240x240 QR code in the 640x480 frame: left = (640-240)/2 = 200 and top =
        // (480-240)/2 = 120. Only the Y plane, the first WIDTH*HEIGHT bytes, is drawn.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        int left = (WIDTH - matrix.getWidth()) / 2;
        int top = (HEIGHT - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // The Y plane is row-major: byte index = row * WIDTH + column. A dark module
                    // sets its luminance to 0.
                    frame[(top + y) * WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
