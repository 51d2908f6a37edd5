/*
 * Robolectric tests that drive a logged-in till against a local vendor server and check what the
 * exchange code sends, stores or refuses. Each test builds its state with helpers: paidCheck
 * writes a closed order and its cash record straight to the database, and scan types a code into
 * the catalogue search. Each test then triggers an exchange through the menu, the drawer's reload
 * or updateProductSkladNow, and polls with waitFor until the result shows. Results are read back
 * through has and price from what the server stored. Pos is opened in try-with-resources, so it is
 * closed even when an assertion fails.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Job 19: the exchange with the server: send now, update check, stock, prices. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /** A bottle of water (option 1004, 60.00) with its price 65.00 in the code: GTIN, serial, price in base 80. */
    private static final String PRICED_CODE = "04600000000015" + "Serial1" + "ABBU" + "AAAA";

    /**
     * After one send the order stands in the server's orders and its cash record in kassas; the
     * send stamp saved in Timesend then lies past the check, so asking SendOrders for orders since
     * that stamp finds none.
     */
    @Test
    public void sendNowHandsThePaidCheckToTheServerOnce() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            paidCheck(pos, "7001");
            Pos.pause(1100);  // a send takes the records of its own last second again next time
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            // The send runs off the test thread, so the result is polled rather than read at once.
            pos.waitFor(() -> has(pos.server.stored("orders"), "order", "7001"));
            assertTrue(has(pos.server.stored("kassas"), "numDok", "7001"));
            // Waiting until the channel is free means the send has finished before its saved stamp
            // is read.
            pos.waitFor(() -> pos.activity.ChanalFree);
            String stamp = new Timesend().getFromBase(pos.activity).getTimestamp();
            assertTrue(SendOrders.getByDate(stamp, pos.activity).getOrders().isEmpty());
        }
    }

    /** A send that finds the server down says so and leaves the channel to the next send. */
    @Test
    public void aSendWithTheServerDownFailsAndTheNextOneWorks() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            paidCheck(pos, "7006");
            // The port is kept so that the server brought back listens where the till already
            // sends.
            int port = pos.server.getPort();
            pos.server.stop();
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            // The toast text is compared exactly, so a changed message string makes this wait time
            // out.
            pos.waitFor(() -> "Ошибка обновления данных".equals(ShadowToast.getTextOfLatestToast()));
            // A new VendorServer on the same port: its stored data is read through back, not
            // through pos.server.
            VendorServer back = VendorServer.start(port);
            try {
                shadowOf(pos.activity).clickMenuItem(R.id.action_server);
                pos.waitFor(() -> has(back.stored("orders"), "order", "7006"));
            } finally {
                back.stop();
            }
        }
    }

    /**
     * The reload with no newer version shows exactly one dialog, which closes again; a count of
     * before + 1 proves no update offer followed it.
     */
    @Test
    public void updateCheckWithoutAnUpdateShowsNoDialog() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Dialogs shown during login are counted first so that only the reload's dialogs are
            // compared.
            int before = shown.size();
            NavigationView drawer = pos.activity.findViewById(R.id.nav_view);
            pos.activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_reload));
            pos.waitFor(() -> ShadowDialog.getShownDialogs().size() > before
                    && !ShadowDialog.getLatestDialog().isShowing());
            // Runs pending tasks so that a late update dialog would still be counted by the
            // assertion below.
            pos.idle();
            assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        }
    }

    /** The server's data file names a newer version than the app's: the reload offers the update. */
    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        // A temporary copy of the stub data with appVersion raised from 1.29 to 1.30; the replace
        // is literal, so it only takes effect if the stub has exactly that text.
        Path data = Files.createTempFile("cafe", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs/vendorserver/cafe.json"))
                .replace("\"appVersion\": \"1.29\"", "\"appVersion\": \"1.30\""));
        // Set before login so that the server started within it can find the copy; cleared in
        // finally so that later tests get the stub again.
        System.setProperty("vendorserver.data", data.toString());
        try (Pos pos = Pos.login("Кассир")) {
            NavigationView drawer = pos.activity.findViewById(R.id.nav_view);
            pos.activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_reload));
            pos.waitFor(() -> {
                // The offer is recognised by the text of its alert title view, not by the dialog's
                // type.
                TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
                return title != null && title.getText().toString().equals("Обновление программы");
            });
            // The negative button closes the offer without taking the update.
            pos.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        } finally {
            System.clearProperty("vendorserver.data");
        }
    }

    /**
     * First, with the right token, the stock update sends the paid check and closes its wait
     * dialog; then, with a wrong token, the server refuses, a toast says so, the wait dialog still
     * closes and the second check never reaches the server.
     */
    @Test
    public void stockUpdateSendsTheSalesAndARefusalEndsTheWait() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            paidCheck(pos, "7002");
            pos.activity.updateProductSkladNow();
            pos.waitFor(() -> has(pos.server.stored("orders"), "order", "7002"));
            pos.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

            // The token is saved to the database as well, so that the exchange, which reads the
            // settings from there, sends the wrong one.
            pos.activity.cafeInfo.setToken("not-the-licence");
            pos.activity.cafeInfo.saveToBase(pos.activity);
            paidCheck(pos, "7003");
            pos.activity.updateProductSkladNow();
            pos.waitFor(() -> "Ошибка. Проверьте пароль".equals(ShadowToast.getTextOfLatestToast()));
            // Even a refusal has to close the wait dialog, or the till would stay blocked behind
            // it.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(has(pos.server.stored("orders"), "order", "7003"));
        }
    }

    /**
     * The scanned code carries 65.00 against the option's 60.00; the till stores 6500 (hundredths)
     * on option 1004 and sends it to the server's catalogue, where it reads back as the string
     * "6500".
     */
    @Test
    public void scannedCodeWithAnotherPriceUpdatesTheOptionAndTheServer() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            scan(pos, PRICED_CODE);
            pos.waitFor(() -> "6500".equals(price(pos.server)));
            assertEquals(Integer.valueOf(6500), new Option().getFromBase("1004", pos.activity).getPrice());
        }
    }

    /** With sending switched off nothing reaches the server: the check waits, a new price stays local. */
    @Test
    public void sendingSwitchedOffKeepsEverythingLocal() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            // Only the in-memory settings change, without saveToBase, and that is enough to block
            // the send.
            pos.activity.cafeInfo.setStat(false);
            paidCheck(pos, "7004");
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            pos.waitFor(() -> "Отправка данных заблокирована".equals(ShadowToast.getTextOfLatestToast()));
            scan(pos, PRICED_CODE);
            // The local price still changes from 6000 to 6500 while sending is off.
            pos.waitFor(() -> new Option().getFromBase("1004", pos.activity).getPrice() == 6500);
            // Lets any queued send run before the assertions show that the server got neither the
            // order nor the price.
            pos.idle();
            assertEquals(0, pos.server.stored("orders").size());
            assertEquals("6000", price(pos.server));
        }
    }

    /** A product request without a chosen group is refused locally and leaves the channel free. */
    @Test
    public void productRequestWithoutAGroupLeavesTheChannelFree() throws Exception {
        // An administrator opens settings and scans an unknown code; choosing the request in the
        // dialog with no group chosen is refused with a toast, and a later send still goes
        // through, so the channel was freed.
        try (Pos pos = Pos.login("Администратор")) {
            shadowOf(pos.activity).clickMenuItem(R.id.action_settings);
            pos.waitFor(() -> pos.fragment("settings") != null && pos.fragment("settings").isVisible());
            pos.activity.BarcodeProcess("4607000000026");
            // The neutral button is the choice in the scan dialog that asks the server for the
            // product.
            pos.dialogButton(DialogInterface.BUTTON_NEUTRAL);
            pos.waitFor(() -> "Выберите каталог".equals(ShadowToast.getTextOfLatestToast()));
            paidCheck(pos, "7005");
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            pos.waitFor(() -> has(pos.server.stored("orders"), "order", "7005"));
            // The refused request never left the till.
            assertEquals(0, pos.server.stored("productQueries").size());
        }
    }

    /** A check paid and closed at the cash desk: the order (state 6) and its cash record. */
    private static void paidCheck(Pos pos, String number) {
        // A closed check of 150.00 (15000 in hundredths), state 6, pay 2, no discount, dated now.
        String now = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        Order order = new Order();
        order.setOrder(number);
        order.setInet(0);
        order.setSmena(1);
        order.setKlient(0);
        order.setSkidka(0);
        order.setDate(now);
        order.setDead(now);
        order.setSumma(15000);
        order.setState(6);
        order.setPay(2);
        order.setSumSkidka(0);
        order.setNalog("0");
        order.setProducts(new ArrayList<>());
        order.setChanged(true);
        order.saveToBase(pos.activity);
        // The cash record's id is the check number parsed as an integer, so "7001" gives 7001 and
        // a number that is not numeric throws NumberFormatException.
        new Kassa(Integer.valueOf(number), 1, now, 1, number, 15000, 0, 0, 0, 0, "", 0, "", "", null, 0)
                .saveToBase(pos.activity);
    }

    /** A keyboard-wedge scanner types the code and Enter into the catalogue's search field. */
    private static void scan(Pos pos, String code) {
        // The search field only exists once the catalogue fragment is visible.
        pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
        ((EditText) pos.fragment("katalog").getView().findViewById(R.id.etFind)).setText(code + "\n");
        // Runs the field's handlers, which start the price check.
        pos.idle();
    }

    private static String price(VendorServer server) {
        // Reads option 1004's price as a string from the server's options catalogue, e.g. "6000"
        // before a change.
        return ProductEditorTest.catalogue(server, "options", "optid", "1004").get("price").getAsString();
    }

    /**
     * Linear scan that skips entries without key and compares the value as a string, so a numeric
     * JSON value 7001 matches "7001"; every element must be a JSON object.
     */
    private static boolean has(JsonArray stored, String key, String value) {
        for (JsonElement e : stored) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(value)) return true;
        }
        return false;
    }
}
