/*
 * Shared base for one call. start creates a Peer room through CallService on the handler thread
 * and arms a timer that ends the call at the pick-up deadline; the session then reacts to room,
 * participant and track events. Only the connection whose id equals remoteId is accepted, and
 * pick-up is reported once both the answered flag and that participant are present. Ending happens
 * in two steps: onHangUp or a participant event records an end reason and closes the room, and
 * stopWithError, run from the room's failure callback, notifies the stop listener, sends the
 * hang-up signal and informs the listener. Every listener call goes through eventDispatcher on the
 * handler.
 */
package org.belrotra.call2;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.CallService;
import org.belrotra.media.AudioTrack2;
import org.belrotra.media.FullTrack;
import org.belrotra.media.GainStream;
import org.belrotra.media.api.LocalMedia;
import org.belrotra.media.api.Session;
import org.belrotra.media.VideoRenderer;
import org.belrotra.signal.AudioPreference;
import org.belrotra.signal.Connection;
import org.belrotra.signal.Marker;
import org.belrotra.signal.Peer;
import org.belrotra.signal.TimedMetrics;
import org.belrotra.signal.VideoMetrics;
import org.belrotra.signal.VideoPreference;
import org.json.JSONObject;
import org.webrtc.ThreadUtils;

public abstract class CallSession {
  private static final String TAG = "CallSession";

  public enum EndReason {
    HANG_UP, ERROR, INACTIVE, CANCELED, TIMEOUT,
    IN_PROGRESS, UNREACHABLE, INCOMPATIBLE
  }

  public interface SessionListener {

    void onPickUp();
    void onRemoteAudio(GainStream audioTrack);
    void onRemoteData(AudioTrack2 dataTrack);
    void onRemoteVideo(VideoRenderer videoTrack);

    void onConnectionChanged(@NonNull org.belrotra.signal.Session state);
    void onLocalAudioStats(@NonNull AudioPreference stats);
    void onLocalVideoStats(@NonNull VideoMetrics metrics);
    void onRemoteAudioStats(@NonNull VideoPreference stats);
    void onRemoteVideoStats(@NonNull TimedMetrics metrics);
    void onTransportStats(@NonNull Marker marker);

    void onHangUp(EndReason reason, String message);
  }

  public interface StopListener {
    void onStopped();
  }

  /**
   * Set once by answer; together with participant, it gates maybePickUp.
   */
  private boolean answered;
  private CallRequest request;
  /**
   * Id of the only connection this session accepts as its participant; CalleeSession passes the
   * caller here.
   */
  private String remoteId;
  /**
   * Date at which the timer armed in startSession ends an unanswered call.
   */
  private Date pickUpDeadline;

  /**
   * At most one remote audio, data and video track is held at a time; later ones are logged and
   * ignored until the held one is removed.
   */
  private GainStream audioTrack;
  private AudioTrack2 dataTrack;
  private VideoRenderer videoTrack;

