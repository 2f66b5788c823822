package org.webrtc;

import android.content.Context;

/**
 * Stand-in for the native WebRTC library's factory of peer connections and local tracks. As in the
 * real library, it must be initialized once before a factory is built.
 */
public class PeerConnectionFactory {

    private static boolean initialized;

    private boolean disposed;

    private PeerConnectionFactory() {
    }

    /**
     * Options of the library's one-time initialization.
     */
    public static class InitializationOptions {

        private final Context context;

        private InitializationOptions(Context context) {
            this.context = context;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {

            private final Context context;

            private Builder(Context context) {
                this.context = context;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context);
            }
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options.context == null) {
            throw new IllegalArgumentException("No application context");
        }
        // Only a flag is set here; the real call also loads the native library.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a factory");
            }
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        if (source.isDisposed()) {
            throw new IllegalStateException("Audio source disposed");
        }
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed");
        }
    }
}
