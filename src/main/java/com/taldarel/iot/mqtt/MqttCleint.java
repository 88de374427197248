/*
 * Configures a Paho MqttAndroidClient from settings collected by the nested Builder. Most settings
 * reach the builder as strings. The private constructor converts them to typed fields and falls
 * back to the field defaults. It then calls init, which creates the client and its connect
 * options. Building only prepares the client and options and does not open a connection.
 */
package com.taldarel.iot.mqtt;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MqttCleint {
    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    private boolean canDoConnect = true;

    private String serverUrl = "";
    private String userName = "admin";
    private String passWord = "password";
    private String clientId = "";
    /**
     * Stays 20 when the builder's string is null or not an integer, and goes to Paho as the
     * connection timeout in seconds.
     */
    private int timeOut = 20;
    private int keepAliveInterval = 20;
    private boolean retained = false;
    /**
     * Becomes true only for the exact, case-sensitive string "true", so "TRUE", "1" or null all
     * give false.
     */
    private boolean cleanSession = false;
    private boolean autoReconnect = true;

    private Context context;

    Builder builder;

    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) { //连接丢失
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {// 消息到达
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {//分发完成
        }
    };

    /**
     * Keeps values raw and unchecked. Parsing and defaulting happen only in the constructor that
     * build calls.
     */
    public static final class Builder {
        private Context context;
        boolean retained = false;
        /**
         * This defaults to false although the outer field defaults to true. The constructor always
         * copies the builder's value, so a client built without autoReconnect(true) won't
         * reconnect automatically.
         */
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

        /**
         * The context is supplied here, not by a setter, and is required by MqttAndroidClient in
         * init.
         */
        public MqttCleint build(Context context) {
            this.context = context;
            return new MqttCleint(this);
        }
    }

    /**
     * Reads every field, so it must run after the constructor has assigned them all. passWord is
     * never null here because the constructor keeps the default when none was given.
     */
    private void init() {
        client = new MqttAndroidClient(context, serverUrl, clientId);
        client.setCallback(mqttCallback);

        conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(cleanSession);
        conOpt.setConnectionTimeout(timeOut);
        conOpt.setKeepAliveInterval(keepAliveInterval);
        conOpt.setUserName(userName);
        conOpt.setPassword(passWord.toCharArray());
        conOpt.setAutomaticReconnect(autoReconnect);
    }

    /**
     * serverUrl and clientId are copied as given with no default, so they are null if never set on
     * the builder.
     */
    private MqttCleint(Builder builder) {
        this.context = builder.context;
        this.serverUrl = builder.serverUrl;
        // A user name or password not given to the builder keeps the default
        this.userName = builder.userName != null ? builder.userName : userName;
        this.passWord = builder.passWord != null ? builder.passWord : passWord;
        this.clientId = builder.clientId;

        // Unparsable values keep the defaults
        try {
            // Example: "30" gives 30. A null string makes parseInt throw NumberFormatException,
            // which is caught below, so the value stays 20.
            this.timeOut = Integer.parseInt(builder.timeOut);
        } catch (Exception e) {

        }
        try {
            this.keepAliveInterval = Integer.parseInt(builder.keepAliveInterval);
        } catch (Exception e) {

        }
        this.retained = builder.retained;
        // Example: cleanSession("true") sets true, and cleanSession("yes") sets false.
        this.cleanSession = "true".equals(builder.cleanSession);
        this.autoReconnect = builder.autoReconnect;

        init();
    }

}
