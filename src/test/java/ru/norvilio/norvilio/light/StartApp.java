/*
 * Runs the whole start in one method: a local server comes up first and its address goes into two
 * system properties, the activity is built and resumed, the main looper is pumped with real pauses
 * in between, and then the window and any showing dialog are drawn into one bitmap saved as PNG.
 */
package ru.norvilio.norvilio.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import vendorserver.VendorServer;

/**
 * The start of the program, as a phone starts it, with Robolectric as its host (README): the
 * stand-in of the vendor's server runs, the settings point at it, MainActivity goes through
 * create, start and resume, the main looper runs, and target/screenshots/start.png shows the screen.
 * Not a test: run it with  mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        VendorServer server = VendorServer.start(0);
        // Both addresses name the one server, and they are set before the activity is built, since
        // setup() is what starts the app.
        System.setProperty("norvilio.server", server.getAddress());
        System.setProperty("norvilio.crpt", server.getAddress());
        // Robolectric plays no sound files: the beep gets a length, as a device gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // setup() also makes the activity visible, which attaches and lays out its window, so the
        // decor view below has the screen's size rather than zero.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds advance two seconds of looper time, while each 50 ms real sleep gives
        // background threads time to post their results back to the main thread.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A dialog (the demo offer) has a window of its own, drawn over the activity.
            View top = dialog.getWindow().getDecorView();
            // For example, a 600 by 400 dialog on an 800 by 1280 window is drawn from (100, 440).
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + png.getAbsolutePath());
        server.stop();
    }
}
