/*
 * Feeds the banner library's image slots. Each call either sets a local URI at once or starts its
 * own thread for one network fetch.
 */
package loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import util.LogUtil;

/**
 * 把一个图片地址装进 ImageView：http(s) 地址在后台线程用 OkHttp 取来，BitmapFactory 解码后在主线程显示；
 * 其他的是本地文件路径或 uri。
 */
public class BannerImageLoader extends ImageLoader {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Override
    public void displayImage(Context context, Object path, final ImageView imageView) {
        // String.valueOf turns a null path into the text "null", which then takes the local route
        // as a parsed URI.
        final String address = String.valueOf(path);
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            imageView.setImageURI(address.startsWith("/") ? Uri.fromFile(new File(address)) : Uri.parse(address));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response response = CLIENT.newCall(new Request.Builder().url(address).build()).execute()) {
                    // decodeStream returns null for data that is not an image, and that null is
                    // still posted, which clears the view.
                    final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    // Views may only be touched on the main thread, so the bitmap is handed over
                    // by a post.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    LogUtil.e("image load failed: " + e);
                }
            }
        }).start();
    }
}
