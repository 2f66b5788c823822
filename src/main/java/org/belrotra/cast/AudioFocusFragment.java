/*
 * Base fragment that, at creation, gets the signaling client for the application context, opens a
 * device channel for the current user and passes the channel's connect and disconnect events to
 * hooks that subclasses override; the channel is closed on destroy. Subclasses switch audio into
 * voice-call mode and back with a paired call, configureVoiceCall first and restoreAudioState
 * after. The message helpers show OK dialogs only while an activity is attached.
 */
package org.belrotra.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.belrotra.backend.client.SignalingClient;
import org.belrotra.device.channel.DeviceChannel;

/**
 * Base of the app's screens: the cloud client and the device channel, connected while the
 * fragment lives, voice-call audio and messages.
 */
public abstract class AudioFocusFragment extends Fragment {
  private static final String LOG_TAG = "AudioFocusFragment";

  /**
   * Bound to the main looper, so subclasses can post view updates from background callbacks.
   */
  protected final Handler handler = new Handler(Looper.getMainLooper());
  protected SignalingClient cloud;
  protected DeviceChannel deviceChannel;

  private AudioManager audioManager;
  /**
   * Guards both audio methods so each acts only on a real change; a second configureVoiceCall
   * would otherwise save the call mode as the mode to restore.
   */
  private boolean voiceCall;
  private int savedMode;
  private boolean savedSpeakerphone;
  private final AudioManager.OnAudioFocusChangeListener focusListener =
      focus -> Log.d(LOG_TAG, "Audio focus: " + focus);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Context context = getContext().getApplicationContext();
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    cloud = SignalingClient.getInstance(context);
    // Needs a signed-in user, since getCurrentUser() is dereferenced here without a check.
    deviceChannel = new DeviceChannel(context, cloud.getCurrentUser().getId());
    deviceChannel.connect(new DeviceChannel.StateListener() {
      @Override
      public void onConnected() {
        // The hooks run on whatever thread the channel calls its listener on; subclasses can use
        // handler to reach the main thread.
        onChannelConnected();
      }

      @Override
      public void onDisconnected() {
        onChannelDisconnected();
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    deviceChannel.disconnect();
  }

  protected void onChannelConnected() {
  }

  protected void onChannelDisconnected() {
  }

  /**
   * Takes the audio focus and routes call audio to the speaker, remembering what was there.
   */
  protected void configureVoiceCall() {
    if (voiceCall) return;
    voiceCall = true;
    // Saved before any change, so restoreAudioState returns to exactly these values, e.g.
    // MODE_NORMAL with the speaker off.
    savedMode = audioManager.getMode();
    savedSpeakerphone = audioManager.isSpeakerphoneOn();
    audioManager.requestAudioFocus(
        focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setSpeakerphoneOn(true);
  }

  /**
   * Gives back what configureVoiceCall took.
   */
  protected void restoreAudioState() {
    if (!voiceCall) return;
    voiceCall = false;
    audioManager.setMode(savedMode);
    audioManager.setSpeakerphoneOn(savedSpeakerphone);
    // Releases focus with the same listener instance that requested it, which is how AudioManager
    // matches the request.
    audioManager.abandonAudioFocus(focusListener);
  }

  protected void showMessageRes(int message) {
    showTitledMessageRes(0, message);
  }

  protected void showTitledMessageRes(int title, int message) {
    Activity activity = getActivity();
    // Returns quietly when detached, because both getString and the dialog need an activity.
    if (activity == null) return;
    showTitledMessage(title, activity.getString(message));
  }

  /**
   * Shows a message with an OK button; a title of 0 shows none.
   */
  protected void showTitledMessage(int title, String message) {
    Activity activity = getActivity();
    if (activity == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null);
    if (title != 0) {
      builder.setTitle(title);
    }
    builder.show();
  }
}
