/*
 * Carries only the session id handed to the page.
 */
package com.yz.jdd.webview.entity;

/**
 * getUserInfo 交给页面的用户信息。
 */
public class UserInfo {

    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