  private SessionListener listener;
  private CallService signaling;
  /**
   * Reason and message reported when the session stops. It starts as HANG_UP and each setEndReason
   * call overwrites it, so the last one recorded wins.
   */
  private EndReason endReason = EndReason.HANG_UP;
  private String endMessage;
  /**
   * Set by startSession and cleared by onHangUp; isStarted reads it.
   */
  private Peer room;
  private Timer timer;
  private StopListener stopListener;
  /**
   * The accepted remote connection; it is null until that connection joins and null again after it
   * leaves.
   */
  private Connection participant;
  private Peer.PeerListener roomListener = new Peer.PeerListener() {
    @Override
    public void onConnected(Peer peer) {
      Log.d(TAG, "Room connected: " + peer.getId());
    }

    @Override
    public void onFailure(Peer peer, Throwable error) {
      Log.d(TAG, "Room disconnected: " + peer.getId(), error);
      // When an error is given, the stop is reported as ERROR with the error's message; otherwise
      // the reason recorded earlier is used.
      stopWithError(error);
    }

    @Override
    public void onParticipantError(Peer peer, Connection conn,
        Peer.ErrorCode error, String reason) {
      Log.d(TAG, "Participant refused: " + conn.getId() + " => " + error);
      if (remoteId.equals(conn.getId())) {
        // Only ERROR, INCOMPATIBLE and UNREACHABLE change the end reason. Any other code closes
        // the room with the reason already recorded.
        switch (error) {
          case ERROR:
            setEndReason(EndReason.ERROR, reason);
            break;
          case INCOMPATIBLE:
            setEndReason(EndReason.INCOMPATIBLE, reason);
            break;
          case UNREACHABLE:
            setEndReason(EndReason.UNREACHABLE, reason);
            break;
        }
        peer.close();
      } else {
        Log.w(TAG, "Unexpected participant: " + conn.getId());
      }
    }

    @Override
    public void onParticipantJoined(Peer peer, Connection conn) {
      Log.d(TAG, "Participant joined: " + conn.getId());
      String failureMessage;
      if (remoteId.equals(conn.getId())) {
        // A second join of the same id is only logged, so tracks and listeners are attached once.
        if (participant == null) {
          participant = conn;
          // Tracks already present at join are reported before the listeners are added; tracks
          // added later arrive through participantTrackListener.
          for (VideoRenderer videoTrack : participant.getVideoTracks()) {
            onRemoteVideo(videoTrack);
          }
          for (GainStream audioTrack : participant.getAudioTracks()) {
            onRemoteAudio(audioTrack);
          }
          participant.addTrackListener(participantTrackListener);
          participant.addEventListener(participantListener);
          // If the call was answered before the participant joined, pick-up fires here.
          maybePickUp();
          failureMessage = null;
        } else {
          failureMessage = "Participant already joined: "
              + participant.getId();
        }
      } else {
        failureMessage = "Unexpected participant: " + conn.getId();
      }
      if (failureMessage != null) {
        Log.w(TAG, failureMessage);
      }
    }

    @Override
    public void onParticipantLeft(Peer peer, Connection conn) {
      Log.d(TAG, "Participant left: " + conn.getId());
      String failureMessage;
      if (remoteId.equals(conn.getId())) {
        if (participant != null) {
          participant = null;
          // Overwrites any reason recorded earlier, for example TIMEOUT, with HANG_UP, while
          // keeping the stored message.
          setEndReason(EndReason.HANG_UP, endMessage);
          peer.close();
          failureMessage = null;
        } else {
          failureMessage = "Participant not joined.";
        }
      } else {
        failureMessage = "Unexpected participant: " + conn.getId();
      }
      if (failureMessage != null) {
        Log.w(TAG, failureMessage);
      }
    }
  };

  private final Connection.ChannelListener participantTrackListener
      = new Connection.ChannelListener() {

    @Override
    public void onAudioTrackAdded(@NonNull Connection peer,
        @NonNull GainStream audioTrack) {
      Log.d(TAG, "Audio track added: " + audioTrack.getId());
      onRemoteAudio(audioTrack);
    }

    @Override
    public void onDataTrackAdded(@NonNull Connection peer,
        @NonNull AudioTrack2 dataTrack) {
      Log.d(TAG, "Data track added: " + dataTrack.getId());
      // Applies the same single-track rule as onRemoteAudio, to the data track.
      if (CallSession.this.dataTrack != null) {
        Log.w(TAG, "Only one data track was expected.");
      } else {
        CallSession.this.dataTrack = dataTrack;
        eventDispatcher.onRemoteData(CallSession.this.dataTrack);
      }
    }

    @Override
    public void onVideoTrackAdded(@NonNull Connection peer,
        @NonNull VideoRenderer videoTrack) {
      Log.d(TAG, "Video track added: " + videoTrack.getId());
      onRemoteVideo(videoTrack);
    }

    @Override
    public void onAudioTrackRemoved(@NonNull Connection peer,
        @NonNull GainStream audioTrack) {
      Log.d(TAG, "Audio track removed: " + audioTrack.getId());
      // Compared by reference, so only the exact instance that was kept is cleared. The removal is
      // not reported to the listener.
      if (CallSession.this.audioTrack == null ||
          CallSession.this.audioTrack != audioTrack) {
        Log.w(TAG, "Audio track never added.");
      } else {
        CallSession.this.audioTrack = null;
      }
    }

    @Override
    public void onDataTrackRemoved(@NonNull Connection peer,
        @NonNull AudioTrack2 dataTrack) {
      Log.d(TAG, "Data track removed: " + dataTrack.getId());
      if (CallSession.this.dataTrack == null
          || CallSession.this.dataTrack != dataTrack) {
        Log.w(TAG, "Data channel never added.");
      } else {
        CallSession.this.dataTrack = null;
      }
    }

    @Override
    public void onVideoTrackRemoved(@NonNull Connection peer,
        @NonNull VideoRenderer videoTrack) {
      Log.d(TAG, "Video track removed: " + videoTrack.getId());
      if (CallSession.this.videoTrack == null
          || CallSession.this.videoTrack != videoTrack) {
        Log.w(TAG, "Video track never added.");
      } else {
        CallSession.this.videoTrack = null;
      }
    }
  };

