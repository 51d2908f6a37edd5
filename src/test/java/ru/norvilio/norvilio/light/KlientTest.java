/*
 * Tests of the clients screen, reached from the basket on a till with an open shift. The screen
 * shows one level of a tree at a time: clicking a group row enters it, clicking a client row picks
 * that client for the order and returns to the basket, and a row's ivKlient icon opens the entry
 * for editing or deleting. A new entry saved without a phone becomes a group in the level shown.
 * Assertions read back through Klient's database methods, where a phone typed as ten digits is
 * stored and found with +7 before them. Helpers open the screen, find rows by their shown name,
 * fill the form and list the shown names.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: the clients screen from the basket (groups, a new client, edit, delete, the client of the order). */
@RunWith(RobolectricTestRunner.class)
public class KlientTest {

    /**
     * Makes a group at the top, a client with an address inside it, renames the client, deletes
     * it, then picks a seeded client for the order.
     */
    @Test
    public void aGroupAndAClientAreMadeEditedAndDeletedAndAClientIsChosenForTheOrder() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            newKlient(pos, v, "Постоянные", null);
            // Entering the group makes it the parent of the client made next.
            pos.click(row(v, "Постоянные"));

            pos.click(v.findViewById(R.id.btNewKlient));
            text(v, R.id.etNameKlient, "Сидоров Семён");
            text(v, R.id.etPhoneKlient, "9001234567");
            text(v, R.id.etAddrKlient, "ул. Летняя, 3");
            pos.click(v.findViewById(R.id.btSave));
            // The icon opens the row for editing; clicking the row itself would pick the client
            // instead.
            pos.click(row(v, "Сидоров Семён").findViewById(R.id.ivKlient));
            text(v, R.id.etNameKlient, "Сидоров Семен");
            pos.click(v.findViewById(R.id.btSave));
            // Typed as "9001234567", the phone is found as "+79001234567".
            Klient made = new Klient().findByPhone("+79001234567", pos.activity);
            assertEquals("Сидоров Семен", made.getName());
            assertEquals("ул. Летняя, 3", made.getAddress());
            // The client's parent_id leads back to the group made above.
            assertEquals("Постоянные", new Klient().getFromBase(made.getParent_id(), pos.activity).getName());

            pos.click(row(v, "Сидоров Семен").findViewById(R.id.ivKlient));
            pos.click(v.findViewById(R.id.btDeleteKlient));
            // After deleting, the lookup returns an empty Klient with a null id rather than null.
            assertNull(new Klient().findByPhone("+79001234567", pos.activity).getId());

