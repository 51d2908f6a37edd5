/*
 * Records cash-drawer operations outside sales during an open shift: deposit, expense, collection
 * and income against pay plans. onCreate loads the shift, the drawer balance and the device
 * handles from the host activity. onCreateView wires a type spinner whose choice fixes kassa's tip
 * and opens nested spinners for the expense kind and the counterparty, while the keypad builds a
 * ruble amount in sumNal. Enter checks that amount against limits, then either goes through the
 * fiscal device on a background thread or straight to oper0, oper2 or oper3, which number, save
 * and total the record and queue a slip. Income instead hands the chosen pay plans to the
 * activity; CreateKredit then records and fiscalizes the returned orders one at a time through
 * kreditPay, paced by the kkmfree flag.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.atol.drivers10.fptr.IFptr;

public class OperationFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed drops every message while it is
     * null, so events after detach reach no host.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Device handles are copied from the activity in onCreate; cashIncome, cashOutcome and
     * kreditPay use fptr first and fall back to obnolor only when fptr is null.
     */
    private ObnolorFiscalPrinter obnolor;
    private IFptr fptr;

    private Spinner spOperation;
    private Spinner spKontragent;
    private Spinner spRashod;
    private EditText etKomment;
    private TextView tvNalOper;
    private TextView tvSetKontragent;
    private TextView tvTipOeration;
    private TextView tvVidRashoda;
    private Button num0;
    private Button num1;
    private Button num2;
    private Button num3;
    private Button num4;
    private Button num5;
    private Button num6;
    private Button num7;
    private Button num8;
    private Button num9;
    private Button btDel;
    private Button btDot;
    private Button btEnter;
    private Button btBack;
    private LinearLayout linPays;
    /**
     * The record being built for the current operation: the spinner handlers set tip, comment and
     * counterparty, and Enter adds date, shift and sums. CreateKredit replaces it with a fresh
     * instance for every order it pays.
     */
    private Kassa kassa;

    private ArrayAdapter adapter;
    /**
     * Amount typed on the keypad in whole rubles, as a digit string of at most 8 characters with
     * no leading zero; an empty string means nothing entered. Selecting pay plans overwrites it
     * with their capped total.
     */
    private String sumNal;
    private Klient klient;
    private Personal personal;
    private PayPlan payPlan;
    private Smena smena;
    private Context context;
    private MainActivity mainActivity;

    /**
     * kkmPresent decides whether Enter goes through the fiscal device or records directly.
     * vKasseRub is the drawer balance in whole rubles, and limitOutput is the largest expense
     * Enter accepts, also in rubles.
     */
    private Boolean kkmPresent;
    private Integer vKasseRub;
    private Integer limitOutput;
    private Boolean isKredit;
    private Kkm kkm;

    /**
     * Ruble total of the supplier or salary pay plans currently selected for an expense; the tile
     * handlers add or subtract each plan's sum as it is toggled.
     */
    private Integer sumPay;

    private String comment;

    private Cafe cafe;

    private Order order;
    /**
     * Ruble total of the buyer pay plans selected for income; setColorSum compares the typed
     * amount against it and shows the change.
     */
    private Integer sumOrder;

    /**
     * Pay plans chosen on screen, kept in click order. oper2 pays them down in that order, Enter
     * passes them to getOrdersByPayPlans for income, and CreateKredit finally hands them to
     * entryPayPlans.
     */
    private ArrayList<PayPlan> selectedPays;
    /**
     * Filled by openListOrders and walked by CreateKredit, one receipt per order.
     */
    public ArrayList<Order> payOrders;

    /**
     * sumOper holds the Enter amount in kopecks, i.e. sumNal times 100.
     */
    private Integer sumOper;
    private Integer sumOperBeznal;
    /**
     * Handshake between CreateKredit and kreditPay: false while a credit receipt is in progress,
     * true when the device is free again; the background loop waits on it between orders.
     */
    private Boolean kkmfree;

    public OperationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        sumNal = "";
        sumOrder = 0;
        sumPay = 0;
        limitOutput = 0;
        kassa = new Kassa();
        klient = null;
        // The shift is recalculated from the current shift number; the returned object supplies
        // the drawer balance here and receives the counters and totals the oper methods change.
        smena = Smena.recalcSmena(mainActivity.numerator.getSmena(), context);
        order = new Order();
        // closeSumma is in kopecks, and integer division drops the kopecks, e.g. 123456 gives 1234
        // rubles. All limit checks therefore work in whole rubles, and limitOutput starts at the
        // full drawer balance.
        vKasseRub = smena.getCloseSumma() / 100;
        limitOutput = vKasseRub;
        comment = "";
        // The cafe settings supply the slip printer id, the INN fallback for receipts, the
        // kkmprint flag for electronic receipts and the stat flag that triggers "send to server".
        cafe = new Cafe().getFromBase(context);
        kkmPresent = mainActivity.kkmPresent;
        fptr = mainActivity.fptr;
        obnolor = mainActivity.obnolor;
        sumOper = 0;
        sumOperBeznal = 0;
        kkm = mainActivity.kkm;
        payPlan = new PayPlan();
        selectedPays = new ArrayList<>();
        // Starts true so the first credit receipt in CreateKredit may claim the device.
        kkmfree = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_operation, container, false);

        // Every view lookup and listener below exists only inside this branch, so the buttons and
        // spinners stay null when the shift check fails.
        if (smenaIsOpen()) {
            tvNalOper = view.findViewById(R.id.tvNalOper);
            tvNalOper.setText(sumNal);
            tvSetKontragent = view.findViewById(R.id.tvSetKontragent);
            tvTipOeration = view.findViewById(R.id.tvTipOeration);
            tvVidRashoda = view.findViewById(R.id.tvVidRashoda);

            spOperation = view.findViewById(R.id.spOperation);
            spKontragent = view.findViewById(R.id.spKontragent);
            spRashod = view.findViewById(R.id.spRashod);
            etKomment = view.findViewById(R.id.etKomment);

            num0 = view.findViewById(R.id.but0);
            num1 = view.findViewById(R.id.but1);
            num2 = view.findViewById(R.id.but2);
            num3 = view.findViewById(R.id.but3);
            num4 = view.findViewById(R.id.but4);
            num5 = view.findViewById(R.id.but5);
            num6 = view.findViewById(R.id.but6);
            num7 = view.findViewById(R.id.but7);
            num8 = view.findViewById(R.id.but8);
            num9 = view.findViewById(R.id.but9);
            btDel = view.findViewById(R.id.butDel);
            btDot = view.findViewById(R.id.butDot);
            btEnter = view.findViewById(R.id.butEnter);
            btBack = view.findViewById(R.id.butBack);

            linPays = view.findViewById(R.id.linPays);

            String[] unitslist = {};
            adapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, unitslist);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The staff list is loaded only when the pay-list string is longer than two
            // characters; a shorter string leaves an empty list and the spinner shows only its
            // placeholder.
            String payPersonals = payPlan.getPayListPersonal(context);
            ArrayList<Personal> personalArrayList = new ArrayList<>();
            if (payPersonals.length() > 2) {
                personalArrayList = Personal.getFromBaseByList(context, payPersonals);
            }

            // Position 0 of every spinner list is a prompt ("choose employee") or "list is empty",
            // and people start at position 1, so a spinner position p maps to list index p - 1 in
            // the handlers.
            String[] personallist = new String[personalArrayList.size() + 1];
            if (personalArrayList.size() > 0) {
                personallist[0] = "выберите сотрудника";
            } else
                personallist[0] = "список пуст";
            for (int i = 0; i < personalArrayList.size(); i++) {
                personallist[i + 1] = personalArrayList.get(i).getLastName() + " " + personalArrayList.get(i).getFirstName();
            }
            ArrayAdapter persAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, personallist);
            persAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            String sellerPersonals = payPlan.getPayListSeller(context);
            ArrayList<Personal> sellerArrayList = new ArrayList<>();
            // Suppliers use the same length threshold as staff, and only last names are shown for
            // them.
            if (sellerPersonals.length() > 2) {
                sellerArrayList = Personal.getFromBaseByList(context, sellerPersonals);
            }

            String[] sellerlist = new String[sellerArrayList.size() + 1];
            if (sellerArrayList.size() > 0) {
                sellerlist[0] = "выберите поставщика";
            } else
                sellerlist[0] = "список пуст";
            for (int i = 0; i < sellerArrayList.size(); i++) {
                sellerlist[i + 1] = sellerArrayList.get(i).getLastName();
            }
            ArrayAdapter sellerAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, sellerlist);
            sellerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Buyers are loaded without the length check used for staff and suppliers; the spinner
            // still gets its placeholder at position 0.
            String buyerPersonals = payPlan.getPayListBuyer(context);
            ArrayList<Personal> buyerArrayList = Personal.getFromBaseByList(context, buyerPersonals);
            String[] buyerlist = new String[buyerArrayList.size() + 1];
            if (buyerArrayList.size() > 0) {
                buyerlist[0] = "выберите покупателя";
            } else
                buyerlist[0] = "список пуст";
            for (int i = 0; i < buyerArrayList.size(); i++) {
                buyerlist[i + 1] = buyerArrayList.get(i).getLastName();
            }
            ArrayAdapter buyerAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, buyerlist);
            buyerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Accountable persons come from their own query; this one list backs both the
            // "Подотчет" and the "Прочие расходы" expense kinds.
            ArrayList<Personal> podotchetArrayList = Personal.getFromBaseListPodotchet(context);
            String[] podotchetlist = new String[podotchetArrayList.size() + 1];
            if (podotchetArrayList.size() > 0) {
                podotchetlist[0] = "выберите подотчетника";
            } else
                podotchetlist[0] = "список пуст";
            for (int i = 0; i < podotchetArrayList.size(); i++) {
                podotchetlist[i + 1] = podotchetArrayList.get(i).getLastName() + " " + podotchetArrayList.get(i).getFirstName();
            }
            ArrayAdapter podotchetAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, podotchetlist);
            podotchetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Positions 1 to 4 here match cases 1 to 4 of the spRashod listener: supplier payment,
            // salary, accountable funds and other expenses.
            String[] rashodlist = {"выберите вид расхода", "Оплата поставщику", "Заработная плата", "Подотчет", "Прочие расходы"};
            ArrayAdapter rashodAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, rashodlist);
            rashodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Positions 1 to 4 select deposit, expense, collection and income, which the listener
            // turns into kassa tips 0, 2, 3 and 6.
            String[] operations = {"выберите тип операции", "Внесение", "Расход", "Инкассация", "Приход"};
            ArrayAdapter operationAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_spinner_item, operations);
            operationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOperation.setAdapter(operationAdapter);
            // Copies that are never reassigned, so the anonymous listeners below may capture the
            // lists that were conditionally replaced above.
            ArrayList<Personal> finalSellerList = sellerArrayList;
            ArrayList<Personal> finalPersonalList = personalArrayList;
            // Choosing a type hides this spinner and shows a caption instead; only
            // resetOperations, via Back, makes it visible again, so one operation is configured
            // per screen visit.
            spOperation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                    switch (selectedItemPosition) {
                        case 1: {
                            // A deposit records the cashier as counterparty and clears any amount
                            // typed before the type was chosen.
                            kassa.setTip(0);
                            kassa.setComment("внесение ");
                            sumNal = "";
                            tvNalOper.setText(sumNal);
                            kassa.setIdKontragent(mainActivity.numerator.getKassirId());
                            tvTipOeration.setVisibility(View.VISIBLE);
                            tvTipOeration.setText("ВНЕСЕНИЕ");
                            spOperation.setVisibility(View.GONE);
                            etKomment.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 2: {
                            // An expense sets only the tip here; the comment and counterparty come
                            // from the expense-kind spinner whose listener is installed next.
                            kassa.setTip(2);
                            sumNal = "";
                            tvNalOper.setText(sumNal);
                            tvTipOeration.setVisibility(View.VISIBLE);
                            tvTipOeration.setText("РАСХОД");
                            spOperation.setVisibility(View.GONE);
                            spRashod.setVisibility(View.VISIBLE);
                            spRashod.setAdapter(rashodAdapter);
                            // The listener is installed each time an expense is chosen and
                            // replaces the one before, so the last choice decides which
                            // counterparty list and handler are active.
                            spRashod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View itemRashod, int positionRashod, long idRashod) {
                                    switch (positionRashod) {
                                        case 1: {
                                            kassa.setComment("Оплата поставщику");
                                            spRashod.setVisibility(View.GONE);
                                            tvVidRashoda.setVisibility(View.VISIBLE);
                                            tvVidRashoda.setText("ОПЛАТА ПОСТАВЩИКУ");
                                            spKontragent.setVisibility(View.VISIBLE);
                                            spKontragent.setAdapter(sellerAdapter);
                                            spKontragent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View itemSeller, int positionSeller, long idSeller) {
                                                    // Position 0 is the prompt, so only a real supplier
                                                    // rebuilds the pay list; choosing the prompt clears
                                                    // the tiles instead.
                                                    if (finalSellerList.size() > 0 && positionSeller > 0) {
                                                        personal = finalSellerList.get(positionSeller - 1);
                                                        // Selection and its total are reset before the tiles
                                                        // are rebuilt, so plans of a previously chosen
                                                        // supplier never leak into this one.
                                                        selectedPays.clear();
                                                        sumPay = 0;
                                                        kassa.setIdKontragent(personal.getId());
                                                        // Suppliers query pay plans with kind 2, while
                                                        // buyers under income use kind 3.
                                                        ArrayList<PayPlan> payPlans = PayPlan.getPayListByIdPers(personal.getId(), 2, context);
                                                        if (payPlans.size() > 0) {
                                                            linPays.removeAllViews();
                                                            linPays.setVisibility(View.VISIBLE);
                                                            for (final PayPlan payPlan : payPlans) {
                                                                // One clickable tile per pay plan, showing its sum;
                                                                // tapping toggles the plan in selectedPays and
                                                                // recolors the tile.
                                                                final TextView textView = new TextView(context);
                                                                textView.setGravity(4);
                                                                textView.setText(payPlan.getSum().toString());
                                                                textView.setTextSize(26);
                                                                textView.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        // Toggling uses contains and remove on the same
                                                                        // PayPlan instance created by this loop, so a second
                                                                        // tap undoes the first exactly.
                                                                        if (selectedPays.contains(payPlan)) {
                                                                            selectedPays.remove(payPlan);
                                                                            textView.setBackgroundColor(getResources().getColor(R.color.menuBack));
                                                                            sumPay = sumPay - payPlan.getSum();
                                                                        } else {
                                                                            selectedPays.add(payPlan);
                                                                            textView.setBackgroundColor(getResources().getColor(R.color.menuActivItem));
                                                                            sumPay = sumPay + payPlan.getSum();
                                                                        }
                                                                        // The amount is capped at the drawer balance: with
                                                                        // 1000 rubles in the drawer and plans of 700 and 500
                                                                        // selected, sumPay is 1200 and both limitOutput and
                                                                        // sumNal become 1000.
                                                                        if (sumPay <= vKasseRub) {
                                                                            limitOutput = sumPay;
                                                                            sumNal = limitOutput.toString();
                                                                            tvNalOper.setText(sumNal);
                                                                        } else {
                                                                            limitOutput = vKasseRub;
                                                                            sumNal = limitOutput.toString();
                                                                            tvNalOper.setText(sumNal);
                                                                        }
                                                                    }
                                                                });
                                                                linPays.addView(textView);
                                                            }
                                                        }
                                                        etKomment.setVisibility(View.VISIBLE);
                                                    } else
                                                        linPays.removeAllViews();

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    // Without a real choice the first supplier becomes
                                                    // the counterparty, but limitOutput 0 makes Enter
                                                    // reject any positive amount.
                                                    if (finalSellerList.size() > 0) {
                                                        kassa.setIdKontragent(finalSellerList.get(0).getId());
                                                        limitOutput = 0;
                                                    }

                                                }

                                            });
                                            break;
                                        }
                                        case 2: {
                                            kassa.setComment("Заработная плата");
                                            spRashod.setVisibility(View.GONE);
                                            tvVidRashoda.setVisibility(View.VISIBLE);
                                            tvVidRashoda.setText("ЗАРАБОТНАЯ ПЛАТА");
                                            spKontragent.setVisibility(View.VISIBLE);
                                            spKontragent.setAdapter(persAdapter);
                                            spKontragent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View itemPers, int positionPers, long idPers) {
                                                    // A salary pays only the employee's first pay plan,
                                                    // which replaces the whole selection; its sum is
                                                    // capped by the drawer balance just like a supplier
                                                    // payment.
                                                    if (finalPersonalList.size() > 0 && positionPers > 0) {
                                                        personal = finalPersonalList.get(positionPers - 1);
                                                        selectedPays.clear();
                                                        kassa.setIdKontragent(personal.getId());
                                                        PayPlan payPlan = PayPlan.getFirstPay(personal.getId(), context);
                                                        selectedPays.add(payPlan);
                                                        sumPay = payPlan.getSum();
                                                        if (sumPay <= vKasseRub) {
                                                            limitOutput = sumPay;
                                                            sumNal = limitOutput.toString();
                                                            tvNalOper.setText(sumNal);
                                                        } else {
                                                            limitOutput = vKasseRub;
                                                            sumNal = limitOutput.toString();
                                                            tvNalOper.setText(sumNal);
                                                        }

                                                        etKomment.setVisibility(View.VISIBLE);
                                                    }

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    if (finalPersonalList.size() > 0) {
                                                        kassa.setIdKontragent(finalPersonalList.get(0).getId());
                                                        limitOutput = 0;
                                                    }

                                                }

                                            });
                                            break;
                                        }
                                        case 3: {
                                            kassa.setComment("Подотчет");
                                            spRashod.setVisibility(View.GONE);
                                            tvVidRashoda.setVisibility(View.VISIBLE);
                                            tvVidRashoda.setText("ПОДОТЧЕТ");
                                            spKontragent.setVisibility(View.VISIBLE);
                                            spKontragent.setAdapter(podotchetAdapter);
                                            spKontragent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View itemPers, int positionPers, long idPers) {
                                                    // Accountable funds may take up to the whole drawer
                                                    // balance, and no pay plans are selected for them.
                                                    if (podotchetArrayList.size() > 0 && positionPers > 0) {
                                                        kassa.setIdKontragent(podotchetArrayList.get(positionPers - 1).getId());
                                                        limitOutput = vKasseRub;
                                                        etKomment.setVisibility(View.VISIBLE);
                                                    }

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    if (podotchetArrayList.size() > 0) {
                                                        kassa.setIdKontragent(podotchetArrayList.get(0).getId());
                                                        limitOutput = 0;
                                                    }

                                                }

                                            });
                                            break;
                                        }
                                        case 4: {
                                            kassa.setComment("Прочие расходы");
                                            spRashod.setVisibility(View.GONE);
                                            tvVidRashoda.setVisibility(View.VISIBLE);
                                            tvVidRashoda.setText("ПРОЧИЕ РАСХОДЫ");
                                            spKontragent.setVisibility(View.VISIBLE);
                                            // Other expenses reuse the accountable-person list and
                                            // the same full-drawer limit.
                                            spKontragent.setAdapter(podotchetAdapter);
                                            spKontragent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int positions, long id) {
                                                    if (podotchetArrayList.size() > 0 && positions > 0) {
                                                        kassa.setIdKontragent(podotchetArrayList.get(positions - 1).getId());
                                                        limitOutput = vKasseRub;
                                                        etKomment.setVisibility(View.VISIBLE);
                                                    }

                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                    if (podotchetArrayList.size() > 0) {
                                                        kassa.setIdKontragent(podotchetArrayList.get(0).getId());
                                                        limitOutput = 0;
                                                    }

                                                }

                                            });
                                            break;
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            break;
                        }
                        case 3: {
                            kassa.setTip(3);
                            kassa.setComment("инкассация ");
                            tvTipOeration.setVisibility(View.VISIBLE);
                            tvTipOeration.setText("ИНКАССАЦИЯ");
                            spOperation.setVisibility(View.GONE);
                            etKomment.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 4: {
                            // Income fixes tip 6 and shows the buyer list; the amount typed later
                            // is judged against the selected plans by setColorSum.
                            kassa.setTip(6);
                            kassa.setComment("приход ");
                            sumNal = "";
                            tvNalOper.setText(sumNal);
                            tvTipOeration.setVisibility(View.VISIBLE);
                            tvTipOeration.setText("ПРИХОД");
                            spOperation.setVisibility(View.GONE);
                            spKontragent.setVisibility(View.VISIBLE);
                            spKontragent.setAdapter(buyerAdapter);
                            spKontragent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View itemBuyer, int positionBuyer, long idBuyer) {
                                    // A real buyer resets the ruble total and shows that buyer's
                                    // open pay plans as toggle tiles, in the same way as the
                                    // supplier list.
                                    if (buyerArrayList.size() > 0 && positionBuyer > 0) {
                                        personal = buyerArrayList.get(positionBuyer - 1);
                                        selectedPays.clear();
                                        sumOrder = 0;
                                        kassa.setIdKontragent(personal.getId());
                                        ArrayList<PayPlan> payPlans = PayPlan.getPayListByIdPers(personal.getId(), 3, context);
                                        if (payPlans.size() > 0) {
                                            linPays.removeAllViews();
                                            linPays.setVisibility(View.VISIBLE);
                                            for (final PayPlan payPlan : payPlans) {
                                                final TextView textView = new TextView(context);
                                                textView.setGravity(4);
                                                textView.setPadding(25, 5, 5, 5);
                                                textView.setText(payPlan.getSum().toString());
                                                textView.setTextSize(26);
                                                textView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Each toggle updates sumOrder and the caption, then
                                                        // setColorSum recolors the amount and may force it
                                                        // to the total for staff buyers.
                                                        if (selectedPays.contains(payPlan)) {
                                                            selectedPays.remove(payPlan);
                                                            textView.setBackgroundColor(getResources().getColor(R.color.menuBack));
                                                            sumOrder = sumOrder - payPlan.getSum();
                                                        } else {
                                                            selectedPays.add(payPlan);
                                                            textView.setBackgroundColor(getResources().getColor(R.color.menuActivItem));
                                                            sumOrder = sumOrder + payPlan.getSum();
                                                        }
                                                        tvTipOeration.setText("ПРИХОД: " + sumOrder.toString());
                                                        setColorSum();
                                                    }
                                                });
                                                linPays.addView(textView);
                                            }
                                        }
                                        etKomment.setVisibility(View.VISIBLE);
                                    } else {
                                        // The prompt clears the tiles and the caption total but
                                        // leaves kassa's earlier counterparty and the selectedPays
                                        // list unchanged.
                                        linPays.removeAllViews();
                                        tvTipOeration.setText("ПРИХОД");
                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    // Without a choice the cashier stands in as counterparty, but
                                    // Enter still requires selected pay plans before income
                                    // proceeds.
                                    kassa.setIdKontragent(mainActivity.numerator.getKassirId());
                                }

                            });

                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Each digit key sends its own label text, so the keypad layout decides which digit is
            // appended.
            num0.setOnClickListener(view1 -> inputSumma(num0.getText().toString()));
            num1.setOnClickListener(view1 -> inputSumma(num1.getText().toString()));
            num2.setOnClickListener(view1 -> inputSumma(num2.getText().toString()));
            num3.setOnClickListener(view1 -> inputSumma(num3.getText().toString()));
            num4.setOnClickListener(view1 -> inputSumma(num4.getText().toString()));
            num5.setOnClickListener(view1 -> inputSumma(num5.getText().toString()));
            num6.setOnClickListener(view1 -> inputSumma(num6.getText().toString()));
            num7.setOnClickListener(view1 -> inputSumma(num7.getText().toString()));
            num8.setOnClickListener(view1 -> inputSumma(num8.getText().toString()));
            num9.setOnClickListener(view1 -> inputSumma(num9.getText().toString()));
            // Removes the last character and recolors; on an empty amount nothing changes.
            btDel.setOnClickListener(view1 -> {
                if (sumNal.length() > 0) {
                    sumNal = sumNal.substring(0, sumNal.length() - 1);
                    tvNalOper.setText(sumNal);
                } else
                    sumNal = "";
                setColorSum();
            });
            btEnter.setOnClickListener(view1 -> {
                // The note is appended on every Enter press, including presses that are rejected,
                // and line breaks become spaces so the comment prints on one slip line.
                kassa.setComment(kassa.getComment() + " " + etKomment.getText().toString());
                kassa.setComment(kassa.getComment().replace("\r", " "));
                kassa.setComment(kassa.getComment().replace("\n", " "));
                kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                kassa.setSmena(mainActivity.numerator.getSmena());
                // Nothing proceeds without an amount and a chosen type; otherwise a generic
                // warning appears.
                if (sumNal.length() > 0 && kassa.getTip() != null) {
                    // Enter is disabled before any recording to stop a second submission; each
                    // rejection branch and each device failure gives it back.
                    btEnter.setClickable(false);
                    // Kopecks for the device and the totals, e.g. "150" becomes 15000.
                    sumOper = Integer.valueOf(sumNal) * 100;
                    // Deposits have no limit check.
                    if (kassa.getTip() == 0) {
                        if (kkmPresent) cashIncome(sumOper);
                        else oper0();
                    }
                    if (kassa.getTip() == 2) {
                        // Expenses compare rubles with limitOutput, which is also in rubles. They
                        // also need a counterparty. Anything else shows the limit warning and
                        // gives Enter back for a corrected amount.
                        if ((Integer.valueOf(sumNal) <= limitOutput) && kassa.getIdKontragent() != null) {
                            if (kkmPresent) cashOutcome("2");
                            else oper2();
                        } else {
                            btEnter.setClickable(true);
                            showAlertLimit();
                        }
                    }
                    if (kassa.getTip() == 3) {
                        // Collection is allowed only up to the rubles in the drawer. A larger
                        // amount records nothing and gives Enter back.
                        if ((Integer.valueOf(sumNal) <= vKasseRub)) {
                            if (kkmPresent) cashOutcome("3");
                            else oper3();
                        } else btEnter.setClickable(true);
                    }
                    // Income needs a counterparty and at least one selected pay plan; the orders
                    // for those plans are then requested from the activity instead of being
                    // recorded here.
                    if (kassa.getTip() == 6 && kassa.getIdKontragent() != null && selectedPays.size() > 0) {
                        mainActivity.getOrdersByPayPlans(selectedPays);
                    } else if (kassa.getTip() == 6) btEnter.setClickable(true);
                } else {
                    showAlert();
                }
            });

            btBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    resetOperations();
                    mainActivity.numerator.setNumBasOpen("");
                    onButtonPressed("back");
                }
            });
        }
        // When order's state equals 7 the digit, delete and dot keys are hidden, so no amount can
        // be typed; the null test comes first because the state may not be set.
        if (order.getState() != null && order.getState() == 7) {
            num0.setVisibility(View.INVISIBLE);
            num1.setVisibility(View.INVISIBLE);
            num2.setVisibility(View.INVISIBLE);
            num3.setVisibility(View.INVISIBLE);
            num4.setVisibility(View.INVISIBLE);
            num5.setVisibility(View.INVISIBLE);
            num6.setVisibility(View.INVISIBLE);
            num7.setVisibility(View.INVISIBLE);
            num8.setVisibility(View.INVISIBLE);
            num9.setVisibility(View.INVISIBLE);
            btDel.setVisibility(View.INVISIBLE);
            btDot.setVisibility(View.INVISIBLE);
        }
        return view;

    }

    /**
     * Restores only the visibility of the choosing widgets; sumNal, kassa and the selected plans
     * keep their values.
     */
    public void resetOperations() {
        tvTipOeration.setVisibility(View.GONE);
        tvVidRashoda.setVisibility(View.GONE);
        tvSetKontragent.setVisibility(View.GONE);
        spKontragent.setVisibility(View.GONE);
        spRashod.setVisibility(View.GONE);
        spOperation.setVisibility(View.VISIBLE);
        etKomment.setVisibility(View.GONE);
    }

    /**
     * A first character of "0" or "." is ignored, and after eight characters further input is
     * dropped; e.g. "0", "1", "2" yields "12". Each key press recolors the amount.
     */
    public void inputSumma(String number) {
        if (sumNal.length() == 0) {
            if (!(number.equals("0") || number.equals("."))) {
                sumNal = sumNal + number;
                tvNalOper.setText(sumNal);
            }
        } else if (sumNal.length() < 8) {
            sumNal = sumNal + number;
            tvNalOper.setText(sumNal);
        }
        setColorSum();
    }

    private void oper0() {
        // The amount is recomputed from sumNal and equals sumOper at Enter, in kopecks.
        Integer sumVnes = Integer.valueOf(sumNal) * 100;
        // Counters are incremented and saved before the record so kassa carries the new check and
        // deposit numbers; the drawer balance then grows by the deposit.
        mainActivity.numerator.setNumCheck(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.setNumVnes(mainActivity.numerator.getNumVnes() + 1);
        mainActivity.numerator.saveToBase(context);
        kassa.setNum(mainActivity.numerator.getNumCheck());
        kassa.setNumDok(mainActivity.numerator.getNumVnes().toString());
        kassa.setSumNal(sumVnes);
        kassa.setSumSkidka(0);
        kassa.setSumBeznal(0);
        kassa.setSumKredit(0);
        kassa.saveToBase(context);
        smena.setColVnes(smena.getColVnes() + 1);
        smena.setSumVnes(smena.getSumVnes() + sumVnes);
        smena.setCloseSumma(smena.getCloseSumma() + sumVnes);
        smena.saveToBase(context);
        // After the slip is queued, the host is told to start a new operation and refresh the
        // shift, and to sync when the cafe's stat flag is on.
        createCheck(kassa);
        onButtonPressed("new oper");
        onButtonPressed("open smena");
        if (cafe.getStat()) onButtonPressed("send to server");
    }

    private void oper2() {
        // Same numbering as a deposit, but with the expense counter, and the amount is taken off
        // the drawer balance.
        mainActivity.numerator.setNumCheck(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.setNumRashod(mainActivity.numerator.getNumRashod() + 1);
        mainActivity.numerator.saveToBase(context);
        kassa.setNum(mainActivity.numerator.getNumCheck());
        kassa.setNumDok(mainActivity.numerator.getNumRashod().toString());
        kassa.setSumNal(sumOper);
        kassa.setSumSkidka(0);
        kassa.setSumBeznal(0);
        kassa.setSumKredit(0);
        kassa.saveToBase(context);
        smena.setColRashod(smena.getColRashod() + 1);
        smena.setSumRashod(smena.getSumRashod() + sumOper);
        smena.setCloseSumma(smena.getCloseSumma() - sumOper);
        smena.saveToBase(context);
        createCheck(kassa);
        // Pays the selected plans down in click order with the ruble amount: plans of 300 and 500
        // paid with 600 rubles delete the first and leave the second at 200. Once the amount runs
        // out, sob is 0 and the remaining plans are saved unchanged.
        if (sumOper > 0) {
            Integer sob = sumOper / 100;
            for (PayPlan payPlan : selectedPays) {
                if (sob >= payPlan.getSum()) {
                    sob = sob - payPlan.getSum();
                    payPlan.deleteFromBase(context);
                } else {
                    payPlan.setSum(payPlan.getSum() - sob);
                    payPlan.saveToBase(context);
                    sob = 0;
                }
            }
        }
        onButtonPressed("new oper");
        onButtonPressed("open smena");
        if (cafe.getStat()) onButtonPressed("send to server");
    }

    private void oper3() {
        // Collection numbers with its own counter, always records the cashier as counterparty,
        // adds to the payout totals and lowers the drawer balance.
        mainActivity.numerator.setNumCheck(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.setNumInkas(mainActivity.numerator.getNumInkas() + 1);
        mainActivity.numerator.saveToBase(context);
        kassa.setNum(mainActivity.numerator.getNumCheck());
        kassa.setNumDok(mainActivity.numerator.getNumInkas().toString());
        kassa.setSumNal(sumOper);
        kassa.setSumSkidka(0);
        kassa.setSumBeznal(0);
        kassa.setSumKredit(0);
        kassa.setIdKontragent(mainActivity.numerator.getKassirId());
        kassa.saveToBase(context);
        smena.setColViplat(smena.getColViplat() + 1);
        smena.setSumViplat(smena.getSumViplat() + sumOper);
        smena.setCloseSumma(smena.getCloseSumma() - sumOper);
        smena.saveToBase(context);
        createCheck(kassa);
        onButtonPressed("new oper");
        onButtonPressed("open smena");
        if (cafe.getStat()) onButtonPressed("send to server");
    }

    /**
     * Colors the amount field against the active limit; an empty amount counts as 0. Expense turns
     * red above limitOutput, tip 4 turns red above sumOrder, and income turns red below sumOrder.
     */
    private void setColorSum() {
        TextView tvNals = getView().findViewById(R.id.tvNalOper);
        Integer nalo = 0;
        if (sumNal.length() > 0) nalo = Integer.valueOf(sumNal);
        if (kassa.getTip() != null) {
            if (kassa.getTip() == 2) {
                if (nalo > limitOutput) {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.sdachaBad));
                } else {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.payBack));
                }
            } else if (kassa.getTip() == 4) {
                if (nalo > sumOrder) {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.sdachaBad));
                } else {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.payBack));

                }
            } else if (kassa.getTip() == 6) {
                // покупатель может быть ещё не выбран
                if (personal != null) {
                    // The buyer's client is looked up by phone on each recolor; the result also
                    // stays in klient, which kreditPay later reads for electronic receipts.
                    klient = new Klient().findByPhone(personal.getPhone(), context);
                    // When the buyer's client belongs to a parent group whose name contains
                    // "сотрудник", the amount is forced to the order total and cannot differ from
                    // it. A buyer with no client card keeps the typed amount.
                    if (klient.getId() != null && (new Klient().getFromBase(klient.getParent_id(), context).getName()).contains("сотрудник")) {
                        sumNal = sumOrder.toString();
                        tvNalOper.setText(sumNal);
                        nalo = Integer.valueOf(sumNal);
                    }
                }
                // Income shows the change due, e.g. a total of 450 and a typed 500 gives "ПРИХОД:
                // 450  сдача: 50".
                if (nalo < sumOrder) {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.sdachaBad));
                    tvTipOeration.setText("ПРИХОД: " + sumOrder.toString());
                } else {
                    tvNals.setBackgroundColor(getResources().getColor(R.color.payBack));
                    Integer sdacha = nalo - sumOrder;
                    tvTipOeration.setText("ПРИХОД: " + sumOrder.toString() + "  сдача: " + sdacha.toString());
                }
            }
        }
    }

    /**
     * Generic warning for Enter with no amount or no operation type; dismissing it does nothing
     * more.
     */
    public void showAlert() {
        AlertDialog.Builder mes = new AlertDialog.Builder(getActivity());
        mes.setTitle("Предупреждение")
                .setMessage("Проверьте введенные данные.")
                .setPositiveButton("Да", (dialog, which) -> {
                });
        AlertDialog
                alertDialog = mes.create();
        alertDialog.show();
    }

    /**
     * Shown when an expense exceeds limitOutput or has no counterparty; Enter is already clickable
     * again.
     */
    public void showAlertLimit() {
        AlertDialog.Builder mes = new AlertDialog.Builder(getActivity());
        mes.setTitle("Предупреждение")
                .setMessage("Превышен лимит выдачи.")
                .setPositiveButton("Да", (dialog, which) -> {
                });
        AlertDialog
                alertDialog = mes.create();
        alertDialog.show();
    }

    /**
     * The shift counts as open while its close date is "0", and it must belong to the signed-in
     * user, with ids compared as strings. Each failing case shows a dialog whose button sends
     * "smena" to the host, and the result is false.
     */
    public boolean smenaIsOpen() {
        Boolean res;
        if (smena.getCloseDate().equals("0")) {
            if (mainActivity.numerator.getKassirId().toString().equals(mainActivity.numerator.getPersonal().toString())) {
                res = true;
            } else {
                AlertDialog.Builder mes = new AlertDialog.Builder(getActivity());
                mes.setTitle("Предупреждение")
                        .setMessage("Смена открыта под другим пользователем.")
                        .setPositiveButton("Да", (dialog, which) -> onButtonPressed("smena"));
                AlertDialog
                        alertDialog = mes.create();
                alertDialog.show();
                res = false;
            }
        } else {
            AlertDialog.Builder mes = new AlertDialog.Builder(getActivity());
            mes.setTitle("Предупреждение")
                    .setMessage("Смена закрыта.")
                    .setPositiveButton("Да", (dialog, which) -> onButtonPressed("smena"));
            AlertDialog
                    alertDialog = mes.create();
            alertDialog.show();
            res = false;
        }
        return res;
    }

    /**
     * Queues a slip for the cafe's printer only when the activity reports one. Printers wider than
     * 42 get 48-column lines and a longer rule, others 32. Each line is the left text, probelCheck
     * of the combined text and the width, then the right text; the slip ends with a cut and a
     * drawer-open command.
     */
    public void createCheck(Kassa kassa) {
        if (mainActivity.printerPresent) {
            Printer printer = new Printer().getFromBase(cafe.getPrinter(), context);
            printer.clearCommandList();
            printer.setFont(0);
            String pgr = "-------------------------------\n";
            Integer wp = 32;
            if (printer.getWith() > 42) {
                pgr = "------------------------------------------------\n";
                wp = 48;
            }

            Personal kontragent = new Personal().getFromBase(kassa.getIdKontragent(), context);

            String nameOper = "";
            switch (kassa.getTip()) {
                case 0: {
                    nameOper = "ВНЕСЕНИЕ ";
                    break;
                }
                case 2: {
                    nameOper = "РАСХОД ";
                    break;
                }
                case 3: {
                    nameOper = "ИНКАССАЦИЯ ";
                    break;
                }
                case 6: {
                    nameOper = "ПРИХОД ";
                    break;
                }
            }
            comment = kassa.getComment();

            String cont = kontragent.getFirstName() + " " + kontragent.getLastName();
            String st = "Чек #" + kassa.getNum().toString() + "  Смена #" + kassa.getSmena().toString();
            // Kopecks split into rubles and two-digit kopecks, e.g. 12345 prints as "123.45".
            String sum = String.format("%d.%02d", (kassa.getSumNal() / 100), (kassa.getSumNal() % 100));
            String numDok = nameOper + kassa.getNumDok();
            printer.addText(numDok + printer.probelCheck(numDok + kassa.getDate(), wp) + kassa.getDate() + "\n", 0, "left");
            printer.addText(st + printer.probelCheck(st + mainActivity.numerator.getKassirLastName() + "\n", wp) + mainActivity.numerator.getKassirLastName() + "\n", 0, "left");
            printer.addText(comment + printer.probelCheck(comment + cont, wp) + cont + "\n", 0, "left");
            printer.addText("СУММА: " + sum + "\n", 0, "left");
            printer.addText(pgr, 0, "left");
            printer.addPrintCut();
            printer.addCashboxOpen();
            mainActivity.addPrinter(printer);
        }

    }

    /**
     * The fiscal deposit runs on a background thread. oper0 runs on the UI thread only after the
     * device succeeds, so nothing is recorded after a device error, and Enter is given back.
     */
    public void cashIncome(final Integer summaKkm) {
        // The device receives rubles as a double, e.g. 15000 kopecks becomes 150.0. The cashier
        // INN comes from the personal info unless it reads "None", in which case the cafe INN is
        // used. printed is a one-element array so the worker thread can set it.
        if (kkmPresent) {
            Boolean[] printed = new Boolean[]{false};
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    CashCheck cashCheck = new CashCheck();
                    cashCheck.CashierName = mainActivity.numerator.getKassirLastName();
                    if (!mainActivity.personalInfo.getInn().equals("None")) {
                        cashCheck.CashierVATIN = mainActivity.personalInfo.getInn();
                    } else {
                        cashCheck.CashierVATIN = cafe.getInn();
                    }
                    cashCheck.Cash = summaKkm.doubleValue() / 100;
                    if (fptr != null) {
                        Atol atol = new Atol();
                        try {
                            atol.cashIncom(fptr, cashCheck);
                            printed[0] = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mainActivity.showAlertErrorKKM();
                        }
                    } else if (obnolor != null) {
                        Obnolor obnolorPrinter = new Obnolor();
                        try {
                            obnolorPrinter.connect(obnolor);
                            obnolorPrinter.cashIncom(obnolor, cashCheck);
                            obnolorPrinter.disconnect(obnolor);
                            printed[0] = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mainActivity.showAlertErrorKKM();
                        }
                    }
                    if (printed[0]) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                oper0();
                            }
                        });
                    } else mainActivity.runOnUiThread(() -> btEnter.setClickable(true));
                }
            });
            thread.start();
        }
    }

    public void cashOutcome(final String tipoper) {
        // The amount is taken from sumOper when the call starts, so the thread sends the value
        // fixed at Enter.
        final Integer summaKkm = sumOper;
        Boolean[] printed = new Boolean[]{false};
        Thread thread = new Thread(new Runnable() {
            public void run() {
                CashCheck cashCheck = new CashCheck();
                cashCheck.CashierName = mainActivity.numerator.getKassirLastName();
                if (!mainActivity.personalInfo.getInn().equals("None")) {
                    cashCheck.CashierVATIN = mainActivity.personalInfo.getInn();
                } else {
                    cashCheck.CashierVATIN = cafe.getInn();
                }
                // Same conversion and INN choice as a deposit; only the device call differs, and
                // tipoper picks which local record follows.
                cashCheck.Cash = summaKkm.doubleValue() / 100;
                if (fptr != null) {
                    Atol atol = new Atol();
                    try {
                        atol.cashOutcom(fptr, cashCheck);
                        printed[0] = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mainActivity.showAlertErrorKKM();
                    }
                } else if (obnolor != null) {
                    Obnolor obnolorPrinter = new Obnolor();
                    try {
                        obnolorPrinter.connect(obnolor);
                        obnolorPrinter.cashOutcom(obnolor, cashCheck);
                        obnolorPrinter.disconnect(obnolor);
                        printed[0] = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mainActivity.showAlertErrorKKM();
                    }
                }
                // The local record is written only after the device succeeded, through oper2 for
                // expense or oper3 for collection. After a device error Enter is given back.
                if (printed[0]) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipoper.equals("2")) oper2();
                            else if (tipoper.equals("3")) oper3();
                        }
                    });
                } else mainActivity.runOnUiThread(() -> btEnter.setClickable(true));
            }
        });
        thread.start();

    }


    /**
     * Runs the credit payments on an AsyncTask so the wait loop inside stays off the UI thread.
     */
    public void createKredits() {
        new CreateKredit().execute();
    }

    /**
     * Takes the credit orders the server returned for the selected pay plans and pays them.
     */
    public void openListOrders(ArrayList<Order> orders) {
        payOrders = orders;
        createKredits();
    }

    // фискальный чек оплаты кредита

    private void kreditPay(Order order, Kassa kassa) {
        // A zero total sends no receipt and frees the device at once, so CreateKredit's wait loop
        // ends immediately.
        if (kassa.getSumNal() + kassa.getSumBeznal() + kassa.getSumKredit() > 0) {

            // One-element arrays let the worker thread update the attempt count and the fiscal
            // results that the code after the loop reads.
            final Integer[] attempt = {0};

            final ArrayList<Basket> baskets = order.getProducts();

            Boolean[] printed = new Boolean[]{false};
            String[] fp = new String[]{""};
            long[] fd = new long[]{0};
            // Defaults to the current time; only a successful read from the device replaces it.
            Date[] date = new Date[]{Calendar.getInstance(TimeZone.getDefault()).getTime()};

            Thread thread = new Thread(new Runnable() {
                public void run() {

                    CashCheck cashCheck = new CashCheck();
                    cashCheck.CashierName = mainActivity.numerator.getKassirLastName();
                    cashCheck.FullPay = 0.0;
                    if (!mainActivity.personalInfo.getInn().equals("None")) {
                        cashCheck.CashierVATIN = mainActivity.personalInfo.getInn();
                    } else {
                        cashCheck.CashierVATIN = cafe.getInn();
                    }
                    cashCheck.PaymentType = 1;

                    // When the cafe disables paper receipts the check is electronic, sent to the
                    // client's phone when the client id is above 3 and otherwise to a fixed e-mail
                    // address.
                    if (cafe.getKkmprint().equals("False")) {
                        cashCheck.Electronic = true;
                        if (klient.getId() > 3) {
                            cashCheck.CustomerPhone = klient.getPhone();
                        } else {
                            cashCheck.CustomerEmail = "cash@cafe.example";
                        }
                    } else
                        cashCheck.Electronic = false;

                    ArrayList<CashProduct> cashProducts = new ArrayList<>();
                    // Builds one receipt line per basket entry. TaxVariant is overwritten on every
                    // pass, so the last item's tax setting is the one sent.
                    for (int f = 0; f < baskets.size(); f++) {
                        Basket basket = baskets.get(f);
                        CashProduct cashProduct = new CashProduct();
                        Item item = new Item().getFromBase(basket.getPid(), context);
                        Option option = new Option().getFromBase(basket.getOptionId().toString(), context);
                        cashCheck.TaxVariant = Integer.valueOf(item.getNalog());
                        cashProduct.Name = item.getName() + " " + option.getOpt();
                        cashProduct.MeasurementUnit = item.getUnit();
                        // Weighted options divide the amount by 1000 and scale the price by 1000
                        // over the portion: a price of 25000 with portion 500 and an amount of 250
                        // gives quantity 0.25 at 500.00.
                        if (option.getOpt().contains("весовой")) {
                            cashProduct.Quantity = (basket.getAmount().doubleValue()) / 1000;
                            cashProduct.PriceWithDiscount = Math.round(option.getPrice() * 1000 / option.getPort()) / 100.00;
                        } else {
                            cashProduct.Quantity = (basket.getAmount().doubleValue()) / 1;
                            cashProduct.PriceWithDiscount = option.getPrice() / 100.00;
                        }
                        // Each line price is rounded to three decimals and summed into FullPay,
                        // which the discount step below compares with the cash.
                        cashProduct.Price = Math.round(cashProduct.PriceWithDiscount * cashProduct.Quantity * 1000) / 1000.00;
                        cashCheck.FullPay = cashCheck.FullPay + cashProduct.Price;
                        // Gram and millilitre units are printed as kilogram and litre.
                        if (cashProduct.MeasurementUnit.equals("г")) {
                            cashProduct.MeasurementUnit = "кг";
                        } else if (cashProduct.MeasurementUnit.equals("мл")) {
                            cashProduct.MeasurementUnit = "л";
                        }

                        cashProduct.Tax = item.getNds();
                        cashProduct.SignCalculationObject = 10;
                        cashProduct.SignMethodCalculation = 7;
                        cashProduct.GoodCodeGTIN = "";

                        cashProducts.add(cashProduct);
                    }

                    if (kassa.getSumNal() > 0) {
                        // Cash is rounded to whole rubles: 12345 kopecks becomes 123.0 and 12355
                        // becomes 124.0.
                        cashCheck.Cash = (Math.round(kassa.getSumNal() / 100.0) * 100) / 100.0;
                    }

                    cashCheck.cashProducts = cashProducts;

                    // When the goods cost more than the cash, the difference is spread as a
                    // discount. Each line but the last gets an equal share per unit, and the last
                    // absorbs the rest: goods of 100 and 50 paid with 140 lose 5 each, ending at
                    // 95 and 45 with FullPay rebuilt as 140.
                    if (cashCheck.FullPay > cashCheck.Cash) {
                        int cold = cashProducts.size();
                        Double prirost = cashCheck.FullPay - cashCheck.Cash;
                        cashCheck.FullPay = 0.0;
                        Double prirostItem = prirost / cold;
                        // уже распределённая скидка
                        Double sumSkid = 0.0;
                        if (prirostItem > 0) {
                            int i = 1;
                            for (CashProduct cashProduct : cashProducts) {
                                if (i == cold) {
                                    Double skid = Math.round((prirost - sumSkid) / cashProduct.Quantity * 1000) / 1000.00;
                                    cashProduct.PriceWithDiscount = Math.round((cashProduct.PriceWithDiscount - skid) * 100) / 100.00;
                                } else {
                                    Double skid = Math.round((prirostItem / cashProduct.Quantity) * 1000) / 1000.00;
                                    sumSkid = sumSkid + Math.round(skid * cashProduct.Quantity * 1000) / 1000.00;
                                    cashProduct.PriceWithDiscount = Math.round((cashProduct.PriceWithDiscount - skid) * 100) / 100.00;
                                }
                                cashProduct.Price = Math.round((cashProduct.PriceWithDiscount * cashProduct.Quantity) * 1000) / 1000.00;
                                cashCheck.FullPay = cashCheck.FullPay + cashProduct.Price;
                                i++;
                            }
                        }

                        cashCheck.cashProducts = cashProducts;
                    }

                    // Change is converted from kopecks; CreateKredit sets it to 0.
                    cashCheck.Sdacha = kassa.getSumSdacha() / 100.00;

                    // Up to three attempts, each announced by a toast and followed by a one-second
                    // pause even after success.
                    while (!printed[0] && attempt[0] < 3) {
                        attempt[0]++;
                        mainActivity.runOnUiThread(() -> Toast.makeText(context, String.format("ККМ попытка %d\n", attempt[0]), Toast.LENGTH_LONG).show());
                        if (fptr != null) {
                            mainActivity.atolPrinter.connect(fptr);
                            if (mainActivity.kkm.getFfd().equals("1.2"))
                                mainActivity.atolPrinter.processCheckFFD1_2(fptr, cashCheck);
                            else
                                mainActivity.atolPrinter.processCheck(fptr, cashCheck);
                            // Success is a result containing "true"; a result that also contains
                            // "print" still counts as fiscalized but warns about paper.
                            String res = mainActivity.atolPrinter.checkDocumentClosed(fptr);
                            if (res.contains("true")) {
                                // After the query, the values read back land in fp, fd and date,
                                // which the success path stores on kassa.
                                fptr.setParam(65622, 5);
                                fptr.fnQueryData();
                                fp[0] = fptr.getParamString(65626);
                                fd[0] = fptr.getParamInt(65598);
                                date[0] = fptr.getParamDateTime(65590);
                                printed[0] = true;
                                fptr.close();
                                if (res.contains("print")) {
                                    mainActivity.runOnUiThread(() -> {
                                        Toast.makeText(context, "Ошибка печати ККМ. Проверьте бумагу.", Toast.LENGTH_LONG).show();
                                    });
                                }
                            }
                        } else if (obnolor != null) {
                            try {
                                mainActivity.obnolorPrinter.connect(obnolor);
                                if (mainActivity.kkm.getFfd().equals("1.2"))
                                    mainActivity.obnolorPrinter.processCheckFFD1_2(obnolor, cashCheck);
                                else
                                    mainActivity.obnolorPrinter.processCheck(obnolor, cashCheck);
                                // The last receipt is read back only when isElves returns false;
                                // otherwise fp, fd and date keep their defaults but the attempt
                                // still counts as printed.
                                if (!mainActivity.obnolorPrinter.isElves(obnolor)) {
                                    String[] reading = mainActivity.obnolorPrinter.readLastReceipt(obnolor);
                                    fd[0] = Long.valueOf(reading[0]);
                                    fp[0] = reading[1];
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                    date[0] = dateFormat.parse(reading[2]);
                                }
                                mainActivity.obnolorPrinter.disconnect(obnolor);
                                printed[0] = true;
                            } catch (Exception e) {
                                String messException = e.toString();
                                mainActivity.showAlertErrorKKMText(messException);
                                e.printStackTrace();
                                // Certain device errors nudge the payment by one kopeck before the
                                // next attempt: "сумма больше суммы чека" lowers electronic or
                                // credit payment, "Неверное состояние" raises cash, electronic or
                                // credit payment, whichever is first non-zero.
                                if ((messException.contains("сумма больше суммы чека"))) {
                                    if (cashCheck.ElectronicPayment > 0) {
                                        cashCheck.ElectronicPayment = cashCheck.ElectronicPayment - 0.01;
                                    } else if (cashCheck.Credit > 0) {
                                        cashCheck.Credit = cashCheck.Credit - 0.01;
                                    }
                                } else if ((messException.contains("Неверное состояние"))) {
                                    if (cashCheck.Cash > 0) {
                                        cashCheck.Cash = cashCheck.Cash + 0.01;
                                    } else if (cashCheck.ElectronicPayment > 0) {
                                        cashCheck.ElectronicPayment = cashCheck.ElectronicPayment + 0.01;
                                    } else if (cashCheck.Credit > 0) {
                                        cashCheck.Credit = cashCheck.Credit + 0.01;
                                    }
                                }

                            }

                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                    // On success the fiscal values and times are saved onto the record written
                    // earlier by CreateKredit, the device is released, and the slip is queued on
                    // the UI thread.
                    if (printed[0]) {
                        kassa.setFd(String.valueOf(fd[0]));
                        kassa.setFp(fp[0]);
                        kassa.setFrtime(DateUtils.formatDate(date[0], "yyyy-MM-dd HH:mm:ss"));
                        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

                        kassa.saveToBase(context);
                        kkmfree = true;

                        mainActivity.runOnUiThread(() -> {
                            Toast.makeText(context, String.format("ФПД: %s\nФД: %d", fp[0], fd[0]), Toast.LENGTH_LONG).show();
                            createCheck(kassa);
                        });

                    } else {
                        // After three failures the device is still released, so CreateKredit goes
                        // on to the next order; this record keeps the empty fiscal fields it was
                        // saved with.
                        mainActivity.showAlertErrorKKM();
                        kkmfree = true;
                    }
                }
            });
            thread.start();
        } else kkmfree = true;
    }


    /**
     * Sends a named event to the host: "back", "new oper", "open smena", "send to server" or
     * "smena".
     */
    public void onButtonPressed(String name) {
        if (mListener != null) {
            mListener.onFragmentInteraction(name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Single callback through which the fragment tells the host which named event happened.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String name);
    }

    /**
     * Pays each returned order in turn: a numbered record is saved first, then kreditPay
     * fiscalizes it, and the loop waits until the device is free before the next order.
     */
    class CreateKredit extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            int k = payOrders.size();
            Integer ok = 0;
            for (Order order : payOrders) {
                ok++;
                // Progress label such as "Кредит 2 из 5" shown while each order is processed.
                String label = "Кредит " + ok + " из " + k;
                mainActivity.showAlertWait(label);
                // The kassa field is replaced per order, while kreditPay keeps its own reference
                // to the record it was given.
                kassa = new Kassa();
                // The check number is claimed and saved before the receipt, so a failed receipt
                // still uses up a number.
                kassa.setNum(mainActivity.numerator.getNumCheck() + 1);
                mainActivity.numerator.setNumCheck(kassa.getNum());
                mainActivity.numerator.saveToBase(context);
                kassa.setSmena(smena.getNumSmena());
                kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                kassa.setTip(6);
                kassa.setComment("оплата кредита");
                kassa.setNumDok(order.getOrder());
                kassa.setSumNal(order.getSumma());
                kassa.setSumBeznal(0);
                kassa.setSumSkidka(0);
                kassa.setSumSdacha(0);
                kassa.setSumKredit(0);
                // The counterparty is the buyer chosen in the income spinner.
                kassa.setIdKontragent(personal.getId());
                kassa.setFd("");
                kassa.setFp("");
                kassa.saveToBase(context);
                // Without a fiscal device no receipt is made and kkmfree stays true, so the wait
                // below ends at once.
                if (kkmPresent && kkmfree) {
                    kkmfree = false;
                    kreditPay(order, kassa);
                }
                // Blocks this background task until kreditPay's thread sets kkmfree (kreditPay
                // itself for an order of zero sum, which gets no receipt), so receipts go to the
                // device one at a time and in order.
                while (!kkmfree) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mainActivity.closeAlertWait();
            }
            // After all orders, the selected pay plans are passed to entryPayPlans while the wait
            // dialog is still up.
            mainActivity.showAlertWait("Завершение операции");
            mainActivity.entryPayPlans(selectedPays);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once every order is done: closes the wait dialog and sends the
            // same events as a direct operation.
            mainActivity.closeAlertWait();
            onButtonPressed("new oper");
            onButtonPressed("open smena");
            if (cafe.getStat()) onButtonPressed("send to server");
            Toast.makeText(context, "Операция завершена", Toast.LENGTH_SHORT).show();
        }
    }


}
