/*
 * Tests opening and closing a shift: the cashier's flows on the shift screen against the Pos
 * server and a fiscal register added by register(), the Atol wrapper's openShift and makeZ results
 * called directly, and an Obnolor register whose fiscal day is aged. amount types a sum into the
 * amount fragment and presses Enter, smenaScreen accepts the offer shown after login, and
 * smenaItem reopens the screen from the drawer. A loopback socket from printer collects every
 * connection's bytes as one print job, so the job count shows the drawer openings and the printed
 * report. register() runs before Pos.login so that the register row exists when the app starts.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.atol.drivers10.fptr.Fptr;

/** Job 13: the shift opened and closed on the server and the fiscal register, its X and Z reports
 *  and the printed shift report; the rules of opening and closing. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    /**
     * The application context lets tests write equipment rows before any Pos exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shiftOpensAndClosesOnServerAndRegisterWithReportsAndPrintedShiftReport() throws Exception {
        register();
        List<byte[]> printed = new CopyOnWriteArrayList<>();
        // The printer socket is opened first so its port is known; the resources close in reverse
        // order, the Pos before the printer.
        try (ServerSocket printer = printer(printed); Pos pos = Pos.login("Кассир")) {
            // The receipt printer row, tip 0 with the cafe's printer id, gets the socket's
            // ephemeral port, so receipts reach the local server.
            Equipment row = new Equipment().getFromBase(0, pos.activity.cafeInfo.getPrinter(), context);
            row.setPort(String.valueOf(printer.getLocalPort()));
            row.saveToBase(context);
            View smena = smenaScreen(pos);
            pos.click(smena.findViewById(R.id.btSmenaOpen));
            amount(pos, "1000");
            pos.waitFor(() -> pos.activity.smena instanceof SmenaFull);
            JsonObject shift = pos.server.stored("shifts").get(0).getAsJsonObject();
            // The 1000 typed is stored on the server in kopecks: 1000 × 100 = 100000.
            assertEquals(100000, shift.get("openSumma").getAsInt());
            // A closeDate of "0" is how the server row shows a shift that is still open.
            assertEquals("0", shift.get("closeDate").getAsString());
            pos.waitFor(() -> registerShift(pos).equals("opened"));

            smena = smenaItem(pos);
            // An X report while the shift is open must not bring up the register fault dialog.
            pos.click(smena.findViewById(R.id.xButton));
            assertFalse(kkmError());

            // With the shift open, the same button closes it; the close asks for two sums, the
            // cash counted (1000) and then the card sum (0).
            pos.click(smena.findViewById(R.id.btSmenaOpen));
            amount(pos, "1000");
            amount(pos, "0");
            pos.waitFor(() -> !pos.server.stored("shifts").get(0).getAsJsonObject().get("closeDate").getAsString().equals("0"));
            pos.waitFor(() -> registerShift(pos).equals("closed"));
            assertFalse(pos.activity.smenaOpen);
            // the cash drawer opened for each count, then the shift report
            pos.waitFor(() -> printed.size() >= 3);
            // The count is taken before the print click, so the wait needs a new job that only the
            // report can supply.
            int jobs = printed.size();
            pos.click(smena.findViewById(R.id.btSmenaPrint));
            pos.waitFor(() -> printed.size() > jobs);
        }
    }

    @Test
    public void registerRefusesReportsOfAClosedShiftServerRefusesASecondOpenOpenOrderKeepsShiftOpen() throws Exception {
        register();
        try (Pos pos = Pos.login("Кассир")) {
            View smena = smenaScreen(pos);
            // With no shift open the register refuses the X report, and the fault message must
            // appear.
            pos.click(smena.findViewById(R.id.xButton));
            pos.waitFor(this::kkmError);

            pos.click(smena.findViewById(R.id.btSmenaOpen));
            amount(pos, "500");
            pos.waitFor(() -> pos.activity.smena instanceof SmenaFull);
            // A second open request must be refused with the toast "Shift already open", leave no
            // dialog showing and add no second server row.
            pos.activity.onFragmentInteraction("smena open");
            pos.waitFor(() -> "Смена уже открыта".equals(ShadowToast.getTextOfLatestToast()));
            pos.idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(1, pos.server.stored("shifts").size());

            ((KatalogFragment) pos.fragment("katalog")).toBasket("104", "1005", "штука");
            pos.idle();
            pos.click(smenaItem(pos).findViewById(R.id.btSmenaOpen));
            assertTrue(message().startsWith("перед закрытием смены"));
            assertTrue(pos.activity.smenaOpen);
            assertEquals("0", pos.server.stored("shifts").get(0).getAsJsonObject().get("closeDate").getAsString());
        }
    }

    /** The card sum counted at the close takes one comma: a second one is not typed. */
    @Test
    public void theCardSumCountedAtTheCloseTakesOneComma() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("1000");
            pos.click(smenaItem(pos).findViewById(R.id.btSmenaOpen));
            amount(pos, "1000");
            pos.waitFor(() -> pos.fragment("amount") != null && pos.fragment("amount").getView() != null);
            View card = pos.fragment("amount").getView();
            // The second dot is ignored, so dot, dot, 5 reads as 0.5 rubles and is stored as 50
            // kopecks on the close record (tip 5, comment "shift closed").
            pos.click(card.findViewById(R.id.buttonDot));
            pos.click(card.findViewById(R.id.buttonDot));
            pos.keys(card, "5");
            pos.click(card.findViewById(R.id.buttonEnter));
            assertFalse(pos.activity.smenaOpen);
            Kassa close = Kassa.getFromBaseByTip(5, context).stream()
                    .filter(k -> k.getComment().equals("смена закрыта")).findFirst().get();
            assertEquals(50, close.getSumBeznal().intValue());
        }
    }

    /** The Obnolor register refuses to open its shift (its own is over 24 hours old): the cashier is told. */
    @Test
    public void aShiftTheObnolorRegisterRefusesToOpenIsShownAsAnError() throws Exception {
        // The filesPath property is cleared in finally so that it does not carry into later tests
        // in the same JVM.
        Pos.obnolorRegister(context);
        try (Pos pos = Pos.login("Кассир")) {
            pos.waitFor(() -> Boolean.TRUE.equals(pos.activity.kkmFind));
            ObnolorFiscalPrinter register = pos.activity.obnolor;
            // The register's own day is opened and then aged two days, so the app's open of the
            // shift is refused.
            register.openFiscalDay();
            Pos.twoDaysPass(register);

            pos.openShiftWith("1000");
            // The error dialog may lie under others shown after it, hence showing searches every
            // shown dialog.
            pos.waitFor(() -> showing("Ошибка ККМ"));
        } finally {
            System.clearProperty("obnolor.filesPath");
        }
    }

    @Test
    public void atolCountsAShiftOpenOrZReportTheRegisterRefusesAsFailed() {
        // The driver and wrapper are used without any activity: each call succeeds once and then
        // fails on the state it left behind.
        Fptr fptr = new Fptr(context);
        CashCheck check = new CashCheck();
        check.CashierName = "Кассир";
        Atol atol = new Atol();
        assertTrue(atol.openShift(fptr, check));
        assertFalse(atol.openShift(fptr, check));       // the shift is open already
        assertTrue(atol.makeZ(fptr, check));
        assertFalse(atol.makeZ(fptr, check));           // the shift is closed already
    }

    @Test
    public void serverErrorOnTheShiftOpenIsReportedAndEndsTheWait() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            View smena = smenaScreen(pos);
            // Every server request answers 500 from here on, so the open fails; the wait dialog
            // must then close and the shift must not become SmenaFull.
            pos.server.answerAll(500);
            pos.click(smena.findViewById(R.id.btSmenaOpen));
            amount(pos, "500");
            pos.waitFor(() -> "Ошибка связи. Проверьте пароль".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(pos.activity.smena instanceof SmenaFull);
        }
    }

    /** An ATOL fiscal register on the LAN, as a row of the equipment table before the start. */
    private void register() {
        Equipment kkm = new Equipment();
        kkm.setId(50);
        kkm.setTip(1);
        kkm.setModel("АТОЛ");
        kkm.setInterf("0");
        kkm.setAddress("127.0.0.1");
        kkm.setPort("5555");
        kkm.setId_sklad(1);
        kkm.saveToBase(context);
    }

    private static String registerShift(Pos pos) {
        // The state read from the register through the activity's driver is compared with "opened"
        // or "closed".
        return pos.activity.atolPrinter.getInfoKKM(pos.activity.fptr).getState();
    }

    /** The "open the shift" offer after the login, accepted. */
    private static View smenaScreen(Pos pos) {
        pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
        pos.waitFor(() -> pos.fragment("smena") != null && pos.fragment("smena").isVisible());
        return pos.fragment("smena").getView();
    }

    /** The shift screen from the drawer. */
    private static View smenaItem(Pos pos) {
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_smena));
        pos.idle();
        return pos.fragment("smena").getView();
    }

    private static void amount(Pos pos, String rubles) {
        pos.waitFor(() -> pos.fragment("amount") != null && pos.fragment("amount").getView() != null);
        View v = pos.fragment("amount").getView();
        pos.keys(v, rubles);
        pos.click(v.findViewById(R.id.buttonEnter));
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        // An empty string when no dialog is showing or it has no message view lets the callers'
        // startsWith and contains simply fail.
        return dialog.isShowing() && text != null ? text.getText().toString() : "";
    }

    /** Whether a dialog with this title is showing, under any shown after it. */
    private static boolean showing(String title) {
        // Dialogs are checked in the order they were shown, and any showing one with a matching
        // title counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && text != null && title.contentEquals(text.getText())) return true;
        }
        return false;
    }

    private boolean kkmError() {
        return message().contains("Устраните неисправность ККМ");
    }

    /** A LAN receipt printer on 127.0.0.1: each connection is one print job. */
    private static ServerSocket printer(List<byte[]> jobs) throws Exception {
        // Port 0 takes a free ephemeral port, backlog 10, on the loopback address only.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    // readAllBytes returns only when the app closes the connection, so each stored
                    // array is one whole job.
                    jobs.add(in.readAllBytes());
                } catch (Exception e) {
                    // Any failure, including accept failing once the server socket is closed, ends
                    // the thread.
                    return;
                }
            }
        });
        // A daemon thread never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
