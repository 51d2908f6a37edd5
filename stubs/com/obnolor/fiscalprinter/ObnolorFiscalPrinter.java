/*
 * Prints nothing and sends nothing to a device: every command only checks and changes the state
 * kept in this object, whereas the driver passes commands to the register, which prints the
 * documents and stores them in its fiscal storage.
 */
package com.obnolor.fiscalprinter;

import com.obnolor.fiscalprinter.command.BeginNonFiscalDocument;
import com.obnolor.fiscalprinter.command.CloseNonFiscal;
import com.obnolor.fiscalprinter.command.DeviceMetrics;
import com.obnolor.fiscalprinter.command.FSDocumentInfo;
import com.obnolor.fiscalprinter.command.FSReadDayParameters;
import com.obnolor.fiscalprinter.command.FSStatus;
import com.obnolor.fiscalprinter.command.LongPrinterStatus;
import com.obnolor.fiscalprinter.command.PrinterCommand;
import com.obnolor.fiscalprinter.command.PrinterDate;
import com.obnolor.fiscalprinter.command.PrinterDateTime;
import com.obnolor.fiscalprinter.command.PrinterTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: a fiscal register held in memory, behind the JavaPOS life cycle of the wrapped
 * jpos.FiscalPrinter (open by logical name from jpos.xml, claim, enable, release, close). It has
 * only the members Obnolor.java calls. It keeps what a register keeps: the shift (closed, open, or
 * open for more than 24 hours) with its receipt count, the document being made in the fiscal
 * storage, the open receipt with its items, payments and tags, a non-fiscal document, the printer
 * tables, the clock, and the documents of the fiscal storage (numbers, dates, fiscal signs).
 * Every command needs the device enabled; one given out of order throws JposException (JavaPOS
 * codes; register states as JPOS_E_EXTENDED with FiscalPrinterConst codes). The first receipt of a
 * closed shift opens the shift, as a register does. Amounts are in kopecks, quantities in
 * millionths, printRecTotal's description is the payment type ("0" cash).
 *
 * Numbers only the device knows come from System properties: obnolor.serialNumber,
 * obnolor.registrationNumber, obnolor.fnSerialNumber, obnolor.ofdName, obnolor.ofdSite,
 * obnolor.ffdVersion (0 to 4, 4 being FFD 1.2), obnolor.model (desktop, nano, mobile, cashcore,
 * elves; default desktop) and obnolor.firmwareBuild. The stand-in has no link to the marking
 * service: a marking code check (directIO) answers 0 (not checked).
 */
public class ObnolorFiscalPrinter {

    private static final int SYS_PASSWORD = 2;
    private static final int USR_PASSWORD = 1;
    private static final long DAY = 24L * 60 * 60 * 1000;

    // fiscal storage document types
    private static final int DOC_NONE = 0;
    private static final int DOC_REGISTRATION = 1;
    private static final int DOC_DAY_OPEN = 2;
    private static final int DOC_RECEIPT = 3;
    private static final int DOC_DAY_CLOSE = 5;
    private static final int DOC_CALC_REPORT = 21;

    private static final int DIO_CHECK_MARKING_CODE = 0x7F;
    private static final int DIO_MARKING_CODE_RESULT = 0x63;
    /** The answer of a marking code check without the marking service: not checked. */
    private static final int MARKING_NOT_CHECKED = 0;

    private final FiscalPrinter printer;

    private final Map<String, String> tables = new HashMap<>();
    private final Map<Integer, Integer> parameters = new HashMap<>();
    private long clockOffset;
    private PrinterDate writtenDate;
    private String cashierName;

    private boolean dayOpen;
    private Date dayOpenedAt;
    private int dayNumber;
    private int receiptsInDay;
    private int documentInProgress = DOC_NONE;
    private final List<Document> documents = new ArrayList<>();
    private final Map<Integer, String> documentTags = new HashMap<>();

    private int fiscalReceiptType;
    private final List<Long> itemSums = new ArrayList<>();
    private final List<String> paymentTypes = new ArrayList<>();
    private final List<Long> paymentSums = new ArrayList<>();
    private long cashAmount;
    private final List<Object[]> operationTags = new ArrayList<>();
    private final List<byte[]> itemCodes = new ArrayList<>();
    private boolean nonFiscal;
    private byte[] markingCodeUnderCheck;

    private static class Document {
        int type;
        Date date;
        long total;
        int receiptType;
        String fiscalSign;
    }

    public ObnolorFiscalPrinter(FiscalPrinter printer) {
        this.printer = printer;
        // the fiscal storage holds its registration report as document 1
        addDocument(DOC_REGISTRATION, 0);
    }

