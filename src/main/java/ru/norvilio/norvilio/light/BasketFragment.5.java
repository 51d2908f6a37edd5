package ru.norvilio.norvilio.light;

import android.content.Context;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import ru.atol.drivers10.fptr.IFptr;

public class BasketFragment extends Fragment {
    private Context context;
    private Kkm kkm;
    private Kassa kassa;

    private Basket basket;
    private Cafe cafe;
    private IFptr fptr;

    private ObnolorFiscalPrinter obnolor;

    public MainActivity mainActivity;

    public Boolean baseOpen;
    private Integer kkmSend;

    public Integer inCashSumm; // сумма наличности в кассе,из которой будет производится сдача
    public Klient klient;
    public Integer payNal;
    public Integer payBeznal;
    public Integer payKredit;
    public String transactionID;

    /*Фискализация*/
    private void fiscalCheck(Order order, Kassa kassa) {
        // No register document is made for a zero total; bonus payment alone does not count here.
        if ((kassa.getSumNal() + kassa.getSumBeznal() + kassa.getSumKredit()) > 0) {
            kkmSend = 0;
            // One-element arrays let the background Runnable write the fiscal results back, since
            // captured locals must be effectively final; the time defaults to now and stays so if
            // the printer gives no document data.
            Boolean ifFisc[] = {false};
            String fp[] = {""};
            long fd[] = {0};
            Date fdtime[] = {Calendar.getInstance(TimeZone.getDefault()).getTime()};
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CashCheck curCheckCafe = new CashCheck();
                    curCheckCafe.CashierName = mainActivity.numerator.getKassirLastName();
                    curCheckCafe.TaxVariant = Integer.valueOf(mainActivity.order.getNalog());
                    curCheckCafe.FullPay = 0.0;
                    if (!mainActivity.personalInfo.getInn().equals("None")) {
                        curCheckCafe.CashierVATIN = mainActivity.personalInfo.getInn();
                    } else
                        curCheckCafe.CashierVATIN = cafe.getInn();
                    curCheckCafe.PaymentType = 1;
                    // A paper receipt is printed only when the cafe allows it and printing is on;
                    // otherwise the receipt is electronic, sent to the phone for client id above 3
                    // or to a fixed address.
                    if (!cafe.getKkmprint().equals("False") && mainActivity.printReceipt) curCheckCafe.Electronic = false;
                    else {
                        curCheckCafe.Electronic = true;
                        if (klient.getId() > 3)
                            curCheckCafe.CustomerPhone = klient.getPhone();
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

                        if (basketLine.getOption().contains("весовой")) { //вес: цена берется за кг
                            curProduct.Quantity = (double) basketLine.getAmount() / 1000.0;
                            // A weighed item's amount is in grams or millilitres and its price is
                            // per portion, so it is rescaled per kg: price 25000 for portion 250
                            // and amount 300 give quantity 0.3 at 1000.00 per kg.
                            curProduct.PriceWithDiscount = (double) Math.round(basketLine.getPrice() * 1000 / basketLine.getPortion()) / 100.0;
                        } else {
                            curProduct.Quantity = (double) basketLine.getAmount() / 1;
                            curProduct.PriceWithDiscount = (double) basketLine.getDiscont() / 100.0;
                        }
                        // Line total is rounded to three decimals and summed into FullPay.
                        curProduct.Price = (double) Math.round(curProduct.PriceWithDiscount * curProduct.Quantity * 1000) / 1000.0;
                        curCheckCafe.FullPay += curProduct.Price;
                        // The unit is renamed after the quantity was converted to kg or l.
                        if (curProduct.MeasurementUnit.equals("г")) curProduct.MeasurementUnit = "кг";
                        else if (curProduct.MeasurementUnit.equals("мл")) curProduct.MeasurementUnit = "л";
                        curProduct.Tax = basketLine.getNds();
                        curProduct.SignCalculationObject = basketLine.getPrasch();

                        // Credit alone gives method 6, credit with any other payment gives 5, and
                        // anything else gives 4.
                        if(kassa.getSumKredit()>0 &&  kassa.getSumNal()==0
                                && kassa.getSumBeznal()==0 && kassa.getSumBonus()==0)
                            curProduct.SignMethodCalculation = 6;  //передан кредит без других оплат
                        else  if(kassa.getSumKredit()>0 &&  (kassa.getSumNal()>0 | kassa.getSumBeznal()>0 | kassa.getSumBonus()>0))
                            curProduct.SignMethodCalculation = 5; //передан кредит с предоплатой, авансом
                        else curProduct.SignMethodCalculation = 4;

                        // A code longer than one character marks the item as coded with a serial;
                        // otherwise an empty code is sent.
                        if (basketLine.getGtin().length() > 1) {
                            curProduct.GoodCodeType = "05";
                            curProduct.GoodCodeGTIN = basketLine.getGtin();
                            curProduct.GoodCodeSerial = basketLine.getSerial();
                        } else
                            curProduct.GoodCodeGTIN = "";
                        currrentListProdCafe.add(curProduct);
                    }
                    // Stored amounts are in hundredths and are converted to units here.
                    if (kassa.getSumBeznal() > 0)
                        curCheckCafe.ElectronicPayment = (double) kassa.getSumBeznal() / 100.0;
                    if (kassa.getSumNal() > 0)
                        curCheckCafe.Cash = (double) (kassa.getSumNal() / 100) * 100 / 100.0;
                    if (kassa.getSumKredit() > 0)
                        curCheckCafe.Credit = (double) kassa.getSumKredit() / 100.0;
                    if (kassa.getSumBonus() > 0)
                        curCheckCafe.CashProvision = (double) kassa.getSumBonus() / 100.0;
                    curCheckCafe.cashProducts = currrentListProdCafe;

                    // When lines total more than the payments, the gap is spread evenly as a
                    // per-unit price cut; the last line gets what is left so rounding on earlier
                    // lines is absorbed.
                    if (curCheckCafe.FullPay > (curCheckCafe.Cash + curCheckCafe.ElectronicPayment + curCheckCafe.Credit+curCheckCafe.CashProvision)) {//была скидка, разбиваем ее равномерно по всем позициям
                        int ll = currrentListProdCafe.size();
                        Double cardDiscount = curCheckCafe.FullPay - (curCheckCafe.Cash + curCheckCafe.ElectronicPayment + curCheckCafe.Credit+curCheckCafe.CashProvision);
                        curCheckCafe.FullPay = 0.0;
                        Double discSum = 0.0, disk = cardDiscount / (double) ll;
                        if (disk > 0) {
                            int q = 1;
                            for (CashProduct cashproduct : currrentListProdCafe) {
                                if (q == ll) {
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
                                q++;
                            }
                        }
                        curCheckCafe.cashProducts = currrentListProdCafe;
                    }
                    curCheckCafe.Sdacha =  (double)kassa.getSumSdacha()/100.0;

                    //Устанавливаем соединение
                    while (ifFisc[0]==false && kkmSend<3) {
                        kkmSend=kkmSend+1;
                        mainActivity.runOnUiThread(() -> Toast.makeText(context, String.format("ККМ попытка %d\n", kkmSend), Toast.LENGTH_LONG).show());

                        if (fptr != null) {
                            mainActivity.atolPrinter.connect(fptr);
                            if (mainActivity.kkm.getFfd().equals("1.2"))
                                mainActivity.atolPrinter.processCheckFFD1_2(fptr, curCheckCafe);
                            else mainActivity.atolPrinter.processCheck(fptr, curCheckCafe);
                            String printcheckres = mainActivity.atolPrinter.checkDocumentClosed(fptr);
                            // Document data are read only after closure is confirmed; a result
                            // that also contains "print" is still fiscalised but warns about
                            // paper.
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
                            if (obnolor != null) {
                                try {
                                    mainActivity.obnolorPrinter.connect(obnolor);
                                    if (mainActivity.kkm.getFfd().equals("1.2"))
                                        mainActivity.obnolorPrinter.processCheckFFD1_2(obnolor, curCheckCafe);
                                    else mainActivity.obnolorPrinter.processCheck(obnolor, curCheckCafe);
                                    // When this returns true, fiscal data are not read, so fd
                                    // stays 0, fp empty and the time is the one taken at start.
                                    if(!mainActivity.obnolorPrinter.isElves(obnolor)) {
                                        String[] fscArray = mainActivity.obnolorPrinter.readLastReceipt(obnolor);
                                        fd[0] = Long.valueOf(fscArray[0]);
                                        fp[0] = fscArray[1];
                                        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                        // A parse failure lands in the catch below and counts as a
                                        // failed attempt.
                                        fdtime[0] = format.parse(fscArray[2]);
                                    }
                                    ifFisc[0] = true;
                                } catch (Exception e) {
                                    String error=e.toString();
                                    mainActivity.showAlertErrorKKMText(error);
                                    e.printStackTrace();
                                    // Before the next attempt, a payment is shifted by 0.01 based
                                    // on the error text. Too large a sum lowers non-cash or
                                    // credit, and a wrong-state error raises cash, non-cash or
                                    // credit.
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
                        try {Thread.sleep(1000);}catch (InterruptedException d){d.printStackTrace();}
                    }

                    if (ifFisc[0]==true) {
                        //Фискализация прошла успешно, сохраняем чек в БД
                        mainActivity.order.setPay(2);
                        // State 5 is checked before state 4, so an order in state 4 advances only
                        // one step, to 5, in this pass.
                        if (mainActivity.order.getState() == 5)
                            mainActivity.order.setStatusOrder(6, context);
                        if (mainActivity.order.getState() == 4)
                            mainActivity.order.setStatusOrder(5, context);
                        if (!mainActivity.setMonitorCook && !mainActivity.setMonitorOrder && mainActivity.order.getDeliver()==0)
                            mainActivity.order.setStatusOrder(6, context);
                        mainActivity.order.saveToBase(context);

                        kassa.setFd(String.valueOf(fd[0]));
                        kassa.setFp(fp[0]);
                        kassa.setFrtime( DateUtils.formatDate(fdtime[0],"yyyy-MM-dd HH:mm:ss"));
                        kassa.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        kassa.saveToBase(context);

                        if (mainActivity.order.getInet() == 1) { // отправка чатика о выполнении
                            createChut("Ваш заказ выполнен, пожалуйста оставьте отзыв");
                          }

                        // View and toast work must run on the UI thread, not the fiscal thread.
                        mainActivity.runOnUiThread(() -> {
                            Toast.makeText(context, String.format("ФПД: %s\nФД: %d", fp[0], fd[0]), Toast.LENGTH_LONG).show();
                            createPayCheck();
                            mainActivity.numerator.setNumBasOpen("");
                            reloadView();
                            mainActivity.openFragmentKatalog();
                        });

                    } else {
                        mainActivity.runOnUiThread(() -> reloadView()) ;
                        mainActivity.showAlertErrorKKM();
                        // A failed check leaves the basket marked open.
                        baseOpen=true;
                    }
                }
            }).start();
        }
    }

    // вернуть средства на терминал в 2 прохода
    public void makeReturnBeznal(String pass2canStr){
        // Two passes. "0" with the terminal enabled opens the dialog and waits; the callback calls
        // again with "1", which marks pay 1 and continues the return.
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
      // The flag is cleared first, so a second callback for the same wait is ignored.
      if(mainActivity.waitTerminalAnswer) {
          mainActivity.waitTerminalAnswer=false;
          mainActivity.transactionItem=transactionItem;
          makeReturnBeznal("1");
      }
    }

    // возврат оплаты заказа
    public void paybackOrder(){
        mainActivity.isKredit = false;
        // Counts as credit when neither cash nor non-cash was paid.
        if (kassa.getSumNal().intValue() == 0 && kassa.getSumBeznal().intValue() == 0)  mainActivity.isKredit = true;
        if (mainActivity.order.getPay()==0){
            if(kassa.getSumBeznal() > 0 && kassa.getSumNal() <= inCashSumm) {
                if(mainActivity.isSBP) mainActivity.сancelSBP(kassa.getSumBeznal());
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

    private void makePayBack(String numOrder) {
        // The check number is advanced and saved before the record that uses it is built.
        mainActivity.numerator.setNumCheck(mainActivity.numerator.getNumCheck() + 1);
        mainActivity.numerator.saveToBase(context);

        // Cash in the drawer is what limits a cash refund in paybackOrder.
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

        calcReturnSumm();

        // Refund split: all cash if cash covers it, else all non-cash if that covers it, else
        // non-cash first with cash for the rest, e.g. 1000 with 700 non-cash gives 700 and 300.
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
            // With neither cash nor non-cash paid, the whole refund is recorded as credit.
            kassa.setSumKredit(sumOrder);
            kassa.setSumNal(0);
            kassa.setSumBeznal(0);
        }
        kassa.setNum(mainActivity.numerator.getNumCheck());
        kassa.setNumDok(mainActivity.order.getOrder());
        kassa.setIdKontragent(mainActivity.numerator.getKassirId());
        kassa.saveToBase(context);

        // Only whole units are shown; the kopeck field is always printed as 00.
        if(kassa.getSumNal()>0) mainActivity.showAlertSdacha(String.format("%d.%02d", kassa.getSumNal() / 100, 0) + "р", "возврат");

        mainActivity.smena.setColKassaBack(mainActivity.smena.getColKassaBack()+1);
        mainActivity.smena.setSumKassaBack(mainActivity.smena.getSumKassaBack() + sumOrder);
        mainActivity.smena.setSumBeznal(mainActivity.smena.getSumBeznal() -kassa.getSumBeznal());
        // Credit is reduced by payKredit, not by the credit stored on this record.
        mainActivity.smena.setSumKredit(mainActivity.smena.getSumKredit()-payKredit);
        mainActivity.smena.setCloseSumma(mainActivity.smena.getCloseSumma()-kassa.getSumNal());
        mainActivity.smena.saveToBase(context);

        if (mainActivity.setMonitorCook) mainActivity.addToCookMonitor(mainActivity.order);
        if (mainActivity.setPovar) mainActivity.sendOrderToCook(mainActivity.order);

        // Nothing to hand back, so pay is set to 1 and paybackOrder skips the refund step.
        if (kassa.getSumNal()==0 && kassa.getSumBeznal()==0) {
            mainActivity.order.setPay(1);
            mainActivity.order.saveToBase(context);
        }

        clearMarking();
        paybackOrder();
    }

    private void showPaymentDialog() {
        ReversePaymentContext ctx = new ReversePaymentContext();
        ctx.setTransactionID(transactionID);
        // Objects.equals compares the boxed values, not identity; an equal amount cancels the
        // whole transaction, otherwise a partial return is made.
        if(Objects.equals(payBeznal, kassa.getSumBeznal()))
           ctx.setAction(PaymentController.ReverseAction.CANCEL);
        else  ctx.setAction(PaymentController.ReverseAction.RETURN);
        // The refund amount goes to the terminal in units, from hundredths.
        ctx.setReturnAmount(((double) kassa.getSumBeznal())/100);
        ctx.setCurrency(MainActivity.CURRENCY);
        ctx.setExtID("samplecafe");
        ctx.setSuppressSignatureWaiting(true);
        ctx.setNFC(false);
        new ReversePaymentDialog(mainActivity, ctx, this).show();
    }


}
