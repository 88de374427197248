package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public interface IMqtt {
    /**
     * Runs this MQTT operation.
     *
     * @param listener callback that receives the outcome of the operation
     */
    void execute(IMqttActionListener listener) throws MqttException;
}
