package com.taldarel.iot.mqtt.andmqtt;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The app's one MQTT session: {@link #connect} keeps the {@link MqttConnect} whose client the other operations
 * (publish, subscribe, disconnect) run on. Each operation's outcome goes to its listener.
 */
public class AndMqtt {
    private static final AndMqtt INSTANCE = new AndMqtt();

    Context mContext;
    MqttCallback mMessageListener;
    private MqttConnect mMqttConnect;

    public static AndMqtt getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Receives the session's messages and connection events; set on the client at each connect. */
    public AndMqtt setMessageListener(MqttCallback listener) {
        mMessageListener = listener;
        return this;
    }

    public void connect(MqttConnect mqttConnect, IMqttActionListener listener) {
        mMqttConnect = mqttConnect;
        execute(mqttConnect, listener);
    }

    public void disConnect(MqttDisconnect mqttDisconnect, IMqttActionListener listener) {
        execute(mqttDisconnect, listener);
    }

    public void publish(MqttPublish mqttPublish, IMqttActionListener listener) {
        execute(mqttPublish, listener);
    }

    public void subscribe(MqttSubscribe mqttSubscribe, IMqttActionListener listener) {
        execute(mqttSubscribe, listener);
    }

    public boolean isConnect() {
        return mMqttConnect != null && mMqttConnect.getClient() != null && mMqttConnect.getClient().isConnected();
    }

    public MqttAndroidClient getMqttClient() {
        return mMqttConnect.getClient();
    }

    public MqttConnect getMqttConnect() {
        return mMqttConnect;
    }

    private void execute(IMqtt mqtt, IMqttActionListener listener) {
        try {
            mqtt.execute(listener);
        } catch (MqttException e) {
            listener.onFailure(null, e);
        }
    }
}
