package com.yz.jdd.module.cashier.scanpay;

import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;

import mvp.BaseModel;
import rx.Subscription;

/**
 * Sends a pay request and returns the Subscription from the call.
 */
interface ScanpayModel extends BaseModel{
    Subscription requestPay(Request_Pay requestPay, ResponseCallback responseCallback);
}
