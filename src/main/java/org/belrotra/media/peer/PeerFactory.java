package org.belrotra.media.peer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.belrotra.media.AudioProcessingOptions;
import org.belrotra.media.StatusListener;
import org.belrotra.media.api.LocalMedia;
import org.belrotra.media.track.AudioTrackConfig;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

/**
 * The app's WebRTC media: the connection factory, the EGL context that video views share and the
 * local audio track.
 */
public class PeerFactory implements LocalMedia {

    private static final String TAG = "PeerFactory";

    private final Handler handler;
    private final EglBase eglBase;
    private final PeerConnectionFactory factory;
    private AudioSource audioSource;
    private AudioTrack audioTrack;

    public PeerFactory(Context context, Handler handler) {
        this.handler = handler;
        // Initialization must come before the builder creates the factory.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(context.getApplicationContext())
                .createInitializationOptions());
        // One EGL context for all video views of this factory, released in dispose().
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /**
     * Creates the local audio track; an audio device error goes to the config's status listener,
     * on the handler, and leaves no track.
     */
    public AudioTrack createAudioTrack(AudioProcessingOptions options, AudioTrackConfig config) {
        try {
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("audio0", audioSource);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to create the audio track.", e);
            StatusListener listener = config.getStatusListener();
            if (listener != null) {
                // Posted, so the listener hears of the error on the handler's thread, after this
                // method has returned.
                handler.post(() -> listener.onStateChanged(StatusListener.State.INIT_ERROR, e.getMessage()));
            }
        }
        // Null when the first call fails.
        return audioTrack;
    }

    public EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    public PeerConnectionFactory getConnectionFactory() {
        return factory;
    }

    /**
     * Releases the local track, the factory and the EGL context.
     */
    public void dispose() {
        // The track is released before its source.
        if (audioTrack != null) {
            audioTrack.dispose();
            audioSource.dispose();
        }
        // Neither the factory nor the EGL context may be used after this.
        factory.dispose();
        eglBase.release();
    }
}
