package ru.norvilio.norvilio.light;

import android.content.Context;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.util.ArrayList;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Builds and sends the card slip and the sales receipt for the current order, using the state held
 * by mainActivity.
 */
public class BasketFragment extends Fragment {

    public MainActivity mainActivity;
    private Basket basket;
    private Cafe cafe;
    private Kkm kkm;
    private Context context;

    private IFptr fptr;
    private ObnolorFiscalPrinter obnolor;
    public Klient klient;
    public Boolean baseOpen;


    /**
     * Routes the bank slip to one device only. The receipt printer is used when kkmprint is
     * "False". The ATOL driver is tried before Obnolor when it is "True". Any other kkmprint value
     * prints nothing.
     */
    public void createSlip() {
         ArrayList<String> vozvrat = new ArrayList<>();
         TransactionItem item = mainActivity.transactionItem;
         vozvrat.add(mainActivity.BankName + "\n");
         vozvrat.add(mainActivity.ClientName + "\n");
         vozvrat.add(mainActivity.ClientLegalName + "\n");
         vozvrat.add(mainActivity.ClientPhone + "\n");
         vozvrat.add(mainActivity.ClientWeb + "\n");
         vozvrat.add("Дата и время операции: " + item.getDate() + "\n");
         vozvrat.add("Номер терминала: " + item.getTerminalName() + "\n");
         vozvrat.add("Номер чека: " + item.getInvoice() +  "\n");
         vozvrat.add("Карта: " + item.getCard().getIin() + " " + item.getCard().getPanMasked() +  "\n");
         vozvrat.add("Код подтверждения: " + item.getApprovalCode()  +  "\n");
         if (item.getEMVData() != null) {
             vozvrat.add("AID: " + item.getEMVData().get("AID")  +  "\n");
             vozvrat.add("TSI: " + item.getEMVData().get("TSI") + "\n");
             vozvrat.add("TVR: " + item.getEMVData().get("TVR") + "\n");
         }
         vozvrat.add("Сумма: " + item.getAmount() + "\n");
         vozvrat.add("Комиссия: 0.00\n");
         vozvrat.add("Статус: УСПЕШНО\n");
         // The PIN line appears only when the transaction did not require a signature.
         if (!mainActivity.isRequiresSignature) vozvrat.add("Подтверждено вводом PIN\n");
         if (mainActivity.printerPresent && cafe.getKkmprint().equals("False")) {
             Printer pr = new Printer().getFromBase(cafe.getPrinter(), context);
             pr.clearCommandList();
             pr.setFont(1);
             for (String it : vozvrat) {
                 pr.addText(it, 0, "left");
             }
             pr.addPrintCut();
             mainActivity.addPrinter(pr);
         } else if (fptr != null && cafe.getKkmprint().equals("True")){
             fptr.open();
             fptr.beginNonfiscalDocument();
             for (String it : vozvrat) {
                 // text and alignment parameters of the ATOL driver
                 fptr.setParam(65536, it);
                 fptr.setParam(65538, 1);
                 fptr.printText();
            }
            fptr.endNonfiscalDocument();
            fptr.close();
         } else if (obnolor != null && cafe.getKkmprint().equals("True")) {
             Obnolor sh = new Obnolor();
             try {
                 sh.startNonFiscal(obnolor);
                 for (String it : vozvrat) {
                     sh.addText(obnolor, it);
                 }
                 sh.endNonFiscal(obnolor);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }
    }

    public void createPayCheck() {
        // The separate slip prints first, and only for a non-SBP card payment with receipt
        // printing on.
        if (mainActivity.set2can && mainActivity.intBeznal > 0 && mainActivity.printReceipt & !mainActivity.isSBP) { createSlip(); };
        if (mainActivity.printerPresent && cafe.getKkmprint().equals("False") && mainActivity.printReceipt) {
            Kassa kassa = new Kassa().getFromBaseByCheck(mainActivity.order.getOrder(), 1, context);
            // With no kassa record for this order nothing prints, but baseOpen and the server send
            // below still run.
            if (kassa.getNum() != null) {
                String razd_str = "----------------------------------------------------------------\n";
                // The default layout is 64 columns, matching the 64-dash separator. Widths above
                // 42 keep it.
                Integer ozero = 64;
                String tovar = " Товар                                Цена х Количество = Сумма \n";
                Integer shirKniga = 17;
                Integer skidkafont = 16;
                Printer pr = new Printer().getFromBase(cafe.getPrinter(), context);
                pr.clearCommandList();
                pr.setFont(1);
                if (pr.getWith() <= 42) {
                    shirKniga = 1;
                    skidkafont = 1;
                    ozero = pr.getWith();
                    // At exactly 42 columns the enlarged title fonts are kept. Narrower printers
                    // drop to font 1 with 32-column texts.
                    if (ozero == 42) {
                        razd_str = "------------------------------------------\n";
                        shirKniga = 17;
                        skidkafont = 16;
                        tovar = " Товар          Цена х Количество = Сумма \n";
                    } else {
                        razd_str = "--------------------------------\n";
                        tovar = "Товар     Цена х Кол-во = Сумма \n";
                    }
                }
                if (cafe.getBannerChek().length() > 0) pr.addText(cafe.getBannerChek() + "\n", 0, "center");
                pr.addText(cafe.getNamecafe() + "\n", shirKniga, "center");
                pr.addText(cafe.getAddress() + "\n", 0, "center");
                pr.addText("заказ: " + mainActivity.order.getOrder() + "\n", shirKniga, "right");
                pr.addText("Покупатель: " + klient.getName() + " " + klient.getPhone() + "\n", 0, "left");
                String daty = mainActivity.order.getDate();
                // When the end timestamp is longer than 11 characters, its tail from index 11 is
                // appended, printing the order as a "start-end" span.
                if (mainActivity.order.getDend().length() > 11) daty = mainActivity.order.getDate() + "-" + mainActivity.order.getDend().substring(11);
                String name = "Кассир " + mainActivity.numerator.getKassirLastName();
                pr.addText(name + pr.probelCheck(name + daty, ozero) + daty + "\n", 0, "left");
                name = "Смена #" + mainActivity.order.getSmena().toString();
                String cheka = "Чек #" + kassa.getNum().toString();
                // A single space holds the slot when tables are off or there is at most one guest,
                // so the four-field line keeps its shape.
                String stoll = " ";
                if (cafe.getUseTable()) stoll = "Стол #" + mainActivity.order.getTable().toString();
                String gosti = " ";
                if (mainActivity.order.getGosti() > 1) gosti = "Гостей #" + mainActivity.order.getGosti().toString();
                daty = pr.probelCheck(name + cheka + stoll + gosti, ozero);
                // Keeps the last third of the padding for each of the three gaps. For example, 12
                // spaces give gaps of 4. With 10 spaces the gaps are 3 each, so the line ends one
                // short.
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
                    // Money is in kopecks. A weighted item charges price per portion, so price
                    // 50000, portion 1000, amount 250 gives 12500, printed "=125.00". Integer
                    // division drops any fractional kopeck, and a zero portion throws
                    // ArithmeticException.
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
                    // A GTIN longer than one character tags the line with "[M]".
                    if (basket.getGtin().length()>1) name = name + "[M]";
                    pr.addText(name + pr.probelCheck(name + tovarStr + sum_order, ozero) + tovarStr + sum_order + "\n", 0, "left");
                }
                String sum_order;
                if (kassa.getSumSkidka() > 0) {
                    sum_order = String.format("%d.%02d", kassa.getSumSkidka() / 100, kassa.getSumSkidka() % 100);
                    // The discount and total lines pad to fixed widths of 23 and 21, whatever the
                    // printer width.
                    name = "СКИДКА:" + pr.probelCheck("СКИДКА:" + sum_order, 23) + sum_order;
                    pr.addText(name + "\n", skidkafont, "right");
                }
                // The printed total is the sum of the payments, not of the item lines above.
                Integer summa = kassa.getSumBeznal() + kassa.getSumNal() + kassa.getSumKredit();
                sum_order = String.format("%d.%02d", (summa / 100), (summa % 100));
                name = "ИТОГ:" + pr.probelCheck("ИТОГ:" + sum_order, 21) + sum_order;
                pr.addText(name + "\n", shirKniga, "right");
                pr.addText(razd_str, 0, "center");
                name = "ВНЕСЕНО:\n";
                // Tendered cash is cash plus change, printed with kopecks forced to 00. The cash
                // drawer opens only when this is positive.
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
                // Card details are embedded in the receipt only for a non-SBP card payment with a
                // transaction on hand.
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
                // The fiscal block prints only once a fiscal time exists. KKM data is reloaded
                // from the base first.
                if (kassa.getFrtime() != null) {
                    kkm.getFromBase(context);
                    name = "ЗН ККТ: " + kkm.getZnum();
                    String name2 = "РН ККТ: " + kkm.getRegnum();
                    String name3 = "ФН №" + kkm.getFnnum();
                    String name4 = "ФД №" + kassa.getFd();
                    String name5 = "ФП №" + kassa.getFp();
                    String name6 = "ИНН: " + cafe.getInn();
                    String name7 = "Сайт ФНС: " + kkm.getFnswww();
                    Integer nalog = Integer.valueOf(mainActivity.order.getNalog());
                    String name8 = "СНО: УСН";
                    // Codes 1 and 2 both print УСН. Any code outside 0–4 prints ПАТЕНТ.
                    switch (nalog) {
                        case 0:
                            name8 = "СНО: ОСН";
                            break;
                        case 1:
                            name8 = "СНО: УСН";
                            break;
                        case 2:
                            name8 = "СНО: УСН";
                            break;
                        case 3:
                            name8 = "СНО: ЕНВД";
                            break;
                        case 4:
                            name8 = "СНО: ЕСХН";
                            break;
                        default:
                            name8 = "СНО: ПАТЕНТ";
                            break;
                    }
                    pr.addText(cafe.getOooip() + "\n", 0, "left");
                    pr.addText("КАССОВЫЙ ЧЕК" + pr.probelCheck("КАССОВЫЙ ЧЕК ПРИХОД", ozero) + "ПРИХОД\n", 0, "left");
                    pr.addText(name + pr.probelCheck(name + name6, ozero) + name6 + "\n", 0, "left");
                    pr.addText(name2 + pr.probelCheck(name2 + name4, ozero) + name4 + "\n", 0, "left");
                    pr.addText(name3 + pr.probelCheck(name3 + name5, ozero) + name5 + "\n", 0, "left");
                    pr.addText(name7 + pr.probelCheck(name7 + name8, ozero) + name8 + "\n", 0, "left");
                    // Reads frtime by fixed character positions, so "YYYY-MM-DD hh:mm:ss" becomes
                    // "YYYYMMDDThhmmss". A value shorter than 19 characters throws
                    // StringIndexOutOfBoundsException. The sum is the same payment total in
                    // rubles.kopecks.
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
        // These run whether or not anything was printed.
        baseOpen = true;
        mainActivity.sendToServerNow();
    }
}