  private Connection.Listener participantListener = new Connection.Listener() {

    @Override
    public void onLocalAudioStats(@NonNull Connection peer, @NonNull Session session,
        @NonNull AudioPreference metrics) {
      eventDispatcher.onLocalAudioStats(metrics);
    }

    @Override
    public void onLocalVideoStats(@NonNull Connection peer,
        @NonNull FullTrack videoCapturer,
        @NonNull VideoMetrics metrics) {
      eventDispatcher.onLocalVideoStats(metrics);
    }

    @Override
    public void onSessionChanged(@NonNull Connection peer,
        @NonNull org.belrotra.signal.Session state) {
      eventDispatcher.onConnectionChanged(state);
    }

    @Override
    public void onTransportStats(@NonNull Connection peer,
        @NonNull Marker marker) {
      eventDispatcher.onTransportStats(marker);
    }

    @Override
    public void onRemoteAudioStats(@NonNull Connection peer,
        @NonNull GainStream audioTrack,
        @NonNull VideoPreference metrics) {
      eventDispatcher.onRemoteAudioStats(metrics);
    }

    @Override
    public void onRemoteVideoStats(@NonNull Connection peer,
        @NonNull VideoRenderer videoTrack,
        @NonNull TimedMetrics metrics) {
      eventDispatcher.onRemoteVideoStats(metrics);
    }
  };

