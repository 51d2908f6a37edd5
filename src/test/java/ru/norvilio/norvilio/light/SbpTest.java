/*
 * Pays a croissant by SBP through a QR and checks the QR's state on the test server, the sale's
 * cash record and the order. qr opens a shift, puts one croissant in the basket and chooses card
 * with the SBP switch; this opens the QR screen and leaves a CREATED QR on the server. The tests
 * then pay the QR through pos.server or leave it unpaid, press status, revoke or enter, and use
 * returnClosedOrder to cancel. answerAll(500) makes every server answer an error until
 * answerAll(null), and refused checks that each failed request ends with a toast and no dialog
 * still showing.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: an SBP QR created from the payment screen, paid at the bank, cancelled on a return. */
@RunWith(RobolectricTestRunner.class)
public class SbpTest {

    @Test
    public void qrIsShownPaidAtTheBankAndCancelledByTheReturn() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            String order = qr(pos);
            // The server kept the QR request with the order number and a summa of 12000 kopecks
            // for the 120.00 croissant.
            JsonObject bank = pos.server.stored("sbp").get(0).getAsJsonObject();
            assertEquals(order, bank.get("order").getAsString());
            assertEquals(12000, bank.get("summa").getAsInt());
            View qr = pos.fragment("QR").getView();
            // A non-null drawable shows that the QR image was drawn.
            assertNotNull(((ImageView) qr.findViewById(R.id.imageView)).getDrawable());

            // paySbp marks the QR paid on the server; the status press then finds it paid and goes
            // back to the catalogue.
            assertTrue(pos.server.paySbp(order));
            pos.click(qr.findViewById(R.id.btStatus));
            pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
            // The sale record carries the 12000 card sum and the comment "оплата СБП".
            Kassa paid = new Kassa().getFromBaseByCheck(order, 1, pos.activity);
            assertEquals(Integer.valueOf(12000), paid.getSumBeznal());
            assertEquals("оплата СБП", paid.getComment());

            // Returning a paid SBP order must cancel the QR at the bank, then give the return
            // order pay 2 and a 12000 card record fetched with 4.
            pos.returnClosedOrder();
            pos.waitFor(() -> "CANCELLED".equals(pos.server.sbpState(order)));
            pos.waitFor(() -> new Order().getFromBase("в" + order, pos.activity).getPay() == 2);
            assertEquals(Integer.valueOf(12000), new Kassa().getFromBaseByCheck("в" + order, 4, pos.activity).getSumBeznal());
        }
    }

    @Test
    public void unpaidQrLeavesTheOrderUnpaidAndAPaidOrderGetsNoSecondQr() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            String order = qr(pos);
            View qr = pos.fragment("QR").getView();
            pos.click(qr.findViewById(R.id.btStatus));
            // While the QR is unpaid, the status reads "Создан", the order keeps pay 0 and its
            // sale record has no comment.
            pos.waitFor(() -> ((TextView) qr.findViewById(R.id.tvStatus)).getText().toString().equals("Создан"));
            assertEquals(Integer.valueOf(0), pos.activity.order.getPay());
            assertNull(new Kassa().getFromBaseByCheck(order, 1, pos.activity).getComment());

            assertTrue(pos.server.paySbp(order));
            // Revoke goes back to the payment screen; the QR was paid in the meantime, so choosing
            // SBP again shows a toast instead of making a second QR, and the payment screen stays.
            pos.click(qr.findViewById(R.id.btRevoke));
            View pay = pos.fragment("payment").getView();
            pos.click(pay.findViewById(R.id.tvKarta));
            pos.click(pay.findViewById(R.id.swSBP));
            pos.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("уже есть оплата СБП"));
            assertTrue(pos.fragment("payment").isVisible());
            // the cashier confirms the payment the bank has taken
            pos.click(pay.findViewById(R.id.buttonEnter));
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("оплата СБП", new Kassa().getFromBaseByCheck(order, 1, pos.activity).getComment());
            // Only the first QR request was stored, so no second QR was asked for.
            assertEquals(1, pos.server.stored("sbp").size());
        }
    }

    /** A server error on the status, on a new QR and on the return's cancel: each wait ends and is reported. */
    @Test
    public void serverErrorsEndTheWaitOfEachSbpRequest() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            String order = qr(pos);
            // Every request now fails with 500, starting with the status check.
            pos.server.answerAll(500);
            pos.click(pos.fragment("QR").getView().findViewById(R.id.btStatus));
            refused(pos);

            pos.click(pos.fragment("QR").getView().findViewById(R.id.btRevoke));
            View pay = pos.fragment("payment").getView();
            pos.click(pay.findViewById(R.id.tvKarta));
            pos.click(pay.findViewById(R.id.swSBP));
            refused(pos);
            assertTrue(pos.fragment("payment").isVisible());

            // The server answers again so the payment goes through, then fails again so that only
            // the return's cancel is refused, and the QR stays PAID.
            pos.server.answerAll(null);
            assertTrue(pos.server.paySbp(order));
            pos.click(pay.findViewById(R.id.buttonEnter));
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.server.answerAll(500);
            pos.returnClosedOrder();
            refused(pos);
            assertEquals("PAID", pos.server.sbpState(order));
            // Normal answers are restored before the try block closes the Pos.
            pos.server.answerAll(null);
        }
    }

    private static void refused(Pos pos) {
        pos.waitFor(() -> "Ошибка связи. Проверьте пароль".equals(ShadowToast.getTextOfLatestToast()));
        // The wait dialog must be closed, not left showing; toasts are reset so the next refused
        // call waits for a new toast instead of matching this one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
    }

    /** Shift open, one croissant (120.00) in the basket, card with SBP on the payment screen: the
     *  QR screen. Returns the order number. */
    private static String qr(Pos pos) {
        pos.openShiftWith("5");
        // The catalogue is used only once the shift object is a SmenaFull.
        pos.waitFor(() -> pos.activity.smena instanceof SmenaFull);
        ((KatalogFragment) pos.fragment("katalog")).toBasket("104", "1005", "штука");
        pos.idle();
        View pay = pos.payScreen();
        pos.click(pay.findViewById(R.id.tvKarta));
        pos.click(pay.findViewById(R.id.swSBP));
        pos.waitFor(() -> pos.fragment("QR") != null && pos.fragment("QR").isVisible());
        // The server holds the QR as CREATED before any payment.
        assertEquals("CREATED", pos.server.sbpState(pos.activity.order.getOrder()));
        return pos.activity.order.getOrder();
    }
}
