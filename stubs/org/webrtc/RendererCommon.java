package org.webrtc;

/**
 * Stand-in for the native WebRTC library's renderer types.
 */
public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /**
     * Renderer events.
     */
    public interface RendererEvents {

        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
