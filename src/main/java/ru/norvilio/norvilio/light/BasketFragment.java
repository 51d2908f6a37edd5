/*
 * Runs the basket screen for the order held in mainActivity.order, and shares that order, the
 * basket list, the numerator and the shift with the host activity. onCreate reloads the order the
 * numerator names. onCreateView and reloadView draw its lines, surcharges and total, while
 * setButtonsClick and setButtonsText set the buttons from the order's state and pay values. Taps
 * and menu choices change and save the order, then call reloadView. A sale runs pressButtonPay,
 * makePayment, then fiscalCheck or printing; a return runs makeReturn, makePayBack, paybackOrder
 * and cashBack, and baseOpen blocks most taps while a payment runs.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Basket screen. It shows the lines of the open order, extra charges and the total, labels the
 * action buttons from the order's state and pay values, and moves the order through its states
 * from the pay button and the operation menus. It also makes the fiscal checks, keeps the product
 * bookkeeping, assigns delivery and drivers, prints the kitchen basket, and builds and sends the
 * card slip and the sales receipt. Other screens are requested through the listener by text
 * commands. Every method reads mainActivity.order, so an order must be loaded before any of them
 * runs.
 */
public class BasketFragment extends Fragment {

    /**
     * Set in onAttach from the host context and cleared in onDetach; onButtonPressed drops any
     * command sent while it is null, for example after the fragment has been detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Host activity, cast in onCreate. Nearly all the state this screen works on lives there: the
     * open order, basketList, numerator, smena, device handles and the printer and monitor flags,
     * so other screens see the same order.
     */
    public MainActivity mainActivity;
    /**
     * Cafe settings from mainActivity.cafeInfo. Its ctype decides isCafe and, with the value "9",
     * the shop variants of the operation menus; its kkmprint string routes slips and receipts.
     */
    private Cafe cafe;
    /**
     * Only used as a loader in printBasket, where getFromBase fetches the waiter named by the
     * order.
     */
    private Personal waiter;
    /**
     * Warehouses loaded once in onCreate; printBasket prints one kitchen ticket for each of them
     * whose printer flag is set and that has order lines.
     */
    private ArrayList<Sklad> sklads;
    private ArrayList<OpenOrder> openOrders;
    /**
     * ATOL driver handle from the activity. fiscalCheck, cashBack and createSlip try it first and
     * turn to obnolor only when it is null.
     */
    private IFptr fptr;
    private ObnolorFiscalPrinter obnolor;
    private Context context;

    /**
     * Filled from the base only while a receipt prints its fiscal block, to supply the device and
     * storage numbers.
     */
    private Kkm kkm;
    /**
     * Current cash record. makePayment replaces it with the new sale record, makePayBack with a
     * return record of tip 4, and the return button loads an existing one. paybackOrder,
     * showPaymentDialog, cashBack and createBackCheck read whatever it holds at that moment, so
     * these calls have to follow one another on the same record.
     */
    private Kassa kassa;

    /**
     * Client of the shown order. It is reloaded from the order's client id on each redraw and read
     * when checks and tickets are printed; fiscalCheck copies it before starting its thread.
     */
    public Klient klient;
    /**
     * makeReturn sets it to the new return order; calcReturnSumm then reloads it as the original
     * sale whose payments are refunded.
     */
    public Order backOrder;
    /**
     * Line whose amount button was tapped last; together with numBasket it tells changeAmount
     * which line the amount screen edits.
     */
    private Basket basket;

    /**
     * True when ctype is "0" or "1". For cafes pressButtonPay sends the order to the kitchen
     * outputs when cooking starts; for other kinds makePayment sends it at payment.
     */
    private Boolean isCafe;

    private View view;
    LinearLayout linBasket;
    LinearLayout linFooter;
    private LayoutInflater ltInflater;
    private TextView tvKlientOrder;
    private TextView tvKlientPhone;

    private Button btPrecheck;
    private Button btPay;
    private ImageButton btNewCheck;
    private ImageButton btOpenOrder;
    private ImageButton btKlient;
    private ImageButton btKatalog;
    private ImageButton btSkidka;
    private ImageButton btKomment;
    private Button btCook;
    private Button btReturn;
    private ImageButton btOperation;
    private ImageButton btOrderInet;
    private TextView tvChekNum;

    /**
     * Index into basketList of the tapped line. It stays meaningful only until the list changes,
     * because removing or sorting lines shifts the indexes.
     */
    private int numBasket;
    /**
     * Items of the menu shown last; each menu rebuilds it, and that menu's listener maps the
     * clicked position back to an item.
     */
    private String[] dataArray;

    /**
     * Guest count for the split menu. It starts at 1, grows by one with the new-guest item and
     * returns to 1 when the split is cancelled; above 1, each row name gets its guest number as a
     * prefix. changeGosti sets the order's count and leaves this field alone.
     */
    private Integer numGuest;
    /**
     * Cleared by makePayment and set again by createPayCheck or by a failed fiscalisation; most
     * taps test it, so no second payment or edit starts while one is running.
     */
    public Boolean baseOpen;

    /**
     * Longest cook time of any line seen in the last redraw. Both redraws reset it to 0 and keep
     * the maximum while building rows; it is written to the order with setTime and pressButtonPay
     * uses it for the cooking deadline.
     */
    private Integer timeCook;

    /**
     * Attempt counter for the device loop in fiscalCheck: reset to 0 when a check starts, and the
     * loop stops once it reaches 3. The background thread reads and increments it.
     */
    private Integer kkmSend;
    /**
     * Amounts the original sale took in cash, by card and on credit, copied by calcReturnSumm from
     * that sale's kassa record with code 1; makePayBack splits the refund from them.
     */
    public Integer payNal;
    public Integer payBeznal;
    public Integer payKredit;
    /**
     * makePayBack sets it from the shift's closing sum, and the return button sets it to that sum
     * plus the cash of an earlier return record; paybackOrder pays out only when the cash part
     * does not exceed it.
     */
    public Integer inCashSumm; // сумма наличности в кассе,из которой будет производится сдача
    /**
     * Card transaction of the original sale. calcReturnSumm keeps it only when set2can is on and
     * the sale was not paid by SBP; showPaymentDialog reverses that transaction.
     */
    public String transactionID;
    public String klientPhone;

    /**
     * Stays -1 while no row is selected; otherwise it holds the bindex of the row selected last.
     * In this class it is only compared with 0, to decide whether the operation button opens the
     * split menu.
     */
    private int numIndexSelect;
    /**
     * List indexes of the selected rows. reloadView clears it because the rows are rebuilt, and
     * after the split menu sorts the list these indexes would point at other lines.
     */
    private ArrayList<Integer> selectBasket;

    /**
     * Runs before the view exists. It takes the shared objects from the host activity, zeroes the
     * pay fields and, when a shift is open and the numerator names an open basket, loads that
     * order. A loaded order with a client becomes editable only while its state is below 4 and its
     * pay value is 0, so a paid or advanced order opens locked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        openOrders = OpenOrder.getFromBase(context);

        klient = new Klient();
        kassa = new Kassa();
        kkm = new Kkm();

        // Cleared so that no earlier total is shown; calculateItogo fills the total again before
        // the footer is drawn.
        mainActivity.StringSumItogo = "";

        fptr=mainActivity.fptr;
        obnolor = mainActivity.obnolor;
        numGuest = 1;
        kkmSend = 0;
        payNal = 0;
        payBeznal = 0;
        payKredit = 0;
        transactionID = "";
        klientPhone = "";
        isCafe = false;

        // checkOpenSmena runs first so that smenaOpen below reflects the current shift.
        mainActivity.checkOpenSmena();
        if (mainActivity.smenaOpen) {
            // An empty basket number means no order was left open, and then no order is loaded
            // here.
            if (mainActivity.numerator.getNumBasOpen().length() > 0) {
                mainActivity.order.getFromBase(mainActivity.numerator.getNumBasOpen(), context);
                // Without a client id the order's lines and client are not taken over, and edit is
                // left as the activity had it.
                if(mainActivity.order.getKlient() != null) {
                    mainActivity.basketList = mainActivity.order.getProducts();
                    klient = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
                    // A paid order, or one at state 4 or beyond, opens locked; makePayment clears
                    // edit again once a payment is recorded.
                    if(mainActivity.order.getState() < 4 && mainActivity.order.getPay() == 0) {
                        mainActivity.edit = true;
                    }
                }
            }
        }

        sklads = Sklad.getFromBaseList(context);

        cafe = mainActivity.cafeInfo;
        // Only ctype "0" and "1" count as a cafe; every other value, including the "9" that
        // selects the shop menus, leaves isCafe false.
        if(cafe.getCtype().equals("0") || cafe.getCtype().equals("1")) {
            isCafe = true;
        }
        waiter = new Personal();
        // Taps start enabled, and numIndexSelect -1 means no row is selected.
        baseOpen = true;
        numIndexSelect = -1;
        selectBasket = new ArrayList<>();
    }

    /**
     * Inflates the screen, wires the buttons whose action never changes, then builds the rows the
     * same way reloadView does, so a change to the row layout has to be made in both places.
     * setButtonsClick runs before the rows because it both wires the order-dependent buttons and
     * sets their visibility. checkOpenOrders runs at the end even without an open order, to
     * refresh the two list badges.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset first because the row loop keeps the largest line cook time in it.
        timeCook = 0;
        view = inflater.inflate(R.layout.fragment_basket, container, false);
        ltInflater = this.getLayoutInflater();

        linBasket = view.findViewById(R.id.linBasket);
        linFooter = view.findViewById(R.id.linBasketFooter);
        btNewCheck = view.findViewById(R.id.btNewCheck);
        btOpenOrder = view.findViewById(R.id.btOpenOrder);
        btOrderInet = view.findViewById(R.id.btInetOrder);
        btKatalog = view.findViewById(R.id.btKatalog);
        btKlient = view.findViewById(R.id.btKlient);
        btSkidka = view.findViewById(R.id.btSkidka);
        btKomment = view.findViewById(R.id.btKomment);
        btOperation = view.findViewById(R.id.btOperation);

        btPay = view.findViewById(R.id.btPayment);
        btPrecheck = view.findViewById(R.id.btPrechek);
        btCook = view.findViewById(R.id.btCook);
        btReturn = view.findViewById(R.id.btReturn);

        btNewCheck.setOnClickListener((v) -> {mainActivity.newCheck();});

        tvChekNum = view.findViewById(R.id.tvNumOrder);
        tvKlientOrder = view.findViewById(R.id.tvCheckKlient);
        tvKlientPhone = view.findViewById(R.id.tvCheckKlientPhone);

        // Список открытых заказов
        btOpenOrder.setOnClickListener((v) -> {
            // openOrdersTip tells the orders screen which list to show: this button asks for open
            // hall orders, the next one for internet orders.
            mainActivity.openOrdersParam = "";
            mainActivity.openOrdersTip = "open";
            onButtonPressed("orders");
        });
        btOrderInet.setOnClickListener((v) -> {
            mainActivity.openOrdersParam = "";
            mainActivity.openOrdersTip = "inet";
            onButtonPressed("orders");
            mainActivity.sendToServerNow();
        });

        // Переход в каталог
        btKatalog.setOnClickListener((v) -> {
            mainActivity.openOrdersParam = "";
            mainActivity.openOrdersTip = "";
            onButtonPressed("katalog");
        });


        // Кнопка открытия окна приема оплаты
        btPay.setOnClickListener((v) -> {pressButtonPay();});

        setButtonsClick();
        // ------------------------------------------------------------------------
        // Формируем вид корзины
        // ------------------------------------------------------------------------
        if(mainActivity.orderIsOpen()) {
            // Rows, footer and button labels are built only when the activity reports an open
            // order; otherwise the basket area stays empty.
            mainActivity.basketList = mainActivity.order.getProducts();
            tvChekNum.setText("Заказ: " + mainActivity.order.getOrder());
            // The client is reloaded from the order's client id and replaces whatever onCreate
            // loaded.
            klient = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
            tvKlientOrder.setText(klient.getName());
            // A phone of two characters or fewer is not shown, and the phone view then keeps its
            // earlier text.
            if(klient.getPhone().length() > 2) {
                tvKlientPhone.setText(klient.getPhone());
                tvKlientOrder.setText(klient.getName());
            }
            // Runs before the surcharge rows and the footer, which read the activity's sums and
            // StringSumItogo.
            mainActivity.calculateItogo();


            // Заполняем корзину товарами
            if (mainActivity.basketList.size() > 0) {
                for (int i = 0; i < mainActivity.basketList.size(); i++) {
                    // Final copies, so each row's click handlers keep this row's index and line
                    // rather than a changing loop variable.
                    final int idx = i;
                    final Basket item = mainActivity.basketList.get(i);
                    final View linItem = inflater.inflate(R.layout.basket_item, linBasket, false);

                    TextView bsName = linItem.findViewById(R.id.bsProductName);
                    // With more than one guest each name gets the guest number of its line, for
                    // example "2. " before every line of guest 2.
                    if(numGuest > 1) {
                        bsName.setText(item.getBlindex() + ". " + item.getName());
                    } else {
                        bsName.setText(item.getName());
                    }
                    TextView bsOpt = linItem.findViewById(R.id.bsOption);
                    bsOpt.setText(item.getOption());
                    TextView bsSumma = linItem.findViewById(R.id.bsSumma);
                    // Sums are integers in thousandths of the currency unit, rounded to
                    // hundredths. Example: 12345 gives round(1234.5) = 1235, so "12.35"; 12995
                    // gives 1300, so "13.00".
                    double kop = (double) item.getSumma() / 10.0;
                    long kp = Math.round(kop);
                    bsSumma.setText(String.format("%d.%02d", kp / 100, kp % 100));

                    // Keeps the largest cook time; lines of 10, 25 and 15 leave 25, which becomes
                    // the order's time.
                    Integer tCook = item.getTimeCook();
                    if(tCook > timeCook) {
                        timeCook = tCook;
                    }

                    // StatusBasket turns the line status into the colour of the amount button.
                    StatusBasket statusBasket = new StatusBasket();
                    statusBasket.setMainActivity(mainActivity);
                    statusBasket.setStatus(item.getStatus());

                    Button bsCol = linItem.findViewById(R.id.bsCol);
                    bsCol.setBackgroundColor(statusBasket.getColor());
                    bsCol.setAllCaps(false);
                    // Weighed lines show amount and unit, such as "250г"; other lines show
                    // portion, unit and count, such as "250г x 2" for two portions of 250.
                    if(item.getVes()) {
                        bsCol.setText(item.getAmount().toString() + item.getUnit());
                    } else {
                        bsCol.setText(item.getPortion().toString() + item.getUnit() + " x " + item.getAmount().toString());
                    }
                    // Amounts can be changed only while the order state is below 3 or is 7, the
                    // return state that makeReturn sets, and only while no payment is running. The
                    // tapped line and its index are kept for changeAmount, which runs when the
                    // amount screen answers.
                    bsCol.setOnClickListener((v) -> {
                        if (mainActivity.order.getState() < 3 || mainActivity.order.getState() == 7){
                            if(baseOpen) {
                                basket = item;
                                numBasket = idx;
                                onButtonPressed("open amount basket");
                            }
                        }
                    });

                    // Tapping a name toggles the row's selection and its highlight; tapping rows 0
                    // and 2 leaves selectBasket [0, 2], and tapping row 0 again leaves [2].
                    bsName.setOnClickListener((v) -> {
                        if(selectBasket.contains(idx)) {
                            // idx is an int, so remove(idx) would remove by position; indexOf
                            // first finds where the value sits.
                            selectBasket.remove(selectBasket.indexOf(idx));
                            bsName.setBackgroundColor(getResources().getColor(R.color.menuBack));
                            // An empty selection brings numIndexSelect back to -1, so the
                            // operation button opens the order menus again.
                            if(selectBasket.size() == 0) {
                                numIndexSelect = -1;
                            }
                        } else {
                            selectBasket.add(idx);
                            numIndexSelect = item.getBindex();
                            bsName.setBackgroundColor(getResources().getColor(R.color.lightOrange));
                        }
                    });


                    // ------------------------------------------------------------------------
                    // Выводим на экран блюдо
                    // ------------------------------------------------------------------------
                    linBasket.addView(linItem);
                }

                // Добавляем на экран информацию по доплатам
                if(mainActivity.sumService > 0) {
                    // Surcharge rows use the same thousandths rounding as lines, so a service sum
                    // of 50000 shows "50.00". They sit inside the size check, so an empty basket
                    // shows none of them.
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Обслуживание");
                    double kop = (double) mainActivity.sumService / 10.0;
                    long kp = Math.round(kop);
                    markSumm.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(liService);
                }
                if(mainActivity.sumDelivery > 0) {
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Доставка");
                    double kop = (double) mainActivity.sumDelivery / 10.0;
                    long kp = Math.round(kop);
                    markSumm.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(liService);
                }
                if(mainActivity.sumTimer > 0) {
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Оплата времени");
                    double kop = (double) mainActivity.sumTimer / 10.0;
                    long kp = Math.round(kop);
                    markSumm.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(liService);
                }
            }



            // Добавляем подвал с итоговой суммой
            final View linBasketFooter = inflater.inflate(R.layout.basket_footer, linFooter, false);
            TextView basketItogo = linBasketFooter.findViewById(R.id.tvItogo);
            // Footer colour shows the mode: editable orders get the basket colour, or the credit
            // colour when isKredit is set; locked orders get the return colour in state 7 and the
            // closed colour otherwise.
            if(mainActivity.edit) {
                if(mainActivity.isKredit) {
                    basketItogo.setBackgroundColor(getResources().getColor(R.color.basketKredit));
                } else {
                    basketItogo.setBackgroundColor(getResources().getColor(R.color.basketBack));
                }
            } else {
                if(mainActivity.order.getState() == 7) {
                    basketItogo.setBackgroundColor(getResources().getColor(R.color.status7));
                } else {
                    basketItogo.setBackgroundColor(getResources().getColor(R.color.basketBackEnd));
                }
            }
            basketItogo.setText("Итого:" + mainActivity.StringSumItogo);
            linFooter.addView(linBasketFooter);

            // Настройка текста на кнопках
            setButtonsText();

            // The order carries the longest line cook time found in the loop above.
            mainActivity.order.setTime(timeCook);

            // Отправка заказа на монитор покупателя
            if(mainActivity.setMonitorBuyer) {
                // When that output is enabled, the customer monitor gets the whole order after
                // each build.
                mainActivity.addToByerMonitor(mainActivity.order);
            }

        }

        checkOpenOrders();

        return view;
    }

    /**
     * Wires the buttons whose action depends on the order, then sets the visibility of the action
     * buttons from its pay value and state. reloadView calls it on each redraw, and each call
     * replaces the listeners set before. Visibility changes only when an order is open and
     * baseOpen is true; otherwise the buttons keep their last visibility.
     */
    private void setButtonsClick() {
        // Кнопка открытия окна ввода клиента
        btKlient.setOnClickListener((v) -> {
            // When the order cannot be edited, a new check is started first, so the chosen client
            // goes to a fresh order and not to a locked one.
            if(mainActivity.edit && baseOpen) {
                onButtonPressed("klient");
            } else {
                mainActivity.newCheck();
                onButtonPressed("klient");
            }
        });

        // Кнопка выбора скидки
        btSkidka.setOnClickListener((v) -> {
            if(mainActivity.edit && baseOpen) {
                if (mainActivity.orderIsOpen()) {
                    // Client id 1 is treated as no chosen client; a discount needs a real one, so
                    // the user is sent to choose a client.
                    if (mainActivity.order.getKlient()== 1) {
                        showAlertOpenKlient();
                    } else {
                        // Список скидок
                        ArrayList<Skidka> skidkaList = Skidka.getFromBaseList(context);
                        // The dialog lists the discount names in the order the base returns them,
                        // so the clicked position is also the index into skidkaList.
                        dataArray = new String[skidkaList.size()];
                        for(int i=0; i < skidkaList.size(); i++) {
                            dataArray[i] = skidkaList.get(i).getName();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Выбор скидки")
                                .setIcon(R.drawable.percent)
                                .setItems(dataArray, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Выбор скидки
                                        Skidka skidkaSelected = skidkaList.get(which);
                                        // A discount is stored by id and nominal; calculateItogo
                                        // recomputes the total before the redraw, so the footer
                                        // shows the new sum.
                                        mainActivity.order.setSkidka(skidkaSelected.getId());
                                        mainActivity.order.setNominal(skidkaSelected.getCol());
                                        mainActivity.calculateItogo();
                                        mainActivity.order.setChanged(true);
                                        reloadView();
                                        mainActivity.setNumbBasBuffer();
                                    }
                                });
                        // The list has no buttons and cannot be cancelled while it holds a
                        // discount: the dialog closes only when one is picked.
                        builder.setCancelable(skidkaList.isEmpty());
                        builder.create();
                        builder.show();
                    }
                } else {
                    showAlertOpenOrder();
                }
            }
        });

