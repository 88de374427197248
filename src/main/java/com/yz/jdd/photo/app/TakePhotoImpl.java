/*
 * Drives a capture, pick, crop and compress flow across separate activity round trips, keeping its
 * progress in fields that onSaveInstanceState and onCreate carry across activity recreation. Each
 * entry call first resets that state, then starts the camera or the gallery. onActivityResult adds
 * each image to paths directly, or to cropQueue when crop options are set, and cropNext crops the
 * queued images one per round trip until the queue is empty. deliver then checks the files and
 * hands TImage results to the listener, compressing first on a background thread when compress
 * options are set. A failure resets the state and reports takeFail with an empty result.
 */
package com.yz.jdd.photo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.yz.jdd.photo.compress.CompressOptions;
import com.yz.jdd.photo.model.CropOptions;
import com.yz.jdd.photo.model.LubanOptions;
import com.yz.jdd.photo.model.TImage;
import com.yz.jdd.photo.model.TResult;
import com.yz.jdd.photo.utils.PhotoUtils;
import com.yz.jdd.photo.utils.TImageFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import util.FileProviderUtil;
import util.LogUtil;

/**
 * 经系统相机（ACTION_IMAGE_CAPTURE）、相册（ACTION_PICK，多张时 ACTION_GET_CONTENT）和裁剪程序
 * （com.android.camera.action.CROP）得到图片。相册的图片先复制到临时文件；开启压缩时在后台把每张图片
 * 重新编码为 JPEG，直到不超过大小上限和最大宽高。
 */
public class TakePhotoImpl implements TakePhoto {

    /**
     * onActivityResult ignores any code outside REQUEST_CAPTURE..REQUEST_CROP, so these three must
     * stay consecutive.
     */
    private static final int REQUEST_CAPTURE = 1001;
    private static final int REQUEST_PICK = 1002;
    private static final int REQUEST_CROP = 1003;

