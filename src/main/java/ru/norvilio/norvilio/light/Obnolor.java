/*
 * Drives a fiscal printer through a JavaPOS-style driver. configure copies jpos.xml from the app
 * assets, points the JavaPOS loader at that file, and merges a settings map (as built by init from
 * an Equipment) into the registry entry for an address. connect and disconnect run the open, claim
 * and enable lifecycle around the other calls, which all expect a printer that is already
 * connected. Most document operations (shift open, X and Z reports, both receipt variants, cash in
 * and out, the OFD calculation report, non-fiscal start) begin with prepare, which cancels any
 * open fiscal-storage document and resets the printer. Device checks, queried from
 * readDeviceMetrics on every call, choose between the isElves path (table writes and standard
 * JavaPOS receipt types) and a path that writes the cashier name and tags before each step.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnolor.fiscalprinter.FontNumber;
import com.obnolor.fiscalprinter.GCNGenerator;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import com.obnolor.fiscalprinter.command.BeginNonFiscalDocument;
import com.obnolor.fiscalprinter.command.CloseNonFiscal;
import com.obnolor.fiscalprinter.command.FSDocumentInfo;
import com.obnolor.fiscalprinter.command.FSReadDayParameters;
import com.obnolor.fiscalprinter.command.LongPrinterStatus;
import com.obnolor.fiscalprinter.command.PrinterDate;
import com.obnolor.fiscalprinter.command.PrinterDateTime;
import com.obnolor.fiscalprinter.command.PrinterTime;
import com.obnolor.util.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import static jpos.FiscalPrinterConst.FPTR_RT_CASH_IN;
import static jpos.FiscalPrinterConst.FPTR_RT_CASH_OUT;
import static jpos.FiscalPrinterConst.FPTR_RT_REFUND;
import static jpos.FiscalPrinterConst.FPTR_RT_SALES;
import static jpos.JposConst.JPOS_S_CLOSED;

/**
 * Wraps the Obnolor fiscal printer driver: JavaPOS configuration, connection, shifts, reports,
 * receipts, cash in/out and non-fiscal text. Almost every operation starts with prepare(), so any
 * document left open on the printer is cancelled first.
 */
public class Obnolor {

