package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android support library's LocalBroadcastManager (android.support.v4, served only as an AAR),
 * which the paho Android service (MqttService, MqttAndroidClient) calls to hand its results inside the app. Only the
 * members that jar calls: a broadcast goes to each receiver registered here whose IntentFilter matches it, on the
 * main thread; nothing leaves the process.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.put(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /** Returns whether any receiver matched. A receiver unregistered before the delivery runs gets nothing. */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    matched.add(entry.getKey());
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    synchronized (receivers) {
                        if (!receivers.containsKey(receiver)) {
                            continue;
                        }
                    }
                    receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }
}
