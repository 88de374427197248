/*
 * Subscribes the client reached through AndMqtt to one topic at one QoS, and execute's listener
 * receives the result.
 */
package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttSubscribe implements IMqtt {
    private String mTopic;
    /**
     * Stays 0, meaning at most once delivery, unless setQos is called.
     */
    private int mQos;

    @Override
    public void execute(IMqttActionListener listener) throws MqttException {
        AndMqtt.getInstance().getMqttConnect().getClient().subscribe(mTopic, mQos, null, listener);
    }

    public MqttSubscribe setTopic(String topic) {
        this.mTopic = topic;
        return this;
    }

    public MqttSubscribe setQos(int qos) {
        this.mQos = qos;
        return this;
    }
}
