package com.taldarel.iot.mqtt.andmqtt;

import n6.a_2;
import n6.n_2;

public interface IMqtt {
    /**
     * Runs this MQTT operation.
     *
     * @param listener callback that receives the outcome of the operation
     */
    void execute(a_2 listener) throws n_2;
}
