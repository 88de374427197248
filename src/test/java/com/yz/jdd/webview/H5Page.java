package com.yz.jdd.webview;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;


import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** The H5 page's side of a screen's bridge: calls a handler as the page's script does and reads the answer. */
final class H5Page {

    private static final String CALLBACK = "javascript:WebViewJavascriptBridge._callback(";

    final android.webkit.WebView inner;
    private int calls;

    H5Page(BridgeWebView webview) {
        inner = (android.webkit.WebView) webview.getChildAt(0);
    }

    /** Sends the message and runs the main looper; returns the call's callback id. */
    String call(String handler, String data) {
        String id = "cb_" + ++calls;
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handler);
        message.addProperty("data", data);
        message.addProperty("callbackId", id);
        shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "yzbridge://message/" + Uri.encode(message.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    JsonObject ask(String handler, String data) throws Exception {
        return answerTo(call(handler, data));
    }

    /** Waits for the answer to the call: {code, msg, success, resultObject} under the call's callback id. */
    JsonObject answerTo(String id) throws Exception {
        await(() -> answered(id));
        String script = lastScript();
        assertTrue(script, script.endsWith(");"));
        JSONArray args = new JSONArray("[" + script.substring(CALLBACK.length(), script.length() - 2) + "]");
        JsonObject answer = JsonParser.parseString(args.getString(1)).getAsJsonObject();
        assertEquals("[code, msg, success, resultObject]", answer.keySet().toString());
        return answer;
    }

    boolean answered(String id) {
        return lastScript().startsWith(CALLBACK + JSONObject.quote(id) + ",");
    }

    String lastScript() {
        return String.valueOf(shadowOf(inner).getLastLoadedUrl());
    }

    /** Logs in on the server at pref server_url; returns the session. */
    static String logIn() throws InterruptedException {
        final String[] session = new String[1];
        RequestSender.login("13900000001", "123456", new ResponseCallback() {
            public void onSuccess(Response_Base response) {
                session[0] = (String) response.getResultObject();
            }

            public void onFail(Response_Base response) {
            }

            public void onNeedLogin(String msg) {
            }
        });
        await(() -> session[0] != null);
        return session[0];
    }


    /** Answers the permission request the screen made last: every permission refused. */
    static void refusePermission(Activity activity) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
