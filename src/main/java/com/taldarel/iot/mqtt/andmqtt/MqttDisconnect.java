package com.taldarel.iot.mqtt.andmqtt;

import n6.a_2;
import n6.n_2;

public class MqttDisconnect implements IMqtt {
    private long mQuiesceTimeout;

    @Override
    public void execute(a_2 listener) throws n_2 {
        AndMqtt.getInstance().getMqttConnect().getClient().m(mQuiesceTimeout, null, listener);
    }

    public MqttDisconnect setQuiesceTimeout(long quiesceTimeout) {
        this.mQuiesceTimeout = quiesceTimeout;
        return this;
    }
}
