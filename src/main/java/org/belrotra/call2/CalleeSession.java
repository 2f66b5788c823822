/*
 * Callee side of a call, whose remote id is the request's caller. The public answer, reject and
 * hangUp calls post their work to the handler thread. Answering sends the answer signal and marks
 * the session answered only when that succeeds, which may trigger pick-up; a failed answer ends
 * the call with ERROR. Rejecting and hanging up close the room at once, without waiting for the
 * reject acknowledgement.
 */
package org.belrotra.call2;

import android.os.Handler;
import android.util.Log;

import java.util.Date;

import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.CallReceiver;
import org.json.JSONObject;

public class CalleeSession extends CallSession {
  private static final String TAG = "CalleeSession";

  private CallRequest request;
  private CallReceiver signaling;

  public CalleeSession(Handler handler, CallReceiver signaling,
      CallRequest request, Date pickUpDeadline, StopListener stopListener) {
    super(handler, request, request.getCaller(), pickUpDeadline, stopListener);
    this.signaling = signaling;
    this.request = request;
  }

  public void answer(JSONObject metadata) {
    handler.post(() -> answerCall(metadata));
  }

  public void reject(JSONObject metadata) {
    handler.post(() -> rejectCall(metadata));
  }

  public void hangUp() {
    Log.d(TAG, "Hanging up: " + getSessionId());
    handler.post(() -> rejectIfUnanswered());
  }

  private void rejectCall(JSONObject metadata) {
    // An answer still awaiting its result has not yet set the answered flag, so a reject posted in
    // that window still goes ahead.
    if (isAnswered()) {
      Log.w(TAG, "Already answered.");
      return;
    }
    signaling.rejectCall(request, metadata,
        (Void v) -> onRejectSucceeded(v),
        (Throwable error) -> onRejectFailed(error));
    onHangUp(EndReason.HANG_UP, null);
  }

  private void answerCall(JSONObject metadata) {
    if (isAnswered()) {
      Log.w(TAG, "Already answered.");
      return;
    }
    signaling.answerCall(request, metadata,
        (Void v) -> onAnswerSucceeded(v),
        (Throwable error) -> onAnswerFailed(error));
  }

  private void onAnswerFailed(Throwable error) {
    Log.e(TAG, "Failed to answer call: " + request.getId(), error);
    // Ends the call with ERROR and the failure's message.
    onHangUp(CallSession.EndReason.ERROR, error.getMessage());
  }

  private void onAnswerSucceeded(Void v) {
    Log.d(TAG, "Call answered: " + request.getId());
    // Only at this point does the session count as answered.
    answer();
  }

  private void rejectIfUnanswered() {
    // An answered call is only closed; an unanswered one is first rejected through signaling and
    // then closed.
    if (!isAnswered()) {
      Log.d(TAG, "Rejecting call due to not answered.");
      signaling.rejectCall(request, null,
          (Void v) -> onRejectAcknowledged(v),
          (Throwable error) -> onRejectError(error));
    }
    onHangUp(CallSession.EndReason.HANG_UP, null);
  }

  private void onRejectSucceeded(Void v) {
    Log.d(TAG, "Call rejected: " + request.getId());
  }

  private static void onRejectAcknowledged(Void v) {
    Log.d(TAG, "Call rejected.");
  }

  private void onRejectError(Throwable error) {
    Log.e(TAG, "Failed to reject call: " + request.getId(), error);
  }

  private void onRejectFailed(Throwable error) {
    Log.e(TAG, "Failed to reject call: " + request.getId(), error);
  }
}
