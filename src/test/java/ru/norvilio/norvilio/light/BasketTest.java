/*
 * Drives the basket screen through a logged-in Pos harness. Products are added with the catalogue
 * steps shared from CatalogueTest. The basket fragment's buttons, dialogs and amount keypad then
 * change the check, and each step is checked against the total text and the order held by the
 * activity. Two tests start from a changed copy of the stub cafe JSON, which login hands over
 * through a system property set only around Pos.login. The order keeps sums in kopecks, while the
 * screen shows rubles with two decimals.
 */
package ru.norvilio.norvilio.light;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.norvilio.norvilio.light.CatalogueTest.add;
import static ru.norvilio.norvilio.light.CatalogueTest.chooseTable;
import static ru.norvilio.norvilio.light.CatalogueTest.keypad;
import static ru.norvilio.norvilio.light.CatalogueTest.katalog;
import static ru.norvilio.norvilio.light.CatalogueTest.tap;
import static ru.norvilio.norvilio.light.CatalogueTest.visible;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the check on the basket screen: new check, quantities, client, discount, comment, totals. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {

    @Test
    public void cashierSetsQuantityClientAndCommentThenOpensANewCheck() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("0");
            add(pos, "Напитки", "Кофе американо");
            pos.click(katalog(pos).findViewById(R.id.btOpenOrder));
            pos.click(basket(pos).findViewById(R.id.bsCol));
            keypad(pos, "3");
            assertEquals(3, (int) pos.activity.order.getProducts().get(0).getAmount());
            assertEquals("Итого:450.00", itogo(pos));

            // Picking the client found by "Петров" sets client 102 on the order and takes 5% off
            // the total: 450.00 − 22.50 = 427.50, with the discount shown in brackets.
            pos.click(basket(pos).findViewById(R.id.btKlient));
            ((EditText) pos.fragment("klient").getView().findViewById(R.id.etKlient)).setText("Петров");
            pos.click(tap(pos.fragment("klient").getView(), "Петров Петр"));
            pos.waitFor(() -> visible(pos, "basket"));
            assertEquals(102, (int) pos.activity.order.getKlient());
            assertEquals("Итого:427.50 (22.50р)", itogo(pos));

            pos.click(basket(pos).findViewById(R.id.btKomment));
            View chut = pos.fragment("chut").getView();
            ((EditText) chut.findViewById(R.id.etMessage)).setText("без сахара");
            pos.click(chut.findViewById(R.id.btMessage));
            // The comment is stored against the order number, so the number is kept here to read
            // it back after the new check replaces the current order.
            String first = pos.activity.order.getOrder();
            assertEquals("без сахара", Chut.getFromBaseByOrder(first, pos.activity).get(0).getText());

            pos.waitFor(() -> visible(pos, "basket"));
            // A new check asks for a table again. Afterwards the open basket number must differ,
            // and the stored first order keeps its goods sum of 450.00, held as 45000 kopecks.
            pos.click(basket(pos).findViewById(R.id.btNewCheck));
            chooseTable(pos);
            assertNotEquals(first, pos.activity.numerator.getNumBasOpen());
            assertEquals(450 * 100, (int) new Order().getFromBase(first, pos.activity).getSumma());
        }
    }

    /**
     * A 10% service markup, then the 5% discount over goods and service; a credit discount; an
     * empty discount list.
     */
    @Test
    public void percentDiscountCoversTheServiceMarkup() throws Exception {
        try (Pos pos = login(cafeWithServiceMarkupAndCookiesInTheAction())) {
            add(pos, "Напитки", "Кофе американо");
            pos.click(katalog(pos).findViewById(R.id.btOpenOrder));
            // The markup always applies: 150.00 coffee plus 15.00 service (1500 kopecks) gives
            // 165.00.
            assertEquals("Итого:165.00", itogo(pos));
            assertEquals(1500, (int) pos.activity.order.getSumService());

            // The 5% is taken from goods and service together: 5% of 165.00 = 8.25, leaving
            // 156.75.
            chooseDiscount(pos, "Скидка 5%");
            assertEquals("Итого:156.75 (8.25р)", itogo(pos));
            assertFalse(pos.activity.isKredit);
            // The credit discount leaves the total at 165.00 and only sets the activity's credit
            // flag.
            chooseDiscount(pos, "Сотрудникам в кредит");
            assertEquals("Итого:165.00", itogo(pos));
            assertTrue(pos.activity.isKredit);

            // With no discount stored the list is empty, and a back press closes it.
            new DatabaseHelper(pos.activity).getWritableDatabase().delete("skidka", null, null);
            pos.click(basket(pos).findViewById(R.id.btSkidka));
            // The discount list is an AlertDialog, so the latest dialog is the one the button just
            // opened.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(0, dialog.getListView().getCount());
            dialog.onBackPressed();
            assertFalse(dialog.isShowing());
        }
    }

    /** The morning action (06:00-09:00, 10%) on a check opened at 07:30 and at 10:00. */
    @Test
    public void actionCountsOnlyInsideItsTimeWindow() throws Exception {
        try (Pos pos = login(cafeWithServiceMarkupAndCookiesInTheAction())) {
            add(pos, "Выпечка", "Круассан");
            add(pos, "Выпечка", "Печенье весовое");
            keypad(pos, "100");
            add(pos, "Выпечка", "Печенье весовое");
            keypad(pos, "200");
            Order order = pos.activity.order;

            // At 07:30 the check falls inside the action. Croissant 12000 plus cookies at 100 g
            // (5000) and 200 g (10000) give 27000, and 10% of each gives 1200 + 1500.
            order.setDate("2024-06-01 07:30:00");
            // Running the calculation twice checks that a second pass neither changes the weighed
            // amount nor adds the discount again.
            pos.activity.calculateItogo();
            pos.activity.calculateItogo();
            ArrayList<Basket> lines = order.getProducts();
            assertEquals(100, (int) lines.get(1).getAmount());
            assertEquals(27000, (int) order.getSumma());
            assertEquals(1200 + 1500, (int) order.getSumSkidka());

            // At 10:00 the window has closed, so the same recalculation leaves no discount.
            order.setDate("2024-06-01 10:00:00");
            pos.activity.calculateItogo();
            assertEquals(0, (int) order.getSumSkidka());
        }
    }

    /**
     * Cookies at 499.90 a kilogram, 10 g: the line is 4.999, shown as 5.00 when the basket opens
     * and when the discount redraws it.
     */
    @Test
    public void lineSumRoundsIntoTheWholePart() throws Exception {
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/vendorserver/cafe.json")), UTF_8)).getAsJsonObject();
        // The sixth option's price becomes 49990 kopecks, 499.90 per kilogram.
        data.getAsJsonObject("catalogue").getAsJsonArray("options").get(5).getAsJsonObject()
                .addProperty("price", 49990);
        Path file = Files.createTempFile("cafe", ".json");
        Files.write(file, data.toString().getBytes(UTF_8));
        try (Pos pos = login(file)) {
            add(pos, "Выпечка", "Круассан");
            add(pos, "Выпечка", "Печенье весовое");
            // 10 g at 499.90 per kilogram is 4.999, which the line must show rounded to 5.00.
            keypad(pos, "10");
            pos.click(katalog(pos).findViewById(R.id.btOpenOrder));
            assertEquals("5.00", lineSum(pos, 1));
            // Choosing the discount redraws the basket rows, so the same line is checked again
            // after it.
            chooseDiscount(pos, "Скидка 5%");
            assertEquals("5.00", lineSum(pos, 1));
        }
    }

    /** The stand-in cafe with a 10% service markup and the weighed cookies in the morning action. */
    private static Path cafeWithServiceMarkupAndCookiesInTheAction() throws Exception {
        JsonObject data = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/vendorserver/cafe.json")), UTF_8)).getAsJsonObject();
        // The appended markup carries col 10, the 10% the tests above count on.
        data.getAsJsonArray("markups").add(JsonParser.parseString(
                "{\"id\": 2, \"name\": \"Обслуживание\", \"tip\": 1, \"vid\": 2, \"col\": 10, \"level\": 0, \"always\": \"True\"}"));
        // Adding "1006" to the first action's prices brings the weighed cookies into that action.
        data.getAsJsonObject("catalogue").getAsJsonArray("actions").get(0).getAsJsonObject()
                .getAsJsonArray("prices").add("1006");
        // The changed JSON goes to a fresh temp file, whose path is what login receives.
        Path file = Files.createTempFile("cafe", ".json");
        Files.write(file, data.toString().getBytes(UTF_8));
        return file;
    }

    private static Pos login(Path data) throws Exception {
        // The property is set only around Pos.login and cleared in finally, even when login
        // throws, so later tests in the run see no leftover data path.
        System.setProperty("vendorserver.data", data.toString());
        try {
            Pos pos = Pos.login("Кассир");
            pos.openShiftWith("0");
            return pos;
        } finally {
            System.clearProperty("vendorserver.data");
        }
    }

    private static void chooseDiscount(Pos pos, String name) {
        pos.click(basket(pos).findViewById(R.id.btSkidka));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every row whose text equals the name is clicked. A name that is not in the list clicks
        // nothing and leaves the check as it was.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // Idling lets the basket redraw its totals before the caller reads them.
        pos.idle();
    }

    private static View basket(Pos pos) {
        return pos.fragment("basket").getView();
    }

    private static String lineSum(Pos pos, int line) {
        // Rows follow the order of the check, so index 1 is the second product added.
        View row = ((ViewGroup) basket(pos).findViewById(R.id.linBasket)).getChildAt(line);
        return ((TextView) row.findViewById(R.id.bsSumma)).getText().toString();
    }

    private static String itogo(Pos pos) {
        return ((TextView) basket(pos).findViewById(R.id.tvItogo)).getText().toString();
    }
}
