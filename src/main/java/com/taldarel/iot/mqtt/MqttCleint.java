package com.taldarel.iot.mqtt;

import android.content.Context;

import n6.c_2;
import n6.i_2;
import n6.l_2;
import n6.o;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MqttCleint {
    private MqttAndroidClient client;
    private l_2 conOpt;
    private boolean canDoConnect = true;

    private String serverUrl = "";
    private String userName = "admin";
    private String passWord = "password";
    private String clientId = "";
    private int timeOut = 20;
    private int keepAliveInterval = 20;
    private boolean retained = false;
    private boolean cleanSession = false;
    private boolean autoReconnect = true;

    private Context context;

    Builder builder;

    private i_2 mqttCallback = new i_2() {
        @Override
        public void connectionLost(Throwable cause) { //连接丢失
        }

        @Override
        public void messageArrived(String topic, o message) throws Exception {// 消息到达
        }

        @Override
        public void deliveryComplete(c_2 token) {//分发完成
        }
    };

    public static final class Builder {
        private Context context;
        boolean retained = false;
        private boolean autoReconnect = false;
        String cleanSession;
        String serverUrl;
        String userName;
        String passWord;
        String clientId;
        String timeOut;
        String keepAliveInterval;

        public Builder cleanSession(String cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder passWord(String passWord) {
            this.passWord = passWord;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }
        public Builder timeOut(String timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Builder keepAliveInterval(String keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        public Builder retained(boolean retained) {
            this.retained = retained;
            return this;
        }
        public Builder autoReconnect(boolean autoReconnect) {
            this.autoReconnect = autoReconnect;
            return this;
        }

        public MqttCleint build(Context context) {
            this.context = context;
            return new MqttCleint(this);
        }
    }

    private void init() {
        client = new MqttAndroidClient(context, serverUrl, clientId);
        client.y(mqttCallback);

        conOpt = new l_2();
        conOpt.p(cleanSession);
        conOpt.q(timeOut);
        conOpt.r(keepAliveInterval);
        conOpt.v(userName);
        conOpt.t(passWord.toCharArray());
        conOpt.o(autoReconnect);
    }

    private MqttCleint(Builder builder) {
        this.context = builder.context;
        this.serverUrl = builder.serverUrl;
        this.userName = builder.userName;
        this.passWord = builder.passWord;
        this.clientId = builder.clientId;

        // Unparsable values keep the defaults
        try {
            this.timeOut = Integer.parseInt(builder.timeOut);
        } catch (Exception e) {

        }
        try {
            this.keepAliveInterval = Integer.parseInt(builder.keepAliveInterval);
        } catch (Exception e) {

        }
        this.retained = builder.retained;
        this.cleanSession = "true".equals(builder.cleanSession);
        this.autoReconnect = builder.autoReconnect;

        init();
    }

}
