/*
 * Robolectric tests cover the payment screen: cash, mixed cash and card, and bonus. Each test logs
 * in with Pos.login, opens a shift without printers, sells a croissant of 120.00 with pos.sell,
 * types rubles on the pay keys and presses Enter. It then reads the Kassa record by order number,
 * along with Order, Smena and SmenaProduct, in kopecks. The card test switches PaymentController's
 * test approval and saves a card reader before login, and @After turns approval back off. bonus
 * sets a client's bonus balance in kopecks.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ibox.pro.sdk.external.PaymentController;

/**
 * Job 6: payment by cash, card, mixed and bonus on the payment screen, recorded as a cash record
 * of the shift with the stock write-off. No receipt printer is set up (the cafe's receipt printer
 * has no equipment row), no register.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * This context reads and writes the local store directly, apart from the Pos activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void declineCards() {
        // The approval switch is static, so it is reset to false after each test; otherwise a test
        // that approved cards would affect later ones.
        PaymentController.setApproveForTest(false);
    }

    @Test
    public void tooLittleCashIsRefusedThenTheSaleIsRecordedWithChangeAndWrittenOff() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            String order = pos.sell("104", "1005");          // Круассан, 120.00
            View pay = pos.payScreen();
            // 1 ruble is less than 120, so the payment screen stays and no Kassa record has a
            // number.
            pos.keys(pay, "1");
            pos.click(pay.findViewById(R.id.buttonEnter));
            assertTrue(pos.fragment("payment").isVisible());
            assertNull(new Kassa().getFromBaseByCheck(order, 1, context).getNum());

            // The keys append to the "1" already entered, so the amount given becomes 150.
            pos.keys(pay, "50");                             // 150 given
            pos.click(pay.findViewById(R.id.buttonEnter));
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals(Integer.valueOf(12000), kassa.getSumNal());
            // 15000 − 12000 leaves 3000 kopecks of change, which the dialog shows as "30.00р".
            assertEquals(Integer.valueOf(3000), kassa.getSumSdacha());
            TextView change = ShadowDialog.getLatestDialog().findViewById(R.id.tvSdacha);
            assertEquals("30.00р", change.getText().toString());
            Order paid = new Order().getFromBase(order, context);
            assertEquals(Integer.valueOf(2), paid.getPay());
            assertEquals(Integer.valueOf(6), paid.getState());
            Smena smena = pos.activity.smena;
            assertEquals(Integer.valueOf(1), smena.getColKassa());
            // The closing sum is 112000 kopecks, the 100000 the shift opened with plus the 12000
            // sale, from one cash record.
            assertEquals(Integer.valueOf(112000), smena.getCloseSumma());
            SmenaProduct stock = new SmenaProduct().getFromBase(smena.getNumSmena(), 104, context);
            assertEquals(Integer.valueOf(1), stock.getOutCol());
            // One croissant was sold with no stock counted in, so the closing count goes to −1.
            assertEquals(Integer.valueOf(-1), stock.getCloseCol());
            pos.sent(order);
        }
    }

    @Test
    public void theTerminalTakesTheCardPartOfAMixedPaymentAndADeclinedCardRecordsNothing() throws Exception {
        // Approval and the reader are set before Pos.login, and set2can is already true after the
        // start.
        PaymentController.setApproveForTest(true);
        cardTerminal();
        try (Pos pos = Pos.login("Кассир")) {
            assertTrue(pos.activity.set2can);
            pos.openShiftWithoutPrinters();
            String order = pos.sell("104", "1005");
            View pay = pos.payScreen();
            // In mixed mode the 50 typed is cash, and the remaining 70 goes to the card: 5000 and
            // 7000 kopecks.
            pos.click(pay.findViewById(R.id.swNalBeznal));
            pos.keys(pay, "50");
            pos.click(pay.findViewById(R.id.buttonEnter));
            // The terminal answers asynchronously, so the test waits until the Kassa record has a
            // number.
            pos.waitFor(() -> new Kassa().getFromBaseByCheck(order, 1, context).getNum() != null);
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals(Integer.valueOf(5000), kassa.getSumNal());
            assertEquals(Integer.valueOf(7000), kassa.getSumBeznal());
            // The terminal's transaction ID is stored on the Kassa record, and the transaction
            // amount is the card part, 70.00.
            assertEquals(pos.activity.transactionItem.getID(), kassa.getTransactionID());
            assertEquals("70.00", pos.activity.transactionItem.getAmount());
            assertEquals(Integer.valueOf(7000), pos.activity.smena.getSumBeznal());
            pos.sent(order);

            PaymentController.setApproveForTest(false);
            // With approval off the card is declined; once waitTerminalAnswer is false, the
            // payment screen is still shown, no record exists and the order's pay is 0.
            String declined = pos.paidCroissant(null);
            pos.waitFor(() -> !pos.activity.waitTerminalAnswer);
            assertTrue(pos.fragment("payment").isVisible());
            assertNull(new Kassa().getFromBaseByCheck(declined, 1, context).getNum());
            assertEquals(Integer.valueOf(0), new Order().getFromBase(declined, context).getPay());
        }
    }

    /** The card field shows the card sum's own kopecks; in mixed mode cash that covers the check is recorded as cash. */
    @Test
    public void cashCoveringAMixedPaymentIsRecordedAsCash() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            String order = pos.sell("104", "1005");          // Круассан, 120.00
            View pay = pos.payScreen();
            // Tapping the card field fills it with the whole 120,00 including kopecks, with a
            // comma; tapping the cash field switches back before mixed mode is turned on.
            pos.click(pay.findViewById(R.id.tvKarta));
            assertEquals("120,00", ((TextView) pay.findViewById(R.id.tvKarta)).getText().toString());
            pos.click(pay.findViewById(R.id.tvNal));
            pos.click(pay.findViewById(R.id.swNalBeznal));
            // 200 cash covers the 120 check, so nothing goes to the card and 200 − 120 gives 8000
            // kopecks of change.
            pos.keys(pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals(Integer.valueOf(12000), kassa.getSumNal());
            assertEquals(Integer.valueOf(0), kassa.getSumBeznal());
            assertEquals(Integer.valueOf(8000), kassa.getSumSdacha());
            pos.sent(order);

            // with 10.50 of bonus, as in cash mode: 109 in cash, its kopecks the rounding, 91 change
            bonus(101, 1050);
            String withBonus = pos.sell("104", "1005");
            pos.activity.selectedKlient(101);
            pay = pos.payScreen();
            pos.click(pay.findViewById(R.id.tvBonus));
            pos.click(pay.findViewById(R.id.swNalBeznal));
            pos.keys(pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            kassa = new Kassa().getFromBaseByCheck(withBonus, 1, context);
            assertEquals(Integer.valueOf(10900), kassa.getSumNal());
            assertEquals(Integer.valueOf(9100), kassa.getSumSdacha());
            // The 50 kopecks of discount are the 0.50 of 109.50 that were dropped.
            assertEquals(Integer.valueOf(50), kassa.getSumSkidka());
            pos.sent(withBonus);
        }
    }

    @Test
    public void bonusIsCappedAtTheTotalAndItsKopecksAreNotChargedTwice() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            bonus(101, 1050);                                 // Иванов Иван: 10.50
            String order = pos.sell("104", "1005");
            pos.activity.selectedKlient(101);
            View pay = pos.payScreen();
            // Tapping the bonus field applies the selected client's bonus to the check.
            pos.click(pay.findViewById(R.id.tvBonus));
            pos.keys(pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            // 120.00 less 10.50 bonus leaves 109.50: 109 in cash (its kopecks dropped as the
            // rounding, as for a check without bonus) and 91 change out of 200.
            Kassa kassa = new Kassa().getFromBaseByCheck(order, 1, context);
            assertEquals(Integer.valueOf(1050), kassa.getSumBonus());
            assertEquals(Integer.valueOf(10900), kassa.getSumNal());
            assertEquals(Integer.valueOf(9100), kassa.getSumSdacha());
            assertEquals(Integer.valueOf(50), kassa.getSumSkidka());

            // A balance of 500.00 is more than the check, so the bonus is capped at 12000 and cash
            // is 0; Enter completes the sale without any keys typed.
            bonus(101, 50000);                                // 500.00, more than the check
            String all = pos.sell("104", "1005");
            pos.activity.selectedKlient(101);
            pay = pos.payScreen();
            pos.click(pay.findViewById(R.id.tvBonus));
            pos.click(pay.findViewById(R.id.buttonEnter));
            kassa = new Kassa().getFromBaseByCheck(all, 1, context);
            assertEquals(Integer.valueOf(12000), kassa.getSumBonus());
            assertEquals(Integer.valueOf(0), kassa.getSumNal());
            // The check passes whether the payment fragment has been removed (null) or only
            // hidden.
            assertFalse(pos.fragment("payment") != null && pos.fragment("payment").isVisible());
            pos.sent(all);
        }
    }


    private void bonus(int kid, int kopecks) {
        // The client is read by kid, given the new balance in kopecks, and saved back, so the next
        // sale for this client sees the balance.
        Klient klient = new Klient().getFromBaseByKid(kid, context);
        klient.setBonus(kopecks);
        klient.saveToBase(context);
    }

    /** A P17 card reader (Bluetooth) of the stand-in terminal, set up before the start. */
    private void cardTerminal() {
        // The Bluetooth system feature is switched on in the shadow package manager, and the
        // reader row is saved before the app starts.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth", true);
        Equipment reader = new Equipment();
        reader.setId(11);
        reader.setTip(11);
        reader.setModel("P17");
        reader.setInterf("2");
        reader.setAddress("00:11:22:33:44:55");
        reader.setPort("0");
        reader.setId_sklad(1);
        reader.saveToBase(context);
    }
}
