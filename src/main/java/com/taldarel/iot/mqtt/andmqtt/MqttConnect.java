/*
 * Describes one broker connection for AndMqtt: the setters fill in server, client id, credentials
 * and options, and execute builds a MqttAndroidClient the first time and connects it. The client
 * is made from AndMqtt's stored context, so AndMqtt.init must run before the first execute, and
 * the message listener attached is whatever AndMqtt holds at that moment. Later executes reuse the
 * same client, so server and client id changed after the first connect have no effect.
 */
package com.taldarel.iot.mqtt.andmqtt;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/** A connect to a broker: the settings, and the client, made at the first connect and kept for the next. */
public class MqttConnect implements IMqtt {
    private MqttAndroidClient mClient;
    private String mServer;
    private String mClientId;
    private String mUserName;
    private String mUserPassword;
    private int mKeepAlive;
    private int mTimeout;
    private boolean mCleanSession;
    private boolean mAutoReconnect;

    @Override
    public void execute(IMqttActionListener listener) throws MqttException {
        // Made once; server and client id are read only here.
        if (mClient == null) {
            mClient = new MqttAndroidClient(AndMqtt.getInstance().mContext, mServer, mClientId);
        }
        // Set on every connect, so a listener replaced in AndMqtt since the last connect takes
        // effect now.
        mClient.setCallback(AndMqtt.getInstance().mMessageListener);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(mUserName);
        // A null password is left unset rather than calling toCharArray on null.
        if (mUserPassword != null) {
            options.setPassword(mUserPassword.toCharArray());
        }
        // Keep-alive and timeout are in seconds for Paho; unset fields stay 0, which turns the
        // keep-alive off.
        options.setKeepAliveInterval(mKeepAlive);
        options.setConnectionTimeout(mTimeout);
        options.setCleanSession(mCleanSession);
        options.setAutomaticReconnect(mAutoReconnect);
        // Asynchronous: the outcome reaches listener rather than this method's return; the null is
        // the user context handed back to the listener.
        mClient.connect(options, null, listener);
    }

    public MqttAndroidClient getClient() {
        return mClient;
    }

    public MqttConnect setServer(String server) {
        this.mServer = server;
        return this;
    }

    public MqttConnect setClientId(String clientId) {
        this.mClientId = clientId;
        return this;
    }

    public MqttConnect setUserName(String userName) {
        this.mUserName = userName;
        return this;
    }

    public MqttConnect setUserPassword(String userPassword) {
        this.mUserPassword = userPassword;
        return this;
    }

    public MqttConnect setKeepAlive(int keepAlive) {
        this.mKeepAlive = keepAlive;
        return this;
    }

    public MqttConnect setTimeout(int timeout) {
        this.mTimeout = timeout;
        return this;
    }

    public MqttConnect setCleanSession(boolean cleanSession) {
        this.mCleanSession = cleanSession;
        return this;
    }

    public MqttConnect setAutoReconnect(boolean autoReconnect) {
        this.mAutoReconnect = autoReconnect;
        return this;
    }
}
