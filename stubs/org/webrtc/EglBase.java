package org.webrtc;

/**
 * Stand-in for the native WebRTC library's EGL wrapper. Nothing is rendered, so the context only
 * tracks whether it was released.
 */
public interface EglBase {

    /**
     * An EGL context that renderers share.
     */
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                if (context == null) {
                    throw new IllegalStateException("EGL context released");
                }
                return context;
            }

            @Override
            public void release() {
                context = null;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
