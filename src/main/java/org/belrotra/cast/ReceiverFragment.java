/*
 * Runs the receiving side of a screen share: the fragment waits for an incoming call, shows a
 * pairing code as text and a QR image while idle, and renders the remote video full screen once a
 * call is answered. In onCreate, signalling frames from calleeService pass through a forwarding
 * listener into callManager, whose callListener accepts or rejects each incoming session. An
 * accepted session then reports its media, stats and hang-up through eventListener. The fields
 * call, videoTrack, resumed and lanPromptShown are shared by these callbacks and the lifecycle
 * methods. updateUi rebuilds the screen from call, channel readiness and connectivity whenever any
 * of these changes.
 */
package org.belrotra.cast;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.screenshare.receiver.R;

import net.glxn.qrgen.android.QRCode;

import org.belrotra.call2.CalleeSession;
import org.belrotra.call2.CallManager;
import org.belrotra.call2.CallSession;
import org.belrotra.cast.dialog.DialogBuilder;
import org.belrotra.cast.util.TextFormat;
import org.belrotra.media.peer.PeerFactory;
import org.belrotra.media.AudioProcessingOptions;
import org.belrotra.media.AudioTrack2;
import org.belrotra.media.track.AudioTrackConfig;
import org.belrotra.media.GainStream;
import org.belrotra.media.StatusListener;
import org.belrotra.media.VideoRenderer;
import org.belrotra.util.Network;
import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.Frame;
import org.belrotra.call.api.CallReceiver;
import org.belrotra.call.CalleeService;
import org.belrotra.call.CloudCallService;
import org.belrotra.signal.AudioPreference;
import org.belrotra.signal.Marker;
import org.belrotra.signal.Peer;
import org.belrotra.signal.Session;
import org.belrotra.signal.TimedMetrics;
import org.belrotra.signal.VideoMetrics;
import org.belrotra.signal.VideoPreference;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class ReceiverFragment extends AudioFocusFragment {
  private static final String LOG_TAG = "ReceiverFragment";
  /**
   * Request code given to the hint dialog; onActivityResult handles only results carrying this
   * code and passes every other code to the superclass.
   */
  private static final int REQUEST_CODE_RECEIVER_HINT = 5003;

  /**
   * Counts taps on the QR image; countDebugTap resets it to zero each time the threshold is
   * reached.
   */
  private int debugTapCount = 0;
  private PowerManager powerManager;
  private KeyguardManager keyguardManager;
  private ImmersiveModeHandler controls;
  /**
   * True between onStart and onStop; while false, incoming calls are rejected as INACTIVE and the
   * LAN prompt is suppressed.
   */
  private boolean resumed;
  /**
   * Keeps the LAN prompt to once per call; onIncomingCall clears it when a call is accepted, and
   * onConnectionChanged sets it after showing the prompt.
   */
  private boolean lanPromptShown;
  private View hud;
  private TextView connStats;
  private TextView videoStats;
  private TextView audioStats;
  private ImageView qrCode;
  private ProgressBar statusProgress;
  private TextView status;
  private ImageButton stopButton;
  private CheckBox autoStart;
  private SurfaceViewRenderer videoView;

  private PeerFactory peerFactory;
  private CloudCallService callService;
  private CalleeService calleeService;
  private CallManager callManager;
  /**
   * The one active session, or null when idle; it is set when a call is accepted and cleared in
   * onHangUp, and updateUi chooses between the video layout and the pairing-code layout by it.
   */
  private CalleeSession call;
  /**
   * Kept so onStart and onStop can attach and detach the video view as a sink while the call
   * outlives a stop/start cycle.
   */
  private VideoRenderer videoTrack; // Remote video.

  private void countDebugTap(View v) {
    Context context = getContext();
    if (context == null) return;
    ++debugTapCount;
    // The seventh tap toggles the mode and resets the counter, so taps eight to fourteen are
    // needed to toggle it back.
    if (debugTapCount >= 7 /*number of taps to toggle debug mode*/) {
      debugTapCount = 0;
      boolean debug = Settings.toggleDebugMode(context);
      Toast.makeText(context, getString(
          debug ? R.string.debug_mode_enabled : R.string.debug_mode_disabled), Toast.LENGTH_SHORT)
          .show();
    }
  }

  private CallManager.CallEvents callListener = new CallManager.CallEvents() {
    @Override
    public void onIncomingCall(CalleeSession session) {
      // Reject the call if this fragment is not started or another call is in progress.
      // Otherwise accept the call from the remote peer and start it.
      JSONObject metadata = new JSONObject();
      CallSession.EndReason reason;
      // Rejection checks run in order: a stopped fragment wins over a busy one, so a call arriving
      // while stopped with a call active is reported as INACTIVE, not IN_PROGRESS.
      if (!resumed) {
        reason = CallSession.EndReason.INACTIVE;
      } else if (call != null) {
        reason = CallSession.EndReason.IN_PROGRESS;
      } else {
        DialogBuilder.dismiss(getFragmentManager());
        // Always ask about LAN connection on a call.
        lanPromptShown = false;
        // Update status in UI.
        status.setText(R.string.receiving_);
        statusProgress.setVisibility(View.VISIBLE);
        // The session is stored before start so that the busy check in later onIncomingCall
        // invocations sees it.
        call = session;
        connStats.setText(null);
        videoStats.setText(null);
        audioStats.setText(null);
        Peer.PeerConfigBuilder builder = new Peer.PeerConfigBuilder(session.getRemoteId())
            .setTrickleIce(true)
            .setRtcpMux(true);
        call.start(callService, peerFactory, builder, eventListener);
        call.answer(null);
        // Returning here skips the reject path below, which runs only when a reason was set.
        return;
      }
      try {
        metadata.put("reason", reason.name());
      } catch (Exception error) {
        Log.e(LOG_TAG, "Failed to create metadata.", error);
      }
      // The remote side receives the reason as JSON, for example {"reason":"IN_PROGRESS"}; if
      // building the metadata throws, the rejection is still sent with whatever the object holds.
      session.reject(metadata);
    }

    @Override
    public void onCallHangUp(CalleeSession session, CallSession.EndReason reason) {
      Log.e(LOG_TAG, "Hang up by remote: " + reason);
      // Only unreachable and incompatible endings produce a dialog; any other reason is only
      // logged, and this callback leaves call and videoTrack untouched.
      switch (reason) {
        case UNREACHABLE:
          showTitledMessageRes(R.string.ice_failed_prompt_title, R.string.ice_failed_prompt_message);
          break;
        case INCOMPATIBLE:
          showMessageRes(R.string.incompatible_message);
          break;
      }
    }
  };

  private CallSession.SessionListener eventListener =
      new CallSession.SessionListener() {
        @Override
        public void onRemoteAudio(GainStream audio) {
          // Amplify the volume.
          audio.setGain(10.0);
          audio.setEnabled(true);
        }

        @Override
        public void onRemoteData(AudioTrack2 data) {
          // Not used.
        }

        @Override
        public void onRemoteVideo(VideoRenderer video) {
          Log.d(LOG_TAG, "Video track added: " + video.getId());
          // Take input from the remote media stream and display it in full screen.
          video.addSink(videoView);
          video.setEnabled(true);
          // Stored after the sink is attached, so a later onStop removes exactly the sink added
          // here.
          videoTrack = video;
        }

        @Override
        public void onLocalAudioStats(@NonNull AudioPreference stats) {
          // Ignore.
        }

        @Override
        public void onConnectionChanged(@NonNull Session session) {
          // Returns early once the fragment is detached, since the views and dialogs below need an
          // activity.
          if (getActivity() == null) return;
          if (hud.getVisibility() == View.VISIBLE) {
            // The HUD shows the local and remote endpoints joined by an arrow and is updated only
            // while the HUD is visible, which updateUi ties to debug mode.
            connStats.setText(session.getLocal() + "⇦" + session.getRemote());
          }

          if (!resumed || lanPromptShown) return;
          // No prompt is shown until both ends of the connection are known.
          if (session.getLocal() == null || session.getRemote() == null) return;
          // A connection whose local and remote names are both "host" counts as a LAN connection
          // and needs no prompt; if either name differs, the prompt is shown once for this call.
          if ("host".equalsIgnoreCase(session.getLocal().getName())
              && "host".equalsIgnoreCase(session.getRemote().getName())) {
            return;
          }
          showMessageRes(R.string.lan_connection_prompt);
          lanPromptShown = true;
        }

        @Override
        public void onLocalVideoStats(@NonNull VideoMetrics metrics) {
        }

        @Override
        public void onRemoteAudioStats(@NonNull VideoPreference stats) {
          if (hud.getVisibility() == View.VISIBLE) {
            // The size is divided by 1000 before display, so a size of 25000 shows as "25Kb".
            audioStats.setText(stats.getName() + "/" + (stats.getSize() / 1000) + "Kb");
          }
        }

        @Override
        public void onRemoteVideoStats(@NonNull TimedMetrics stats) {
          if (hud.getVisibility() == View.VISIBLE) {
            videoStats.setText(stats.getName() + "/" + stats.getWidth() + "x" + stats.getHeight()
                + "@" + stats.getBytesSent() + "/" + stats.getBytesReceived() + "/"
                + (stats.getSize()/1000) + "Kb");
          }
        }

        @Override
        public void onTransportStats(@NonNull Marker marker) {
          // Ignore.
        }

        @Override
        public void onPickUp() {
          Log.w(LOG_TAG, "Pick up.");
          // Audio is set up for the call first, before the activity check, so this step still runs
          // if the fragment has been detached.
          configureVoiceCall();

          FragmentActivity activity = getActivity();
          if (activity == null) return;

          // Once a call has been picked up, true is stored under the key named by the
          // receiver_hint_disable string.
          Settings.getPreferences(activity)
              .edit()
              .putBoolean(getString(R.string.receiver_hint_disable), true)
              .apply();

          DialogBuilder.dismiss(getFragmentManager());

          updateUi();
        }

        @Override
        public void onHangUp(CallSession.EndReason reason, String errorMessage) {
          Log.w(LOG_TAG, "Hang up: reason=" + reason + ", message=" + errorMessage);
          // Audio state and the call fields are reset before the activity check, so a detached
          // fragment still ends up idle and can accept the next call.
          restoreAudioState();
          videoTrack = null;
          call = null;

          if (getActivity() == null) return;
          // Unreachable, incompatible, error and timeout endings each show their own dialog; other
          // reasons show nothing.
          switch (reason) {
            case UNREACHABLE:
              showTitledMessageRes(R.string.ice_failed_prompt_title, R.string.ice_failed_prompt_message);
              break;
            case INCOMPATIBLE:
              showMessageRes(R.string.incompatible_message);
              break;
            case ERROR:
              showTitledMessage(R.string.error_title, errorMessage);
              break;
            case TIMEOUT:
              showMessageRes(R.string.timed_out_message);
          }

          // Any open dialog is dismissed first and updateUi runs after, so the idle code screen
          // replaces the call view.
          DialogBuilder.dismiss(getFragmentManager());
          updateUi();
        }
      };

  private StatusListener audioListener = new StatusListener() {
    @Override
    public void onStateChanged(State state, String message) {
      Log.w(LOG_TAG, "Audio track error: " + state + " => " + message);
      // Each audio track state change shows the given message under an audio error title; warnings
      // are ignored.
      showTitledMessage(R.string.audio_track_error_title, message);
    }

    @Override
    public void onWarning(State state, String message) {
    }
  };

  private BroadcastReceiver connectivityReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Every connectivity broadcast refreshes the screen, which is how the no-connection and
          // connecting states switch over.
          updateUi();
        }
      };

  /**
   * Chooses one of four states: channel ready with a call shows the video; ready without a call
   * shows the pairing code and QR; not ready but connected shows connecting with a spinner; not
   * ready and offline shows the offline image and message.
   */
  private void updateUi() {
    FragmentActivity activity = getActivity();
    if (activity == null) return;
    if (deviceChannel.isReady()) {
      Window window = activity.getWindow();
      if (call != null) {
        // The screen-on flag is held only while a call is active and is cleared in the idle
        // branch.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        autoStart.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT,
            RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // The stats HUD is visible during a call only in debug mode; otherwise it stays invisible
        // and the stats callbacks skip their updates.
        hud.setVisibility(Settings.isDebugMode(getContext()) ? View.VISIBLE : View.INVISIBLE);
        controls.enable();
        statusProgress.setVisibility(View.INVISIBLE);
        return;
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        autoStart.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        videoView.setVisibility(View.INVISIBLE);
        hud.setVisibility(View.INVISIBLE);
        // A code is obtained from cloud.createCode on each idle refresh, and the text and the QR
        // image below both show that same code.
        String code = cloud.createCode().getText();
        status.setText(TextFormat.groupDigits(code, 4));

        // Generate the QR Code.
        Log.w(LOG_TAG, "Generating QR code...");
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenDimension = Math.min(screenSize.x, screenSize.y);
        // The QR side is a third of the shorter screen edge; on a 1920x1080 display this gives
        // 1080 / 3 = 360 pixels square.
        int dimension = screenDimension / 3;
        Bitmap codeBitmap = QRCode.from(code)
            .withSize(dimension, dimension)
            .withColor(0xFF000000, 0x00FFFFFF)
            .bitmap();
        Settings.clearQrCodePref(activity);
        qrCode.setImageDrawable(new BitmapDrawable(getResources(), codeBitmap));
      }
    } else {
      if (Network.isConnected(activity)) {
        status.setText(R.string.connecting_);
        statusProgress.setVisibility(View.VISIBLE);
        // Returns with the spinner still visible, as this state is still pending; the other idle
        // branches fall through to hide it.
        return;
      } else {
        qrCode.setImageResource(R.drawable.screens_off);
        status.setText(R.string.no_connection);
      }
    }
    statusProgress.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onChannelConnected() {
    updateUi();
  }

  @Override
  protected void onChannelDisconnected() {
    updateUi();
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    Log.d(LOG_TAG, "Activity result: request=" + request + ", result=" + result);

    if (request != REQUEST_CODE_RECEIVER_HINT) {
      super.onActivityResult(request, result, data);
      return;
    }

    FragmentActivity activity = getActivity();
    if (activity == null) return;

    if (result == Activity.RESULT_OK) {
      // A RESULT_OK from the hint dialog comes from its Play Store button, which opens the store
      // link in a viewer activity.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
          getString(R.string.url_transmitter_play_store)));
      startActivity(intent);
    } else {
      // Any other result, including the OK button that is mapped to RESULT_CANCELED, dismisses the
      // hint.
      onHintDismissed(activity);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The receiver is registered here and unregistered in onDetach, so broadcasts reach updateUi
    // only while the fragment is attached.
    context.registerReceiver(
        connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context is used for the services and the peer factory, as they persist for
    // the fragment's whole life rather than its view's.
    Context context = getContext().getApplicationContext();
    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

    // Create the peer factory.
    peerFactory = new PeerFactory(context, handler);
    // A single audio track is created up front with audioListener, so audio state changes are
    // reported as error dialogs.
    peerFactory.createAudioTrack(new AudioProcessingOptions(),
        new AudioTrackConfig().setStatusListener(audioListener));

    // Create session related components.
    callService = new CloudCallService(handler, cloud, deviceChannel);
    // The forwarding listener reads the callManager field when frames arrive, so that field must
    // be assigned before the subscription below.
    CallReceiver.FrameListener signalListener = new CallReceiver.FrameListener() {
      @Override
      public void onCallCanceled(Frame frame) {
        callManager.onCallCanceled(frame);
      }

      @Override
      public void onCallHangUp(Frame frame, JSONObject metadata) {
        callManager.onCallHangUp(frame, metadata);
      }

      @Override
      public void onIncomingCall(CallRequest request) {
        callManager.onIncomingCall(request);
      }
    };
    // Create the call end-point.
    calleeService = new CalleeService(handler, cloud, signalListener);
    callManager = new CallManager(handler, calleeService, callListener);
    // Subscribing comes last, after callManager exists; onDestroy undoes it with unsubscribe.
    calleeService.subscribe(deviceChannel);
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    setHasOptionsMenu(false);

    View layout = inflater.inflate(R.layout.fragment_receiver, container, false);
    View contentView = layout.findViewById(R.id.fullscreen_content);
    contentView.setOnClickListener(this::onContentClicked);
    View overlayView = layout.findViewById(R.id.fullscreen_content_controls);
    controls = new ImmersiveModeHandler(contentView, overlayView);
    stopButton = layout.findViewById(R.id.stop_button);
    stopButton.setOnClickListener(this::onStopClicked);
    stopButton.setVisibility(View.GONE);
    qrCode = layout.findViewById(R.id.qrcode);
    qrCode.setOnClickListener(this::countDebugTap);
    statusProgress = layout.findViewById(R.id.status_pending);
    status = layout.findViewById(R.id.status);
    autoStart = layout.findViewById(R.id.auto_start);
    autoStart.setOnCheckedChangeListener(this::onAutoStartChanged);
    // Setup full screen display.
    videoView = layout.findViewById(R.id.fullscreen_video_view);
    // The renderer shares the peer factory's EGL context, so onCreate must have created the
    // factory before this view exists.
    videoView.init(peerFactory.getEglContext(), null);
    videoView.setEnableHardwareScaler(false);
    videoView.setVisibility(View.INVISIBLE);
    hud = layout.findViewById(R.id.hud);
    connStats = layout.findViewById(R.id.conn_stats);
    videoStats = layout.findViewById(R.id.video_stats);
    audioStats = layout.findViewById(R.id.audio_stats);

    Spanned message;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      message = Html.fromHtml(getString(R.string.receiver_hint_message), Html.FROM_HTML_MODE_LEGACY);
    } else {
      //noinspection deprecation - Html.fromHtml(String) is available from API level 1.
      message = Html.fromHtml(getString(R.string.receiver_hint_message));
    }
    // The hint is built every time the view is created; its OK button reports RESULT_CANCELED and
    // its Play Store button RESULT_OK, and both reach onActivityResult under the hint's request
    // code.
    DialogBuilder.with(getActivity())
        .message(message)
        .setRequestCode(REQUEST_CODE_RECEIVER_HINT)
        .positiveButton(R.string.ok, Activity.RESULT_CANCELED)
        .neutralButton(R.string.play_store, Activity.RESULT_OK)
        .checkBox(R.string.receiver_hint_disable,
            R.layout.dialog_prompt_checkbox, android.support.design.R.id.checkbox)
        .setTheme(0)
        .show();

    // Run only after all views are bound, since updateUi dereferences them.
    updateUi();

    return layout;
  }

  @Override
  public void onStart() {
    Log.d(LOG_TAG, "On start");
    super.onStart();
    // Restores the checkbox from settings; onAutoStartChanged writes the value back if the box
    // actually changes.
    autoStart.setChecked(Settings.isAutoStart(getContext()));
    // Display the controls a bit after changing the layout.
    controls.enableAfter(1000L /*ms*/ );
    if (videoTrack != null) {
      videoTrack.addSink(videoView);
    }
    // The resumed flag is set only after the video sink is attached again; onIncomingCall and
    // onConnectionChanged check it.
    resumed = true;
  }

  @Override
  public void onStop() {
    Log.d(LOG_TAG, "On stop");
    super.onStop();
    if (videoTrack != null) {
      videoTrack.removeSink(videoView);
    }
    // Clearing the flag makes calls that arrive while stopped get rejected as INACTIVE; an active
    // call continues with its video sink detached.
    resumed = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Signalling is unsubscribed before the peer factory is disposed, in reverse order of their
    // setup in onCreate.
    calleeService.unsubscribe(deviceChannel);
    peerFactory.dispose();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Unregisters on the same context that onAttach registered with, and releases the renderer
    // that onCreateView initialised.
    getContext().unregisterReceiver(connectivityReceiver);
    videoView.release();
  }

  private void onContentClicked(View view) {
    controls.toggle();
  }

  private void onAutoStartChanged(CompoundButton buttonView, boolean isChecked) {
    Settings.setAutoStart(getContext(), isChecked);
  }

  /**
   * The stop button hangs up the current call, and does nothing to the call if there is none. The
   * controls are shown again either way.
   */
  private void onStopClicked(View view) {
    if (call != null) {
      call.hangUp();
    }
    controls.enable();
  }

  /**
   * The receiver hint's OK closes it.
   */
  private void onHintDismissed(FragmentActivity activity) {
    DialogBuilder.dismiss(activity.getSupportFragmentManager());
  }
}