        btKomment.setOnClickListener((v) -> {
            if(mainActivity.edit && baseOpen) {
                if (mainActivity.orderIsOpen()) {
                    onButtonPressed("open chut");
                } else {
                    showAlertOpenOrder();
                }
            }
        });

        // Кнопка открытия меню операций
        btOperation.setOnClickListener((v) -> {
            // Routes by mode. Editable: selected rows open the split menu; otherwise internet
            // orders and shops (ctype "9") get their own menus. Locked: a paid order, or an unpaid
            // one below state 6, asks for the admin password that opens the correction menu; an
            // unpaid return in state 7 opens its cancel menu; any other locked order gets no menu.
            if(mainActivity.orderIsOpen()) {
                if(mainActivity.edit) {
                    if(numIndexSelect >= 0) {
                        menuOperationBasket();
                    } else {
                        if(mainActivity.order.getInet() == 0) {
                            if(cafe.getCtype().equals("9")) {
                                menuOperationShop();
                            } else {
                                menuOperation();
                            }
                        } else {
                            if(cafe.getCtype().equals("9")) {
                                menuOperationInetShop();
                            } else {
                                menuOperationInet();
                            }
                        }
                    }
                } else {
                    if(mainActivity.order.getPay() > 0) {
                        showInputAdminPassword();
                    } else if (mainActivity.order.getState() == 7) {
                        menuOperationBack();
                    } else if (mainActivity.order.getState() < 6) {
                        showInputAdminPassword();
                    }
                }
            }
        });

        // Кнопка печатает пречек или закрывает чек
        btPrecheck.setOnClickListener((v) -> {
            // Below state 6 this prints the preliminary bill; from state 6 on it reprints the sale
            // receipt through createPayCheck, which also sets baseOpen and sends to the server.
            if(mainActivity.orderIsOpen() && baseOpen) {
                if (mainActivity.order.getState() < 6) {
                    printPrechek();
                } else {
                    createPayCheck();
                }
            }
        });

        // Кнопка статуса заказа на кухне
        btCook.setOnClickListener((v) -> {
            // The order is marked changed on every tap, even when the state is neither 3 nor 4 and
            // nothing else happens.
            mainActivity.order.setChanged(true);
            if(mainActivity.orderIsOpen() && baseOpen) {
                // Moves the kitchen states: 3 becomes 4, and 4 becomes 5 or 6 depending on
                // payment. An internet order leaving state 3 also gets a customer message.
                if (mainActivity.order.getState() == 3) {
                    // установить статус готовится
                    mainActivity.order.setStatusOrder(4, context);
                    if(mainActivity.setMonitorOrder) {
                        mainActivity.addToOrderMonitor(mainActivity.order);
                    }
                    if(mainActivity.setMonitorCook) {
                        mainActivity.addToCookMonitor(mainActivity.order);
                    }
                    if(mainActivity.order.getInet() == 1) {
                        createChut("приготовлено");
                    }
                    reloadView();
                } else if (mainActivity.order.getState() == 4) {
                    // With pay 2, set once payment is finished, the order leaves the screen:
                    // delivery orders go to 5, others to 6, and the cleared basket number makes
                    // reloadView replace the order with an empty one. An unpaid order moves to 5
                    // and stays open for payment.
                    if(mainActivity.order.getPay() == 2) {
                        // Установить статус готов
                        if (mainActivity.order.getDeliver() == 1) {
                            mainActivity.order.setStatusOrder(5, context);
                            if (mainActivity.order.getInet() == 1) {
                                createChut("передано в доставку");
                            }
                        } else {
                            mainActivity.order.setStatusOrder(6, context);
                        }
                        mainActivity.numerator.setNumBasOpen("");
                        mainActivity.numerator.saveToBase(context);
                    } else {
                        // Установить статус Оплата
                        mainActivity.order.setStatusOrder(5, context);
                    }
                    if(mainActivity.setMonitorOrder) {
                        mainActivity.addToOrderMonitor(mainActivity.order);
                    }
                    if(mainActivity.setMonitorCook) {
                        mainActivity.addToCookMonitor(mainActivity.order);
                    }
                    reloadView();
                }
            }
        });

        // Кнопка возврата
        btReturn.setOnClickListener((v) -> {
            if (mainActivity.orderIsOpen()) {
                // A paid order in state 6 starts a return. In state 7 an unpaid order asks for the
                // reason, or retries a refused refund. A paid order first loads its kassa record
                // with code 4, which both branches below then use.
                if (mainActivity.order.getPay() == 2 && mainActivity.order.getState() == 6) {
                    // возврат

                    makeReturn();
                } else if (mainActivity.order.getState() == 7) {
                    if (mainActivity.order.getPay() == 0) {
                        kassa = new Kassa().getFromBaseByCheck(mainActivity.order.getOrder(), 4, context);
                        if (kassa.getTip() == null) {
                            showBackAlert();
                        } else {
                            // The return is already recorded and its refund was refused: only the
                            // refund is tried again, with the cash the record took back in the drawer.
                            inCashSumm = mainActivity.smena.getCloseSumma() + kassa.getSumNal();
                            calcReturnSumm();
                            paybackOrder();
                        }
                    } else {
                        kassa.getFromBaseByCheck(mainActivity.order.getOrder(), 4, context);
                        // чек возврата продажи
                        if (mainActivity.order.getPay() == 1) {
                            paybackOrder();
                        } else {
                            createBackCheck();
                        }
                    }
                }
            }
        });

