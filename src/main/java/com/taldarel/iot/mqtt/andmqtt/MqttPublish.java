/*
 * Publishes one message on the session's client: execute sends the message bytes to the topic with
 * the chosen QoS and the retained flag off, reporting the outcome to the listener.
 */
package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttPublish implements IMqtt {
    private String mMsg;
    private String mTopic;
    private int mQos;

    @Override
    public void execute(IMqttActionListener listener) throws MqttException {
        // Needs AndMqtt to hold a connect whose client exists; getBytes uses the platform default
        // charset, UTF-8 on Android.
        AndMqtt.getInstance().getMqttConnect().getClient().publish(mTopic, mMsg.getBytes(), mQos, false, null, listener);
    }

    public MqttPublish setMsg(String msg) {
        this.mMsg = msg;
        return this;
    }

    public MqttPublish setTopic(String topic) {
        this.mTopic = topic;
        return this;
    }

    public MqttPublish setQos(int qos) {
        this.mQos = qos;
        return this;
    }
}
