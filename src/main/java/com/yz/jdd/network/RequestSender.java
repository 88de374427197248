package com.yz.jdd.network;


import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.com.yunzong.rainbowbridge.network.LogInterceptor;
import com.com.yunzong.rainbowbridge.network.Request_CallBack;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.main.entity.HomePageBean;
import com.yz.jdd.module.main.entity.OrderBean;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.module.main.entity.UserInfoBean;
import com.yz.jdd.module.settings.model.Device;
import com.yz.jdd.network.request.Request_CloseOrder;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.request.Request_shopList;
import com.yz.jdd.network.request.Request_userSwitchSetting;
import com.yz.jdd.network.response.Response_AppVoiceSet;
import com.yz.jdd.network.response.Response_BdInfo;
import com.yz.jdd.network.response.Response_Pay;
import com.yz.jdd.network.response.Response_launch;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import util.LogUtil;
import util.PrefUtil;

/**
 * The app's calls to the merchant backend. Each posts its parameters as JSON to its path under pref "server_url",
 * with pref "sessionId" in the "sessionId" header. The reply {code, msg, success, resultObject} reaches the callback
 * on the main thread: code "302" (a session the server doesn't know) goes to onNeedLogin, a success to onSuccess
 * with resultObject parsed into the call's result type, anything else to onFail; a failed call gets a reply of
 * its own. A {@link ResponseCallback2} then hears onCompleted.
 */
public class RequestSender {

    public static final String DEFAULT_SERVER_URL = "https://app.example/";
    static final String CODE_NEED_LOGIN = "302";
    static final String CODE_NETWORK_ERROR = "-1";

    private static final Gson GSON = new Gson();

    /** The server call of each request bean that send(...) takes: its path and its result type. */
    private static final Map<Class<?>, Call> CALLS = new HashMap<>();

    static {
        CALLS.put(Request_Pay.class, new Call("pay", Response_Pay.class));
        CALLS.put(Request_CloseOrder.class, new Call("closeOrder", Response_Pay.class));
        CALLS.put(Request_CallBack.class, new Call("speechCallback", Object.class));
        CALLS.put(Request_userSwitchSetting.class, new Call("updateUserSwitchSetting", Object.class));
        CALLS.put(Request_shopList.class, new Call("updateShopList", Object.class));
    }

    private static String baseUrl;
    private static Api api;

    interface Api {
        @POST
        Observable<JsonObject> post(@Url String path, @Header("sessionId") String sessionId, @Body JsonObject params);
    }

    private static class Call {
        final String path;
        final Type resultType;

        Call(String path, Type resultType) {
            this.path = path;
            this.resultType = resultType;
        }
    }

    /**
     * A request's fields as the parameters sent; the request's class names the server call.
     */
    public static class Params {
        final Class<?> requestType;
        final JsonObject fields;

        public Params(Object request) {
            requestType = request.getClass();
            fields = GSON.toJsonTree(request).getAsJsonObject();
        }
    }

    /**
     * Sends a request bean (or the {@link Params} built from one) to its server call.
     */
    public static Subscription send(Object request, ResponseCallback callback) {
        Params params = request instanceof Params ? (Params) request : new Params(request);
        Call call = CALLS.get(params.requestType);
        return post(call.path, params.fields, call.resultType, callback);
    }

    /** 查询订单: the order (a {@link Response_Pay}) by the server's order id, or else by the client order id. */
    public static Subscription queryOrder(String orderId, String clientOrderId, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("orderId", orderId);
        params.addProperty("clientOrderId", clientOrderId);
        return post("queryOrder", params, Response_Pay.class, callback);
    }

    /** 二维码收款: a paying order (a {@link Response_Pay}) whose qrCode the customer scans to pay it. */
    public static Subscription precreate(Request_Pay request, ResponseCallback callback) {
        return post("precreate", new Params(request).fields, Response_Pay.class, callback);
    }

    /** 登录: the session id, a String. */
    public static Subscription login(String account, String password, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("account", account);
        params.addProperty("password", password);
        return post("login", params, String.class, callback);
    }

    /** 用户信息: a {@link UserInfoBean}. */
    public static Subscription getUserInfo(ResponseCallback callback) {
        return post("userInfo", new JsonObject(), UserInfoBean.class, callback);
    }

    /** 销售经理信息: a {@link Response_BdInfo}. */
    public static Subscription getBdInfo(ResponseCallback callback) {
        return post("bdInfo", new JsonObject(), Response_BdInfo.class, callback);
    }

    /** 首页数据: a {@link HomePageBean}. */
    public static Subscription getHomePage(ResponseCallback callback) {
        return post("homePage", new JsonObject(), HomePageBean.class, callback);
    }

    /** 菜单配置: the JSON that pref "pref_menuinfo" keeps (a {@link com.yz.jdd.module.main.entity.MenuInfoBean}). */
    public static Subscription getMenuInfo(ResponseCallback callback) {
        return post("menuInfo", new JsonObject(), JsonElement.class, callback);
    }

    /** 待办消息: the JSON that pref "pref_msg_count" keeps (a {@link com.yz.jdd.webview.entity.MsgCountBean}). */
    public static Subscription getBacklog(ResponseCallback callback) {
        return post("backlog", new JsonObject(), JsonElement.class, callback);
    }

    /** 收银订单的日子, the latest first: an {@link OrderBean.Day}[] (date, count, amount), page pageNo from 1. */
    public static Subscription getCashOrderDays(int pageNo, int pageSize, ResponseCallback callback) {
        return post("cashOrderDays", page(pageNo, pageSize), OrderBean.Day[].class, callback);
    }

