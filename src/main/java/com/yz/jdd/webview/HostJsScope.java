/*
 * Answers the bridge calls of an H5 page. h5PostLocalCallBack wraps every answer in one JSON
 * object and delivers it on the main thread. isAppPage tells whether an address lies in the local
 * module folder or under the configured server. Json2JsonObject reads page data and turns bad
 * input into null. resultCallBack ties these together for sendHttpRequest: it parses the page's
 * request, forwards url and params to RequestSender, and maps each of the sender's three outcomes
 * onto an answer through h5PostLocalCallBack.
 */
package com.yz.jdd.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.webview.download.H5DownFileUtils;

import util.LogUtil;
import util.PrefUtil;

/**
 * 原生对 H5 页面的应答。每个应答都是 {code, msg, success, resultObject}，resultObject 是应答数据经 Gson
 * 序列化的结果（JsonObject、字符串、列表或实体原样），在主线程上经页面的 CallBackFunction 交回页面。
 * <p>
 * 页面的 sendHttpRequest 数据：{"url": 服务端接口（pref server_url 下的路径，或完整地址）, "params": {接口参数}}。
 * 请求带上会话发给服务端，服务端的应答 {code, msg, success, resultObject} 原样交回页面；会话失效时 code 为 "302"。
 */
public class HostJsScope {

    /**
     * One shared Gson serves every answer; toJsonTree turns data of any type, null included, into
     * the resultObject tree.
     */
    private static final Gson GSON = new Gson();
    /**
     * Handler on the main looper, used to move answers produced on worker threads over to the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public HostJsScope() {
    }

    /** 把应答交给页面；function 为 null 时不应答。 */
    public static void h5PostLocalCallBack(BridgeWebView webview, String code, String msg, boolean success, String apiName,
                                           Object data, final CallBackFunction function) {
        if (function == null) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        answer.addProperty("success", success);
        answer.add("resultObject", GSON.toJsonTree(data));
        // The string is built before any thread switch, so the posted Runnable captures only a
        // finished immutable value.
        final String json = answer.toString();
        LogUtil.debug(apiName + " 应答: " + json);
        // On the main thread the callback runs synchronously; otherwise it is posted and runs
        // later, after this method has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            function.onCallBack(json);
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    function.onCallBack(json);
                }
            });
        }
    }

    /** 页面是否是应用自己的：本地 H5 模块目录下的页面，或请求所去的服务端（pref server_url，没有则默认地址）的页面。 */
    public static boolean isAppPage(Context context, String url) {
        // The prefix falls back to RequestSender.DEFAULT_SERVER_URL when the pref is unset; an
        // empty stored value disables the server match and leaves only local file pages.
        String server = PrefUtil.getString(context, "server_url", RequestSender.DEFAULT_SERVER_URL);
        return url != null && (url.startsWith("file://" + H5DownFileUtils._UPZIP_FOLDERPATH)
                || !TextUtils.isEmpty(server) && url.startsWith(server));
    }

    /** 页面数据读成的 JsonObject；数据为空、格式有误或不是对象时为 null。 */
    public static JsonObject Json2JsonObject(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Valid JSON that is an array or a primitive, such as "[1]" or "5", also yields null,
            // the same as malformed text.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            LogUtil.e("Json2JsonObject: " + e);
            return null;
        }
    }

    /** sendHttpRequest：把页面的请求发给服务端，应答交回页面。 */
    public void resultCallBack(final BridgeWebView webview, final String apiName, String data, final CallBackFunction function) {
        JsonObject request = Json2JsonObject(data);
        JsonElement url = request == null ? null : request.get("url");
        // A missing, non-primitive or empty url rejects the call with code -1 before anything is
        // sent; {"params":{}} and {"url":""} both end here.
        if (url == null || !url.isJsonPrimitive() || TextUtils.isEmpty(url.getAsString())) {
            h5PostLocalCallBack(webview, "-1", "数据格式有问题", false, apiName, null, function);
            return;
        }
        JsonElement params = request.get("params");
        // Params that are absent or not an object are sent as an empty object instead of failing
        // the request.
        RequestSender.sendHttpRequest(url.getAsString(), params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject(),
                new ResponseCallback() {
                    @Override
                    public void onSuccess(Response_Base response) {
                        h5PostLocalCallBack(webview, response.getCode(), response.getMsg(), true, apiName, response.getResultObject(), function);
                    }

                    @Override
                    public void onFail(Response_Base response) {
                        h5PostLocalCallBack(webview, response.getCode(), response.getMsg(), false, apiName, response.getResultObject(), function);
                    }

                    @Override
                    public void onNeedLogin(String msg) {
                        // A lost session carries no result data, so the page sees code 302 with
                        // success false and a null resultObject.
                        h5PostLocalCallBack(webview, "302", msg, false, apiName, null, function);
                    }
                });
    }
}
