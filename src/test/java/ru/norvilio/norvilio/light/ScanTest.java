/*
 * Feeds codes to the catalogue screen the two ways a cashier can: typed into the find field with a
 * trailing newline by wedge, or handed to the activity's code scanner by decode. It then checks
 * the order lines, the marks' sale dates and the dialogs. Adding a marked bottle opens the "Найден
 * подакцизный товар" dialog; after its positive button, the next camera code goes to the
 * marking-code check, and camera waits for whichever answer comes. Tests with marks start from
 * restartedAfterShiftOpen, which logs in a second time after the shift is open and grants the
 * camera. Helpers such as add, dialogTitle and katalog come from CatalogueTest.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.norvilio.norvilio.light.CatalogueTest.add;
import static ru.norvilio.norvilio.light.CatalogueTest.dialogTitle;
import static ru.norvilio.norvilio.light.CatalogueTest.katalog;
import static ru.norvilio.norvilio.light.CatalogueTest.visible;
import static ru.norvilio.norvilio.light.CatalogueTest.withText;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 4: barcodes from the keyboard wedge and the camera, marked goods with the marking-code check
 * of the stand-in server (cafe.json: StandinWater01 sellable, 02 sold, others unknown).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The text searched for in the window when a mark already sold in this app is scanned again.
     */
    static final String SOLD_HERE = "Данный товар уже продан";
    /**
     * The toast shown when the scanned mark is not the mark of the line being removed.
     */
    static final String OTHER_MARK = "Отсканируйте другой товар";
    static final String MARK = "\u001d010460000000001521StandinWater0%d\u001d93abcd";

    @Test
    public void cameraScanOfAMarkSellsTheBottleWithTheCheckedCode() throws Exception {
        try (Pos pos = restartedAfterShiftOpen()) {
            add(pos, "Напитки", "Кофе американо");
            add(pos, "Напитки", "Вода питьевая 0,5 л");
            assertEquals("Найден подакцизный товар", dialogTitle());
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // The check's answer adds the bottle as the second line, with the GTIN, the serial and
            // a non-empty request id.
            camera(pos, String.format(MARK, 1));

            ArrayList<Basket> lines = pos.activity.order.getProducts();
            assertEquals(2, lines.size());
            assertEquals("04600000000015", lines.get(1).getGtin());
            assertEquals("StandinWater01", lines.get(1).getSerial());
            assertTrue(lines.get(1).getReqid().length() > 0);
            // The two lines together come to 21000 kopecks, shown as "210.00".
            assertEquals(15000 + 6000, (int) pos.activity.order.getSumma());
            assertEquals("210.00", ((TextView) katalog(pos).findViewById(R.id.tvSumOrder)).getText().toString());
            // The mark's stored sale date is now set, a string longer than one character.
            assertTrue(new Mark().getFromBase("04600000000015", "StandinWater01", pos.activity).getSelDate().length() > 1);
        }
    }

    /** Sold and unknown codes are refused; a mark sold here once is refused; a tap while waiting. */
    @Test
    public void marksThatMayNotBeSoldAreRefused() throws Exception {
        try (Pos pos = restartedAfterShiftOpen()) {
            add(pos, "Напитки", "Вода питьевая 0,5 л");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // Mark 2 is refused as already sold; mark 3, typed without the leading separator, is
            // refused as not found.
            camera(pos, String.format(MARK, 2));
            assertRefused(pos, "товар уже продан");
            wedge(pos, String.format(MARK, 3).substring(1));
            assertRefused(pos, "код маркировки не найден");

            // Tapping coffee while the mark is still awaited brings the marked-item dialog back
            // and adds nothing, not even the coffee.
            add(pos, "Напитки", "Кофе американо");
            assertEquals("Найден подакцизный товар", dialogTitle());
            assertEquals(0, pos.activity.order.getProducts().size());
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            camera(pos, String.format(MARK, 1));
            assertEquals(1, pos.activity.order.getProducts().size());

            // Scanning mark 1 a second time shows SOLD_HERE and adds no line, and noWaitMark stays
            // false.
            add(pos, "Напитки", "Вода питьевая 0,5 л");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            camera(pos, String.format(MARK, 1));
            assertTrue(withText(pos.activity.getWindow().getDecorView(), SOLD_HERE) != null);
            assertEquals(1, pos.activity.order.getProducts().size());
            assertFalse(pos.activity.noWaitMark);
        }
    }

    /** A plain barcode, a weight barcode with its grams, an unknown one, a client's phone. */
    @Test
    public void barcodesByTheirKind() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("0");
            // A plain barcode adds one line; CatalogueTest.chooseTable is answered before the next
            // scan.
            wedge(pos, "4600000000022");
            CatalogueTest.chooseTable(pos);
            // The weight barcode gives its line amount 250, and the order sum becomes 12000 +
            // 12500.
            wedge(pos, "2000105002507");
            ArrayList<Basket> lines = pos.activity.order.getProducts();
            assertEquals(2, lines.size());
            assertEquals(250, (int) lines.get(1).getAmount());
            assertEquals(12000 + 12500, (int) pos.activity.order.getSumma());

            // An unknown barcode offers the new-barcode dialog, which the negative button
            // declines.
            wedge(pos, "4600000000992");
            assertEquals("Новый штрихкод", dialogTitle());
            pos.dialogButton(DialogInterface.BUTTON_NEGATIVE);

            // The 11-digit code is taken as a client's phone: the basket opens with client 102 and
            // skidka 1.
            wedge(pos, "79000000002");
            pos.waitFor(() -> visible(pos, "basket"));
            assertEquals(102, (int) pos.activity.order.getKlient());
            assertEquals(1, (int) pos.activity.order.getSkidka());
        }
    }

    /**
     * A marked line keeps its amount and leaves the check only when its own mark is scanned; a
     * removal given up in either scan dialog leaves the next mark to its new line.
     */
    @Test
    public void markedLineLeavesOnlyWithItsOwnMark() throws Exception {
        try (Pos pos = restartedAfterShiftOpen()) {
            add(pos, "Напитки", "Вода питьевая 0,5 л");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            camera(pos, String.format(MARK, 1));
            pos.click(katalog(pos).findViewById(R.id.btOpenOrder));
            // Entering 2 on a marked line leaves amount 1, so a marked line holds a single item.
            amount(pos, 0, "2");
            assertEquals(1, (int) pos.activity.order.getProducts().get(0).getAmount());
            // Setting 0 asks for confirmation; the first ask is declined, the second accepted,
            // which starts the scan for the line's own mark.
            amount(pos, 0, "0");
            assertEquals("Удаляется подакцизный товар", dialogTitle());
            pos.dialogButton(DialogInterface.BUTTON_NEGATIVE);
            amount(pos, 0, "0");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            decode(pos, "4600000000022");  // no mark: the scan dialog asks again, and is given up
            pos.idle();
            assertEquals("Найден подакцизный товар", dialogTitle());
            pos.dialogButton(DialogInterface.BUTTON_NEGATIVE);

            pos.click(pos.fragment("basket").getView().findViewById(R.id.btKatalog));
            add(pos, "Напитки", "Вода питьевая 0,5 л");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // A second bottle with mark 4 becomes a separate line.
            camera(pos, String.format(MARK, 4));
            assertEquals(2, pos.activity.order.getProducts().size());

            pos.click(katalog(pos).findViewById(R.id.btOpenOrder));
            amount(pos, 0, "0");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            camera(pos, String.format(MARK, 4));
            assertEquals(OTHER_MARK, ShadowToast.getTextOfLatestToast());
            assertEquals(2, pos.activity.order.getProducts().size());
            // After a tap on the scanner view, mark 1 removes the line; the mark-4 line remains,
            // and mark 1's stored sale date goes back to "0".
            pos.click(pos.activity.findViewById(R.id.scanner_view));
            camera(pos, String.format(MARK, 1));
            assertEquals(1, pos.activity.order.getProducts().size());
            assertEquals("StandinWater04", pos.activity.order.getProducts().get(0).getSerial());
            assertEquals("0", new Mark().getFromBase("04600000000015", "StandinWater01", pos.activity).getSelDate());
        }
    }

    /** A mark that carries its price (8005) sells the bottle as one without it does. */
    @Test
    public void markWithItsPriceSellsTheBottle() throws Exception {
        try (Pos pos = restartedAfterShiftOpen()) {
            // Typed without the leading separator and with the 8005 field; no dialog button is
            // pressed, and the line still gets serial StandinWater01.
            wedge(pos, "010460000000001521StandinWater01\u001d8005060000\u001d93abcd");
            pos.waitFor(() -> pos.activity.order.getProducts() != null && pos.activity.order.getProducts().size() == 1);
            assertEquals("StandinWater01", pos.activity.order.getProducts().get(0).getSerial());
        }
    }

    /** The camera refused: the app's own settings open, not those of the app update. */
    @Test
    public void cameraRefusedOpensTheAppSettings() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            // The scan action first asks for the camera permission.
            pos.click(pos.activity.findViewById(R.id.action_scan));
            assertEquals(Manifest.permission.CAMERA, shadowOf(pos.activity).getLastRequestedPermission().requestedPermissions[0]);
            // The denial is handed straight to the activity's handler, which must open the
            // application details settings for this package.
            pos.activity.onRequestPermissionsResult(15, new String[] {Manifest.permission.CAMERA},
                    new int[] {PackageManager.PERMISSION_DENIED});
            Intent settings = shadowOf(pos.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + pos.activity.getPackageName(), settings.getDataString());
        }
    }

    /** Logs in after the shift is opened, as a restart does: the mark check starts with the cafe's key. */
    private static Pos restartedAfterShiftOpen() throws Exception {
        // The first login opens the shift and is closed by try-with-resources before the second
        // Pos logs in.
        try (Pos first = Pos.login("Кассир")) {
            first.openShiftWith("0");
        }
        Pos pos = new Pos();
        pos.enterPin("Кассир", Pos.PIN);
        // Waits for registered to read "true" before granting the camera to the second Pos.
        pos.waitFor(() -> pos.activity.registered.equals("true"));
        shadowOf(pos.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return pos;
    }

    /** The amount keypad of a basket line. */
    private static void amount(Pos pos, int line, String keys) {
        ViewGroup lines = pos.fragment("basket").getView().findViewById(R.id.linBasket);
        // Tapping the line's bsCol opens the keypad that CatalogueTest.keypad types into.
        pos.click(lines.getChildAt(line).findViewById(R.id.bsCol));
        CatalogueTest.keypad(pos, keys);
    }

    private static void wedge(Pos pos, String code) {
        ((EditText) katalog(pos).findViewById(R.id.etFind)).setText(code + "\n");
        pos.idle();
    }

    /** What the camera reads. */
    private static void decode(Pos pos, String code) throws Exception {
        // mCodeScanner is private in MainActivity, so it is read by reflection; decode must return
        // true for the code to count as read.
        Field field = MainActivity.class.getDeclaredField("mCodeScanner");
        field.setAccessible(true);
        assertTrue(((CodeScanner) field.get(pos.activity)).decode(code));
    }

    /** What the camera reads, then the answer of the marking-code check. */
    private static void camera(Pos pos, String code) throws Exception {
        decode(pos, code);
        // The scan dialog showing now is kept, so that a different latest dialog counts as an
        // answer; the wait also ends on noWaitMark, SOLD_HERE in the window or the OTHER_MARK
        // toast.
        Dialog scanDialog = ShadowDialog.getLatestDialog();
        pos.waitFor(() -> pos.activity.noWaitMark || ShadowDialog.getLatestDialog() != scanDialog
                || withText(pos.activity.getWindow().getDecorView(), SOLD_HERE) != null
                || OTHER_MARK.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertRefused(Pos pos, String reason) {
        // Waits for the refusal dialog, checks its title and message, closes it with the positive
        // button, and requires noWaitMark to be false afterwards.
        pos.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Продажа товара запрещена", dialogTitle());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(reason, message.getText().toString());
        pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pos.activity.noWaitMark);
    }
}
