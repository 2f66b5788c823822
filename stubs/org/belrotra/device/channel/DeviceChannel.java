package org.belrotra.device.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrotra.callback.ErrorHandler;
import org.belrotra.callback.ResponseListener;
import org.belrotra.util.Network;
import org.json.JSONObject;

/**
 * Stand-in for the maker's device channel, part of the in-process cloud stand-in: no network.
 * Each device connects one channel while it has a network connection; events go between the
 * channels connected in this process. {@code send} goes to one device, {@code publish} to every
 * other device, and a listener gets an event only if it subscribed to the event's {@code event}
 * name, with the sending device's ID as the {@code channel} argument.
 */
public class DeviceChannel {

    private static final String TAG = "DeviceChannel";
    private static final List<DeviceChannel> CONNECTED = new CopyOnWriteArrayList<>();

    /**
     * Told when the channel connects or disconnects, on the main thread.
     */
    public interface StateListener {

        void onConnected();

        void onDisconnected();
    }

    private final Context context;
    private final String deviceId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ChannelEvents.Listener, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private StateListener stateListener;
    private boolean wanted;
    private volatile boolean ready;

    private final BroadcastReceiver connectivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public DeviceChannel(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    /**
     * Connects now, or once the network is back; the listener hears each change.
     */
    public void connect(StateListener listener) {
        stateListener = listener;
        if (!wanted) {
            wanted = true;
            context.registerReceiver(
                    connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        handler.post(this::update);
    }

    /**
     * Disconnects; the listener is not told.
     */
    public void disconnect() {
        stateListener = null;
        if (wanted) {
            wanted = false;
            context.unregisterReceiver(connectivity);
        }
        update();
    }

    public boolean isReady() {
        return ready;
    }

    public void subscribe(ChannelEvents.Listener listener, String... events) {
        subscriptions.computeIfAbsent(listener, l -> new HashSet<>()).addAll(Arrays.asList(events));
    }

    public void unsubscribe(ChannelEvents.Listener listener) {
        subscriptions.remove(listener);
    }

    /**
     * Sends the event to one device; the response tells whether a listener of it got the event.
     */
    public void send(String deviceId, JSONObject event,
                     ResponseListener<Boolean> onResponse, ErrorHandler onError) {
        if (!ready) {
            onError.onError(new IllegalStateException("Device channel is not connected"));
            return;
        }
        respond(deliver(this.deviceId, deviceId, event) > 0, onResponse, onError);
    }

    /**
     * Publishes the event under a topic to every other device; the response is the number of
     * devices with a listener that got it.
     */
    public void publish(String topic, JSONObject event,
                        ResponseListener<Integer> onResponse, ErrorHandler onError) {
        if (!ready) {
            onError.onError(new IllegalStateException("Device channel is not connected"));
            return;
        }
        Log.d(TAG, "Publishing on " + topic);
        respond(deliver(deviceId, null, event), onResponse, onError);
    }

    /**
     * Delivers an event from a device (or from the cloud on its behalf) to one connected device,
     * or with no target to every other one.
     *
     * @return The number of devices with a listener that got the event.
     */
    public static int deliver(String from, String to, JSONObject event) {
        String name = event.optString("event");
        Set<String> receivers = new HashSet<>();
        for (DeviceChannel channel : CONNECTED) {
            boolean target = to != null ? channel.deviceId.equals(to) : !channel.deviceId.equals(from);
            if (!target) {
                continue;
            }
            for (Map.Entry<ChannelEvents.Listener, Set<String>> entry : channel.subscriptions.entrySet()) {
                if (entry.getValue().contains(name)) {
                    receivers.add(channel.deviceId);
                    try {
                        entry.getKey().onEvent(from, System.currentTimeMillis(), name, event, false);
                    } catch (Exception e) {
                        Log.e(TAG, "Listener failed on event " + name, e);
                    }
                }
            }
        }
        return receivers.size();
    }

    private static <T> void respond(T result, ResponseListener<T> onResponse, ErrorHandler onError) {
        try {
            onResponse.onResponse(result);
        } catch (Exception e) {
            onError.onError(e);
        }
    }

    private void update() {
        boolean up = wanted && Network.isConnected(context);
        if (up == ready) {
            return;
        }
        ready = up;
        if (up) {
            CONNECTED.add(this);
        } else {
            CONNECTED.remove(this);
        }
        Log.d(TAG, deviceId + (up ? " connected" : " disconnected"));
        if (stateListener != null) {
            if (up) {
                stateListener.onConnected();
            } else {
                stateListener.onDisconnected();
            }
        }
    }
}
