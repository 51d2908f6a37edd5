package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import vendorserver.VendorServer;

/**
 * The program as MainActivity joins it, for the job tests: the stand-in server on 127.0.0.1 with
 * the settings pointing at it, the activity through create, start and resume, and the steps a user
 * takes (demo offer, PIN login).
 */
class Pos implements AutoCloseable {
    static final String PIN = "1234";

    final VendorServer server;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Pos() throws Exception {
        server = VendorServer.start(0);
        System.setProperty("norvilio.server", server.getAddress());
        System.setProperty("norvilio.crpt", server.getAddress());
        // Robolectric plays no sound files: the beep gets a length, as a device gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** A fresh install: the demo offer, "Да", the demo catalogue, then the login screen. */
    static Pos demo() throws Exception {
        Pos pos = new Pos();
        pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
        pos.waitFor(() -> pos.fragment("autorise") != null && pos.fragment("autorise").isVisible());
        return pos;
    }

    /** The demo, then the PIN login of a seeded user. */
    static Pos login(String user) throws Exception {
        Pos pos = demo();
        pos.enterPin(user, PIN);
        pos.waitFor(() -> pos.activity.registered.equals("true"));
        return pos;
    }

    void enterPin(String user, String pin) {
        View v = fragment("autorise").getView();
        Spinner spinner = v.findViewById(R.id.spLogin);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(user)) spinner.setSelection(i);
        }
        idle();
        for (char c : pin.toCharArray()) {
            click(v.findViewById(activity.getResources().getIdentifier("button" + c, "id", activity.getPackageName())));
        }
        click(v.findViewById(R.id.buttonEnter));
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** Presses a button of the dialog shown last. */
    void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Runs the main looper for a while, giving the network and device threads time. */
    void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
    }

    void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A request still on its way would answer into the next test's activity.
        waitFor(() -> activity.ChanalFree);
        idle();
        controller.pause().stop().destroy();
        server.stop();
    }
}
