/*
 * Runs card payment and its reversal through the 2can path. A P17 reader row is saved before login
 * so the activity starts with set2can, a croissant is paid by card, and the stored Kassa rows, the
 * order's pay value and the activity's transaction item are checked. PaymentController's test
 * switch decides whether the acquirer approves; each test sets it as needed, and the @After method
 * puts it back to declining. A return is a separate order whose number is the paid one prefixed
 * with "в".
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import ibox.pro.sdk.external.PaymentController;

/** Job 9: card payment and its reversal on the 2can terminal (a P17 reader over Bluetooth). */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reset after every test, so a test that sets approval cannot leave the next one approved.
     */
    @After
    public void acquirerDeclinesAgain() {
        PaymentController.setApproveForTest(false);
    }

    @Test
    public void approvedCardPaymentIsReversedByTheReturn() throws Exception {
        PaymentController.setApproveForTest(true);
        try (Pos pos = cashierWithReader()) {
            String order = payByCard(pos);
            pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
            Kassa paid = new Kassa().getFromBaseByCheck(order, 1, pos.activity);
            // 12000 kopecks is the 120.00 croissant, paid fully cashless. The Kassa row carries
            // the id of the transaction the activity holds.
            assertEquals(Integer.valueOf(12000), paid.getSumBeznal());
            assertEquals(pos.activity.transactionItem.getID(), paid.getTransactionID());
            assertEquals(Integer.valueOf(2), new Order().getFromBase(order, pos.activity).getPay());

            pos.returnClosedOrder();
            // The return is written under "в" plus the order number, and a pay value of 2 there
            // means the reversal has been booked.
            pos.waitFor(() -> new Order().getFromBase("в" + order, pos.activity).getPay() == 2);
            assertEquals("Отмена", pos.activity.transactionItem.getOperation());
            // The last transaction is now the cancellation of the same 120.00.
            assertEquals("120.00", pos.activity.transactionItem.getAmount());
            assertEquals(Integer.valueOf(12000), new Kassa().getFromBaseByCheck("в" + order, 4, pos.activity).getSumBeznal());
        }
    }

    @Test
    public void declinedCardLeavesTheOrderUnpaidOnThePaymentScreen() throws Exception {
        try (Pos pos = cashierWithReader()) {
            String order = payByCard(pos);
            pos.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Оплата картой не прошла"));
            // A declined card keeps the payment screen open, leaves pay at 0 and writes no comment
            // on the order's Kassa row.
            assertTrue(pos.fragment("payment").isVisible());
            assertEquals(Integer.valueOf(0), pos.activity.order.getPay());
            assertNull(new Kassa().getFromBaseByCheck(order, 1, pos.activity).getComment());
        }
    }

    @Test
    public void declinedReversalLeavesTheReturnToPayBackOnce() throws Exception {
        PaymentController.setApproveForTest(true);
        try (Pos pos = cashierWithReader()) {
            String order = payByCard(pos);
            pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
            // Declining only from here lets the payment through but makes the reversal fail, which
            // leaves the return order unpaid.
            PaymentController.setApproveForTest(false);
            pos.returnClosedOrder();
            pos.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Возврат по карте не прошёл"));
            assertEquals(Integer.valueOf(0), new Order().getFromBase("в" + order, pos.activity).getPay());

            PaymentController.setApproveForTest(true);
            // A second press of Return pays the same return back once the acquirer approves.
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btReturn));
            pos.waitFor(() -> new Order().getFromBase("в" + order, pos.activity).getPay() == 2);
            // Recounting the shift shows one return and a cashless sum of 0: the 120.00 taken and
            // the 120.00 returned cancel out, and the failed try adds nothing.
            Smena smena = Smena.recalcSmena(pos.activity.numerator.getSmena(), pos.activity);
            assertEquals(Integer.valueOf(1), smena.getColKassaBack());
            assertEquals(Integer.valueOf(0), smena.getSumBeznal());
        }
    }

    /** A P17 card reader paired over Bluetooth, set up before the start; the cashier's login. */
    private Pos cashierWithReader() throws Exception {
        // The phone must report Bluetooth for the reader to be used. The row is written before
        // Pos.login so that the start sees it.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Equipment reader = new Equipment();
        reader.setId(60);
        reader.setTip(11);
        reader.setModel("P17");
        reader.setInterf("2");
        reader.setAddress("00:11:22:33:44:55");
        reader.setPort("");
        reader.setId_sklad(1);
        reader.saveToBase(context);
        Pos pos = Pos.login("Кассир");
        // Fails early if the reader row did not switch the activity to the 2can path.
        assertTrue(pos.activity.set2can);
        return pos;
    }

    /** Shift open, one croissant (120.00), card on the payment screen, Enter. The order number. */
    private static String payByCard(Pos pos) {
        pos.openShiftWith("5");
        // The croissant is paid only once the shift has become a SmenaFull.
        pos.waitFor(() -> pos.activity.smena instanceof SmenaFull);
        return pos.paidCroissant(null);
    }
}
