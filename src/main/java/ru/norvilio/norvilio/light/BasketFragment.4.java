package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.util.UUID;

public class BasketFragment extends Fragment {


    public MainActivity mainActivity;

    private Context context;
    private Kassa kassa;
    private Boolean isCafe;

    public Boolean baseOpen;


    public void showAlertInternetOrder() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Интернет заказ")
                .setMessage("Есть не подтвержденные интернет заказы.")
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both fields are set before switching to the orders screen.
                                mainActivity.openOrdersParam = "";
                                mainActivity.openOrdersTip = "openInet";
                                onButtonPressed("orders");
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    public void showAlertSetDelivery() {
        String title;
        String message;
        // Deliver 1 means the order is already in delivery, so the dialog offers to cancel it.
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
                                // Cancel ends the mark removal and stops waiting for a scanned
                                // mark.
                                mainActivity.removingMark = false;
                                mainActivity.noWaitMark = true;
                            }
                        });

        // The dialog is kept on mainActivity, where it stays reachable outside this fragment.
        mainActivity.skanMark = builder.create();
        mainActivity.skanMark.show();
    }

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


    public void makePayment(Integer tip, Integer bonusSpis, Integer cash, Integer card,
                            Integer minusBonus, Integer sdacha, Integer sumSkidka, String comment, Integer idKassir) {

        baseOpen = false;
        // Cashier id 1 is replaced by the id held in the numerator.
        if (idKassir==1) idKassir = mainActivity.numerator.getKassirId();
        if (!isCafe) sendToMonitors();

        if (sdacha > 0) {

            // Change is whole units, so 50 is shown as "50.00р".
            mainActivity.showAlertSdacha(String.format("%d.%02d", sdacha, 0) + "р", "сдача");
        }

        kassa = new Kassa();

        // The check number is incremented and saved to the base before the receipt exists, so the
        // next payment always gets the next number.
        kassa.setNum(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.setNumCheck(kassa.getNum());
        mainActivity.numerator.saveToBase(context);
        kassa.setSmena(mainActivity.smena.getNumSmena());
        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        kassa.setTip(tip);
        kassa.setNumDok(mainActivity.order.getOrder());
        // Cash and change arrive as whole units and are stored ×100, while card is stored
        // unscaled. For example, cash 150 is stored as 15000.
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
            // The credit is the order total minus the order's discount as it stands here. This
            // payment's sumSkidka is added to the order only further down.
            kassa.setSumKredit(mainActivity.order.getSumma() - mainActivity.order.getSumSkidka());
        } else kassa.setSumKredit(0);
        kassa.setIdKontragent(idKassir);
        kassa.setComment(comment);
        kassa.setFd("");
        kassa.setFp("");
        // A transaction ID is recorded only for a card amount taken through 2can and not through
        // SBP.
        if ((mainActivity.set2can) && (kassa.getSumBeznal() > 0) && (!mainActivity.isSBP)) kassa.setTransactionID(mainActivity.transactionItem.getID());
        kassa.saveToBase(context);



        if (mainActivity.setMonitorBuyer) {
            // The receipt link uses the UUID, so setUuid must run before this.
            String chekNumber = "https://receipts.example/rec/" + kassa.getUuid();
            String sdachaString = "";
            if (kassa.getSumSdacha()>0) {
                // Change is stored ×100, so 5000 is shown as "50.00".
                sdachaString = String.format("%d.%02d",  kassa.getSumSdacha()/100, kassa.getSumSdacha()%100);
            }
            mainActivity.sendSdachaToBuyerMonitor(sdachaString, chekNumber);
        }

        // Pay status 1 needs both a real payment and a present KKM. Every other case gets 2.
        if (uplata && mainActivity.kkmPresent) mainActivity.order.setPay(1);
        else mainActivity.order.setPay(2);

        mainActivity.order.setSumSkidka(mainActivity.order.getSumSkidka() + sumSkidka);
        mainActivity.order.calcDiscont();
        mainActivity.order.checkOrderStatus();
        mainActivity.order.setChanged(true);
        mainActivity.order.saveToBase(context);
        mainActivity.edit = false;
        // Shift cash counters move only when cash was paid. Each payment adds one to the count.
        if (cash > 0) {
            mainActivity.smena.setColKassa(mainActivity.smena.getColKassa() + 1);
            mainActivity.smena.setSumKassa(mainActivity.smena.getSumKassa() + cash * 100);
            mainActivity.smena.setCloseSumma(mainActivity.smena.getCloseSumma() + cash*100);
        }
        if (card > 0) {
            mainActivity.smena.setColBeznal(mainActivity.smena.getColBeznal() + 1);
            mainActivity.smena.setSumBeznal(mainActivity.smena.getSumBeznal() + card);

        }
        if (mainActivity.order.getSumSkidka() > 0){
            mainActivity.smena.setColSkidka(mainActivity.smena.getColSkidka() + 1);
            // The shift gets the order's whole accumulated discount, including discounts from
            // before this payment.
            mainActivity.smena.setSumSkidka(mainActivity.smena.getSumSkidka() + mainActivity.order.getSumSkidka());
        }
        // Inet 0 counts as a regular order. Any other value counts as an internet order.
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

        outProducts();


        // This uses the same condition as the pay status. Only the non-fiscal branch clears the
        // open basket and returns to the catalogue here.
        if (mainActivity.kkmPresent && uplata) {
            fiscalCheck(mainActivity.order, kassa);
        } else {
            if (mainActivity.order.getInet() == 1) createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв");
            createPayCheck();
            mainActivity.numerator.setNumBasOpen("");
            mainActivity.openFragmentKatalog();
        }


    }


}
