package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Iterator;

public class BasketFragment extends Fragment {
    private View view;
    public MainActivity mainActivity;
    private Context context;
    public String klientPhone;
    public Klient klient;
    private ImageButton btOpenOrder, btOrderInet;
    private TextView tvKlientOrder, tvKlientPhone, tvChekNum;
    LinearLayout linBasket, linFooter;
    private LayoutInflater ltInflater;
    private int numBasket, numIndexSelect;
    private Basket basket;
    public Order backOrder;
    public Boolean baseOpen;
    public String transactionID;
    public Integer payNal, payBeznal, payKredit;
    private Integer timeCook, numGuest;
    private String[] dataArray;
    private ArrayList<Integer> selectBasket;


    public void menuOperationClose(){
        if (mainActivity.orderIsOpen() && baseOpen){
            dataArray = new String[]{"Корректировка", "Назад"};
            AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
            ad.setTitle("Операции")
                    .setIcon(R.drawable.layers)
                    .setItems(dataArray, (dialog, which) -> {
                        // Only the first item acts. Both items end with reloadView, so the first
                        // refreshes twice.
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
                            // Clearing the open basket number makes the following reloadView reset
                            // mainActivity.order to a new empty Order.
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

    public void changeAmount(String sAmo){
        // sAmo must not be null. "0" or an empty string means delete the line.
        if (sAmo.equals("0") || sAmo.length()==0){
            // Lines without a GTIN are removed at once. Marked lines go through the delete-mark
            // dialog with their position and state passed via mainActivity.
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
                // Throws NumberFormatException if sAmo is not a whole number.
                Integer iAmo = Integer.valueOf(sAmo);
                // In state 7, the state makeReturn gives a return, the amount can only stay the
                // same or go down. A larger value is ignored, but the line is still saved.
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
                // Amounts of marked goods cannot be changed here.
                Toast.makeText(context, "Маркированный товар", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void calcReturnSumm(){
        // Return orders are numbered "в" plus the original number (see makeReturn), so dropping
        // the first character yields the original order to read payments from.
        String numOrdOrder = mainActivity.order.getOrder().substring(1);
        backOrder = new Order().getFromBase(numOrdOrder, context);
        Kassa kas = new Kassa().getFromBaseByCheck(backOrder.getOrder(), 1, context);
        payNal = kas.getSumNal();
        payBeznal = kas.getSumBeznal();
        payKredit = kas.getSumKredit();
        // For cashless payments a comment containing "СБП" flags an SBP payment. Otherwise the
        // card transaction id is kept only when set2can is on.
        if (payBeznal >0){
            if (kas.getComment().contains("СБП")) mainActivity.isSBP = true;
            else if (mainActivity.set2can) transactionID = kas.getTransactionID();
        }
        klientPhone = klient.getPhone();
    }

    public void makeReturn(){
        backOrder = new Order().getFromBase(mainActivity.order.getOrder(), context);
        // The "в" prefix marks the copy as a return and is what calcReturnSumm strips to find the
        // source order.
        backOrder.setOrder("в"+backOrder.getOrder());
        backOrder.setSmena(mainActivity.numerator.getSmena());
        backOrder.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        backOrder.setDead(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        backOrder.setState(7);
        backOrder.setPay(0);
        backOrder.setWaiter(mainActivity.numerator.getKassirId());
        ArrayList<Basket> list = backOrder.getProducts();
        // Every line is re-tagged with the new return number so the copied products belong to the
        // return, not the source order.
        for (Basket bs: list) bs.setOrdid(backOrder.getOrder());
        backOrder.setProducts(list);
        backOrder.setChanged(true);
        backOrder.saveToBase(context);
        // Recording the return as the open basket keeps reloadView from replacing
        // mainActivity.order with an empty Order.
        mainActivity.numerator.setNumBasOpen(backOrder.getOrder());
        mainActivity.numerator.saveToBase(context);
        mainActivity.order = backOrder;
        mainActivity.order.setChanged(true);
        mainActivity.order.saveToBase(context);
        reloadView();
    }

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

    public void changeGosti(){
        if (mainActivity.orderIsOpen()) {
            dataArray = new String[]{" 1 - * ", " 2 - * * ", " 3 - * * * ", " 4 - * * * * ",
                    " 5 - * * * * * ", " 6 - * * * * * * ", " 7 - * * * * * * * ",
                    " 8 - * * * * * * * * ", " 9 - * * * * * * * * * ", "10 - * * * * * * * * * * "};
            AlertDialog.Builder ad = new AlertDialog.Builder(mainActivity);
            ad.setTitle("Количество гостей")
                    .setIcon(R.drawable.users)
                    .setItems(dataArray, (dialog, which) -> {
                        // which is zero-based, so the stored guest count runs from 1 to 10.
                        mainActivity.order.setGosti(which + 1);
                        mainActivity.order.saveToBase(context);
                        reloadView();
                    });
            ad.setCancelable(false);
            ad.create();
            ad.show();
        } else showAlertOpenOrder();
    }

    public void reloadView(){
        // An empty open-basket number means no order is current, so the order and the total string
        // are reset before drawing.
        if (mainActivity.numerator.getNumBasOpen().length()==0){
            mainActivity.order = new Order();
            mainActivity.StringSumItogo = "";
        }
        // Selection, positions and the cook-time maximum refer to the list being rebuilt, so they
        // are cleared before any item is drawn.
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
                    // Sums are held in thousandths. The integer part is summa/1000 and the two
                    // decimals are the remainder rounded to hundredths, e.g. 12345 gives 12 and
                    // round(34.5)=35, shown as "12.35".
                    double dpr = (basketItem.getSumma() % 1000)/10d;
                    Long dpr2 = Math.round(dpr);
                    String stg = String.format("%d.%02d", basketItem.getSumma()/1000, dpr2);
                    bsSumma.setText(stg);
                    Integer ti = basketItem.getTimeCook();
                    // timeCook ends as the largest item cook time and is written to the order
                    // after the list is built.
                    if (ti > timeCook) timeCook = ti;
                    StatusBasket ss = new StatusBasket();
                    ss.setMainActivity(mainActivity);
                    ss.setStatus(basketItem.getStatus());
                    Button bsColButton = view.findViewById(R.id.bsCol);
                    bsColButton.setBackgroundColor(ss.getColor());
                    bsColButton.setAllCaps(false);
                    if (basketItem.getVes()){
                        bsColButton.setText(basketItem.getAmount().toString()+ basketItem.getUnit());
                    } else {
                        String mes = basketItem.getPortion().toString()+basketItem.getUnit()+" x "+
                                basketItem.getAmount().toString();
                        bsColButton.setText(mes);
                    }
                    // The listeners need an effectively final copy of the loop index; numBasket
                    // stores this position in basketList for changeAmount.
                    int finalI = i;
                    bsColButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Amount editing opens only for orders in state below 3 or in state 7,
                            // and only when baseOpen is true.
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
                                // Removes by position found with indexOf, because remove(finalI)
                                // with an int would pick the remove(int index) overload and drop
                                // the wrong element.
                                selectBasket.remove(selectBasket.indexOf(finalI));
                                bsProductName.setBackgroundColor(getResources().getColor(R.color.menuBack));
                                // numIndexSelect returns to -1 only when the selection becomes
                                // empty; otherwise it keeps the bindex of the last added item.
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
                    // Same thousandths-to-two-decimals formatting as the basket lines, e.g. 5250
                    // gives "5.25".
                    double dpr = (mainActivity.sumService % 1000) / 10d;
                    Integer dpr2 = (int) Math.round(dpr);
                    String stg = String.format("%d.%02d", mainActivity.sumService / 1000, dpr2);
                    tvMarkupSumma.setText(stg);
                    linBasket.addView(view);
                }
                if (mainActivity.sumDelivery > 0) {
                    View view = ltInflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView tvMarkupName = view.findViewById(R.id.tvMarkupName);
                    TextView tvMarkupSumma = view.findViewById(R.id.tvMarkupSumma);
                    tvMarkupName.setText("Доставка");
                    double dpr = (mainActivity.sumDelivery % 1000) / 10d;
                    Integer dpr2 = (int) Math.round(dpr);
                    String stg = String.format("%d.%02d", mainActivity.sumDelivery / 1000, dpr2);
                    tvMarkupSumma.setText(stg);
                    linBasket.addView(view);
                }
                if (mainActivity.sumTimer > 0) {
                    View view = ltInflater.inflate(R.layout.markup_item, linBasket, false);
                    TextView tvMarkupName = view.findViewById(R.id.tvMarkupName);
                    TextView tvMarkupSumma = view.findViewById(R.id.tvMarkupSumma);
                    tvMarkupName.setText("Оплата времени");
                    double dpr = (mainActivity.sumTimer % 1000) / 10d;
                    Integer dpr2 = (int) Math.round(dpr);
                    String stg = String.format("%d.%02d", mainActivity.sumTimer / 1000, dpr2);
                    tvMarkupSumma.setText(stg);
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

    public void openSelectedOrder(){
        mainActivity.order.getFromBase(mainActivity.numerator.getNumBasOpen(), context);
        reloadView();
    }

    public void checkOpenOrders(){
        Boolean isOrderRed = false, isOrderInet = false, changeStatus = false;
        Integer numOrd = 0, numInet = 0;
        OpenOrder openOrder;
        ArrayList<OpenOrder> openOrders = OpenOrder.getFromBase(context);
        for (Iterator<OpenOrder> iter = openOrders.iterator(); iter.hasNext(); ) {
            openOrder = iter.next();
            // inet 0 counts as an ordinary order and any other value as an internet order. Both
            // counts are saved to the numerator at the end.
            if (openOrder.getInet() == 0){
                numOrd++;
                // The basket icon turns red when any ordinary open order has status below 3.
                if (openOrder.getStatus()<3) isOrderRed = true;
            } else {
                numInet++;
                isOrderInet = true;
                // Any internet order with status 0 triggers the unconfirmed-orders toast.
                if (openOrder.getStatus() ==0) changeStatus = true;
            }
        }
        mainActivity.numerator.setColOrders(numOrd);
        mainActivity.numerator.setColInternetOrders(numInet);
        if (isOrderRed){
            // getDrawable(int, Theme) exists from API 21, so older devices keep their current
            // icons.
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
    private void saveMarking(){
        ArrayList<Basket> products = mainActivity.order.getProducts();
        Integer size = products.size();
        for (int i = 0; i <size; i++){
            // Always takes the head element and removes it, so after size passes the product list
            // is empty. The bound is read once before the loop, so removals do not cut it short.
            // Every item with a GTIN longer than one character gets a Mark record before it is
            // dropped.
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

    private Boolean checkMarking(){
        Boolean isMark = false;
        for (Basket bas : mainActivity.basketList) {
            // True if any basket line has a GTIN longer than one character.
            if (bas.getGtin().length() > 1) isMark = true;
        }
        return isMark;
    }

    private void clearMarking(){
        for (Basket bas : mainActivity.basketList){
            // Every line with a non-empty GTIN has its stored Mark, found by GTIN and serial,
            // cleared.
            if (bas.getGtin().length()>0) {
                Mark mark = new Mark().getFromBase(bas.getGtin(), bas.getSerial(), context);
                mark.clearInBase(context);
            }
        }
    }
    public void reloadNumerator(){
        mainActivity.numerator.getFromBase(context);
        reloadView();
    }

    public void saveOpenOrder(){
        // Nothing is saved when no order is open.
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

    public void showAlertOpenKlient() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle("Выберите клиента")
                .setMessage("Для выполнения выбранного действия выберите клиента.")
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming goes straight to client selection.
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
}
