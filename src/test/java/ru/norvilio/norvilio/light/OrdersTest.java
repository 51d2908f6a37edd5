/*
 * Robolectric tests cover orders with their waiter and table, the open, closed, whole-shift and
 * web order lists, and reopening an order from a list into the basket. When a test needs changed
 * cafe data, cafe rewrites the server's cafe data into a temp file named by the vendorserver.data
 * property before Pos.login; @After clears the property so later tests get the stock data. Screens
 * are opened through the menu handler by nav, and the latest AlertDialog's items are chosen by
 * pick. Rooms and tables are tapped on the tableMenu grid through cell and table. Each list's
 * length is the child count of linOrders in the orders fragment.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: orders with their waiter and table, the open, web, closed and whole-shift lists, the
 *  orders of a table, and an order reopened from a list into the basket. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @After
    public void standardCafe() {
        // The property is cleared after every test, including tests that never set it.
        System.clearProperty("vendorserver.data");
    }

    @Test
    public void ordersGetWaiterAndTableAndAreListedAndReopenedIntoTheBasket() throws Exception {
        cafe(data -> {
            data.getAsJsonObject("settings").addProperty("usewaiter", true);
            // A copy of the third staff entry with its own idpers, login and last name adds a
            // second waiter, so creating a check asks which waiter to use.
            JsonObject waiter = data.getAsJsonArray("staff").get(2).getAsJsonObject().deepCopy();
            waiter.addProperty("idpers", 7);
            waiter.addProperty("login", "Официант2");
            waiter.addProperty("lname", "Сидоров");
            data.getAsJsonArray("staff").add(waiter);
        });
        try (Pos pos = Pos.login("Кассир")) {
            openShift(pos);
            newCheck(pos);
            // Item 1 is the added waiter, as the idpers 7 assertion below confirms.
            pick(pos, 1);
            table(pos, "Веранда", "12");
            // The first order's number is kept to check which order the list reopens into the
            // basket.
            String first = pos.activity.order.getOrder();
            assertEquals(Integer.valueOf(7), pos.activity.order.getWaiter());
            assertEquals(Integer.valueOf(12), pos.activity.order.getTable());
            ((KatalogFragment) pos.fragment("katalog")).toBasket("104", "1005", "штука");
            pos.idle();

            newCheck(pos);
            pick(pos, 0);
            // Choosing the same table again finds it occupied; item 1 of that dialog opens the
            // table's orders list, which has one row, the first order.
            table(pos, "Веранда", "12");
            pick(pos, 1);
            assertEquals(1, rows(pos));
            // Clicking the row makes the basket visible with the first order and its single line.
            pos.click(((ViewGroup) pos.fragment("orders").getView().findViewById(R.id.linOrders)).getChildAt(0));
            assertTrue(pos.fragment("basket").isVisible());
            assertEquals(first, pos.activity.order.getOrder());
            assertEquals(1, pos.activity.basketList.size());

            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));
            View pay = pos.fragment("payment").getView();
            // Exactly 120 in cash pays the croissant, after which the catalog is shown again.
            pos.keys(pay, "120");
            pos.click(pay.findViewById(R.id.buttonEnter));
            pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());

            // The open list has one row, the second order, which is still unpaid. The closed list
            // holds only the paid first order, the whole-shift list holds both, and the web list
            // holds neither.
            nav(pos, R.id.nav_orders);
            assertEquals(1, rows(pos));
            nav(pos, R.id.nav_closed);
            assertEquals(1, rows(pos));
            assertEquals(first, ((TextView) row(pos, 0).findViewById(R.id.tvOrderId)).getText().toString());
            nav(pos, R.id.nav_allsmena);
            assertEquals(2, rows(pos));
            nav(pos, R.id.nav_list_inet);
            assertEquals(0, rows(pos));
        }
    }

    @Test
    public void theOnlyWaiterIsTakenUnaskedAndAnOccupiedTableTakesASecondOrder() throws Exception {
        // The stock data has a single waiter, so no waiter dialog appears and waiter 6 is set on
        // the new check.
        cafe(data -> data.getAsJsonObject("settings").addProperty("usewaiter", true));
        try (Pos pos = Pos.login("Кассир")) {
            openShift(pos);
            newCheck(pos);
            assertEquals(Integer.valueOf(6), pos.activity.order.getWaiter());
            table(pos, "Зал", "3");
            ((KatalogFragment) pos.fragment("katalog")).toBasket("104", "1005", "штука");
            pos.idle();

            newCheck(pos);
            // Table 3 already has an order, so a dialog appears; item 0 starts a second order on
            // the same table.
            table(pos, "Зал", "3");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            pick(pos, 0);
            assertEquals(Integer.valueOf(3), pos.activity.order.getTable());

            newCheck(pos);
            // Only the first order has a product, so table 3 shows two orders with a total of
            // 120.00.
            pos.click(cell(pos.fragment("table").getView(), R.id.tvNameGroup, "Зал"));
            View three = cell(pos.fragment("table").getView(), R.id.tvNumTable, "3");
            assertEquals("2", ((TextView) three.findViewById(R.id.tvOrders)).getText().toString());
            assertEquals("120.00", ((TextView) three.findViewById(R.id.tvSummaOrders)).getText().toString());
        }
    }

    /** A web order reaches the till with the send of the basket's earth button, once, with its buyer. */
    @Test
    public void aWebOrderComesWithTheSendAndOpensInTheBasket() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            openShift(pos);
            String now = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            // summa is in kopecks: 43000 shows as "430.00" in the web list. The two product
            // entries become the two basket lines checked at the end.
            webOrder(pos, "{\"order\": \"W-1\", \"phone\": \"+79005556677\", \"name\": \"Смирнова Анна\", \"date\": \"" + now
                    + "\", \"dead\": \"" + now + "\", \"dend\": \"\", \"summa\": 43000, \"state\": 0, \"time\": 0, \"pay\": 0,"
                    + " \"deliver\": 0, \"smena\": " + pos.activity.numerator.getSmena() + ", \"deliverer\": 0, \"products\": ["
                    + "{\"pid\": 104, \"optionId\": 1005, \"amount\": 2}, {\"pid\": 101, \"optionId\": 1002, \"amount\": 1}]}");
            nav(pos, R.id.nav_basket);
            // The earth button's send is asynchronous; the "Данные отправлены" toast marks its
            // end.
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btInetOrder));
            pos.waitFor(() -> "Данные отправлены".equals(ShadowToast.getTextOfLatestToast()));

            nav(pos, R.id.nav_list_inet);
            assertEquals(1, rows(pos));
            assertEquals("430.00", ((TextView) row(pos, 0).findViewById(R.id.tvOrderSumma)).getText().toString());
            nav(pos, R.id.nav_basket);
            ImageButton earth = pos.fragment("basket").getView().findViewById(R.id.btInetOrder);
            // After the first send, the button's drawable is the one created from earth_red.
            assertEquals(R.drawable.earth_red, shadowOf(earth.getDrawable()).getCreatedFromResId());
            // The toast count is taken before the second press so the wait needs a new toast;
            // ChanalFree must also be true before the list is counted again.
            int toasts = ShadowToast.shownToastCount();
            pos.click(earth);
            pos.waitFor(() -> ShadowToast.shownToastCount() > toasts && pos.activity.ChanalFree);
            nav(pos, R.id.nav_list_inet);
            // After the second send the web list still has one row, so the order was not fetched
            // twice.
            assertEquals(1, rows(pos));
            // Opening the row loads order W-1 with its two products, and the buyer is stored as a
            // client found by the order's phone.
            pos.click(row(pos, 0));
            assertEquals("W-1", pos.activity.order.getOrder());
            assertEquals(2, pos.activity.basketList.size());
            assertEquals("Смирнова Анна", new Klient().findByPhone("+79005556677", pos.activity).getName());
        }
    }

    /** Every list of orders closes the query of each order's client that it makes. */
    @Test
    public void theOrderListsCloseWhatTheyRead() {
        Context context = RuntimeEnvironment.getApplication();
        // The rows are written straight into the tables: three orders of shift 1 with states 1, 6
        // and 7, all at table 3 with deliverer 5.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        for (int state : new int[] {1, 6, 7}) {
            ContentValues order = new ContentValues();
            order.put("ordnum", "Z-" + state);
            order.put("inet", 0);
            order.put("sid", 1);
            order.put("state", state);
            order.put("stol", 3);
            order.put("pay", 2);
            order.put("deliv", 1);
            order.put("derer", 5);
            db.insert("orders", null, order);
        }
        // A basket row with status 5 is tied to order Z-6.
        ContentValues returned = new ContentValues();
        returned.put("ordid", "Z-6");
        returned.put("status", 5);
        db.insert("basket", null, returned);
        // Closing the test's own connection and then resetting CloseGuard means only leaks from
        // the list queries below are counted.
        db.close();
        ShadowCloseGuard.reset();
        assertEquals(1, OpenOrder.getFromBase(context).size());
        assertEquals(1, OpenOrder.getFromBaseOrder(0, context).size());
        assertEquals(1, OpenOrder.getFromBaseDeliver("5", context).size());
        assertEquals(1, OpenOrder.getFromBaseTable("3", context).size());
        // Only the whole-shift query returns all three rows; every other query here returns one.
        assertEquals(3, OpenOrder.getAllBySmena(1, context).size());
        assertEquals(1, OpenOrder.getGoodBySmena(1, context).size());
        assertEquals(1, OpenOrder.getBack(context).size());
        assertEquals(1, OpenOrder.getReturn(context).size());
        // No CloseGuard errors means each of the eight calls closed every query it opened,
        // including the per-order client lookups.
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    /** A buyer orders on the web: the stand-in server keeps the order for the till's next send. */
    private static void webOrder(Pos pos, String json) throws Exception {
        // The order is posted to the standin/inetOrder path of pos.server as UTF-8 JSON, so the
        // Cyrillic name keeps its bytes.
        HttpURLConnection post = (HttpURLConnection) new URL(pos.server.getAddress() + "standin/inetOrder").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response code completes the request; 200 shows the server accepted the
        // order.
        assertEquals(200, post.getResponseCode());
    }

    private static void newCheck(Pos pos) {
        nav(pos, R.id.nav_basket);
        // A new check is started from the basket screen, which is opened first through the menu.
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btNewCheck));
    }

    /** On the tables screen: the room, then the table. */
    private static void table(Pos pos, String room, String number) {
        // The room must be tapped first; the table is then looked up in the same tableMenu grid.
        pos.click(cell(pos.fragment("table").getView(), R.id.tvNameGroup, room));
        pos.click(cell(pos.fragment("table").getView(), R.id.tvNumTable, number));
    }

    private static View row(Pos pos, int i) {
        // getChildAt returns null for an index past the end, so a missing row shows up as a null
        // view.
        return ((ViewGroup) pos.fragment("orders").getView().findViewById(R.id.linOrders)).getChildAt(i);
    }


    private static int rows(Pos pos) {
        return ((ViewGroup) pos.fragment("orders").getView().findViewById(R.id.linOrders)).getChildCount();
    }

    private static void nav(Pos pos, int item) {
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(item));
        pos.idle();
    }

    private static void pick(Pos pos, int which) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The adapter builds the item view because performItemClick needs one; the position is
        // also passed as the item id.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        pos.idle();
    }

    /** The cell of the rooms or tables grid whose text view shows the text. */
    private static View cell(View root, int textId, String text) {
        // The grid is searched row by row and cell by cell, and the first cell whose text view
        // matches is returned.
        ViewGroup grid = root.findViewById(R.id.tableMenu);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView tv = row.getChildAt(j).findViewById(textId);
                if (tv != null && tv.getText().toString().equals(text)) return row.getChildAt(j);
            }
        }
        throw new AssertionError("no cell " + text);
    }

    /** The stand-in server's cafe, changed by the test. */
    private static void cafe(Consumer<JsonObject> edit) throws Exception {
        // The stock cafe data is read from a path relative to the working directory and edited in
        // memory.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/vendorserver/cafe.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        Path file = Files.createTempFile("cafe", ".json");
        // The temp file is deleted when the JVM exits; the property points the server at it.
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("vendorserver.data", file.toString());
    }

    private static void openShift(Pos pos) {
        pos.openShiftWith("5");
        // Opening the shift is asynchronous; the wait ends when activity.smena has been replaced
        // by a SmenaFull.
        pos.waitFor(() -> pos.activity.smena instanceof SmenaFull);
    }
}
