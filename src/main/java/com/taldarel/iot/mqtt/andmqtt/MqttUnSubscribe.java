/*
 * Unsubscribes the shared client from one topic set beforehand, passing the asynchronous outcome
 * to the given listener.
 */
package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public class MqttUnSubscribe implements IMqtt {
    private String mTopic;

    @Override
    public void execute(IMqttActionListener listener) throws MqttException {
        AndMqtt.getInstance().getMqttConnect().getClient().unsubscribe(mTopic, null, listener);
    }

    /**
     * Returns this so the topic can be set and execute called in one chain.
     */
    public MqttUnSubscribe setTopic(String topic) {
        this.mTopic = topic;
        return this;
    }
}
