package org.webrtc;

/**
 * Stand-in for the native WebRTC library's media constraints; the stand-in engine has none to
 * apply.
 */
public class MediaConstraints {
}
