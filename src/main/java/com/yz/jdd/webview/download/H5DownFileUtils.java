/*
 * Handles the H5 module zips. downLoadFile fetches a URL asynchronously with OkHttp into a file
 * and reports progress and outcome to a listener. upZipFile extracts a zip into a folder after
 * checking every entry path. copyAssetsFile sends the zips shipped in assets through the same
 * extraction. Both folder paths are fixed when the class loads, from MyApplication.application's
 * files directory, so that object must exist before first use.
 */
package com.yz.jdd.webview.download;

import android.content.Context;

import com.yz.jdd.base.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.LogUtil;

/**
 * H5 模块包：下载到 _ZIP_FOLDERPATH，解压到 _UPZIP_FOLDERPATH（都在应用的 files 目录下）；
 * 页面以 file://_UPZIP_FOLDERPATH + 模块/index.html 打开。
 */
public final class H5DownFileUtils {

    public static final String _ZIP_FOLDERPATH = MyApplication.application.getFilesDir() + "/h5zip/";
    public static final String _UPZIP_FOLDERPATH = MyApplication.application.getFilesDir() + "/h5/";

    /**
     * One client serves every download, so calls share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** 下载的进度与结果，在下载线程上报告。 */
    public interface OnDownloadListener {
        void onComplete();

        void onError(String msg);

        void onProgress(int progress);
    }

    private H5DownFileUtils() {
    }

    /** 把 url 的内容下载到 saveFileName，进度以百分数报告。 */
    public static void downLoadFile(String url, final String saveFileName, final OnDownloadListener listener) {
        // enqueue returns at once; every listener callback then runs on an OkHttp worker thread,
        // not on the caller's thread.
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the body on every path, the early HTTP error return
                // included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        listener.onError("HTTP " + response.code());
                        return;
                    }
                    File file = new File(saveFileName);
                    file.getParentFile().mkdirs();
                    // contentLength is -1 when the server sends no length; then no progress is
                    // reported but the download still completes. Example: 16384 of 65536 bytes
                    // reports 25.
                    long total = body.contentLength();
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                listener.onProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    // onComplete fires only after the output stream is closed, so the file is
                    // complete when the listener reads it.
                    listener.onComplete();
                } catch (IOException e) {
                    listener.onError(e.toString());
                }
            }
        });
    }

    /**
     * 把 zip 解压到 folderPath 下的 subFolder（"" 即 folderPath 本身）。
     * 有条目要写到目标目录之外（如 "../x"）时整个包不解压，返回 false。
     */
    public static boolean upZipFile(File zipFile, String folderPath, String subFolder) {
        try {
            // Canonical paths resolve .. and symlinks; the trailing separator keeps a sibling such
            // as h5x from passing as a folder inside h5.
            File target = new File(folderPath, subFolder).getCanonicalFile();
            String root = target.getPath() + File.separator;
            // The check runs as a separate pass with its own stream, so extraction starts only
            // once every entry is known to stay inside.
            try (ZipInputStream check = new ZipInputStream(new FileInputStream(zipFile))) {
                for (ZipEntry entry; (entry = check.getNextEntry()) != null; ) {
                    if (!new File(target, entry.getName()).getCanonicalPath().startsWith(root)) {
                        LogUtil.e("upZipFile: 条目越出目录 " + entry.getName());
                        return false;
                    }
                }
            }
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
                byte[] buffer = new byte[8192];
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    File file = new File(target, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent folders are created for files whose directory entry is missing or
                    // comes later in the archive.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int n;
                        // Reading a ZipInputStream returns -1 at the end of the current entry, not
                        // of the archive, so this loop copies one file.
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("upZipFile: " + e);
            return false;
        }
    }

    /** 把应用自带的 H5 模块包（assets 根目录下的 .zip）复制到 _ZIP_FOLDERPATH 并解压。 */
    public static void copyAssetsFile(Context context) throws IOException {
        // Only the assets root is listed; zips in subfolders are not copied.
        String[] names = context.getAssets().list("");
        if (names == null) {
            return;
        }
        for (String name : names) {
            if (!name.endsWith(".zip")) {
                continue;
            }
            File zip = new File(_ZIP_FOLDERPATH, name);
            zip.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Each zip is extracted right after it is copied; a false result does not stop the
            // remaining zips.
            upZipFile(zip, _UPZIP_FOLDERPATH, "");
        }
    }
}