            // Back returns from the group to the top level.
            pos.click(v.findViewById(R.id.btBack));
            pos.click(row(v, "покупатели"));
            pos.click(row(v, "Петров Петр"));
            // The order takes the client's kid, 102, not its local id, and its discount becomes
            // the order's skidka 1.
            assertEquals(102, pos.activity.order.getKlient().intValue());
            assertEquals(1, pos.activity.order.getSkidka().intValue());
            // Picking a client leaves the screen for the basket.
            pos.waitFor(() -> pos.fragment("basket") != null && pos.fragment("basket").isVisible());
        }
    }

    /**
     * Clicking a group enters it and leaves the order's client at 0; deleting a group that still
     * holds clients only shows a dialog and removes nothing.
     */
    @Test
    public void aGroupIsEnteredNotChosenAndIsNotDeletedWhileItHasClients() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            pos.click(row(v, "покупатели"));
            assertEquals(0, pos.activity.order.getKlient().intValue());
            // Only checks that a seeded client is now shown, i.e. the group was entered; row
            // throws if not.
            row(v, "Иванов Иван");
            pos.click(v.findViewById(R.id.btBack));
            pos.click(row(v, "покупатели").findViewById(R.id.ivKlient));
            pos.click(v.findViewById(R.id.btDeleteKlient));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Group 4 is the seeded group; it keeps both of its clients and its name.
            assertEquals(2, Klient.getListByParent(pos.activity, 4).size());
            assertEquals("покупатели", new Klient().getFromBase(4, pos.activity).getName());
        }
    }

    /**
     * Each of an empty phone, nine digits and a phone a seeded client already has is refused with
     * a dialog, and the group keeps two clients.
     */
    @Test
    public void aClientNeedsTenDigitsOfAPhoneNoOtherClientHas() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            pos.click(row(v, "покупатели"));
            for (String phone : new String[]{"", "900123456", "9000000001"}) {
                pos.click(v.findViewById(R.id.btNewKlient));
                text(v, R.id.etNameKlient, "Новый");
                text(v, R.id.etPhoneKlient, phone);
                pos.click(v.findViewById(R.id.btSave));
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                // The error dialog is closed and the form left, so that every pass starts from the
                // group's list.
                ShadowDialog.getLatestDialog().dismiss();
                pos.click(v.findViewById(R.id.btBack));
            }
            assertEquals(2, Klient.getListByParent(pos.activity, 4).size());
        }
    }

    /**
     * Saving an edit without touching the discount keeps the client's 0; choosing position 2 in
     * the spinner saves discount id 2.
     */
    @Test
    public void editingAClientSavesTheDiscountChosenAndKeepsAnUntouchedOne() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            pos.click(row(v, "покупатели"));
            pos.click(row(v, "Иванов Иван").findViewById(R.id.ivKlient));
            text(v, R.id.etNameKlient, "Иванов Иван Иванович");
            pos.click(v.findViewById(R.id.btSave));
            pos.click(row(v, "Петров Петр").findViewById(R.id.ivKlient));
            // the discounts: "нет", "Скидка 5%", "Сотрудникам в кредит"
            ((Spinner) v.findViewById(R.id.spSkidka)).setSelection(2);
            // Lets the spinner's selection reach the form before the save reads it.
            pos.idle();
            pos.click(v.findViewById(R.id.btSave));
            // Clients are read back by kid: 101 was only renamed, 102 got the new discount.
            assertEquals(0, new Klient().getFromBaseByKid(101, pos.activity).getSkidka_id().intValue());
            assertEquals(2, new Klient().getFromBaseByKid(102, pos.activity).getSkidka_id().intValue());
        }
    }

    /** A client made at the till gets its kid in the send's answer, and the till chooses it by that kid. */
    @Test
    public void aClientMadeAtTheTillGetsItsKidFromTheSendAndIsChosenForTheOrder() throws Exception {
        // A client made at the till has no kid until the send; the server's answer gives it 103,
        // and picking the client then puts 103 on the order and its name on the basket.
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            pos.click(row(v, "покупатели"));
            newKlient(pos, v, "Сидоров Семён", "9001234567");
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            // Polls the local database until the send's answer has written the kid.
            pos.waitFor(() -> Integer.valueOf(103).equals(new Klient().findByPhone("+79001234567", pos.activity).getKid()));

            pos.click(v.findViewById(R.id.btBack));
            pos.click(row(v, "покупатели"));
            pos.click(row(v, "Сидоров Семён"));
            assertEquals(103, pos.activity.order.getKlient().intValue());
            pos.waitFor(() -> pos.fragment("basket") != null && pos.fragment("basket").isVisible());
            // The basket shows the picked client's name in tvCheckKlient.
            TextView name = pos.fragment("basket").getView().findViewById(R.id.tvCheckKlient);
            assertEquals("Сидоров Семён", name.getText().toString());
        }
    }

    /** The administrator's reload takes the server's clients in place of the till's; after a restart each
     *  stands once in its group: the seeded "покупатели" and a group made at the till. */
    @Test
    public void theReloadedClientsStandOnceInTheirGroups() throws Exception {
        // A group with one client and one client in the seeded group are sent; the administrator's
        // reload then replaces the till's clients with the server's, and after a restart every
        // group stands once and every client once in its group.
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            View v = clients(pos);
            newKlient(pos, v, "Постоянные", null);
            pos.click(row(v, "Постоянные"));
            newKlient(pos, v, "Кузнецова Ольга", "9007654321");
            pos.click(v.findViewById(R.id.btBack));
            pos.click(row(v, "покупатели"));
            newKlient(pos, v, "Сидоров Семён", "9001234567");
            shadowOf(pos.activity).clickMenuItem(R.id.action_server);
            // Three entries reach the server (the new group counts as one) and the channel must be
            // free before the reload starts.
            pos.waitFor(() -> pos.server.stored("klients").size() == 3 && pos.activity.ChanalFree);

            // the administrator takes the till and reloads the settings
            pos.activity.openFragmentAuthorisation();
            pos.idle();
            pos.enterPin("Администратор", Pos.PIN);
            pos.waitFor(() -> pos.activity.adminMode);
            // The licence token is saved before the reload so that the server accepts the reload's
            // request.
            pos.activity.cafeInfo.setToken(SettingsTest.LICENCE);
            pos.activity.cafeInfo.saveToBase(pos.activity);
            shadowOf(pos.activity).clickMenuItem(R.id.action_settings);
            pos.waitFor(() -> pos.fragment("settings") != null && pos.fragment("settings").isVisible());
            int shown = ShadowDialog.getShownDialogs().size();
            pos.click(pos.fragment("settings").getView().findViewById(R.id.btReload));
            // The reload shows a dialog and is done once a new dialog has appeared and closed
            // again.
            pos.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());

            // After the restart the cashier logs in again; registered is compared as the string
            // "true".
            pos.restart();
            pos.enterPin("Кассир", Pos.PIN);
            pos.waitFor(() -> pos.activity.registered.equals("true"));
            v = clients(pos);
            // Each group appears exactly once at the top level, the group made at the till among
            // them.
            assertEquals(List.of("--", "Постоянные", "интернет", "покупатели", "сотрудники"), names(v));
            pos.click(row(v, "Постоянные"));
            assertEquals(List.of("Кузнецова Ольга"), names(v));
            pos.click(v.findViewById(R.id.btBack));
            pos.click(row(v, "покупатели"));
            assertEquals(List.of("Иванов Иван", "Петров Петр", "Сидоров Семён"), names(v));
            pos.click(row(v, "Сидоров Семён"));
            // The order again takes the client's kid, now whatever the reload stored.
            assertEquals(new Klient().findByPhone("+79001234567", pos.activity).getKid(), pos.activity.order.getKlient());
        }
    }

    /** A client at the top of the tree, as the server may send one, is chosen for the order, not entered. */
    @Test
    public void aClientAtTheTopIsChosenForTheOrder() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "5")) {
            // Saved straight to the database with kid 103, as the server's data may bring it.
            Klient top = new Klient(null, "Сидорова Анна", "+79000000003", 0, 0, 0, "", "");
            top.setKid(103);
            top.saveToBase(pos.activity);
            // Clicking it at the top level picks it for the order instead of entering it.
            pos.click(row(clients(pos), "Сидорова Анна"));
            assertEquals(103, pos.activity.order.getKlient().intValue());
        }
    }

    /** The basket's client button opens the clients screen. */
    private static View clients(Pos pos) {
        // Goes through the drawer to the basket, then its client button, and returns the clients
        // screen's root view for the helpers below.
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_basket));
        pos.idle();
        pos.click(pos.fragment("basket").getView().findViewById(R.id.btKlient));
        pos.waitFor(() -> pos.fragment("klient") != null && pos.fragment("klient").isVisible());
        return pos.fragment("klient").getView();
    }

    /**
     * Searches only the rows of the level shown; rows without tvKlientName are skipped, and a
     * missing name fails the test with that name.
     */
    private static View row(View v, String name) {
        ViewGroup list = v.findViewById(R.id.linKlientList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tvKlientName);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** A new client in the group shown, or without a phone a new group. */
    private static void newKlient(Pos pos, View v, String name, String phone) {
        pos.click(v.findViewById(R.id.btNewKlient));
        text(v, R.id.etNameKlient, name);
        if (phone != null) text(v, R.id.etPhoneKlient, phone);
        pos.click(v.findViewById(R.id.btSave));
    }

    /** The names of the rows the clients screen shows. */
    private static List<String> names(View v) {
        // Unlike row, every shown row must have a tvKlientName view here.
        ViewGroup list = v.findViewById(R.id.linKlientList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvKlientName)).getText().toString());
        }
        return names;
    }

    /**
     * Sets a form field by id in the clients screen.
     */
    private static void text(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }
}
