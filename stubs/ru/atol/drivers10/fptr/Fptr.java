/*
 * Each command checks the connection, then the open receipt, document and shift, then the input
 * ids it needs, and ends in ok() or fail(), which alone set errorCode and errorDescription.
 * getParam* read the output map and give 0, an empty string, null, false or an empty array for an
 * id with no value of that type.
 */
package ru.atol.drivers10.fptr;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the ATOL fiscal register driver (ru.atol.drivers10.fptr), which no registry serves:
 * a register held in memory, so that the app runs without the device. It keeps what a register
 * keeps: the connection, the shift (closed, open, or open for more than 24 hours), the open receipt
 * with its items, total and payments, a non-fiscal document, the marking codes under check, the
 * document and shift numbers, the last fiscal document and the clock. The parameters set before a
 * command are its input and are dropped after it; what a command answers is read with getParam*.
 * A command given out of order (no connection, a receipt closed that was never opened, a shift
 * opened that is open, an X or Z report of a closed shift...) answers -1 and leaves its code and
 * text in errorCode()/errorDescription().
 * The first receipt of a closed shift opens the shift, as a register does.
 *
 * The parameter ids are the numbers Atol.java uses; the names below say what Atol.java uses them
 * for. Numbers only the device knows come from System properties: atol.serialNumber,
 * atol.registrationNumber, atol.fnSerialNumber, atol.ofdName, atol.fnsSite and atol.ffdVersion
 * (105, 110 or 120). The stand-in has no link to the marking service: a marking code check ends at
 * once with the result 0 (not checked).
 */
public class Fptr implements IFptr {

    // command selectors
    private static final int DATA_TYPE = 65587;
    private static final int FN_DATA_TYPE = 65622;
    private static final int REPORT_TYPE = 65546;
    private static final int RECEIPT_TYPE = 65545;
    private static final int PAYMENT_TYPE = 65564;
    // values
    private static final int SERIAL_NUMBER = 65559;
    private static final int SHIFT_STATE = 65592;
    private static final int DATE_TIME = 65590;
    private static final int FFD_VERSION = 65629;
    private static final int FISCAL_SIGN = 65626;
    private static final int DOCUMENT_NUMBER = 65598;
    private static final int DOCUMENT_CLOSED = 65644;
    private static final int DOCUMENT_PRINTED = 65709;
    private static final int RECEIPT_ELECTRONICALLY = 65572;
    private static final int COMMODITY_NAME = 65631;
    private static final int PRICE = 65632;
    private static final int QUANTITY = 65633;
    private static final int TAX_TYPE = 65569;
    private static final int SUM = 65613;
    private static final int PAYMENT_SUM = 65565;
    private static final int TAG_VALUE = 65624;
    private static final int NOMENCLATURE_TYPE = 65695;
    private static final int GTIN = 65696;
    private static final int MARKING_CODE = 65760;
    private static final int MARKING_CODE_STATUS = 65846;
    private static final int MARKING_CODE_VALIDATION_READY = 65850;
    private static final int MARKING_CODE_VALIDATION_RESULT = 65886;
    private static final int TEXT = 65536;
    private static final int BARCODE = 65576;
    private static final int BARCODE_TYPE = 65577;
    // fiscal tags
    private static final int TAG_CASHIER_NAME = 1021;
    private static final int TAG_CASHIER_INN = 1203;
    private static final int TAG_BUYER_CONTACT = 1008;
    private static final int TAG_REGISTRATION_NUMBER = 1037;
    private static final int TAG_OFD_NAME = 1046;
    private static final int TAG_FNS_SITE = 1060;

    // queryData / fnQueryData selectors, report types
    private static final int DT_SHIFT_STATE = 14;
    private static final int DT_SERIAL_NUMBER = 16;
    private static final int FNDT_FN_INFO = 2;
    private static final int FNDT_LAST_DOCUMENT = 5;
    private static final int FNDT_FFD_VERSIONS = 7;
    private static final int FNDT_REG_INFO = 9;
    private static final int RT_CLOSE_SHIFT = 0;
    private static final int RT_X = 1;
    private static final int RT_OFD_EXCHANGE_STATUS = 3;
    private static final int RT_KKT_INFO = 5;
    private static final int RT_OFD_TEST = 6;

