/*
 * Downloads one H5 module zip into the zip folder, named after the URL's last path segment. Once
 * the download completes it unzips the file over the H5 folder and logs the outcome.
 */
package com.yz.jdd.webview.download;

import android.net.Uri;

import java.io.File;

import util.LogUtil;

/**
 * 页面的 downLoadH5Source：下载一个 H5 模块包并解压到 H5 目录，覆盖同名的旧文件。
 */
public final class FetchUtil {

    private FetchUtil() {
    }

    public static void downLoadH5zip(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A URL without a path segment is saved as h5.zip; two URLs ending in the same name write
        // the same file.
        final File zip = new File(H5DownFileUtils._ZIP_FOLDERPATH, name == null ? "h5.zip" : name);
        H5DownFileUtils.downLoadFile(url, zip.getPath(), new H5DownFileUtils.OnDownloadListener() {
            @Override
            public void onComplete() {
                LogUtil.info("H5 模块包 " + zip.getName() + " 解压" + (H5DownFileUtils.upZipFile(zip, H5DownFileUtils._UPZIP_FOLDERPATH, "") ? "成功" : "失败"));
            }

            @Override
            public void onError(String msg) {
                LogUtil.e("H5 模块包下载失败: " + msg);
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }
}