    private final Activity activity;
    private final TakeResultListener listener;
    private CompressOptions compressOptions;
    private CropOptions cropOptions;
    /** 单张图片的去处：拍到的照片或裁剪的结果；多张时为 null。 */
    private Uri outPutUri;
    /** 拍照后还要裁剪时，相机先把照片写到这里。 */
    private Uri captureUri;
    /**
     * This is where the crop in progress writes; onActivityResult reads its path when the crop
     * returns.
     */
    private Uri cropOutUri;
    /**
     * When this is above 1, the gallery opens for multi-select, and picked(...) stops at this
     * count.
     */
    private int limit = 1;
    /** 还要裁剪的图片。 */
    private ArrayList<Uri> cropQueue = new ArrayList<>();
    /** 已经得到的图片。 */
    private ArrayList<String> paths = new ArrayList<>();

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh start has no saved state, so the fields keep their initial values.
        if (savedInstanceState == null) {
            return;
        }
        // The keys must match those written in onSaveInstanceState; limit defaults to 1, like the
        // field.
        compressOptions = (CompressOptions) savedInstanceState.getSerializable("compressOptions");
        cropOptions = (CropOptions) savedInstanceState.getSerializable("cropOptions");
        outPutUri = savedInstanceState.getParcelable("outPutUri");
        captureUri = savedInstanceState.getParcelable("captureUri");
        cropOutUri = savedInstanceState.getParcelable("cropOutUri");
        limit = savedInstanceState.getInt("limit", 1);
        cropQueue = savedInstanceState.getParcelableArrayList("cropQueue");
        paths = savedInstanceState.getStringArrayList("paths");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a result arriving after the activity was recreated still finds its
        // targets, the crop queue and the paths gathered so far.
        outState.putSerializable("compressOptions", compressOptions);
        outState.putSerializable("cropOptions", cropOptions);
        outState.putParcelable("outPutUri", outPutUri);
        outState.putParcelable("captureUri", captureUri);
        outState.putParcelable("cropOutUri", cropOutUri);
        outState.putInt("limit", limit);
        outState.putParcelableArrayList("cropQueue", cropQueue);
        outState.putStringArrayList("paths", paths);
    }

    @Override
    public void onEnableCompress(CompressOptions options, boolean enable) {
        compressOptions = enable ? options : null;
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        // Without crop, the camera writes straight to the caller's outPutUri, and that path is
        // delivered.
        reset(outPutUri, null, 1);
        capture(outPutUri);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        reset(outPutUri, options, 1);
        // With crop, the photo goes to a temp file first, and the crop then writes into outPutUri.
        captureUri = TImageFiles.getTempFileUri();
        capture(captureUri);
    }

    @Override
    public void onPickFromGallery() {
        // With no output uri, the picked image is copied to a temp file, and that copy is
        // delivered.
        reset(null, null, 1);
        pick();
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        reset(outPutUri, options, 1);
        pick();
    }

    @Override
    public void onPickMultiple(int limit) {
        reset(null, null, limit);
        pick();
    }

    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        // Multi-pick leaves outPutUri null, so cropNext gives each crop its own temp output.
        reset(null, options, limit);
        pick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the hosting activity and are left alone.
        if (requestCode < REQUEST_CAPTURE || requestCode > REQUEST_CROP) {
            return;
        }
        // Any result other than RESULT_OK is reported as a cancel, and the fields are left as they
        // are.
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == REQUEST_CAPTURE) {
            if (cropOptions == null) {
                // The camera returns no data here; the image is the file at the uri handed to it.
                paths.add(outPutUri.getPath());
            } else {
                cropQueue.add(captureUri);
            }
        } else if (requestCode == REQUEST_PICK) {
            List<Uri> picked = picked(data);
            // A null intent, or one with neither data nor clip items, ends up here.
            if (picked.isEmpty()) {
                fail("没有选到图片");
                return;
            }
            for (Uri uri : picked) {
                // Each gallery image is copied to its own temp file so that later steps work on a
                // file path. One failed copy fails the whole pick and drops those already
                // gathered.
                Uri copy = copyToTempFile(uri);
                if (copy == null) {
                    fail("读取图片失败");
                    return;
                }
                if (cropOptions == null) {
                    paths.add(copy.getPath());
                } else {
                    cropQueue.add(copy);
                }
            }
        } else {
            // Only REQUEST_CROP reaches this branch; the crop wrote to cropOutUri, which cropNext
            // set before starting it.
            paths.add(cropOutUri.getPath());
        }
        // This runs for all three codes: it starts the next crop while any remain, otherwise it
        // delivers. For example, two picked images with crop go pick, crop 1, crop 2, deliver.
        cropNext();
    }

    private void reset(Uri outPutUri, CropOptions options, int limit) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        this.limit = limit;
        // New lists are created so that results from an earlier run cannot carry into this one.
        cropQueue = new ArrayList<>();
        paths = new ArrayList<>();
    }

    private void capture(Uri uri) {
        try {
            // The camera gets a content uri for a file in the app's own storage; see contentUri.
            PhotoUtils.takePicture(activity, contentUri(uri), REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            fail("没有可用的相机");
        }
    }

    private void pick() {
        Intent intent;
        // For more than one image, ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE returns a
        // ClipData. For a single image, ACTION_PICK on the image store returns the uri as data.
        if (limit > 1) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        start(intent, REQUEST_PICK, "没有可用的相册");
    }

    /** 裁剪下一张；都裁剪完时交出结果。 */
    private void cropNext() {
        if (cropQueue.isEmpty()) {
            deliver();
            return;
        }
        // Takes the head of the queue, so images are cropped in the order they were added.
        Uri source = contentUri(cropQueue.remove(0));
        // A single-image run crops into outPutUri. A multi-image run has it null, so each crop
        // gets a new temp file rather than reusing one.
        cropOutUri = outPutUri != null ? outPutUri : TImageFiles.getTempFileUri();
        Uri output = contentUri(cropOutUri);
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // Aspect and output size are sent only when both values are positive; otherwise the crop
        // tool's own defaults apply.
        if (cropOptions.getAspectX() > 0 && cropOptions.getAspectY() > 0) {
            intent.putExtra("aspectX", cropOptions.getAspectX());
            intent.putExtra("aspectY", cropOptions.getAspectY());
        }
        if (cropOptions.getOutputX() > 0 && cropOptions.getOutputY() > 0) {
            intent.putExtra("outputX", cropOptions.getOutputX());
            intent.putExtra("outputY", cropOptions.getOutputY());
        }
        // The output is PNG only if the format mentions png in any case, for example "image/PNG";
        // anything else, null included, gives JPEG.
        boolean png = cropOptions.getFormat() != null && cropOptions.getFormat().toLowerCase().contains("png");
        intent.putExtra("outputFormat", (png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG).toString());
        intent.putExtra("scale", true);
        // With return-data false plus EXTRA_OUTPUT, the tool writes the file instead of returning
        // a bitmap in the intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The ClipData and the grant flags pass read and write access to the output uri on to the
        // crop activity.
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CROP, "没有可用的裁剪程序");
    }

    private void start(Intent intent, int requestCode, String failMsg) {
        try {
            // Shared by pick and crop: when no activity can handle the intent, the result is
            // takeFail with failMsg instead of a crash.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fail(failMsg);
        }
    }

    /** 相册返回的图片，多选时最多 limit 张。 */
    private List<Uri> picked(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            // Stops at limit even when more were selected; for example, limit 3 with 5 chosen
            // keeps the first 3.
            for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private Uri copyToTempFile(Uri uri) {
        Uri target = TImageFiles.getTempFileUri();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target.getPath())) {
            // A null stream counts as a failed copy, as do the I/O and permission errors caught
            // below.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException | SecurityException e) {
            LogUtil.error("copy picture failed: " + e);
            return null;
        }
    }

    /** 交给相机和裁剪程序的地址：应用自己的文件经 FileProvider 给出。 */
    private Uri contentUri(Uri uri) {
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        return FileProvider.getUriForFile(activity, FileProviderUtil.getAuthority(activity), new File(uri.getPath()));
    }

    private void fail(String msg) {
        // Resetting drops the queue and the gathered paths, so nothing from the failed run is
        // delivered later.
        reset(null, null, 1);
        listener.takeFail(new TResult(new ArrayList<TImage>()), msg);
    }

    private void deliver() {
        final List<TImage> images = new ArrayList<>();
        for (String path : paths) {
            // File.length is 0 for a missing file too, so a step that reported OK without writing
            // fails the whole result.
            if (new File(path).length() == 0) {
                fail("没有得到图片");
                return;
            }
            images.add(new TImage(path));
        }
        // The list is cleared before the callback, so the next run starts from an empty list.
        paths = new ArrayList<>();
        // Copied to a local variable so the worker keeps these options even if onEnableCompress
        // changes the field meanwhile.
        final CompressOptions options = compressOptions;
        if (options == null) {
            listener.takeSuccess(new TResult(images));
            return;
        }
        // Decoding and re-encoding run off the UI thread, and takeSuccess is posted back to the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                for (TImage image : images) {
                    // A null compress path means this image could not be decoded or written; its
                    // original path stays set.
                    image.setCompressPath(compress(image.getOriginalPath(), options));
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.takeSuccess(new TResult(images));
                    }
                });
            }
        }.start();
    }

    /**
     * 缩到最大宽高以内，再降低 JPEG 质量（到 60）；仍超过大小上限时继续缩小宽高，不缩小宽高时继续降低质量（到 10）。
     * 返回压缩后的文件路径，图片读不出时返回 null。
     */
    private static String compress(String path, CompressOptions options) {
        LubanOptions luban = options.getLubanOptions();
        boolean pixel = options.isEnablePixelCompress();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // scale only shrinks the image: it starts at 1 and drops to fit the max width and height
        // when pixel compression is on. For example, 4000x3000 with a max of 1000x1000 gives
        // min(0.25, 0.333) = 0.25.
        float scale = 1f;
        if (pixel && luban.getMaxWidth() > 0) {
            scale = Math.min(scale, (float) luban.getMaxWidth() / bounds.outWidth);
        }
        if (pixel && luban.getMaxHeight() > 0) {
            scale = Math.min(scale, (float) luban.getMaxHeight() / bounds.outHeight);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Picks the largest power-of-two subsampling that keeps at least the target size. With
        // scale 0.25: 1*2*0.25 ≤ 1 gives 2, then 2*2*0.25 ≤ 1 gives 4, and 4*2*0.25 > 1 stops, so
        // the 4000x3000 image decodes at about 1000x750.
        while (decode.inSampleSize * 2 * scale <= 1f) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            return null;
        }
        // The target size comes from the original bounds and is at least 1x1; in the example it is
        // 1000x750, so no extra scaling is needed.
        int width = Math.max(1, (int) (bounds.outWidth * scale));
        int height = Math.max(1, (int) (bounds.outHeight * scale));
        long maxBytes = luban.getMaxBytes();
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            // Rescales only when the bitmap differs from the target size, and recycles the old
            // bitmap at once to free its memory.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                bitmap.recycle();
                bitmap = scaled;
            }
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // A max size of zero or less means no size limit, so the first encode is kept.
            if (maxBytes <= 0 || out.size() <= maxBytes) {
                break;
            }
            // Quality first drops from 90 to 60. With pixel compression, each later step then
            // shrinks the size to 4/5 at quality 60, for example 1000x750, 800x600, 640x480.
            // Without it, quality keeps dropping to 10.
            if (quality > 60 || (!pixel && quality > 10)) {
                quality -= 10;
            } else if (pixel && (width > 1 || height > 1)) {
                width = Math.max(1, width * 4 / 5);
                height = Math.max(1, height * 4 / 5);
            } else {
                // With no step left, the last encode is written even though it exceeds maxBytes.
                break;
            }
        }
        bitmap.recycle();
        // Each result goes to a new temp file, and the original file is left untouched.
        File file = new File(TImageFiles.getTempFileUri().getPath());
        try (OutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
            return file.getPath();
        } catch (IOException e) {
            LogUtil.error("compress picture failed: " + e);
            return null;
        }
    }
}