    /**
     * Settings are applied only when the registry already has an entry under address; an unknown
     * address is ignored without an error. The system properties are set before the manager is
     * requested, so the registry is populated from the freshly copied file.
     */
    public static void configure(String address, Context context, Map<String, String> settings) throws Exception {
        // getFilesPath is concatenated directly with the file name, so it must end with a
        // separator. Each call overwrites the earlier copy.
        copyAsset("jpos.xml", SysUtils.getFilesPath() + "jpos.xml", context);

        System.setProperty("jpos.config.populatorFileURL",
                "file://" + SysUtils.getFilesPath() + "jpos.xml");

        System.setProperty("jpos.config.regPopulatorClass",
                "jpos.config.simple.xml.SimpleXmlRegPopulator");

        JposEntryRegistry registry = JposServiceLoader
                .getManager().getEntryRegistry();

        if (registry.hasJposEntry(address)) {
            JposEntry entry = registry.getJposEntry(address);

            if (entry != null) {
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    String propertyName = setting.getKey();
                    String propertyValue = setting.getValue();
                    // This works as an upsert: keys already on the entry are modified, new keys
                    // are added, and entry properties absent from the map are kept unchanged.
                    if (entry.hasPropertyWithName(propertyName)) {
                        entry.modifyPropertyValue(propertyName, propertyValue);
                    } else {
                        entry.addProperty(propertyName, propertyValue);
                    }
                }
            }
        }

    }

    /**
     * Copies the asset in 1 KB chunks until read returns -1 at end of stream. Both streams are
     * closed in finally whether or not the copy succeeds.
     */
    public static void copyAsset(String assetName, String path, Context context) throws Exception {
        AssetManager as = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = as.open(assetName);
            out = new FileOutputStream(new File(path));
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Builds the settings map for configure from the equipment's interface code. "0" gives a
     * network port "address:port" with portType 2 and fdoMode 0; "1" gives portType 0 with the
     * bare address; "2" gives Bluetooth, portType 3 and fdoMode 1. Any other code yields no port
     * keys at all. getInterf and getModel must not be null, since equals and contains are called
     * on them.
     */
    public Map<String, String> init(Equipment equipment) {

        Map<String, String> params = new HashMap<String, String>();

        if (equipment.getInterf().equals("0")) {
            // For example, address A and port P become portName "A:P".
            params.put("portName", equipment.getAddress() + ":" + equipment.getPort());
            params.put("portType", "2");
            params.put("fdoMode", "0");
        }
        if (equipment.getInterf().equals("1")) {
            params.put("portName", equipment.getAddress());
            params.put("portType", "0");
        }
        if (equipment.getInterf().equals("2")) {
            params.put("portName", equipment.getAddress());
            params.put("portType", "3");

            // A model containing "BLE" selects the Bluetooth LE port class; any other model gets
            // the classic Bluetooth port class.
            if(equipment.getModel().contains("BLE")) {
                params.put("portClass", "com.obnolor.fiscalprinter.port.BluetoothLEPort");
            } else {
                params.put("portClass", "com.obnolor.fiscalprinter.port.BluetoothPort");
            }

            params.put("fdoMode", "1");
        }
        // Either model substring sets protocolType 1, and both checks run for every interface
        // code, including codes that set no port.
        if(equipment.getModel().contains("Элвес")) {
            params.put("protocolType", "1");
        }
        if(equipment.getModel().contains("Нано")) {
            params.put("protocolType", "1");
        }

        return params;
    }

    /**
     * An instance that is already open is closed first, so reconnecting starts from a clean state.
     * The JavaPOS order open, claim, enable is required. "ObnolorFptr" is looked up as a logical
     * device name in the registry that configure set up. claim waits up to 3000 ms.
     */
    public void connect(ObnolorFiscalPrinter printer) throws JposException {

        if (printer.getState() != JPOS_S_CLOSED) {
            printer.close();
        }
        printer.open("ObnolorFptr");
        printer.claim(3000);
        printer.setDeviceEnabled(true);
    }

    /**
     * Undoes connect in reverse order. Each step is guarded by the current state, so a partly
     * connected printer is taken down only as far as it got.
     */
    public void disconnect(ObnolorFiscalPrinter printer) throws JposException {

        if (printer.getDeviceEnabled()) {
            printer.setDeviceEnabled(false);
        }
        if (printer.getClaimed()) {
            printer.release();
        }
        if (printer.getState() != JPOS_S_CLOSED) {
            printer.close();
        }
    }

    /**
     * When the device is not enabled, a Kkm with no fields set is returned. Otherwise it reads the
     * table 18 identity fields, maps the FFD version code 0–4 to a label (any other code becomes
     * "no"), and maps the day status 0/1/other to closed/opened/expired.
     */
    public Kkm getInfoKKM(ObnolorFiscalPrinter printer) throws Exception {
        Kkm kkm = new Kkm();
        if (printer.getDeviceEnabled()) {
            kkm.setZnum(printer.readTable(18, 1, 1)); // серийный номер ККТ
            kkm.setRegnum(printer.readTable(18, 1, 3)); // регистрационный номер ККТ
            kkm.setFnnum(printer.readTable(18, 1, 4)); // серийный номер ФН
            kkm.setOfd(printer.readTable(18, 1, 10)); // наименование ОФД
            kkm.setFnswww(printer.readTable(18, 1, 11)); // сайт ОФД

            int version = printer.readFFDVersion();
            if (version == 0) {
                kkm.setFfd("1.0");
            } else if (version == 1) {
                kkm.setFfd("1.0 NEW");
            } else if (version == 2) {
                kkm.setFfd("1.05");
            } else if (version == 3) {
                kkm.setFfd("1.1");
            } else if (version == 4) {
                kkm.setFfd("1.2");
            } else {
                kkm.setFfd("no");
            }

            long lastDocNumber = printer.fsReadStatus().getDocNumber(); // номер последнего документа ФН

            FSReadDayParameters day = new FSReadDayParameters();
            // The system password must be set on the command object before it is sent.
            day.setSysPassword(printer.getSysPassword());
            printer.fsReadDayParameters(day);

            int dayStatus = day.getDayStatus();
            if (dayStatus == 0) {
                kkm.setState("closed");
            } else if (dayStatus == 1) {
                kkm.setState("opened");
            } else {
                kkm.setState("expired");
            }
            // Дата открытия смены
            if (kkm.getState().equals("opened")) {
                long receiptNumber = day.getReceiptNumber(); // номер последнего чека
                // The shift-opening document is taken as the last fiscal-storage document number
                // minus the receipt count of the day. For example, last document 120 with 5
                // receipts gives document 115. Its date is used only if that document has type 2;
                // otherwise dateTime stays unset.
                long docNumber = lastDocNumber - receiptNumber;

                FSDocumentInfo doc = printer.fsFindDocument(docNumber);
                int type = doc.getDocumentType();

                if (type == 2) {
                    PrinterDateTime time = doc.getDateTime();
                    Calendar calendar = Calendar.getInstance();
                    // The printer month is one-based and Calendar months are zero-based, hence the
                    // -1. Seconds and milliseconds are left as they were in the current time.
                    calendar.set(
                            time.getYear(), // год
                            time.getMonth() - 1, // месяц
                            time.getDay(), // день
                            time.getHours(), // часы
                            time.getMinutes() // минуты
                    );
                    kkm.setDateTime(calendar.getTime());
                }
            }
        }

        return kkm;
    }

    /**
     * Does nothing when the day is already open. Both branches end in openFiscalDay. On the
     * non-Elves path the time sync, cashier name, fsStartDayOpen and tag 1203 must come before it,
     * so that they attach to the shift-opening document.
     */
    public void openShift(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        prepare(printer);
        LongPrinterStatus status = printer.readLongPrinterStatus();
        if (status.getPrinterMode().isDayOpened() == false) {
            if (isElves(printer)) {
                // The cashier is stored in table 3, field 4 for the name and field 6 for the
                // VATIN. All eight rows are rewritten only when row 1's name differs from the
                // check's cashier. The VATIN is written here as given, without the 12-character
                // padding that tag 1203 gets.
                String name = printer.readTable(3, 1, 4);
                if (!name.equals(check.CashierName)) {
                    printer.writeTable(3, 1, 4, check.CashierName);
                    printer.writeTable(3, 1, 6, check.CashierVATIN);

                    printer.writeTable(3, 2, 4, check.CashierName);
                    printer.writeTable(3, 2, 6, check.CashierVATIN);

                    printer.writeTable(3, 3, 4, check.CashierName);
                    printer.writeTable(3, 3, 6, check.CashierVATIN);

                    printer.writeTable(3, 4, 4, check.CashierName);
                    printer.writeTable(3, 4, 6, check.CashierVATIN);

                    printer.writeTable(3, 5, 4, check.CashierName);
                    printer.writeTable(3, 5, 6, check.CashierVATIN);

                    printer.writeTable(3, 6, 4, check.CashierName);
                    printer.writeTable(3, 6, 6, check.CashierVATIN);

                    printer.writeTable(3, 7, 4, check.CashierName);
                    printer.writeTable(3, 7, 6, check.CashierVATIN);

                    printer.writeTable(3, 8, 4, check.CashierName);
                    printer.writeTable(3, 8, 6, check.CashierVATIN);
                }
            } else {
                sincTime(printer);
                printer.writeCashierName(check.CashierName);
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, check.CashierVATIN);
            }
            printer.openFiscalDay();
        }
    }

    /**
     * On the non-Elves path, the cashier name and the padded VATIN tag are written before the X
     * report so that they go into it. On Elves, only prepare runs before the report.
     */
    public void makeX(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        prepare(printer);
        if (!isElves(printer)) {
            printer.writeCashierName(check.CashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer, 1203, check.CashierVATIN);
        }
        printer.printXReport();
    }

    /**
     * Skips the report entirely when the day is already closed. On the non-Elves path,
     * fsStartDayClose is called before the VATIN tag so the tag belongs to the closing document.
     */
    public void makeZ(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        prepare(printer);
        LongPrinterStatus status = printer.readLongPrinterStatus();
        if (status.getPrinterMode().isDayClosed() == false) {
            if (!isElves(printer)) {
                printer.writeCashierName(check.CashierName);
                printer.fsStartDayClose();
                writeVATINTagIfNotNullAndNotEmpty(printer, 1203, check.CashierVATIN);
            }
            printer.printZReport();
        }
    }

    public String[] readLastReceipt(ObnolorFiscalPrinter printer) throws Exception {
        Vector<String> strings = printer.fsReadReceipt();
        return new String[] {strings.get(3), strings.get(4), strings.get(2)};
    }

    public void checkOfd(ObnolorFiscalPrinter printer) throws Exception {
        prepare(printer);
        printer.fsPrintCalcReport();
    }

    /**
     * Opens a closed day automatically, selects the receipt type, writes the cashier, VATIN and
     * tax system, and opens the receipt. It then registers each product with its unit and
     * product-code tags, writes the customer and settlement tags, records each non-zero payment,
     * and closes the receipt. An unknown PaymentType throws before any receipt is opened.
     */
    public void processCheck(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        prepare(printer);

        LongPrinterStatus status = printer.readLongPrinterStatus();
        if (status.getPrinterMode().isDayClosed()) {
            // The Elves auto-open skips the time sync and cashier write that the other path
            // performs.
            if (isElves(printer)) {
                printer.openFiscalDay();
            } else {
                sincTime(printer);
                printer.writeCashierName(check.CashierName);
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer,1203, check.CashierVATIN);
                printer.openFiscalDay();
            }
        }

        // Table 1, field 48 is written here before the receipt opens and again after
        // beginFiscalReceipt.
        if (isCashCore(printer)) {
            // Признак использования типов оплаты для кассовых чеков
            printer.writeTable(1, 1, 48, check.Electronic == true ? "1" : "0");
        }

        if (isElves(printer)) {
            if (check.PaymentType == 1) {
                printer.setFiscalReceiptType(FPTR_RT_SALES);
            } else if (check.PaymentType == 2) {
                printer.setFiscalReceiptType(FPTR_RT_REFUND);
            } else if (check.PaymentType == 3) {
                printer.setFiscalReceiptType(FPTR_RT_CASH_OUT);
            } else {
                throw new UnsupportedOperationException("Неизвестный тип чека " + check.PaymentType);
            }
        } else {
            // Unlike the shift and report calls, receipts send the cashier name with the suffix
            // shown. The numeric receipt types 100–103 are driver-specific codes for PaymentType
            // 1–4; on this path type 4 is accepted as well.
            printer.writeCashierName(check.CashierName + " Кассир");
            if (check.PaymentType == 1) {
                printer.setFiscalReceiptType(100);
            } else if (check.PaymentType == 2) {
                printer.setFiscalReceiptType(102);
            } else if (check.PaymentType == 3) {
                printer.setFiscalReceiptType(101);
            } else if (check.PaymentType == 4) {
                printer.setFiscalReceiptType(103);
            } else {
                throw new UnsupportedOperationException("Неизвестный тип чека " + check.PaymentType);
            }
        }
        writeVATINTagIfNotNullAndNotEmpty(printer, 1203, check.CashierVATIN);

        // Parameters 16, 18 and 19 are set on the printer before the receipt or item they belong
        // to is registered.
        printer.setParameter(16, check.getTaxVariant()); // Система налогообложения

        printer.beginFiscalReceipt(false); // Открыть чек

        if (check.Electronic) {
            if (isDesktop(printer) || isObnolorNano(printer)) {
                printer.writeTable(17, 1, 7, "1"); // Признак печати по запросу
            }
        }

        if (isCashCore(printer)) {
            // Признак использования типов оплаты для кассовых чеков
            printer.writeTable(1, 1, 48, check.Electronic == true ? "1" : "0");
        }

        // The table 1, field 43 flag is written only for Mobile devices whose firmware build is at
        // least 20041.
        if (isMobile(printer) && status.getFirmwareBuild() >= 20041) {
            // Признак наличия интернет платежей для ШТРИХ-М.Мобайл
            printer.writeTable(1, 1, 43, check.Electronic == true ? "1" : "0");
        }

        // На CashCore и Мобайл теги позиции пишутся до регистрации самой позиции
        boolean reverse = false;
        if (isCashCore(printer) || isMobile(printer)) reverse = true;

        // Each product costs several device round-trips, because isElves is queried again on every
        // iteration. Elves devices get only the item line, without tags.
        for (CashProduct product : check.cashProducts) {
            if (isElves(printer)) {
                fsOperationV2(printer, product);
            } else {
                // Without reverse, the item is registered first and the 1197 and 1162 operation
                // tags that follow attach to it. With reverse, the tags are written first and the
                // item comes last.
                if (!reverse) {
                    fsOperationV2(printer, product);
                }

                if (product.MeasurementUnit != null) {
                    printer.fsWriteOperationTag(1197, product.MeasurementUnit);
                }

                if (product.GoodCodeType != null) { // код товара

                    // The product code is written only when GoodCodeType is non-null. GoodCodeGTIN
                    // must then be numeric, or Long.valueOf throws.
                    byte[] gcn = generateKTN(product);
                    printer.fsWriteOperationTag(1162, gcn);
                }

                if (reverse) {
                    fsOperationV2(printer, product);
                }
            }
        }

        if (isElves(printer)) {
            // On Elves, each payment is passed with the same value as both amounts, and only cash
            // and electronic payments are sent.
            if (check.getCash() > 0) {
                printer.printRecTotal(check.getCash(), check.getCash(), "0");
            }
            if (check.getElectronicPayment() > 0) {
                printer.printRecTotal(check.getElectronicPayment(), check.getElectronicPayment(), "1");
            }
        } else {
            // The phone wins whenever it is non-null. A non-null but empty phone therefore writes
            // no 1008 tag at all, even if an email is set.
            if (check.CustomerPhone != null) {
                writeTagIfNotNullAndNotEmpty(printer,1008, check.CustomerPhone); // телефон получателя чека
            } else {
                writeTagIfNotNullAndNotEmpty(printer,1008, check.CustomerEmail); // email получателя чека
            }

            writeTagIfNotNullAndNotEmpty(printer,1117, check.SenderEmail); // email отправителя чека
            writeTagIfNotNullAndNotEmpty(printer,1009, check.AddressSettle); // адрес расчёта
            writeTagIfNotNullAndNotEmpty(printer,1187, check.PlaceSettle); // место расчёта

            if (check.getCash() > 0) {
                // The first argument is always the receipt total from getFullPay; the second is
                // the amount paid by that method. Cash includes the change, so 900 in cash with
                // 100 of change is recorded as 1000. The string is the payment type code.
                printer.printRecTotal(check.getFullPay(), check.getCash() + check.getSdacha(), "0");
            }
            if (check.getElectronicPayment() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getElectronicPayment(), "1");
            }
            if (check.getAdvancePayment() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getAdvancePayment(), "13");
            }
            if (check.getCredit() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getCredit(), "14");
            }
            if (check.getCashProvision() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getCashProvision(), "15");
            }
        }

        printer.endFiscalReceipt(false); // Закрыть чек
    }

    /**
     * Sets the 1214 and 1212 attributes, then registers one item line. Quantity and discounted
     * price are converted through the CashProduct helpers, and the unit is passed through as is,
     * possibly null.
     */
    private void fsOperationV2(ObnolorFiscalPrinter printer, CashProduct product) throws JposException {
        printer.setParameter(18, product.SignMethodCalculation); // 1214
        printer.setParameter(19, product.SignCalculationObject); // 1212
        Integer quantity = CashProduct.quantityInt(product.Quantity);
        Integer taxCode = product.getTaxObnolor(); // Использовать свойство getTaxObnolor вместо getTaxCode
        Long price = CashProduct.amountLong(product.PriceWithDiscount);
        Long priceBase = CashProduct.amountLong(product.Price);
        String unit = product.MeasurementUnit;
        printer.printRecItem(product.Name, 0, quantity, taxCode, price, unit);
    }

    /**
     * Same as fsOperationV2, except the unit argument is always empty. In processCheckFFD1_2, unit
     * data is sent through tags 1023 and 2108 instead.
     */
    private void fsOperationV3(ObnolorFiscalPrinter printer, CashProduct product) throws JposException {
        printer.setParameter(18, product.SignMethodCalculation); // 1214
        printer.setParameter(19, product.SignCalculationObject); // 1212
        Integer quantity = CashProduct.quantityInt(product.Quantity);
        Integer taxCode = product.getTaxObnolor(); // Использовать свойство getTaxObnolor вместо getTaxCode
        Long price = CashProduct.amountLong(product.PriceWithDiscount);
        Long priceBase = CashProduct.amountLong(product.Price);
        String unit = "";

        printer.printRecItem(product.Name, 0, quantity, taxCode, price, unit);
    }

    /**
     * Types "02", "03" and "05" pick their generators, and any other value falls through to
     * generate5408. GoodCodeGTIN is parsed as a decimal long and throws NumberFormatException if
     * it is not one.
     */
    private byte[] generateKTN(CashProduct product) throws Exception {
        byte[] gcn;

        if (product.GoodCodeType.equals("02")) {
            gcn = GCNGenerator.generate02(Long.valueOf(product.GoodCodeGTIN), product.GoodCodeSerial);
        } else if (product.GoodCodeType.equals("03")) {
            gcn = GCNGenerator.generate03(Long.valueOf(product.GoodCodeGTIN), product.GoodCodeSerial);
        } else if (product.GoodCodeType.equals("05")) {
            gcn = GCNGenerator.generate05(Long.valueOf(product.GoodCodeGTIN), product.GoodCodeSerial);
        } else {
            gcn = GCNGenerator.generate5408(Long.valueOf(product.GoodCodeGTIN), product.GoodCodeSerial);
        }

        return gcn;
    }

    /**
     * A variant of processCheck: marked product codes are checked before the receipt opens, items
     * go through fsOperationV3 with quantity and 2108 tags, and each marked item gets its code
     * attached after registration. The day opening, receipt type, flags and payment steps match
     * processCheck.
     */
    public void processCheckFFD1_2(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        prepare(printer);

        LongPrinterStatus status = printer.readLongPrinterStatus();
        if (status.getPrinterMode().isDayClosed()) {
            if (isElves(printer)) {
                printer.openFiscalDay();
            } else {
                sincTime(printer);
                printer.writeCashierName(check.CashierName);
                printer.fsStartDayOpen();
                writeVATINTagIfNotNullAndNotEmpty(printer,1203, check.CashierVATIN);
                printer.openFiscalDay();
            }
        }

        int itemCheckType = 1;
        // The mark check uses type 1 by default and 3 for a refund (PaymentType 2).
        if (check.PaymentType == 2) {itemCheckType = 3;}

        for (CashProduct product : check.cashProducts) {
            // GoodCodeMark must be non-null for every product, since length() is called on it here
            // and again below. The code bytes come from the platform default charset.
            if (product.GoodCodeMark.length() > 0) {
                byte[] imc = product.GoodCodeMark.getBytes();

                int subcmd = 0; // 0 - проверить
                Object[] param = new Object[10];
                param[0] = itemCheckType;
                param[1] = subcmd;
                param[2] = imc;
                param[3] = null;
                // The mark check is a two-step directIO exchange. 0x7F sends the check type,
                // subcommand 0 and the code bytes. Then 0x63 reuses the same array with param[0]
                // set to 1 and returns its result in param[1], which is cast to Integer.
                printer.directIO(0x7F, null, param);
                // Код сообщения: 0 - завершить, 1 - продолжать проверку
                subcmd = 1;
                param[0] = subcmd;
                printer.directIO(0x63, null, param);

                int itemCheckResult = (Integer) param[1];
            }
        }

        if (isCashCore(printer)) {
            // Признак использования типов оплаты для кассовых чеков
            printer.writeTable(1, 1, 48, check.Electronic == true ? "1" : "0");
        }

        if (isElves(printer)) {
            if (check.PaymentType == 1) {
                printer.setFiscalReceiptType(FPTR_RT_SALES);
            } else if (check.PaymentType == 2) {
                printer.setFiscalReceiptType(FPTR_RT_REFUND);
            } else if (check.PaymentType == 3) {
                printer.setFiscalReceiptType(FPTR_RT_CASH_OUT);
            } else {
                throw new UnsupportedOperationException("Неизвестный тип чека " + check.PaymentType);
            }
        } else {
            printer.writeCashierName(check.CashierName + " Кассир");
            if (check.PaymentType == 1) {
                printer.setFiscalReceiptType(100);
            } else if (check.PaymentType == 2) {
                printer.setFiscalReceiptType(102);
            } else if (check.PaymentType == 3) {
                printer.setFiscalReceiptType(101);
            } else if (check.PaymentType == 4) {
                printer.setFiscalReceiptType(103);
            } else {
                throw new UnsupportedOperationException("Неизвестный тип чека " + check.PaymentType);
            }
        }
        writeVATINTagIfNotNullAndNotEmpty(printer, 1203, check.CashierVATIN);

        printer.setParameter(16, check.getTaxVariant()); // Система налогообложения

        printer.beginFiscalReceipt(false); // Открыть чек

        if (check.Electronic) {
            if (isDesktop(printer) || isObnolorNano(printer)) {
                printer.writeTable(17, 1, 7, "1"); // Признак печати по запросу
            }
        }

        if (isCashCore(printer)) {
            // Признак использования типов оплаты для кассовых чеков
            printer.writeTable(1, 1, 48, check.Electronic == true ? "1" : "0");
        }

        if (isMobile(printer) && status.getFirmwareBuild() >= 20041) {
            // Признак наличия интернет платежей для ШТРИХ-М.Мобайл
            printer.writeTable(1, 1, 43, check.Electronic == true ? "1" : "0");
        }

        // На CashCore и Мобайл теги позиции пишутся до регистрации самой позиции
        boolean reverse = false;
        if (isCashCore(printer) || isMobile(printer)) reverse = true;

        for (CashProduct product : check.cashProducts) {
            if (isElves(printer)) {
                fsOperationV3(printer, product);
            } else {
                if (!reverse) {
                    fsOperationV3(printer, product);
                }

                if (product.MeasurementUnit != null) {
                    // These two tags are written only when MeasurementUnit is non-null, though
                    // their values come from Quantity and get2108, not from the unit.
                    printer.fsWriteOperationTag(1023, String.valueOf(product.Quantity)); // Целая и дробная часть
                    printer.fsWriteOperationTag(2108, String.valueOf(product.get2108()));
                }

                if (reverse) {
                    fsOperationV3(printer, product);
                }
            }

            // addItemCode must follow the item's registration so the code attaches to that item.
            // The four request tags are added only when ReqId is non-empty. ReqId must be
            // non-null, and 1265 combines ReqId and ReqTime in a query-string form.
            if (product.GoodCodeMark.length() > 0) {
                byte[] imc = product.GoodCodeMark.getBytes();
                printer.addItemCode(imc); // Добавить код

                if (product.ReqId.length() > 0) {
                    printer.fsWriteOperationTag(1262, "030");
                    printer.fsWriteOperationTag(1263, "21.11.2023");
                    printer.fsWriteOperationTag(1264, "1944");
                    printer.fsWriteOperationTag(1265,
                            "UUID=" + product.ReqId + "&Time=" + product.ReqTime);
                }
            }
        }

        if (isElves(printer)) {
            if (check.getCash() > 0) {
                printer.printRecTotal(check.getCash(), check.getCash(), "0");
            }
            if (check.getElectronicPayment() > 0) {
                printer.printRecTotal(check.getElectronicPayment(), check.getElectronicPayment(), "1");
            }
        } else {
            if (check.CustomerPhone != null) {
                writeTagIfNotNullAndNotEmpty(printer,1008, check.CustomerPhone); // телефон получателя чека
            } else {
                writeTagIfNotNullAndNotEmpty(printer,1008, check.CustomerEmail); // email получателя чека
            }

            writeTagIfNotNullAndNotEmpty(printer,1117, check.SenderEmail); // email отправителя чека
            writeTagIfNotNullAndNotEmpty(printer,1009, check.AddressSettle); // адрес расчёта
            writeTagIfNotNullAndNotEmpty(printer,1187, check.PlaceSettle); // место расчёта

            if (check.getCash() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getCash() + check.getSdacha(), "0");
            }
            if (check.getElectronicPayment() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getElectronicPayment(), "1");
            }
            if (check.getAdvancePayment() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getAdvancePayment(), "13");
            }
            if (check.getCredit() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getCredit(), "14");
            }
            if (check.getCashProvision() > 0) {
                printer.printRecTotal(check.getFullPay(), check.getCashProvision(), "15");
            }
        }

        printer.endFiscalReceipt(false); // Закрыть чек
    }

    /**
     * Null and empty values are skipped, so optional check fields can be passed without checks at
     * the call sites.
     */
    private void writeTagIfNotNullAndNotEmpty(ObnolorFiscalPrinter printer, int tagNumber, String tagValue) throws Exception {
        if (tagValue != null && !tagValue.isEmpty()) {
            printer.fsWriteTag(tagNumber, tagValue);
        }
    }

    /**
     * Pads the value to 12 characters before writing it, and skips null or empty values.
     */
    private void writeVATINTagIfNotNullAndNotEmpty(ObnolorFiscalPrinter printer, int tagNumber, String tagValue) throws Exception {
        if (tagValue != null && !tagValue.isEmpty()) {
            printer.fsWriteTag(tagNumber, formatInn(tagValue));
        }
    }


    private String formatInn(String inn) {
        return extendWithSpacesToFixedLength(inn, 12);
    }

    /**
     * Values already at or over the length are returned unchanged, not truncated. new char[n] is
     * all '\0', which replace turns into spaces; for example, a 10-character value gets 2 spaces
     * appended.
     */
    private String extendWithSpacesToFixedLength(String source, int length) {
        if (source.length() >= length) return source;
        return source + new String(new char[length - source.length()]).replace('\0', ' ');
    }

    /**
     * A non-zero document type in the fiscal-storage status means a document is still open. It is
     * cancelled before the reset so that the operation that follows can begin its own document.
     */
    private void prepare(ObnolorFiscalPrinter printer) throws JposException {
        printer.readLongPrinterStatus();
        if (printer.fsReadStatus().getDocType().getValue() != 0) {
            // отменить открытый документ ФН
            printer.fsCancelDocument();
        }
        printer.resetPrinter();
    }

    /**
     * Each of these checks sends a readDeviceMetrics request to the device; nothing is cached
     * between calls.
     */
    private boolean isDesktop(ObnolorFiscalPrinter printer) throws JposException {
        return printer.readDeviceMetrics().isDesktop();
    }

    private boolean isObnolorNano(ObnolorFiscalPrinter printer) throws JposException {
        return printer.readDeviceMetrics().isObnolorNano();
    }

    private boolean isMobile(ObnolorFiscalPrinter printer) throws JposException {
        return printer.readDeviceMetrics().isObnolorMobile();
    }

    private boolean isCashCore(ObnolorFiscalPrinter printer) throws JposException {
        return printer.readDeviceMetrics().isCashCore();
    }

    public boolean isElves(ObnolorFiscalPrinter printer) throws JposException {
        return printer.readDeviceMetrics().isElves();
    }

    /**
     * Writes the date, confirms it with the same value, then writes the time. Any exception is
     * only printed, so callers go on to open the shift even when the sync failed.
     */
    public void sincTime(ObnolorFiscalPrinter printer) {
        try {
            Calendar calendar = Calendar.getInstance();

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH) + 1;
            // The printer takes the month one-based and the year as an offset from 2000, so a
            // four-digit year Y is sent as Y - 2000.
            int year = calendar.get(Calendar.YEAR) - 2000;

            PrinterDate date = new PrinterDate(day, month, year);

            printer.writeDate(date);
            printer.confirmDate(date);

            int second = calendar.get(Calendar.SECOND);
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            printer.writeTime(new PrinterTime(hour, minute, second));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cash is converted to hundredths and rounded, so 15.5 becomes 1550. On Elves devices only
     * prepare runs and nothing is printed. Otherwise a cash-in receipt carries the sum as a single
     * cash payment.
     */
    public void cashIncom(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        Integer sum = (int) Math.round(check.Cash * 100);
        prepare(printer);
        if (!isElves(printer)) {
            printer.writeCashierName(check.CashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer,1203, check.CashierVATIN);
            printer.setFiscalReceiptType(FPTR_RT_CASH_IN);
            printer.beginFiscalReceipt(false);
            printer.printRecCash(sum);
            printer.printRecTotal(sum, sum, "0");
            printer.endFiscalReceipt(false);
        }
    }

    /**
     * Mirrors cashIncom with the cash-out receipt type. Rounding, the Elves no-op and the payment
     * code are the same.
     */
    public void cashOutcom(ObnolorFiscalPrinter printer, CashCheck check) throws Exception {
        Integer sum = (int) Math.round(check.Cash * 100);
        prepare(printer);
        if (!isElves(printer)) {
            printer.writeCashierName(check.CashierName);
            writeVATINTagIfNotNullAndNotEmpty(printer,1203, check.CashierVATIN);
            printer.setFiscalReceiptType(FPTR_RT_CASH_OUT);
            printer.beginFiscalReceipt(false);
            printer.printRecCash(sum);
            printer.printRecTotal(sum, sum, "0");
            printer.endFiscalReceipt(false);
        }
    }

    /**
     * Starts a non-fiscal document after prepare. Call addText any number of times, then
     * endNonFiscal. Neither of those two calls prepare.
     */
    public void startNonFiscal(ObnolorFiscalPrinter printer) throws Exception {
        prepare(printer);
        printer.beginNonFiscal();
    }

    public void addText(ObnolorFiscalPrinter printer, String text) throws Exception {
        printer.printText(text);
    }

    public void endNonFiscal(ObnolorFiscalPrinter printer) throws Exception {
        printer.endNonFiscal();
    }

    /**
     * Only resets the printer; it does not cancel an open fiscal-storage document the way prepare
     * does. On CashCore, a begin and a close command are sent with the user password; other
     * devices get only the reset.
     */
    public void nonFiscalDoc(ObnolorFiscalPrinter printer) throws JposException {

        printer.resetPrinter();

        boolean beginend = isCashCore(printer);

        if (beginend) {
            BeginNonFiscalDocument beginNonFiscal = new BeginNonFiscalDocument();
            beginNonFiscal.setPassword(printer.getUsrPassword());
            printer.executeCommand(beginNonFiscal);
        }

        new FontNumber(1);

        if (beginend) {
            CloseNonFiscal closeNonFiscal = new CloseNonFiscal();
            closeNonFiscal.setPassword(printer.getUsrPassword());
            printer.executeCommand(closeNonFiscal);
        }
    }
}
