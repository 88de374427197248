package com.yz.jdd.module.cashier.scanpay;

import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;

import mvp.BaseModel;
import rx.k_2;

/**
 * Sends a pay request and returns the k_2 from the call.
 */
interface ScanpayModel extends BaseModel{
    k_2 requestPay(Request_Pay requestPay, ResponseCallback responseCallback);
}
