/*
 * Checks the seeded warehouse table: three rows, the terminal flag set on warehouse 2 and clear on
 * 3, and that saving the row fetched by the name "Бар" with the flag set updates it in place,
 * which the test expects to be warehouse 3.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Warehouses: the seeded rows, the upsert keyed on the name and the terminal flag. */
@RunWith(RobolectricTestRunner.class)
public class SkladTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void seededWarehousesAreUpdatedByNameAndKeepTheirTerminalFlag() {
        assertEquals(3, Sklad.getFromBaseList(context).size());
        assertTrue(Sklad.haveTerminal(2, context));
        assertFalse(Sklad.haveTerminal(3, context));

        Sklad bar = new Sklad().getFromBaseByName("Бар", context);
        bar.setTerm(true);
        bar.saveToBase(context);
        // The count stays at three, so saving a row fetched by name updates it and adds no new
        // one.
        assertEquals(3, Sklad.getFromBaseList(context).size());
        assertTrue(Sklad.haveTerminal(3, context));
    }
}
