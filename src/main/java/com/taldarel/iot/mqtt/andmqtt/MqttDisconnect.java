/*
 * Unsubscribes one topic on the client reached through AndMqtt, reporting success or failure to
 * the listener passed to execute, with no user context.
 */
package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Disconnects the client reached through AndMqtt, and execute's listener receives the result.
 */
public class MqttDisconnect implements IMqtt {
    /**
     * Zero unless setQuiesceTimeout is called. Paho uses it as milliseconds for in-flight work to
     * finish.
     */
    private long mQuiesceTimeout;

    @Override
    public void execute(IMqttActionListener listener) throws MqttException {
        AndMqtt.getInstance().getMqttConnect().getClient().disconnect(mQuiesceTimeout, null, listener);
    }

    public MqttDisconnect setQuiesceTimeout(long quiesceTimeout) {
        this.mQuiesceTimeout = quiesceTimeout;
        return this;
    }
}
