/*
 * Starts a MerchantServer for a test, points the server_url pref at it, logs in with a fixed phone
 * and code, and stores the returned sessionId so later requests count as signed in. Every request
 * shares the answer field. It is set to null before sending, filled by either the success or the
 * failure callback, and polled by await. spoken idles the main looper and then reads what the
 * current TextToSpeech has said.
 */
package com.yz.jdd.module.cashier;

import static testsupport.Looping.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.response.Response_Pay;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import app.voice.SpeechManager;
import backend.MerchantServer;
import util.PrefUtil;

/** The stand-in backend on a loopback port with pref server_url pointed at it and a signed-in session. */
public class PayServer {

    private final MerchantServer server = new MerchantServer();
    /**
     * The last response from either callback. Null means still pending, and onNeedLogin leaves it
     * null.
     */
    private Response_Base answer;

    public PayServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtil.putString(context, "server_url", "http://127.0.0.1:" + server.start(0) + "/");
        // The answer field starts as null here, so the wait ends with the login's response.
        RequestSender.login("13900000001", "123456", callback());
        await(() -> answer != null);
        // The login's result object is the session id string.
        PrefUtil.putString(context, "sessionId", (String) answer.getResultObject());
        // a fresh announcer on this test's speech engine
        ReflectionHelpers.setStaticField(SpeechManager.class, "instance", null);
    }

    public void stop() {
        server.stop();
    }

    /** Pays 12.50 with the pay code and answers the order's id. */
    public String pay(String authCode) throws Exception {
        Request_Pay pay = new Request_Pay();
        pay.setTotalAmount("12.50");
        pay.setOrderType("1");
        pay.setAuthCode(authCode);
        // Cleared first so the wait cannot end on the previous request's answer.
        answer = null;
        RequestSender.send(pay, callback());
        await(() -> answer != null);
        return ((Response_Pay) answer.getResultObject()).getOrderId();
    }

    private ResponseCallback callback() {
        return new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base response) {
                answer = response;
            }

            @Override
            public void onFail(Response_Base response) {
                answer = response;
            }

            @Override
            public void onNeedLogin(String msg) {
            }
        };
    }

    /** What the announcer has spoken so far. */
    public static List<String> spoken() {
        // Runs queued main-looper work first, so announcements already triggered are spoken before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

}
