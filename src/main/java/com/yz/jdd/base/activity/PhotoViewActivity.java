/*
 * Shows one image at a time from a list of local paths or web addresses. onCreate reads the list,
 * wires a GestureDetector to taps and flings, and calls show with the start index clamped into
 * range. show updates the counter and decodes on a background thread, and the result is posted
 * back only if it still belongs to the current index. decode fetches the bytes over HTTP or from
 * disk and downsamples them. onDestroy posts the close event only when the screen is really
 * finishing.
 */
package com.yz.jdd.base.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.entity.Response_Base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import bus.Tracker;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;
import util.LogUtil;

/**
 * 查看图片：extra "files" 是图片的路径或网址，从第 "currentIndex" 张开始一次显示一张；点右半边或向左滑看下一张，
 * 点左半边或向右滑看上一张。关闭时以 "event_imagepreview_result" 告诉页面。
 */
public class PhotoViewActivity extends BaseActivity {

    /**
     * One client is shared by all instances, so its connection pool and threads are reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private ImageView imageView;
    private TextView indexView;
    private ArrayList<String> files;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        imageView = (ImageView) findViewById(R.id.photo_view_image);
        indexView = (TextView) findViewById(R.id.photo_view_index);
        files = getIntent().getStringArrayListExtra("files");
        if (files == null || files.isEmpty()) {
            finish();
            return;
        }
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is what lets the detector go on to report the tap or
                // fling.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                show(e.getX() < imageView.getWidth() / 2f ? index - 1 : index + 1);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only mainly horizontal flings turn pages; a negative velocityX means the finger
                // moved left, which shows the next image.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    show(velocityX < 0 ? index + 1 : index - 1);
                }
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        int current = getIntent().getIntExtra("currentIndex", 0);
        // Clamps the start index: with 5 files, 7 becomes 4 and -1 becomes 0.
        show(Math.max(0, Math.min(current, files.size() - 1)));
    }

    private void show(int i) {
        // Out-of-range indexes are ignored, so tapping past the first or last image does nothing.
        if (i < 0 || i >= files.size()) {
            return;
        }
        index = i;
        indexView.setText((i + 1) + "/" + files.size());
        // The old image is cleared at once so it isn't shown under the new counter while decoding.
        imageView.setImageBitmap(null);
        final String file = files.get(i);
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops stale results: when the user moves quickly from 2 to 3 to 4, the
                        // decode for 3 may finish last, but files.get(index) is then 4's path, so
                        // it is not shown.
                        if (bitmap != null && file.equals(files.get(index))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    /** 读出图片，缩小到不超过屏幕的两倍宽高；读不出时返回 null。 */
    private Bitmap decode(String file) {
        byte[] data;
        try {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                try (Response response = CLIENT.newCall(new Request.Builder().url(file).build()).execute()) {
                    data = response.body().bytes();
                }
            } else {
                data = Okio.buffer(Okio.source(new File(file.replaceFirst("^file://", "")))).readByteArray();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed download or read, or a malformed web address, is logged and yields null,
            // which leaves the image empty.
            LogUtil.error("load picture failed: " + e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int maxWidth = getResources().getDisplayMetrics().widthPixels * 2;
        int maxHeight = getResources().getDisplayMetrics().heightPixels * 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the image fits twice the screen: on a 1080x1920 screen the
        // limit is 2160x3840, so a 4000x3000 image gets inSampleSize 2 and decodes at 2000x1500.
        while (options.outWidth / options.inSampleSize > maxWidth || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is only being recreated, so the result is posted
        // once, when the viewer really closes.
        if (isFinishing()) {
            Response_Base<Object> response = new Response_Base<>();
            response.setCode("0");
            response.setMsg("");
            response.setSuccess(true);
            Tracker.getInstance().post("event_imagepreview_result", response);
        }
        super.onDestroy();
    }
}
