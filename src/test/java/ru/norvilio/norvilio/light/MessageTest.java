/*
 * Tests of an order's messages screen, opened from the basket's comment button. Each test goes to
 * the basket through the drawer, starts a new check, writes messages with etMessage and btMessage,
 * then reopens the screen and toggles a row's chChutPrint box. Results are read back from Chut's
 * queries by order number: all messages of the order, and those marked for the kitchen ticket.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the messages of an order (the basket's comment button, "open chut"). */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * One message is marked for printing as it is written, the other later from its row; both then
     * count for printing, and each carries the logged-in user's name.
     */
    @Test
    public void messagesAreWrittenToTheOrderAndMarkedForTheKitchenTicket() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            basket(pos);
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btNewCheck));
            // The basket is opened again after a new check so that pos.activity.order is the new
            // one.
            basket(pos);
            String order = pos.activity.order.getOrder();

            View v = messages(pos);
            ((EditText) v.findViewById(R.id.etMessage)).setText("без сахара");
            ((CheckBox) v.findViewById(R.id.chPrintMessag)).setChecked(true);
            pos.click(v.findViewById(R.id.btMessage));
            // Writing a message returns to the basket, so the next message needs the screen opened
            // again.
            pos.waitFor(() -> pos.fragment("basket").isVisible());
            v = messages(pos);
            ((EditText) v.findViewById(R.id.etMessage)).setText("подать вместе");
            pos.click(v.findViewById(R.id.btMessage));

            v = messages(pos);
            ViewGroup list = v.findViewById(R.id.linMessage);
            assertEquals(2, list.getChildCount());
            // The rows' order on screen is not assumed; only the second message's box is clicked.
            for (int i = 0; i < 2; i++) {
                View row = list.getChildAt(i);
                if (((TextView) row.findViewById(R.id.tvChutText)).getText().toString().equals("подать вместе")) {
                    pos.click(row.findViewById(R.id.chChutPrint));
                }
            }
            ArrayList<Chut> all = Chut.getFromBaseByOrder(order, pos.activity);
            assertEquals(2, all.size());
            assertEquals(2, Chut.getFromBaseForPrint(order, pos.activity).size());
            assertEquals("Кассир", all.get(0).getName());
        }
    }

    /**
     * Sends an order with a product to the kitchen (state 3), then marks its message for printing:
     * one message counts for printing and the order stays at state 3.
     */
    @Test
    public void markingAMessageForPrintLeavesTheOrderInTheKitchen() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            basket(pos);
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btNewCheck));
            // A product in the check is needed for the payment button to send the order to the
            // kitchen.
            pos.activity.sendProductToBasket("102", "1003", "порция", "", "", "", "", "");
            basket(pos);
            String order = pos.activity.order.getOrder();
            View v = messages(pos);
            ((EditText) v.findViewById(R.id.etMessage)).setText("без сахара");
            pos.click(v.findViewById(R.id.btMessage));
            pos.waitFor(() -> pos.fragment("basket").isVisible());
            // "приготовить": the order goes to the kitchen
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));
            assertEquals(3, new Order().getFromBase(order, pos.activity).getState().intValue());

            v = messages(pos);
            // Row 0 is the only message of this order.
            pos.click(((ViewGroup) v.findViewById(R.id.linMessage)).getChildAt(0).findViewById(R.id.chChutPrint));
            assertEquals(1, Chut.getFromBaseForPrint(order, pos.activity).size());
            assertEquals(3, new Order().getFromBase(order, pos.activity).getState().intValue());
        }
    }

    /**
     * Opens the basket through the drawer and lets the fragment start.
     */
    private static void basket(Pos pos) {
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_basket));
        pos.idle();
    }

    /** The basket's comment button opens the messages of the open order. */
    private static View messages(Pos pos) {
        // The messages fragment is tagged "chut"; its root view is returned for the test to fill.
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btKomment));
        pos.waitFor(() -> pos.fragment("chut") != null && pos.fragment("chut").isVisible());
        return pos.fragment("chut").getView();
    }
}
