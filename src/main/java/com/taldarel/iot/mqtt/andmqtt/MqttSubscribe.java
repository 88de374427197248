package com.taldarel.iot.mqtt.andmqtt;

import n6.a_2;
import n6.n_2;

public class MqttSubscribe implements IMqtt {
    private String mTopic;
    private int mQos;

    @Override
    public void execute(a_2 listener) throws n_2 {
        AndMqtt.getInstance().getMqttConnect().getClient().D(mTopic, mQos, null, listener);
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
