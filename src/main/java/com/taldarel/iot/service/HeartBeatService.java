/*
 * Keeps an MQTT connection open for this device and answers each incoming command with a heartbeat
 * reply. onStartCommand builds the connection settings from the "auth" extra and calls
 * doMqttConnect, which registers mqttCallbackExtended and connects with iMqttActionListener. A
 * successful connect subscribes to the device's cmd topic, while a failed connect or a lost
 * connection calls doMqttConnect again with the stored settings. Each parsed message may trigger a
 * reply on the beat topic and a Tracker event. onDestroy disconnects if connected, then
 * unregisters and closes the client.
 */
package com.taldarel.iot.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.taldarel.iot.auth.Auth;
import com.taldarel.iot.mqtt.andmqtt.AndMqtt;
import com.taldarel.iot.mqtt.andmqtt.MqttConnect;
import com.taldarel.iot.mqtt.andmqtt.MqttDisconnect;
import com.taldarel.iot.mqtt.andmqtt.MqttPublish;
import com.taldarel.iot.mqtt.andmqtt.MqttSubscribe;
import com.taldarel.iot.mqtt.data.Payload;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import bus.Tracker;
import util.PrefUtil;

public class HeartBeatService extends Service {
    public static final String TAG = HeartBeatService.class.getSimpleName();
    /**
     * Kept as a field so the listeners can hand it to doMqttConnect, but reconnects actually use
     * the mqttConnect field, not this argument.
     */
    Auth auth;
    /**
     * Read once in onCreate, which runs before any onStartCommand; both topics embed it, e.g.
     * "abc" gives /app/abc/cmd and /app/abc/beat.
     */
    String deviceId;

    /**
     * Rebuilt on each non-null start intent and reused unchanged by every reconnect.
     */
    MqttConnect mqttConnect;

    @Override
    public IBinder onBind(Intent intent) {
        // Any bind throws, so the service works only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        deviceId = PrefUtil.getString(this, "STRING_GUID");
        // Initialises the shared AndMqtt instance with this context before any connect can run.
        AndMqtt.getInstance().init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("lkf", "-onStartCommand:->" + intent);
        // A null intent is skipped, so no connect is attempted and earlier settings stay as they
        // are.
        if (intent != null) {
            try {
                auth = (Auth) intent.getSerializableExtra("auth");
                // Keep-alive and timeout arrive as strings; a non-numeric value throws
                // NumberFormatException, caught below, so no connect happens. Clean session is set
                // only for the exact string "true", and auto-reconnect stays off because this
                // class reconnects through its own listeners.
                mqttConnect = new MqttConnect()
                        .setClientId(auth.getClientId())
                        .setUserName(auth.getUserName())
                        .setUserPassword(auth.getPassword())
                        .setKeepAlive(Integer.parseInt(auth.getKeep_alive()))
                        .setTimeout(Integer.parseInt(auth.getConnect_timeout()))
                        .setAutoReconnect(false)
                        .setCleanSession("true".equals(auth.getClean_session()))
                        .setServer(auth.getUrl());
                doMqttConnect(auth);
            } catch (Exception e) {
                Log.e("lkf", "123123" + e.toString());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A quiesce timeout of 0 lets the disconnect proceed without waiting for in-flight work to
        // finish.
        if (AndMqtt.getInstance().isConnect()) {
            AndMqtt.getInstance().disConnect(new MqttDisconnect().setQuiesceTimeout(0L), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    Log.i("lkf", "(MainActivity.java:98)-onFailure:->断开连接成功");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.i("lkf", "(MainActivity.java:98)-onFailure:->断开连接失败");
                }
            });
        }
        // Also while the connection is down or a reconnect is pending: once unregistered, no
        // failure or loss comes back to start another connect.
        try {
            // Any exception from these two calls is swallowed, so super.onDestroy still runs.
            AndMqtt.getInstance().getMqttClient().unregisterResources();
            AndMqtt.getInstance().getMqttClient().close();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }


    MqttCallbackExtended mqttCallbackExtended = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean b, String s) {
            Log.i("lkf", "-connectComplete:->连接完成" + s);
        }

        @Override
        public void connectionLost(Throwable throwable) {
            Log.i("lkf", "-connectionLost:->连接丢失");
            // With auto-reconnect off, this is the only way back after a loss.
            doMqttConnect(auth);
        }

        @Override
        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
            if (mqttMessage != null) {
                String msg = new String(mqttMessage.getPayload());
                Log.i("lkf", "-messageArrived:->收到的消息" + msg);
                if (!TextUtils.isEmpty(msg)) {
                    // 收到心跳后即生成一条心跳响应
                    Payload payloadReq = new Gson().fromJson(msg, Payload.class);
                    if (payloadReq != null) {
                        final String type = payloadReq.getType();
                        final String id = payloadReq.getId();
                        // The reply copies only id and type, e.g. a message with type "beat" and
                        // id "7" publishes a payload with id "7" and type "beat" to the beat
                        // topic.
                        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(id)) {
                            final Payload payload = new Payload();
                            payload.setId(id);
                            payload.setType(type);
                            publish(payload);
                        }
                        // Checked independently of the reply, so a message without an id can still
                        // raise an event.
                        Payload.Data data = payloadReq.getData();
                        if (data != null) {
                            if ("new_order".equals(data.getType())) {
                                // 收到新订单，播放声音
                                Tracker.getInstance().post("event_voice_broadcat", "");
                            } else if ("pay_order".equals(data.getType()) && !TextUtils.isEmpty(data.getContent())) {
                                // 收到支付信息
                                Tracker.getInstance().post("event_qrcode_pay", data.getContent());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
            try {
                Log.i("lkf", "-deliveryComplete:->消息已送达");
            } catch (Exception e) {
                Log.i("lkf", "-deliveryComplete:->消息已送达" + e.toString());
            }
        }
    };


    private void doMqttConnect(Auth auth) {
        AndMqtt.getInstance()
                .setMessageListener(mqttCallbackExtended)
                .connect(mqttConnect, iMqttActionListener);
    }


    /**
     * Success subscribes; failure calls doMqttConnect again straight away, with no delay or retry
     * count.
     */
    IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.i("lkf", "-onSuccess:->连接成功");
            // Runs after every successful connect, so the subscription is renewed after each
            // reconnect.
            subscribe();
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            Log.i("lkf", "连接失败" + "exception" + throwable);
            doMqttConnect(auth);
        }
    };



    /**
     * Published with QoS 1, i.e. at-least-once delivery, to the device's beat topic.
     */
    private void publish(Payload payload) {
        AndMqtt.getInstance().publish(
                new MqttPublish().setMsg(new Gson().toJson(payload))
                        .setQos(1).setTopic("/app/" + deviceId + "/beat"), new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Log.i("lkf", "-onSuccess:->发布成功");
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        Log.i("lkf", "-onFailure:->发布失败");
                    }
                });
    }


    private void subscribe() {
        // Used only for the log line; the subscription builds the same string again.
        final String topic = "/app/" + deviceId + "/cmd";
        Log.e("topic", "" + topic);
        AndMqtt.getInstance().subscribe(new MqttSubscribe()
                .setTopic("/app/" + deviceId + "/cmd").setQos(1), new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.i("lkf", "-onSuccess:->订阅成功");
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                try {
                    Log.i("lkf", "-onFailure:->订阅失败" + throwable.getCause());
                } catch (Exception ignored) {
                }
            }
        });
    }
}
