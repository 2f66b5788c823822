package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Stand-in for the native WebRTC library's video view: a SurfaceView that is a sink of video
 * frames. No frame arrives from the stand-in engine, so it draws nothing of its own.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private EglBase.Context eglContext;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (eglContext != null) {
            throw new IllegalStateException("Already initialized");
        }
        eglContext = sharedContext;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation,
                               RendererCommon.ScalingType mismatchOrientation) {
    }

    public void release() {
        eglContext = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Throws; the WebRTC library instead drops frames before init or after release.
        if (eglContext == null) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
