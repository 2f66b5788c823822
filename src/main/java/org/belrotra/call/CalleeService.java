/*
 * Receives call events from a device channel, turns them into call frames and hands them to a
 * FrameListener on the handler's thread, and answers or rejects calls through the call API.
 * subscribe registers this service for the "call", "cancel" and "hangup" events, and onEvent
 * parses each event body. A "call" event first fetches the pending call asynchronously and only
 * then builds an IncomingCall; cancel and hang-up frames are built directly from the body. Every
 * listener callback goes through dispatcher, which posts it to the handler and logs any exception
 * the listener throws.
 */
package org.belrotra.call;

import android.os.Handler;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.belrotra.backend.client.AnswerResponse;
import org.belrotra.backend.client.PendingCall;
import org.belrotra.backend.client.SignalingClient;
import org.belrotra.call.api.CallReceiver;
import org.belrotra.call.api.CallReceiver.FrameListener;
import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.Frame;
import org.belrotra.callback.ErrorHandler;
import org.belrotra.callback.ResponseListener;
import org.belrotra.device.channel.ChannelEvents;
import org.belrotra.device.channel.DeviceChannel;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service handling incoming calls for the callee.
 */
public class CalleeService extends CallServiceBase implements CallReceiver, ChannelEvents.Listener {

    private static final String TAG = "CalleeService";

    /**
     * Set once by the constructor and only invoked through dispatcher, so listener code always
     * runs on the handler's thread.
     */
    private FrameListener listener;

    /**
     * Forwards events to {@link #listener} on the handler thread.
     */
    private FrameListener dispatcher = new FrameListener() {
        @Override
        public void onCallCanceled(Frame frame) {
            post("onCallCanceled", () -> CalleeService.this.listener.onCallCanceled(frame));
        }

        @Override
        public void onCallHangUp(Frame frame, JSONObject metadata) {
            post("onCallHangUp", () -> CalleeService.this.listener.onCallHangUp(frame, metadata));
        }

        @Override
        public void onIncomingCall(CallRequest request) {
            post("onIncomingCall", () -> CalleeService.this.listener.onIncomingCall(request));
        }

        // The task is queued on the handler instead of running on the thread that delivered the
        // channel event.
        private void post(String eventName, Task task) {
            handler.post(() -> dispatch(eventName, task));
        }

        // Catching Exception here stops a failing listener callback from escaping into the
        // handler's message loop; the failure is only logged and the event is dropped.
        private static void dispatch(String eventName, Task task) {
            try {
                Log.d(TAG, "Dispatching event: " + eventName);
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "Callback failed to handle event: " + eventName, e);
            }
        }

    };

    /**
     * Constructor.
     *
     * @param handler Handler instance.
     * @param client SignalingClient instance.
     * @param listener FrameListener instance.
     */
    public CalleeService(Handler handler, SignalingClient client, FrameListener listener) {
        super(handler, client);
        this.listener = listener;
    }

    @Override
    public void answerCall(Frame frame, JSONObject metadata,
                           ResponseListener<Void> onResponse, ErrorHandler onError) {
        Log.d(TAG, "Answering call: " + frame.getId());
        // The API replies with an AnswerResponse, but logAnswer only logs its session id and gives
        // the caller's listener null, so callers see a Void result; onError is passed through
        // unchanged.
        getApi().answerCall(frame.getId(), metadata,
                response -> logAnswer(frame, onResponse, response),
                onError);
    }

    @Override
    public void rejectCall(Frame frame, JSONObject metadata,
                           ResponseListener<Void> onResponse, ErrorHandler onError) {
        Log.d(TAG, "Rejecting call: " + frame.getId());
        getApi().rejectCall(frame.getId(), metadata,
                response -> logRejection(frame, onResponse, response),
                onError);
    }

    public void subscribe(DeviceChannel deviceChannel) {
        Log.w(TAG, "Subscribing...");
        // Only these three event names reach onEvent; any other name falls into its last branch
        // and is only logged.
        deviceChannel.subscribe(this, "call", "cancel", "hangup");
    }

    public void unsubscribe(DeviceChannel deviceChannel) {
        Log.w(TAG, "Unsubscribing...");
        deviceChannel.unsubscribe(this);
    }

    @Override
    public void onEvent(String channel, long timestamp, String eventName, JSONObject body, boolean synced) throws JSONException {
        // The event body lacks the date, token and ICE settings, so they come from the pending
        // call record; if that lookup fails, logPendingFailure only logs and no incoming call is
        // dispatched.
        if ("call".equals(eventName)) {
            // getString throws JSONException when "uid" or "caller" is missing, and onEvent lets
            // it propagate to the channel.
            String frameId = body.getString("uid");
            String caller = body.getString("caller");
            // The callee is always the signed-in user, never a value taken from the event body.
            String callee = this.client.getCurrentUser().getId();
            JSONObject metadata = body.optJSONObject("metadata");
            getApi().getPendingCall(frameId, pending -> {
                dispatchIncomingCall(frameId, caller, callee, metadata, pending);
            }, CalleeService::logPendingFailure);
        } else if ("cancel".equals(eventName)) {
            String frameId = body.getString("uid");
            String caller = body.getString("caller");
            String callee = this.client.getCurrentUser().getId();
            JSONObject metadata = body.optJSONObject("metadata");
            CallInfo call = new CallInfo(frameId, caller, callee, metadata);
            Log.d(TAG, "Dispatching canceled call " + call.getId() + " from " + call.getCaller());
            this.dispatcher.onCallCanceled(call);
        } else if ("hangup".equals(eventName)) {
            // On hang-up the caller is optional: an event without one is dropped silently, and the
            // uid is read with optString so that a missing uid does not throw.
            String caller = body.optString("caller", null);
            if (caller != null) {
                String callee = this.client.getCurrentUser().getId();
                JSONObject metadata = body.optJSONObject("metadata");
                CallInfo call = new CallInfo(body.optString("uid"), caller, callee, metadata);
                Log.d(TAG, "Dispatching hang up call " + call.getId() + " from " + call.getCaller());
                // The same metadata object is carried inside the frame and also passed as a
                // separate argument.
                this.dispatcher.onCallHangUp(call, metadata);
            }
        } else {
            Log.d(TAG, "Unknown event: " + eventName);
        }
    }

    private void dispatchIncomingCall(String frameId, String caller, String callee, JSONObject metadata, PendingCall pending) {
        IncomingCall call = new IncomingCall(frameId, caller, callee, metadata, pending.getDate(),
                pending.getToken(), pending.getIceConfig(), pending.isTrickleIce());
        Log.d(TAG, "Dispatching incoming call " + call.getId() + " from " + call.getCaller());
        this.dispatcher.onIncomingCall(call);
    }

    private static void logPendingFailure(Throwable cause) {
        Log.e(TAG, "Failed to get pending call.", cause);
    }

    private static void logRejection(Frame frame,
                                     ResponseListener<Void> listener, Void response) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Log.d(TAG, "Call '" + frame.getId() + "' rejected.");
        listener.onResponse(response);
    }

    /**
     * Only the session id from the response is logged; it is not forwarded to the caller's
     * listener.
     */
    private static void logAnswer(Frame frame, ResponseListener<Void> listener, AnswerResponse response) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Log.d(TAG, "Call '" + frame.getId() + "' answered with session: " + response.getSessionId());
        listener.onResponse(null);
    }

    /**
     * A no-argument callback that dispatcher runs inside its try/catch on the handler thread.
     */
    private interface Task {
        void run();
    }

}