  /**
   * Turns session events into listener calls on the handler. Stats and connection changes are
   * posted asynchronously, while track, pick-up and hang-up events wait for the listener to
   * return.
   */
  private SessionListener eventDispatcher = new SessionListener() {
    @Override
    public void onRemoteAudio(GainStream audioTrack) {
      dispatchEvent("onRemoteAudio", false,
          () -> notifyRemoteAudio(audioTrack));
    }

    @Override
    public void onRemoteData(AudioTrack2 dataTrack) {
      dispatchEvent("onRemoteData", false,
          () -> notifyRemoteData(dataTrack));
    }

    @Override
    public void onRemoteVideo(VideoRenderer videoTrack) {
      dispatchEvent("onRemoteVideo", false,
          () -> notifyRemoteVideo(videoTrack));
    }

    @Override
    public void onConnectionChanged(@NonNull org.belrotra.signal.Session state) {
      dispatchEvent("onConnectionChanged", true,
          () -> notifyConnectionChanged(state));
    }

    @Override
    public void onLocalAudioStats(@NonNull AudioPreference metrics) {
      dispatchEvent("onLocalAudioStats", true,
          () -> notifyLocalAudioStats(metrics));
    }

    @Override
    public void onLocalVideoStats(@NonNull VideoMetrics metrics) {
      dispatchEvent("onLocalVideoStats", true,
          () -> notifyLocalVideoStats(metrics));
    }

    @Override
    public void onRemoteAudioStats(@NonNull VideoPreference metrics) {
      dispatchEvent("onRemoteAudioStats", true,
          () -> notifyRemoteAudioStats(metrics));
    }

    @Override
    public void onRemoteVideoStats(@NonNull TimedMetrics metrics) {
      dispatchEvent("onRemoteVideoStats", true,
          () -> notifyRemoteVideoStats(metrics));
    }

    @Override
    public void onTransportStats(@NonNull Marker marker) {
      dispatchEvent("onTransportStats", true,
          () -> notifyTransportStats(marker));
    }

    @Override
    public void onHangUp(EndReason endReason, String endMessage) {
      JSONObject metadata = null;
      try {
        // A plain hang-up sends no metadata; any other reason is sent as {"reason": name}, so
        // TIMEOUT gives {"reason":"TIMEOUT"}. The signal goes out before the listener is notified.
        switch (endReason) {
          case HANG_UP:
            metadata = null;
            break;
          default:
            metadata = new JSONObject();
            metadata.put("reason", endReason.name());
        }
      } catch (Exception e) {
        Log.e(TAG, "Failed to prepare error data.", e);
      }
      signaling.hangUp(request, metadata);
      dispatchEvent("onHangUp", false,
          () -> notifyHangUp(endReason, endMessage));
    }

    @Override
    public void onPickUp() {
      dispatchEvent("onPickUp", false,
          () -> notifyPickUp());
    }

    private void notifyRemoteAudio(@NonNull GainStream audioTrack) {
      listener.onRemoteAudio(audioTrack);
    }

    private void notifyRemoteData(@NonNull AudioTrack2 dataTrack) {
      listener.onRemoteData(dataTrack);
    }

    private void notifyRemoteVideo(@NonNull VideoRenderer videoTrack) {
      listener.onRemoteVideo(videoTrack);
    }

    private void notifyConnectionChanged(@NonNull org.belrotra.signal.Session state) {
      listener.onConnectionChanged(state);
    }

    private void notifyLocalAudioStats(@NonNull AudioPreference metrics) {
      listener.onLocalAudioStats(metrics);
    }

    private void notifyLocalVideoStats(@NonNull VideoMetrics metrics) {
      listener.onLocalVideoStats(metrics);
    }

    private void notifyRemoteAudioStats(@NonNull VideoPreference metrics) {
      listener.onRemoteAudioStats(metrics);
    }

    private void notifyRemoteVideoStats(@NonNull TimedMetrics metrics) {
      listener.onRemoteVideoStats(metrics);
    }

    private void notifyTransportStats(@NonNull Marker marker) {
      listener.onTransportStats(marker);
    }

    private void notifyHangUp(EndReason endReason, String endMessage) {
      listener.onHangUp(endReason, endMessage);
    }

    private void notifyPickUp() {
      listener.onPickUp();
    }
  };

  /**
   * Thread on which session state is read and changed; CalleeSession posts its work to it.
   */
  protected Handler handler;

