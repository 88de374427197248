/*
 * Builds request parameters from the pay request with buildParams, sends them through
 * RequestSender with the callback, and returns the resulting Subscription.
 */
package com.yz.jdd.module.cashier.scanpay;

import android.content.Context;

import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;

import mvp.BaseModelImpl;
import rx.Subscription;

public class ScanpayModelImpl extends BaseModelImpl implements ScanpayModel {
    public ScanpayModelImpl(Context context) {
        super(context);
    }

    @Override
    public Subscription requestPay(Request_Pay requestPay, ResponseCallback responseCallback) {
        return RequestSender.send(buildParams(requestPay), responseCallback) ;
    }


}
