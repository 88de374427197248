/*
 * Started service that sends each Request_CallBack from the speechCallbackList extra to the server
 * through RequestSender and stops itself once every request has been answered. pending counts
 * outstanding requests across start commands, so a second start while earlier sends are running
 * adds to the count instead of replacing it; success, failure and login errors each count as one
 * answer.
 */
package com.com.yunzong.rainbowbridge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.com.yunzong.rainbowbridge.network.Request_CallBack;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import java.util.List;

import util.LogUtil;

/**
 * 把语音播报结果（extra "speechCallbackList"，一个 Request_CallBack 的列表）逐条报给服务端，
 * 每条都有了应答后停下（应答都在主线程上）。
 */
public class CallBackService extends Service {

    /**
     * Outstanding requests over all start commands; changed only in onStartCommand and in the
     * response callbacks, all on the main thread.
     */
    private int pending;

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The extra must be present, and the unchecked cast assumes the list holds
        // Request_CallBack items.
        List<Request_CallBack> callBacks = (List<Request_CallBack>) intent.getSerializableExtra("speechCallbackList");
        // Raised by the whole batch before sending, so answered cannot reach zero while part of
        // this batch is still unsent.
        pending += callBacks.size();
        for (Request_CallBack callBack : callBacks) {
            RequestSender.send(callBack, new ResponseCallback() {
                @Override
                public void onSuccess(Response_Base response) {
                    answered();
                }

                @Override
                public void onFail(Response_Base response) {
                    LogUtil.e("speech callback failed: " + response.getCode() + " " + response.getMsg());
                    answered();
                }

                @Override
                public void onNeedLogin(String msg) {
                    LogUtil.e("speech callback failed: " + msg);
                    answered();
                }
            });
        }
        // Zero here only when this list was empty and nothing earlier is outstanding; with no
        // answers to come, the service stops at once.
        if (pending == 0) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void answered() {
        // Pre-decrement: the last answer takes pending from 1 to 0 and stops the service.
        if (--pending == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