    /** The answer of a marking code check without the marking service: not checked. */
    private static final long VALIDATION_NOT_CHECKED = 0;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final int E_OK = 0;
    private static final int E_NO_CONNECTION = 1;
    private static final int E_NO_PARAM = 2;
    private static final int E_INVALID_PARAM = 3;
    private static final int E_NOT_SUPPORTED = 4;
    private static final int E_SHIFT_OPENED = 5;
    private static final int E_SHIFT_CLOSED = 6;
    private static final int E_SHIFT_EXPIRED = 7;
    private static final int E_RECEIPT_OPENED = 8;
    private static final int E_RECEIPT_CLOSED = 9;
    private static final int E_DOCUMENT_OPENED = 10;
    private static final int E_DOCUMENT_CLOSED = 11;
    private static final int E_NOT_PAID = 12;
    private static final int E_NO_MARKING_CHECK = 13;

    private final Map<String, String> pendingSettings = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, Object> input = new HashMap<>();
    private final Map<Integer, Object> output = new HashMap<>();
    private int errorCode = E_OK;
    private String errorDescription = "Ошибок нет";

    private boolean connected;
    private long clockOffset;
    private String cashierName;
    private String cashierInn;

    private boolean shiftOpen;
    private Date shiftOpenedAt;
    private int shiftNumber;
    private int receiptNumber;
    // The fiscal storage holds its registration report as document 1.
    private long documentNumber = 1;
    private Date lastDocumentDate = new Date();
    private String lastFiscalSign = fiscalSign(1, lastDocumentDate, 0);

    private boolean receiptOpen;
    private int receiptType;
    private boolean receiptElectronically;
    private String buyerContact;
    private final List<Item> items = new ArrayList<>();
    private Long receiptTotal;
    private final List<Payment> payments = new ArrayList<>();
    private boolean nonfiscalOpen;

    private String markingCodeUnderCheck;
    private final List<String> acceptedMarkingCodes = new ArrayList<>();

    private static class Item {
        String name;
        long price;
        double quantity;
        long sum;
        int tax;
        String markingCode;
    }

    private static class Payment {
        int type;
        long sum;
    }

    public Fptr(Context context) {
    }

    // ---- settings and parameters ----

    @Override
    public void setSingleSetting(String key, String value) {
        pendingSettings.put(key, value);
    }

    @Override
    public int applySingleSettings() {
        // The settings are stored but nothing here reads them, so the connection settings the app
        // applies choose no device or port, unlike the driver, which connects as they say.
        settings.putAll(pendingSettings);
        pendingSettings.clear();
        return ok();
    }

    @Override
    public void setParam(int paramId, int value) {
        input.put(paramId, (long) value);
    }

    @Override
    public void setParam(int paramId, long value) {
        input.put(paramId, value);
    }

    @Override
    public void setParam(int paramId, double value) {
        input.put(paramId, value);
    }

    @Override
    public void setParam(int paramId, boolean value) {
        input.put(paramId, value);
    }

    @Override
    public void setParam(int paramId, String value) {
        input.put(paramId, value);
    }

    @Override
    public void setParam(int paramId, Date value) {
        input.put(paramId, value);
    }

    @Override
    public void setParam(int paramId, byte[] value) {
        input.put(paramId, value);
    }

