package ru.norvilio.norvilio.light;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jpos.FiscalPrinter;

/**
 * Jobs 20 and 21: finding the fiscal register (the ATOL and Obnolor stand-ins) and the Bluetooth
 * scanner and scale, whose bytes the test sends through Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource kassaPort = Pos.ownKassaPort();

    @After
    public void settingsBack() {
        System.clearProperty("atol.serialNumber");
        System.clearProperty("obnolor.serialNumber");
        System.clearProperty("obnolor.filesPath");
    }

    @Test
    public void theAtolRegisterIsFoundAtTheStartAndARegisterThatDoesNotAnswerTurnsTheIconRed() throws Exception {
        System.setProperty("atol.serialNumber", "00106100000777");
        row(50, 1, "0", "127.0.0.1", "5555");
        try (Pos pos = Pos.login("Кассир")) {
            pos.waitFor(() -> icon(pos, R.id.action_kkm) == R.drawable.kkm_green);
            assertEquals("00106100000777", new Kkm().getFromBase(context).getZnum());

            // With an empty serial the register no longer answers: the icon turns red and a toast
            // says so, while the stored number stays.
            System.setProperty("atol.serialNumber", "");
            pos.click(pos.activity.findViewById(R.id.action_kkm));
            pos.waitFor(() -> icon(pos, R.id.action_kkm) == R.drawable.kkm_red);
            assertEquals("ККМ не подключена!", ShadowToast.getTextOfLatestToast());
            assertEquals("00106100000777", new Kkm().getFromBase(context).getZnum());
        }
    }

    @Test
    public void theObnolorRegisterIsLookedForOnlyWithTheStoragePermission() throws Exception {
        System.setProperty("obnolor.serialNumber", "0496000000123");
        System.setProperty("obnolor.filesPath", context.getCacheDir().getPath());
        row(51, 12, "0", "127.0.0.1", "7778");
        try (Pos pos = Pos.login("Кассир")) {
            // At the start the activity asks for storage permission and, lacking it, stores no
            // register number.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(pos.activity).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals("", new Kkm().getFromBase(context).getZnum());

            // Once the permission is granted, a tap on the register icon finds the register and
            // stores its serial.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            pos.click(pos.activity.findViewById(R.id.action_kkm));
            pos.waitFor(() -> icon(pos, R.id.action_kkm) == R.drawable.kkm_green);
            assertEquals("0496000000123", new Kkm().getFromBase(context).getZnum());
        }
    }

    @Test
    public void theObnolorRegisterReportsTheDayItsOpenShiftBegan() throws Exception {
        ObnolorFiscalPrinter printer = Pos.obnolor(context, new ObnolorFiscalPrinter(new FiscalPrinter()));
        CashCheck check = new CashCheck();
        check.CashierName = "Кассир";
        new Obnolor().openShift(printer, check);
        Kkm kkm = new Obnolor().getInfoKKM(printer);
        assertEquals("opened", kkm.getState());
        // The reported time of the open shift must lie within an hour of now, on either side.
        assertTrue(Math.abs(kkm.getDateTime().getTime() - System.currentTimeMillis()) < 3600 * 1000);
    }

    @Test
    public void aScannedCodeGoesFromTheBluetoothScannerIntoTheBasket() throws Exception {
        row(40, 2, "2", MAC, "");
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("1000");
            pos.click(pos.activity.findViewById(R.id.action_scan));
            pos.waitFor(() -> icon(pos, R.id.action_scan) == R.drawable.qr_green);
            // The code, ended by CR LF, reaches the socket's input and becomes one basket line,
            // the croissant.
            send(shadowOf(socket()).getInputStreamFeeder(), "4600000000022\r\n");
            pos.waitFor(() -> lines(pos) == 1);
            assertEquals("Круассан", pos.activity.order.getProducts().get(0).getName());

            // With the socket closed, the next tap's check fails and the icon turns red.
            socket().close();  // the scanner is off
            pos.click(pos.activity.findViewById(R.id.action_scan));
            pos.waitFor(() -> icon(pos, R.id.action_scan) == R.drawable.qr_red);
        }
    }

    /** The weight goes into the basket; the program's end lets the scale and the beep go. */
    @Test
    public void theWeightReadFromTheBluetoothScaleGoesIntoTheBasket() throws Exception {
        row(41, 3, "2", MAC, "");
        Pos pos = Pos.login("Кассир");
        try (pos) {
            // The start must report a scale before the shift is opened and a weight is asked for.
            pos.waitFor(() -> pos.activity.weightPresent);
            pos.openShiftWith("1000");
            pos.activity.onFragmentInteraction("105", "1006", "весовой");
            // "1.234kg" becomes 1234, the weight in grams.
            weigh("  S  1.234kg\r\n ");
            pos.waitFor(() -> lines(pos) == 1);
            assertEquals("Печенье весовое", pos.activity.order.getProducts().get(0).getName());
            assertEquals(1234, pos.activity.order.getProducts().get(0).getAmount().intValue());
        }
        // After close the socket is disconnected and the beep player has reached END.
        assertFalse(socket().isConnected());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(pos.activity.mPlayBeep).getState());
    }

    @Test
    public void scaleAnswersInKilogramsAndGramsAreWeightsAndAnUnrecognisedOneAsksForTheWeight() throws Exception {
        row(41, 3, "2", MAC, "");
        try (Pos pos = Pos.login("Кассир")) {
            pos.waitFor(() -> pos.activity.weightPresent);
            pos.openShiftWith("1000");
            // Each frame must add one line, so the count is taken before the weight is asked for.
            // "1.25kg" gives 1250 and "250 g" gives 250.
            for (String frame : new String[] {"  S   1.25kg\r\n ", "  S    250 g\r\n "}) {
                int lines = lines(pos) + 1;
                pos.activity.onFragmentInteraction("105", "1006", "весовой");
                weigh(frame);
                pos.waitFor(() -> lines(pos) == lines);
            }
            assertEquals(1250, pos.activity.order.getProducts().get(0).getAmount().intValue());
            assertEquals(250, pos.activity.order.getProducts().get(1).getAmount().intValue());

            pos.activity.onFragmentInteraction("105", "1006", "весовой");
            // With U in place of S no weight is taken; the amount fragment opens in weight mode
            // for the cashier to type it.
            weigh("  U   1.25kg\r\n ");  // not stable
            pos.waitFor(() -> pos.fragment("amount") != null);
            assertEquals("weight", pos.activity.amountFrag);
        }
    }

    @Test
    public void aStartWithoutBluetoothDevicesAfterOneWithThemDoesNotAskForBluetooth() throws Exception {
        row(40, 2, "2", MAC, "");
        // The first start sees a Bluetooth scanner. Row 40 is then saved again without Bluetooth,
        // and the second start's latest dialog must be the demo offer rather than a Bluetooth
        // request.
        new Pos().close();
        row(40, 2, "0", "127.0.0.1", "");  // the settings no longer have a Bluetooth scanner
        try (Pos pos = new Pos()) {
            assertTrue(ShadowDialog.getLatestDialog().isShowing());  // the demo offer
        }
    }

    /** Plays the scale: ENQ answered with ACK, then the weight asked for answered with a 15-byte frame. */
    private static void weigh(String frame) throws IOException {
        BluetoothSocket socket = socket();
        PipedInputStream asked = shadowOf(socket).getOutputStreamSink();
        OutputStream answer = shadowOf(socket).getInputStreamFeeder();
        // The program first sends 0x05. Only after the 0x06 reply does it send 0x11 and wait for
        // the frame.
        assertEquals(0x05, next(asked));
        answer(answer, new byte[] {0x06});
        assertEquals(0x11, next(asked));
        answer(answer, frame.getBytes(US_ASCII));
    }

    // Each weighing runs on a new thread of the program, and a pipe refuses to work while it
    // still names the last weighing's ended thread: wait for the new one.
    private static int next(PipedInputStream asked) throws IOException {
        // Polls up to 500 times at 10 ms, about 5 s, then reads; the read blocks if nothing has
        // come.
        for (int i = 0; i < 500 && asked.available() == 0; i++) Pos.pause(10);
        return asked.read();
    }

    private static void answer(OutputStream answer, byte[] bytes) throws IOException {
        // Retries for about 5 s, 250 waits of 20 ms, and rethrows the failure of the 251st write.
        for (int i = 0; ; i++) {
            try {
                answer.write(bytes);
                return;
            } catch (IOException readEndDead) {
                if (i == 250) throw readEndDead;
                Pos.pause(20);
            }
        }
    }

    /**
     * Bytes from the scanner, written by a thread that then ends: once they are read, the reader
     * finds the pipe broken, as when the scanner goes away, so its thread does not outlive the test.
     */
    private static void send(OutputStream device, String bytes) throws InterruptedException {
        Thread writer = new Thread(() -> {
            try {
                device.write(bytes.getBytes(US_ASCII));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.start();
        // Joining waits until the bytes are written before the test goes on.
        writer.join();
    }

    /** The one socket Robolectric gives every Bluetooth device; bluetooth on, as the phone has it. */
    private static BluetoothSocket socket() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The same MAC and the standard serial-port service UUID each time, so every call gives
        // back the socket the program uses.
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** An equipment row, as the settings bring it, before the program starts; a phone with Bluetooth on. */
    private void row(int id, int tip, String interf, String address, String port) {
        // Bluetooth is present and enabled before the row is saved and the program starts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Equipment equipment = new Equipment();
        equipment.setId(id);
        equipment.setTip(tip);
        equipment.setModel("device " + id);
        equipment.setInterf(interf);
        equipment.setAddress(address);
        equipment.setPort(port);
        equipment.setId_sklad(1);
        equipment.saveToBase(context);
    }

    private static int lines(Pos pos) {
        // With no products list yet, the count is zero lines.
        return pos.activity.order.getProducts() == null ? 0 : pos.activity.order.getProducts().size();
    }

    private static int icon(Pos pos, int item) {
        MenuItem menuItem = ((Toolbar) pos.activity.findViewById(R.id.toolbar)).getMenu().findItem(item);
        // The icon is compared by the drawable resource it was created from, such as kkm_green or
        // qr_red.
        return shadowOf(menuItem.getIcon()).getCreatedFromResId();
    }

    /** "Откройте смену": Да, Открыть, 1000 in the till, Enter. */
}
