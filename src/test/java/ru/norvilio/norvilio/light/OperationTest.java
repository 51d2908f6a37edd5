/*
 * Robolectric tests drive the shift's cash-operations screen the way a cashier would. Each test
 * opens a shift with an opening drawer sum, opens the operations fragment from the navigation
 * menu, picks the operation and its counterpart in spinners, types rubles on the on-screen digit
 * keys and taps Enter. Results are read back from the local store (Kassa rows, the recalculated
 * Smena, the PayPlan rows left) or from what pos.server stored. The helpers share no state and
 * take the Pos plus the operations view; operations and choose idle the looper so the screen's
 * listeners have run before the next step. Sums typed on screen are rubles, while Kassa and Smena
 * hold kopecks: a typed "250" is stored as 25000.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jpos.FiscalPrinter;
import jpos.JposException;

/** Job 14: the cash operations of the shift (deposit, expense with pay plans, collection, income of credits). */
@RunWith(RobolectricTestRunner.class)
public class OperationTest {
    /**
     * Only the tests that set up equipment or a register before the shift opens use this context,
     * because no Pos activity exists yet at that point.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void depositSupplierPaymentAndCollectionMoveTheDrawer() throws Exception {
        // The opening sum "1000" puts 100000 kopecks in the drawer, which is where the closing-sum
        // arithmetic below starts.
        try (Pos pos = Pos.openShift("Кассир", "1000")) {
            // Both plans belong to person 6, so both rows appear in linPays once that counterpart
            // is chosen; their rubles add up to the 700 checked after both rows are clicked.
            plan(pos, 1, 6, 300, "2");
            plan(pos, 2, 6, 400, "2");

            // This stores a tip 0 Kassa row of 25000 kopecks, the last of the three rows read
            // below.
            deposit(pos, "250");

            View v = operations(pos);
            // Spinner positions as these tests use them: 1 deposit, 2 expense, 3 collection and 4
            // income. The expense kind and counterpart must be chosen before linPays holds the
            // counterpart's plans.
            choose(pos, v, R.id.spOperation, 2);
            choose(pos, v, R.id.spRashod, 1);
            choose(pos, v, R.id.spKontragent, 1);
            LinearLayout pays = v.findViewById(R.id.linPays);
            // Each clicked plan row adds its sum to tvNalOper: 300 + 400 gives "700".
            pos.click(pays.getChildAt(0));
            pos.click(pays.getChildAt(1));
            assertEquals("700", ((TextView) v.findViewById(R.id.tvNalOper)).getText().toString());
            // Three Del presses erase the three digits of "700", so the expense entered is 500,
            // less than the plans' total.
            for (int i = 0; i < 3; i++) pos.click(v.findViewById(R.id.butDel));
            type(pos, v, "500");
            tap(pos, v.findViewById(R.id.butEnter));

            // The operations fragment is reopened for every operation, and the new view replaces
            // v; the old view's buttons are not reused.
            v = operations(pos);
            choose(pos, v, R.id.spOperation, 3);
            type(pos, v, "700");
            tap(pos, v.findViewById(R.id.butEnter));

            // The rows come newest first: the collection (tip 3), the expense (tip 2), then the
            // deposit (tip 0).
            ArrayList<Kassa> rows = Kassa.getFromBaseBySmena(pos.activity.numerator.getSmena(), pos.activity);
            assertEquals(3, rows.get(0).getTip().intValue());
            assertEquals(70000, rows.get(0).getSumNal().intValue());
            assertEquals(2, rows.get(1).getTip().intValue());
            assertEquals(50000, rows.get(1).getSumNal().intValue());
            assertEquals(0, rows.get(2).getTip().intValue());
            assertEquals(25000, rows.get(2).getSumNal().intValue());
            // 100000 + 25000 − 50000 − 70000 leaves a closing sum of 5000 kopecks, which is 50
            // rubles.
            assertEquals(100000 + 25000 - 50000 - 70000,
                    Smena.recalcSmena(pos.activity.numerator.getSmena(), pos.activity).getCloseSumma().intValue());
            // 500 paid the plan of 300 and 200 of the plan of 400
            ArrayList<PayPlan> left = PayPlan.getPayListByIdPers(6, 2, pos.activity);
            assertEquals(1, left.size());
            assertEquals(200, left.get(0).getSum().intValue());
        }
    }

    @Test
    public void incomePaysTheBuyersCreditOrdersOnTheServer() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "1000")) {
            // the waiter's client card: the employees' group, the discount "Сотрудникам в кредит"
            Klient waiter = new Klient(null, "Иванов Официант", "+70000000002", 2, 0, 2, "", "");
            // kid 6 is the same person number as the plan created below, so the income operation
            // for this counterpart finds the plan.
            waiter.setKid(6);
            waiter.saveToBase(pos.activity);
            plan(pos, 3, 6, 120, "3");
            // the waiter takes a croissant on credit
            pos.activity.selectedKlient(6);
            pos.activity.sendProductToBasket("104", "1005", "штука", "", "", "", "", "");
            pos.activity.openFragmentBasket();
            pos.idle();
            // The order number is taken before payment because the Kassa record of the credit
            // payment is looked up by it later.
            String order = pos.activity.order.getOrder();
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));
            pos.waitFor(() -> pos.server.stored("kassas").toString().contains("\"sumKredit\":12000"));

            View v = operations(pos);
            choose(pos, v, R.id.spOperation, 4);
            choose(pos, v, R.id.spKontragent, 1);
            // Clicking the first plan row fills tvNalOper with that plan's 120 rubles.
            pos.click(((LinearLayout) v.findViewById(R.id.linPays)).getChildAt(0));
            assertEquals("120", ((TextView) v.findViewById(R.id.tvNalOper)).getText().toString());
            tap(pos, v.findViewById(R.id.butEnter));

            // The income is sent to the server asynchronously, so the test waits until payPlans
            // holds an entry before reading the local record.
            pos.waitFor(() -> pos.server.stored("payPlans").size() > 0);
            Kassa paid = new Kassa().getFromBaseByCheck(order, 6, pos.activity);
            assertEquals("оплата кредита", paid.getComment());
            assertEquals(12000, paid.getSumNal().intValue());
            // The paid plan reported to the server is id 3, the plan created above.
            assertEquals("3", pos.server.stored("payPlans").get(0).getAsJsonObject().get("id").getAsString());
        }
    }

    @Test
    public void anExpenseOrCollectionAboveTheDrawerIsRefusedAndASmallerOneGoesThrough() throws Exception {
        // The drawer starts at 100 rubles, which sets the limit for both the expense and the
        // collection below.
        try (Pos pos = Pos.openShift("Кассир", "100")) {
            View v = operations(pos);
            choose(pos, v, R.id.spOperation, 2);
            choose(pos, v, R.id.spRashod, 4);
            choose(pos, v, R.id.spKontragent, 1);
            // 150 rubles is more than the 100 in the drawer, so Enter brings up the limit dialog
            // and records no row.
            type(pos, v, "150");
            tap(pos, v.findViewById(R.id.butEnter));
            assertDialog(pos, "Превышен лимит выдачи.");
            // Closing the dialog keeps the typed "150"; the two Del presses leave "1", and a
            // 1-ruble expense goes through, leaving 99 in the drawer.
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.click(v.findViewById(R.id.butDel));
            pos.click(v.findViewById(R.id.butDel));
            tap(pos, v.findViewById(R.id.butEnter));
            assertEquals(1, Kassa.getFromBaseByTip(2, pos.activity).size());

            v = operations(pos);
            choose(pos, v, R.id.spOperation, 3);
            // 100 rubles is now more than the 99 left, so no tip 3 row is recorded. One Del then
            // leaves "10", which fits.
            type(pos, v, "100");
            tap(pos, v.findViewById(R.id.butEnter));
            assertEquals(0, Kassa.getFromBaseByTip(3, pos.activity).size());
            pos.click(v.findViewById(R.id.butDel));
            tap(pos, v.findViewById(R.id.butEnter));
            assertEquals(1, Kassa.getFromBaseByTip(3, pos.activity).size());
        }
    }

    @Test
    public void incomeFromABuyerWithoutAClientCardShowsTheChange() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "100")) {
            // Person 4 gets a plan but no Klient record, unlike the credit test, so the buyer here
            // has no client card.
            plan(pos, 4, 4, 120, "3");
            View v = operations(pos);
            choose(pos, v, R.id.spOperation, 4);
            choose(pos, v, R.id.spKontragent, 1);
            pos.click(((LinearLayout) v.findViewById(R.id.linPays)).getChildAt(0));
            // After the 120 plan is chosen, the typed 200 is taken as the cash given: the label
            // shows the income of 120 and change of 200 − 120 = 80.
            type(pos, v, "200");
            assertEquals("ПРИХОД: 120  сдача: 80", ((TextView) v.findViewById(R.id.tvTipOeration)).getText().toString());
        }
    }

    /** Another buyer starts the income total anew: the first buyer's plans are not counted. */
    @Test
    public void anotherBuyerStartsTheIncomeTotalAnew() throws Exception {
        try (Pos pos = Pos.openShift("Кассир", "100")) {
            plan(pos, 4, 4, 120, "3");
            // Two buyers, person 4 with 120 and person 6 with 300, so a leftover first-buyer sum
            // would show up in the label.
            plan(pos, 5, 6, 300, "3");
            View v = operations(pos);
            choose(pos, v, R.id.spOperation, 4);
            // The same linPays container is read again after the counterpart changes, so after the
            // switch its first child is the second buyer's first plan.
            LinearLayout pays = v.findViewById(R.id.linPays);
            choose(pos, v, R.id.spKontragent, 1);
            pos.click(pays.getChildAt(0));
            choose(pos, v, R.id.spKontragent, 2);
            pos.click(pays.getChildAt(0));
            String second = ((TextView) pays.getChildAt(0)).getText().toString();
            // The label equals "ПРИХОД: " plus only the second plan row's text, so nothing of the
            // first buyer's 120 carried over.
            assertEquals("ПРИХОД: " + second, ((TextView) v.findViewById(R.id.tvTipOeration)).getText().toString());
        }
    }

