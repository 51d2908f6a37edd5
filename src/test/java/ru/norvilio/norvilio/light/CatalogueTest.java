/*
 * Tests the catalogue fragment and exports the helpers that other tests build on. add goes to the
 * top level, taps a category and a product, and picks a table when asked. keypad types into the
 * amount fragment and presses Enter. tap and withText find views by their shown text: withText
 * walks the view tree depth-first, and tap climbs from the match to the first parent with a click
 * listener, so a test can click a row by its label. Every step runs through Pos, which clicks
 * views and lets the main looper settle.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 3: the catalogue (levels, search, options), adding to the check, weighed goods on the amount
 * keypad. The steps here are shared by ScanTest and BasketTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void cashierPicksAnOptionAndWeighsCookies() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("0");
            pos.click(tap(katalog(pos), "Напитки"));
            View coffee = (View) withText(katalog(pos), "Кофе американо").getParent();
            ((Spinner) coffee.findViewById(R.id.spSpec)).setSelection(1);
            pos.idle();
            assertEquals("190р", ((TextView) coffee.findViewById(R.id.tvPrice)).getText().toString());
            pos.click(tap(coffee, "Кофе американо"));
            chooseTable(pos);
            assertEquals("190.00", ((TextView) katalog(pos).findViewById(R.id.tvSumOrder)).getText().toString());

            add(pos, "Выпечка", "Печенье весовое");
            assertTrue(pos.fragment("amount").isVisible());
            // Weighed goods open the amount keypad. 250 g makes 125.00, so the order is 190.00 +
            // 125.00, that is 19000 + 12500 kopecks.
            keypad(pos, "250");
            Basket cookies = pos.activity.order.getProducts().get(1);
            assertEquals(1002, (int) pos.activity.order.getProducts().get(0).getOptionId());
            assertEquals(250, (int) cookies.getAmount());
            assertEquals(125000L, (long) cookies.getSumma());
            assertEquals(19000 + 12500, (int) pos.activity.order.getSumma());
        }
    }

    /** A closed shift refuses; summed goods merge into one line, weighed ones do not; the search. */
    @Test
    public void shiftSummingAndSearchRules() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            // The positive button leads to the shift screen, which is left at once with its back
            // button, so a product is tried while the shift is still closed.
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.click(pos.fragment("smena").getView().findViewById(R.id.btSmenaBack));
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btKatalog));
            add(pos, "Выпечка", "Круассан");
            // Without an open shift, the dialog asks for one and no basket number is taken.
            assertEquals("Откройте смену", dialogTitle());
            assertEquals("", pos.activity.numerator.getNumBasOpen());
            pos.openShiftWith("0");

            add(pos, "Выпечка", "Круассан");
            add(pos, "Выпечка", "Круассан");
            add(pos, "Выпечка", "Печенье весовое");
            keypad(pos, "100");
            add(pos, "Выпечка", "Печенье весовое");
            keypad(pos, "200");
            // The two croissants merge into one line with amount 2 (24000). The cookies stay as
            // two lines of 100 g and 200 g, worth 5000 and 10000.
            assertEquals(3, pos.activity.order.getProducts().size());
            assertEquals(2, (int) pos.activity.order.getProducts().get(0).getAmount());
            assertEquals(24000 + 5000 + 10000, (int) pos.activity.order.getSumma());

            ((EditText) katalog(pos).findViewById(R.id.etFind)).setText("Чай");
            pos.idle();
            ViewGroup table = katalog(pos).findViewById(R.id.tableMenu);
            assertEquals(1, table.getChildCount());
            assertNotNull(withText(table, "Чай черный"));
            assertNull(withText(table, "Напитки"));
        }
    }

    /** A group whose parent has left the catalogue while it was open still opens, with the path up to it. */
    @Test
    public void aGroupWhoseParentIsGoneStillOpens() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            pos.openShiftWith("0");
            SQLiteDatabase db = new DatabaseHelper(pos.activity).getWritableDatabase();
            // Group 900 with child group 901 is written straight into the items table while the
            // catalogue runs; Home returns to the top, where the new group is tapped.
            String parent = "insert into items (siteid, pid, isgroup, posit, name, photo) values (900, 0, 1, 9, 'Сезонное', '')";
            db.execSQL(parent);
            db.execSQL("insert into items (siteid, pid, isgroup, posit, name, photo) values (901, 900, 1, 1, 'Летнее', '')");
            pos.click(katalog(pos).findViewById(R.id.btHome));
            pos.click(tap(katalog(pos), "Сезонное"));
            // The parent is removed after its group is open, so the path up to "Летнее" must be
            // built without it.
            db.execSQL("delete from items where siteid = 900");
            // A path that never ends is ended by the parent coming back after 20 s, and fails.
            AtomicBoolean back = new AtomicBoolean();
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    back.set(true);
                    db.execSQL(parent);
                }
            }, 20000);
            // The click runs on this thread. If building the path waited for the parent, only the
            // timer's insert would end it, and the flag would then be set.
            tap(katalog(pos), "Летнее").performClick();
            timer.cancel();
            assertFalse(back.get());
            pos.idle();
            // The child group is open even though its parent is gone.
            assertEquals(901, ((KatalogFragment) pos.fragment("katalog")).categoryIndex);
        }
    }

    @Test
    public void aProductSavedWithoutTheCookingMarkIsNotCooked() {
        Context context = RuntimeEnvironment.getApplication();
        Item water = new Item();
        water.setId(900);
        water.setName("Вода");
        water.saveToBase(context);
        // A product saved without a make value is not cooked; setting make to "True" and saving
        // again flips it.
        assertFalse(Item.isCooking(900, context));
        water.setMake("True");
        water.saveToBase(context);
        assertTrue(Item.isCooking(900, context));
    }

    /** A product tapped from the top of the catalogue; a new check asks for its table first. */
    static void add(Pos pos, String category, String product) {
        // Home comes first, so the category is found at the top level whatever screen the last
        // step left open.
        pos.click(katalog(pos).findViewById(R.id.btHome));
        pos.click(tap(katalog(pos), category));
        pos.click(tap(katalog(pos), product));
        chooseTable(pos);
    }

    static void chooseTable(Pos pos) {
        // Only the first product of a new check shows the table chooser; otherwise nothing is
        // tapped.
        if (visible(pos, "table")) {
            pos.click(tap(pos.fragment("table").getView(), "Зал"));
            pos.click(tap(pos.fragment("table").getView(), "3"));
        }
    }

    static void keypad(Pos pos, String keys) {
        View v = pos.fragment("amount").getView();
        // Keys are typed in order, so "250" is three presses before Enter.
        pos.keys(v, keys);
        pos.click(v.findViewById(R.id.buttonEnter));
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already closed, so the title read is always the one on
        // screen.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static View katalog(Pos pos) {
        return pos.fragment("katalog").getView();
    }

    static boolean visible(Pos pos, String tag) {
        return pos.fragment(tag) != null && pos.fragment(tag).isVisible();
    }

    /** The view showing the text, or the nearest of its parents that takes a click. */
    static View tap(View root, String text) {
        View v = withText(root, text);
        // The assertion message is the text that was not found.
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    static View withText(View root, String text) {
        // contentEquals compares the shown characters, so styled text still matches. The first
        // match in child order wins, and null means no view shows the text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
