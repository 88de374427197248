package com.taldarel.iot.mqtt.andmqtt;

import n6.a_2;
import n6.n_2;

public class MqttUnSubscribe implements IMqtt {
    private String mTopic;

    @Override
    public void execute(a_2 listener) throws n_2 {
        AndMqtt.getInstance().getMqttConnect().getClient().I(mTopic, null, listener);
    }

    public MqttUnSubscribe setTopic(String topic) {
        this.mTopic = topic;
        return this;
    }
}
