/*
 * Sells through the point of sale, then returns the order from the closed orders list and checks
 * the return order, its cash record and the shift counters. openReturn goes to the closed orders,
 * opens the first order and presses the return button, which turns the basket into the return
 * order: "в" followed by the sale's number. payBack presses the same button again and confirms the
 * reason dialog. Return records are fetched with 4 and sale records with 1. The printed list
 * counts the receipts, and pos.sent is called for one order before the next request starts.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ibox.pro.sdk.external.PaymentController;

/**
 * Job 10: the return of a closed order, opened from the list of closed orders ("возврат
 * покупки"): the return order "в<number>", the pay-out with its reason, recorded as a return cash
 * record of the shift, with the return receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the printer listener appends jobs while waitFor reads the size.
     */
    private final List<byte[]> printed = Collections.synchronizedList(new ArrayList<>());

    @After
    public void resetStandIns() {
        PaymentController.setApproveForTest(false);
    }

    @Test
    public void aClosedCashOrderIsPaidBackFromTheClosedOrdersListWithItsReceipt() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            // A cash sale of one croissant, 12000 kopecks.
            String order = sellAndPayCash(pos, 1);
            pos.waitFor(() -> printed.size() == 1);           // the sale's receipt
            pos.sent(order);                                  // one request at a time

            openReturn(pos, order);
            // openReturn switched the basket to the return order, whose number is the sale's with
            // "в" in front; state 7 holds both before and after the pay-out.
            assertEquals("в" + order, pos.activity.order.getOrder());
            assertEquals(Integer.valueOf(7), pos.activity.order.getState());
            // The reason "Брак" ends up after "возврат покупки " in the return record's comment.
            payBack(pos, "Брак");
            Kassa back = new Kassa().getFromBaseByCheck("в" + order, 4, context);
            assertEquals(Integer.valueOf(12000), back.getSumNal());
            assertEquals("возврат покупки Брак", back.getComment());
            Order returned = new Order().getFromBase("в" + order, context);
            assertEquals(Integer.valueOf(2), returned.getPay());
            assertEquals(Integer.valueOf(7), returned.getState());
            // colKassaBack counts the shift's return records, so one pay-out gives 1.
            assertEquals(Integer.valueOf(1), pos.activity.smena.getColKassaBack());
            assertEquals(Integer.valueOf(100000), pos.activity.smena.getCloseSumma());
            // The second job is the return's receipt, printed after the sale's receipt.
            pos.waitFor(() -> printed.size() == 2);           // the return's receipt
            pos.sent("в" + order);
        }
    }

    @Test
    public void aCardOrderIsCancelledOnTheTerminalAndReturnedOnTheRegister() throws Exception {
        Pos.cardReaderAndAtol(context);
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            String order = pos.paidCroissant(null);
            // The return is opened only once the card sale's record has a register time.
            pos.waitFor(() -> new Kassa().getFromBaseByCheck(order, 1, context).getFrtime() != null);

            openReturn(pos, order);
            // An empty reason is accepted.
            payBack(pos, "");
            pos.waitFor(() -> new Kassa().getFromBaseByCheck("в" + order, 4, context).getFrtime() != null);
            Kassa back = new Kassa().getFromBaseByCheck("в" + order, 4, context);
            assertEquals(Integer.valueOf(12000), back.getSumBeznal());
            // The terminal's last transaction is recorded with the operation "Отмена".
            assertEquals("Отмена", pos.activity.transactionItem.getOperation());
            pos.activity.fptr.open();
            pos.activity.fptr.setParam(65622, 5);          // last document of the fiscal storage
            pos.activity.fptr.fnQueryData();
            // The return record's fd must equal the register's last document, so the return
            // receipt was the last document fiscalised.
            assertEquals(String.valueOf(pos.activity.fptr.getParamInt(65598)), back.getFd());
            pos.activity.fptr.close();
            assertEquals(Integer.valueOf(2), new Order().getFromBase("в" + order, context).getPay());
            pos.sent("в" + order);
        }
    }

    @Test
    public void aReturnTakesNoMoreThanWasSoldAndIsPaidOutOnce() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWithoutPrinters();
            pos.receiptPrinter(printed);
            String order = sellAndPayCash(pos, 2);           // 2 x 120.00

            openReturn(pos, order);
            // Entering 3 on a line sold twice is capped at 2, the sold quantity.
            amount(pos, "3");
            assertEquals(Integer.valueOf(2), pos.activity.order.getProducts().get(0).getAmount());
            // Going down to 1 makes the return summa 1 × 12000.
            amount(pos, "1");
            assertEquals(Integer.valueOf(12000), pos.activity.order.getSumma());
            payBack(pos, "");
            assertEquals(Integer.valueOf(12000), new Kassa().getFromBaseByCheck("в" + order, 4, context).getSumNal());
            pos.sent("в" + order);

            // A second return attempt makes no new return: the basket keeps the sale's own number,
            // the stored return still holds 1 item with pay 2, and the shift still counts one
            // return record.
            openReturn(pos, order);
            assertEquals(order, pos.activity.order.getOrder());
            Order returned = new Order().getFromBase("в" + order, context);
            assertEquals(Integer.valueOf(2), returned.getPay());
            assertEquals(Integer.valueOf(1), returned.getProducts().get(0).getAmount());
            assertEquals(Integer.valueOf(1), pos.activity.smena.getColKassaBack());
        }
    }


    /** Opens the order from the closed orders list and presses the return button. */
    private static void openReturn(Pos pos, String order) {
        // Waits for the catalogue so that the navigation starts from the main screen.
        pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        // Calls the navigation handler directly with the closed orders item, as a drawer tap
        // would; idle lets the orders fragment build its list.
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_closed));
        pos.idle();
        ViewGroup list = pos.fragment("orders").getView().findViewById(R.id.linOrders);
        // The first row must be the order just sold, as the assertion below checks.
        pos.click(list.getChildAt(0));
        assertEquals(order, pos.activity.order.getOrder());
        // Here btReturn starts the return; in payBack the same button makes the pay-out.
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btReturn));
    }

    /** Presses "выплата" on the return order and gives the reason. */
    private static void payBack(Pos pos, String reason) {
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btReturn));
        // The reason field is found by walking the latest dialog's view tree, not by an id.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(reason);
        pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first EditText in the view or its descendants, or null
     * when there is none; for a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Sets the quantity of the first line through its amount keypad. */
    private static void amount(Pos pos, String digits) {
        ViewGroup lines = pos.fragment("basket").getView().findViewById(R.id.linBasket);
        // Tapping the line's bsCol opens the amount fragment; its keypad takes the digits, then
        // enter.
        pos.click(lines.getChildAt(0).findViewById(R.id.bsCol));
        View keypad = pos.fragment("amount").getView();
        pos.keys(keypad, digits);
        pos.click(keypad.findViewById(R.id.buttonEnter));
    }

    private String sellAndPayCash(Pos pos, int count) {
        // Only the first call's order number is kept; each further call raises the same line, so
        // count 2 gives one line of amount 2 at 12000 each.
        String order = pos.sell("104", "1005");
        for (int i = 1; i < count; i++) pos.sell("104", "1005");
        View pay = pos.payScreen();
        // Types 500 on the payment keypad and confirms; the sale record must then have a number
        // before the order can be returned.
        pos.keys(pay, "500");
        pos.click(pay.findViewById(R.id.buttonEnter));
        assertTrue(new Kassa().getFromBaseByCheck(order, 1, context).getNum() != null);
        return order;
    }
}
