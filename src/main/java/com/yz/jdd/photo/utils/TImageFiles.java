/*
 * Builds a fresh file Uri on each call. nanoTime keeps the file names apart, and the takephoto
 * folder is created on demand.
 */
package com.yz.jdd.photo.utils;

import android.content.Context;
import android.net.Uri;

import com.yz.jdd.base.MyApplication;

import java.io.File;

/**
 * 拍照、选图、裁剪和压缩所用的临时文件，放在应用的外部缓存目录（没有时用内部缓存目录）下。
 */
public class TImageFiles {

    public static Uri getTempFileUri() {
        Context context = MyApplication.application;
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        File folder = new File(dir, "takephoto");
        folder.mkdirs();
        return Uri.fromFile(new File(folder, "IMG_" + System.nanoTime() + ".jpg"));
    }
}
