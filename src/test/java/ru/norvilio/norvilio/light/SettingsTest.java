/*
 * Tests the administrator's settings screen under Robolectric, each scenario in an administrator
 * Pos. The first adds a kitchen monitor row and a licence token, then checks that the address
 * field writes straight into the equipment table, that a click on the port sends an init line to a
 * local socket from monitorPort, that printer and bill choices persist in the cafe row, and that a
 * reload replaces the equipment from the server. The others show that without a licence the reload
 * button has no listener and a refused registration is reported, and that a reload refused for an
 * unknown token leaves local data alone.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the administrator's settings, the monitor init, the settings reload and the registration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The cafe's licence token of stubs/vendorserver/cafe.json, as the vendor gives it to the cafe. */
    static final String LICENCE = "standin-licence-token-1001";
    /**
     * Both refusal scenarios wait for exactly this toast text, so any change of the app's wording
     * breaks those waits.
     */
    private static final String REFUSED = "Ошибка связи. Проверьте пароль";

    @Test
    public void administratorEditsEquipmentAndFlagsInitialisesAMonitorAndReloadsSettings() throws Exception {
        // The monitor socket is bound before the screen opens, and try-with-resources closes it
        // after the Pos.
        try (Pos pos = Pos.login("Администратор"); ServerSocket monitor = monitorPort()) {
            addCookMonitor(pos);
            pos.activity.cafeInfo.setToken(LICENCE);
            pos.activity.cafeInfo.saveToBase(pos.activity);
            SettingsFragment settings = openSettings(pos);

            View row = equipmentRow(settings, "Экран кухни");
            ((EditText) row.findViewById(R.id.etAddress)).setText("127.0.0.1");
            // No idle step comes between typing and this check, so the address has to be saved
            // while the text changes.
            assertEquals("127.0.0.1", Equipment.getFromBaseListByTip(7, pos.activity).get(0).getAddress());
            pos.click(row.findViewById(R.id.tvPort));
            // accept blocks for at most the 10 seconds set in monitorPort; the first line received
            // must be the init command carrying 1001, the monitor host and the cook role.
            try (Socket screen = monitor.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(screen.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("initmon1001,https://monitor-host.example,cook", in.readLine());
                // Answering OK lets the client finish, and the test waits until mTcpClient is no
                // longer running before moving on.
                new PrintWriter(screen.getOutputStream(), true).println("OK");
                pos.waitFor(() -> !settings.mTcpClient.isRunning());
            }

            ((Spinner) settings.getView().findViewById(R.id.spPrinter)).setSelection(1);
            pos.idle();
            assertEquals(2, (int) new Cafe().getFromBase(pos.activity).getPrinter());
            CheckBox bill = settings.getView().findViewById(R.id.chSchet);
            // Ticking chSchet must set the bill flag to true in the cafe row.
            pos.click(bill);
            assertTrue(new Cafe().getFromBase(pos.activity).getSchet());

            pos.click(settings.getView().findViewById(R.id.btReload));
            // The server's settings hold no tip-7 row, so the reload removes the added monitor and
            // leaves two tip-0 rows; the screen is then rebuilt without the monitor line.
            pos.waitFor(() -> Equipment.getFromBaseListByTip(7, pos.activity).isEmpty());
            assertEquals(2, Equipment.getFromBaseListByTip(0, pos.activity).size());
            pos.waitFor(() -> equipmentRow(settings, "Экран кухни") == null);
        }
    }

    /** Without the licence no reload is offered; the registration the server refuses is reported. */
    @Test
    public void registrationRefusedByTheServerIsShownAndTheDemoStays() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            SettingsFragment settings = openSettings(pos);
            // With no licence token saved, the reload button must not be wired at all.
            assertFalse(settings.getView().findViewById(R.id.btReload).hasOnClickListeners());

            pos.click(settings.getView().findViewById(R.id.btReg));
            ((EditText) settings.getView().findViewById(R.id.etRegPhone)).setText("9000000009");
            pos.click(settings.getView().findViewById(R.id.btRegistr));
            // The password dialog's field is found by a tree search of its decor view, since the
            // test has no id for it.
            editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("secret");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
            // After the refusal the token stays "0" while personal row 4 already holds the phone
            // with the +7 prefix, so "9000000009" becomes "+79000000009".
            assertEquals("0", new Cafe().getFromBase(pos.activity).getToken());
            assertEquals("+79000000009", new Personal().getFromBase(4, pos.activity).getPhone());
        }
    }

    /** A reload the server refuses (a token it does not know) keeps the local settings and ends the wait. */
    @Test
    public void refusedReloadKeepsTheLocalSettings() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            addCookMonitor(pos);
            pos.activity.cafeInfo.setToken("not-the-licence");
            pos.activity.cafeInfo.saveToBase(pos.activity);
            SettingsFragment settings = openSettings(pos);
            pos.click(settings.getView().findViewById(R.id.btReload));
            // After the refusal toast, the wait dialog must be gone, the monitor row still present
            // and the cafe name unchanged.
            pos.waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
            Dialog wait = ShadowDialog.getLatestDialog();
            assertFalse(wait != null && wait.isShowing());
            assertEquals(1, Equipment.getFromBaseListByTip(7, pos.activity).size());
            assertEquals("Кафе Стенд", new Cafe().getFromBase(pos.activity).getNamecafe());
        }
    }

    /**
     * Tip 7 is the type the tests query with getFromBaseListByTip(7); address and port start
     * empty, so the first scenario fills them in.
     */
    private static void addCookMonitor(Pos pos) {
        Equipment screen = new Equipment();
        screen.setId(9);
        screen.setTip(7);
        screen.setModel("Экран кухни");
        screen.setInterf("0");
        screen.setAddress("");
        screen.setPort("");
        screen.setId_sklad(2);
        screen.saveToBase(pos.activity);
    }

    private static SettingsFragment openSettings(Pos pos) {
        // The settings item is clicked through the activity's options menu, and the fragment is
        // returned only once it is visible.
        shadowOf(pos.activity).clickMenuItem(R.id.action_settings);
        pos.waitFor(() -> pos.fragment("settings") != null && pos.fragment("settings").isVisible());
        return (SettingsFragment) pos.fragment("settings");
    }

    /** The equipment line of the settings screen showing this model, or null. */
    private static View equipmentRow(SettingsFragment settings, String model) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the model, ignoring case, so only matches
        // with the tvEquipName id count, and that view's parent is taken as the row.
        settings.getView().findViewById(R.id.linSettings).findViewsWithText(found, model, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.getId() == R.id.tvEquipName) return (View) v.getParent();
        }
        return null;
    }

    /**
     * A depth-first search that returns the first EditText, or null if the tree holds none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The monitors' port the code fixes (9203) on 127.0.0.1; another run may hold it a moment. */
    private static ServerSocket monitorPort() throws Exception {
        // A busy port is retried 51 times with 200 ms pauses, about ten seconds, before the
        // BindException is rethrown; the backlog is 1 because one monitor connects.
        for (int i = 0; ; i++) {
            try {
                ServerSocket socket = new ServerSocket(Constants.MON_PORT, 1, InetAddress.getByName("127.0.0.1"));
                socket.setSoTimeout(10000);
                return socket;
            } catch (java.net.BindException e) {
                if (i == 50) throw e;
                Pos.pause(200);
            }
        }
    }
}