    /** A credit order of zero sum gets no receipt on the register, and the income still ends. */
    @Test
    public void anIncomeWithACreditOrderOfZeroSumEnds() throws Exception {
        // The equipment row is written before openShift, so the shift starts with this register
        // already configured.
        Pos.equipment(context, 12, 1, "0", "127.0.0.1", "5555");       // ATOL register
        try (Pos pos = Pos.openShift("Кассир", "100")) {
            plan(pos, 4, 4, 120, "3");
            View v = operations(pos);
            choose(pos, v, R.id.spOperation, 4);
            choose(pos, v, R.id.spKontragent, 1);
            pos.click(((LinearLayout) v.findViewById(R.id.linPays)).getChildAt(0));
            // A hand-built order with summa 0 and an empty product list is passed straight to
            // openListOrders, as if it had been picked from the credit orders list.
            Order free = new Order();
            free.setOrder("77");
            free.setSumma(0);
            free.setProducts(new ArrayList<>());
            ((OperationFragment) pos.fragment("operation")).openListOrders(new ArrayList<>(List.of(free)));
            // The test passes only once the "Операция завершена" toast has been shown.
            pos.waitFor(() -> ShadowToast.showedToast("Операция завершена"));
        }
    }

    /**
     * A deposit on the Obnolor register after the shift opened is recorded; one the register
     * refuses (its shift is over 24 hours old) gives Enter back for another try.
     */
    @Test
    public void aDepositOnTheObnolorRegisterIsRecordedAndOneItRefusesGivesEnterBack() throws Exception {
        // The register set-up runs before the shift opens; the finally block clears the
        // obnolor.filesPath system property, so the setting does not carry into later tests in the
        // same JVM.
        Pos.obnolorRegister(context);
        try (Pos pos = Pos.openShift("Кассир", "100")) {
            // the register's shift opened (openShift lets the register go)
            pos.waitFor(() -> !pos.activity.obnolor.getDeviceEnabled());
            deposit(pos, "250");
            // The deposit reaches the register asynchronously, so the count of tip 0 rows in this
            // shift is polled until it reaches 1.
            pos.waitFor(() -> deposits(pos) == 1);

            // two days pass
            pos.activity.obnolorPrinter.connect(pos.activity.obnolor);
            Pos.twoDaysPass(pos.activity.obnolor);

            // The returned view is kept in a new local variable so the lambda below can capture
            // it. Waiting until Enter is clickable again shows that the refused deposit handed the
            // button back, and the count stays 1.
            View v = deposit(pos, "250");
            pos.waitFor(() -> v.findViewById(R.id.butEnter).isClickable());
            assertEquals(1, deposits(pos));
        } finally {
            System.clearProperty("obnolor.filesPath");
        }
    }

