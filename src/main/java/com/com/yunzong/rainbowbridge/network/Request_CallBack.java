/*
 * Serializable bean holding one speech-result report: order and payment details, network type,
 * play start and end times, the outcome code and a reason. CallBackService passes the object
 * itself to RequestSender, so the fields are filled only through the setters; beginPlayTimeLong is
 * the one value that can be read back.
 */
package com.com.yunzong.rainbowbridge.network;

import java.io.Serializable;

/**
 * 一条语音播报结果，报给服务端（见 CallBackService）。
 */
public class Request_CallBack implements Serializable {

    private String orderId;
    private String guid;
    private String networkType;
    private String firstChannel;
    private String achievedTime;
    private String beginPlayTime;
    /**
     * Start time as a number, kept beside its text form beginPlayTime; it has the only getter in
     * this class.
     */
    private long beginPlayTimeLong;
    private int broadcastResult;    //播报结果：2完成，3异常停止
    private String broadcastTime;
    private String endPlayTime;
    private String reason;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setFirstChannel(String firstChannel) {
        this.firstChannel = firstChannel;
    }

    public void setAchievedTime(String achievedTime) {
        this.achievedTime = achievedTime;
    }

    public void setBeginPlayTime(String beginPlayTime) {
        this.beginPlayTime = beginPlayTime;
    }

    public long getBeginPlayTimeLong() {
        return beginPlayTimeLong;
    }

    public void setBeginPlayTimeLong(long beginPlayTimeLong) {
        this.beginPlayTimeLong = beginPlayTimeLong;
    }

    public void setBroadcastResult(int broadcastResult) {
        this.broadcastResult = broadcastResult;
    }

    public void setBroadcastTime(String broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setEndPlayTime(String endPlayTime) {
        this.endPlayTime = endPlayTime;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
