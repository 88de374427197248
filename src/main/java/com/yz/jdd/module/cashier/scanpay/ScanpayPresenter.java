/*
 * Calls the activity makes: start a payment, pause, release, stop the countdown and polling, and
 * read the order ids.
 */
package com.yz.jdd.module.cashier.scanpay;

import com.yz.jdd.network.request.Request_Pay;

import mvp.BasePresenter;

interface ScanpayPresenter extends BasePresenter{
    void startPay(Request_Pay requestPay);
    void release();
    void pause();

    void stopCountDown();

    String getOrderId();

    String getClientOrderId();

    void cancelPolling();
}
