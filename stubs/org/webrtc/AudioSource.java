package org.webrtc;

/**
 * Stand-in for the native WebRTC library's audio source (the microphone). No audio is captured.
 */
public class AudioSource {

    private boolean disposed;

    AudioSource() {
    }

    boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
