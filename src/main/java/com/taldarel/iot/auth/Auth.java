/*
 * Serializable holder for the MQTT login values: client id, user name, password, keep-alive,
 * connect timeout, clean-session flag and broker URL. It has getters only, and the keep-alive,
 * timeout and clean-session values are strings that must be parsed before they reach MqttConnect's
 * int and boolean setters.
 */
package com.taldarel.iot.auth;

import java.io.Serializable;

/** The MQTT credentials that the device cloud hands out at login (Api.doAuth), as it sends them. */
public class Auth implements Serializable {
    private String clientId;
    private String userName;
    private String password;
    private String keep_alive;
    private String connect_timeout;
    private String clean_session;
    private String url;

    public String getClientId() {
        return clientId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getKeep_alive() {
        return keep_alive;
    }

    public String getConnect_timeout() {
        return connect_timeout;
    }

    public String getClean_session() {
        return clean_session;
    }

    public String getUrl() {
        return url;
    }
}
