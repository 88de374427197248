/*
 * Downloads an image over HTTP with a blocking call on one shared OkHttp client, saves it under a
 * Pictures directory, and gives back the saved path, or "" on any failure.
 */
package util;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.yz.jdd.base.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import strings.StringUtil;

/**
 * 文件下载。
 */
public final class FileUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private FileUtil() {
    }

    /**
     * 把 url 的图片下载到公共的 Pictures 目录（不可写时用应用外部目录下的 Pictures），返回保存的路径，失败时返回 ""。
     * 阻塞，在后台线程调用。
     */
    public static String downloadImage(String url) {
        Context context = MyApplication.application;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the directory already exists, so the app's own Pictures
        // directory is used only when the public one also can't be written.
        if (!dir.mkdirs() && !dir.canWrite()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The name is "yz", the current millis and the URL's extension, e.g. "yz1234.png"; when
        // the URL has no extension, the name ends in ".jpg".
        File file = new File(dir, "yz" + System.currentTimeMillis() + "." + (StringUtil.isEmpty(extension) ? "jpg" : extension));
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                return "";
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(response.body().bytes());
            }
            return file.getPath();
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.error("downloadImage failed: " + e);
            file.delete();
            return "";
        }
    }
}