    // ---- JavaPOS life cycle (kept by jpos.FiscalPrinter) ----

    public int getState() {
        return printer.getState();
    }

    public void open(String logicalName) throws JposException {
        printer.open(logicalName);
    }

    public void claim(int timeout) throws JposException {
        printer.claim(timeout);
    }

    public boolean getClaimed() {
        return printer.getClaimed();
    }

    public void release() throws JposException {
        printer.release();
    }

    public boolean getDeviceEnabled() {
        return printer.getDeviceEnabled();
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        printer.setDeviceEnabled(enabled);
    }

    public void close() throws JposException {
        printer.close();
    }

    public int getSysPassword() {
        return SYS_PASSWORD;
    }

    public int getUsrPassword() {
        return USR_PASSWORD;
    }

    // ---- device information ----

    public DeviceMetrics readDeviceMetrics() throws JposException {
        checkEnabled();
        return new DeviceMetrics(setting("obnolor.model", "desktop"));
    }

    public int readFFDVersion() throws JposException {
        checkEnabled();
        return Integer.parseInt(setting("obnolor.ffdVersion", "4"));
    }

    public LongPrinterStatus readLongPrinterStatus() throws JposException {
        checkEnabled();
        int firmwareBuild = Integer.parseInt(setting("obnolor.firmwareBuild", "0"));
        return new LongPrinterStatus(new LongPrinterStatus.PrinterMode(dayOpen && !dayExpired(), !dayOpen), firmwareBuild);
    }

    /** Table 18 row 1 holds the registration data (fields 1, 3, 4, 10, 11); other cells are as written. */
    public String readTable(int table, int row, int field) throws JposException {
        checkEnabled();
        if (table == 18 && row == 1) {
            switch (field) {
                case 1:
                    return setting("obnolor.serialNumber", "0000000000000001");
                case 3:
                    return setting("obnolor.registrationNumber", "0000000000000001");
                case 4:
                    return setting("obnolor.fnSerialNumber", "0000000000000001");
                case 10:
                    return setting("obnolor.ofdName", "ОФД");
                case 11:
                    return setting("obnolor.ofdSite", "www.nalog.gov.ru");
            }
        }
        String value = tables.get(table + "," + row + "," + field);
        return value == null ? "" : value;
    }

    public void writeTable(int table, int row, int field, String value) throws JposException {
        checkEnabled();
        tables.put(table + "," + row + "," + field, value);
    }

    // ---- fiscal storage ----

    public FSStatus fsReadStatus() throws JposException {
        checkEnabled();
        return new FSStatus(documents.size(), documentInProgress);
    }

