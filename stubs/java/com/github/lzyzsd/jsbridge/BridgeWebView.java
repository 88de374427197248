/*
 * The published JsBridge's BridgeWebView extends android.webkit.WebView and has its own message
 * scheme, queue script and native callHandler. This stub extends the X5 WebView, uses its own
 * yzbridge URL and script, and lets only the page call native handlers.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：JsBridge（H5 页面调用原生接口的桥）在 X5 WebView 上的一个小实现。
 * <p>
 * 页面加载完后，BridgeWebViewClient 注入 BRIDGE_SCRIPT，它定义
 * window.WebViewJavascriptBridge.callHandler(name, data, callback)：把
 * {"handlerName": name, "data": 数据（字符串）, "callbackId": 有回调时为 "cb_序号"，否则为 ""}
 * 的 JSON 用 encodeURIComponent 编码，接在 MESSAGE_URL（yzbridge://message/）后面作为地址交给 WebView。
 * BridgeWebViewClient 截下这个地址，在主线程上运行以 registerHandler 注册的同名接口（没有注册的交给 DefaultHandler）；
 * 接口的应答以 javascript:WebViewJavascriptBridge._callback("cb_序号","应答") 回到页面，交给那个回调。
 */
public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";

    static final String MESSAGE_URL = "yzbridge://message/";

    static final String BRIDGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;var n=0,cbs={};"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='';"
            + "if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + "var m={handlerName:name,data:data==null?'':typeof data=='string'?data:JSON.stringify(data),callbackId:id};"
            + "var f=document.createElement('iframe');f.style.display='none';"
            + "f.src='" + MESSAGE_URL + "'+encodeURIComponent(JSON.stringify(m));"
            + "document.documentElement.appendChild(f);setTimeout(function(){f.parentNode.removeChild(f);},0);},"
            + "_callback:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);}};})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /** 运行页面发来的一条消息（MESSAGE_URL 开头的地址）所指的接口。 */
    void handleMessage(String url) {
        final JSONObject message;
        try {
            message = new JSONObject(Uri.decode(url.substring(MESSAGE_URL.length())));
        } catch (JSONException e) {
            Log.e(TAG, "消息格式有误：" + url);
            return;
        }
        final String callbackId = message.optString("callbackId");
        BridgeHandler handler = handlers.get(message.optString("handlerName"));
        (handler != null ? handler : defaultHandler).handler(message.optString("data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (!callbackId.isEmpty()) {
                    answer(callbackId, data);
                }
            }
        });
    }

    private void answer(String callbackId, String data) {
        // javascript: 地址会先按 URL 解码一次，所以 % 写成 JS 的 \u0025
        final String script = ("javascript:WebViewJavascriptBridge._callback(" + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(data) + ");").replace("%", "\\u0025");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(script);
                }
            });
        }
    }
}
