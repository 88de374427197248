/*
 * Wraps the server logout call for H5 pages and returns the Rx Subscription, so the caller can
 * unsubscribe from the pending request.
 */
package com.yz.jdd.webview.net;

import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import rx.Subscription;

/**
 * H5 页面发起的服务端调用。
 */
public final class H5Subscription {

    private H5Subscription() {
    }

    /** 退出登录：服务端结束会话；清理与跳转由界面在成功后自己做。 */
    public static Subscription h5LogoutSubscription(ResponseCallback callback) {
        return RequestSender.logout(callback);
    }
}
