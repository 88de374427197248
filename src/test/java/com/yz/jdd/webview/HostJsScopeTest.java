/*
 * Checks that an answer given from a worker thread through HostJsScope.h5PostLocalCallBack still
 * reaches the page as a bridge _callback script. The test plays the page itself: it hands a bridge
 * message URL to the WebViewClient, runs the main looper until the last loaded URL is a callback,
 * then splits that script into the callback id and the answer JSON and checks code, msg, success
 * and resultObject.
 */
package com.yz.jdd.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yz.jdd.webview.entity.UserInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HostJsScopeTest {

    private static final String CALLBACK = "javascript:WebViewJavascriptBridge._callback(";

    @Test
    public void answerFromAWorkerThreadReachesThePageAsCodeMsgSuccessResultObject() throws Exception {
        final BridgeWebView webview = new BridgeWebView(RuntimeEnvironment.getApplication());
        webview.registerHandler("getUserInfo", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                // A separate thread makes the answer arrive off the main looper, so it only shows
                // on the page once the looper is run below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo user = new UserInfo();
                        user.setSessionId("s-1");
                        HostJsScope.h5PostLocalCallBack(webview, "0", "获取用户信息", true, "getUserInfo", user, function);
                    }
                }).start();
            }
        });
        // The test reaches the page through child 0, the android.webkit.WebView whose shadow
        // records the WebViewClient and every URL loaded.
        android.webkit.WebView page = (android.webkit.WebView) webview.getChildAt(0);
        ShadowWebView shadow = shadowOf(page);
        shadow.getWebViewClient().shouldOverrideUrlLoading(page, "yzbridge://message/"
                + Uri.encode("{\"handlerName\":\"getUserInfo\",\"data\":\"\",\"callbackId\":\"cb_1\"}"));

        // The loop waits up to five seconds, sleeping 10 ms and then idling the main looper, so
        // that a Runnable the worker posted there gets run. If no answer comes, the loop ends at
        // the deadline and the assertion below fails.
        long end = System.currentTimeMillis() + 5000;
        while (!String.valueOf(shadow.getLastLoadedUrl()).startsWith(CALLBACK) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String script = shadow.getLastLoadedUrl();
        assertTrue(script, script.startsWith(CALLBACK) && script.endsWith(");"));
        // Dropping the prefix and the closing ");" leaves the two quoted arguments. Wrapping them
        // in brackets lets JSONArray unquote both, so "cb_1","{...}" gives cb_1 and the answer
        // text.
        JSONArray args = new JSONArray("[" + script.substring(CALLBACK.length(), script.length() - 2) + "]");
        assertEquals("cb_1", args.getString(0));
        JsonObject answer = JsonParser.parseString(args.getString(1)).getAsJsonObject();
        assertEquals("0", answer.get("code").getAsString());
        assertEquals("获取用户信息", answer.get("msg").getAsString());
        assertTrue(answer.get("success").getAsBoolean());
        assertEquals("s-1", answer.getAsJsonObject("resultObject").get("sessionId").getAsString());
    }
}
