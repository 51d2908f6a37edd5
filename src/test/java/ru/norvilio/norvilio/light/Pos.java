/*
 * Builds the program for a job test and drives it as a cashier would. The constructor starts
 * VendorServer, points the norvilio.server and norvilio.crpt properties at it and sets the
 * activity up. The static builders add to that in turn: demo answers the first dialog, login types
 * the PIN, and openShift adds a printer listener and the open shift. Every step goes through
 * click, dialogButton or waitFor, which all end in idle, so the main looper and the real network
 * threads move forward together. Equipment rows meant for onCreate are written by the static
 * helpers before a Pos is built, and close ends each test.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import com.obnolor.fiscalprinter.command.PrinterDate;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ibox.pro.sdk.external.PaymentController;
import jpos.JposException;
import vendorserver.VendorServer;

/**
 * The program as MainActivity joins it, for the job tests: the stand-in server on 127.0.0.1 with
 * the settings pointing at it, the activity through create, start and resume, and the steps a user
 * takes (demo offer, PIN login).
 */
class Pos implements AutoCloseable {
    static final String PIN = "1234";

    final VendorServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** The printers' listener of openShift or receiptPrinter, if one was opened. */
    private ServerSocket printer;

    Pos() throws Exception {
        server = VendorServer.start(0);
        // Both properties are set before buildActivity, so any read of them during create, start
        // or resume already finds the server.
        System.setProperty("norvilio.server", server.getAddress());
        System.setProperty("norvilio.crpt", server.getAddress());
        // Robolectric plays no sound files: the beep gets a length, as a device gives it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // setup takes the activity through create, start, postCreate, resume and visible in one
        // call; the idle after it lets the first dialogs and requests land.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** The app started anew on the same data, as "Выход" restarts it. */
    void restart() {
        // The old activity is taken down fully before a new one is built; the database and the
        // properties stay, so the new activity starts on what the old one saved.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** A fresh install: the demo offer, "Да", the demo catalogue, then the login screen. */
    static Pos demo() throws Exception {
        Pos pos = new Pos();
        // Assumes the demo offer is the dialog shown last once the constructor returns;
        // dialogButton fails the test if no dialog is showing.
        pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
        pos.waitFor(() -> pos.fragment("autorise") != null && pos.fragment("autorise").isVisible());
        return pos;
    }

    /** The demo, then the PIN login of a seeded user. */
    static Pos login(String user) throws Exception {
        Pos pos = demo();
        pos.enterPin(user, PIN);
        // registered is a String compared to "true"; the login counts as done only once the
        // activity sets it.
        pos.waitFor(() -> pos.activity.registered.equals("true"));
        return pos;
    }

    void enterPin(String user, String pin) {
        View v = fragment("autorise").getView();
        Spinner spinner = v.findViewById(R.id.spLogin);
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break: with equal entries the last one is selected, and with none the
            // spinner keeps its current item without failing here.
            if (spinner.getItemAtPosition(i).equals(user)) spinner.setSelection(i);
        }
        // Lets the selection listener run before the digits are typed, so the PIN goes to the
        // chosen user.
        idle();
        keys(v, pin);
        click(v.findViewById(R.id.buttonEnter));
    }

    /**
     * The login, the printers pointed at a listener on 127.0.0.1 that takes what is sent, the
     * cafe's receipt printer set to row 1, then the shift opened with this cash (openShiftWith).
     */
    static Pos openShift(String user, String cash) throws Exception {
        Pos pos = login(user);
        // Port 0 lets the system pick a free port, read back below with getLocalPort; the listener
        // is bound to loopback only, with a backlog of 50.
        ServerSocket printer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pos.printer = printer;
        // Each connection is accepted and closed at once with nothing read; accept throws once
        // close shuts the socket, which ends the thread.
        new Thread(() -> {
            try {
                while (true) printer.accept().close();
            } catch (Exception e) {
                // closed with the Pos
            }
        }).start();
        // Every tip 0 row is moved to the listener, so all of them send there, not only the
        // receipt printer.
        for (Equipment e : Equipment.getFromBaseListByTip(0, pos.activity)) {
            e.setAddress("127.0.0.1");
            e.setPort(String.valueOf(printer.getLocalPort()));
            e.saveToBase(pos.activity);
        }
        // The cafe row is read, changed and saved, then the activity's cafeInfo is read again from
        // the base so its copy has printer 1 as well.
        Cafe cafe = new Cafe().getFromBase(pos.activity);
        cafe.setPrinter(1);
        cafe.saveToBase(pos.activity);
        pos.activity.cafeInfo.getFromBase(pos.activity);

        pos.openShiftWith(cash);
        return pos;
    }

    /**
     * The shift opened with this cash as the cashier opens it: the "open the shift" dialog, the
     * shift screen's button and the amount keypad.
     */
    void openShiftWith(String cash) {
        // Assumes the offer to open the shift is the dialog shown last, as it is right after
        // login.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> fragment("smena") != null && fragment("smena").isVisible());
        click(fragment("smena").getView().findViewById(R.id.btSmenaOpen));
        waitFor(() -> fragment("amount") != null);
        View amount = fragment("amount").getView();
        // The amount goes through keys, so cash must be digits only: a point or comma finds no
        // button and the click throws.
        keys(amount, cash);
        click(amount.findViewById(R.id.buttonEnter));
        waitFor(() -> activity.smenaOpen);
    }

    /**
     * Opens the shift with 1000.00 in the drawer, once the server has answered, and leaves no
     * printer: the kitchen printers of the demo settings are not played.
     */
    void openShiftWithoutPrinters() {
        // Goes to the shift screen without the dialog and calls openSmena instead of using the
        // keypad; "100000" is in hundredths, so 100000 / 100 gives 1000.00.
        activity.onFragmentInteraction("open smena");
        idle();
        ((SmenaFragment) fragment("smena")).openSmena("100000");
        // Waits for both the flag and a SmenaFull in activity.smena.
        waitFor(() -> activity.smenaOpen && activity.smena instanceof SmenaFull);
        // Every tip 0 row is deleted directly in the database once the shift is open, so later
        // prints find no such printer.
        new DatabaseHelper(activity).getWritableDatabase().delete("equipment", "tip = 0", null);
    }

    /**
     * Makes a listener on 127.0.0.1 the cafe's receipt printer (equipment ind 1); each job it gets
     * goes into printed.
     */
    void receiptPrinter(List<byte[]> printed) throws IOException {
        ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        printer = listener;
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                // readAllBytes returns only when the sender closes its side, so a job lands in
                // printed only once its connection ends; printed is filled from this thread, so
                // the caller's list must take adds from another thread.
                try (Socket socket = listener.accept(); InputStream in = socket.getInputStream()) {
                    printed.add(in.readAllBytes());
                } catch (IOException e) {
                    // closed with the Pos
                }
            }
        });
        // Daemon, so a listener left open does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        // Row ind 1, tip 0, interface "0", the same ind that openShift sets as the cafe's printer.
        equipment(activity, 1, 0, "0", "127.0.0.1", String.valueOf(listener.getLocalPort()));
    }

    /** An equipment row of the settings (a row written before the start is found by onCreate). */
    static void equipment(Context context, int ind, int tip, String interf, String address, String port) {
        // Model and warehouse are fixed ("Стенд", 1); only ind, tip, interface, address and port
        // differ between callers.
        Equipment equipment = new Equipment();
        equipment.setId(ind);
        equipment.setTip(tip);
        equipment.setModel("Стенд");
        equipment.setInterf(interf);
        equipment.setAddress(address);
        equipment.setPort(port);
        equipment.setId_sklad(1);
        equipment.saveToBase(context);
    }

    /** Taps a product in the catalogue (a new check takes table 1) and returns the check number. */
    String sell(String product, String option) {
        waitFor(() -> fragment("katalog") != null && fragment("katalog").isVisible());
        ((KatalogFragment) fragment("katalog")).toBasket(product, option, "");
        idle();
        // A new check may first show the table screen, which is answered with table 1.
        if (fragment("table") != null && fragment("table").isVisible()) activity.selectTable(1);
        idle();
        // Read after the idle, so it is the number of the check the product went into.
        return activity.order.getOrder();
    }

    /**
     * A croissant (option 1005, 120.00) sold and paid on the payment screen: by card when cash is
     * null, else in cash with these digits typed, then Enter. Returns the check number.
     */
    String paidCroissant(String cash) {
        String order = sell("104", "1005");
        View pay = payScreen();
        // Card is chosen by tapping tvKarta; with cash the digits go through keys, so they must be
        // digits only.
        if (cash == null) click(pay.findViewById(R.id.tvKarta));
        else keys(pay, cash);
        click(pay.findViewById(R.id.buttonEnter));
        return order;
    }

    /**
     * A P17 card reader paired over Bluetooth, approving payments, and the ATOL register: equipment
     * rows written before the start.
     */
    static void cardReaderAndAtol(Context context) {
        // Approval and the Bluetooth feature are set together with the rows, all before the Pos is
        // built, since the rows are found by onCreate.
        PaymentController.setApproveForTest(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        equipment(context, 11, 11, "2", "00:11:22:33:44:55", "0");   // P17 card reader
        equipment(context, 12, 1, "0", "127.0.0.1", "5555");        // ATOL register
    }

    /**
     * The Obnolor register as an equipment row written before the start, its driver's files in a
     * folder of their own (the test clears obnolor.filesPath after it).
     */
    static void obnolorRegister(Context context) throws IOException {
        // A new temporary folder on each call, so the driver's files of one test do not reach the
        // next.
        System.setProperty("obnolor.filesPath", Files.createTempDirectory("jpos").toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ind 12 with tip 12, the same ind that cardReaderAndAtol gives its register row.
        equipment(context, 12, 12, "0", "127.0.0.1", "5555");
    }

    /** Two days pass on the connected Obnolor register, so a shift open on it is over 24 hours old. */
    static void twoDaysPass(ObnolorFiscalPrinter register) throws JposException {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // Calendar.MONTH counts from 0, hence the +1 (0 becomes 1); the year goes as two digits,
        // by subtracting 2000.
        PrinterDate date = new PrinterDate(later.get(Calendar.DAY_OF_MONTH), later.get(Calendar.MONTH) + 1,
                later.get(Calendar.YEAR) - 2000);
        register.writeDate(date);
        register.confirmDate(date);
    }

    /**
     * The Obnolor register's stand-in on its own, without the program: configured from jpos.xml
     * and connected as findKkm connects it.
     */
    static ObnolorFiscalPrinter obnolor(Context context, ObnolorFiscalPrinter printer) throws Exception {
        // filesPath is set only for the configure call and cleared right after, so later code in
        // the same JVM does not see it.
        System.setProperty("obnolor.filesPath", context.getCacheDir().getPath());
        Obnolor.configure("ObnolorFptr", context, new HashMap<>());
        System.clearProperty("obnolor.filesPath");
        // A fresh Obnolor connects the caller's printer object, which is returned as given.
        new Obnolor().connect(printer);
        return printer;
    }

    /**
     * For a test class whose program binds the kassa port, as other helpers' programs do: a free
     * port of its own for each test, 9201 again after it.
     */
    static ExternalResource ownKassaPort() {
        // As a JUnit rule, before runs ahead of each test and after runs after it, even when the
        // test fails.
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                // The socket closes at the end of the try, freeing the port for the program; only
                // its number is kept.
                try (ServerSocket free = new ServerSocket(0)) {
                    Constants.KASSA_PORT = free.getLocalPort();
                }
            }

            @Override
            protected void after() {
                // KASSA_PORT is a static shared by every test in the JVM, so it is put back to
                // 9201 for classes without this rule.
                Constants.KASSA_PORT = 9201;
            }
        };
    }

    /** The first order of the closed orders list, returned and paid back (the return's two taps, "Да"). */
    void returnClosedOrder() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_closed));
        idle();
        // Takes the first row of linOrders; with an empty list getChildAt gives null and the click
        // throws.
        click(((ViewGroup) fragment("orders").getView().findViewById(R.id.linOrders)).getChildAt(0));
        click(fragment("basket").getView().findViewById(R.id.btReturn));
        click(fragment("basket").getView().findViewById(R.id.btReturn));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** The basket's pay button: the payment screen. */
    View payScreen() {
        // Shows the basket through onFragmentInteraction, without a tap.
        activity.onFragmentInteraction("basket");
        idle();
        click(fragment("basket").getView().findViewById(R.id.btPayment));
        waitFor(() -> fragment("payment") != null && fragment("payment").isVisible());
        return fragment("payment").getView();
    }

    /**
     * Waits for the cash record of this document to reach the server, so that no send of this test
     * is still on its way when the next test starts.
     */
    void sent(String document) {
        // The quotes make the match whole within the JSON text: document "12" does not match a
        // stored "123".
        waitFor(() -> server.stored("kassas").toString().contains("\"" + document + "\""));
    }

    /** Types on a keypad whose keys are button0 ... button9. */
    void keys(View keypad, String digits) {
        for (char c : digits.toCharArray()) {
            // getIdentifier resolves "button" plus the character, so "120" clicks button1,
            // button2, button0; a character without such an id gives 0, findViewById returns null
            // and the click throws.
            click(keypad.findViewById(activity.getResources().getIdentifier("button" + c, "id", activity.getPackageName())));
        }
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void click(View view) {
        // performClick returns true only when a click listener ran, so a view with none fails the
        // test here.
        assertTrue(view.performClick());
        idle();
    }

    /** Presses a button of the dialog shown last. */
    void dialogButton(int which) {
        // Robolectric keeps the last dialog shown even after it is dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Runs the main looper for a while, giving the network and device threads time. */
    void idle() {
        // Five rounds of 100 ms of looper time, each followed by 20 ms of real sleep: 500 ms on
        // the main looper's clock and at least 100 ms of wall time for the other threads.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
    }

    void waitFor(BooleanSupplier condition) {
        // At most 100 rounds of idle, about 50 s of looper time and at least 10 s of real time;
        // the condition is checked once more after the loop for the assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since sleep cleared it, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A request still on its way would answer into the next test's activity.
        waitFor(() -> activity.ChanalFree);
        idle();
        // The activity goes before the server stops; the listener is closed last, which makes its
        // accept throw and ends its thread.
        controller.pause().stop().destroy();
        server.stop();
        if (printer != null) {
            try {
                printer.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
