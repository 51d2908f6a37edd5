package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import java.util.ArrayList;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Basket screen. It shows the lines of the open order, extra charges and the total, and sets up
 * the buttons from the order's state and pay values. Other screens are requested through the
 * listener by text commands.
 */
public class BasketFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public MainActivity mainActivity;
    private Cafe cafe;
    private Personal waiter;
    private ArrayList<Sklad> sklads;
    private ArrayList<OpenOrder> openOrders;
    private IFptr fptr;
    private ObnolorFiscalPrinter obnolor;
    private Context context;

    private Kkm kkm;
    private Kassa kassa;

    public Klient klient;
    public Order backOrder;
    private Basket basket;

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

    private int numBasket;
    private String[] dataArray;

    private Integer numGuest;
    public Boolean baseOpen;

    private Integer timeCook;

    private Integer kkmSend;
    public Integer payNal;
    public Integer payBeznal;
    public Integer payKredit;
    public Integer inCashSumm;
    public String transactionID;
    public String klientPhone;

    private int numIndexSelect;
    /**
     * Holds row positions in mainActivity.basketList, not item ids. Rows are rebuilt on every view
     * creation, so these positions only match the rows currently drawn.
     */
    private ArrayList<Integer> selectBasket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException. The
        // application context is kept so that database calls do not hold the activity.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        openOrders = OpenOrder.getFromBase(context);

        klient = new Klient();
        kassa = new Kassa();
        kkm = new Kkm();

        // Cleared here so the footer never shows a total left from another order before
        // calculateItogo fills it again.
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

        // The shift state is refreshed before the stored open basket number is trusted. An order
        // is restored only while the shift is open and a number is stored.
        mainActivity.checkOpenSmena();
        if (mainActivity.smenaOpen) {
            if (mainActivity.numerator.getNumBasOpen().length() > 0) {
                mainActivity.order.getFromBase(mainActivity.numerator.getNumBasOpen(), context);
                if(mainActivity.order.getKlient() != null) {
                    mainActivity.basketList = mainActivity.order.getProducts();
                    klient = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
                    // Restored orders become editable only while state is below 4 and pay is 0.
                    // This line never sets edit to false.
                    if(mainActivity.order.getState() < 4 && mainActivity.order.getPay() == 0) {
                        mainActivity.edit = true;
                    }
                }
            }
        }

        sklads = Sklad.getFromBaseList(context);

        cafe = mainActivity.cafeInfo;
        // A ctype of "0" or "1" sets isCafe. Separately, "9" selects the shop variants of the
        // operations menu.
        if(cafe.getCtype().equals("0") || cafe.getCtype().equals("1")) {
            isCafe = true;
        }
        waiter = new Personal();
        baseOpen = true;
        numIndexSelect = -1;
        selectBasket = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation so the cooking time is recomputed only from the lines drawn
        // in this pass.
        timeCook = 0;
        view = inflater.inflate(R.layout.fragment_basket, container, false);
        ltInflater = this.getLayoutInflater();

        linBasket = (LinearLayout) view.findViewById(R.id.linBasket);
        linFooter = (LinearLayout) view.findViewById(R.id.linBasketFooter);
        btNewCheck = (ImageButton) view.findViewById(R.id.btNewCheck);
        btOpenOrder = (ImageButton) view.findViewById(R.id.btOpenOrder);
        btOrderInet = (ImageButton) view.findViewById(R.id.btInetOrder);
        btKatalog = (ImageButton) view.findViewById(R.id.btKatalog);
        btKlient = (ImageButton) view.findViewById(R.id.btKlient);
        btSkidka = (ImageButton) view.findViewById(R.id.btSkidka);
        btKomment = (ImageButton) view.findViewById(R.id.btKomment);
        btOperation = (ImageButton) view.findViewById(R.id.btOperation);

        btPay = (Button) view.findViewById(R.id.btPayment);
        btPrecheck = (Button) view.findViewById(R.id.btPrechek);
        btCook = (Button) view.findViewById(R.id.btCook);
        btReturn = (Button) view.findViewById(R.id.btReturn);

        btNewCheck.setOnClickListener((v) -> {mainActivity.newCheck();});

        tvChekNum = (TextView) view.findViewById(R.id.tvNumOrder);
        tvKlientOrder = (TextView) view.findViewById(R.id.tvCheckKlient);
        tvKlientPhone = (TextView) view.findViewById(R.id.tvCheckKlientPhone);

        // Список открытых заказов
        btOpenOrder.setOnClickListener((v) -> {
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
            mainActivity.basketList = mainActivity.order.getProducts();
            tvChekNum.setText("Заказ: " + mainActivity.order.getOrder());
            klient = new Klient().getFromBaseByKid(mainActivity.order.getKlient(), context);
            tvKlientOrder.setText(klient.getName());
            // The name is always shown. The phone is shown only when it is longer than two
            // characters.
            if(klient.getPhone().length() > 2) {
                tvKlientPhone.setText(klient.getPhone());
                tvKlientOrder.setText(klient.getName());
            }
            mainActivity.calculateItogo();


            // Заполняем корзину товарами
            if (mainActivity.basketList.size() > 0) {
                for (int i = 0; i < mainActivity.basketList.size(); i++) {
                    // Copied into final locals so each row's click listeners keep their own row
                    // and position.
                    final int idx = i;
                    final Basket item = mainActivity.basketList.get(i);
                    final View linItem = inflater.inflate(R.layout.basket_item, linBasket, false);

                    TextView bsName = (TextView) linItem.findViewById(R.id.bsProductName);
                    // The guest prefix (getBlindex) is shown only when more than one guest is set.
                    if(numGuest > 1) {
                        bsName.setText(item.getBlindex() + ". " + item.getName());
                    } else {
                        bsName.setText(item.getName());
                    }
                    TextView bsOpt = (TextView) linItem.findViewById(R.id.bsOption);
                    bsOpt.setText(item.getOption());
                    TextView bsSumma = (TextView) linItem.findViewById(R.id.bsSumma);
                    // Sums are integers in thousandths of the currency unit. The remainder is
                    // rounded to hundredths. Example: 12345 gives 12 whole and round(345 / 10.0) =
                    // 35, so "12.35".
                    double kop = (double) item.getSumma() % 1000;
                    long kp = Math.round(kop / 10.0);
                    bsSumma.setText(String.format("%d.%02d", item.getSumma()/1000, kp));

                    Integer tCook = item.getTimeCook();
                    if(tCook > timeCook) {
                        timeCook = tCook;
                    }

                    StatusBasket statusBasket = new StatusBasket();
                    statusBasket.setMainActivity(mainActivity);
                    statusBasket.setStatus(item.getStatus());

                    Button bsCol = (Button) linItem.findViewById(R.id.bsCol);
                    bsCol.setBackgroundColor(statusBasket.getColor());
                    // Passing false keeps the quantity and unit text from being upper-cased.
                    final Boolean isChange = false;
                    Boolean setAmount = isChange;
                    bsCol.setAllCaps(setAmount);
                    // Weighed items show the amount and unit. Portion items show the portion size
                    // with its unit, times the count.
                    if(item.getVes()) {
                        bsCol.setText(item.getAmount().toString() + item.getUnit());
                    } else {
                        bsCol.setText(item.getPortion().toString() + item.getUnit() + " x " + item.getAmount().toString());
                    }
                    bsCol.setOnClickListener((v) -> {
                        // The quantity can be edited only while state is below 3 or equals 7, and
                        // only while baseOpen is set. The row and its position are stored for the
                        // "open amount basket" handler.
                        if (mainActivity.order.getState() < 3 || mainActivity.order.getState() == 7){
                            if(baseOpen) {
                                basket = item;
                                numBasket = idx;
                                onButtonPressed("open amount basket");
                            }
                        }
                    });

                    bsName.setOnClickListener((v) -> {
                        if(selectBasket.contains(idx)) {
                            // Removed by position through indexOf because idx is an int.
                            // selectBasket.remove(idx) would remove by position, not by value, and
                            // drop the wrong entry.
                            selectBasket.remove(selectBasket.indexOf(idx));
                            bsName.setBackgroundColor(getResources().getColor(R.color.menuBack));
                            // numIndexSelect is cleared only when nothing is selected any more.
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
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = (TextView) liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = (TextView) liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Обслуживание");
                    double kop = (double) mainActivity.sumService % 1000;
                    long kp = Math.round(kop / 10.0);
                    markSumm.setText(String.format("%d.%02d", mainActivity.sumService/1000, kp));
                    linBasket.addView(liService);
                }
                if(mainActivity.sumDelivery > 0) {
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = (TextView) liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = (TextView) liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Доставка");
                    double kop = (double) mainActivity.sumDelivery % 1000;
                    long kp = Math.round(kop / 10.0);
                    markSumm.setText(String.format("%d.%02d", mainActivity.sumDelivery/1000, kp));
                    linBasket.addView(liService);
                }
                if(mainActivity.sumTimer > 0) {
                    View liService = inflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView markName = (TextView) liService.findViewById(R.id.tvMarkupName);
                    TextView markSumm = (TextView) liService.findViewById(R.id.tvMarkupSumma);
                    markName.setText("Оплата времени");
                    double kop = (double) mainActivity.sumTimer % 1000;
                    long kp = Math.round(kop / 10.0);
                    markSumm.setText(String.format("%d.%02d", mainActivity.sumTimer/1000, kp));
                    linBasket.addView(liService);
                }
            }



            // Добавляем подвал с итоговой суммой
            final View linBasketFooter = inflater.inflate(R.layout.basket_footer, linFooter, false);
            TextView basketItogo = (TextView) linBasketFooter.findViewById(R.id.tvItogo);
            // Editable orders get the credit or normal colour. Locked orders get the return colour
            // when state is 7, otherwise the closed colour.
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

            mainActivity.order.setTime(timeCook);

            // Отправка заказа на монитор покупателя
            if(mainActivity.setMonitorBuyer) {
                mainActivity.addToByerMonitor(mainActivity.order);
            }

        }

        checkOpenOrders();

        return view;
    }

    private void setButtonsClick() {
        // Кнопка открытия окна ввода клиента
        btKlient.setOnClickListener((v) -> {
            // A locked order cannot take a client, so a new check is started before the client
            // screen opens.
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
                    // Client id 1 blocks choosing a discount and shows the open-client alert
                    // instead.
                    if (mainActivity.order.getKlient()== 1) {
                        showAlertOpenKlient();
                    } else {
                        // Список скидок
                        ArrayList<Skidka> skidkaList = Skidka.getFromBaseList(context);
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
                                        mainActivity.order.setSkidka(skidkaSelected.getId());
                                        mainActivity.order.setNominal(skidkaSelected.getNominal());
                                        mainActivity.calculateItogo();
                                        mainActivity.order.setChanged(true);
                                        reloadView();
                                        mainActivity.setNumbBasBuffer();
                                    }
                                });
                        // The list has no buttons and cannot be cancelled. The dialog closes only
                        // when a discount is picked.
                        builder.setCancelable(false);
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
            if(mainActivity.orderIsOpen()) {
                if(mainActivity.edit) {
                    // A selected line takes priority over the order-level menus. Internet orders
                    // (getInet not 0) and shops (ctype "9") each get their own menu.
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
                    // A locked order that is paid needs the admin password. An unpaid return
                    // (state 7) opens the return menu. An unpaid order with state below 6 needs
                    // the password. An unpaid order in state 6 does nothing.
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
            if(mainActivity.orderIsOpen() && baseOpen) {
                // Below state 6 the button prints a pre-check. From state 6 on, it creates the
                // payment check.
                if (mainActivity.order.getState() < 6) {
                    printPrechek();
                } else {
                    createPayCheck();
                }
            }
        });

        // Кнопка статуса заказа на кухне
        btCook.setOnClickListener((v) -> {
            mainActivity.order.setChanged(true);
            if(mainActivity.orderIsOpen() && baseOpen) {
                // State 3 moves to 4. From state 4, a paid order (pay 2) moves to 5 for delivery
                // or to 6 otherwise. An unpaid order moves to 5. The monitors are updated after
                // each change.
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
                        // The stored open basket number is cleared and saved so that onCreate does
                        // not restore this finished order on the next start.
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
                // A paid order in state 6 starts a return. In state 7 an unpaid order only shows
                // an alert. A paid order first loads its kassa record with code 4, which both
                // branches below then use.
                if (mainActivity.order.getPay() == 2 && mainActivity.order.getState() == 6) {
                    // возврат

                    makeReturn();
                } else if (mainActivity.order.getState() == 7) {
                    if (mainActivity.order.getPay() == 0) {
                        showBackAlert();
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
            if (mainActivity.order.getPay() > 0) {
                // Заказ принят на оплату
                btKlient.setVisibility(View.GONE);
                btKomment.setVisibility(View.GONE);
                btSkidka.setVisibility(View.GONE);
                btOperation.setVisibility(View.GONE);
                if (mainActivity.order.getState() == 6) {
                    btPay.setVisibility(View.GONE);
                    btReturn.setVisibility(View.GONE);

                }
                if (mainActivity.order.getState() == 7) {
                    // возврат
                    btPay.setVisibility(View.GONE);
                    btOperation.setVisibility(View.VISIBLE);
                    if (mainActivity.order.getPay() == 2) {
                        btReturn.setVisibility(View.GONE);
                    } else {
                        btReturn.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (mainActivity.openOrdersTip.equals("back")) {
                        // Orders opened from the "back" list keep the return button visible even
                        // when they are not in state 7.
                        btReturn.setVisibility(View.VISIBLE);
                    } else {
                        if (mainActivity.order.getPay() == 2) {
                            btPay.setVisibility(View.GONE);
                        }
                    }
                    // заказ оплачен
                }
            } else {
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
                btOperation.setVisibility(View.VISIBLE);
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
     * The host receives a text command naming the screen or action to open.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String txt);
    }
}
