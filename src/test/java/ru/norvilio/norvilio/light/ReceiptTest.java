/*
 * Drives a logged-in point of sale through croissant sales and checks what the register stored and
 * what the receipt printer received. Each test picks its equipment with a static Pos setup call,
 * logs in and opens a shift. It then points the receipt printer at the printed list, pays, and
 * waits in fiscalised until the sale's cash record has a register time. The register's own last
 * document is read back and compared with the fd and fp stored on that record. The @After method
 * resets the card approval flag and the Obnolor files path, so every test starts from the same
 * state.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import ibox.pro.sdk.external.PaymentController;
import jpos.FiscalPrinter;
import jpos.JposException;

/**
 * Job 7: the fiscal receipt of a sale on either register (the ATOL and Obnolor stand-ins, found
 * at the start), and the receipt and card slip printed on the cafe's receipt printer, a LAN
 * printer played by a listener on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the printer listener adds each received job while the test thread polls
     * the list's size in waitFor; each element holds the bytes of one print job.
     */
    private final List<byte[]> printed = Collections.synchronizedList(new ArrayList<>());

    @After
    public void resetStandIns() {
        // Turned back off after every test, so a test that switched card approval on does not
        // carry it into the next one.
        PaymentController.setApproveForTest(false);
        // Clearing the property keeps a later test from reusing a files path that an Obnolor setup
        // left behind.
        System.clearProperty("obnolor.filesPath");
    }

    @Test
    public void cardSaleIsFiscalisedOnTheAtolRegisterAndTheSlipAndReceiptArePrinted() throws Exception {
        Pos.cardReaderAndAtol(context);
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            // A null argument pays by card, as the Beznal sum below shows; "200" pays cash, as in
            // the Obnolor test.
            String order = pos.paidCroissant(null);
            Kassa kassa = fiscalised(pos, order);
            // 12000 is the croissant's 120.00 in kopecks.
            assertEquals(Integer.valueOf(12000), kassa.getSumBeznal());
            // The register is opened on its own here; the integer parameter read back, turned into
            // a string with String.valueOf, must equal the stored fd, and the string parameter
            // must equal fp.
            pos.activity.fptr.open();
            pos.activity.fptr.setParam(65622, 5);          // last document of the fiscal storage
            pos.activity.fptr.fnQueryData();
            assertEquals(String.valueOf(pos.activity.fptr.getParamInt(65598)), kassa.getFd());
            assertEquals(pos.activity.fptr.getParamString(65626), kassa.getFp());
            pos.activity.fptr.close();
            pos.waitFor(() -> printed.size() == 2);          // the card slip, then the receipt
            // Both jobs must be non-empty; their content is not checked.
            assertTrue(printed.get(0).length > 0 && printed.get(1).length > 0);
            pos.sent(order);
        }
    }

    @Test
    public void cashSaleIsFiscalisedOnTheObnolorRegisterAndTheReceiptIsPrinted() throws Exception {
        Pos.obnolorRegister(context);
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            String order = pos.paidCroissant("200");
            Kassa kassa = fiscalised(pos, order);
            assertEquals(Integer.valueOf(12000), kassa.getSumNal());
            // connect, readLastReceipt and disconnect are called in this order; the returned array
            // holds the fd at index 0 and the fp at index 1, and the pair is compared with the
            // stored record.
            pos.activity.obnolorPrinter.connect(pos.activity.obnolor);
            String[] last = pos.activity.obnolorPrinter.readLastReceipt(pos.activity.obnolor);
            pos.activity.obnolorPrinter.disconnect(pos.activity.obnolor);
            assertArrayEquals(new String[]{last[0], last[1]}, new String[]{kassa.getFd(), kassa.getFp()});
            // A cash sale prints only the receipt, so one job is expected here against two for a
            // card sale.
            pos.waitFor(() -> printed.size() == 1);
            pos.sent(order);
        }
    }

    @Test
    public void aReceiptTheRegisterRefusesIsShownAsAnErrorAndLeftForARetry() throws Exception {
        Pos.equipment(context, 12, 1, "0", "127.0.0.1", "5555");
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            String first = pos.paidCroissant("200");
            // firstKassa keeps the non-empty fd of a receipt the register accepted, to compare
            // with the refused sale below.
            Kassa firstKassa = fiscalised(pos, first);
            pos.sent(first);
            // the register's shift, opened by the first receipt, is now over 24 hours old
            pos.activity.fptr.open();
            // 25 × 3,600 × 1,000 = 90,000,000 ms ahead, one hour past the 24-hour mark, so the
            // next receipt is refused.
            pos.activity.fptr.setParam(65590, new Date(System.currentTimeMillis() + 25L * 3600 * 1000));
            pos.activity.fptr.writeDateTime();
            pos.activity.fptr.close();

            String order = pos.paidCroissant("200");
            // fiscalised is not used here, because the register time never arrives; the wait ends
            // on the error dialog's message instead, and both nulls are checked because no dialog,
            // or a dialog without a message view, may be the latest one while polling.
            pos.waitFor(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
                return message != null && message.getText().toString().contains("Устраните неисправность ККМ");
            });
            // The refused sale still has a cash record, but with an empty fd, and the order's pay
            // stays 1 instead of the 2 that a fiscalised sale reaches.
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals("", kassa.getFd());
            assertTrue(!firstKassa.getFd().equals(kassa.getFd()));
            assertEquals(Integer.valueOf(1), new Order().getFromBase(order, context).getPay());
            // The basket's payment button now reads "ККМ", the way to retry the register.
            Button retry = pos.fragment("basket").getView().findViewById(R.id.btPayment);
            assertEquals("ККМ", retry.getText().toString());
        }
    }

    @Test
    public void theObnolorRegisterGetsTheWeighedItemAndItsPaymentToTheKopeck() throws Exception {
        List<Long> item = new ArrayList<>();
        ObnolorFiscalPrinter printer = Pos.obnolor(context, new ObnolorFiscalPrinter(new FiscalPrinter()) {
            @Override
            public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
                super.printRecItem(description, price, quantity, vatInfo, unitPrice, unitName);
                item.add((long) quantity);
                item.add(unitPrice);
            }
        });
        CashProduct cookies = new CashProduct();
        cookies.Name = "Печенье весовое";
        cookies.Quantity = 1.001;
        cookies.MeasurementUnit = "кг";
        cookies.PriceWithDiscount = 19.99;
        cookies.Price = 20.01;
        cookies.Tax = 0;
        CashCheck check = new CashCheck();
        check.CashierName = "Кассир";
        check.PaymentType = 1;
        check.Electronic = false;
        check.ElectronicPayment = 20.01;
        check.FullPay = 20.01;
        check.cashProducts = new ArrayList<>(Collections.singletonList(cookies));
        new Obnolor().processCheck(printer, check);
        assertEquals(Arrays.asList(1001000L, 1999L), item);
        assertEquals("20.01", printer.fsReadReceipt().get(1));
    }


    /** Waits for the register's answer stored with the sale's cash record. */
    private Kassa fiscalised(Pos pos, String order) {
        // Polls until the record fetched with 1 has a register time, then fetches it again to
        // return it; every fiscalised order in these tests must also reach pay 2.
        pos.waitFor(() -> new Kassa().getFromBaseByCheck(order, 1, context).getFrtime() != null);
        Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
        assertEquals(Integer.valueOf(2), new Order().getFromBase(order, context).getPay());
        return kassa;
    }
}
