package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ibox.pro.sdk.external.PaymentController;

/**
 * Job 7: the fiscal receipt of a sale on either register (the ATOL and Obnolor stand-ins, found
 * at the start), and the receipt and card slip printed on the cafe's receipt printer, a LAN
 * printer played by a listener on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<byte[]> printed = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket printer;

    @After
    public void stopPrinter() throws IOException {
        PaymentController.setApproveForTest(false);
        System.clearProperty("obnolor.filesPath");
        if (printer != null) printer.close();
    }

    @Test
    public void cardSaleIsFiscalisedOnTheAtolRegisterAndTheSlipAndReceiptArePrinted() throws Exception {
        PaymentController.setApproveForTest(true);
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        equipment(11, 11, "2", "00:11:22:33:44:55", "0");   // P17 card reader
        equipment(12, 1, "0", "127.0.0.1", "5555");        // ATOL register
        try (Pos pos = Pos.login("Кассир")) {
            openShiftWithPrinter(pos);
            String order = sell(pos);
            View pay = payScreen(pos);
            pos.click(pay.findViewById(R.id.tvKarta));
            pos.click(pay.findViewById(R.id.buttonEnter));
            Kassa kassa = fiscalised(pos, order);
            assertEquals(Integer.valueOf(12000), kassa.getSumBeznal());
            pos.activity.fptr.open();
            pos.activity.fptr.setParam(65622, 5);          // last document of the fiscal storage
            pos.activity.fptr.fnQueryData();
            assertEquals(String.valueOf(pos.activity.fptr.getParamInt(65598)), kassa.getFd());
            assertEquals(pos.activity.fptr.getParamString(65626), kassa.getFp());
            pos.activity.fptr.close();
            pos.waitFor(() -> printed.size() == 2);          // the card slip, then the receipt
            assertTrue(printed.get(0).length > 0 && printed.get(1).length > 0);
            sent(pos, order);
        }
    }

    @Test
    public void cashSaleIsFiscalisedOnTheObnolorRegisterAndTheReceiptIsPrinted() throws Exception {
        System.setProperty("obnolor.filesPath", Files.createTempDirectory("jpos").toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        equipment(12, 12, "0", "127.0.0.1", "5555");       // Obnolor register
        try (Pos pos = Pos.login("Кассир")) {
            openShiftWithPrinter(pos);
            String order = sell(pos);
            View pay = payScreen(pos);
            keys(pos, pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            Kassa kassa = fiscalised(pos, order);
            assertEquals(Integer.valueOf(12000), kassa.getSumNal());
            pos.activity.obnolorPrinter.connect(pos.activity.obnolor);
            String[] last = pos.activity.obnolorPrinter.readLastReceipt(pos.activity.obnolor);
            pos.activity.obnolorPrinter.disconnect(pos.activity.obnolor);
            assertArrayEquals(new String[]{last[0], last[1]}, new String[]{kassa.getFd(), kassa.getFp()});
            pos.waitFor(() -> printed.size() == 1);
            sent(pos, order);
        }
    }

    @Test
    public void aReceiptTheRegisterRefusesIsShownAsAnErrorAndLeftForARetry() throws Exception {
        equipment(12, 1, "0", "127.0.0.1", "5555");
        try (Pos pos = Pos.login("Кассир")) {
            openShiftWithPrinter(pos);
            String first = sell(pos);
            View pay = payScreen(pos);
            keys(pos, pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            Kassa firstKassa = fiscalised(pos, first);
            sent(pos, first);
            // the register's shift, opened by the first receipt, is now over 24 hours old
            pos.activity.fptr.open();
            pos.activity.fptr.setParam(65590, new Date(System.currentTimeMillis() + 25L * 3600 * 1000));
            pos.activity.fptr.writeDateTime();
            pos.activity.fptr.close();

            String order = sell(pos);
            pay = payScreen(pos);
            keys(pos, pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            pos.waitFor(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
                return message != null && message.getText().toString().contains("Устраните неисправность ККМ");
            });
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals("", kassa.getFd());
            assertTrue(!firstKassa.getFd().equals(kassa.getFd()));
            assertEquals(Integer.valueOf(1), new Order().getFromBase(order, context).getPay());
            Button retry = pos.fragment("basket").getView().findViewById(R.id.btPayment);
            assertEquals("ККМ", retry.getText().toString());
        }
    }

    /**
     * Waits for the cash record of the document to reach the server, so that no send of this test
     * is still on its way when the next test's server takes the same address field.
     */
    private static void sent(Pos pos, String document) {
        pos.waitFor(() -> pos.server.stored("kassas").toString().contains("\"" + document + "\""));
    }

    /** Waits for the register's answer stored with the sale's cash record. */
    private Kassa fiscalised(Pos pos, String order) {
        pos.waitFor(() -> new Kassa().getFromBaseByCheck(order, 1, context).getFrtime() != null);
        Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
        assertEquals(Integer.valueOf(2), new Order().getFromBase(order, context).getPay());
        return kassa;
    }

    private void equipment(int ind, int tip, String interf, String address, String port) {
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

    /**
     * Opens the shift with 1000.00 in the drawer, then makes a listener the only printer: the
     * cafe's receipt printer (equipment ind 1), in place of the kitchen printers of the settings.
     */
    private void openShiftWithPrinter(Pos pos) throws IOException {
        pos.activity.onFragmentInteraction("open smena");
        pos.idle();
        ((SmenaFragment) pos.fragment("smena")).openSmena("100000");
        pos.waitFor(() -> pos.activity.smenaOpen && pos.activity.smena instanceof SmenaFull);
        printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!printer.isClosed()) {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    printed.add(in.readAllBytes());
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        new DatabaseHelper(context).getWritableDatabase().delete("equipment", "tip = 0", null);
        equipment(1, 0, "0", "127.0.0.1", String.valueOf(printer.getLocalPort()));
    }

    /** Taps Круассан (120.00) in the catalogue (a new check takes table 1); the check number. */
    private static String sell(Pos pos) {
        pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
        ((KatalogFragment) pos.fragment("katalog")).toBasket("104", "1005", "");
        pos.idle();
        if (pos.fragment("table") != null && pos.fragment("table").isVisible()) pos.activity.selectTable(1);
        pos.idle();
        return pos.activity.order.getOrder();
    }

    private static View payScreen(Pos pos) {
        pos.activity.onFragmentInteraction("basket");
        pos.idle();
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));
        pos.waitFor(() -> pos.fragment("payment") != null && pos.fragment("payment").isVisible());
        return pos.fragment("payment").getView();
    }

    private static void keys(Pos pos, View keypad, String digits) {
        for (char c : digits.toCharArray()) {
            pos.click(keypad.findViewById(pos.activity.getResources().getIdentifier("button" + c, "id", pos.activity.getPackageName())));
        }
    }
}