    @Override
    public long getParamInt(int paramId) {
        Object value = output.get(paramId);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public String getParamString(int paramId) {
        Object value = output.get(paramId);
        return value == null ? "" : value.toString();
    }

    @Override
    public Date getParamDateTime(int paramId) {
        Object value = output.get(paramId);
        return value instanceof Date ? (Date) value : null;
    }

    @Override
    public boolean getParamBool(int paramId) {
        Object value = output.get(paramId);
        return value instanceof Boolean && (Boolean) value;
    }

    @Override
    public byte[] getParamByteArray(int paramId) {
        Object value = output.get(paramId);
        return value instanceof byte[] ? (byte[]) value : new byte[0];
    }

    @Override
    public int errorCode() {
        return errorCode;
    }

    @Override
    public String errorDescription() {
        return errorDescription;
    }

    // ---- connection ----

    @Override
    public int open() {
        // Always succeeds and reaches no device, unlike the driver, which fails when the register
        // does not answer.
        connected = true;
        return ok();
    }

    @Override
    public int close() {
        connected = false;
        return ok();
    }

    // ---- queries ----

    @Override
    public int queryData() {
        if (!connected) return noConnection();
        if (!input.containsKey(DATA_TYPE)) return noParam(DATA_TYPE);
        switch ((int) inLong(DATA_TYPE)) {
            case DT_SERIAL_NUMBER:
                output.put(SERIAL_NUMBER, setting("atol.serialNumber", "00000000000001"));
                return ok();
            case DT_SHIFT_STATE:
                output.put(SHIFT_STATE, (long) shiftState());
                output.put(DATE_TIME, now());
                return ok();
            default:
                return notSupported();
        }
    }

    @Override
    public int fnQueryData() {
        if (!connected) return noConnection();
        if (!input.containsKey(FN_DATA_TYPE)) return noParam(FN_DATA_TYPE);
        switch ((int) inLong(FN_DATA_TYPE)) {
            case FNDT_REG_INFO:
                output.put(TAG_REGISTRATION_NUMBER, setting("atol.registrationNumber", "0000000000000001"));
                output.put(TAG_OFD_NAME, setting("atol.ofdName", "ОФД"));
                output.put(TAG_FNS_SITE, setting("atol.fnsSite", "www.nalog.gov.ru"));
                return ok();
            case FNDT_FN_INFO:
                output.put(SERIAL_NUMBER, setting("atol.fnSerialNumber", "0000000000000001"));
                return ok();
            case FNDT_FFD_VERSIONS:
                output.put(FFD_VERSION, Long.valueOf(setting("atol.ffdVersion", "120")));
                return ok();
            case FNDT_LAST_DOCUMENT:
                output.put(DOCUMENT_NUMBER, documentNumber);
                output.put(FISCAL_SIGN, lastFiscalSign);
                output.put(DATE_TIME, lastDocumentDate);
                return ok();
            default:
                return notSupported();
        }
    }

    @Override
    public int checkDocumentClosed() {
        if (!connected) return noConnection();
        output.put(DOCUMENT_CLOSED, !receiptOpen);
        // Always true here because nothing is printed, unlike a register, which reports a document
        // as not printed when printing fails, for example when it runs out of paper.
        output.put(DOCUMENT_PRINTED, true);
        return ok();
    }

    @Override
    public int continuePrint() {
        if (!connected) return noConnection();
        return ok();
    }

    // ---- cashier, clock, shift, reports ----

    @Override
    public int operatorLogin() {
        if (!connected) return noConnection();
        if (!input.containsKey(TAG_CASHIER_NAME)) return noParam(TAG_CASHIER_NAME);
        cashierName = inString(TAG_CASHIER_NAME);
        cashierInn = inString(TAG_CASHIER_INN);
        return ok();
    }

    @Override
    public int writeDateTime() {
        if (!connected) return noConnection();
        if (!(input.get(DATE_TIME) instanceof Date)) return noParam(DATE_TIME);
        // Only an offset from the computer's clock is kept, and now() adds it, where the driver
        // writes the time into the register.
        clockOffset = ((Date) input.get(DATE_TIME)).getTime() - System.currentTimeMillis();
        return ok();
    }

    @Override
    public int openShift() {
        if (!connected) return noConnection();
        if (receiptOpen) return fail(E_RECEIPT_OPENED, "Чек открыт - операция невозможна");
        if (shiftOpen) return fail(E_SHIFT_OPENED, "Смена открыта - операция невозможна");
        openShiftNow();
        return ok();
    }

    @Override
    public int report() {
        if (!connected) return noConnection();
        if (!input.containsKey(REPORT_TYPE)) return noParam(REPORT_TYPE);
        if (receiptOpen) return fail(E_RECEIPT_OPENED, "Чек открыт - операция невозможна");
        if (nonfiscalOpen) return fail(E_DOCUMENT_OPENED, "Открыт нефискальный документ - операция невозможна");
        switch ((int) inLong(REPORT_TYPE)) {
            case RT_CLOSE_SHIFT:
                if (!shiftOpen) return fail(E_SHIFT_CLOSED, "Смена закрыта - операция невозможна");
                shiftOpen = false;
                newDocument(0);
                return ok();
            case RT_X:
                if (!shiftOpen) return fail(E_SHIFT_CLOSED, "Смена закрыта - операция невозможна");
                // An X report only needs an open shift and prints nothing, unlike the register,
                // which prints the shift's totals.
                return ok();
            case RT_OFD_EXCHANGE_STATUS:
            case RT_KKT_INFO:
            // Answered at once with no exchange and no printout, where the register would contact
            // the OFD or print its report.
            case RT_OFD_TEST:
                return ok();
            default:
                return notSupported();
        }
    }

    // ---- receipts ----

    @Override
    public int openReceipt() {
        if (!connected) return noConnection();
        if (receiptOpen) return fail(E_RECEIPT_OPENED, "Чек уже открыт");
        if (nonfiscalOpen) return fail(E_DOCUMENT_OPENED, "Открыт нефискальный документ - операция невозможна");
        if (!input.containsKey(RECEIPT_TYPE)) return noParam(RECEIPT_TYPE);
        int type = (int) inLong(RECEIPT_TYPE);
        if (type != 1 && type != 2 && type != 4 && type != 5) return invalidParam(RECEIPT_TYPE);
        if (shiftExpired()) return fail(E_SHIFT_EXPIRED, "Смена превысила 24 часа");
        if (!shiftOpen) openShiftNow();
        receiptOpen = true;
        receiptType = type;
        receiptElectronically = input.get(RECEIPT_ELECTRONICALLY) instanceof Boolean && (Boolean) input.get(RECEIPT_ELECTRONICALLY);
        buyerContact = inString(TAG_BUYER_CONTACT);
        items.clear();
        payments.clear();
        receiptTotal = null;
        return ok();
    }

    @Override
    public int registration() {
        if (!connected) return noConnection();
        if (!receiptOpen) return fail(E_RECEIPT_CLOSED, "Чек закрыт - операция невозможна");
        for (int id : new int[]{COMMODITY_NAME, PRICE, QUANTITY, TAX_TYPE}) {
            if (!input.containsKey(id)) return noParam(id);
        }
        Item item = new Item();
        item.name = inString(COMMODITY_NAME);
        item.price = kopecks(inDouble(PRICE));
        item.quantity = inDouble(QUANTITY);
        item.sum = Math.round(item.price * item.quantity);
        item.tax = (int) inLong(TAX_TYPE);
        item.markingCode = inString(MARKING_CODE);
        items.add(item);
        return ok();
    }

    @Override
    public int receiptTotal() {
        if (!connected) return noConnection();
        if (!receiptOpen) return fail(E_RECEIPT_CLOSED, "Чек закрыт - операция невозможна");
        if (!input.containsKey(SUM)) return noParam(SUM);
        receiptTotal = kopecks(inDouble(SUM));
        return ok();
    }

    @Override
    public int payment() {
        if (!connected) return noConnection();
        if (!receiptOpen) return fail(E_RECEIPT_CLOSED, "Чек закрыт - операция невозможна");
        if (!input.containsKey(PAYMENT_TYPE)) return noParam(PAYMENT_TYPE);
        if (!input.containsKey(PAYMENT_SUM)) return noParam(PAYMENT_SUM);
        Payment payment = new Payment();
        payment.type = (int) inLong(PAYMENT_TYPE);
        payment.sum = kopecks(inDouble(PAYMENT_SUM));
        payments.add(payment);
        return ok();
    }

    @Override
    public int closeReceipt() {
        if (!connected) return noConnection();
        if (!receiptOpen) return fail(E_RECEIPT_CLOSED, "Чек закрыт - операция невозможна");
        long total = receiptTotal != null ? receiptTotal : itemsSum();
        long paid = 0;
        for (Payment payment : payments) {
            paid += payment.sum;
        }
        if (paid < total) return fail(E_NOT_PAID, "Сумма оплат меньше итога чека");
        receiptOpen = false;
        receiptNumber++;
        // Nothing is printed or sent: closing only moves the counters, the date and the fiscal
        // sign, unlike the register, which prints the receipt or sends it electronically.
        newDocument(total);
        return ok();
    }

    @Override
    public int cancelReceipt() {
        if (!connected) return noConnection();
        if (!receiptOpen) return fail(E_RECEIPT_CLOSED, "Чек закрыт - операция невозможна");
        receiptOpen = false;
        items.clear();
        payments.clear();
        receiptTotal = null;
        return ok();
    }

    @Override
    public int cashIncome() {
        return cashInOut();
    }

    @Override
    public int cashOutcome() {
        return cashInOut();
    }

    private int cashInOut() {
        if (!connected) return noConnection();
        if (receiptOpen) return fail(E_RECEIPT_OPENED, "Чек открыт - операция невозможна");
        if (!input.containsKey(SUM)) return noParam(SUM);
        if (shiftExpired()) return fail(E_SHIFT_EXPIRED, "Смена превысила 24 часа");
        // No sum is recorded and nothing is printed; like openReceipt this only opens a closed
        // shift, while the register prints a cash-in or cash-out document and counts the cash.
        if (!shiftOpen) openShiftNow();
        return ok();
    }

    // ---- driver utilities (no device needed) ----

    /**
     * The nomenclature code (tag 1162): two bytes of the code type (0x0002, 0x0003, 0x0005 or
     * 0x5408 for type 0 to 3), the GTIN as a six-byte number, then the serial number.
     */
    @Override
    public int utilFormNomenclature() {
        if (!input.containsKey(NOMENCLATURE_TYPE)) return noParam(NOMENCLATURE_TYPE);
        if (!input.containsKey(GTIN)) return noParam(GTIN);
        int[] codeTypes = {0x0002, 0x0003, 0x0005, 0x5408};
        int type = (int) inLong(NOMENCLATURE_TYPE);
        if (type < 0 || type >= codeTypes.length) return invalidParam(NOMENCLATURE_TYPE);
        long gtin;
        try {
            gtin = Long.parseLong(inString(GTIN));
        } catch (NumberFormatException e) {
            return invalidParam(GTIN);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(codeTypes[type] >> 8);
        out.write(codeTypes[type]);
        for (int shift = 40; shift >= 0; shift -= 8) {
            out.write((int) (gtin >> shift));
        }
        byte[] serial = inString(SERIAL_NUMBER).getBytes(Charset.forName("IBM866"));
        out.write(serial, 0, serial.length);
        output.put(TAG_VALUE, out.toByteArray());
        return ok();
    }

    /** The tags set before the call (ids below 65536) as TLV: tag, length (both two bytes, low byte first), value. */
    @Override
    public int utilFormTlv() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Object> entry : new TreeMap<>(input).entrySet()) {
            int tag = entry.getKey();
            if (tag >= 65536) continue;
            Object value = entry.getValue();
            byte[] bytes = value instanceof byte[] ? (byte[]) value
                    : String.valueOf(value).getBytes(Charset.forName("IBM866"));
            out.write(tag);
            out.write(tag >> 8);
            out.write(bytes.length);
            out.write(bytes.length >> 8);
            out.write(bytes, 0, bytes.length);
        }
        if (out.size() == 0) return noParam(1262);
        output.put(TAG_VALUE, out.toByteArray());
        return ok();
    }

