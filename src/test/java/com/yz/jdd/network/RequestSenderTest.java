/*
 * Tests RequestSender and the ResponseCallback2 callbacks against a MerchantServer that is started
 * on a free loopback port for each test. Before each test the server's address is stored under
 * server_url, and a direct OkHttp login stores the returned session id under sessionId. The calls
 * under test rely on these two prefs. Each test passes an Answer to a request and waits with await
 * until the answer arrives. It then checks which callback fired and what it carried. The last test
 * also checks that a pay the server recorded appears in the home page figures.
 */
package com.yz.jdd.network;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.cashier.scanpay.ScanpayModelImpl;
import com.yz.jdd.module.main.entity.HomePageBean;
import com.yz.jdd.module.main.entity.UserInfoBean;
import com.yz.jdd.network.request.Request_CloseOrder;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.response.Response_Pay;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.MerchantServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    /**
     * Used both to log in and as the user name expected back from getUserInfo.
     */
    private static final String ACCOUNT = "13900000001";

    private final Context context = RuntimeEnvironment.getApplication();
    private MerchantServer server;
    private String serverUrl;

    /** Records the answer a call got. */
    private static class Answer extends ResponseCallback2 {
        /**
         * Names the last callback that fired; it stays null until one does.
         */
        String outcome;
        Response_Base response;
        String needLoginMsg;
        boolean completed;
        /**
         * Set only in onSuccess; true when the success arrived on the main looper.
         */
        boolean onMainThread;

        @Override
        public void onSuccess(Response_Base response) {
            outcome = "success";
            this.response = response;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFail(Response_Base response) {
            outcome = "fail";
            this.response = response;
        }

        @Override
        public void onNeedLogin(String msg) {
            outcome = "needLogin";
            needLoginMsg = msg;
        }

        @Override
        public void onCompleted() {
            // The base onCompleted runs first, and completed is set last. Most tests wait on that
            // flag, so it is the final thing recorded.
            super.onCompleted();
            completed = true;
        }
    }

    @Before
    public void startServerAndLogIn() throws Exception {
        server = new MerchantServer();
        // start(0) binds a free port and returns it, so parallel or repeated runs never collide on
        // a fixed port.
        serverUrl = "http://127.0.0.1:" + server.start(0) + "/";
        PrefUtil.putString(context, "server_url", serverUrl);
        Request login = new Request.Builder().url(serverUrl + "login").post(RequestBody.create(
                MediaType.get("application/json"), "{\"account\":\"" + ACCOUNT + "\",\"password\":\"123456\"}")).build();
        try (Response reply = new OkHttpClient().newCall(login).execute()) {
            // The login reply is JSON whose resultObject is the session id string. Storing it
            // under sessionId lets later requests run as this logged-in account.
            String sessionId = JsonParser.parseString(reply.body().string()).getAsJsonObject().get("resultObject").getAsString();
            PrefUtil.putString(context, "sessionId", sessionId);
        }
    }

    @After
    public void stopServer() {
        // Null when networkFailureReachesOnFailWithAMessageOfItsOwn has already stopped the server
        // itself.
        if (server != null) {
            server.stop();
        }
    }


    /**
     * Builds a pay request. Only the amount, auth code and client order id vary between tests; pay
     * type "2" and order type "1" are fixed.
     */
    private static Request_Pay pay(String amount, String authCode, String clientOrderId) {
        Request_Pay pay = new Request_Pay();
        pay.setTotalAmount(amount);
        pay.setAuthCode(authCode);
        pay.setPayType("2");
        pay.setOrderType("1");
        pay.setClientOrderId(clientOrderId);
        return pay;
    }

    @Test
    public void successReachesOnSuccessWithTheParsedResultThenOnCompleted() throws Exception {
        Answer answer = new Answer();
        RequestSender.getUserInfo(answer);
        await(() -> answer.completed);
        assertEquals("success", answer.outcome);
        assertTrue(answer.onMainThread);
        // resultObject arrives parsed into a UserInfoBean whose name is the login account.
        assertEquals(ACCOUNT, ((UserInfoBean) answer.response.getResultObject()).getName());
    }

    @Test
    public void unknownSessionReachesOnNeedLogin() throws Exception {
        // Replaces the stored session with an id the server never issued.
        PrefUtil.putString(context, "sessionId", "expired");
        Answer answer = new Answer();
        RequestSender.getHomePage(answer);
        await(() -> answer.completed);
        assertEquals("needLogin", answer.outcome);
        assertEquals("登录已失效，请重新登录", answer.needLoginMsg);
    }

    @Test
    public void refusalReachesOnFailWithTheServersCodeMessageAndResult() throws Exception {
        Answer paid = new Answer();
        // Pays order c-1 first, so that closing it afterwards is refused. The refusal still
        // carries the paid order, with its amount of 8.80, in resultObject.
        RequestSender.send(pay("8.80", "280000000000000000", "c-1"), paid);
        await(() -> paid.completed);
        Request_CloseOrder close = new Request_CloseOrder();
        close.clientOrderId = "c-1";
        Answer answer = new Answer();
        RequestSender.send(close, answer);
        await(() -> answer.completed);
        assertEquals("fail", answer.outcome);
        assertEquals("2502", answer.response.getCode());
        assertEquals("顾客已付款，无法关闭", answer.response.getMsg());
        assertEquals("8.80", ((Response_Pay) answer.response.getResultObject()).getTotalAmount());
    }

    @Test
    public void networkFailureReachesOnFailWithAMessageOfItsOwn() throws Exception {
        // Stopping the server makes the call fail at the network. Nulling the field keeps
        // stopServer from stopping it a second time.
        server.stop();
        server = null;
        Answer answer = new Answer();
        RequestSender.getBdInfo(answer);
        // Waits for any outcome rather than for completed.
        await(() -> answer.outcome != null);
        assertEquals("fail", answer.outcome);
        // The code "-1" and the message are produced on the client side, because the server never
        // answered.
        assertEquals("-1", answer.response.getCode());
        assertEquals("网络连接失败，请检查网络后重试", answer.response.getMsg());
    }

    @Test
    public void requestPaySendsThePayAndTheServerRecordsTheOrder() throws Exception {
        Answer answer = new Answer();
        // Sends the pay through ScanpayModelImpl instead of calling RequestSender.send directly.
        new ScanpayModelImpl(context).requestPay(pay("12.50", "280000000000000000", "c-2"), answer);
        await(() -> answer.completed);
        assertEquals("success", answer.outcome);
        Response_Pay order = (Response_Pay) answer.response.getResultObject();
        assertEquals("12.50", order.getTotalAmount());
        assertEquals("2", order.getPayType());

        Answer figures = new Answer();
        RequestSender.getHomePage(figures);
        await(() -> figures.completed);
        // A new server is started for each test, so this single pay of 12.50 is the whole paid
        // amount on the home page.
        assertEquals("12.50", ((HomePageBean) figures.response.getResultObject()).getPayAmt());
    }
}
