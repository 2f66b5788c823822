/*
 * Exercises SignalChannel on top of DeviceChannel under Robolectric. The channel helper builds a
 * connected device, attaches a listener and starts it. That listener writes each event into the
 * shared heard list, prefixed with the device name. Because callbacks are posted to the main
 * looper, every test drains it with idle() before asserting. The tests cover delivery between
 * devices of one session, both addressed and sent to a null recipient, isolation between sessions,
 * a repeated start, and errors raised while the device channel is unconnected.
 */
package org.belrotra.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.belrotra.device.channel.DeviceChannel;
import org.belrotra.signal.Signaling;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignalChannelTest {

    /**
     * Posts on the main looper, so no listener callback runs until idle() drains it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every listener in a test, so its order is the order in which callbacks actually
     * ran across devices.
     */
    private final List<String> heard = new ArrayList<>();

    private SignalChannel channel(String device, String session) {
        DeviceChannel deviceChannel = new DeviceChannel(RuntimeEnvironment.getApplication(), device);
        // Connects before SignalChannel uses it; aFailedSendReachesTheListener skips this step to
        // get the "not connected" errors.
        deviceChannel.connect(null);
        SignalChannel signaling = new SignalChannel(handler, session, deviceChannel);
        signaling.attachListener(new Signaling.Listener() {
            public void onStarted() {
                heard.add(device + " started");
            }

            public void onStopped() {
                heard.add(device + " stopped");
            }

            public void onError(Throwable error) {
                heard.add(device + " error " + error.getMessage());
            }

            public void onSignal(String from, JSONObject payload, boolean synced) {
                heard.add(device + " got " + payload.optString("n") + " from " + from);
            }
        });
        // Idling right after start puts the "started" entry in heard before any send in the test.
        signaling.start();
        idle();
        return signaling;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject signal(int n) throws Exception {
        return new JSONObject().put("n", n);
    }

    @Test
    public void devicesOfOneSessionExchangeSignalsSentOrPublished() throws Exception {
        SignalChannel a = channel("a1", "s1");
        SignalChannel b = channel("b1", "s1");
        a.send("b1", signal(1));
        b.send(null, signal(2));
        idle();
        // The null recipient of b1's send still reaches a1, and the expected list shows that b1
        // does not hear its own signal.
        assertEquals(List.of("a1 started", "b1 started", "b1 got 1 from a1", "a1 got 2 from b1"), heard);
    }

    @Test
    public void signalsOfAnotherSessionAreNotDelivered() throws Exception {
        channel("a2", "s2");
        SignalChannel other = channel("b2", "other");
        other.send("a2", signal(1));
        other.send(null, signal(2));
        idle();
        // Only the two start events appear: a signal from session "other" never reaches a2,
        // whether it is addressed to a2 or sent with a null recipient.
        assertEquals(List.of("a2 started", "b2 started"), heard);
    }

    @Test
    public void aSecondStartDoesNotSubscribeTwice() throws Exception {
        SignalChannel a = channel("a3", "s3");
        // If the second start subscribed b3 again, "b3 got 1 from a3" would appear twice.
        channel("b3", "s3").start();
        a.send("b3", signal(1));
        idle();
        assertEquals(List.of("a3 started", "b3 started", "b3 got 1 from a3"), heard);
    }

    @Test
    public void aFailedSendReachesTheListener() throws Exception {
        // This DeviceChannel is never connected, so both sends below must fail.
        SignalChannel a = new SignalChannel(handler, "s4",
                new DeviceChannel(RuntimeEnvironment.getApplication(), "a4"));
        a.attachListener(channelListenerRecordingErrors());
        idle();
        a.send("b4", signal(1));
        a.send(null, signal(2));
        // The assertion comes without an idle(), so each of the two errors must reach the listener
        // during its send call, one entry per send.
        assertEquals(2, heard.size());
        assertTrue(heard.get(0), heard.get(0).contains("not connected"));
    }

    /**
     * Records only error messages, so heard holds nothing but the send failures.
     */
    private Signaling.Listener channelListenerRecordingErrors() {
        return new Signaling.Listener() {
            public void onStarted() {
            }

            public void onStopped() {
            }

            public void onError(Throwable error) {
                heard.add(error.getMessage());
            }

            public void onSignal(String from, JSONObject payload, boolean synced) {
            }
        };
    }
}