    // ---- marking codes ----

    @Override
    public int beginMarkingCodeValidation() {
        if (!connected) return noConnection();
        if (!input.containsKey(MARKING_CODE)) return noParam(MARKING_CODE);
        if (!input.containsKey(MARKING_CODE_STATUS)) return noParam(MARKING_CODE_STATUS);
        markingCodeUnderCheck = inString(MARKING_CODE);
        output.put(MARKING_CODE_VALIDATION_READY, false);
        return ok();
    }

    @Override
    public int getMarkingCodeValidationStatus() {
        if (!connected) return noConnection();
        if (markingCodeUnderCheck == null) {
            // nothing is being checked, so there is nothing to wait for
            output.put(MARKING_CODE_VALIDATION_READY, true);
            return fail(E_NO_MARKING_CHECK, "Проверка кода маркировки не начата");
        }
        output.put(MARKING_CODE_VALIDATION_READY, true);
        output.put(MARKING_CODE_VALIDATION_RESULT, VALIDATION_NOT_CHECKED);
        return ok();
    }

    @Override
    public int acceptMarkingCode() {
        if (!connected) return noConnection();
        if (markingCodeUnderCheck == null) return fail(E_NO_MARKING_CHECK, "Проверка кода маркировки не начата");
        acceptedMarkingCodes.add(markingCodeUnderCheck);
        markingCodeUnderCheck = null;
        return ok();
    }

