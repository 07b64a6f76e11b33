/*
 * Runs the real activity under Robolectric with native graphics on a 900×600 dp screen for a set
 * span of clock time. It draws the window about every 33 ms, prints each new caption once, and
 * saves the last drawn frame as a PNG.
 */
package jp.nordavan.decatquest;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its host does: `mvn test -Dtest=Start [-Dseconds=10]`; writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp")
public class Start {
    @Test public void run() throws Exception {
        // Goes through create, start, resume and visible so the window is laid out and has a size
        // to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        CharSequence shown = "";
        // The span is in clock time moved by idleFor, so it ends after seconds × 1000 ms of it, 10
        // s by default.
        for (long end = SystemClock.uptimeMillis() + Long.getLong("seconds", 10) * 1000; SystemClock.uptimeMillis() < end; ) {
            window.draw(new Canvas(screen));
            // Prints only when the caption changes, so each line appears once.
            if (!shown.equals(activity.caption.getText())) System.out.println(shown = activity.caption.getText());
            // Runs pending main-thread work and moves the clock on 33 ms, giving about 30 frames
            // per second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        // Saves the frame drawn last, once the loop ends.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
