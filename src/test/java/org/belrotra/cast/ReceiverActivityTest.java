/*
 * Drives ReceiverActivity end to end under Robolectric, with a Transmitter acting as the caller
 * through the in-process cloud. The status view shows the pairing code as two groups of four
 * digits, and the tests strip the space to dial it. launch() builds the activity and idles. The
 * @After destroy() tears the activity down, and the stopped flag keeps it from pausing an activity
 * a test has already stopped. The tests cover the offline state, a full call, rejections,
 * timeouts, debug mode and the hint dialog.
 */
package org.belrotra.cast;

import static org.belrotra.call.Transmitter.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.screenshare.receiver.R;

import java.time.Duration;
import java.util.List;

import org.belrotra.backend.client.SignalingClient;
import org.belrotra.call.Transmitter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiverActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the receiver's device ID, to which the Transmitter sends its offer and candidate.
     */
    private final String receiverId = SignalingClient.getInstance(app).getCurrentUser().getId();
    private ActivityController<ReceiverActivity> controller;
    private ReceiverActivity activity;
    /**
     * Set by a test that stops the activity itself, so that destroy() skips the second pause and
     * stop.
     */
    private boolean stopped;

    private void launch() {
        controller = Robolectric.buildActivity(ReceiverActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void destroy() {
        if (!stopped) {
            // Runs pause and stop before destroy because destroying straight after setup skips
            // those lifecycle steps.
            controller.pause().stop();
        }
        controller.destroy();
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String status() {
        return ((TextView) view(R.id.status)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private AlertDialog hint() {
        // Returns null once the fragment tagged "DialogBuilder" is gone, which is how the tests
        // check that the hint was closed.
        DialogFragment hint = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogBuilder");
        return hint != null ? (AlertDialog) hint.getDialog() : null;
    }

    @Test
    public void withoutNetworkShowsNoConnectionThenTheGroupedCodeAndItsQrImage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the real network before clearing it, so it can be restored further down.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals(app.getString(R.string.no_connection), status());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast is what makes the activity notice that the network is back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(status(), status().matches("\\d{4} \\d{4}"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the drawn QR image with zxing; a status of "1234 5678" must decode to
        // "12345678".
        assertEquals(status().replace(" ", ""), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void aCallIsAnsweredShownFullScreenAndHungUpByTheStopButton() throws Exception {
        launch();
        String code = status().replace(" ", "");
        Transmitter transmitter = new Transmitter();
        transmitter.call(code, true, 30_000);
        transmitter.connect(receiverId);
        // "answer " comes from the cloud event with no reason; the two "signal" entries are the
        // receiver's answer and candidate over the SignalChannel.
        assertEquals(List.of("answer ", "signal answer", "signal candidate"), transmitter.heard);
        assertEquals(View.VISIBLE, view(R.id.stop_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fullscreen_video_view).getVisibility());
        // Uses reflection to read the videoTrack.track field of the fragment placed in
        // android.R.id.content, then checks that its only sink is the full-screen view.
        Object track = ReflectionHelpers.getField(ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content), "videoTrack"), "track");
        assertEquals(List.of(view(R.id.fullscreen_video_view)), ReflectionHelpers.callInstanceMethod(track, "getSinks"));

        view(R.id.stop_button).performClick();
        idle();
        // Index 3 is the entry that follows the three checked above; it carries no reason, so it
        // ends with a space.
        assertEquals("hangup ", transmitter.heard.get(3));
        assertEquals(View.GONE, view(R.id.stop_button).getVisibility());
        assertTrue(status().matches("\\d{4} \\d{4}"));
        // After hanging up, the activity shows a fresh pairing code.
        assertNotEquals(code, status().replace(" ", ""));
    }

    @Test
    public void callsAreRejectedWhileAnotherIsInProgressOrTheScreenIsStopped() throws Exception {
        launch();
        String code = status().replace(" ", "");
        Transmitter first = new Transmitter();
        first.call(code, true, 30_000);
        Transmitter second = new Transmitter();
        second.call(code, true, 30_000);
        // The first call is still ringing, so the second is turned down with the reason
        // IN_PROGRESS.
        assertEquals(List.of("reject IN_PROGRESS"), second.heard);

        first.hangUp(null);
        // Hanging up changed the code, so it has to be read again before the activity is stopped.
        code = status().replace(" ", "");
        controller.pause().stop();
        stopped = true;
        second.call(code, true, 30_000);
        assertEquals(List.of("reject IN_PROGRESS", "reject INACTIVE"), second.heard);
    }

    @Test
    public void aTimeoutAndAnUnreachableRemoteShowTheirMessages() throws Exception {
        launch();
        // A ring time of 100 ms; CallApi sets the deadline from System.currentTimeMillis, so real
        // time has to pass, hence the sleep before idling.
        new Transmitter().call(status().replace(" ", ""), true, 100);
        Thread.sleep(300);
        idle();
        assertEquals(app.getString(R.string.timed_out_message), latestMessage());

        Transmitter transmitter = new Transmitter();
        transmitter.call(status().replace(" ", ""), true, 30_000);
        transmitter.connect(receiverId);
        // A hang-up carrying the reason UNREACHABLE brings up the ICE-failure prompt instead of
        // the timeout message.
        transmitter.hangUp("UNREACHABLE");
        assertEquals(app.getString(R.string.ice_failed_prompt_message), latestMessage());
    }

    @Test
    public void sevenTapsTurnOnDebugModeWhoseHudShowsTheCandidates() throws Exception {
        launch();
        for (int i = 0; i < 7; i++) {
            view(R.id.qrcode).performClick();
        }
        assertTrue(Settings.isDebugMode(activity));
        Transmitter transmitter = new Transmitter();
        transmitter.call(status().replace(" ", ""), true, 30_000);
        transmitter.connect(receiverId);
        assertEquals(View.VISIBLE, view(R.id.hud).getVisibility());
        // Advances the looper clock by 1.1 s so that delayed tasks due in that window run before
        // the stats are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String stats = ((TextView) view(R.id.conn_stats)).getText().toString();
        // Expects the local host candidate on any port, then ⇦, then the remote loopback candidate
        // on port 50000.
        assertTrue(stats, stats.matches("host 127\\.0\\.0\\.1:\\d+⇦host 127\\.0\\.0\\.1:50000"));
    }

    @Test
    public void theHintOpensTheStoreClosesOnOkAndStaysOffAfterAPickUpAsAutoStartStaysOn() throws Exception {
        launch();
        // The neutral button opens the store link but leaves the hint showing.
        hint().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(app.getString(R.string.url_transmitter_play_store),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(hint().isShowing());
        hint().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(hint());
        // Ticks auto start, which must still be ticked after the relaunch below.
        view(R.id.auto_start).performClick();

        Transmitter transmitter = new Transmitter();
        transmitter.call(status().replace(" ", ""), true, 30_000);
        transmitter.connect(receiverId);
        transmitter.hangUp(null);
        // Destroys and relaunches within the test, so what is checked next must have been
        // persisted rather than held by the old activity.
        destroy();
        launch();
        assertNull(hint());
        assertTrue(((android.widget.CheckBox) view(R.id.auto_start)).isChecked());
    }
}