    @Override
    public int checkMarkingCodeValidationsReady() {
        if (!connected) return noConnection();
        // every check ends at once, so all started checks are ready
        output.put(MARKING_CODE_VALIDATION_READY, true);
        return ok();
    }

    // ---- non-fiscal document ----

    @Override
    public int beginNonfiscalDocument() {
        if (!connected) return noConnection();
        if (receiptOpen) return fail(E_RECEIPT_OPENED, "Чек открыт - операция невозможна");
        if (nonfiscalOpen) return fail(E_DOCUMENT_OPENED, "Нефискальный документ уже открыт");
        nonfiscalOpen = true;
        return ok();
    }

    @Override
    public int printText() {
        if (!connected) return noConnection();
        // Prints nothing, unlike the driver, which puts the text on the register's tape.
        return ok();
    }

    @Override
    public int printBarcode() {
        if (!connected) return noConnection();
        if (!input.containsKey(BARCODE)) return noParam(BARCODE);
        if (!input.containsKey(BARCODE_TYPE)) return noParam(BARCODE_TYPE);
        // Only checks that both parameters are set; no barcode is printed.
        return ok();
    }

    @Override
    public int endNonfiscalDocument() {
        if (!connected) return noConnection();
        if (!nonfiscalOpen) return fail(E_DOCUMENT_CLOSED, "Нефискальный документ не открыт");
        nonfiscalOpen = false;
        return ok();
    }

