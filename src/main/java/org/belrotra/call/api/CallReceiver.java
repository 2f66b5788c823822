/*
 * Lets the app answer or reject an incoming call, named by its frame, with metadata and
 * asynchronous success and error callbacks; FrameListener reports a call's arrival, its
 * cancellation and its hang-up.
 */
package org.belrotra.call.api;

import org.belrotra.callback.ErrorHandler;
import org.belrotra.callback.ResponseListener;
import org.json.JSONObject;

/**
 * Answers or rejects incoming calls.
 */
public interface CallReceiver {

    void answerCall(Frame frame, JSONObject metadata,
                    ResponseListener<Void> onResponse, ErrorHandler onError);

    void rejectCall(Frame frame, JSONObject metadata,
                    ResponseListener<Void> onResponse, ErrorHandler onError);

    /**
     * Incoming call events.
     */
    interface FrameListener {

        void onCallCanceled(Frame frame);

        void onCallHangUp(Frame frame, JSONObject metadata);

        void onIncomingCall(CallRequest request);
    }
}