    /** 一天 (yyyy-MM-dd) 的收银订单, the latest first: an {@link OrderBean}[]. */
    public static Subscription getCashOrders(String date, int pageNo, int pageSize, ResponseCallback callback) {
        JsonObject params = page(pageNo, pageSize);
        params.addProperty("date", date);
        return post("cashOrders", params, OrderBean[].class, callback);
    }

    /** 其他订单 (orderType 1 POS点餐, 2 外卖, 3 异常), the latest first, of the date unless it is empty: an {@link OrderBean}[]. */
    public static Subscription getOrderList(String orderType, String date, int pageNo, int pageSize, ResponseCallback callback) {
        JsonObject params = page(pageNo, pageSize);
        params.addProperty("orderType", orderType);
        params.addProperty("date", date);
        return post("typeOrders", params, OrderBean[].class, callback);
    }

    private static JsonObject page(int pageNo, int pageSize) {
        JsonObject params = new JsonObject();
        params.addProperty("pageNo", pageNo);
        params.addProperty("pageSize", pageSize);
        return params;
    }

    /** 支付宝授权的签名串: a String. */
    public static Subscription getAuthSign(ResponseCallback callback) {
        return post("authSign", new JsonObject(), String.class, callback);
    }

    /** 门店列表: a {@link ShopListItem.ResultObjectBean}. */
    public static Subscription getShopList(ResponseCallback callback) {
        return post("shopList", new JsonObject(), ShopListItem.ResultObjectBean.class, callback);
    }

    /** 退出登录: the server ends the session. */
    public static Subscription logout(ResponseCallback callback) {
        return post("logout", new JsonObject(), Object.class, callback);
    }

    /** 语音播报设置: a {@link Response_AppVoiceSet}. */
    public static Subscription getAppVoiceSet(ResponseCallback callback) {
        return post("appVoiceSet", new JsonObject(), Response_AppVoiceSet.class, callback);
    }

    /** 订单取消播报: cancelOrderStatus "1" turns it on, "0" off. */
    public static Subscription updateCancelOrderSwitch(String cancelOrderStatus, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("cancelOrderStatus", cancelOrderStatus);
        return post("updateCancelOrderSwitch", params, Object.class, callback);
    }

    /** 门店的收款码 (deviceType QRCODE) 或设备 (SMART_BOX, POS, MKL, FAST_BOX): a {@link Device}[]. */
    public static Subscription getDeviceList(String shopId, String deviceType, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("shopId", shopId);
        params.addProperty("deviceType", deviceType);
        return post("deviceList", params, Device[].class, callback);
    }

    /** 播报限制: limitation 0 announces every code or device of the switch type, 1 only those in limitationList. */
    public static Subscription updateLimitation(String switchType, int limitation, List<String> limitationList, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("switchType", switchType);
        params.addProperty("limitation", limitation);
        params.add("limitationList", GSON.toJsonTree(limitationList));
        return post("updateUserSwitchSetting", params, Object.class, callback);
    }

    /** An H5 page's request: the parameters posted to the path (under server_url, or a full address); the result as the server sent it. */
    public static Subscription sendHttpRequest(String path, JsonObject params, ResponseCallback callback) {
        return post(path, params, JsonElement.class, callback);
    }

    /** 启动: the device's facts in; a {@link Response_launch} (newer version, H5 modules, autoLogin, guid) out. */
    public static Subscription launch(JsonObject device, ResponseCallback callback) {
        return post("launch", device, Response_launch.class, callback);
    }

    /** 发送验证码: the server texts a verify code to the phone. */
    public static Subscription sendVerifyCode(String phone, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        return post("sendVerifyCode", params, Object.class, callback);
    }

    /** 绑定账号: binds the phone to the Alipay user with the verify code; the session id, a String. */
    public static Subscription bindAccount(String aliUserId, String phone, String verifyCode, ResponseCallback callback) {
        JsonObject params = new JsonObject();
        params.addProperty("aliUserId", aliUserId);
        params.addProperty("phone", phone);
        params.addProperty("verifyCode", verifyCode);
        return post("bindAccount", params, String.class, callback);
    }

    private static Subscription post(String path, JsonObject params, final Type resultType, final ResponseCallback callback) {
        String sessionId = PrefUtil.getString(MyApplication.application, "sessionId");
        return api().post(path, sessionId, params)
                .map(new Func1<JsonObject, Response_Base<Object>>() {
                    @Override
                    public Response_Base<Object> call(JsonObject reply) {
                        return parse(reply, resultType);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response_Base<Object>>() {
                    @Override
                    public void onNext(Response_Base<Object> response) {
                        if (CODE_NEED_LOGIN.equals(response.getCode())) {
                            callback.onNeedLogin(response.getMsg());
                        } else if (response.success()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFail(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("request failed: " + e);
                        Response_Base<Object> response = new Response_Base<>();
                        response.setCode(CODE_NETWORK_ERROR);
                        response.setMsg("网络连接失败，请检查网络后重试");
                        callback.onFail(response);
                    }

                    @Override
                    public void onCompleted() {
                        if (callback instanceof ResponseCallback2) {
                            ((ResponseCallback2) callback).onCompleted();
                        }
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static Response_Base<Object> parse(JsonObject reply, Type resultType) {
        JsonElement result = reply.remove("resultObject");
        Response_Base<Object> response = GSON.fromJson(reply, Response_Base.class);
        if (result != null && !result.isJsonNull()) {
            response.setResultObject(GSON.fromJson(result, resultType));
        }
        return response;
    }

    private static synchronized Api api() {
        String url = PrefUtil.getString(MyApplication.application, "server_url", DEFAULT_SERVER_URL);
        if (api == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new LogInterceptor())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            api = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(url)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    .build()
                    .create(Api.class);
            baseUrl = url;
        }
        return api;
    }
}