    // ---- state helpers ----

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private boolean shiftExpired() {
        return shiftOpen && now().getTime() - shiftOpenedAt.getTime() > DAY;
    }

    /** 0 closed, 1 open, 2 open for more than 24 hours. */
    private int shiftState() {
        if (!shiftOpen) return 0;
        return shiftExpired() ? 2 : 1;
    }

    private void openShiftNow() {
        shiftOpen = true;
        shiftNumber++;
        receiptNumber = 0;
        shiftOpenedAt = now();
        newDocument(0);
    }

    /** A fiscal document (shift report or receipt) goes into the fiscal storage. */
    private void newDocument(long total) {
        documentNumber++;
        lastDocumentDate = now();
        lastFiscalSign = fiscalSign(documentNumber, lastDocumentDate, total);
    }

    private String fiscalSign(long number, Date date, long total) {
        // A CRC32 over the storage's serial number, the document number, the time and the total,
        // written in decimal, where a real fiscal storage computes the fiscal sign itself; the
        // same inputs always give the same sign.
        CRC32 crc = new CRC32();
        String data = setting("atol.fnSerialNumber", "0000000000000001") + "|" + number + "|" + date.getTime() + "|" + total;
        crc.update(data.getBytes(Charset.forName("UTF-8")));
        return String.valueOf(crc.getValue());
    }

    private long itemsSum() {
        long sum = 0;
        for (Item item : items) {
            sum += item.sum;
        }
        return sum;
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    private static long kopecks(double rubles) {
        return Math.round(rubles * 100);
    }

    private long inLong(int id) {
        Object value = input.get(id);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private double inDouble(int id) {
        Object value = input.get(id);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private String inString(int id) {
        Object value = input.get(id);
        return value == null ? "" : value.toString();
    }

    private int ok() {
        errorCode = E_OK;
        errorDescription = "Ошибок нет";
        input.clear();
        return 0;
    }

    private int fail(int code, String description) {
        errorCode = code;
        errorDescription = description;
        input.clear();
        return -1;
    }

    private int noConnection() {
        return fail(E_NO_CONNECTION, "Соединение с ККТ не установлено");
    }

    private int noParam(int id) {
        return fail(E_NO_PARAM, "Не указан обязательный параметр " + id);
    }

    private int invalidParam(int id) {
        return fail(E_INVALID_PARAM, "Неверное значение параметра " + id);
    }

    private int notSupported() {
        return fail(E_NOT_SUPPORTED, "Не поддерживается");
    }
}
