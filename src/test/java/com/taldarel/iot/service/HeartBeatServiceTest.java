/*
 * Drives HeartBeatService against a local HTTP backend and MQTT broker, both started from
 * MerchantServer. setUp records every subscribe by a client other than "tester" through a broker
 * intercept handler. It then connects a separate paho client, "tester", which publishes commands
 * to /app/dev1/cmd and collects replies from /app/dev1/beat. Next it hands the paho MqttService's
 * binder to the app and starts the service with auth for dev1. Each test begins after the service
 * has subscribed once and its connect wake lock is released, then checks command replies, bus
 * events, reconnects and shutdown.
 */
package com.taldarel.iot.service;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.taldarel.iot.auth.Auth;
import com.taldarel.iot.http.Api;
import com.taldarel.iot.http.RequestClient;
import com.taldarel.iot.mqtt.andmqtt.AndMqtt;
import com.yz.jdd.base.activity.BaseActivity;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.MerchantServer;
import bus.BusEvent;
import bus.Tracker;
import callback.EventCallback;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import lifecycle.LifecycleEvent;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    public static class OwnerActivity extends BaseActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final MerchantServer server = new MerchantServer();
    /**
     * Each entry is "clientId username topicFilter". Entries are added on broker threads while the
     * test thread reads them, hence the copy-on-write list.
     */
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Payloads the tester receives on the beat topic, added from paho's callback thread.
     */
    private final List<String> beats = new CopyOnWriteArrayList<>();
    private Server broker;
    private MqttClient tester;
    private ServiceController<HeartBeatService> service;

    @Before
    public void setUp() throws Exception {
        // The REST client must point at the backend's port before doAuth, which goes through
        // RequestClient.
        RequestClient.getInstance().buildRetrofit("http://127.0.0.1:" + server.start(0) + "/");
        broker = server.startBroker(0);
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                // told on the broker's own threads, later than the subscribe is answered
                if (!"tester".equals(message.getClientID())) {
                    subscriptions.add(message.getClientID() + " " + message.getUsername() + " " + message.getTopicFilter());
                }
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        // The tester gets its own credentials from the same auth call the service's credentials
        // come from, so the broker accepts it.
        Auth testerAuth = doAuth("tester");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(testerAuth.getUserName());
        options.setPassword(testerAuth.getPassword().toCharArray());
        // Up to three attempts, 300 ms apart. Each failed client is closed before a new one is
        // made, and the third failure is rethrown.
        for (int attempt = 1; ; attempt++) {
            // a broker just started under a loaded machine may drop the first connection
            tester = new MqttClient(testerAuth.getUrl(), "tester", new MemoryPersistence());
            try {
                tester.connect(options);
                // Subscribing before the break means every reply published after setUp is
                // captured.
                tester.subscribe("/app/dev1/beat", (topic, message) -> beats.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
                break;
            } catch (MqttException e) {
                tester.close(true);
                if (attempt == 3) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }

        // the host starts the paho service that MqttAndroidClient binds to
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        // Robolectric answers a bindService for this component with the real paho service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        // The device id dev1 in this pref is what ends up in the service's topic and client id, as
        // the subscription check shows.
        PrefUtil.putString(app, "STRING_GUID", "dev1");
        Intent start = new Intent(app, HeartBeatService.class).putExtra("auth", doAuth("dev1"));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, so the service sees the
        // auth extra.
        service = Robolectric.buildService(HeartBeatService.class, start).create().startCommand(0, 1);
        // The tests count from here, so a reconnect shows up as a second entry.
        await(() -> subscriptions.size() == 1);
        // paho releases the connect's wake lock on its own thread after answering the connect; a disconnect
        // before that would release it a second time
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @After
    public void tearDown() throws Exception {
        // The tester disconnects before the service is destroyed and the broker stopped.
        tester.disconnect();
        tester.close();
        service.destroy();
        server.stop();
    }

    /**
     * Makes a blocking call to the backend's auth endpoint and parses the JSON result object into
     * Auth. A second call for the same device leaves the earlier password unusable, which the last
     * test relies on.
     */
    private static Auth doAuth(String deviceId) {
        String credentials = RequestClient.getInstance().create(Api.class).doAuth(deviceId).toBlocking().first().getResultObject();
        return new Gson().fromJson(credentials, Auth.class);
    }


    private void command(String json) throws Exception {
        // QoS 1 and not retained, so each command is delivered once and is not replayed to later
        // subscribers.
        tester.publish("/app/dev1/cmd", json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /**
     * Each call opens its own owner activity. The subscription lasts until that activity is
     * destroyed, which these tests never do.
     */
    private static List<Object> listen(String tag) {
        final List<Object> received = new CopyOnWriteArrayList<>();
        BaseActivity owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
        Tracker.with(owner).tag(tag).bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> event) {
                received.add(event.getData());
            }
        }).subscribe();
        return received;
    }

    @Test
    public void connectsWithTheAuthFromDoAuthAndSubscribesToTheDevicesCommandTopic() {
        assertEquals(Collections.singletonList("dev1 dev1 /app/dev1/cmd"), subscriptions);
        assertTrue(AndMqtt.getInstance().isConnect());
    }

    @Test
    public void answersACommandWithItsIdAndTypeOnTheBeatTopicButNotOneWithoutAnId() throws Exception {
        // The command without an id is sent first. Since one client's QoS 1 messages arrive in
        // order, any reply to it would be beats[0], so checking that the only reply is for id 42
        // shows it was ignored.
        command("{\"type\":\"heartbeat\"}");
        command("{\"id\":\"42\",\"type\":\"heartbeat\"}");
        await(() -> beats.size() == 1);
        assertEquals("{\"id\":\"42\",\"type\":\"heartbeat\"}", beats.get(0));
    }

    @Test
    public void newOrderRaisesTheVoiceBroadcastEvent() throws Exception {
        List<Object> events = listen("event_voice_broadcat");
        // The event type sits under data.type, with no id needed.
        command("{\"data\":{\"type\":\"new_order\"}}");
        await(() -> events.size() == 1);
    }

    @Test
    public void payOrderRaisesTheQrcodePayEventWithItsContentUnlessTheContentIsEmpty() throws Exception {
        List<Object> events = listen("event_qrcode_pay");
        // The empty-content order is sent first, so the exact list [the second content] shows that
        // the empty one raised nothing.
        command("{\"data\":{\"type\":\"pay_order\",\"content\":\"\"}}");
        command("{\"data\":{\"type\":\"pay_order\",\"content\":\"微信收款0.01元\"}}");
        await(() -> events.size() == 1);
        assertEquals(Arrays.<Object>asList("微信收款0.01元"), events);
    }

    @Test
    public void connectsAndSubscribesAgainWhenTheConnectionIsLost() throws Exception {
        // After the broker drops dev1, a second subscription entry means the service reconnected
        // and subscribed again. The heartbeat then proves the new session answers.
        assertTrue(broker.disconnectClient("dev1"));
        await(() -> subscriptions.size() == 2);
        command("{\"id\":\"43\",\"type\":\"heartbeat\"}");
        await(() -> beats.size() == 1);
    }

    @Test
    public void disconnectsWhenDestroyed() throws Exception {
        service.destroy();
        // Polls the broker's connected clients until dev1 is no longer among them.
        await(() -> {
            for (ClientDescriptor client : broker.listConnectedClients()) {
                if (client.getClientID().equals("dev1")) {
                    return false;
                }
            }
            return true;
        });
        assertFalse(AndMqtt.getInstance().isConnect());
    }

    @Test
    public void destroyedWhileTheConnectionIsDownLetsTheClientGo() throws Exception {
        // The service now holds a stale password, so it cannot reconnect after the broker drops
        // it.
        doAuth("dev1"); // the service's password stops working, so it stays down
        assertTrue(broker.disconnectClient("dev1"));
        await(() -> !AndMqtt.getInstance().isConnect());
        service.destroy();
        // Even while down, destroy leaves no service connection bound to MqttService.
        assertEquals(Collections.emptyList(), shadowOf(app).getBoundServiceConnections());
    }
}
