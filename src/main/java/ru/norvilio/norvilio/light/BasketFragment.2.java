package ru.norvilio.norvilio.light;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment driving the basket screen: it labels the action buttons from the current order's state
 * and moves that order through its states from the pay button and the operation menus. Every
 * method reads mainActivity.order, so an order must be loaded before any of them runs.
 */
public class BasketFragment extends Fragment {
    public MainActivity mainActivity;
    private Context context;
    private Cafe cafe;
    public Boolean baseOpen;
    private String[] dataArray;
    private ArrayList<Integer> selectBasket;
    private Button btPay;
    private Button btCook;
    private Button btPrecheck;
    private Button btReturn;
    private Boolean isCafe;
    private Integer timeCook;
    private Kassa kassa;
    private Basket basket;
    public Klient klient;

    private Integer numGuest;

    public void setButtonsText(){
        // Checks run in priority order: an unaccepted inet order (state 0) wins over cooking, and
        // cooking wins over payment or delivery. Reordering these branches changes the label shown
        // for orders that match several of them.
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
        // btCook is only relabelled in states 3 and 4. In every other state it keeps whatever text
        // it had before.
        if (mainActivity.order.getState().equals(3)){btCook.setText("готово");}
        else {
            if(mainActivity.order.getState().equals(4)){btCook.setText("выдача");}
        }
        if (mainActivity.order.getPay().equals(0)){btPrecheck.setText("счет");}
        else {btPrecheck.setText("печать");}
        // btReturn is only relabelled in state 7, so outside that state it keeps its previous
        // text.
        if (mainActivity.order.getState().equals(7)){
            if (mainActivity.order.getPay().equals(0)){btReturn.setText("выплата");}
            else{
                if (mainActivity.order.getPay().equals(1)){btReturn.setText("ккм");}
                else{btReturn.setText("завершен");}
            }
        }
    }

