package org.belrotra.cast;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.screenshare.receiver.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, with the stand-ins: not a test, and named so that the
 * default run leaves it out. Run it with {@code mvn -q test -Dtest=StartApp}; it prints what the screen shows
 * and draws it to target/receiver.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ReceiverActivity activity = Robolectric.buildActivity(ReceiverActivity.class).setup().get();
        // Two seconds of looper time let delayed startup work run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.status)).getText());
        for (int id : new int[] {R.id.qrcode, R.id.stop_button, R.id.fullscreen_video_view, R.id.hud}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (screen.findViewById(id).isShown() ? "shown" : "hidden"));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas gets real pixels only because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the stream fails if target/ does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/receiver.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/receiver.png");
    }
}
