/*
 * Checks printing of the shift report end to end: the test logs in, sets the cafe's receipt
 * printer row to a LAN address or a Bluetooth device, taps the shift screen's print button and
 * reads what arrives. LanPrinter takes the LAN side, recording each connection's bytes as one job.
 * The Bluetooth side is read from the pipe Robolectric puts behind the device's socket. The second
 * test binds the LAN port only at chosen moments, so the printer is off, then on, to see retries
 * and kept jobs.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: print jobs through MainActivity.addPrinter, the print queue and Socketmanager, to LAN and Bluetooth printers. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Used both for the printer row and for fetching Robolectric's socket of that device, so the
     * two always match.
     */
    private static final String MAC = "00:11:22:33:44:66";

    @Rule
    public final ExternalResource kassaPort = Pos.ownKassaPort();

    @Test
    public void theShiftReportGoesToTheLanReceiptPrinterAndToABluetoothOne() throws Exception {
        // Resources close in reverse order: the Pos first, then the printer.
        try (LanPrinter printer = new LanPrinter(0); Pos pos = Pos.login("Кассир")) {
            setPrinter(pos.activity, "0", "127.0.0.1", printer.port());
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);  // "Откройте смену": the shift screen
            pos.waitFor(() -> pos.fragment("smena") != null && pos.fragment("smena").isVisible());
            pos.click(pos.fragment("smena").getView().findViewById(R.id.btSmenaPrint));
            pos.waitFor(() -> printer.jobs.size() == 1);
            byte[] report = printer.jobs.get(0);
            assertEquals(0x0A, report[report.length - 1]);  // print and feed

            // The same row set to interface "2" with no port, so the next print goes by Bluetooth.
            setPrinter(pos.activity, "2", MAC, null);
            pos.click(pos.fragment("smena").getView().findViewById(R.id.btSmenaPrint));
            PipedInputStream bluetooth = shadowOf(socket()).getOutputStreamSink();
            // Waits until the pipe holds at least as many bytes as the LAN job; everything
            // available is then read and must equal it byte for byte.
            pos.waitFor(() -> available(bluetooth) >= report.length);
            byte[] sent = new byte[bluetooth.available()];
            bluetooth.read(sent);
            assertArrayEquals(report, sent);
        }
    }

    @Test
    public void aJobForAPrinterThatDoesNotAnswerIsTriedAgainThenKeptForTheNextPrint() throws Exception {
        int port;
        // The port is taken free and closed again, so nothing listens on it and the first print
        // cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Pos pos = Pos.login("Кассир")) {
            setPrinter(pos.activity, "0", "127.0.0.1", port);
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> pos.fragment("smena") != null && pos.fragment("smena").isVisible());
            View print = pos.fragment("smena").getView().findViewById(R.id.btSmenaPrint);

            // the printer answers again while the job is tried: printed, once
            pos.click(print);
            // One more idle, so the job's first tries fail before the printer appears.
            pos.idle();
            // setReuseAddress in LanPrinter lets this bind the port just released.
            try (LanPrinter printer = new LanPrinter(port)) {
                pos.waitFor(() -> printer.jobs.size() == 1);
                // Twenty more rounds, 10 s of looper time, must bring no second copy of the job.
                idle(pos, 20);
                assertEquals(1, printer.jobs.size());
            }

            // it stays off longer than the retries: the job waits for the next print
            pos.click(print);
            // The printer is closed by now, so the tries fail until freePrint turns false.
            pos.waitFor(() -> Boolean.FALSE.equals(printingField(pos.activity, "freePrint")));
            try (LanPrinter printer = new LanPrinter(port)) {
                // With the printer back but no new print, the kept job is not sent on its own: 0
                // jobs.
                idle(pos, 10);
                assertEquals(0, printer.jobs.size());
                pos.click(print);
                // The next print sends the kept job with the new one, so 2 jobs, and 10 more
                // rounds add none.
                pos.waitFor(() -> printer.jobs.size() == 2);
                idle(pos, 10);
                assertEquals(2, printer.jobs.size());
            }
        }
    }

    /** The print queue's own flags (freePrint turns false once the queue gives up its tries). */
    private static Object printingField(MainActivity activity, String name) {
        try {
            // Reads a private field by reflection; a wrong name fails the test with
            // AssertionError.
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(Pos pos, int times) {
        // Each pos.idle is 500 ms of looper time, so 20 times gives 10 s.
        for (int i = 0; i < times; i++) pos.idle();
    }

    /** The receipt printer's row (cafe printer 1) as the settings have it; a Bluetooth one has no port. */
    private static void setPrinter(Context context, String interf, String address, Integer port) {
        Equipment row = new Equipment().getFromBase(0, 1, context);
        row.setInterf(interf);
        row.setAddress(address);
        // A null port stays null, not the string "null".
        row.setPort(port == null ? null : String.valueOf(port));
        row.saveToBase(context);
    }

    private static int available(PipedInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            // A failing pipe counts as empty, so waitFor keeps polling instead of throwing.
            return 0;
        }
    }

    /** The one socket Robolectric gives every Bluetooth device. */
    private static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A LAN printer played by the test: keeps the bytes of each connection (one job each). */
    private static class LanPrinter implements AutoCloseable {
        final ServerSocket server;
        final List<byte[]> jobs = new CopyOnWriteArrayList<>();

        LanPrinter(int port) throws IOException {
            server = new ServerSocket();
            // Set before bind, where it takes effect, so a port closed moments ago can be bound
            // again.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket job = server.accept()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // transferTo reads until the sender closes, so a job is recorded only
                            // when its connection ends; jobs is written here and read by the test
                            // thread, hence CopyOnWriteArrayList.
                            job.getInputStream().transferTo(bytes);
                            jobs.add(bytes.toByteArray());
                        }
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        int port() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            // Closing makes accept throw, which ends the accept thread.
            server.close();
        }
    }
}