    @Test
    public void operationsAreRefusedWhileTheShiftIsClosedOrAnotherCashiersOwn() throws Exception {
        // Both Pos instances are opened in one try-with-resources, so both are closed in reverse
        // order when the test ends.
        try (Pos pos = Pos.openShift("Кассир", "100"); Pos other = new Pos()) {
            other.waitFor(() -> other.fragment("autorise") != null && other.fragment("autorise").isVisible());
            // The second Pos logs in as a different user while the first one's shift is open, so
            // it must see the shift as not its own.
            other.enterPin("Официант", Pos.PIN);
            other.waitFor(() -> other.activity.registered.equals("true"));
            assertFalse(other.activity.smenaOpen);
            // The dialog shown after this login is dismissed first, so the later assertDialog
            // reads the operations screen's dialog.
            other.dialogButton(DialogInterface.BUTTON_POSITIVE);
            View v = operations(other);
            assertDialog(other, "Смена открыта под другим пользователем.");
            // With no click listener on Enter, no operation can be entered on this screen.
            assertFalse(v.findViewById(R.id.butEnter).hasOnClickListeners());
            other.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // After the refusal is confirmed, the app moves to the kassaList fragment.
            other.waitFor(() -> other.fragment("kassaList") != null && other.fragment("kassaList").isVisible());
        }
    }

