/*
 * Drives the point-of-sale activity under Robolectric through three scenarios, each in a Pos
 * opened with a shift for the same cashier and closed by try-with-resources. In the first, a
 * category chosen from the drawer leads to the keyboard screen, where a typed code adds a product;
 * the order is then paid in cash and the sale is found and highlighted in the shift journal. The
 * second types a code the data does not hold, and the third has a delivery order take its courier
 * from the courier list. The row helper finds a list line by its text, so no scenario depends on
 * row order.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 23: the category list from the drawer, the keyboard input of a code and the shift journal; the courier list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void aCodeTypedAfterACategoryIsSoldAndTheJournalListsTheSale() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            // a check at table 1
            pos.activity.newCheck();
            pos.idle();
            pos.activity.selectTable(1);
            pos.idle();

            NavigationView nav = pos.activity.findViewById(R.id.nav_view);
            pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_katalog_list));
            pos.idle();
            // The category row is found by its visible text; the click must set menuSelected to 2
            // and bring up the keyboard fragment, which the test waits for because the switch is
            // not immediate.
            pos.click(row(pos.fragment("katalog_list").getView(), R.id.tvSeller, "Выпечка"));
            assertEquals(2, pos.activity.menuSelected.intValue());
            pos.waitFor(() -> pos.fragment("keyboard") != null && pos.fragment("keyboard").isVisible());
            View k = pos.fragment("keyboard").getView();
            // the croissant's barcode
            pos.keys(k, "4600000000022");
            pos.click(k.findViewById(R.id.buttonEnter));
            pos.waitFor(() -> pos.activity.order.getProducts().size() == 1);
            // The order id is kept in a local before paying, so the cash-record lookup after the
            // payment still refers to this order once newCheck has started another.
            String order = pos.activity.order.getOrder();
            // The typed code must resolve to option 1005 of the seeded catalogue, the same option
            // the delivery scenario adds by hand.
            assertEquals(1005, pos.activity.order.getProducts().get(0).getOptionId().intValue());
            // Back must return to the category list; the wait covers the fragment transition.
            pos.click(k.findViewById(R.id.buttonBack));
            pos.waitFor(() -> pos.fragment("katalog_list") != null && pos.fragment("katalog_list").isVisible());

            // the sale in cash, then the journal of the shift
            pos.activity.openFragmentBasket();
            pos.idle();
            // added over the list, the basket covers it
            assertTrue(pos.fragment("basket").getView().getBackground() != null);
            // Payment opens the payment fragment, where 200 is typed as the cash tendered and
            // Enter completes the sale.
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));
            View pay = pos.fragment("payment").getView();
            pos.keys(pay, "200");
            pos.click(pay.findViewById(R.id.buttonEnter));
            // The sale is done once the cash record for this order, looked up with 1 as the second
            // argument, has a number.
            pos.waitFor(() -> new Kassa().getFromBaseByCheck(order, 1, pos.activity).getNum() != null);
            pos.activity.newCheck();
            pos.idle();
            pos.activity.openFragmentKassaList();
            pos.idle();
            // The journal row is clicked and then fetched again rather than reused, so the colour
            // check reads whichever view is in the list after the click.
            pos.click(row(pos.fragment("kassaList").getView(), R.id.tvTipOper, "продажа"));
            assertTrue(pos.fragment("kassaList").isVisible());
            View sale = row(pos.fragment("kassaList").getView(), R.id.tvTipOper, "продажа");
            // A selected row must carry the menuActivItem colour as a plain ColorDrawable; any
            // other background type makes this cast throw.
            assertEquals(pos.activity.getColor(R.color.menuActivItem), ((ColorDrawable) sale.getBackground()).getColor());
        }
    }

    @Test
    public void anUnknownCodeAddsNothing() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            pos.activity.openFragmentKeyboard();
            pos.idle();
            View k = pos.fragment("keyboard").getView();
            pos.keys(k, "4600000000099");
            pos.click(k.findViewById(R.id.buttonEnter));
            // The unknown code must raise the dialog titled "New barcode", and the open-basket
            // number is then compared with the one a fresh shift has, showing that nothing was
            // added.
            TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals("Новый штрихкод", title.getText().toString());
            assertEquals("", pos.activity.numerator.getNumBasOpen());
        }
    }

    @Test
    public void aDeliveryOrderGetsItsCourierFromTheCourierList() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            // The courier goes straight into the personal table with idpers 7, and the order's
            // deliverer is later expected to equal that idpers.
            ContentValues courier = new ContentValues();
            courier.put("idpers", 7);
            courier.put("login", "");
            courier.put("post", "3");
            courier.put("fname", "Курьер");
            courier.put("lname", "Быстров");
            courier.put("parent", 1);
            courier.put("isgroup", 0);
            new DatabaseHelper(pos.activity).getWritableDatabase().insert("personal", null, courier);
            pos.activity.selectedKlient(102);   // Петров Петр, who has an address
            pos.activity.sendProductToBasket("104", "1005", "штука", "", "", "", "", "");
            pos.activity.openFragmentBasket();
            pos.idle();
            ((BasketFragment) pos.fragment("basket")).showAlertSetDelivery();
            pos.idle();
            // Confirming the delivery dialog is what brings up the courier list as the latest
            // dialog.
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            AlertDialog couriers = (AlertDialog) ShadowDialog.getLatestDialog();
            // The list shows the last name before the first name.
            assertEquals("Быстров Курьер", couriers.getListView().getAdapter().getItem(0));
            // The item is clicked with a null view at position 0, which is enough for the list's
            // click listener.
            couriers.getListView().performItemClick(null, 0, 0);
            pos.idle();
            // Choosing a courier must both mark the order for delivery (1) and store the courier's
            // idpers.
            assertEquals(1, pos.activity.order.getDeliver().intValue());
            assertEquals(7, pos.activity.order.getDeliverer().intValue());
        }
    }

    /**
     * Every child of linList is expected to hold a view with textId; the first whose text matches
     * exactly is returned, and a missing row fails with an AssertionError naming the text.
     */
    private static View row(View screen, int textId, String text) {
        ViewGroup list = screen.findViewById(R.id.linList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
