/*
 * Tracks incoming calls on the callee side. Frames from the CallReceiver arrive through the
 * FrameListener methods, and each new request becomes a CalleeSession. Hang-up and cancel frames
 * are routed to the session found by call id. Two maps index the live sessions by call id and by
 * caller, and each session's stop callback removes both entries. Application notifications pass
 * through sessionListener, which runs them on the handler thread and waits for them. A session is
 * tracked only if the application has started it by the time its incoming-call notification
 * returns.
 */
package org.belrotra.call2;

import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.Frame;
import org.belrotra.call.api.CallReceiver;
import org.json.JSONObject;
import org.webrtc.ThreadUtils;

public class CallManager implements CallReceiver.FrameListener {

  private static final String TAG = "Callee";

  public interface CallEvents {
    void onIncomingCall(CalleeSession callSession);
    void onCallHangUp(CalleeSession callSession, CallSession.EndReason reason);
  }

  private CallEvents callEvents;
  private Handler handler;
  private CallReceiver signaling;
  /**
   * Keyed by call id and filled only for sessions that were started; removeSession clears it.
   * TreeMap with natural ordering throws NullPointerException on a null key, so a request with a
   * null id fails on lookup.
   */
  private Map<String, CalleeSession> incomingCalls = new TreeMap<>();
  /**
   * Holds the same sessions keyed by caller, so a second call from someone who already has a
   * session can be refused.
   */
  private Map<String, CalleeSession> callsByCaller = new TreeMap<>();
  /**
   * Wraps the application's CallEvents so that each notification runs on the handler thread
   * through dispatchEvent.
   */
  private CallEvents sessionListener = new CallEvents() {
    @Override
    public void onIncomingCall(CalleeSession session) {
      dispatchEvent("onIncomingCall", () -> notifyIncomingCall(session));
    }

    @Override
    public void onCallHangUp(CalleeSession session, CallSession.EndReason reason) {
      dispatchEvent("onCallHangUp", () -> notifyCallHangUp(session, reason));
    }

    private void notifyIncomingCall(CalleeSession session) {
      callEvents.onIncomingCall(session);
    }

    private void notifyCallHangUp(CalleeSession session, CallSession.EndReason reason) {
      callEvents.onCallHangUp(session, reason);
    }
  };

  public CallManager(Handler handler, CallReceiver signaling, CallEvents callEvents) {
    this.handler = handler;
    this.signaling = signaling;
    this.callEvents = callEvents;
  }

  @Override
  public void onIncomingCall(CallRequest callRequest) {
    Log.d(TAG, "Incoming call: " + callRequest.getId());
    // There are three outcomes. A repeated id is ignored, and a new id from a caller who already
    // has a session is rejected with reason IN_PROGRESS. Otherwise a session is created. Example:
    // caller A is on call 1 and sends call 2, so call 2 is rejected with metadata
    // {"reason":"IN_PROGRESS"}.
    CalleeSession existing = incomingCalls.get(callRequest.getId());
    if (existing == null) {
      if (callsByCaller.containsKey(callRequest.getCaller())) {
        Log.w(TAG, "Call from the same caller: " + callRequest.getCaller());
        JSONObject metadata = new JSONObject();
        try {
          metadata.put("reason", CallSession.EndReason.IN_PROGRESS.name());
        } catch (Exception e) {
          Log.e(TAG, "Failed to create metadata.", e);
        }
        signaling.rejectCall(callRequest, metadata,
            CallManager::onSuccess, e -> onRejectFailed(callRequest, e));
      } else {
        createSession(callRequest);
      }
    } else {
      Log.w(TAG, "Incoming call exists: " + callRequest.getId());
    }
  }

  @Override
  public void onCallHangUp(Frame frame, JSONObject metadata) {
    Log.d(TAG, "Call hang up: " + frame.getId());
    CalleeSession session = incomingCalls.get(frame.getId());
    if (session != null) {
      // The reason defaults to HANG_UP and is replaced by the metadata's "reason" value when that
      // names an EndReason. An unknown name makes valueOf throw, which is logged and leaves
      // HANG_UP. Example: {"reason":"TIMEOUT"} reports TIMEOUT to the application.
      CallSession.EndReason reason = CallSession.EndReason.HANG_UP;
      if (metadata != null) {
        try {
          String error = metadata.optString("reason", null);
          if (error != null) {
            reason = CallSession.EndReason.valueOf(error);
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to process error data: "
              + metadata, e);
        }
      }
      sessionListener.onCallHangUp(session, reason);
      // The application receives the parsed reason above, but the session itself is closed with
      // HANG_UP, and that is the reason it records.
      session.onHangUp(CallSession.EndReason.HANG_UP, null);
    } else {
      Log.d(TAG, "Hang up call not found: " + frame.getId());
    }
  }

  @Override
  public void onCallCanceled(Frame frame) {
    Log.d(TAG, "Call canceled: " + frame.getId());
    CalleeSession session = incomingCalls.get(frame.getId());
    if (session != null) {
      // Closes the room with CANCELED; no CallEvents notification is sent from here.
      session.onHangUp(CallSession.EndReason.CANCELED, null);
    } else {
      Log.d(TAG, "Canceled call not found: " + frame.getId());
    }
  }

  private static void onRejectFailed(CallRequest callRequest, Throwable e) {
    Log.e(TAG, "Failed to reject call: " + callRequest.getId(), e);
  }

  private static void onSuccess(Void ignore) {
  }

  private void createSession(CallRequest callRequest) {
    // The pick-up deadline is the request's date, and the stop callback removes this call from
    // both maps.
    CalleeSession session = new CalleeSession(handler,
        signaling, callRequest, callRequest.getDate(),
        () -> removeSession(callRequest));
    // Runs synchronously on the handler. The session is stored only if start has taken effect
    // before this returns; otherwise it is logged and left untracked.
    sessionListener.onIncomingCall(session);
    if (session.isStarted()) {
      incomingCalls.put(callRequest.getId(), session);
      callsByCaller.put(callRequest.getCaller(), session);
    } else {
      Log.w(TAG, "Incoming session was not started.");
    }
  }

  private void removeSession(CallRequest callRequest) {
    incomingCalls.remove(callRequest.getId());
    callsByCaller.remove(callRequest.getCaller());
  }

  /**
   * Blocks the calling thread until the task has run on the handler's thread. An exception thrown
   * by the application callback is logged and not passed back to the signaling caller.
   */
  private void dispatchEvent(String eventName, Runnable task) {
    try {
      Log.d(TAG, "Dispatching event: " + eventName);
      ThreadUtils.invokeAtFrontUninterruptibly(handler, task);
    } catch (Exception e) {
      Log.e(TAG, "Callback failed to handle event.", e);
    }
  }
}