    @Test
    public void theObnolorRegisterGetsADepositAndAWithdrawalToTheKopeck() throws Exception {
        List<Long> cash = new ArrayList<>();
        // The subclass appends each amount only after super.printRecCash returns, so a call that
        // throws adds nothing to cash.
        ObnolorFiscalPrinter printer = Pos.obnolor(RuntimeEnvironment.getApplication(), new ObnolorFiscalPrinter(new FiscalPrinter()) {
            @Override
            public void printRecCash(long amount) throws JposException {
                super.printRecCash(amount);
                cash.add(amount);
            }
        });
        CashCheck check = new CashCheck();
        check.CashierName = "Кассир";
        // 19.99 has no exact double value, and 19.99 × 100 comes out just below 1999, so a
        // truncating cast would give 1998. The assertion requires 1999 kopecks for both the
        // deposit and the withdrawal.
        check.Cash = 19.99;
        new Obnolor().cashIncom(printer, check);
        new Obnolor().cashOutcom(printer, check);
        assertEquals(Arrays.asList(1999L, 1999L), cash);
    }

    /** A deposit of these rubles entered on the operations screen, which it returns. */
    private static View deposit(Pos pos, String rubles) {
        // The view is returned so a caller can watch Enter's clickability after the deposit.
        View v = operations(pos);
        choose(pos, v, R.id.spOperation, 1);
        type(pos, v, rubles);
        tap(pos, v.findViewById(R.id.butEnter));
        return v;
    }

    private static long deposits(Pos pos) {
        // Only the current shift's rows are counted, and only deposits (tip 0).
        return Kassa.getFromBaseBySmena(pos.activity.numerator.getSmena(), pos.activity).stream()
                .filter(k -> k.getTip() == 0).count();
    }

    /**
     * The sum is in whole rubles, unlike Kassa: plans of 300 and 400 show as "700" on the screen.
     */
    private static void plan(Pos pos, int id, int person, int sum, String vid) {
        PayPlan p = new PayPlan();
        p.setId(id);
        p.setIdpers(person);
        p.setSum(sum);
        p.setVid(vid);
        p.saveToBase(pos.activity);
    }

    private static View operations(Pos pos) {
        NavigationView nav = pos.activity.findViewById(R.id.nav_view);
        // The screen opens through the same menu handler a tap would call, and idle lets the
        // fragment transaction finish before getView.
        pos.activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_newoper));
        pos.idle();
        return pos.fragment("operation").getView();
    }

    private static void choose(Pos pos, View v, int spinner, int position) {
        ((Spinner) v.findViewById(spinner)).setSelection(position);
        // Idling after setSelection lets the spinner's selection listener run and refill dependent
        // views such as linPays before the next step.
        pos.idle();
    }

    private static void type(Pos pos, View v, String digits) {
        // Every character is mapped to the key named "but" followed by that character, resolved at
        // run time through id; this is how digit keys are pressed by value.
        for (char c : digits.toCharArray()) pos.click(v.findViewById(id(pos, "but" + c)));
    }

    /** A finger's tap: it reaches only a clickable view. */
    private static void tap(Pos pos, View view) {
        // Enter is pressed through tap, so a disabled Enter fails the test rather than being
        // clicked past; digit and Del keys use plain click.
        assertTrue("not clickable", view.isClickable());
        pos.click(view);
    }

    private static void assertDialog(Pos pos, String message) {
        // Only the most recent dialog is checked, so an earlier dialog left open cannot satisfy
        // the assertion.
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(message, text.getText().toString());
    }

    private static int id(Pos pos, String name) {
        // getIdentifier returns 0 when no id of that name exists in the app's package.
        return pos.activity.getResources().getIdentifier(name, "id", pos.activity.getPackageName());
    }
}
