/*
 * Tests the receiving side of a call by wiring its services around one main-looper Handler, with a
 * Transmitter object playing the calling side. A DeviceChannel for the receiver's id feeds
 * CalleeService, whose frame listener forwards to a CallManager. The manager hands each incoming
 * CalleeSession to a callback that records it and, depending on two flags, starts it with
 * CloudCallService and PeerFactory and answers it. Every SessionListener call is logged as text,
 * so each test drives the transmitter and then compares the log, the session list and what the
 * transmitter heard.
 */
package org.belrotra.call;

import static org.belrotra.call.Transmitter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.belrotra.EventProtos;
import org.belrotra.backend.client.CallApi;
import org.belrotra.backend.client.IceConfig;
import org.belrotra.backend.client.SignalingClient;
import org.belrotra.call.api.CallReceiver;
import org.belrotra.call.api.CallRequest;
import org.belrotra.call.api.Frame;
import org.belrotra.call2.CallManager;
import org.belrotra.call2.CallSession;
import org.belrotra.call2.CalleeSession;
import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.media.peer.PeerFactory;
import org.belrotra.signal.Peer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/**
 * The call services joined as the receiver joins them, with the transmitter played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SignalingClient receiver = new SignalingClient();
    /**
     * The receiver's user id serves as both the device channel id and the address that the
     * transmitter connects to.
     */
    private final String receiverId = receiver.getCurrentUser().getId();
    private final List<String> log = new ArrayList<>();
    private final List<CalleeSession> sessions = new ArrayList<>();
    private final Transmitter transmitter = new Transmitter();
    /**
     * Both flags are read inside onIncomingCall when each call arrives, so a test can flip them
     * between calls to decide whether the next session is started and answered.
     */
    private boolean start = true;
    private boolean answer = true;

    @Before
    public void joinTheReceiver() {
        DeviceChannel deviceChannel = new DeviceChannel(RuntimeEnvironment.getApplication(), receiverId);
        deviceChannel.connect(null);
        CloudCallService callService = new CloudCallService(handler, receiver, deviceChannel);
        PeerFactory media = new PeerFactory(RuntimeEnvironment.getApplication(), handler);
        // The proxy logs each callback as its name plus a space and the first argument, written as
        // the enum constant or the argument's simple class name. For example, onHangUp with
        // HANG_UP logs "onHangUp HANG_UP", and onRemoteVideo with a renderer logs "onRemoteVideo
        // VideoRenderer".
        CallSession.SessionListener listener = (CallSession.SessionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CallSession.SessionListener.class},
                (proxy, method, args) -> log.add(method.getName() + (args == null ? ""
                        : " " + (args[0] instanceof Enum ? args[0] : args[0].getClass().getSimpleName()))));
        // The frame listener needs the manager, but the manager can only be built after
        // calleeService, so the listener reads it through this one-element array, which is filled
        // at the next construction.
        CallManager[] manager = new CallManager[1];
        CalleeService calleeService = new CalleeService(handler, receiver, new CallReceiver.FrameListener() {
            public void onCallCanceled(Frame frame) {
                manager[0].onCallCanceled(frame);
            }

            public void onCallHangUp(Frame frame, JSONObject outcome) {
                manager[0].onCallHangUp(frame, outcome);
            }

            public void onIncomingCall(CallRequest request) {
                manager[0].onIncomingCall(request);
            }
        });
        manager[0] = new CallManager(handler, calleeService, new CallManager.CallEvents() {
            public void onIncomingCall(CalleeSession session) {
                sessions.add(session);
                if (start) {
                    // The session is started before it is answered within the same callback, and
                    // rtcp-mux is switched on for the receiving peer.
                    session.start(callService, media, new Peer.PeerConfigBuilder(session.getRemoteId())
                            .setRtcpMux(true), listener);
                }
                if (answer) {
                    session.answer(null);
                }
            }

            public void onCallHangUp(CalleeSession session, CallSession.EndReason reason) {
                log.add("remote hangup " + reason);
            }
        });
        // Subscribing last means any frame from the channel reaches a manager that is already
        // fully built.
        calleeService.subscribe(deviceChannel);
        idle();
    }

    @Test
    public void anAnsweredCallPicksUpReportsItsConnectionAndEndsOnRemoteHangUp() throws Exception {
        // A 30_000 timeout is long enough that it never fires in this test, while the second test
        // passes 100 to force a timeout.
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        assertEquals(1, sessions.size());
        assertEquals(List.of("answer "), transmitter.heard);

        // Connecting produces remote video, then remote audio, then pick-up on the receiver, and
        // the transmitter hears the answer signal followed by a candidate.
        transmitter.connect(receiverId);
        assertEquals(List.of("onRemoteVideo VideoRenderer", "onRemoteAudio GainStream", "onPickUp"), log);
        assertEquals(List.of("answer ", "signal answer", "signal candidate"), transmitter.heard);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        List<EventProtos.Event> reports = CallApi.getReports(transmitter.call.getToken());
        assertEquals(1, reports.size());
        EventProtos.ConnectionInfo info = EventProtos.ConnectionInfo.parseFrom(reports.get(0).getPayload());
        assertEquals(receiverId, info.getLocal().getId());
        assertEquals("127.0.0.1", info.getLocal().getAddress());
        assertEquals(transmitter.client.getCurrentUser().getId(), info.getRemote().getId());
        assertEquals(50000, info.getRemote().getPort());

        // The reason given by the transmitter reaches CallEvents unchanged, while the session ends
        // as HANG_UP. containsAll is used because the test does not fix the order of the two
        // entries.
        transmitter.hangUp("UNREACHABLE");
        assertTrue(log.toString(), log.containsAll(List.of("remote hangup UNREACHABLE", "onHangUp HANG_UP")));
    }

    @Test
    public void aCancelEndsTheCallAsCanceledAndNoPickUpInTimeAsTimeout() throws Exception {
        answer = false;
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        // An unanswered call that the caller hangs up with no reason ends as CANCELED.
        transmitter.hangUp(null);
        assertEquals(List.of("onHangUp CANCELED"), log);

        answer = true;
        // With a 100 ms timeout, 300 ms of real sleep followed by idle lets the timeout fire even
        // though the call was answered. The transmitter then hears the answer and a TIMEOUT
        // hang-up.
        transmitter.call(receiver.createCode().getText(), true, 100);
        Thread.sleep(300);
        idle();
        assertEquals(List.of("onHangUp CANCELED", "onHangUp TIMEOUT"), log);
        assertEquals(List.of("answer ", "hangup TIMEOUT"), transmitter.heard);
    }

    @Test
    public void aSecondCallOfACallerInASessionIsRejectedAndUnstartedOrMalformedCallsAreNotKept()
            throws Exception {
        // Sessions that are neither started nor answered still appear in the list, but they send
        // nothing and do not block a second call from the same caller.
        start = answer = false;
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        assertEquals(2, sessions.size());
        assertEquals(List.of(), transmitter.heard);

        // Once a started session exists, the next call from that caller is rejected as IN_PROGRESS
        // and adds no session, so the count moves from 2 to 3, not 4.
        start = true;
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        transmitter.call(receiver.createCode().getText(), true, 30_000);
        assertEquals(3, sessions.size());
        assertEquals(List.of("reject IN_PROGRESS"), transmitter.heard);

        // A raw "call" frame carrying only a caller field creates no session.
        DeviceChannel.deliver(transmitter.client.getCurrentUser().getId(), receiverId,
                new JSONObject().put("event", "call").put("caller", "someone"));
        idle();
        assertEquals(3, sessions.size());
    }

    @Test
    public void anIncomingCallSurvivesAParcelAndNormalisesItsIceServers() throws Exception {
        // The ICE URLs carry padding, upper-case schemes and "//", and the credentials are given
        // once for the whole config.
        IncomingCall call = new IncomingCall("id", "caller", "callee", new JSONObject().put("k", 1),
                new Date(5000), "token", new IceConfig(Arrays.asList(" STUN://host:3478 ",
                "TURN://host:3478?transport=udp"), "user", "secret"), true);
        Parcel parcel = Parcel.obtain();
        call.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required so that CREATOR reads back from the first written
        // field.
        parcel.setDataPosition(0);
        IncomingCall copy = IncomingCall.CREATOR.createFromParcel(parcel);
        assertEquals(List.of("id", "caller", "callee", new Date(5000), "token", true),
                List.of(copy.getId(), copy.getCaller(), copy.getCallee(), copy.getDate(),
                        copy.getToken(), copy.isTrickleIce()));
        PeerConnection.IceServer[] servers = copy.getIceServers();
        assertEquals(List.of("stun:host:3478"), servers[0].urls);
        // The STUN entry is expected with an empty password, while the username and secret appear
        // only on the TURN entry.
        assertEquals("", servers[0].password);
        assertEquals(List.of("turn:host:3478?transport=udp"), servers[1].urls);
        assertEquals("user", servers[1].username);
        assertEquals("secret", servers[1].password);
    }
}
