package ru.norvilio.norvilio.light;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Basket screen of the order: fiscal checks, product bookkeeping,
 * delivery and driver assignment, and printing of the kitchen basket.
 */
public class BasketFragment extends Fragment {

    private Personal waiter;
    public Klient klient;
    private ArrayList<Sklad> sklads;
    private Cafe cafe;
    private ObnolorFiscalPrinter obnolor;
    private IFptr fptr;
    private Integer kkmSend;
    private Kkm kkm;
    private Basket basket;
    public MainActivity mainActivity;
    private Kassa kassa;
    private Context context;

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
                    if (product.getOption().contains("весовой")) {
                        productCash.Quantity = (double) product.getAmount() / 1000.0;
                        productCash.PriceWithDiscount = (double) Math.round((product.getPrice() * 10000 / product.getPortion())) / 1000.0;
                    }else{
                        productCash.Quantity = (double) product.getAmount() / 1.0;
                        productCash.PriceWithDiscount = (double)product.getPrice() / 100.0;
                    }
                    productCash.Price = (double)Math.round(productCash.PriceWithDiscount * productCash.Quantity*1000.0) / 1000.0;
                    cashCheck.FullPay += productCash.Price;
                    productCash.Tax = product.getNds();
                    productCash.SignCalculationObject = product.getPrasch();
                    productCash.SignMethodCalculation = product.getSrasch();
                    if (product.getGtin().length() > 1) {
                        productCash.GoodCodeType = "05";
                        productCash.GoodCodeGTIN = product.getGtin();
                        productCash.GoodCodeSerial = product.getSerial();
                    } else {
                        productCash.GoodCodeGTIN = "";
                    }
                    productsCash.add(productCash);
                }
                cashCheck.cashProducts = productsCash;

                if (kassa.getSumBeznal()>0) {
                    cashCheck.ElectronicPayment = kassa.getSumBeznal() / 100.0;
                }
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

                while (kkmSend[0] < 3 && !kkmOK[0]) {
                    kkmSend[0] += 1;
                    mainActivity.runOnUiThread(() -> {
                        String send = String.format("ККМ попытка %d\n", kkmSend[0]);
                        Toast.makeText(context, send, Toast.LENGTH_LONG).show();
                    });
                    if (fptr != null) {
                        mainActivity.atolPrinter.connect(fptr);
                        if (mainActivity.kkm.getFfd().equals("1.2")) {
                            mainActivity.atolPrinter.processCheckFFD1_2(fptr, cashCheck);
                        }else{
                            mainActivity.atolPrinter.processCheck(fptr, cashCheck);
                        }
                        String smenaClosed = mainActivity.atolPrinter.checkDocumentClosed(fptr);
                        if (smenaClosed.contains("true")) {
                            kkmSend[0] = 3;
                            fptr.setParam(65622, 5);
                            fptr.fnQueryData();
                            FP[0] = fptr.getParamString(65626);
                            FD[0] = fptr.getParamInt(65598);
                            FrTime[0] = fptr.getParamDateTime(65590);
                            kkmOK[0] = true;
                            fptr.close();
                            if (smenaClosed.contains("print")){
                                mainActivity.runOnUiThread(() -> {
                                    String send = "Ошибка печати ККМ. Проверьте бумагу.";
                                    Toast.makeText(context, send, Toast.LENGTH_LONG).show();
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
                            final String FPD = FP[0];
                            final long FDD = FD[0];
                            Toast.makeText(context, String.format("ФПД: %s\nФД: %d", FPD, FDD), Toast.LENGTH_LONG).show();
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

    public void selectTable(Integer idTable){
        if (mainActivity.smenaOpen) {
            if (mainActivity.numerator.getNumBasOpen().length() == 0) {
                mainActivity.newCheck();
            }
            mainActivity.order.setTable(idTable);
            mainActivity.order.saveToBase(context);
        }
    }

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
                Boolean sw=false;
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
                            sw = true;
                            String s1;
                            String s = String.valueOf(i + 1) + ".";
                            String x;
                            if (basket.getOption().equals("весовой")) {
                                x=" (" + basket.getOption() + ") x " + basket.getAmount().toString()+basket.getUnit();
                            } else {
                                x=" (" + basket.getOption() + ") x " + basket.getAmount().toString();
                            }
                            if (basket.getBlindex()!=0){
                                s1 = basket.getBlindex().toString() + "-" + s;
                            }else{
                                s1 = "--" + s;
                            }
                            String plain = s1 + basket.getName() + x;
                            s1 = s1 + basket.getName().toUpperCase() + Printer.probelCheck(plain,widthItem) + x;
                            printer.addText(s1+"\n", 0, "");
                        }
                    }
                    printer.addText(line,0,"center");
                    List<Chut> sch = Chut.getFromBaseForPrint(mainActivity.order.getOrder(), context);
                    for (Chut chut : sch) {
                        String t = chut.getText() + "\n";
                        printer.addText(t, 0, "center");
                    }
                    printer.addBarcode(mainActivity.order.getOrder());
                    printer.addPrintCut();
                    if (sw) {
                        mainActivity.addPrinter(printer);
                    }
                }
            }
        }
    }

}
