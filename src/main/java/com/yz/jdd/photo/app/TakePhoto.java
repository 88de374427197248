package com.yz.jdd.photo.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yz.jdd.photo.compress.CompressOptions;
import com.yz.jdd.photo.model.CropOptions;
import com.yz.jdd.photo.model.TResult;

/**
 * 拍照、从相册选一张或多张、裁剪和压缩。页面把 onCreate、onSaveInstanceState 和 onActivityResult 转给它，
 * 结果交给 TakeResultListener。
 */
public interface TakePhoto {

    /** 从相册选多张，最多 limit 张。 */
    void onPickMultiple(int limit);

    void onPickMultipleWithCrop(int limit, CropOptions options);

    void onPickFromGallery();

    /** 从相册选一张，裁剪后存到 outPutUri。 */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    /** 拍照，照片存到 outPutUri。 */
    void onPickFromCapture(Uri outPutUri);

    /** 拍照，裁剪后存到 outPutUri。 */
    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    /** enable 为 false 或 options 为 null 时不压缩。 */
    void onEnableCompress(CompressOptions options, boolean enable);

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface TakeResultListener {

        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
