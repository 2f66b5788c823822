package org.belrotra.backend.client;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.belrotra.EventProtos;
import org.belrotra.callback.ErrorHandler;
import org.belrotra.callback.ResponseListener;
import org.belrotra.device.channel.DeviceChannel;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's cloud call API: one in-process replacement of the cloud, no network.
 * It keeps pairing codes, calls and reports, and tells each party of what the other did with an
 * event on the device channel: {@code call} to the callee when a call is placed, {@code answer}
 * and {@code reject} to the caller, {@code cancel} to the callee when the caller hangs up before
 * an answer, and {@code hangup} to the other party otherwise. Responses come at once.
 */
public class CallApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, PendingCall> CALLS = new ConcurrentHashMap<>();
    private static final Map<String, List<EventProtos.Event>> REPORTS = new ConcurrentHashMap<>();

    private final SignalingClient client;

    private CallApi(SignalingClient client) {
        this.client = client;
    }

    public static CallApi getInstance(SignalingClient client) {
        return new CallApi(client);
    }

    static synchronized PairingCode createCode(Account account) {
        CODES.values().removeIf(account.getId()::equals);
        String code;
        do {
            code = String.format("%08d", RANDOM.nextInt(100_000_000));
        } while (CODES.containsKey(code));
        CODES.put(code, account.getId());
        return new PairingCode(code);
    }

    /**
     * Places a call to the device that shows the pairing code; it must be picked up within the
     * ring time. This is the transmitter's side of a call.
     */
    public void placeCall(String code, JSONObject metadata, boolean trickleIce, long ringMillis,
                          ResponseListener<PendingCall> onResponse, ErrorHandler onError) {
        String callee = CODES.get(code);
        if (callee == null) {
            onError.onError(new IllegalArgumentException("Unknown pairing code: " + code));
            return;
        }
        Date date = new Date(System.currentTimeMillis() + ringMillis);
        IceConfig iceConfig = new IceConfig(
                Arrays.asList("stun:localhost:3478", "turn:localhost:3478?transport=udp"),
                date.getTime() / 1000 + ":" + callee, UUID.randomUUID().toString());
        PendingCall call = new PendingCall(UUID.randomUUID().toString(), me(), callee, date,
                UUID.randomUUID().toString(), iceConfig, trickleIce);
        CALLS.put(call.getId(), call);
        notify(callee, "call", call, metadata);
        respond(call, onResponse, onError);
    }

    /**
     * Fails for an unknown call and for one that has ended.
     */
    public void getPendingCall(String id, ResponseListener<PendingCall> onResponse,
                               ErrorHandler onError) {
        PendingCall call = find(id, onError);
        if (call != null) {
            respond(call, onResponse, onError);
        }
    }

    /**
     * Answers a pending call; the response holds the session ID.
     */
    public void answerCall(String id, JSONObject metadata,
                           ResponseListener<AnswerResponse> onResponse, ErrorHandler onError) {
        PendingCall call = find(id, onError);
        if (call != null) {
            call.answered = true;
            notify(call.getCaller(), "answer", call, metadata);
            respond(new AnswerResponse(call.getToken()), onResponse, onError);
        }
    }

    public void rejectCall(String id, JSONObject metadata, ResponseListener<Void> onResponse,
                           ErrorHandler onError) {
        PendingCall call = find(id, onError);
        if (call != null) {
            call.ended = true;
            notify(call.getCaller(), "reject", call, metadata);
            respond(null, onResponse, onError);
        }
    }

    /**
     * Ends a call for both parties; hanging up a call that has already ended changes nothing.
     */
    public void hangUp(String id, JSONObject metadata, ResponseListener<Void> onResponse,
                       ErrorHandler onError) {
        PendingCall call = CALLS.get(id);
        if (call == null) {
            onError.onError(new IllegalArgumentException("Unknown call: " + id));
            return;
        }
        if (!call.ended) {
            call.ended = true;
            boolean byCaller = me().equals(call.getCaller());
            notify(byCaller ? call.getCallee() : call.getCaller(),
                    byCaller && !call.answered ? "cancel" : "hangup", call, metadata);
        }
        respond(null, onResponse, onError);
    }

    public void reportEvent(String sessionId, EventProtos.Event event,
                            ResponseListener<Void> onResponse, ErrorHandler onError) {
        REPORTS.computeIfAbsent(sessionId, s -> Collections.synchronizedList(new ArrayList<>()))
                .add(event);
        respond(null, onResponse, onError);
    }

    /**
     * @return The reports that the cloud received for a session, as its operators read them.
     */
    public static List<EventProtos.Event> getReports(String sessionId) {
        return REPORTS.getOrDefault(sessionId, Collections.emptyList());
    }

    private String me() {
        return client.getCurrentUser().getId();
    }

    private static PendingCall find(String id, ErrorHandler onError) {
        PendingCall call = CALLS.get(id);
        if (call == null || call.ended) {
            onError.onError(new IllegalArgumentException("No pending call: " + id));
            return null;
        }
        return call;
    }

    private void notify(String to, String event, PendingCall call, JSONObject metadata) {
        try {
            DeviceChannel.deliver(me(), to, new JSONObject()
                    .put("event", event)
                    .put("uid", call.getId())
                    .put("caller", call.getCaller())
                    .put("callee", call.getCallee())
                    .put("metadata", metadata));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> void respond(T result, ResponseListener<T> onResponse, ErrorHandler onError) {
        try {
            onResponse.onResponse(result);
        } catch (Exception e) {
            onError.onError(e);
        }
    }
}