        // Настройка видимости кнопок при открытии окна корзины
        if(mainActivity.orderIsOpen() && baseOpen) {
            // Paid orders lose the editing buttons; unpaid ones get them back unless they are
            // returns.
            if (mainActivity.order.getPay() > 0) {
                // Заказ принят на оплату
                btKlient.setVisibility(View.GONE);
                btKomment.setVisibility(View.GONE);
                btSkidka.setVisibility(View.GONE);
                btOperation.setVisibility(View.GONE);
                // State 6 with payment hides pay and return here, but the branch below shows
                // return again when the order was opened from the returns list (openOrdersTip
                // "back").
                if (mainActivity.order.getState() == 6) {
                    btPay.setVisibility(View.GONE);
                    btReturn.setVisibility(View.GONE);

                }
                if (mainActivity.order.getState() == 7) {
                    // возврат
                    btPay.setVisibility(View.GONE);
                    btOperation.setVisibility(View.VISIBLE);
                    // A return with pay 2 is finished, so its return button is hidden; with pay 1
                    // it stays for the fiscal step.
                    if (mainActivity.order.getPay() == 2) {
                        btReturn.setVisibility(View.GONE);
                    } else {
                        btReturn.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (mainActivity.openOrdersTip.equals("back")) {
                        btReturn.setVisibility(View.VISIBLE);
                    } else {
                        if (mainActivity.order.getPay() == 2) {
                            btPay.setVisibility(View.GONE);
                        }
                    }
                    // заказ оплачен
                }
            } else {
                // In this branch the operation button is shown; returns in state 7 keep only
                // return and operation, while other orders get the editing buttons.
                btOperation.setVisibility(View.VISIBLE);
                if(mainActivity.order.getState() == 7){
                    // возврат
                    btReturn.setVisibility(View.VISIBLE);
                    btPay.setVisibility(View.GONE);
                    btKlient.setVisibility(View.GONE);
                    btKomment.setVisibility(View.GONE);
                    btSkidka.setVisibility(View.GONE);
                } else {
                    btReturn.setVisibility(View.GONE);
                    btPay.setVisibility(View.VISIBLE);
                    btKlient.setVisibility(View.VISIBLE);
                    btKomment.setVisibility(View.VISIBLE);
                    btSkidka.setVisibility(View.VISIBLE);
                }
            }

            // Настройка кнопки Статус заказа и Предчек
            if (mainActivity.order.getState() < 6) {
                // Below state 6 the cook button replaces the bill button in kitchen states 3 and
                // 4. From state 6 on, the bill button stays for reprints, except in returns.
                btOperation.setVisibility(View.VISIBLE);
                // The single | on two booleans evaluates both sides; the result is the same as
                // with ||.
                if((mainActivity.order.getState() == 3) | (mainActivity.order.getState() == 4)) {
                    btCook.setVisibility(View.VISIBLE);
                    btPrecheck.setVisibility(View.GONE);
                } else {
                    btCook.setVisibility(View.GONE);
                    btPrecheck.setVisibility(View.VISIBLE);
                }
            } else {
                if(mainActivity.order.getState() == 7) {
                    // Возврат
                    btPrecheck.setVisibility(View.GONE);
                } else {
                    // Закрытый заказ
                    btPrecheck.setVisibility(View.VISIBLE);
                }
                btCook.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The host activity implements this and receives the command strings sent through
     * onButtonPressed, such as "orders", "katalog", "klient", "payment", "open delivery" and "open
     * amount basket", and decides what each one opens.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String txt);
    }

    /**
     * Picks labels in much the same order as pressButtonPay picks its step: an internet order in
     * state 0 reads accept, one needing cooking reads cook, a non-delivery order reads ККМ when
     * pay is 1 and a device is present and pay otherwise, and a delivery order reads by state 4, 5
     * or other. Cook, bill and return labels follow state and pay the same way.
     */
    public void setButtonsText(){
        if (mainActivity.order.getInet().equals(1) && mainActivity.order.getState().equals(0)){btPay.setText("принять");}
        else {
            if (mainActivity.order.getNeedCook()){btPay.setText("приготовить");}
            else {
                if (mainActivity.order.getDeliver().equals(0)) {
                    if (mainActivity.order.getPay().equals(1) && mainActivity.kkmPresent) {
                        btPay.setText("ККМ");
                    } else {
                        btPay.setText("оплатить");
                    }
                }
                else{
                    if (mainActivity.order.getState().equals(4)){btPay.setText("отгрузить");}
                    else if (mainActivity.order.getState().equals(5)){btPay.setText("отгружен");}
                    else {btPay.setText("в доставке");}
                }
            }
        }
        if (mainActivity.order.getState().equals(3)){btCook.setText("готово");}
        else {
            if(mainActivity.order.getState().equals(4)){btCook.setText("выдача");}
        }
        if (mainActivity.order.getPay().equals(0)){btPrecheck.setText("счет");}
        else {btPrecheck.setText("печать");}
        if (mainActivity.order.getState().equals(7)){
            if (mainActivity.order.getPay().equals(0)){btReturn.setText("выплата");}
            else{
                if (mainActivity.order.getPay().equals(1)){btReturn.setText("ккм");}
                else{btReturn.setText("завершен");}
            }
        }
    }

    /**
     * Does one step per tap and returns after it: accept a new order, start cooking, close an
     * order with nothing to pay or on credit, ship a delivery, retry a pending fiscal check, or
     * open the payment screen. For example, a non-delivery order in state 2 with a sum, pay 0 and
     * no cooking needed reaches checkOrderStatus and then opens the payment screen.
     */
    public void pressButtonPay(){
        if (!mainActivity.orderIsOpen() || !baseOpen){return;}
        if (mainActivity.basketList.size()<=0){return;}
        mainActivity.order.setChanged(true);
        // State 0 moves to 1 and the order joins the current shift; internet orders also get a
        // customer message before the save and the redraw.
        if (mainActivity.order.getState().equals(0)){
            mainActivity.order.setState(1);
            mainActivity.order.setSmena(mainActivity.numerator.getSmena());
            if (mainActivity.order.getInet().equals(1)){
                createChut("заказ принят");
            }
            mainActivity.order.saveToBase(context);
            reloadView();
            return;
        }
        // Cooking moves the order to state 3 with a deadline of now plus timeCook from the last
        // redraw; cafes also send it to the kitchen outputs at this point.
        if (mainActivity.order.getNeedCook()){
            mainActivity.order.setStatusOrder(3, context);
            mainActivity.order.setDead(DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", timeCook));
            mainActivity.order.saveToBase(context);
            if (isCafe){sendToMonitors();}
            if (mainActivity.order.getInet().equals(1)){
                createChut("заказ приготавливается");
            }
            reloadView();
            return;
        }
        // A zero total or a credit order is closed without the payment screen, through makePayment
        // with every amount 0. The single | evaluates both sides.
        if ((mainActivity.sumCheck.longValue() == 0L) | mainActivity.isKredit){
            if (mainActivity.order.getKlient().equals(1)){
                showAlertOpenKlient();
            }else {
                if (mainActivity.order.getDeliver().equals(1)){
                    if (mainActivity.order.getState().equals(4)){
                        Skidka skidka = new Skidka().getFromBase(mainActivity.order.getSkidka(), context);
                        makePayment(1, 0, 0, 0, 0, 0, 0, skidka.getName(), klient.getKid());
                    }else {
                        onButtonPressed("open delivery");
                    }
                }else {
                    Skidka skidka = new Skidka().getFromBase(mainActivity.order.getSkidka(), context);
                    // Orders still below state 3 jump to 5 before payment, so they skip the
                    // kitchen states.
                    if (mainActivity.order.getState()<3){mainActivity.order.setStatusOrder(5, context);}
                    makePayment(1, 0, 0, 0, 0, 0, 0, skidka.getName(), klient.getKid());
                }
            }
        }else {
            // With a sum to pay, a delivery order in state 4 is shipped without payment: state 5,
            // stock bookkeeping and a server send. In any other state the delivery screen opens
            // instead.
            if (mainActivity.order.getDeliver().equals(1)){
                if (mainActivity.order.getState().equals(4)){
                    mainActivity.order.setStatusOrder(5, context);
                    outProducts();
                    mainActivity.sendToServerNow();
                }else {
                    onButtonPressed("open delivery");
                }
                return;
            }
            // pay 1 means makePayment recorded the payment but fiscalisation did not finish; with
            // a device present the check is rebuilt from the stored sale record (code 1) and sent
            // again, and without one nothing happens. Any other pay value opens the payment
            // screen.
            mainActivity.order.checkOrderStatus();
            if (mainActivity.order.getPay().equals(1)) {
                //фискальный
                if (mainActivity.kkmPresent){
                    kassa = new Kassa().getFromBaseByCheck(mainActivity.order.getOrder(), 1, context);
                    fiscalCheck(mainActivity.order, kassa);
                }
            } else {
                onButtonPressed("payment");
            }
        }
    }

    /**
     * Sends the order to each enabled output: order monitor, cook, cook monitor, kitchen printers
     * and, when the cafe's schet flag is set, a preliminary bill.
     */
    private void sendToMonitors(){
        if (mainActivity.setMonitorOrder){mainActivity.addToOrderMonitor(mainActivity.order);}
        if (mainActivity.setPovar){mainActivity.sendOrderToCook(mainActivity.order);}
        if (mainActivity.setMonitorCook){mainActivity.addToCookMonitor(mainActivity.order);}
        if (mainActivity.printerPresent){printBasket();}
        if (mainActivity.cafeInfo.getSchet()){printPrechek();}
    }

    /**
     * Menu for editable hall orders. The switch indexes must follow dataArray, and the last item
     * "Назад" has no case, so it only redraws. The dialog cannot be cancelled, so every way out
     * goes through this listener and reloadView.
     */
    public void menuOperation(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Очистить заказ", "Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Маркировка", "Отправить на кухню", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            // Clearing is allowed only below state 3, and an order with a marked
                            // line (GTIN longer than one character) shows the scan dialog instead.
                            if (mainActivity.order.getState().compareTo(3)<0){
                                if (!checkMarking()){
                                    mainActivity.basketList = new ArrayList<>();
                                    mainActivity.order.setProducts(mainActivity.basketList);
                                    mainActivity.order.setChanged(true);
                                    mainActivity.order.saveToBase(context);
                                }else {showAlertDeleteMark();}
                            }
                            break;
                        case 1:
                            // Cancelling sets state 9 and clears the numerator's basket number, so
                            // reloadView shows no order, and the kitchen outputs are told. Marked
                            // lines block it the same way as clearing.
                            if (!checkMarking()) {
                                mainActivity.order.setState(9);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                                mainActivity.numerator.setNumBasOpen("");
                                mainActivity.numerator.saveToBase(context);
                                if (mainActivity.setPovar) {
                                    mainActivity.sendOrderToCook(mainActivity.order);
                                }
                                if (mainActivity.setMonitorCook) {
                                    mainActivity.addToCookMonitor(mainActivity.order);
                                }
                                if (mainActivity.setMonitorOrder) {
                                    mainActivity.addToOrderMonitor(mainActivity.order);
                                }
                            }else {showAlertDeleteMark();}
                            break;
                        case 2:
                            // Correction returns the order to state 2 while it is below 4.
                            if (mainActivity.order.getState().compareTo(4)<0){
                                mainActivity.order.setState(2);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                            }
                            break;
                        case 3:
                            onButtonPressed("open table");
                            break;
                        case 4:
                            changeGosti();
                            break;
                        case 5:
                            if (cafe.getUseDelivery()) showAlertSetDelivery();
                            break;
                        case 6:
                            showAlertMarking();
                            break;
                        case 7:
                            // Sends the order to the kitchen outputs again without changing its
                            // state; unlike sendToMonitors it prints no bill.
                            if (mainActivity.setMonitorOrder){mainActivity.addToOrderMonitor(mainActivity.order);}
                            if (mainActivity.setPovar){mainActivity.sendOrderToCook(mainActivity.order);}
                            if (mainActivity.setMonitorCook){mainActivity.addToCookMonitor(mainActivity.order);}
                            if (mainActivity.printerPresent){printBasket();}
                            break;
                    }
                    reloadView();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Shop variant without table, guest or kitchen items. Its clear and cancel items do not test
     * for marked lines, unlike those in menuOperation.
     */
    public void menuOperationShop(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Очистить заказ", "Отменить заказ", "Корректировка", "Доставка", "Маркировка", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            if (mainActivity.order.getState().compareTo(3)<0){
                                mainActivity.basketList = new ArrayList<>();
                                mainActivity.order.setProducts(mainActivity.basketList);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                            }
                            break;
                        case 1:
                            mainActivity.order.setState(9);
                            mainActivity.order.setChanged(true);
                            mainActivity.order.saveToBase(context);
                            mainActivity.numerator.setNumBasOpen("");
                            mainActivity.numerator.saveToBase(context);
                            break;
                        case 2:
                            if (mainActivity.order.getState().compareTo(4)<0){
                                mainActivity.order.setState(2);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                            }
                            break;
                        case 3:
                            if (cafe.getUseDelivery()) showAlertSetDelivery();
                            break;
                        case 4:
                            showAlertMarking();
                            break;
                    }
                    reloadView();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Internet orders: cancelling also writes a customer message, created after state 9 is set so
     * it carries that state, and correction is allowed while the state is below 5, one step
     * further than for hall orders.
     */
    public void menuOperationInet(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            mainActivity.order.setState(9);
                            mainActivity.order.setChanged(true);
                            mainActivity.order.saveToBase(context);
                            createChut("заказ отменен продавцом");
                            mainActivity.numerator.setNumBasOpen("");
                            mainActivity.numerator.saveToBase(context);
                            if (mainActivity.setPovar){mainActivity.sendOrderToCook(mainActivity.order);}
                            if (mainActivity.setMonitorCook){mainActivity.addToCookMonitor(mainActivity.order);}
                            if (mainActivity.setMonitorOrder){mainActivity.addToOrderMonitor(mainActivity.order);}
                            reloadView();
                            break;
                        case 1:
                            if (mainActivity.order.getState().compareTo(5)<0){
                                mainActivity.order.setState(2);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                                reloadView();
                            }
                            break;
                        case 2:
                            onButtonPressed("open table");
                            break;
                        case 3:
                            changeGosti();
                            break;
                        case 4:
                            if (cafe.getUseDelivery()) showAlertSetDelivery();
                            break;
                    }
                    reloadView();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Internet orders of a shop: cancel, correction below state 5 and delivery, without table,
     * guest or kitchen items.
     */
    public void menuOperationInetShop(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Отменить заказ", "Корректировка", "Доставка", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            mainActivity.order.setState(9);
                            mainActivity.order.setChanged(true);
                            mainActivity.order.saveToBase(context);
                            createChut("заказ отменен продавцом");
                            mainActivity.numerator.setNumBasOpen("");
                            mainActivity.numerator.saveToBase(context);
                            reloadView();
                            break;
                        case 1:
                            if (mainActivity.order.getState().compareTo(5)<0){
                                mainActivity.order.setState(2);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                                reloadView();
                            }
                            break;
                        case 2:
                            if (cafe.getUseDelivery()) showAlertSetDelivery();
                            break;
                    }
                    reloadView();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Split menu for the selected rows. Items are built around numGuest: with numGuest 2,
     * positions 0 and 1 are guests 1 and 2, 2 is a new guest 3, 3 cancels the split, 4 marks
     * served, 5 cancels serving and 6 goes back. Every item except back marks the order changed.
     */
    public void menuOperationBasket(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[numGuest+5];
        for (int i = 0; i < numGuest; i++){
            dataArray[i] = "Гость " + String.valueOf(i+1);
        }
        dataArray[numGuest] = "Гость" + String.valueOf(numGuest+1);
        dataArray[numGuest+1] = "Отменить разделение";
        dataArray[numGuest+2] = "Блюдо выдано";
        dataArray[numGuest+3] = "Отменить выдачи";
        dataArray[numGuest+4] = "Назад";
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    // Assigning a guest writes its number into each selected line and sorts the
                    // list with Basket's own ordering; the indexes in selectBasket no longer match
                    // after the sort, and reloadView clears them.
                    if (i<numGuest){
                        for (int x:selectBasket){
                            mainActivity.basketList.get(x).setBlindex(i+1);
                        }
                        Collections.sort(mainActivity.basketList);
                        mainActivity.order.setProducts(mainActivity.basketList);
                        mainActivity.order.setGosti(numGuest);
                        mainActivity.order.setChanged(true);
                    }else{
                        // The new-guest item raises numGuest first, so the selected lines get the
                        // new number, 3 when there were 2 guests.
                        if (i==numGuest){
                            numGuest++;
                            for (int x:selectBasket){
                                mainActivity.basketList.get(x).setBlindex(numGuest);
                            }
                            Collections.sort(mainActivity.basketList);
                            mainActivity.order.setProducts(mainActivity.basketList);
                            mainActivity.order.setGosti(numGuest);
                            mainActivity.order.setChanged(true);
                        }else {
                            // Cancelling the split puts every line back on guest 1 and the count
                            // back to 1.
                            if (i == numGuest + 1) {
                                //функция отменить
                                for (Basket basket : mainActivity.basketList){
                                    basket.setBlindex(1);
                                }
                                mainActivity.order.setProducts(mainActivity.basketList);
                                mainActivity.order.setGosti(1);
                                mainActivity.order.setChanged(true);
                                numGuest = 1;
                            }else {
                                // Status 4 marks the selected lines served and checkOrderStatus is
                                // then called on the order; cancelling serving sets status 0
                                // without that call.
                                if (i == numGuest+2){
                                    //блюдо выдано
                                    for (int x:selectBasket){
                                        mainActivity.basketList.get(x).setStatus(4);
                                    }
                                    mainActivity.order.setProducts(mainActivity.basketList);
                                    mainActivity.order.setChanged(true);
                                    mainActivity.order.checkOrderStatus();
                                }else {
                                    if (i==numGuest+3){
                                        //отменить выдачу
                                        for (int x:selectBasket){
                                            mainActivity.basketList.get(x).setStatus(0);
                                        }
                                        mainActivity.order.setProducts(mainActivity.basketList);
                                        mainActivity.order.setChanged(true);
                                    }
                                }
                            }
                        }
                    }
                    reloadView();
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }


    /**
     * Reached through the admin password for locked orders. Correction reopens the order: state 2,
     * no delivery and no driver, editing on.
     */
    public void menuOperationClose(){
        if (mainActivity.orderIsOpen() && baseOpen){
            dataArray = new String[]{"Корректировка", "Назад"};
            AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
            ad.setTitle("Операции")
                    .setIcon(R.drawable.layers)
                    .setItems(dataArray, (dialog, which) -> {
                        if (which==0){
                            mainActivity.order.setState(2);
                            mainActivity.order.setDeliver(0);
                            mainActivity.order.setDeliverer(0);
                            mainActivity.order.setChanged(true);
                            mainActivity.order.saveToBase(context);
                            mainActivity.edit = true;
                            reloadView();
                        }
                        reloadView();
                    });
            ad.setCancelable(false);
            ad.create();
            ad.show();
        }  else showAlertOpenOrder();
    }
    /**
     * Cancels a return that has not been paid out: state 9 and no open basket, so reloadView
     * empties the screen.
     */
    public void menuOperationBack(){
        if (mainActivity.orderIsOpen() && baseOpen){
            dataArray = new String[]{"Отменить", "Назад"};
            AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
            ad.setTitle("Операции")
                    .setIcon(R.drawable.layers)
                    .setItems(dataArray, (dialog, which) -> {
                        if (which==0){
                            mainActivity.order.setState(9);
                            mainActivity.order.setChanged(true);
                            mainActivity.order.saveToBase(context);
                            mainActivity.numerator.setNumBasOpen("");
                            mainActivity.numerator.saveToBase(context);
                            reloadView();
                        }
                        reloadView();
                    });
            ad.setCancelable(false);
            ad.create();
            ad.show();
        }  else showAlertOpenOrder();
    }

    /**
     * Applies the amount text from the amount screen to the line kept by the last tap. "0" or
     * empty removes it, except that a marked line (non-empty GTIN) goes to the scan dialog with
     * delProduct and the removal flags set. Other text goes through Integer.valueOf, which throws
     * on non-digits; marked lines only get a toast. In a return (state 7) a line of 3 accepts 2
     * but keeps 3 for 5, and it is saved either way.
     */
    public void changeAmount(String sAmo){
        if (sAmo.equals("0") || sAmo.length()==0){
            if (basket.getGtin().length()==0){
                mainActivity.basketList.remove(numBasket);
                mainActivity.order.setProducts(mainActivity.basketList);
                mainActivity.order.setChanged(true);
                mainActivity.order.saveToBase(context);
                reloadView();
            } else {
                mainActivity.product = basket;
                mainActivity.delProduct = numBasket;
                mainActivity.removingMark = true;
                mainActivity.noWaitMark = false;
                showAlertDeleteMark();
            }
        } else {
            if (basket.getGtin().equals("")){
                Integer iAmo = Integer.valueOf(sAmo);
                if (mainActivity.order.getState()==7){
                    if(basket.getAmount() >= iAmo){
                        basket.setAmount(iAmo);
                        basket.setBasketSumma();
                    }
                }  else {
                    basket.setAmount(iAmo);
                    basket.setBasketSumma();
                }
                mainActivity.basketList.set(numBasket, basket);
                mainActivity.order.setProducts(mainActivity.basketList);
                mainActivity.order.setChanged(true);
                mainActivity.order.saveToBase(context);
                reloadView();
            } else {
                Toast.makeText(context, "Маркированный товар", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads what the original sale paid. The current order is the return, numbered "в" plus the
     * original number, so substring(1) recovers it: "в125" gives "125". The sale's kassa record
     * with code 1 supplies cash, card and credit; a card payment whose comment contains "СБП" sets
     * isSBP, otherwise with set2can its transaction id is kept for the reverse.
     */
    public void calcReturnSumm(){
        String numOrdOrder = mainActivity.order.getOrder().substring(1);
        // backOrder here becomes the original sale, not the return that makeReturn built.
        backOrder = new Order().getFromBase(numOrdOrder, context);
        Kassa kas = new Kassa().getFromBaseByCheck(backOrder.getOrder(), 1, context);
        payNal = kas.getSumNal();
        payBeznal = kas.getSumBeznal();
        payKredit = kas.getSumKredit();
        if (payBeznal >0){
            if (kas.getComment().contains("СБП")) mainActivity.isSBP = true;
            else if (mainActivity.set2can) transactionID = kas.getTransactionID();
        }
        klientPhone = klient.getPhone();
    }

    public void makeReturn(){
        // An order has one return, "в" plus its number: once that is paid out, another return
        // would overwrite it and pay out again.
        Order returned = new Order().getFromBase("в" + mainActivity.order.getOrder(), context);
        // An existing return that is still unpaid (pay 0) does not stop this; it is built again
        // under the same number.
        if (returned.getOrder() != null && returned.getPay() > 0) {
            Toast.makeText(context, "Возврат по заказу уже выполнен", Toast.LENGTH_LONG).show();
            return;
        }
        // The copy is loaded fresh from the base, so mainActivity.order itself stays as it was
        // until the switch below.
        backOrder = new Order().getFromBase(mainActivity.order.getOrder(), context);
        backOrder.setOrder("в"+backOrder.getOrder());
        backOrder.setSmena(mainActivity.numerator.getSmena());
        backOrder.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        backOrder.setDead(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        backOrder.setState(7);
        backOrder.setPay(0);
        backOrder.setWaiter(mainActivity.numerator.getKassirId());
        ArrayList<Basket> list = backOrder.getProducts();
        // Every line's ordid is set to the return number, so the saved lines belong to the return
        // and not to the sale.
        for (Basket bs: list) bs.setOrdid(backOrder.getOrder());
        backOrder.setProducts(list);
        backOrder.setChanged(true);
        backOrder.saveToBase(context);
        mainActivity.numerator.setNumBasOpen(backOrder.getOrder());
        mainActivity.numerator.saveToBase(context);
        mainActivity.order = backOrder;
        mainActivity.order.setChanged(true);
        mainActivity.order.saveToBase(context);
        reloadView();
    }

    /**
     * Stores a message for the order, tip 2 and unprinted, with the order's inet value as index
     * and the cashier's last name. State and pay are read at call time, so callers change them
     * first when the message should carry the new state.
     */
    public void createChut(String text){
        Chut chut = new Chut();
        chut.setIndex(mainActivity.order.getInet());
        chut.setOrder(mainActivity.order.getOrder());
        chut.setStatus(mainActivity.order.getState());
        chut.setPay(mainActivity.order.getPay());
        chut.setText(text);
        chut.setPrint(false);
        chut.setTip(2);
        chut.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        chut.setName(mainActivity.numerator.getKassirLastName());
        chut.saveToBase(context);
    }

    /**
     * Lets the user pick 1 to 10 guests, position 0 storing 1. It saves only the order's count and
     * leaves numGuest, which drives the split menu, unchanged.
     */
    public void changeGosti(){
        if (mainActivity.orderIsOpen()) {
            dataArray = new String[]{" 1 - * ", " 2 - * * ", " 3 - * * * ", " 4 - * * * * ",
                    " 5 - * * * * * ", " 6 - * * * * * * ", " 7 - * * * * * * * ",
                    " 8 - * * * * * * * * ", " 9 - * * * * * * * * * ", "10 - * * * * * * * * * * "};
            AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
            ad.setTitle("Количество гостей")
                    .setIcon(R.drawable.users)
                    .setItems(dataArray, (dialog, which) -> {
                        mainActivity.order.setGosti(which + 1);
                        mainActivity.order.saveToBase(context);
                        reloadView();
                    });
            ad.setCancelable(false);
            ad.create();
            ad.show();
        } else showAlertOpenOrder();
    }

    /**
     * Rebuilds the whole screen from the stored order. When the numerator names no open basket,
     * the order becomes a new empty Order and the total is cleared, so only the badges and an
     * empty basket remain. Selection, timeCook and all rows are reset before setButtonsClick and
     * checkOpenOrders run again, and the rows are then built as in onCreateView.
     */
    public void reloadView(){
        if (mainActivity.numerator.getNumBasOpen().length()==0){
            mainActivity.order = new Order();
            mainActivity.StringSumItogo = "";
        }
        numIndexSelect = -1;
        selectBasket.clear();
        timeCook = 0;
        linBasket.removeAllViews();
        linFooter.removeAllViews();
        setButtonsClick();
        checkOpenOrders();
        if (mainActivity.orderIsOpen()){
            mainActivity.basketList = mainActivity.order.getProducts();
            tvChekNum.setText("Заказ: "+mainActivity.order.getOrder());
            klient = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
            tvKlientOrder.setText(klient.getName());
            if (klient.getPhone().length()>2) {
                tvKlientPhone.setText(klient.getPhone());
                tvKlientOrder.setText(klient.getName());
            }
            mainActivity.calculateItogo();
            if (mainActivity.basketList.size()>0){
                for (int i = 0; i < mainActivity.basketList.size(); i++) {
                    Basket basketItem = mainActivity.basketList.get(i);
                    View view = ltInflater.inflate(R.layout.basket_item, linBasket, false);
                    TextView bsProductName = view.findViewById(R.id.bsProductName);
                    if (numGuest >1) bsProductName.setText(basketItem.getBlindex()+ ". "+
                            basketItem.getName());
                    else bsProductName.setText(basketItem.getName());
                    TextView bsOption = view.findViewById(R.id.bsOption);
                    bsOption.setText(basketItem.getOption());
                    TextView bsSumma = view.findViewById(R.id.bsSumma);
                    // Sums are held in thousandths and rounded to hundredths, e.g. 12345 gives
                    // round(1234.5)=1235, shown as "12.35", and 12995 gives 1300, "13.00".
                    double kop = basketItem.getSumma()/10d;
                    Long kp = Math.round(kop);
                    bsSumma.setText(String.format("%d.%02d", kp/100, kp%100));
                    Integer tCook = basketItem.getTimeCook();
                    if (tCook > timeCook) timeCook = tCook;
                    StatusBasket statusBasket = new StatusBasket();
                    statusBasket.setMainActivity(mainActivity);
                    statusBasket.setStatus(basketItem.getStatus());
                    Button bsColButton = view.findViewById(R.id.bsCol);
                    bsColButton.setBackgroundColor(statusBasket.getColor());
                    bsColButton.setAllCaps(false);
                    if (basketItem.getVes()){
                        bsColButton.setText(basketItem.getAmount().toString()+ basketItem.getUnit());
                    } else {
                        String mes = basketItem.getPortion().toString()+basketItem.getUnit()+" x "+
                                basketItem.getAmount().toString();
                        bsColButton.setText(mes);
                    }
                    // Effectively final copy of i for the click handlers below.
                    int finalI = i;
                    bsColButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((mainActivity.order.getState()<3) || (mainActivity.order.getState()==7)) &&
                                    (baseOpen)){
                                basket = basketItem;
                                numBasket = finalI;
                                onButtonPressed("open amount basket");
                            }
                        }
                    });
                    bsProductName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectBasket.contains(finalI)){
                                selectBasket.remove(selectBasket.indexOf(finalI));
                                bsProductName.setBackgroundColor(getResources().getColor(R.color.menuBack));
                                if (selectBasket.size() == 0) numIndexSelect = -1;
                            } else {
                                selectBasket.add(finalI);
                                numIndexSelect = basketItem.getBindex();
                                bsProductName.setBackgroundColor(getResources().getColor(R.color.lightOrange));
                            }

                        }
                    });
                    linBasket.addView(view);
                }
                if (mainActivity.sumService > 0) {
                    View view = ltInflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView tvMarkupName = view.findViewById(R.id.tvMarkupName);
                    TextView tvMarkupSumma = view.findViewById(R.id.tvMarkupSumma);
                    tvMarkupName.setText("Обслуживание");
                    double kop = mainActivity.sumService / 10d;
                    Integer kp = (int) Math.round(kop);
                    tvMarkupSumma.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(view);
                }
                if (mainActivity.sumDelivery > 0) {
                    View view = ltInflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView tvMarkupName = view.findViewById(R.id.tvMarkupName);
                    TextView tvMarkupSumma = view.findViewById(R.id.tvMarkupSumma);
                    tvMarkupName.setText("Доставка");
                    double kop = mainActivity.sumDelivery / 10d;
                    Integer kp = (int) Math.round(kop);
                    tvMarkupSumma.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(view);
                }
                if (mainActivity.sumTimer > 0) {
                    View view = ltInflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView tvMarkupName = view.findViewById(R.id.tvMarkupName);
                    TextView tvMarkupSumma = view.findViewById(R.id.tvMarkupSumma);
                    tvMarkupName.setText("Оплата времени");
                    double kop = mainActivity.sumTimer / 10d;
                    Integer kp = (int) Math.round(kop);
                    tvMarkupSumma.setText(String.format("%d.%02d", kp / 100, kp % 100));
                    linBasket.addView(view);
                }
            }
            View view = ltInflater.inflate(R.layout.basket_footer, linFooter, false);
            TextView tvItogo = view.findViewById(R.id.tvItogo);
            tvItogo.setText("Итого:"+mainActivity.StringSumItogo);
            if (mainActivity.edit) {
                if (mainActivity.isKredit) tvItogo.setBackgroundColor(getResources().getColor(R.color.basketKredit));
                else tvItogo.setBackgroundColor(getResources().getColor(R.color.basketBack));
            } else {
                if (mainActivity.order.getState()==7) tvItogo.setBackgroundColor(getResources().getColor(R.color.status7));
                else tvItogo.setBackgroundColor(getResources().getColor(R.color.basketBackEnd));
            }
            linFooter.addView(view);
            setButtonsText();
            mainActivity.order.setTime(timeCook);
            if (mainActivity.setMonitorBuyer){
                mainActivity.addToByerMonitor(mainActivity.order);
            }
        }
    }

    /**
     * Loads the order the numerator names; the caller sets that number first.
     */
    public void openSelectedOrder(){
        mainActivity.order.getFromBase(mainActivity.numerator.getNumBasOpen(), context);
        reloadView();
    }

    /**
     * Counts the open orders in the base on each call. Hall orders (inet 0) raise numOrd and turn
     * the basket icon red when any is below status 3; internet orders raise numInet and turn the
     * globe red, with a warning toast when any is still at status 0. Both counts are saved in the
     * numerator. Icons change only on API 21 and up, where getDrawable with a theme exists.
     */
    public void checkOpenOrders(){
        Boolean isOrderRed = false, isOrderInet = false, changeStatus = false;
        Integer numOrd = 0, numInet = 0;
        OpenOrder openOrder;
        ArrayList<OpenOrder> openOrders = OpenOrder.getFromBase(context);
        for (Iterator<OpenOrder> iter = openOrders.iterator(); iter.hasNext(); ) {
            openOrder = iter.next();
            if (openOrder.getInet() == 0){
                numOrd++;
                if (openOrder.getStatus()<3) isOrderRed = true;
            } else {
                numInet++;
                isOrderInet = true;
                if (openOrder.getStatus() ==0) changeStatus = true;
            }
        }
        mainActivity.numerator.setColOrders(numOrd);
        mainActivity.numerator.setColInternetOrders(numInet);
        if (isOrderRed){
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                btOpenOrder.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.basket_red, null));
        } else {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                btOpenOrder.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.basket, null));
        }
        if (isOrderInet) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                btOrderInet.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.earth_red, null));
            if (changeStatus) mainActivity.yellowToast("Есть неподтвержденные интернет заказы");
        } else {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                btOrderInet.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.earth, null));
        }
        mainActivity.numerator.saveToBase(context);
    }
    /**
     * Receives marked goods: each line whose GTIN is longer than one character becomes a Mark
     * record with product id, GTIN, serial and sale date "0". The loop takes the head of the list
     * and removes it on every pass, so after size passes the order has no lines, marked or not;
     * three lines leave marks for those with a GTIN and an empty order.
     */
    private void saveMarking(){
        ArrayList<Basket> products = mainActivity.order.getProducts();
        Integer size = products.size();
        for (int i = 0; i <size; i++){
            Basket basket = products.get(0);
            if (basket.getGtin().length()>1) {
                Mark mark = new Mark();
                mark.setIdprod(basket.getPid());
                mark.setGtin(basket.getGtin());
                mark.setSerial(basket.getSerial());
                mark.setSelDate("0");
                mark.saveToBase(context);
            }
            products.remove(basket);
        }
        mainActivity.order.setProducts(products);
        mainActivity.order.setChanged(true);
        mainActivity.order.saveToBase(context);
        reloadView();
    }

    /**
     * True when any line of basketList has a GTIN longer than one character; menuOperation then
     * blocks clearing and cancelling.
     */
    private Boolean checkMarking(){
        Boolean isMark = false;
        for (Basket bas : mainActivity.basketList) {
            if (bas.getGtin().length() > 1) isMark = true;
        }
        return isMark;
    }

    /**
     * Clears the mark record of each line with a non-empty GTIN; makePayBack runs it for the
     * returned order.
     */
    private void clearMarking(){
        for (Basket bas : mainActivity.basketList){
            if (bas.getGtin().length()>0) {
                Mark mark = new Mark().getFromBase(bas.getGtin(), bas.getSerial(), context);
                mark.clearInBase(context);
            }
        }
    }
    /**
     * Rereads the numerator from the base, then redraws; a basket number cleared elsewhere then
     * empties the screen.
     */
    public void reloadNumerator(){
        mainActivity.numerator.getFromBase(context);
        reloadView();
    }

    /**
     * Saves the order only when one is open.
     */
    public void saveOpenOrder(){
        if (mainActivity.orderIsOpen()) mainActivity.order.saveToBase(context);
    }

    public void showAlertOpenOrder() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("Откройте заказ")
                .setMessage("нет открытого заказа.")
                .setCancelable(false)
                .setPositiveButton("Да", (dialog, id) -> {
                });
        ad.create().show();
    }

    /**
     * Confirming sends the user straight to the client screen.
     */
    public void showAlertOpenKlient() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("Выберите клиента")
                .setMessage("Для выполнения выбранного действия выберите клиента.")
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onButtonPressed("klient");
                    }
                });
        ad.create().show();
    }

    public void showAlertVoidAddress() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("Нет адреса доставки")
                .setMessage("Введите у клиента адрес доставки")
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        ad.create().show();
    }


    /**
     * Confirming opens the orders screen with the list type "openInet".
     */
    public void showAlertInternetOrder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Интернет заказ")
                .setMessage("Есть не подтвержденные интернет заказы.")
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mainActivity.openOrdersParam = "";
                                mainActivity.openOrdersTip = "openInet";
                                onButtonPressed("orders");
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Asks before toggling delivery; the title and question follow the current deliver value, and
     * "Да" runs setDelivery.
     */
    public void showAlertSetDelivery() {
        String title;
        String message;
        if (mainActivity.order.getDeliver() == 1){
            title = "Отмена доставки заказа";
            message = "Отменить доставку заказа?";
        }
        else {
            title = "Отправка заказа в доставку";
            message = "Отправить заказ в доставку?";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Да",
                        (dialog, id) -> setDelivery())
                .setNegativeButton("Нет",
                        (dialog, id) -> {
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Asks for the removed marked item to be scanned. The dialog is kept in mainActivity.skanMark;
     * "Отмена" undoes what changeAmount set: no line to delete, removal off and waiting off.
     */
    public void showAlertDeleteMark() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаляется подакцизный товар")
                .setMessage("Отсканируйте марку.")
                .setCancelable(false)
                .setPositiveButton("Сканер",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onButtonPressed("find scanner");

                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mainActivity.delProduct = -1;
                                mainActivity.removingMark = false;
                                mainActivity.noWaitMark = true;
                            }
                        });

        mainActivity.skanMark = builder.create();
        mainActivity.skanMark.show();
    }

    /**
     * Confirming runs saveMarking, which receives the marked goods and empties the order.
     */
    public void showAlertMarking() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Маркировка")
                .setMessage("Принять маркированную продукцию?")
                .setCancelable(false)
                .setPositiveButton("Да",
                        (dialog, id) -> saveMarking())
                .setNegativeButton("отменить",
                        (dialog, id) -> {
                        });

        mainActivity.skanMark = builder.create();
        mainActivity.skanMark.show();
    }


    /**
     * Records a payment. cash and sdacha arrive in whole currency units and are stored times 100,
     * while card is stored as passed. It takes the next check number, saves the kassa record and
     * shift totals and books stock, then fiscalises when money was taken and a device is present,
     * or else prints, clears the basket and opens the catalog. Example: cash 500 and sdacha 150
     * store 50000 and 15000 and show "150.00р".
     */
    public void makePayment(Integer tip, Integer bonusSpis, Integer cash, Integer card,
                            Integer minusBonus, Integer sdacha, Integer sumSkidka, String comment, Integer idKassir) {

        baseOpen = false;
        // idKassir 1 is replaced by the current cashier; the callers in this class pass the
        // client's kid, which is stored as the record's counterparty.
        if (idKassir==1) idKassir = mainActivity.numerator.getKassirId();
        // Non-cafes send the order to the kitchen outputs here, because pressButtonPay sends it
        // only for cafes.
        if (!isCafe) sendToMonitors();

        if (sdacha > 0) {

            mainActivity.showAlertSdacha(String.format("%d.%02d", sdacha, 0) + "р", "сдача");
        }

        kassa = new Kassa();

        // The check number is taken and saved in the numerator before the record is written.
        kassa.setNum(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.setNumCheck(kassa.getNum());
        mainActivity.numerator.saveToBase(context);
        kassa.setSmena(mainActivity.smena.getNumSmena());
        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        kassa.setTip(tip);
        kassa.setNumDok(mainActivity.order.getOrder());
        kassa.setSumNal(cash * 100);
        kassa.setSumBeznal(card);
        kassa.setSumBonus(bonusSpis);
        kassa.setSumSkidka(mainActivity.order.getSumSkidka() + sumSkidka);
        kassa.setSumSdacha(sdacha * 100);
        kassa.setUuid(UUID.randomUUID().toString());
        // false when nothing was paid in cash or by card and the order is not on credit
        Boolean uplata = true;
        if ((cash == 0) && (card == 0) && !mainActivity.isKredit) uplata = false;
        if (mainActivity.isKredit) {
            // On credit the record takes the whole sum after discount: a sum of 100000 with a
            // discount of 10000 stores 90000.
            kassa.setSumKredit(mainActivity.order.getSumma() - mainActivity.order.getSumSkidka());
        } else kassa.setSumKredit(0);
        kassa.setIdKontragent(idKassir);
        kassa.setComment(comment);
        kassa.setFd("");
        kassa.setFp("");
        // The card transaction is kept for a later reverse only for set2can card payments that
        // were not made by SBP.
        if ((mainActivity.set2can) && (kassa.getSumBeznal() > 0) && (!mainActivity.isSBP)) kassa.setTransactionID(mainActivity.transactionItem.getID());
        kassa.saveToBase(context);



        // The buyer monitor gets the change text and a receipt link built from the record's uuid;
        // the change text is empty when there is no change.
        if (mainActivity.setMonitorBuyer) {
            String receiptLink = "https://receipts.example/rec/" + kassa.getUuid();
            String sdachaString = "";
            if (kassa.getSumSdacha()>0) {
                sdachaString = String.format("%d.%02d",  kassa.getSumSdacha()/100, kassa.getSumSdacha()%100);
            }
            mainActivity.sendSdachaToBuyerMonitor(sdachaString, receiptLink);
        }

        // pay 1 marks a payment waiting for fiscalisation, which pressButtonPay and the ККМ label
        // look for; with no money taken or no device present it goes straight to 2.
        if (uplata && mainActivity.kkmPresent) mainActivity.order.setPay(1);
        else mainActivity.order.setPay(2);

        // The order discount grows by the discount given at payment before calcDiscont and
        // checkOrderStatus run.
        mainActivity.order.setSumSkidka(mainActivity.order.getSumSkidka() + sumSkidka);
        mainActivity.order.calcDiscont();
        mainActivity.order.checkOrderStatus();
        mainActivity.order.setChanged(true);
        mainActivity.order.saveToBase(context);
        mainActivity.edit = false;
        // Shift cash: one more cash sale, and both the cash total and the drawer sum grow by cash
        // times 100.
        if (cash > 0) {
            mainActivity.smena.setColKassa(mainActivity.smena.getColKassa() + 1);
            mainActivity.smena.setSumKassa(mainActivity.smena.getSumKassa() + cash * 100);
            mainActivity.smena.setCloseSumma(mainActivity.smena.getCloseSumma() + cash*100);
        }
        if (card > 0) {
            mainActivity.smena.setColBeznal(mainActivity.smena.getColBeznal() + 1);
            mainActivity.smena.setSumBeznal(mainActivity.smena.getSumBeznal() + card);

        }
        // The shift discount counters take the order's whole discount after the increase above.
        if (mainActivity.order.getSumSkidka() > 0){
            mainActivity.smena.setColSkidka(mainActivity.smena.getColSkidka() + 1);
            mainActivity.smena.setSumSkidka(mainActivity.smena.getSumSkidka() + mainActivity.order.getSumSkidka());
        }
        if (mainActivity.order.getInet() == 0) {
            mainActivity.smena.setColOrders(mainActivity.smena.getColOrders() + 1);
        }
        else {
            mainActivity.smena.setColInternetOrders(mainActivity.smena.getColInternetOrders() + 1);
        }
        if (mainActivity.isKredit) {
            mainActivity.smena.setColKredit(mainActivity.smena.getColKredit() + 1);
            mainActivity.smena.setSumKredit(mainActivity.smena.getSumKredit() + kassa.getSumKredit());
        }
        mainActivity.smena.saveToBase(context);

        // Stock is booked for every payment, fiscal or not, before the device is contacted.
        outProducts();


        // Without fiscalisation the basket is closed here at once; with it, fiscalCheck closes it
        // on success.
        if (mainActivity.kkmPresent && uplata) {
            fiscalCheck(mainActivity.order, kassa);
        } else {
            if (mainActivity.order.getInet() == 1) createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв");
            createPayCheck();
            mainActivity.numerator.setNumBasOpen("");
            mainActivity.openFragmentKatalog();
        }


    }

    /*Фискализация*/
    private void fiscalCheck(Order order, Kassa kassa) {
        // Builds and sends the fiscal check on a background thread, up to three tries one second
        // apart, off the UI thread. Nothing happens when cash, card and credit add to zero. On
        // success the order gets pay 2, its state advances, the kassa record gets the fiscal data
        // and the UI closes the basket; on failure the order stays at pay 1, so the pay button
        // reads ККМ and retries.
        if ((kassa.getSumNal() + kassa.getSumBeznal() + kassa.getSumKredit()) > 0) {
            kkmSend = 0;
            // One-element arrays let the thread store results that the UI lambdas read afterwards.
            Boolean ifFisc[] = {false};
            String fp[] = {""};
            long fd[] = {0};
            Date fdtime[] = {Calendar.getInstance(TimeZone.getDefault()).getTime()};
            // Taken now: the basket screen that the payment reopens sets a new empty klient in
            // its onCreate while this thread may still be building the check.
            Klient klientCheck = klient;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CashCheck curCheckCafe = new CashCheck();
                    curCheckCafe.CashierName = mainActivity.numerator.getKassirLastName();
                    curCheckCafe.TaxVariant = Integer.valueOf(mainActivity.order.getNalog());
                    curCheckCafe.FullPay = 0.0;
                    // The cashier's own tax number is used unless it reads "None", in which case
                    // the cafe's is used.
                    if (!mainActivity.personalInfo.getInn().equals("None")) {
                        curCheckCafe.CashierVATIN = mainActivity.personalInfo.getInn();
                    } else
                        curCheckCafe.CashierVATIN = cafe.getInn();
                    curCheckCafe.PaymentType = 1;
                    // A paper check is printed only when kkmprint is not "False" and printReceipt
                    // is set. Otherwise the check is electronic: it goes to the client's phone
                    // when the client id is above 3, else to a fixed address.
                    if (!cafe.getKkmprint().equals("False") && mainActivity.printReceipt) curCheckCafe.Electronic = false;
                    else {
                        curCheckCafe.Electronic = true;
                        if (klientCheck.getId() > 3)
                            curCheckCafe.CustomerPhone = klientCheck.getPhone();
                        else
                            curCheckCafe.CustomerEmail = "cash@cafe.example";
                    }

                    ArrayList<CashProduct> currrentListProdCafe = new ArrayList<>();
                    // внести данные о продаже для сборки ФД
                    for (int u = 0; u < mainActivity.basketList.size(); u++) {
                        Basket basketLine = mainActivity.basketList.get(u);
                        CashProduct curProduct = new CashProduct();
                        curProduct.Name = basketLine.getName() + " " + basketLine.getOption();
                        curProduct.MeasurementUnit = basketLine.getUnit();

                        // Weighed lines: the amount is in grams, so quantity is amount/1000, and
                        // the price per kilogram is price*1000/portion in hundredths. Example:
                        // price 15000 for portion 100 and amount 250 give quantity 0.25, price
                        // 1500.00 and a line total of 375.00.
                        if (basketLine.getOption().contains("весовой")) { //вес: цена берется за кг
                            curProduct.Quantity = (double) basketLine.getAmount() / 1000.0;
                            curProduct.PriceWithDiscount = (double) Math.round(basketLine.getPrice() * 1000 / basketLine.getPortion()) / 100.0;
                        } else {
                            curProduct.Quantity = (double) basketLine.getAmount() / 1;
                            // Counted lines use the discounted unit price in hundredths, with the
                            // count as quantity.
                            curProduct.PriceWithDiscount = (double) basketLine.getDiscont() / 100.0;
                        }
                        // The line total is rounded to three decimals and added to FullPay, the
                        // check's full price before the payment split.
                        curProduct.Price = (double) Math.round(curProduct.PriceWithDiscount * curProduct.Quantity * 1000) / 1000.0;
                        curCheckCafe.FullPay += curProduct.Price;
                        // Units are renamed to kilograms and litres to match the converted
                        // quantities.
                        if (curProduct.MeasurementUnit.equals("г")) curProduct.MeasurementUnit = "кг";
                        else if (curProduct.MeasurementUnit.equals("мл")) curProduct.MeasurementUnit = "л";
                        curProduct.Tax = basketLine.getNds();
                        curProduct.SignCalculationObject = basketLine.getPrasch();

                        // Payment method sign: 6 when the check is wholly on credit, 5 when credit
                        // comes with another payment, 4 otherwise.
                        if(kassa.getSumKredit()>0 &&  kassa.getSumNal()==0
                                && kassa.getSumBeznal()==0 && kassa.getSumBonus()==0)
                            curProduct.SignMethodCalculation = 6;  //передан кредит без других оплат
                        else  if(kassa.getSumKredit()>0 &&  (kassa.getSumNal()>0 | kassa.getSumBeznal()>0 | kassa.getSumBonus()>0))
                            curProduct.SignMethodCalculation = 5; //передан кредит с предоплатой, авансом
                        else curProduct.SignMethodCalculation = 4;

                        // Lines with a GTIN longer than one character are sent with code type
                        // "05", GTIN and serial; the others get an empty GTIN.
                        if (basketLine.getGtin().length() > 1) {
                            curProduct.GoodCodeType = "05";
                            curProduct.GoodCodeGTIN = basketLine.getGtin();
                            curProduct.GoodCodeSerial = basketLine.getSerial();
                        } else
                            curProduct.GoodCodeGTIN = "";
                        // The mark and its check request go to the FFD 1.2 receipt.
                        curProduct.GoodCodeMark = basketLine.getMark();
                        curProduct.ReqId = basketLine.getReqid();
                        curProduct.ReqTime = basketLine.getReqtime();
                        currrentListProdCafe.add(curProduct);
                    }
                    if (kassa.getSumBeznal() > 0)
                        curCheckCafe.ElectronicPayment = (double) kassa.getSumBeznal() / 100.0;
                    // Cash is cut to whole units: 12345 becomes 12300 and is sent as 123.00.
                    if (kassa.getSumNal() > 0)
                        curCheckCafe.Cash = (double) (kassa.getSumNal() / 100) * 100 / 100.0;
                    if (kassa.getSumKredit() > 0)
                        curCheckCafe.Credit = (double) kassa.getSumKredit() / 100.0;
                    if (kassa.getSumBonus() > 0)
                        curCheckCafe.CashProvision = (double) kassa.getSumBonus() / 100.0;
                    curCheckCafe.cashProducts = currrentListProdCafe;

                    // When the positions add up to more than the payments, the gap is spread over
                    // the positions as a discount. Example: three lines of 100.00, one each, paid
                    // 294.00: the gap 6.00 gives 2.00 per line, the first two drop to 98.00, the
                    // last takes the remainder 6.00 - 4.00 = 2.00, and FullPay ends at 294.00.
                    if (curCheckCafe.FullPay > (curCheckCafe.Cash + curCheckCafe.ElectronicPayment + curCheckCafe.Credit+curCheckCafe.CashProvision)) {//была скидка, разбиваем ее равномерно по всем позициям
                        int lineCount = currrentListProdCafe.size();
                        Double cardDiscount = curCheckCafe.FullPay - (curCheckCafe.Cash + curCheckCafe.ElectronicPayment + curCheckCafe.Credit+curCheckCafe.CashProvision);
                        curCheckCafe.FullPay = 0.0;
                        Double discSum = 0.0, disk = cardDiscount / (double) lineCount;
                        if (disk > 0) {
                            int position = 1;
                            for (CashProduct cashproduct : currrentListProdCafe) {
                                if (position == lineCount) {
                                    // последней позиции достается остаток скидки
                                    Double unitDisk = (double) Math.round(((cardDiscount - discSum) / cashproduct.Quantity) * 1000) / 1000.0;
                                    cashproduct.PriceWithDiscount = (double) Math.round((cashproduct.PriceWithDiscount - unitDisk) * 100) / 100.0;
                                } else {
                                    Double unitDisk = (double) Math.round((disk / cashproduct.Quantity) * 1000) / 1000.0;
                                    discSum += (double) Math.round(unitDisk * cashproduct.Quantity * 1000) / 1000.0;
                                    cashproduct.PriceWithDiscount = (double) Math.round((cashproduct.PriceWithDiscount - unitDisk) * 100) / 100.0;
                                }
                                cashproduct.Price = (double) Math.round(cashproduct.PriceWithDiscount * cashproduct.Quantity * 1000) / 1000.0;
                                curCheckCafe.FullPay += cashproduct.Price;
                                position++;
                            }
                        }
                        curCheckCafe.cashProducts = currrentListProdCafe;
                    }
                    // Change in currency units, 15000 becoming 150.0.
                    curCheckCafe.Sdacha =  (double)kassa.getSumSdacha()/100.0;

                    //Устанавливаем соединение
                    while (ifFisc[0]==false && kkmSend<3) {
                        // Each pass is one attempt, and the loop stops at the first success or
                        // after three. The ATOL path counts an attempt as done when
                        // checkDocumentClosed returns text containing "true", then reads the last
                        // document's fiscal data and closes; "print" in that text means a paper
                        // problem.
                        kkmSend=kkmSend+1;
                        mainActivity.runOnUiThread(() -> Toast.makeText(context, String.format("ККМ попытка %d\n", kkmSend), Toast.LENGTH_LONG).show());

                        if (fptr != null) {
                            mainActivity.atolPrinter.connect(fptr);
                            if (mainActivity.kkm.getFfd().equals("1.2"))
                                mainActivity.atolPrinter.processCheckFFD1_2(fptr, curCheckCafe);
                            else mainActivity.atolPrinter.processCheck(fptr, curCheckCafe);
                            String printcheckres = mainActivity.atolPrinter.checkDocumentClosed(fptr);
                            if (printcheckres.contains("true")) {
                                // запрос из ФН данных последнего документа
                                fptr.setParam(65622, 5);
                                fptr.fnQueryData();
                                fp[0] = fptr.getParamString(65626);
                                fd[0] = fptr.getParamInt(65598);
                                fdtime[0] = fptr.getParamDateTime(65590);
                                ifFisc[0] = true;//Проверяем результат
                                fptr.close();
                                if (printcheckres.contains("print"))
                                    mainActivity.runOnUiThread(() -> Toast.makeText(context, "Ошибка печати ККМ. Проверьте бумагу.", Toast.LENGTH_LONG).show());
                            }
                        } else {
                            // The Obnolor path is used only without an ATOL handle. Its errors are
                            // shown, and two of them nudge the payments by 0.01 before the next
                            // try: "сумма больше суммы чека" lowers card or credit, "Неверное
                            // состояние" raises cash, card or credit.
                            if (obnolor != null) {
                                try {
                                    mainActivity.obnolorPrinter.connect(obnolor);
                                    if (mainActivity.kkm.getFfd().equals("1.2"))
                                        mainActivity.obnolorPrinter.processCheckFFD1_2(obnolor, curCheckCafe);
                                    else mainActivity.obnolorPrinter.processCheck(obnolor, curCheckCafe);
                                    // When isElves is true the last receipt is not read, so fd
                                    // stays 0, fp stays empty and the time stays the one taken at
                                    // the start.
                                    if(!mainActivity.obnolorPrinter.isElves(obnolor)) {
                                        String[] fscArray = mainActivity.obnolorPrinter.readLastReceipt(obnolor);
                                        fd[0] = Long.valueOf(fscArray[0]);
                                        fp[0] = fscArray[1];
                                        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                        fdtime[0] = format.parse(fscArray[2]);
                                    }
                                    ifFisc[0] = true;
                                } catch (Exception e) {
                                    String error=e.toString();
                                    mainActivity.showAlertErrorKKMText(error);
                                    e.printStackTrace();
                                    if(error.contains("сумма больше суммы чека")) {
                                        if(curCheckCafe.ElectronicPayment>0) curCheckCafe.ElectronicPayment-=0.01;
                                        else if(curCheckCafe.Credit>0) curCheckCafe.Credit-=0.01;
                                    }else if(error.contains("Неверное состояние")) {
                                        if(curCheckCafe.Cash>0) curCheckCafe.Cash+=0.01;
                                        else if(curCheckCafe.ElectronicPayment>0) curCheckCafe.ElectronicPayment+=0.01;
                                        else if(curCheckCafe.Credit>0) curCheckCafe.Credit+=0.01;
                                    }
                                }
                            }
                        }
                        // The pause follows every attempt, including the successful one.
                        try {Thread.sleep(1000);}catch (InterruptedException d){d.printStackTrace();}
                    }

                    // State follows payment: 5 becomes 6 and 4 becomes 5, and with neither order
                    // nor cook monitor and no delivery the order goes to 6 in any case. Example:
                    // state 4 without monitors and not delivered becomes 5 and then 6.
                    if (ifFisc[0]==true) {
                        //Фискализация прошла успешно, сохраняем чек в БД
                        mainActivity.order.setPay(2);
                        if (mainActivity.order.getState() == 5)
                            mainActivity.order.setStatusOrder(6, context);
                        if (mainActivity.order.getState() == 4)
                            mainActivity.order.setStatusOrder(5, context);
                        if (!mainActivity.setMonitorCook && !mainActivity.setMonitorOrder && mainActivity.order.getDeliver()==0)
                            mainActivity.order.setStatusOrder(6, context);
                        mainActivity.order.saveToBase(context);

                        // The record keeps the fiscal number, sign and time, and its date becomes
                        // the fiscalisation time; createPayCheck prints the fiscal block from
                        // these.
                        kassa.setFd(String.valueOf(fd[0]));
                        kassa.setFp(fp[0]);
                        kassa.setFrtime( DateUtils.formatDate(fdtime[0],"yyyy-MM-dd HH:mm:ss"));
                        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        kassa.saveToBase(context);

                        if (mainActivity.order.getInet() == 1) { // отправка чатика о выполнении
                            createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв");
                          }

                        // UI work runs on the main thread: createPayCheck prints and sets
                        // baseOpen, the cleared basket number lets reloadView empty the screen,
                        // and the catalog opens for the next sale.
                        mainActivity.runOnUiThread(() -> {
                            Toast.makeText(context, String.format("ФПД: %s\nФД: %d", fp[0], fd[0]), Toast.LENGTH_LONG).show();
                            createPayCheck();
                            mainActivity.numerator.setNumBasOpen("");
                            reloadView();
                            mainActivity.openFragmentKatalog();
                        });

                    } else {
                        // After the last failed attempt the screen redraws and baseOpen is set
                        // again, so the pay button can retry.
                        mainActivity.runOnUiThread(() -> reloadView()) ;
                        mainActivity.showAlertErrorKKM();
                        baseOpen=true;
                    }
                }
            }).start();
        }
    }

    // вернуть средства на терминал в 2 прохода
    public void makeReturnBeznal(String pass2canStr){
        // Card refunds take two passes. With set2can, pass "0" marks that a terminal answer is
        // awaited and opens the reverse dialog; twoCanPay then calls with "1". Any other value, or
        // no set2can, treats the card part as refunded: pay becomes 1 and paybackOrder goes on to
        // the fiscal or printed return.
        if(mainActivity.set2can && pass2canStr.equals("0")) {
           mainActivity.waitTerminalAnswer=true;
           showPaymentDialog();
        }else {
           mainActivity.order.setPay(1);
           paybackOrder();
        }

   }

    // Через Callback получаем обратно транзакцию 2can
    public void twoCanPay(TransactionItem transactionItem){
      // Accepted only while a reverse is awaited; the flag is cleared first, so a second callback
      // for the same reverse is ignored.
      if(mainActivity.waitTerminalAnswer) {
          mainActivity.waitTerminalAnswer=false;
          mainActivity.transactionItem=transactionItem;
          makeReturnBeznal("1");
      }
    }

    // возврат оплаты заказа
    public void paybackOrder(){
        // Moves a return forward by its pay value, calling itself until a step has to wait.
        // isKredit is set when the record refunds neither cash nor card. pay 0: with a card part
        // and cash within inCashSumm, the card part goes to cancelSBP or makeReturnBeznal; without
        // one, cash within inCashSumm moves to pay 1 and recurses. Otherwise a device and no
        // credit lead to cashBack, and without them pay 2, a printed return and a closed basket.
        // Example: cash 50000 with inCashSumm 80000 goes to pay 1, then cashBack.
        mainActivity.isKredit = false;
        if (kassa.getSumNal().intValue() == 0 && kassa.getSumBeznal().intValue() == 0)  mainActivity.isKredit = true;
        if (mainActivity.order.getPay()==0){
            if(kassa.getSumBeznal() > 0 && kassa.getSumNal() <= inCashSumm) {
                if(mainActivity.isSBP) mainActivity.cancelSBP(kassa.getSumBeznal());
                else makeReturnBeznal("0");
            }
            else if (kassa.getSumNal() <= inCashSumm) {// если в кассе наличности на выдачу без оплаты
                mainActivity.order.setPay(1);
                mainActivity.order.saveToBase(context);
                paybackOrder();
            }
        } else if (mainActivity.kkmPresent && !mainActivity.isKredit){// есть ккм и заказ не кредит
            cashBack();              // делаем возврат
        }
        else { // возврат не через ККМ
            mainActivity.order.setPay(2);
            mainActivity.order.saveToBase(context);
            createBackCheck();
            mainActivity.numerator.setNumBasOpen("");
            reloadView();
            mainActivity.openFragmentKatalog();
        }
    }

    /**
     * Starts the payout of a return once its reason is entered. It takes the next check number,
     * builds a return record (tip 4) with the reason in its comment, loads the original payments
     * and splits the refund of sum minus discount. Example: 100000 to refund, paid 30000 cash and
     * 70000 card, gives card 70000 and cash 30000; paid 100000 cash gives all cash; no cash or
     * card gives credit. Shift totals, kitchen outputs and marks are then updated and paybackOrder
     * continues.
     */
    private void makePayBack(String numOrder) {
        mainActivity.numerator.setNumCheck(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.saveToBase(context);

        // The drawer sum is read before this return takes any cash out; paybackOrder checks the
        // cash part against it.
        inCashSumm=mainActivity.smena.getCloseSumma();

        kassa=new Kassa();
        kassa.setTip(4);
        kassa.setComment("возврат покупки "+numOrder);
        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        kassa.setSmena(mainActivity.numerator.getSmena());
        kassa.setSumNal(0);
        kassa.setSumBeznal(0);
        kassa.setSumSkidka(0);
        kassa.setSumKredit(0);
        kassa.setUuid(UUID.randomUUID().toString());

        // calcReturnSumm also sets backOrder to the original sale and, for card sales, isSBP or
        // transactionID, which the reverse uses later.
        calcReturnSumm();

        Integer sumOrder = mainActivity.order.getSumma() - mainActivity.order.getSumSkidka();
        if(mainActivity.order.getSumSkidka()>0) kassa.setSumSkidka(mainActivity.order.getSumSkidka());
        if(payNal>0 || payBeznal>0){
            if(payNal>=sumOrder){
                kassa.setSumNal(sumOrder);
                kassa.setSumBeznal(0);
            } else if(payBeznal>=sumOrder) {
                kassa.setSumNal(0);
                kassa.setSumBeznal(sumOrder);
            } else{
                kassa.setSumBeznal(payBeznal);
                kassa.setSumNal(sumOrder-payBeznal);
            }
        } else {
            kassa.setSumKredit(sumOrder);
            kassa.setSumNal(0);
            kassa.setSumBeznal(0);
        }
        kassa.setNum(mainActivity.numerator.getNumCheck());
        kassa.setNumDok(mainActivity.order.getOrder());
        kassa.setIdKontragent(mainActivity.numerator.getKassirId());
        kassa.saveToBase(context);

        // The payout alert shows whole units only: 30050 shows as "300.00р".
        if(kassa.getSumNal()>0) mainActivity.showAlertSdacha(String.format("%d.%02d", kassa.getSumNal() / 100, 0) + "р", "возврат");

        mainActivity.smena.setColKassaBack(mainActivity.smena.getColKassaBack()+1);
        mainActivity.smena.setSumKassaBack(mainActivity.smena.getSumKassaBack() + sumOrder);
        // The shift's card and credit totals drop by what is refunded, and the drawer sum by the
        // cash paid out.
        mainActivity.smena.setSumBeznal(mainActivity.smena.getSumBeznal() -kassa.getSumBeznal());
        mainActivity.smena.setSumKredit(mainActivity.smena.getSumKredit()-payKredit);
        mainActivity.smena.setCloseSumma(mainActivity.smena.getCloseSumma()-kassa.getSumNal());
        mainActivity.smena.saveToBase(context);

        if (mainActivity.setMonitorCook) mainActivity.addToCookMonitor(mainActivity.order);
        if (mainActivity.setPovar) mainActivity.sendOrderToCook(mainActivity.order);

        // A credit-only refund has no money to hand back, so it goes straight to pay 1 and
        // paybackOrder finishes it.
        if (kassa.getSumNal()==0 && kassa.getSumBeznal()==0) {
            mainActivity.order.setPay(1);
            mainActivity.order.saveToBase(context);
        }

        clearMarking();
        paybackOrder();
    }

    /**
     * Reverses the original card transaction: CANCEL when the refund equals the whole card
     * payment, RETURN for part of it. The amount goes in currency units, 70000 as 700.0, with
     * signature waiting suppressed and NFC off, and this fragment is handed to the dialog.
     */
    private void showPaymentDialog() {
        ReversePaymentContext ctx = new ReversePaymentContext();
        ctx.setTransactionID(transactionID);
        if(Objects.equals(payBeznal, kassa.getSumBeznal()))
           ctx.setAction(PaymentController.ReverseAction.CANCEL);
        else  ctx.setAction(PaymentController.ReverseAction.RETURN);
        ctx.setReturnAmount(((double) kassa.getSumBeznal())/100);
        ctx.setCurrency(MainActivity.CURRENCY);
        ctx.setExtID("samplecafe");
        ctx.setSuppressSignatureWaiting(true);
        ctx.setNFC(false);
        new ReversePaymentDialog(mainActivity, ctx, this).show();
    }

    /**
     * Asks for the return reason; text longer than 32 characters is cut to 32 and an empty reason
     * is accepted. makePayBack puts it into the return record's comment.
     */
    public void showBackAlert(){
        final EditText edittext = new EditText(getActivity());
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        edittext.setMaxLines(2);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(edittext)
                .setTitle("Введите причину возврата")
                .setPositiveButton("Ввод", (dialog, whichButton) -> {
                    String value =edittext.getText().toString();
                    if (value.length()>0){
                        if (value.length()>32){
                            value = value.substring(0, 32);
                        }
                    }
                    makePayBack(value);
                });
        alert.create().show();
    }

    /**
     * Compares the MD5 of the typed digits with the password of the Personal record with id 4; a
     * match opens menuOperationClose, and a mismatch closes the dialog with no message.
     */
    public void showInputAdminPassword(){
        final EditText edittext = new EditText(getActivity());
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setMaxLines(1);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(edittext)
                .setTitle("Введите пароль администратора")
                .setPositiveButton("Ввод", (dialog, whichButton) -> {
                    if (edittext.getText().length()>0){
                        String value =edittext.getText().toString();
                        Personal personal = new Personal().getFromBase(4, context);
                        String enterPass = AuthorisationFragment.toMD5(value);
                        if (enterPass.equals(personal.getPassword())){
                            menuOperationClose();
                        }
                    }
                });
        alert.create().show();
    }

    /**
     * Sends the fiscal return of the current order on a background thread as PaymentType 2, built
     * from the order's products. Up to three tries are made; success stores the fiscal data in the
     * kassa record, sets pay 2 and, on the UI thread, prints the return, clears the basket and
     * opens the catalog. On failure the screen redraws, an error is shown and the order keeps its
     * pay value.
     */
    public void cashBack() {
        final Integer[] kkmSend = {0};
        final Boolean[] kkmOK={false};
        final String[] FP = {""};
        final long[] FD = {0};
        Calendar timeNow = Calendar.getInstance(TimeZone.getDefault());
        final Date[] FrTime = {timeNow.getTime()};
        new Thread(new Runnable() {
            public void run() {
                Klient klientFromBase = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
                ArrayList<Basket> productInList = mainActivity.order.getProducts();
                CashCheck cashCheck = new CashCheck();
                cashCheck.CashierName = mainActivity.numerator.getKassirLastName();
                if(!(mainActivity.personalInfo.getInn().equals("None"))){
                    cashCheck.CashierVATIN = mainActivity.personalInfo.getInn();
                }else{
                    cashCheck.CashierVATIN = cafe.getInn();
                }

                cashCheck.PaymentType = 2;
                // The tax variant comes from the cafe here, while fiscalCheck takes it from the
                // order.
                cashCheck.TaxVariant = cafe.getNalog();
                if (!(cafe.getKkmprint().equals("False")) && mainActivity.printReceipt) {
                    cashCheck.Electronic = false;
                } else {
                    cashCheck.Electronic = true;
                    if (klientFromBase.getId() > 3) {
                        cashCheck.CustomerPhone = klientFromBase.getPhone();
                    } else {
                        cashCheck.CustomerEmail = "cash@kassa.example";
                    }
                }
                ArrayList<CashProduct> productsCash = new ArrayList<>();
                for (int p = 0; p < productInList.size(); p++) {
                    Basket product = productInList.get(p);
                    CashProduct productCash = new CashProduct();
                    productCash.Name = product.getName() + " " + product.getOption();
                    productCash.MeasurementUnit = product.getUnit();
                    // Weighed lines: quantity in kilograms and price per kilogram; price 15000 for
                    // portion 100 gives 1500000 / 1000 = 1500.000.
                    if (product.getOption().contains("весовой")) {
                        productCash.Quantity = (double) product.getAmount() / 1000.0;
                        productCash.PriceWithDiscount = (double) Math.round((product.getPrice() * 10000 / product.getPortion())) / 1000.0;
                    }else{
                        productCash.Quantity = (double) product.getAmount() / 1.0;
                        // Counted lines use the list price, not the discounted price that the sale
                        // check uses.
                        productCash.PriceWithDiscount = (double)product.getPrice() / 100.0;
                    }
                    productCash.Price = (double)Math.round(productCash.PriceWithDiscount * productCash.Quantity*1000.0) / 1000.0;
                    cashCheck.FullPay += productCash.Price;
                    productCash.Tax = product.getNds();
                    productCash.SignCalculationObject = product.getPrasch();
                    // Each line's own method sign is sent, instead of the payment-based one that
                    // fiscalCheck computes.
                    productCash.SignMethodCalculation = product.getSrasch();
                    if (product.getGtin().length() > 1) {
                        productCash.GoodCodeType = "05";
                        productCash.GoodCodeGTIN = product.getGtin();
                        productCash.GoodCodeSerial = product.getSerial();
                    } else {
                        productCash.GoodCodeGTIN = "";
                    }
                    productCash.GoodCodeMark = product.getMark();
                    productCash.ReqId = product.getReqid();
                    productCash.ReqTime = product.getReqtime();
                    productsCash.add(productCash);
                }
                cashCheck.cashProducts = productsCash;

                if (kassa.getSumBeznal()>0) {
                    cashCheck.ElectronicPayment = kassa.getSumBeznal() / 100.0;
                }
                // Cash is cut to whole units as in fiscalCheck; with no card part the record and
                // the order sum are cut too, 12345 becoming 12300.
                if (kassa.getSumNal()>0) {
                    cashCheck.Cash = (double)(kassa.getSumNal() / 100 * 100) / 100.0;
                    if (kassa.getSumBeznal()==0){
                        kassa.setSumNal(kassa.getSumNal()/100*100);
                        mainActivity.order.setSumma(kassa.getSumNal());
                    }
                }

                // spread the unpaid difference over the positions as a price reduction
                if (cashCheck.FullPay>(cashCheck.Cash+cashCheck.ElectronicPayment+cashCheck.Credit)) {
                    int kCP = productsCash.size();
                    Double addSUM = cashCheck.FullPay-(cashCheck.Cash+cashCheck.ElectronicPayment+cashCheck.Credit);
                    cashCheck.FullPay=0.0;
                    if (addSUM > 0.0) {
                        Double lastSum = 0.0;
                        // The per-unit reduction is rounded to hundredths and line totals are
                        // rounded down; the last position takes what the others did not.
                        Double nSum = addSUM / kCP;
                        if (nSum > 0) {
                            Double nSPos;
                            int p=1;
                            for (CashProduct productsCashI : productsCash) {
                                if (p==kCP) {
                                    nSPos = (double) (Math.round((addSUM - lastSum) / productsCashI.Quantity * 100.0)) / 100;
                                    productsCashI.PriceWithDiscount = (double) Math.round((productsCashI.PriceWithDiscount-nSPos) * 100.0)/100.0;
                                }else{
                                    nSPos = (double) (Math.round(nSum / productsCashI.Quantity * 100.0)) / 100;
                                    lastSum += (Math.floor(nSPos * productsCashI.Quantity * 100.0)) / 100;
                                    productsCashI.PriceWithDiscount = (double) Math.round((productsCashI.PriceWithDiscount-nSPos) * 100.0)/100.0;
                                }
                                productsCashI.Price = (Math.floor(productsCashI.PriceWithDiscount * productsCashI.Quantity*100.0)) / 100.0;
                                cashCheck.FullPay += productsCashI.Price;
                                p++;
                            }
                        }
                        cashCheck.cashProducts = productsCash;
                    }
                }

                // Success sets kkmSend to 3 as well as kkmOK; the Obnolor path disconnects after a
                // successful attempt.
                while (kkmSend[0] < 3 && !kkmOK[0]) {
                    kkmSend[0] += 1;
                    mainActivity.runOnUiThread(() -> {
                        Toast.makeText(context, String.format("ККМ попытка %d\n", kkmSend[0]), Toast.LENGTH_LONG).show();
                    });
                    if (fptr != null) {
                        mainActivity.atolPrinter.connect(fptr);
                        if (mainActivity.kkm.getFfd().equals("1.2")) {
                            mainActivity.atolPrinter.processCheckFFD1_2(fptr, cashCheck);
                        }else{
                            mainActivity.atolPrinter.processCheck(fptr, cashCheck);
                        }
                        String documentClosed = mainActivity.atolPrinter.checkDocumentClosed(fptr);
                        if (documentClosed.contains("true")) {
                            kkmSend[0] = 3;
                            fptr.setParam(65622, 5);
                            fptr.fnQueryData();
                            FP[0] = fptr.getParamString(65626);
                            FD[0] = fptr.getParamInt(65598);
                            FrTime[0] = fptr.getParamDateTime(65590);
                            kkmOK[0] = true;
                            fptr.close();
                            if (documentClosed.contains("print")){
                                mainActivity.runOnUiThread(() -> {
                                    Toast.makeText(context, "Ошибка печати ККМ. Проверьте бумагу.", Toast.LENGTH_LONG).show();
                                });
                            }
                        }
                    }else if(obnolor != null){
                        try {
                            mainActivity.obnolorPrinter.connect(obnolor);

                            if (mainActivity.kkm.getFfd().equals("1.2")) {
                                mainActivity.obnolorPrinter.processCheckFFD1_2(obnolor, cashCheck);
                            }else{
                                mainActivity.obnolorPrinter.processCheck(obnolor, cashCheck);
                            }
                            if (!mainActivity.obnolorPrinter.isElves(obnolor)){
                                String[] ofdInfo = mainActivity.obnolorPrinter.readLastReceipt(obnolor);
                                FD[0] = Long.valueOf(ofdInfo[0]);
                                FP[0] = ofdInfo[1];
                                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                FrTime[0] = formatter.parse(ofdInfo[2]);
                            }
                            mainActivity.obnolorPrinter.disconnect(obnolor);
                            kkmOK[0] = true;

                        }catch (Exception e){
                            mainActivity.showAlertErrorKKMText(e.toString());
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Fiscal data and pay 2 are saved on the worker thread, while printing and
                // navigation run on the UI thread.
                if (kkmOK[0]) {
                    kassa.setFd(String.valueOf(FD[0]));
                    kassa.setFp(FP[0]);
                    kassa.setFrtime(DateUtils.formatDate(FrTime[0], "yyyy-MM-dd HH:mm:ss"));
                    kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    kassa.saveToBase(context);
                    mainActivity.order.setPay(2);
                    mainActivity.order.saveToBase(context);

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createBackCheck();
                            mainActivity.numerator.setNumBasOpen("");
                            reloadView();
                            mainActivity.openFragmentKatalog();
                            Toast.makeText(context, String.format("ФПД: %s\nФД: %d", FP[0], FD[0]), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadView();
                        }
                    });
                    mainActivity.showAlertErrorKKM();
                }
            }
        }).start();
    }

    /**
     * Books stock for the paid order in the current shift: for each line the shift product record
     * adds to the outflow and lowers the closing count, and lines whose make is "True" also add to
     * the inflow. Weighed lines count their amount, others portion times amount, so portion 2 and
     * amount 3 count 6. Here the option must equal "весовой", while fiscalCheck only tests that it
     * contains it.
     */
    private void outProducts(){
        for (Basket basket:mainActivity.order.getProducts()
             ) {
            SmenaProduct smenaProduct = new SmenaProduct().getFromBase(mainActivity.smena.getNumSmena(), basket.getPid(), context);
            smenaProduct.setNumSmena(mainActivity.smena.getNumSmena());
            smenaProduct.setIdProduct(basket.getPid());
            if (basket.getOption().equals("весовой")) {
                smenaProduct.setOutCol(smenaProduct.getOutCol() + basket.getAmount());
                if (basket.getMake()!=null) {
                    if (basket.getMake().equals("True")) {
                        smenaProduct.setInCol(smenaProduct.getInCol() + basket.getAmount());
                    }
                }
                smenaProduct.setCloseCol(smenaProduct.getCloseCol() - basket.getAmount());
            }else{
                smenaProduct.setOutCol(smenaProduct.getOutCol() + basket.getPortion()*basket.getAmount());
                if (basket.getMake()!=null) {
                    if (basket.getMake().equals("True")) {
                        smenaProduct.setInCol(smenaProduct.getInCol() + basket.getPortion()*basket.getAmount());
                    }
                }
                smenaProduct.setCloseCol(smenaProduct.getCloseCol() - basket.getPortion()*basket.getAmount());
            }
            smenaProduct.saveToBase(context);
        }
    }

    /**
     * Puts a client on the open order, starting a new check when none is open, and takes the
     * client's discount id. Nothing happens without an open shift, and the order is not saved
     * here.
     */
    public void selectedKlient(Integer id){
        if (mainActivity.smenaOpen) {
            if (mainActivity.numerator.getNumBasOpen().length() == 0) {
                mainActivity.newCheck();
            }
            mainActivity.order.setKlient(id);

            klient = new Klient().getFromBaseByKid(id, context);
            mainActivity.order.setSkidka(klient.getSkidka_id());

            reloadView();
        }
    }

    /**
     * Sets the order's table, opening a new check first when none is open, and saves it; no redraw
     * follows.
     */
    public void selectTable(Integer idTable){
        if (mainActivity.smenaOpen) {
            if (mainActivity.numerator.getNumBasOpen().length() == 0) {
                mainActivity.newCheck();
            }
            mainActivity.order.setTable(idTable);
            mainActivity.order.saveToBase(context);
        }
    }

    /**
     * Toggles delivery. Switching off returns the order to state 1 with a fresh date and deadline
     * and no driver. Switching on needs a client (id 0 shows the client alert) with a non-empty
     * address; the order then goes to state 4 with a fresh date and a deadline from
     * DateUtils.getDatePlus with 60. The save, the driver check and the redraw run on every path.
     */
    public void setDelivery(){
        if (mainActivity.order.getDeliver() == 1) {
            mainActivity.order.setDeliver(0);
            mainActivity.order.setDeliverer(0);
            mainActivity.order.setState(1);
            mainActivity.order.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            mainActivity.order.setDead(DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60));
        }else {
            if (mainActivity.order.getKlient() == 0 ) {
                showAlertOpenKlient();
            } else {
                Klient klientOnOrder = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
                if (klientOnOrder.getAddress() != null) {
                    if (klientOnOrder.getAddress().length() > 0) {
                        mainActivity.order.setDeliver(1);
                        mainActivity.order.setStatusOrder(4,context);
                        mainActivity.order.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        mainActivity.order.setDead(DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 60));
                    } else {
                        showAlertVoidAddress();
                    }
                } else {
                    showAlertVoidAddress();
                }
            }

        }
        mainActivity.order.saveToBase(context);
        if(mainActivity.order.getDeliverer()==0){
            onButtonPressed("open delivery");
        }
        reloadView();
    }

    /**
     * Assigns a driver. For an order not yet in delivery the driver is set first, so setDelivery
     * finds a driver and does not open the delivery screen again.
     */
    public void setDriver(Integer driver){
        if(mainActivity.orderIsOpen()){
            if (mainActivity.order.getDeliver()==0){
                mainActivity.order.setDeliverer(driver);
                setDelivery();
            }else{
                mainActivity.order.setDeliverer(driver);
                mainActivity.order.saveToBase(context);
                reloadView();
            }
        }
    }

    private void printBasket(){
        for (Sklad sklad:sklads
        ) {
            if (sklad.getPrinter()) {
                Boolean hasLines=false;
                Printer printer = new Printer().getFromBaseBySklad(sklad.getId(), context);
                if (printer.getId()!=null) {
                    printer.clearCommandList();
                    printer.setFont(0);
                    String line, turLine;
                    Integer widthItem;
                    if (printer.getWith()>42) {
                        line = "------------------------------------------------\n";
                        turLine = " Блюдо                               Количество \n";
                        widthItem=48;
                    } else {
                        line = "--------------------------------\n";
                        turLine = " Блюдо               Количество \n";
                        widthItem=32;
                    }
                    printer.addText("Заказ: "+mainActivity.order.getOrder()+"\n",17,"center");
                    String date = mainActivity.order.getDate();
                    printer.addText("Дата: "+date+Printer.probelCheck("Дата: "+date+sklad.getName(),widthItem)+sklad.getName()+"\n",0,"left");
                    if (cafe.getUseWaiter()) {
                        printer.addText("Официант: " + waiter.getFromBase(mainActivity.order.getWaiter(), context).getLastName() + " " + waiter.getFromBase(mainActivity.order.getWaiter(), context).getFirstName() + "\n", 0, "left");
                    }
                    printer.addText(line,0,"center");
                    printer.addText(klient.getName()+" "+klient.getPhone()+"\n",0,"right");
                    String table="";
                    String gosti = mainActivity.order.getGosti().toString();
                    if(cafe.getUseTable()){
                        table="Стол #"+mainActivity.order.getTable().toString();
                    }
                    gosti="Гостей #"+gosti;
                    printer.addText(table+ Printer.probelCheck(table+gosti,widthItem)+gosti+"\n",0,"center");
                    printer.addText(line,0,"center");
                    printer.addText(turLine,0,"center");
                    printer.addText(line,0,"center");
                    for (int i = 0; i < mainActivity.basketList.size(); i++){
                        Basket basket = mainActivity.basketList.get(i);
                        if (basket.getSklad().toString().equals(sklad.getId().toString())) {
                            hasLines = true;
                            String row;
                            String number = String.valueOf(i + 1) + ".";
                            String amount;
                            if (basket.getOption().equals("весовой")) {
                                amount=" (" + basket.getOption() + ") x " + basket.getAmount().toString()+basket.getUnit();
                            } else {
                                amount=" (" + basket.getOption() + ") x " + basket.getAmount().toString();
                            }
                            // The prefix is guest number and position, "2-3." for a guest-2 line
                            // in third place; guest 0 gives "--3.".
                            if (basket.getBlindex()!=0){
                                row = basket.getBlindex().toString() + "-" + number;
                            }else{
                                row = "--" + number;
                            }
                            String plain = row + basket.getName() + amount;
                            row = row + basket.getName().toUpperCase() + Printer.probelCheck(plain,widthItem) + amount;
                            printer.addText(row+"\n", 0, "");
                        }
                    }
                    printer.addText(line,0,"center");
                    List<Chut> chuts = Chut.getFromBaseForPrint(mainActivity.order.getOrder(), context);
                    for (Chut chut : chuts) {
                        printer.addText(chut.getText() + "\n", 0, "center");
                    }
                    printer.addBarcode(mainActivity.order.getOrder());
                    printer.addPrintCut();
                    if (hasLines) {
                        mainActivity.addPrinter(printer);
                    }
                }
            }
        }
    }


    /**
     * Routes the bank slip to one device only. The receipt printer is used when kkmprint is
     * "False". The ATOL driver is tried before Obnolor when it is "True". Any other kkmprint value
     * prints nothing.
     */
    public void createSlip() {
         ArrayList<String> slipLines = new ArrayList<>();
         // The transaction is read without a null check; createPayCheck calls this only with
         // set2can, a card sum, printReceipt and no SBP.
         TransactionItem item = mainActivity.transactionItem;
         slipLines.add(mainActivity.BankName + "\n");
         slipLines.add(mainActivity.ClientName + "\n");
         slipLines.add(mainActivity.ClientLegalName + "\n");
         slipLines.add(mainActivity.ClientPhone + "\n");
         slipLines.add(mainActivity.ClientWeb + "\n");
         slipLines.add("Дата и время операции: " + item.getDate() + "\n");
         slipLines.add("Номер терминала: " + item.getTerminalName() + "\n");
         slipLines.add("Номер чека: " + item.getInvoice() +  "\n");
         slipLines.add("Карта: " + item.getCard().getIin() + " " + item.getCard().getPanMasked() +  "\n");
         slipLines.add("Код подтверждения: " + item.getApprovalCode()  +  "\n");
         if (item.getEMVData() != null) {
             slipLines.add("AID: " + item.getEMVData().get("AID")  +  "\n");
             slipLines.add("TSI: " + item.getEMVData().get("TSI") + "\n");
             slipLines.add("TVR: " + item.getEMVData().get("TVR") + "\n");
         }
         slipLines.add("Сумма: " + item.getAmount() + "\n");
         slipLines.add("Комиссия: 0.00\n");
         slipLines.add("Статус: УСПЕШНО\n");
         // The PIN line appears only when no signature was required.
         if (!mainActivity.isRequiresSignature) slipLines.add("Подтверждено вводом PIN\n");
         // The slip goes to the cafe's receipt printer only when that printer has an equipment row.
         Printer pr = new Printer().getFromBase(cafe.getPrinter(), context);
         if (mainActivity.printerPresent && cafe.getKkmprint().equals("False") && pr.getId() != null) {
             pr.clearCommandList();
             pr.setFont(1);
             for (String it : slipLines) {
                 pr.addText(it, 0, "left");
             }
             pr.addPrintCut();
             mainActivity.addPrinter(pr);
         } else if (fptr != null && cafe.getKkmprint().equals("True")){
             // The ATOL path prints each line as part of one non-fiscal document, between open and
             // close.
             fptr.open();
             fptr.beginNonfiscalDocument();
             for (String it : slipLines) {
                 // text and alignment parameters of the ATOL driver
                 fptr.setParam(65536, it);
                 fptr.setParam(65538, 1);
                 fptr.printText();
            }
            fptr.endNonfiscalDocument();
            fptr.close();
         } else if (obnolor != null && cafe.getKkmprint().equals("True")) {
             Obnolor obnolorPrinter = new Obnolor();
             try {
                 obnolorPrinter.startNonFiscal(obnolor);
                 for (String it : slipLines) {
                     obnolorPrinter.addText(obnolor, it);
                 }
                 obnolorPrinter.endNonFiscal(obnolor);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
    }

    /**
     * Prints the card slip, then, when kkmprint is "False" and printReceipt is set, the sale
     * receipt on the cafe printer from the sale record (code 1). The default layout is 64 columns;
     * printers of 42 or less use their own width, with small fonts below 42. Whatever prints,
     * baseOpen is set and the server exchange runs at the end.
     */
    public void createPayCheck() {
        // & between booleans evaluates both sides, with the same result as &&.
        if (mainActivity.set2can && mainActivity.intBeznal > 0 && mainActivity.printReceipt & !mainActivity.isSBP) { createSlip(); };
        if (mainActivity.printerPresent && cafe.getKkmprint().equals("False") && mainActivity.printReceipt) {
            Kassa kassa = new Kassa().getFromBaseByCheck(mainActivity.order.getOrder(), 1, context);
            Printer pr = new Printer().getFromBase(cafe.getPrinter(), context);
            // With no kassa record for this order, or no equipment row for the cafe's receipt
            // printer, nothing prints, but baseOpen and the server send below still run.
            if (kassa.getNum() != null && pr.getId() != null) {
                String razd_str = "----------------------------------------------------------------\n";
                Integer lineWidth = 64;
                String tovar = " Товар                                Цена х Количество = Сумма \n";
                Integer sizeFontOver = 17;
                Integer skidkafont = 16;
                pr.clearCommandList();
                pr.setFont(1);
                if (pr.getWith() <= 42) {
                    sizeFontOver = 1;
                    skidkafont = 1;
                    lineWidth = pr.getWith();
                    if (lineWidth == 42) {
                        razd_str = "------------------------------------------\n";
                        sizeFontOver = 17;
                        skidkafont = 16;
                        tovar = " Товар          Цена х Количество = Сумма \n";
                    } else {
                        razd_str = "--------------------------------\n";
                        tovar = "Товар     Цена х Кол-во = Сумма \n";
                    }
                }
                if (cafe.getBannerChek().length() > 0) pr.addText(cafe.getBannerChek() + "\n", 0, "center");
                pr.addText(cafe.getNamecafe() + "\n", sizeFontOver, "center");
                pr.addText(cafe.getAddress() + "\n", 0, "center");
                pr.addText("заказ: " + mainActivity.order.getOrder() + "\n", sizeFontOver, "right");
                pr.addText("Покупатель: " + klient.getName() + " " + klient.getPhone() + "\n", 0, "left");
                String daty = mainActivity.order.getDate();
                // When the end date is longer than 11 characters, its part after them, the time of
                // a "yyyy-MM-dd HH:mm:ss" value, is appended as a range.
                if (mainActivity.order.getDend().length() > 11) daty = mainActivity.order.getDate() + "-" + mainActivity.order.getDend().substring(11);
                String name = "Кассир " + mainActivity.numerator.getKassirLastName();
                pr.addText(name + pr.probelCheck(name + daty, lineWidth) + daty + "\n", 0, "left");
                name = "Смена #" + mainActivity.order.getSmena().toString();
                String cheka = "Чек #" + kassa.getNum().toString();
                String stoll = " ";
                if (cafe.getUseTable()) stoll = "Стол #" + mainActivity.order.getTable().toString();
                String gosti = " ";
                if (mainActivity.order.getGosti() > 1) gosti = "Гостей #" + mainActivity.order.getGosti().toString();
                // The spacing takes the last third of the padding and puts it between each pair of
                // fields; 12 free spaces give gaps of 4.
                daty = pr.probelCheck(name + cheka + stoll + gosti, lineWidth);
                daty = daty.substring(daty.length() - (daty.length() / 3));
                pr.addText(name + daty + cheka + daty + stoll + daty + gosti + "\n", 0, "center");
                pr.addText(razd_str, 0, "center");
                pr.addText(tovar, 0, "center");
                Integer itogo = 0;
                for (int i = 0; i < mainActivity.basketList.size(); i++) {
                    Basket basket = mainActivity.basketList.get(i);
                    Boolean vesovoy = false;
                    Integer price = basket.getPrice();
                    Integer amount = basket.getAmount();
                    // The line sum is price times amount, divided by portion for weighed lines:
                    // price 15000, amount 250 and portion 100 give 37500, printed "=375.00".
                    Integer summa_price = price * amount;
                    if (basket.getOption().equals("весовой")) {
                        summa_price = summa_price / (basket.getPortion());
                        vesovoy = true;
                    }
                    String sum_order = String.format("=%d.%02d", (summa_price / 100), (summa_price % 100));
                    itogo = itogo + summa_price;
                    String tovarStr = "";
                    if (vesovoy) {
                        tovarStr = basket.getPortion() + basket.getUnit() + "-" + String.format("%d.%02d", (basket.getPrice()) / 100, (basket.getPrice()) % 100) + "x" + basket.getAmount().toString() + basket.getUnit();
                    } else {
                        tovarStr = basket.getPortion().toString() + basket.getUnit() + "-" + String.format("%d.%02d", (basket.getPrice()) / 100, (basket.getPrice()) % 100) + "x" + basket.getAmount().toString();
                    }
                    name = String.valueOf(i + 1) + "." + basket.getName() + " (" +  basket.getOption() + ") ";
                    if (basket.getGtin().length()>1) name = name + "[M]";
                    pr.addText(name + pr.probelCheck(name + tovarStr + sum_order, lineWidth) + tovarStr + sum_order + "\n", 0, "left");
                }
                String sum_order;
                if (kassa.getSumSkidka() > 0) {
                    sum_order = String.format("%d.%02d", kassa.getSumSkidka() / 100, kassa.getSumSkidka() % 100);
                    name = "СКИДКА:" + pr.probelCheck("СКИДКА:" + sum_order, 23) + sum_order;
                    pr.addText(name + "\n", skidkafont, "right");
                }
                // The total comes from the payment record, not from the lines.
                Integer summa = kassa.getSumBeznal() + kassa.getSumNal() + kassa.getSumKredit();
                sum_order = String.format("%d.%02d", (summa / 100), (summa % 100));
                name = "ИТОГ:" + pr.probelCheck("ИТОГ:" + sum_order, 21) + sum_order;
                pr.addText(name + "\n", sizeFontOver, "right");
                pr.addText(razd_str, 0, "center");
                name = "ВНЕСЕНО:\n";
                // Cash handed over is cash plus change, printed in whole units, and it opens the
                // cash drawer.
                Integer vneseno = kassa.getSumNal() + kassa.getSumSdacha();
                if (vneseno > 0) {
                    name = name + "  НАЛИЧНЫМИ: " + String.format("%d.%02d", (vneseno / 100), 0) + "\n";
                    pr.addCashboxOpen();
                }
                if (kassa.getSumBeznal() > 0)
                    name = name + " ЭЛЕКТРОННО: " + String.format("%d.%02d", (kassa.getSumBeznal() / 100), (kassa.getSumBeznal() % 100)) + "\n";
                if (kassa.getSumKredit() > 0)
                    name = name + " КРЕДИТ: " + String.format("%d.%02d", (kassa.getSumKredit() / 100), (kassa.getSumKredit() % 100)) + "\n";
                pr.addText(name, 0, "left");
                if (kassa.getSumSdacha() > 0)
                    pr.addText("СДАЧА:   " + String.format("%d.%02d", (kassa.getSumSdacha() / 100), 0) + "\n", 0, "left");
                pr.addText(razd_str, 0, "center");
                // Card details are printed for set2can card payments not made by SBP, when a
                // transaction is held.
                if (mainActivity.set2can && kassa.getSumBeznal() > 0 && !mainActivity.isSBP) {
                    TransactionItem item = mainActivity.transactionItem;
                    if (item != null) {
                        pr.addText(mainActivity.BankName+ " ", 0, "left");
                        pr.addText(mainActivity.ClientName + " ", 0, "left");
                        pr.addText(mainActivity.ClientLegalName + " ", 0, "left");
                        pr.addText(mainActivity.ClientPhone + " ", 0, "left");
                        pr.addText(mainActivity.ClientWeb + "\n", 0, "left");
                        pr.addText("Дата и время операции: " + item.getDate() + "\n", 0, "left");
                        pr.addText("Номер терминала: " + item.getTerminalName() + " ", 0, "left");
                        pr.addText("Номер чека: " + item.getInvoice() + "\n", 0, "left");
                        pr.addText("Карта: " + item.getCard().getIin() + " " + item.getCard().getPanMasked() + " ", 0, "left");
                        pr.addText("Код подтверждения: " + item.getApprovalCode() + "\n", 0, "left");
                        if (item.getEMVData() != null) {
                            pr.addText("AID: " + item.getEMVData().get("AID") + " ", 0, "left");
                            pr.addText("TSI: " + item.getEMVData().get("TSI") + " ", 0, "left");
                            pr.addText("TVR: " + item.getEMVData().get("TVR") + "\n", 0, "left");
                        }
                        pr.addText("Тип операции: " + item.getOperation() + " ", 0, "left");
                        pr.addText("Сумма: " + item.getAmount() + " ", 0, "left");
                        pr.addText("Комиссия: 0.00\n", 0, "left");
                        pr.addText("Статус: УСПЕШНО\n", 0, "left");
                    }
                }
                // The fiscal block appears only after fiscalisation has stored a time in the
                // record. The QR text takes the digits of that time as t=YYYYMMDDTHHMMSS and adds
                // the sum, storage number, document number and sign.
                if (kassa.getFrtime() != null) {
                    kkm.getFromBase(context);
                    name = "ЗН ККТ: " + kkm.getZnum();
                    String regNum = "РН ККТ: " + kkm.getRegnum();
                    String fnNum = "ФН №" + kkm.getFnnum();
                    String fdNum = "ФД №" + kassa.getFd();
                    String fpNum = "ФП №" + kassa.getFp();
                    String inn = "ИНН: " + cafe.getInn();
                    String fnsSite = "Сайт ФНС: " + kkm.getFnswww();
                    Integer nalog = Integer.valueOf(mainActivity.order.getNalog());
                    String taxSystem = "СНО: УСН";
                    switch (nalog) {
                        case 0:
                            taxSystem = "СНО: ОСН";
                            break;
                        case 1:
                            taxSystem = "СНО: УСН";
                            break;
                        case 2:
                            taxSystem = "СНО: УСН";
                            break;
                        case 3:
                            taxSystem = "СНО: ЕНВД";
                            break;
                        case 4:
                            taxSystem = "СНО: ЕСХН";
                            break;
                        default:
                            taxSystem = "СНО: ПАТЕНТ";
                            break;
                    }
                    pr.addText(cafe.getOooip() + "\n", 0, "left");
                    pr.addText("КАССОВЫЙ ЧЕК" + pr.probelCheck("КАССОВЫЙ ЧЕК ПРИХОД", lineWidth) + "ПРИХОД\n", 0, "left");
                    pr.addText(name + pr.probelCheck(name + inn, lineWidth) + inn + "\n", 0, "left");
                    pr.addText(regNum + pr.probelCheck(regNum + fdNum, lineWidth) + fdNum + "\n", 0, "left");
                    pr.addText(fnNum + pr.probelCheck(fnNum + fpNum, lineWidth) + fpNum + "\n", 0, "left");
                    pr.addText(fnsSite + pr.probelCheck(fnsSite + taxSystem, lineWidth) + taxSystem + "\n", 0, "left");
                    pr.addQRCode("t=" + kassa.getFrtime().substring(0, 4) + kassa.getFrtime().substring(5, 7) +
                            kassa.getFrtime().substring(8, 10) + "T" + kassa.getFrtime().substring(11, 13) +
                            kassa.getFrtime().substring(14, 16) + kassa.getFrtime().substring(17, 19) +
                            "&s=" + String.format("%d.%02d", (summa / 100), (summa % 100)) + "&fn=" + kkm.getFnnum()
                            + "&i=" + kassa.getFd() + "&fp=" + kassa.getFp() + "&n=1");
                    pr.addText(razd_str, 0, "center");
                }
                if (cafe.getFooterChek().length() > 0) pr.addText(cafe.getFooterChek() + "\n", 0, "center");
                pr.addPrintCut();
                mainActivity.addPrinter(pr);
            }
        }
        baseOpen = true;
        mainActivity.sendToServerNow();
    }

    /**
     * Prints the preliminary bill when a printer is present. The width is 48 by default; 42-column
     * printers use shorter rules, and narrower ones small fonts too, while the padding uses 48 or
     * 47 columns at any width. Discount and total come from the activity's sums, since no kassa
     * record exists yet.
     */
    public void printPrechek(){
        if (mainActivity.printerPresent) {
            String formatSumma = "%d.%02d";
            String str;
            Printer prChek = new Printer().getFromBase(cafe.getPrinter(), context);
            prChek.clearCommandList();
            prChek.setFont(0);
            Integer sizeFontOver = 17;
            Integer sizeFontNormal = 16;

            String linia = "------------------------------------------------\n";
            String title = " \u0422\u043e\u0432\u0430\u0440               \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
            if (prChek.getWith() <= 42) {
                if (prChek.getWith() == 42) {
                    linia = "------------------------------------------\n";
                    title = " \u0422\u043e\u0432\u0430\u0440          \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
                } else {
                    sizeFontOver = 1;
                    sizeFontNormal = 1;
                    linia = "--------------------------------\n";
                    title = "\u0422\u043e\u0432\u0430\u0440     \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b-\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
                }
            }

            prChek.addText(cafe.getNamecafe() + "\n", sizeFontOver, "center");
            prChek.addText(linia, 0, "center");
            prChek.addText("предварительный счет\n", sizeFontNormal, "center");
            prChek.addText("Заказ: " + mainActivity.order.getOrder().toString() + "\n", sizeFontOver, "center");
            prChek.addText(klient.getName() + " " + klient.getPhone() + "\n", 0, "center");
            prChek.addText(linia, 0, "center");

            str = "Кассир " + mainActivity.numerator.getKassirLastName() + mainActivity.order.getDate();
            str = "Кассир " + mainActivity.numerator.getKassirLastName() + Printer.probelCheck(str, 48) + mainActivity.order.getDate();
            prChek.addText(str + "\n", 0, "left");
            str = "Смена #" + mainActivity.order.getSmena().toString();
            str = str + Printer.probelCheck(str + mainActivity.order.getDend(),48) + mainActivity.order.getDend();
            prChek.addText(str + "\n", 0, "left");

            String stol = " ";
            if (cafe.getUseTable()) stol = "Стол #" + mainActivity.order.getTable().toString();
            String guests = " ";
            if (mainActivity.order.getGosti() > 1) guests = "Гостей #" + mainActivity.order.getGosti().toString();
            str = "Счет" + stol + guests;
            str = Printer.probelCheck(str, 47);
            // The padding is halved and its second half is placed between the fields; 10 free
            // spaces give gaps of 5.
            Integer i = str.length() / 2;
            String probel = str.substring(i);
            str = "Счет" + probel + stol + probel + guests;
            prChek.addText(str + "\n", 0, "center");
            prChek.addText(linia, 0, "center");

            prChek.addText(title, 0, "center");
            prChek.addText(linia, 0, "center");

            String formatSummaTovar = "=%d.%02d";
            int l = 0;
            String sum;
            while (l < mainActivity.basketList.size()) {
                Basket tovar = mainActivity.basketList.get(l);
                l++;
                str = String.valueOf(l) + ".";
                str = str + tovar.getName() + "\n";
                prChek.addText(str, 0, "left");
                str = " ";
                // The line sum is in hundredths as in createPayCheck, divided by portion for
                // weighed lines.
                Integer summaTovara = tovar.getPrice() * tovar.getAmount();
                Boolean vesTovar = false;
                if (tovar.getOption().equals("весовой")) {
                    vesTovar = true;
                    summaTovara = summaTovara / tovar.getPortion();
                }

                sum = String.format(formatSummaTovar, summaTovara / 100, summaTovara % 100);
                if (vesTovar) {
                    str = " (" + tovar.getOption() + ") " + tovar.getPortion() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + " x " + tovar.getAmount().toString() + tovar.getUnit();
                } else
                    str = " (" + tovar.getOption() + ") " + tovar.getPortion().toString() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + " x " + tovar.getAmount().toString();

                str = str + Printer.probelCheck(str + sum, 48) + sum;
                prChek.addText(str + "\n", 0, "right");
            }
            prChek.addText(linia, 0, "center");

            // sumSkidka and sumCheck are in thousandths, rounded to hundredths: 123456 / 10 =
            // 12345.6 rounds to 12346, so it prints "123.46".
            double summaD = mainActivity.sumSkidka;
            Integer summaKop = (int) Math.round(summaD / 10.0);
            sum = String.format(formatSumma, summaKop / 100, summaKop % 100);
            str = "СКИДКА:"+Printer.probelCheck("СКИДКА:" + sum, 23)+ sum;
            prChek.addText(str + "\n", sizeFontNormal, "right");

            summaD = mainActivity.sumCheck;
            summaKop = (int) Math.round(summaD / 10.0);
            sum = String.format(formatSumma, summaKop / 100, summaKop % 100);
            str = "ИТОГ:" + Printer.probelCheck("ИТОГ:" + sum, 21) + sum;
            prChek.addText(str + "\n", sizeFontOver, "right");
            prChek.addText(linia, 0, "center");

            prChek.addBarcode(mainActivity.order.getOrder());
            prChek.addPrintCut();
            mainActivity.addPrinter(prChek);
        }
    }
    public void createBackCheck(){
        // The receipt is built only when a printer is present, the cafe's kkmprint is the string
        // "False", printReceipt is set and the cafe's receipt printer has an equipment row. The
        // server send below runs in every case.
        Printer prChek = new Printer().getFromBase(cafe.getPrinter(), context);
        if (mainActivity.printerPresent && cafe.getKkmprint().equals("False") && mainActivity.printReceipt && prChek.getId() != null) {   // надо распечатать чек
            ArrayList<Basket> products = mainActivity.order.getProducts();
            Klient klientLoc = new Klient().getFromBaseByKid(mainActivity.order.getKlient(),context);
            Integer lineWidth = 64;
            Integer sizeFontOver = 17;

            prChek.clearCommandList();
            prChek.setFont(1);
            String linia =  "----------------------------------------------------------------\n";
            String title = " \u0422\u043e\u0432\u0430\u0440                                \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
            if (prChek.getWith() <= 42) {
                lineWidth = prChek.getWith();
                if (prChek.getWith() == 42) {
                    linia =  "------------------------------------------\n";
                    title = " \u0422\u043e\u0432\u0430\u0440          \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
                } else {
                    sizeFontOver = 1;
                    linia =  "--------------------------------\n";
                    title = "\u0422\u043e\u0432\u0430\u0440     \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b-\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
                }
            }

            if (cafe.getBannerChek().length()>0) prChek.addText(cafe.getBannerChek()+"\n", 0, "center");
            prChek.addText(cafe.getNamecafe() + "\n", sizeFontOver , "center");
            prChek.addText(cafe.getAddress() + "\n", 0 , "center");

            prChek.addText("возврат: "+ mainActivity.order.getOrder()+"\n", sizeFontOver , "right");
            prChek.addText("Покупатель: "+ klientLoc.getName()+" "+klientLoc.getPhone()+"\n", 0 , "left");
            String str = mainActivity.order.getDate();
            // The time part after the first 11 characters of the end date is appended to the date.
            str = str + "-" + mainActivity.order.getDend().substring(11);
            String fkas = "Кассир "+mainActivity.numerator.getKassirLastName();
            str = fkas + Printer.probelCheck(fkas + str, lineWidth) + str;
            prChek.addText(str + "\n", 0 , "left");
            String stol = "";
            String guest = "";
            String smen = "Смена #"+mainActivity.order.getSmena().toString();
            String num = "Чек #" + kassa.getNum().toString();
            stol = "  Стол #" + mainActivity.order.getTable().toString();
            guest = "  Гостей #" + mainActivity.order.getGosti();
            // The spacing uses the last third of the padding between each pair of fields, as in
            // createPayCheck.
            str = Printer.probelCheck(smen + num + stol + guest, lineWidth);
            Integer i = str.length() - str.length() / 3;
            String probel = str.substring(i);
            str = smen + probel + num + probel + stol + probel + guest;
            prChek.addText(str + "\n", 0, "center");
            prChek.addText(linia, 0 , "center");
            prChek.addText(title, 0 , "center");

            Integer summaCheck = 0;
            Integer summaTovara;
            String formatSummaTovar = "=%d.%02d";
            String formatSumma = "%d.%02d";
            String sum;
            String cena;
            int l = 0;
            while (l < products.size()) {
                Basket tovar = products.get(l);
                summaTovara = tovar.getPrice() * tovar.getAmount();
                Boolean vesTovar = false;
                if (tovar.getOption().equals("весовой")) {
                    vesTovar = true;
                    summaTovara = summaTovara / tovar.getPortion();
                }
                sum = String.format(formatSummaTovar, summaTovara / 100, summaTovara % 100);
                summaCheck += summaTovara;
                if (vesTovar) {
                    cena = tovar.getPortion() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + "x" + tovar.getAmount().toString() + tovar.getUnit();
                } else
                    cena = tovar.getPortion().toString() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + "x" + tovar.getAmount().toString();
                l++;
                str = String.valueOf(l) + ".";
                str = str + tovar.getName() + " (" + tovar.getOption() + ") ";
                if (tovar.getGtin().length() > 1) str = str + "[M]";
                // a line longer than the paper width is padded to fill two lines
                if ((str + cena + sum).length() > lineWidth) {
                    str = str + Printer.probelCheck(str + cena + sum, lineWidth * 2);
                } else if ((str + cena + sum).length() < lineWidth) {
                    str = str + Printer.probelCheck(str + cena + sum, lineWidth);
                } else str = str + "";
                str = str + cena + sum;
                prChek.addText(str + "\n", 0, "left");
            }

            // The total is cash plus card from the return record; credit is listed below but not
            // added here.
            sum = String.format(formatSumma, (kassa.getSumBeznal() + kassa.getSumNal()) / 100, (kassa.getSumBeznal() + kassa.getSumNal()) % 100);
            str = "ИТОГ:" + Printer.probelCheck("ИТОГ:" + sum, 21) + sum;
            prChek.addText(str + "\n", sizeFontOver, "right");
            prChek.addText(linia, 0 , "center");

            str = "ВЫДАНО:";
            if (kassa.getSumNal() > 0) {
                // Unlike the sale receipt, cash is printed with its hundredths, and the drawer
                // opens for the payout.
                str = str + "  НАЛИЧНЫМИ: " + String.format("%d.%02d", kassa.getSumNal() / 100, kassa.getSumNal() % 100);
                prChek.addCashboxOpen();
            }
            if (kassa.getSumBeznal() > 0)
                str = str + " ЭЛЕКТРОННО: " + String.format("%d.%02d", kassa.getSumBeznal() / 100, kassa.getSumBeznal() % 100);
            if (kassa.getSumKredit() > 0)
                str = str + " КРЕДИТ: " + String.format("%d.%02d", kassa.getSumKredit() / 100, kassa.getSumKredit() % 100);

            prChek.addText(str + "\n", 0 , "left");
            prChek.addText(linia, 0 , "center");

            if (mainActivity.set2can && kassa.getSumBeznal() > 0 && !mainActivity.isSBP) {
                TransactionItem result = mainActivity.transactionItem;
                prChek.addText(mainActivity.BankName + " ", 0 , "left");
                prChek.addText(mainActivity.ClientName + " ", 0 , "left");
                prChek.addText(mainActivity.ClientLegalName + " ", 0 , "left");
                prChek.addText(mainActivity.ClientPhone + " ", 0 , "left");
                prChek.addText(mainActivity.ClientWeb + "\n", 0 , "left");
                prChek.addText("Дата и время операции: " + result.getDate() + "\n", 0 , "left");
                prChek.addText("Номер терминала: " + result.getTerminalName() + " ", 0 , "left");
                prChek.addText("Номер чека: " + result.getInvoice() + "\n", 0 , "left");
                prChek.addText("Карта: " + result.getCard().getIin() + " " + result.getCard().getPanMasked() + " ", 0 , "left");
                prChek.addText("Код подтверждения: " + result.getApprovalCode() + "\n", 0 , "left");
                if (result.getEMVData() != null) {
                    prChek.addText("AID: " + result.getEMVData().get("AID") + " ", 0 , "left");
                    prChek.addText("TSI: " + result.getEMVData().get("TSI") + " ", 0 , "left");
                    prChek.addText("TVR: " + result.getEMVData().get("TVR") + "\n", 0 , "left");
                }
                prChek.addText("Тип операции: " + result.getOperation() + " ", 0 , "left");
                prChek.addText("Сумма: " + result.getAmount() + " ", 0 , "left");
                prChek.addText("Комиссия: 0.00\n", 0 , "left");
                prChek.addText("Статус: УСПЕШНО\n", 0 , "left");
            }

            // The fiscal block needs the fiscal time that cashBack stores; the QR uses the total
            // string printed above.
            if (kassa.getFrtime()!=null){       //печать данных фискализации кассы
                kkm.getFromBase(context);
                String fname = "ФН №";
                String fnumm = "РН ККТ: ";
                String finn = "ИНН: ";
                String fwww = "Сайт ФНС: ";
                String fzn = "ЗН ККТ: ";
                String fz = "ФД №";
                String fp = "ФП №";
                String snot = "СНО: ";
                fname = fname+kkm.getFnnum();
                fnumm = fnumm + kkm.getRegnum();
                fz = fz + kassa.getFd();
                fp = fp + kassa.getFp();
                finn = finn + cafe.getInn();
                fwww = fwww+kkm.getFnswww();
                fzn = fzn + kkm.getZnum();
                Integer tax = Integer.valueOf(mainActivity.order.getNalog());
                switch (tax) {
                    case 0: snot = snot+"ОСН"; break;
                    case 1: snot = snot+"УСН"; break;
                    case 2: snot = snot+"УСН";; break;
                    case 3: snot = snot+"ЕНВД"; break;
                    case 4: snot = snot+"ЕСХН"; break;
                    default: snot = snot+"ПАТЕНТ"; break;
                }
                prChek.addText(cafe.getOooip() +  "\n",0,"left");
                String s1 = "КАССОВЫЙ ЧЕК"; String s2 = "ВОЗВРАТ ПРИХОДА";String sSpace = Printer.probelCheck(s1 + " " + s2,lineWidth);
                prChek.addText(s1 + sSpace + s2 + "\n",0,"left");
                prChek.addText(fzn + Printer.probelCheck(fzn + finn,lineWidth) + finn + "\n",0,"left");
                prChek.addText(fnumm + Printer.probelCheck(fnumm + fz ,lineWidth) + fz + "\n",0,"left");
                prChek.addText(fname + Printer.probelCheck(fname + fp,lineWidth)  + fp + "\n",0,"left");
                prChek.addText(fwww + Printer.probelCheck(fwww + snot,lineWidth)  + snot + "\n",0,"left");
                String qr = "t="+kassa.getFrtime().substring(0,4)+kassa.getFrtime().substring(5,7)+kassa.getFrtime().substring(8,10)+
                        "T"+kassa.getFrtime().substring(11,13)+kassa.getFrtime().substring(14,16)+
                        kassa.getFrtime().substring(17,19)+"&s="+sum+"&fn="+kkm.getFnnum()+"&i="+
                        kassa.getFd()+"&fp="+kassa.getFp()+"&n=1";
                prChek.addQRCode(qr);
                prChek.addText(linia , 0 , "center");

            }
            if (cafe.getFooterChek().length()>0) prChek.addText(cafe.getFooterChek()+"\n",0,"center");
            prChek.addPrintCut();
            mainActivity.addPrinter(prChek);
        }
        mainActivity.sendToServerNow();
    }
    /**
     * Saves the open order, the numerator and the shift when the screen stops, so changes that no
     * tap has saved yet are kept.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mainActivity.orderIsOpen()) {
            if (mainActivity.order.getOrder() != null) {
                mainActivity.order.saveToBase(context);
            }
            mainActivity.numerator.saveToBase(context);
            mainActivity.smena.saveToBase(context);
        }
    }
    /**
     * The host must implement OnFragmentInteractionListener; any other host fails at attach with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " должен реализовывать интерфейс OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * Forwards a command to the host; commands sent while detached are dropped.
     */
    public void   onButtonPressed(String command){
        if (mListener != null) {
            mListener.onFragmentInteraction(command);
        }
    }
}
