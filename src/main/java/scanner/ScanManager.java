/*
 * A single app-wide scanner that ties one camera to one SurfaceView. The camera opens only when a
 * scan has been asked for and the surface exists, so startScan and surfaceCreated may come in
 * either order. Frames are requested one at a time and decoded on a background HandlerThread. Each
 * result is posted to the main-thread handler, which either delivers it and stops decoding or asks
 * for another frame. release closes the camera, stops the decode thread and clears the singleton,
 * so the next getInstance builds a new instance.
 */
package scanner;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yz.jdd.R;
import com.yz.jdd.scan.view.ViewfinderView;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import util.LogUtil;

/**
 * 扫码器：在 SurfaceView 上打开后置相机，逐帧（单次预览回调）在解码线程用 ZXing 解码，
 * 第一个结果在主线程交给 ScanCallback；没有码的帧会再要下一帧。
 */
public class ScanManager implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {

    /**
     * Set by getInstance and cleared by release, both synchronized on the class.
     */
    private static ScanManager instance;

    private final Context context;
    private final Handler handler;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * Used only on the decode thread; decode resets it after each frame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private SurfaceHolder holder;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean hasSurface;
    private Camera camera;
    private boolean portrait;
    private int previewWidth;
    private int previewHeight;
    /**
     * Keeps startPreview from starting the preview again while it is already running; cleared
     * whenever the camera closes or stops.
     */
    private boolean previewing;
    private ScanCallback callback;
    /**
     * A scan has been asked for. The decoding field below also asks for frames to be decoded;
     * pause clears only decoding, so the preview keeps running.
     */
    private boolean scanning;
    private boolean decoding;

    public static synchronized ScanManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new ScanManager(context.getApplicationContext());
        }
        return instance;
    }

    private ScanManager(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper(), this);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Both handlers call back into this object. Messages sent to decodeHandler run on the
        // decode thread, and those sent to handler run on the main thread.
        decodeHandler = new Handler(decodeThread.getLooper(), this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats keeps the reader from trying every format ZXing knows on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF));
        reader.setHints(hints);
    }

    /**
     * 相机在 surface 建好后打开，surface 销毁时关闭
     */
    public void init(SurfaceView surfaceView, ViewfinderView viewfinderView) {
        // When a new SurfaceView is given, detaching from the old holder stops its surface events
        // from reaching this scanner.
        if (holder != null) {
            holder.removeCallback(this);
        }
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    /**
     * 开始预览；decode 为 true 时逐帧解码，结果交给 callback
     */
    public void startScan(ScanCallback callback, boolean decode) {
        this.callback = callback;
        // restart can be called again after a result to resume with the same callback.
        restart(decode);
    }

    public void restart(boolean decode) {
        scanning = true;
        decoding = decode;
        startPreview();
    }

    /**
     * 停止解码，预览继续
     */
    public void pause() {
        decoding = false;
    }

    public void stopScan() {
        scanning = false;
        decoding = false;
        // The camera stays open and only the preview stops; startPreview starts it again on the
        // next restart.
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public void release() {
        closeCamera();
        if (holder != null) {
            holder.removeCallback(this);
            holder = null;
        }
        callback = null;
        scanning = false;
        decoding = false;
        // Drops pending main-thread messages. quit then ends the decode thread, so this instance
        // can no longer decode.
        handler.removeCallbacksAndMessages(null);
        decodeThread.quit();
        synchronized (ScanManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * 主线程的 Handler：R.id.decode_succeeded 带结果时交给回调，不带结果时重新开始解码
     */
    public Handler getHandler() {
        return handler;
    }

    private void startPreview() {
        // Called from restart and from surfaceCreated; whichever of the two comes second actually
        // opens the camera.
        if (!scanning || !hasSurface) {
            return;
        }
        if (camera == null) {
            openCamera();
            // openCamera has already reported the failure to the callback.
            if (camera == null) {
                return;
            }
        }
        if (!previewing) {
            camera.startPreview();
            previewing = true;
        }
        if (decoding) {
            // Asks for a single frame. The next one is requested only after this one fails to
            // decode, so at most one frame is on the decode thread at a time.
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void openCamera() {
        try {
            camera = Camera.open();
            if (camera == null) {
                // Camera.open returns null when there is no back-facing camera; throwing sends
                // that case down the same failure path.
                throw new RuntimeException("没有后置摄像头");
            }
            portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            // Only the shown preview turns 90 degrees in portrait; frame data stays landscape,
            // which is why decode rotates it.
            camera.setDisplayOrientation(portrait ? 90 : 0);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Kept for decode, which needs the frame's width and height to read the bytes.
            Camera.Size size = parameters.getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            LogUtil.e("打开相机失败: " + e);
            closeCamera();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The frame callback is removed before release, so no frame arrives for a camera that
            // has been released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The camera does not outlive its surface. It reopens on the next surfaceCreated if a scan
        // is still on.
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame arriving after pause is dropped and no new frame is requested, so decoding stays
        // stopped until restart.
        if (decoding) {
            decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == R.id.decode) {
            // 解码线程
            Result result = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            // Both outcomes go back to the main thread; a null result is sent as decode_failed.
            handler.obtainMessage(result != null ? R.id.decode_succeeded : R.id.decode_failed, result).sendToTarget();
        } else if (msg.what == R.id.decode_succeeded) {
            // The decode step never posts decode_succeeded without a result, so this case comes
            // from outside; it turns decoding back on.
            if (msg.obj == null) {
                restart(true);
            } else if (decoding && callback != null) {
                decoding = false;
                callback.onResult((Result) msg.obj);
            }
        } else if (msg.what == R.id.decode_failed) {
            // Asks for the next frame, but only while decoding is on and the camera is open.
            if (decoding && camera != null) {
                camera.setOneShotPreviewCallback(this);
            }
        }
        return true;
    }

    private Result decode(byte[] data, int width, int height) {
        if (portrait) {
            // 竖屏时相机帧是横的：亮度平面顺时针转 90 度，横放在框里的条形码才读得出
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            data = rotated;
            int swap = width;
            width = height;
            height = swap;
        }
        // The whole frame is read with no crop; false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A frame with no code is the usual case, not an error; the null result becomes
            // decode_failed.
            return null;
        } finally {
            // reset runs in every case, so state kept by decodeWithState doesn't carry over to the
            // next frame.
            reader.reset();
        }
    }
}