  public CallSession(Handler handler,
      CallRequest request, String remoteId, Date pickUpDeadline,
      StopListener stopListener) {
    this.handler = handler;
    this.request = request;
    this.remoteId = remoteId;
    this.pickUpDeadline = pickUpDeadline;
    this.stopListener = stopListener;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public String getSessionId() {
    return request.getToken();
  }

  public void start(CallService signaling, LocalMedia localMedia,
      Peer.PeerConfigBuilder peerConfigBuilder, SessionListener listener) {
    // Blocks until startSession has run on the handler thread.
    ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
      startSession(listener, signaling, peerConfigBuilder, localMedia);
    });
  }

  /**
   * Does nothing before start, or after an earlier call has cleared room. Otherwise it records the
   * reason, which stopWithError reports if the room's failure callback runs, and closes the room.
   */
  void onHangUp(EndReason reason, String message) {
    if (room == null) {
      Log.w(TAG, "Not started");
      return;
    }
    setEndReason(reason, message);
    Log.d(TAG, "Disconnecting room...");
    room.close();
    room = null;
  }

  boolean isAnswered() {
    return answered;
  }

  boolean isStarted() {
    return room != null;
  }

  /**
   * Marks the local side as answered, once only; pick-up also needs the participant to have
   * joined.
   */
  void answer() {
    if (answered) {
      Log.w(TAG, "Already answered");
      return;
    }
    answered = true;
    maybePickUp();
  }

  // Async events are posted to the handler; the others run on it and wait.
  private void dispatchEvent(String eventName, boolean async,
      Runnable task) {
    try {
      if (!async) {
        Log.d(TAG, "Dispatching event: " + eventName);
        ThreadUtils.invokeAtFrontUninterruptibly(handler, task);
      } else {
        handler.post(task);
      }
    } catch (Exception e) {
      Log.e(TAG, "Callback failed to handle event.", e);
    }
  }

  /**
   * Order matters here. The timer is cancelled first so that no new timeout is posted after the
   * stop. A given error overrides the recorded reason. The stop listener then runs before the
   * hang-up is signalled and dispatched.
   */
  private void stopWithError(Throwable error) {
    if (timer != null) {
      Log.d(TAG, "Canceling timer...");
      timer.cancel();
      timer = null;
    }
    Log.d(TAG, "Firing hang up...");
    if (error != null) {
      setEndReason(EndReason.ERROR, error.getMessage());
    }
    stopListener.onStopped();
    eventDispatcher.onHangUp(endReason, endMessage);
  }

  /**
   * Keeps and reports the first remote audio track; while one is held, any others are only logged.
   */
  private void onRemoteAudio(GainStream audioTrack) {
    if (this.audioTrack != null) {
      Log.w(TAG, "Only one audio track was expected.");
    } else {
      this.audioTrack = audioTrack;
      eventDispatcher.onRemoteAudio(this.audioTrack);
    }
  }

  private void onRemoteVideo(VideoRenderer videoTrack) {
    if (this.videoTrack != null) {
      Log.w(TAG, "Only one video track was expected.");
    } else {
      this.videoTrack = videoTrack;
      eventDispatcher.onRemoteVideo(this.videoTrack);
    }
  }

  private void startSession(SessionListener listener, CallService signaling,
      Peer.PeerConfigBuilder peerConfigBuilder, LocalMedia localMedia) {
    // A second start is ignored, so the listener, signaling and timer are set only once.
    if (room != null) {
      Log.w(TAG, "Already started");
      return;
    }
    this.listener = listener;
    Log.d(TAG, "Starting session: " + getSessionId());
    this.signaling = signaling;
    // Ends the session if the call is not picked up by the given date.
    timer = new Timer();
    // The task fires on the Timer's own thread and hops to the handler before touching state.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        handler.post(() -> timedOut());
      }

      private void timedOut() {
        Log.d(TAG, "Stopping due to timed out: "
            + pickUpDeadline.getTime());
        onHangUp(EndReason.TIMEOUT, null);
      }
    }, pickUpDeadline);
    // ICE servers and the trickle setting are taken from the call request before the room is
    // created.
    peerConfigBuilder
        .addIceServer(request.getIceServers())
        .setTrickleIce(request.isTrickleIce());
    // Once room is set, isStarted returns true, which CallManager checks right after its
    // incoming-call notification.
    room = signaling.createCall(localMedia, request, peerConfigBuilder, roomListener);
  }

  private void setEndReason(EndReason endReason, String endMessage) {
    this.endReason = endReason;
    this.endMessage = endMessage;
  }

  private void maybePickUp() {
    // This point is reached once in either order, answer then join or join then answer. It needs
    // start to have run, because the timer it cancels is created there.
    if (answered && participant != null) {
      Log.d(TAG, "Picked-up: " + getSessionId());
      timer.cancel();
      timer = null;
      eventDispatcher.onPickUp();
    }
  }
}
