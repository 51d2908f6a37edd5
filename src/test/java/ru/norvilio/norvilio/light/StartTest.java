/*
 * Each UI test holds a Pos in try-with-resources, so it is closed even when an assertion fails,
 * and waits on fragments by tag ("katalog", "autorise", "product"); the schema test needs no
 * activity and works on the database directly.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the start with the demo offer and catalogue, and the PIN login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void demoOfferFillsTheCatalogueAndTheCashierLogsInToIt() throws Exception {
        try (Pos pos = Pos.login("Кассир")) {
            assertTrue(CafeMenu.getListMenuName(pos.activity).size() > 0);
            assertTrue(pos.activity.cafeInfo.getStat());
            pos.waitFor(() -> pos.fragment("katalog") != null && pos.fragment("katalog").isVisible());
        }
    }

    @Test
    public void anInstallOfTheSchemaBeforeIsRebuiltWhenItOpens() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // The stored version is lowered by one so the next open sees an older schema; the test
        // passes when the helper brings it back, e.g. 7 stored as 6 and read again as 7.
        int schema = db.getVersion();
        db.setVersion(schema - 1);
        db.close();
        db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(schema, db.getVersion());
        db.close();
    }

    @Test
    public void wrongPinIsRefusedAndTheAdministratorGetsTheProductEditor() throws Exception {
        try (Pos pos = Pos.demo()) {
            pos.enterPin("Администратор", "9999");
            assertEquals("false", pos.activity.registered);
            View del = pos.fragment("autorise").getView().findViewById(R.id.buttonDel);
            // Four presses of the delete key clear the four digits of the refused PIN before the
            // right one is typed.
            for (int i = 0; i < 4; i++) pos.click(del);
            pos.enterPin("Администратор", Pos.PIN);
            pos.waitFor(() -> pos.fragment("product") != null && pos.fragment("product").isVisible());
            assertTrue(pos.activity.adminMode);
        }
    }
}
