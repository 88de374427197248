/*
 * Sends one picture with extra form fields as a multipart POST on OkHttp's background thread and
 * reports the outcome on the Tracker bus under a single event name. An unparsable url, a network
 * failure and a non-2xx reply each post an empty string, while a successful reply posts its body.
 */
package com.yz.jdd.photo.utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

import bus.Tracker;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.LogUtil;

/**
 * 上传页面的图片。
 */
public class TUtils {

    /**
     * A single shared client lets all uploads reuse its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * 把图片 file（file:// 路径或本地路径）连同 data 的各个字段以 multipart/form-data 在后台提交到 url。
     * 服务端的应答（JSON 字符串）以 "event_uploadpicture_result" 发到总线，上传失败时发空串。
     * webview 是发起上传的页面。
     */
    public static void uploadPictures(BridgeWebView webview, String url, String file, JsonObject data) {
        HttpUrl target = HttpUrl.parse(url);
        if (target == null) {
            Tracker.getInstance().post("event_uploadpicture_result", "");
            return;
        }
        File picture = new File(file == null ? "" : file.replaceFirst("^file://", ""));
        String type = URLConnection.guessContentTypeFromName(picture.getName());
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (data != null) {
            for (Map.Entry<String, JsonElement> field : data.entrySet()) {
                JsonElement value = field.getValue();
                // Primitives are sent as bare text, so the string "x" goes as x, while objects,
                // arrays and JSON null go as their JSON text.
                body.addFormDataPart(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        // The part's type is guessed from the file extension and falls back to image/jpeg when no
        // guess is possible.
        body.addFormDataPart("file", picture.getName(),
                RequestBody.create(MediaType.parse(type != null ? type : "image/jpeg"), picture));
        Request request = new Request.Builder().url(target).post(body.build()).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error("uploadPictures failed: " + e);
                Tracker.getInstance().post("event_uploadpicture_result", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String reply = response.isSuccessful() ? response.body().string() : "";
                response.close();
                Tracker.getInstance().post("event_uploadpicture_result", reply);
            }
        });
    }
}
