/*
 * Callbacks the presenter uses to show or hide pay loading, the countdown dialog and its message,
 * the force-cancel view and the huaBei dialog.
 */
package com.yz.jdd.module.cashier.scanpay;

import mvp.BaseView;

interface ScanpayView extends BaseView{
    void showPayLoadingNoCancelable(String msg);
    void dismissPayLoading();
    void showHuaBeiDialog();
    void chanageLoadingMsg(String msg);
    void showCountDownLoading();
    void dismissCountDownLoading();
    void showFroceCancelView(String msg);

}