    /**
     * Each press advances the order by one step: accept (state 0 to 1), then send to cooking, then
     * pay or ship. The method returns after every step, so one press never covers two steps.
     */
    public void pressButtonPay(){
        // Nothing happens without an open order, an open base and at least one basket line.
        if (!mainActivity.orderIsOpen() || !baseOpen){return;}
        if (mainActivity.basketList.size()<=0){return;}
        mainActivity.order.setChanged(true);
        if (mainActivity.order.getState().equals(0)){
            mainActivity.order.setState(1);
            // The shift number is stamped only when the order leaves state 0, so later steps do
            // not overwrite it.
            mainActivity.order.setSmena(mainActivity.numerator.getSmena());
            if (mainActivity.order.getInet().equals(1)){
                createChut("заказ принят");
            }
            mainActivity.order.saveToBase(context);
            reloadView();
            return;
        }
        if (mainActivity.order.getNeedCook()){
            mainActivity.order.setStatusOrder(3, context);
            // The deadline is the current time plus timeCook in the given format. For example, 15
            // at 12:00:00 gives 12:15:00 if timeCook counts minutes. timeCook must be non-null
            // here.
            mainActivity.order.setDead(DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", timeCook));
            mainActivity.order.saveToBase(context);
            if (isCafe){sendToMonitors();}
            if (mainActivity.order.getInet().equals(1)){
                createChut("заказ приготавливается");
            }
            reloadView();
            return;
        }
        // A zero check sum or a credit order skips the cash and fiscal flow and goes straight to
        // makePayment with zero amounts. The single | evaluates both sides, so sumCheck must be
        // non-null even when isKredit is true.
        if ((mainActivity.sumCheck.longValue() == 0L) | mainActivity.isKredit){
            // When getKlient() is 1, the client must be chosen first. The payment itself is not
            // made on this press.
            if (mainActivity.order.getKlient().equals(1)){
                showAlertOpenKlient();
            }else {
                if (mainActivity.order.getDeliver().equals(1)){
                    // Delivery orders are paid only once they reach state 4. Before that, the
                    // press opens the delivery screen.
                    if (mainActivity.order.getState().equals(4)){
                        Skidka skidka = new Skidka().getFromBase(mainActivity.order.getSkidka(), context);
                        // klient must be non-null here, because its id is passed to makePayment.
                        makePayment(1, 0, 0, 0, 0, 0, 0, skidka.getName(), klient.getKid());
                    }else {
                        onButtonPressed("open delivery");
                    }
                }else {
                    Skidka skidka = new Skidka().getFromBase(mainActivity.order.getSkidka(), context);
                    // Orders below state 3 are moved to 5 before payment. Orders already at 3 or
                    // higher keep their state.
                    if (mainActivity.order.getState()<3){mainActivity.order.setStatusOrder(5, context);}
                    makePayment(1, 0, 0, 0, 0, 0, 0, skidka.getName(), klient.getKid());
                }
            }
        }else {
            // On this branch a delivery order is not paid. State 4 moves to 5, the products are
            // written off and the order is sent to the server at once.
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
            mainActivity.order.checkOrderStatus();
            // When getPay() is 1 and no KKM is present, the press does nothing. Any other pay
            // value opens the payment screen.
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
     * Fans the order out to each configured destination. Printing the basket and the pre-check
     * depend only on the printer flag and the cafe setting.
     */
    private void sendToMonitors(){
        if (mainActivity.setMonitorOrder){mainActivity.addToOrderMonitor(mainActivity.order);}
        if (mainActivity.setPovar){mainActivity.sendOrderToCook(mainActivity.order);}
        if (mainActivity.setMonitorCook){mainActivity.addToCookMonitor(mainActivity.order);}
        if (mainActivity.printerPresent){printBasket();}
        if (mainActivity.cafeInfo.getSchet()){printPrechek();}
    }

    public void menuOperation(){
        // Every operation menu needs an open order and an open base. Without them, the open-order
        // prompt is shown instead.
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Очистить заказ", "Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Маркировка", "Отправить на кухню", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    // Case numbers are positions in dataArray, so adding, removing or reordering a
                    // label shifts which action runs. The last item, "Назад", matches no case and
                    // only reloads the view.
                    switch (i){
                        case 0:
                            // An order can be cleared only before state 3. Clearing and cancelling
                            // are both blocked while a basket line is marked, and the
                            // mark-deletion prompt is shown instead.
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
                            if (!checkMarking()) {
                                mainActivity.order.setState(9);
                                mainActivity.order.setChanged(true);
                                mainActivity.order.saveToBase(context);
                                // Clearing numBasOpen leaves no order recorded as open after the
                                // cancel.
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
                            // Correction returns the order to state 2, but only from states below
                            // 4.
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
                            if (mainActivity.setMonitorOrder){mainActivity.addToOrderMonitor(mainActivity.order);}
                            if (mainActivity.setPovar){mainActivity.sendOrderToCook(mainActivity.order);}
                            if (mainActivity.setMonitorCook){mainActivity.addToCookMonitor(mainActivity.order);}
                            if (mainActivity.printerPresent){printBasket();}
                            break;
                    }
                    reloadView();
                });
        // Not cancelable: the user has to pick an item, and "Назад" is the way out without acting.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    public void menuOperationShop(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Очистить заказ", "Отменить заказ", "Корректировка", "Доставка", "Маркировка", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            // The shop variant clears and cancels without the marking check and
                            // does not notify the cook or the monitors.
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

    public void menuOperationInet(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        dataArray = new String[] {"Отменить заказ", "Корректировка", "Сменить стол", "Количество гостей", "Доставка", "Назад"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Операции")
                .setIcon(R.drawable.layers)
                .setItems(dataArray, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            // Inet orders can be cancelled in any state, and the customer receives
                            // a message. The view is reloaded here and again after the switch.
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
                            // Inet orders allow correction up to state 4, one state later than
                            // hall orders.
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

    public void menuOperationBasket(){
        if (!mainActivity.orderIsOpen() || !baseOpen){showAlertOpenOrder(); return;}
        // The list holds one item per guest, then "new guest", cancel split, served, cancel served
        // and "Назад". For example, with numGuest = 2 the list has 7 items, and index 2 creates
        // guest 3. numGuest must be non-null; with 0 the first item is the new guest.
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
                    // selectBasket holds positions in basketList. Blindex is 1-based, so item i
                    // assigns guest i+1.
                    if (i<numGuest){
                        for (int x:selectBasket){
                            mainActivity.basketList.get(x).setBlindex(i+1);
                        }
                        // Sorting reorders basketList, so the positions in selectBasket no longer
                        // point at the same lines afterwards.
                        Collections.sort(mainActivity.basketList);
                        mainActivity.order.setProducts(mainActivity.basketList);
                        mainActivity.order.setGosti(numGuest);
                        mainActivity.order.setChanged(true);
                    }else{
                        if (i==numGuest){
                            // The counter is raised before the lines are assigned, so the selected
                            // lines get the new guest's number.
                            numGuest++;
                            for (int x:selectBasket){
                                mainActivity.basketList.get(x).setBlindex(numGuest);
                            }
                            Collections.sort(mainActivity.basketList);
                            mainActivity.order.setProducts(mainActivity.basketList);
                            mainActivity.order.setGosti(numGuest);
                            mainActivity.order.setChanged(true);
                        }else {
                            if (i == numGuest + 1) {
                                //функция отменить
                                for (Basket basket : mainActivity.basketList){
                                    // Undoing the split sets every line, not only the selected
                                    // ones, back to guest 1, and resets the count to 1.
                                    basket.setBlindex(1);
                                }
                                mainActivity.order.setProducts(mainActivity.basketList);
                                mainActivity.order.setGosti(1);
                                mainActivity.order.setChanged(true);
                                numGuest = 1;
                            }else {
                                if (i == numGuest+2){
                                    //блюдо выдано
                                    for (int x:selectBasket){
                                        // After lines are marked served (status 4), the order
                                        // status is recomputed from its lines. Cancelling a serve
                                        // only sets the lines back to 0.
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

}
