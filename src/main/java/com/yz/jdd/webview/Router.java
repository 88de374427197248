/*
 * Builds the address of an H5 page and starts the activity that shows it. Both target activities
 * are named by class-name strings. Server pages pass through unchanged. Local module paths go
 * through localUrl, which prefixes the unzipped module folder and appends the session, a fixed
 * status bar height and android value, the SDK level, the server address and any named page
 * parameters. The typed starters each pick a route under MAIN_MODULE and open it without the
 * native title bar.
 */
package com.yz.jdd.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.yz.jdd.network.RequestSender;
import com.yz.jdd.webview.download.H5DownFileUtils;

import util.PrefUtil;

/**
 * 打开 H5 页面。服务端页面用原地址；本地页面是解压在 H5DownFileUtils._UPZIP_FOLDERPATH 下的模块，
 * 地址为 file://目录 + 模块路径（如 vuepages/index.html#/myDetail）+ 会话、状态栏高度、系统版本、服务地址和页面参数。
 * 两个界面以类名指定，Router 的编译不依赖它们。
 */
public final class Router {

    private static final String H5_BRIDGE = "com.yz.jdd.webview.H5BridgeActivity";
    private static final String H5_BRIDGE_OTHER = "com.yz.jdd.webview.H5BridgeOtherActivity";
    /**
     * Route prefix inside the single-page module; a route name such as "orderDetail" is appended
     * after the hash.
     */
    private static final String MAIN_MODULE = "vuepages/index.html#/";

    private Router() {
    }

    /** http 开头的是服务端页面，其余是本地模块路径。 */
    public static void startWebView(Context context, String url) {
        // Only the prefix is checked, so both http and https addresses count as server pages.
        startWebView(context, url, url.startsWith("http"));
    }

    /** server 为 true 时 url 是服务端页面，并显示原生标题栏；否则是本地模块路径。 */
    public static void startWebView(Context context, String url, boolean server) {
        open(context, server ? url : localUrl(context, url), server);
    }

    /** 在新的 H5BridgeOtherActivity 打开；backUrl 是加载到它时关闭页面的地址，title 为空时不显示标题栏。 */
    public static void startNewWebView(Context context, String router, String backUrl, String title, boolean server) {
        Intent intent = new Intent().setClassName(context, H5_BRIDGE_OTHER);
        intent.putExtra("h5_web_url", server ? router : localUrl(context, router));
        intent.putExtra("backUrl", backUrl);
        intent.putExtra("title", title);
        // The new activity also gets the session id as an extra; for a local page the URL already
        // carries it as the s parameter.
        intent.putExtra("sessionId", PrefUtil.getString(context, "sessionId"));
        context.startActivity(intent);
    }

    /** 订单详情。 */
    public static void startOrderDetail(Context context, String orderId, String orderType, String shopId,
                                        String refund, String fromPay, String refundOrderId) {
        open(context, localUrl(context, MAIN_MODULE + "orderDetail", "orderId", orderId, "orderType", orderType,
                "shopId", shopId, "refund", refund, "fromPay", fromPay, "refundOrderId", refundOrderId), false);
    }

    /** 个人信息。 */
    public static void startPersonInfo(Context context, String affiliationName, String code, String mobile, String name,
                                       String roleName) {
        open(context, localUrl(context, MAIN_MODULE + "myDetail", "affiliationName", affiliationName, "code", code,
                "mobile", mobile, "name", name, "roleName", roleName), false);
    }

    /** 首页扫码的结果。 */
    public static void startScanning(Context context, String code) {
        open(context, localUrl(context, MAIN_MODULE + "scanning", "code", code), false);
    }

    /** 核销券码；type "1" 为扫码所得，"0" 为手输。 */
    public static void startCancelVerifi(Context context, String shopId, String shopName, String type, String code) {
        open(context, localUrl(context, MAIN_MODULE + "cancelVerifi", "shopId", shopId, "shopName", shopName,
                "type", type, "code", code), false);
    }

    /** 在 H5BridgeActivity 打开 url；showTop 为 true 时显示原生标题栏。 */
    private static void open(Context context, String url, boolean showTop) {
        Intent intent = new Intent().setClassName(context, H5_BRIDGE);
        intent.putExtra("h5_web_url", url);
        // The title bar flag travels under the extra key "intent".
        intent.putExtra("intent", showTop);
        context.startActivity(intent);
    }

    /** H5 首页的地址，带上会话和服务端地址。 */
    public static String homeUrl(Context context) {
        return localUrl(context, MAIN_MODULE);
    }

    /** 本地模块页面的地址；params 是成对的参数名和值。 */
    private static String localUrl(Context context, String path, String... params) {
        StringBuilder url = new StringBuilder("file://").append(H5DownFileUtils._UPZIP_FOLDERPATH).append(path)
                .append(path.contains("?") ? "&" : "?")
                .append("s=").append(PrefUtil.getString(context, "sessionId"))
                .append("&statusBarHeight=0&android=4.1&SDK=").append(Build.VERSION.SDK_INT)
                .append("&url=").append(PrefUtil.getString(context, "server_url", RequestSender.DEFAULT_SERVER_URL));
        // Pairs are read two at a time: a trailing name with no value is dropped, and a null value
        // becomes an empty string. Only values are URI-encoded; names are appended as given.
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1] == null ? "" : params[i + 1]));
        }
        return url.toString();
    }
}