    public void fsReadDayParameters(FSReadDayParameters day) throws JposException {
        checkEnabled();
        if (day.getSysPassword() != SYS_PASSWORD) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неверный пароль");
        }
        day.setDayStatus(!dayOpen ? 0 : dayExpired() ? 2 : 1);
        day.setReceiptNumber(receiptsInDay);
    }

    public FSDocumentInfo fsFindDocument(long number) throws JposException {
        checkEnabled();
        if (number < 1 || number > documents.size()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Документ " + number + " не найден в ФН");
        }
        Document document = documents.get((int) number - 1);
        return new FSDocumentInfo(document.type, new PrinterDateTime(document.date));
    }

    /** The last receipt: receipt type, total, date and time (dd.MM.yyyy HH:mm), document number, fiscal sign. */
    public Vector<String> fsReadReceipt() throws JposException {
        checkEnabled();
        for (int i = documents.size() - 1; i >= 0; i--) {
            Document document = documents.get(i);
            if (document.type == DOC_RECEIPT) {
                Vector<String> receipt = new Vector<>();
                receipt.add(String.valueOf(document.receiptType));
                receipt.add(String.format(Locale.US, "%d.%02d", document.total / 100, document.total % 100));
                receipt.add(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(document.date));
                receipt.add(String.valueOf(i + 1));
                receipt.add(document.fiscalSign);
                return receipt;
            }
        }
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "В ФН нет чеков");
    }

    /**
     * The tag is only held in memory and dropped when the next document is added, so no document
     * carries it, whereas the register writes the tag into the document being made.
     */
    public void fsWriteTag(int tag, String value) throws JposException {
        checkEnabled();
        documentTags.put(tag, value);
    }

    public void fsCancelDocument() throws JposException {
        checkEnabled();
        if (documentInProgress == DOC_NONE) {
            throw wrongState("Нет открытого документа");
        }
        documentInProgress = DOC_NONE;
        clearReceipt();
    }

    public void fsPrintCalcReport() throws JposException {
        checkEnabled();
        checkNoDocument();
        addDocument(DOC_CALC_REPORT, 0);
    }

    // ---- cashier, clock ----

    public void writeCashierName(String name) throws JposException {
        // The name is kept but never put on a document, while a register prints the cashier on its
        // receipts and reports.
        checkEnabled();
        cashierName = name;
    }

    public void writeDate(PrinterDate date) throws JposException {
        checkEnabled();
        writtenDate = date;
    }

    /** The date takes effect when confirmed with the same value it was written with. */
    public void confirmDate(PrinterDate date) throws JposException {
        checkEnabled();
        if (writtenDate == null || !writtenDate.equals(date)) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_BAD_DATE, "Дата не совпадает с записанной");
        }
        Calendar clock = Calendar.getInstance();
        clock.setTime(now());
        clock.set(2000 + date.getYear(), date.getMonth() - 1, date.getDay());
        setClock(clock);
        writtenDate = null;
    }

    public void writeTime(PrinterTime time) throws JposException {
        checkEnabled();
        Calendar clock = Calendar.getInstance();
        clock.setTime(now());
        clock.set(Calendar.HOUR_OF_DAY, time.getHour());
        clock.set(Calendar.MINUTE, time.getMinute());
        clock.set(Calendar.SECOND, time.getSecond());
        setClock(clock);
    }

    // ---- shift and reports ----

    public void fsStartDayOpen() throws JposException {
        checkEnabled();
        checkNoDocument();
        if (dayOpen) throw wrongState("Смена открыта");
        documentInProgress = DOC_DAY_OPEN;
    }

    public void openFiscalDay() throws JposException {
        checkEnabled();
        if (documentInProgress != DOC_NONE && documentInProgress != DOC_DAY_OPEN) throw wrongState("Открыт документ");
        if (dayOpen) throw wrongState("Смена открыта");
        openDay();
    }

    /**
     * Only checks state and records nothing, where a register prints the X report of the shift.
     */
    public void printXReport() throws JposException {
        checkEnabled();
        checkNoDocument();
    }

    public void fsStartDayClose() throws JposException {
        checkEnabled();
        checkNoDocument();
        if (!dayOpen) throw wrongState("Смена закрыта");
        documentInProgress = DOC_DAY_CLOSE;
    }

    public void printZReport() throws JposException {
        checkEnabled();
        if (documentInProgress != DOC_NONE && documentInProgress != DOC_DAY_CLOSE) throw wrongState("Открыт документ");
        if (!dayOpen) throw wrongState("Смена закрыта");
        dayOpen = false;
        documentInProgress = DOC_NONE;
        addDocument(DOC_DAY_CLOSE, 0);
    }

    public void resetPrinter() throws JposException {
        checkEnabled();
        nonFiscal = false;
    }

    // ---- receipts ----

    public void setFiscalReceiptType(int type) throws JposException {
        checkEnabled();
        if (documentInProgress == DOC_RECEIPT) throw wrongState("Чек открыт");
        fiscalReceiptType = type;
    }

    public void setParameter(int id, int value) throws JposException {
        checkEnabled();
        parameters.put(id, value);
    }

    public void beginFiscalReceipt(boolean printHeader) throws JposException {
        checkEnabled();
        checkNoDocument();
        if (nonFiscal) throw wrongState("Открыт нефискальный документ");
        if (dayExpired()) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_DAY_END_REQUIRED, "Смена превысила 24 часа");
        }
        if (!dayOpen) openDay();
        clearReceipt();
        documentInProgress = DOC_RECEIPT;
    }

    /** price 0 means unitPrice times quantity (millionths). */
    public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
        checkReceipt();
        // Only the sum is kept: description, VAT rate and unit name are ignored, while a register
        // prints them and totals the VAT. With price 0, unitPrice 12000 and quantity 1500000, the
        // sum is 12000 times 1.5, that is 18000.
        itemSums.add(price != 0 ? price : Math.round(unitPrice * (quantity / 1000000.0)));
    }

    public void printRecCash(long amount) throws JposException {
        checkReceipt();
        cashAmount += amount;
    }

    public void fsWriteOperationTag(int tag, String value) throws JposException {
        checkReceipt();
        operationTags.add(new Object[]{tag, value});
    }

    public void fsWriteOperationTag(int tag, byte[] value) throws JposException {
        checkReceipt();
        operationTags.add(new Object[]{tag, value});
    }

    public void addItemCode(byte[] code) throws JposException {
        checkReceipt();
        itemCodes.add(code);
    }

    /** One payment: description is the payment type ("0" cash). */
    public void printRecTotal(long total, long payment, String description) throws JposException {
        checkReceipt();
        paymentTypes.add(description);
        paymentSums.add(payment);
    }

    /**
     * Closes the receipt. The receipt sum is the sum of its items (of printRecCash for a cash
     * deposit or withdrawal, which is no fiscal document). Non-cash payments may not exceed it,
     * all payments must cover it; otherwise the receipt stays open.
     */
    public void endFiscalReceipt(boolean printHeader) throws JposException {
        checkReceipt();
        long sum = 0;
        for (long itemSum : itemSums) {
            sum += itemSum;
        }
        if (itemSums.isEmpty()) sum = cashAmount;
        long paid = 0;
        long nonCash = 0;
        for (int i = 0; i < paymentSums.size(); i++) {
            paid += paymentSums.get(i);
            if (!paymentTypes.get(i).equals("0")) nonCash += paymentSums.get(i);
        }
        if (nonCash > sum) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_RECEIPT_TOTAL_OVERFLOW,
                    "Безналичная сумма больше суммы чека");
        }
        if (paid < sum) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE,
                    "Неверное состояние: оплата меньше суммы чека");
        }
        documentInProgress = DOC_NONE;
        if (!itemSums.isEmpty()) {
            receiptsInDay++;
            addDocument(DOC_RECEIPT, sum);
        }
        clearReceipt();
    }

    /** Marking code check: 0x7F starts it (param[2] the code), 0x63 reads the result into param[1]. */
    public void directIO(int command, int[] data, Object object) throws JposException {
        checkEnabled();
        Object[] param = (Object[]) object;
        if (command == DIO_CHECK_MARKING_CODE) {
            markingCodeUnderCheck = (byte[]) param[2];
        } else if (command == DIO_MARKING_CODE_RESULT) {
            if (markingCodeUnderCheck == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Проверка кода маркировки не начата");
            }
            param[1] = MARKING_NOT_CHECKED;
            markingCodeUnderCheck = null;
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неизвестная команда " + command);
        }
    }

    // ---- non-fiscal document ----

    public void beginNonFiscal() throws JposException {
        checkEnabled();
        checkNoDocument();
        if (nonFiscal) throw wrongState("Нефискальный документ уже открыт");
        nonFiscal = true;
    }

    /**
     * The text is ignored; the driver prints it.
     */
    public void printText(String text) throws JposException {
        checkEnabled();
    }

    public void endNonFiscal() throws JposException {
        checkEnabled();
        if (!nonFiscal) throw wrongState("Нефискальный документ не открыт");
        nonFiscal = false;
    }

    public void executeCommand(PrinterCommand command) throws JposException {
        checkEnabled();
        if (command.getPassword() != USR_PASSWORD) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Неверный пароль");
        }
        // Any other command is accepted without effect, whereas the driver sends every command to
        // the device.
        if (command instanceof BeginNonFiscalDocument) {
            beginNonFiscal();
        } else if (command instanceof CloseNonFiscal) {
            endNonFiscal();
        }
    }

    // ---- state helpers ----

    private void checkEnabled() throws JposException {
        if (printer.getState() == JposConst.JPOS_S_CLOSED) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "Устройство закрыто");
        }
        if (!printer.getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "Устройство не включено");
        }
    }

    private void checkNoDocument() throws JposException {
        if (documentInProgress != DOC_NONE) throw wrongState("Открыт документ");
    }

    private void checkReceipt() throws JposException {
        checkEnabled();
        if (documentInProgress != DOC_RECEIPT) throw wrongState("Чек не открыт");
    }

    private static JposException wrongState(String text) {
        return new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE, text);
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private void setClock(Calendar clock) {
        clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
    }

    private boolean dayExpired() {
        return dayOpen && now().getTime() - dayOpenedAt.getTime() > DAY;
    }

    private void openDay() {
        dayOpen = true;
        dayNumber++;
        receiptsInDay = 0;
        dayOpenedAt = now();
        documentInProgress = DOC_NONE;
        addDocument(DOC_DAY_OPEN, 0);
    }

    private void addDocument(int type, long total) {
        Document document = new Document();
        document.type = type;
        document.date = now();
        document.total = total;
        document.receiptType = fiscalReceiptType;
        // The fiscal sign is a hash of the storage's serial number, document number, time and
        // total, masked to a non-negative 32-bit value, whereas a fiscal storage computes the sign
        // with its own key.
        long sign = (setting("obnolor.fnSerialNumber", "0000000000000001") + "|" + (documents.size() + 1) + "|"
                + document.date.getTime() + "|" + total).hashCode() & 0xFFFFFFFFL;
        document.fiscalSign = String.valueOf(sign);
        documents.add(document);
        documentTags.clear();
    }

    private void clearReceipt() {
        itemSums.clear();
        paymentTypes.clear();
        paymentSums.clear();
        cashAmount = 0;
        operationTags.clear();
        itemCodes.clear();
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
