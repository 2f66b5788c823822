/*
 * Plays the caller against the in-process CallApi. Its DeviceChannel uses the client's user ID as
 * the device ID, which is where CallApi.notify sends answer, reject and hangup events. The
 * constructor subscribes to those events before anything else runs. call() must come before
 * connect() or hangUp(), because both of those read the PendingCall that call() stores.
 */
package org.belrotra.call;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.belrotra.backend.client.CallApi;
import org.belrotra.backend.client.PendingCall;
import org.belrotra.backend.client.SignalingClient;
import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.signal.Signaling;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the transmitter's side of a call through the cloud stand-in and a SignalChannel; records
 * what the cloud and the receiver's peer tell it.
 */
public class Transmitter {

    public final SignalingClient client = new SignalingClient();
    public final List<String> heard = new ArrayList<>();
    public PendingCall call;
    /**
     * CallApi addresses events by account ID, so using that ID as the device ID routes the cloud's
     * events for this caller here.
     */
    private final DeviceChannel channel =
            new DeviceChannel(RuntimeEnvironment.getApplication(), client.getCurrentUser().getId());

    public Transmitter() {
        channel.connect(null);
        // Builds entries like "reject IN_PROGRESS". When metadata was null, org.json's put drops
        // the key, which leaves a bare "answer " or "hangup " with a trailing space.
        channel.subscribe((from, time, name, body, synced) -> heard.add(name + " "
                + (body.has("metadata") ? body.getJSONObject("metadata").optString("reason") : "")),
                "answer", "reject", "hangup");
        // Draining the looper here makes the subscription live before any call is placed.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void call(String code, boolean trickleIce, long ringMillis) {
        // The callback fills call synchronously; for an unknown code onError fires instead and
        // call stays null.
        CallApi.getInstance(client).placeCall(code, null, trickleIce, ringMillis,
                pending -> call = pending, Throwable::printStackTrace);
        idle();
    }

    /**
     * Sends the offer and a loopback candidate to the callee, and takes its answer.
     */
    public void connect(String callee) throws Exception {
        // The session is the call token, the same value answerCall returns to the callee as its
        // session ID, so both sides join one session.
        SignalChannel signaling = new SignalChannel(new Handler(Looper.getMainLooper()), call.getToken(), channel);
        signaling.attachListener(new Signaling.Listener() {
            public void onStarted() {
            }

            public void onStopped() {
            }

            public void onError(Throwable error) {
            }

            public void onSignal(String from, JSONObject payload, boolean synced) {
                heard.add("signal " + payload.optString("type"));
            }
        });
        signaling.start();
        idle();
        // Idling after the offer and again after the candidate lets the receiver handle them in
        // that order.
        signaling.send(callee, CallPeerTest.offer(CallPeerTest.OFFER));
        idle();
        signaling.send(callee, CallPeerTest.candidate());
        idle();
    }

    public void hangUp(String reason) throws Exception {
        // A reason travels as metadata {"reason": ...} to the other party; null sends no metadata
        // at all.
        CallApi.getInstance(client).hangUp(call.getId(),
                reason != null ? new JSONObject().put("reason", reason) : null,
                v -> { }, Throwable::printStackTrace);
        idle();
    }
}
