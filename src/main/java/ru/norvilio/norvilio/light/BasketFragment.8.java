package ru.norvilio.norvilio.light;

import android.content.Context;
import androidx.fragment.app.Fragment;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.util.ArrayList;

public class BasketFragment extends Fragment {
    private Basket basket;
    private Cafe cafe;
    private Context context;
    private Kassa kassa;
    private Kkm kkm;
    public Klient klient;
    private OnFragmentInteractionListener mListener;
    public MainActivity mainActivity;

    public void printPrechek(){
        // Nothing is built or queued when no printer is present, so the precheck is silently
        // skipped.
        if (mainActivity.printerPresent) {
            String formatSumma = "%d.%02d";
            String str;
            Printer prChek = new Printer().getFromBase(cafe.getPrinter(), context);
            // Clears any commands left on the loaded printer object so this check starts empty.
            prChek.clearCommandList();
            prChek.setFont(0);
            Integer sizeFontOver = 17;
            Integer sizeFontNormal = 16;

            String linia = "------------------------------------------------\n";
            String title = " \u0422\u043e\u0432\u0430\u0440               \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
            // Widths above 42 keep the 48-column layout; exactly 42 gets its own layout; anything
            // narrower gets the 32-column layout and font size 1.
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
            // The padding for the whole line is split in half further down and inserted twice, so
            // the three parts spread across the width.
            str = Printer.probelCheck(str, 47);
            // substring(i) keeps the longer half on odd lengths: 7 spaces give i = 3 and a 4-space
            // gap on each side.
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
                Integer summaTovara = tovar.getPrice() * tovar.getAmount();
                Boolean vesTovar = false;
                // Only the exact option "весовой" counts as sold by weight, and getOption must not
                // be null.
                if (tovar.getOption().equals("весовой")) {
                    vesTovar = true;
                    // For weight items the price is per portion, so the sum is price × amount /
                    // portion with integer division. For example, 50000 × 250 / 1000 = 12500,
                    // printed "=125.00". The product is an int and wraps above Integer.MAX_VALUE.
                    summaTovara = summaTovara / tovar.getPortion();
                }

                // Money here is in hundredths: 12500 splits into 125 and 00.
                sum = String.format(formatSummaTovar, summaTovara / 100, summaTovara % 100);
                if (vesTovar) {
                    str = " (" + tovar.getOption() + ") " + tovar.getPortion() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + " x " + tovar.getAmount().toString() + tovar.getUnit();
                } else
                    str = " (" + tovar.getOption() + ") " + tovar.getPortion().toString() + tovar.getUnit() + "-" + String.format(formatSumma, tovar.getPrice() / 100, tovar.getPrice() % 100) + " x " + tovar.getAmount().toString();

                str = str + Printer.probelCheck(str + sum, 48) + sum;
                prChek.addText(str + "\n", 0, "right");
            }
            prChek.addText(linia, 0, "center");

            // sumSkidka and sumCheck are in thousandths. 123456 gives 123 whole units, and 456 /
            // 10 = 45.6 rounds to 46, so it prints "123.46".
            double summaD = mainActivity.sumSkidka % 1000;
            Integer summaKop = (int) Math.round(summaD / 10.0);
            sum = String.format(formatSumma, mainActivity.sumSkidka / 1000, summaKop);
            // The narrower widths 23 and 21 leave room for the enlarged font used on the discount
            // and total lines.
            str = "СКИДКА:"+Printer.probelCheck("СКИДКА:" + sum, 23)+ sum;
            prChek.addText(str + "\n", sizeFontNormal, "right");

            summaD = mainActivity.sumCheck % 1000;
            summaKop = (int) Math.round(summaD / 10.0);
            sum = String.format(formatSumma, mainActivity.sumCheck / 1000, summaKop);
            str = "ИТОГ:" + Printer.probelCheck("ИТОГ:" + sum, 21) + sum;
            prChek.addText(str + "\n", sizeFontOver, "right");
            prChek.addText(linia, 0, "center");

            // The order number is printed as a barcode before the cut.
            prChek.addBarcode(mainActivity.order.getOrder());
            prChek.addPrintCut();
            mainActivity.addPrinter(prChek);
        }
    }
    public void createBackCheck(){
        // The receipt is built only when a printer is present, the cafe's kkmprint is the string
        // "False" and printReceipt is set. The server send below runs in every case.
        if (mainActivity.printerPresent && cafe.getKkmprint().equals("False") && mainActivity.printReceipt) {   // надо распечатать чек
            ArrayList<Basket> basket1c = mainActivity.order.getProducts();
            Klient klientLoc = new Klient().getFromBaseByKid(mainActivity.order.getKlient(),context);
            Integer sizeFontGrand = 64;
            Integer sizeFontOver = 17;

            Printer prChek = new Printer().getFromBase(cafe.getPrinter(), context);
            prChek.clearCommandList();
            prChek.setFont(1);
            String linia =  "----------------------------------------------------------------\n";
            String title = " \u0422\u043e\u0432\u0430\u0440                                \u0426\u0435\u043d\u0430 \u0445 \u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e = \u0421\u0443\u043c\u043c\u0430 \n";
            // For widths up to 42 the column count becomes the real width. Wider printers keep 64
            // columns whatever their actual width.
            if (prChek.getWith() <= 42) {
                sizeFontGrand = prChek.getWith();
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
            // Takes the text from index 11 on, which is the time part of the end stamp. A value
            // shorter than 11 characters throws.
            str = str + "-" + mainActivity.order.getDend().substring(11);
            String fkas = "Кассир "+mainActivity.numerator.getKassirLastName();
            str = fkas + Printer.probelCheck(fkas + str, sizeFontGrand) + str;
            prChek.addText(str + "\n", 0 , "left");
            String stol = "";
            String guest = "";
            String smen = "Смена #"+mainActivity.order.getSmena().toString();
            String num = "Чек #" + kassa.getNum().toString();
            stol = "  Стол #" + mainActivity.order.getTable().toString();
            guest = "  Гостей #" + mainActivity.order.getGosti();
            str = Printer.probelCheck(smen + num + stol + guest, sizeFontGrand);
            // Keeps the last third of the padding, which is inserted three times between the four
            // parts. For example, 9 spaces give i = 6 and 3-space gaps.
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
            while (l < basket1c.size()) {
                Basket tovar = basket1c.get(l);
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
                // Items whose GTIN is longer than one character are tagged "[M]".
                if (tovar.getGtin().length() > 1) str = str + "[M]";
                // a line longer than the paper width is padded to fill two lines
                if ((str + cena + sum).length() > sizeFontGrand) {
                    str = str + Printer.probelCheck(str + cena + sum, sizeFontGrand * 2);
                } else if ((str + cena + sum).length() < sizeFontGrand) {
                    str = str + Printer.probelCheck(str + cena + sum, sizeFontGrand);
                } else str = str + "";
                str = str + cena + sum;
                prChek.addText(str + "\n", 0, "left");
            }

            // The total comes from the kassa cash and non-cash sums, not from the item loop. This
            // sum is reused in the QR string, so it must not be reassigned before that point.
            sum = String.format(formatSumma, (kassa.getSumBeznal() + kassa.getSumNal()) / 100, (kassa.getSumBeznal() + kassa.getSumNal()) % 100);
            str = "ИТОГ:" + Printer.probelCheck("ИТОГ:" + sum, 21) + sum;
            prChek.addText(str + "\n", sizeFontOver, "right");
            prChek.addText(linia, 0 , "center");

            str = "ВЫДАНО:";
            if (kassa.getSumNal() > 0) {
                str = str + "  НАЛИЧНЫМИ: " + String.format("%d.%02d", kassa.getSumNal() / 100, 00);
                // The cash drawer command is queued only when part of the amount is cash.
                prChek.addCashboxOpen();
            }
            if (kassa.getSumBeznal() > 0)
                str = str + " ЭЛЕКТРОННО: " + String.format("%d.%02d", kassa.getSumBeznal() / 100, kassa.getSumBeznal() % 100);
            if (kassa.getSumKredit() > 0)
                str = str + " КРЕДИТ: " + String.format("%d.%02d", kassa.getSumKredit() / 100, kassa.getSumKredit() % 100);

            prChek.addText(str + "\n", 0 , "left");
            prChek.addText(linia, 0 , "center");

            // The bank slip is added only for non-cash payments through set2can that are not SBP.
            // The card object is read without a null check, while the EMV data is guarded.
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
                    prChek.addText("AID: " + (String) result.getEMVData().get("AID") + " ", 0 , "left");
                    prChek.addText("TSI: " + (String) result.getEMVData().get("TSI") + " ", 0 , "left");
                    prChek.addText("TVR: " + (String) result.getEMVData().get("TVR") + "\n", 0 , "left");
                }
                prChek.addText("Тип операции: " + result.getOperation() + " ", 0 , "left");
                prChek.addText("Сумма: " + result.getAmount() + " ", 0 , "left");
                prChek.addText("Комиссия: 0.00\n", 0 , "left");
                prChek.addText("Статус: УСПЕШНО\n", 0 , "left");
            }

            // The fiscal block is printed only once a fiscal time exists. kkm is reloaded from the
            // base first so its numbers are current.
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
                // Codes 1 and 2 print the same label, and any code above 4 falls to the default.
                switch (tax) {
                    case 0: snot = snot+"ОСН"; break;
                    case 1: snot = snot+"УСН"; break;
                    case 2: snot = snot+"УСН";; break;
                    case 3: snot = snot+"ЕНВД"; break;
                    case 4: snot = snot+"ЕСХН"; break;
                    default: snot = snot+"ПАТЕНТ"; break;
                }
                prChek.addText(cafe.getOooip() +  "\n",0,"left");
                String s1 = "КАССОВЫЙ ЧЕК"; String s2 = "ВОЗВРАТ ПРИХОДА";String sSpace = Printer.probelCheck(s1 + " " + s2,sizeFontGrand);
                prChek.addText(s1 + sSpace + s2 + "\n",0,"left");
                prChek.addText(fzn + Printer.probelCheck(fzn + finn,sizeFontGrand) + finn + "\n",0,"left");
                prChek.addText(fnumm + Printer.probelCheck(fnumm + fz ,sizeFontGrand) + fz + "\n",0,"left");
                prChek.addText(fname + Printer.probelCheck(fname + fp,sizeFontGrand)  + fp + "\n",0,"left");
                prChek.addText(fwww + Printer.probelCheck(fwww + snot,sizeFontGrand)  + snot + "\n",0,"left");
                // Needs at least 19 characters laid out so that the year, month, day, hour, minute
                // and second sit at positions 0–4, 5–7, 8–10, 11–13, 14–16 and 17–19. They are
                // joined as yyyyMMddTHHmmss; a shorter value throws.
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
    @Override
    public void onStop() {
        super.onStop();
        // Saves happen only while an order is open. The order itself is saved only once it has a
        // number, but the numerator and shift are saved either way.
        if (mainActivity.orderIsOpen()) {
            if (mainActivity.order.getOrder() != null) {
                mainActivity.order.saveToBase(context);
            }
            mainActivity.numerator.saveToBase(context);
            mainActivity.smena.saveToBase(context);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once.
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
        // Dropped on detach so no callback reaches a detached host; onButtonPressed checks for
        // this.
        mListener = null;
    }
    public void   onButtonPressed(String uri){
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
