/*
 * Drives an ATOL fiscal register through the IFptr driver. `init` applies connection settings from
 * an `Equipment` record. The other methods each open the driver, set numbered parameters and run
 * one driver operation: a query, shift, report, receipt, cash movement or non-fiscal print. Most
 * of them close the connection again. `processCheck` and `processCheckFFD1_2` leave it open and
 * record in `receiptOpened` whether the register accepted the receipt. `checkDocumentClosed` on
 * the same instance then reads that flag to confirm, reprint or cancel the receipt. Fiscal
 * operations log the cashier in first, using the name and VATIN carried by `CashCheck`.
 */
package ru.norvilio.norvilio.light;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Stateless apart from `receiptOpened`; the driver and equipment data are passed in on each call
 * rather than held by the instance.
 */
public class Atol {

    // Whether the register opened the receipt of the last processCheck; one it refused (a shift
    // over 24 hours...) leaves no open document, which checkDocumentClosed must not take for a
    // closed receipt.
    private boolean receiptOpened;

    public Atol() {
    }
    /**
     * Chooses the driver port kind from `getInterf()`: "0" uses address and port for a network
     * link, "1" uses the address as a USB device path, "2" uses it as a Bluetooth MAC. Any other
     * value sets no connection setting before `applySingleSettings` runs. A null `getInterf()`
     * throws a `NullPointerException` on the first `equals`.
     */
    public void init(IFptr fptr, Equipment equipment) {
        if (equipment.getInterf().equals("0")) {  // LAN
            fptr.setSingleSetting("Port", String.valueOf(2));
            fptr.setSingleSetting("IPAddress",equipment.getAddress());
            fptr.setSingleSetting("IPPort", equipment.getPort());
        }
        if (equipment.getInterf().equals("1")) {   // USB
            fptr.setSingleSetting("Port", String.valueOf(1));
            fptr.setSingleSetting("UsbDevicePath", equipment.getAddress());
        }
        if (equipment.getInterf().equals("2")) {   // Bluetooth
            fptr.setSingleSetting("Port", String.valueOf(3));
            fptr.setSingleSetting("MACAddress", equipment.getAddress());
        }
        fptr.applySingleSettings();
    }

    /**
     * Opens the connection, runs four queries in turn, copies each answer into a new `Kkm` and
     * closes. Each `setParam` selects what the following `queryData` or `fnQueryData` returns, and
     * the getters right after that query read its answer.
     */
    public Kkm getInfoKKM(IFptr fptr) {
        Kkm kkm = new Kkm();
        fptr.open();

        fptr.setParam(65587, 16);
        fptr.queryData();
        kkm.setZnum(fptr.getParamString(65559));

        fptr.setParam(65622, 9);
        fptr.fnQueryData();
        kkm.setRegnum(fptr.getParamString(1037));
        kkm.setOfd(fptr.getParamString(1046));
        kkm.setFnswww(fptr.getParamString(1060));

        fptr.setParam(65622, 2);
        fptr.fnQueryData();
        kkm.setFnnum(fptr.getParamString(65559));

        // FFD
        fptr.setParam(65622, 7);
        fptr.fnQueryData();
        long ffd = fptr.getParamInt(65629);
        // The driver reports the format version as an integer, e.g. 110 becomes "1.1"; any value
        // other than 105, 110 or 120 is stored as "not".
        if (ffd == 105) {
            kkm.setFfd("1.05");
        } else if (ffd == 110) {
            kkm.setFfd("1.1");
        } else if (ffd == 120) {
            kkm.setFfd("1.2");
        } else {
            kkm.setFfd("not");
        }

        fptr.setParam(65587, 14);
        fptr.queryData();
        // 0 - closed, 1 - opened, иначе - expired
        if (fptr.getParamInt(65592) == 0) {
            kkm.setState("closed");
        } else if (fptr.getParamInt(65592) == 1) {
            kkm.setState("opened");
        } else {
            kkm.setState("expired");
        }
        // The date-time comes from the same status query that supplied the shift state above.
        kkm.setDateTime(fptr.getParamDateTime(65590));
        fptr.close();
        return kkm;
    }

    /**
     * The `||` short-circuits, so `checkDocumentClosed` is only queried when `openShift` returned
     * a non-negative code. The connection is closed whether the shift opened or not.
     */
    public boolean openShift(IFptr fptr, CashCheck cashCheck) {
        // возвращает false если смена не открылась
        Boolean successfull = true;
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();
        // A shift the register refuses to open (e.g. one already open) fails like an unchecked
        // document.
        if (fptr.openShift() < 0 || fptr.checkDocumentClosed() < 0) {
            // не удалось проверить состояние документа
            successfull = false;
        }
        fptr.close();
        return successfull;
    }

    /**
     * Follows the `openShift` sequence but runs `report` instead, with report-type value 1;
     * `makeZ` differs only by passing 0.
     */
    public boolean makeX(IFptr fptr, CashCheck cashCheck) {
        Boolean successfull = true;
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();
        fptr.setParam(65546, 1);
        // A report the register refuses (e.g. of a closed shift) fails like an unchecked document.
        if (fptr.report() < 0 || fptr.checkDocumentClosed() < 0) {
            // не удалось проверить состояние документа
            successfull = false;
        }
        fptr.close();
        return  successfull;
    }

    /**
     * Mirror of `makeX` with report-type value 0. A negative result from either `report` or the
     * closed-document check returns false, and the connection is closed in both cases.
     */
    public boolean makeZ(IFptr fptr, CashCheck cashCheck) {
        Boolean successfull = true;
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();
        fptr.setParam(65546, 0);
        if (fptr.report() < 0 || fptr.checkDocumentClosed() < 0) {
            successfull = false;
        }
        fptr.close();
        return successfull;
    }

    /**
     * Sends the device's current time, taken from `Calendar` in the default time zone, to the
     * register clock.
     */
    public void setTime(IFptr fptr) {
        fptr.open();
        fptr.setParam(65590, Calendar.getInstance(TimeZone.getDefault()).getTime());
        fptr.writeDateTime();
    }

    public void connect(IFptr fptr) {
        fptr.open();
    }

    public void disconnect(IFptr fptr) {
        fptr.close();
    }

    /**
     * Builds a fiscal receipt without marking-code checks: receipt type, optional electronic
     * delivery, one registration per product, the total, then payments and `closeReceipt`. Return
     * codes of the intermediate driver calls are not examined. The connection stays open so
     * `checkDocumentClosed` can inspect the result.
     */
    public void processCheck(IFptr fptr,CashCheck cashCheck) {
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();

        // `PaymentType` 1 to 4 map to driver receipt types 1, 2, 4 and 5. Any other value throws
        // before `openReceipt`, so `receiptOpened` keeps whatever an earlier call on this instance
        // left in it.
        if (cashCheck.PaymentType == 1) {
            fptr.setParam(65545, 1);
        } else if (cashCheck.PaymentType == 2) {
            fptr.setParam(65545, 2);
        } else if (cashCheck.PaymentType == 3) {
            fptr.setParam(65545, 4);
        } else if (cashCheck.PaymentType == 4) {
            fptr.setParam(65545, 5);
        } else {
            throw new UnsupportedOperationException("Неизвестный тип чека " + cashCheck.PaymentType);
        }
        // For an electronic receipt the phone takes priority over email: the email is sent only
        // when `CustomerPhone` is null, so even an empty phone string suppresses it.
        if(cashCheck.Electronic){
            fptr.setParam(65572, true);
            if(cashCheck.CustomerPhone!=null){
                fptr.setParam(1008, cashCheck.CustomerPhone);
            }
            else {
                fptr.setParam(1008, cashCheck.CustomerEmail);
            }
        }

        // Products are still registered and payments still made after the register refuses
        // `openReceipt`; only `checkDocumentClosed` acts on the flag.
        receiptOpened = fptr.openReceipt() >= 0;
        for (int i = 0; i < cashCheck.cashProducts.size(); i++) {
            CashProduct product = cashCheck.cashProducts.get(i);
            // A nomenclature code is formed only when `GoodCodeGTIN` has at least two characters.
            // `GoodCodeType` selects the code kind, and an unlisted type sets no kind. The bytes
            // formed by `utilFormNomenclature` are read back from the driver and passed on as
            // parameter 1162 for this item.
            if (product.GoodCodeGTIN.length() > 1) {
                if (product.GoodCodeType.equals("02")) {
                    fptr.setParam(65695,0);
                }
                else if (product.GoodCodeType.equals("03")) {
                    fptr.setParam(65695,1);
                }
                else if (product.GoodCodeType.equals("05")) {
                    fptr.setParam(65695,2);
                }
                else if (product.GoodCodeType.equals("5408")) {
                    fptr.setParam(65695,3);
                }
                fptr.setParam(65696, product.GoodCodeGTIN);
                fptr.setParam(65559, product.GoodCodeSerial);
                fptr.utilFormNomenclature();
                fptr.setParam(1162, fptr.getParamByteArray(65624));
            }
            fptr.setParam(65631, product.Name);
            fptr.setParam(65632, product.PriceWithDiscount);
            fptr.setParam(65633, product.Quantity);
            fptr.setParam(1197, product.MeasurementUnit);
            // ставка налога
            switch (product.Tax) {
                case 0:
                    fptr.setParam(65569, 6);
                    break;
                case 1:
                    fptr.setParam(65569, 5);
                    break;
                case 2:
                    fptr.setParam(65569, 2);
                    break;
                case 3:
                    fptr.setParam(65569, 7);
                    break;
                case 4:
                    fptr.setParam(65569, 4);
                    break;
                case 5:
                    fptr.setParam(65569, 8);
                    break;
            }
            fptr.setParam(1212, product.SignCalculationObject);
            fptr.setParam(1214, product.SignMethodCalculation);
            fptr.registration();
        }
        // The total given to `receiptTotal` is Cash + ElectronicPayment + Credit; `CashProvision`
        // and `Sdacha` are not part of it. For example, Cash 100, ElectronicPayment 50 and Credit
        // 0 give 150.
        Double pay = cashCheck.Cash+cashCheck.ElectronicPayment+cashCheck.Credit;
        fptr.setParam(65613, pay);
        fptr.receiptTotal();

        // Payments are sent in a fixed order (electronic, cash, credit, provision), and each one
        // only when its amount is positive.
        if(cashCheck.ElectronicPayment>0){
            fptr.setParam(65564, 1);
            fptr.setParam(65565, cashCheck.ElectronicPayment);
            fptr.payment();
        }
        if(cashCheck.Cash>0){
            fptr.setParam(65564, 0);
            // The cash tendered includes the change `Sdacha`, so Cash 100 with Sdacha 20 pays 120
            // against a cash share of 100.
            fptr.setParam(65565, cashCheck.Cash+cashCheck.Sdacha);
            fptr.payment();
        }
        if(cashCheck.Credit>0){

            fptr.setParam(65564, 3);
            fptr.setParam(65565, cashCheck.Credit);
            fptr.payment();
        }
        if(cashCheck.CashProvision>0){
            fptr.setParam(65564, 4);
            fptr.setParam(65565, cashCheck.CashProvision);
            fptr.payment();
        }
        // Only a failure of `closeReceipt` is logged, with the driver's error code and text; the
        // caller learns the outcome from `checkDocumentClosed`.
        if (fptr.closeReceipt()< 0) {
            Log.e("error kkm", String.format("%d [%s]", fptr.errorCode(), fptr.errorDescription()));
        }
    }

    /**
     * Same receipt flow as `processCheck`, with marking codes added. Each non-empty `GoodCodeMark`
     * is validated before the receipt opens, and the result is stored on the product and sent
     * again when that product is registered. The method waits until all validations are ready
     * before closing the receipt. It does no GTIN nomenclature step, and it sends `get2108()` for
     * each item where `processCheck` sends `MeasurementUnit`.
     */
    public void processCheckFFD1_2(IFptr fptr,CashCheck cashCheck) {
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();

        // Marking type is 1 by default and 3 when PaymentType is 2. The same value is used for
        // validation and registration, so both places must agree.
        Integer markingType = 1;
        if (cashCheck.PaymentType == 2) {
            markingType=3;
        }
        //валидация кодов МД
        for (int i = 0; i < cashCheck.cashProducts.size(); i++) {
            CashProduct product = cashCheck.cashProducts.get(i);
            //валидация МД
            if (product.GoodCodeMark.length()>0){
                fptr.setParam(65826, 256);
                fptr.setParam(65760, product.GoodCodeMark);
                fptr.setParam(65846,markingType);
                fptr.setParam(65852,0);
                // запрос отправки запроса на проверку кода маркировки
                fptr.beginMarkingCodeValidation();
                // проверяем статус валидации кода маркировки. цикл опроса заканчивается, когда проверка готова
                do {
                    fptr.getMarkingCodeValidationStatus();
                } while (!fptr.getParamBool(65850));
                // Получить результат валидации по коду маркировки
                product.validationResult=fptr.getParamInt(65886);
                // принять код маркировки
                fptr.acceptMarkingCode();
            }
        }
        if (cashCheck.PaymentType == 1) {
            fptr.setParam(65545, 1);
        } else if (cashCheck.PaymentType == 2) {
            fptr.setParam(65545, 2);
        } else if (cashCheck.PaymentType == 3) {
            fptr.setParam(65545, 4);
        } else if (cashCheck.PaymentType == 4) {
            fptr.setParam(65545, 5);
        } else {
            throw new UnsupportedOperationException("Неизвестный тип чека " + cashCheck.PaymentType);
        }
        if(cashCheck.Electronic){
            fptr.setParam(65572, true);
            if(cashCheck.CustomerPhone!=null){
                fptr.setParam(1008, cashCheck.CustomerPhone);
            }
            else {
                fptr.setParam(1008, cashCheck.CustomerEmail);
            }
        }

        receiptOpened = fptr.openReceipt() >= 0;
        for (int i = 0; i < cashCheck.cashProducts.size(); i++) {
            CashProduct product = cashCheck.cashProducts.get(i);

            byte [] userAttrTlv = new byte[]{};
            // The industry attribute TLV is built only for PaymentType 1, a mark longer than one
            // character and a non-empty ReqId. Otherwise userAttrTlv stays empty and 1260 is not
            // set below.
            if (product.GoodCodeMark.length()>1&&cashCheck.PaymentType == 1) {
                // Fixed attribute values plus the product's request UUID and time are packed by
                // `utilFormTlv`, and the resulting bytes are read back from the driver.
                if (product.ReqId.length()>0) {
                    fptr.setParam(1262, "030");
                    fptr.setParam(1263, "21.11.2023");
                    fptr.setParam(1264, "1944");
                    fptr.setParam(1265, "UUID="+product.ReqId+"&Time="+product.ReqTime);
                    fptr.utilFormTlv();
                    userAttrTlv=fptr.getParamByteArray(65624);
                }
            }

            fptr.setParam(65631, product.Name);
            fptr.setParam(65632, product.PriceWithDiscount);
            fptr.setParam(65633, product.Quantity);
            fptr.setParam(65851, product.get2108());
            // ставка налога
            switch (product.Tax) {
                case 0:
                    fptr.setParam(65569, 6);
                    break;
                case 1:
                    fptr.setParam(65569, 5);
                    break;
                case 2:
                    fptr.setParam(65569, 2);
                    break;
                case 3:
                    fptr.setParam(65569, 7);
                    break;
                case 4:
                    fptr.setParam(65569, 4);
                    break;
                case 5:
                    fptr.setParam(65569, 8);
                    break;
            }

            fptr.setParam(1212, product.SignCalculationObject);
            fptr.setParam(1214, product.SignMethodCalculation);

            // Every mark longer than one character passed through the validation loop above, so
            // `validationResult` has been assigned there before `longValue` is called on it.
            if (product.GoodCodeMark.length()>1) {
                if (userAttrTlv.length > 0) {
                    fptr.setParam(1260, userAttrTlv);
                }
                fptr.setParam(65760, product.GoodCodeMark);
                fptr.setParam(65846, markingType);
                fptr.setParam(65886, product.validationResult.longValue());
                fptr.setParam(65852, 0);
            }

            fptr.registration();
        }
        // Same total and payment sequence as `processCheck`: the total excludes `CashProvision`
        // and `Sdacha`, and the cash payment adds the change.
        Double pay = cashCheck.Cash+cashCheck.ElectronicPayment+cashCheck.Credit;
        fptr.setParam(65613, pay);
        fptr.receiptTotal();

        if(cashCheck.ElectronicPayment>0){
            fptr.setParam(65564, 1);
            fptr.setParam(65565, cashCheck.ElectronicPayment);
            fptr.payment();
        }
        if(cashCheck.Cash>0){
            fptr.setParam(65564, 0);
            fptr.setParam(65565, cashCheck.Cash+cashCheck.Sdacha);
            fptr.payment();
        }
        if(cashCheck.Credit>0){

            fptr.setParam(65564, 3);
            fptr.setParam(65565, cashCheck.Credit);
            fptr.payment();
        }
        if(cashCheck.CashProvision>0){
            fptr.setParam(65564, 4);
            fptr.setParam(65565, cashCheck.CashProvision);
            fptr.payment();
        }
        // ждём завершения проверки всех кодов маркировки
        do {
            fptr.checkMarkingCodeValidationsReady();
        } while (!fptr.getParamBool(65850));
        if (fptr.closeReceipt()< 0) {
            Log.e("error kkm", String.format("%d [%s]", fptr.errorCode(), fptr.errorDescription()));
        }
    }

    /**
     * Deposits `cashCheck.Cash` into the drawer after cashier login; `cashOutcom` below withdraws
     * the same way. Neither examines the driver's result.
     */
    public void cashIncom(IFptr fptr,CashCheck cashCheck) {
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();
        fptr.setParam(65613,cashCheck.Cash);
        fptr.cashIncome();
        fptr.close();
    }
    public void cashOutcom(IFptr fptr,CashCheck cashCheck) {
        fptr.open();
        fptr.setParam(1021,cashCheck.CashierName);
        fptr.setParam(1203,cashCheck.CashierVATIN);
        fptr.operatorLogin();
        fptr.setParam(65613,cashCheck.Cash);
        fptr.cashOutcome();
        fptr.close();
    }

    /**
     * Relies on `receiptOpened` set by the last receipt call on this instance, so it must follow
     * `processCheck` or `processCheckFFD1_2`. Up to three status queries are made, with a
     * one-second pause after each failure. For example, two failures then a success makes three
     * queries and two pauses. Three failures fall through to "false" without cancelling the
     * receipt.
     */
    public String checkDocumentClosed(IFptr fptr) {
        // возвращает
        //"false" если чек не открылся, не закрылся или состояние не удалось получить за 3 попытки
        //"true" если чек закрылся и напечатан
        //"true print" если чек закрылся, но допечатать его не удалось
        if (!receiptOpened) {
            fptr.close();
            return "false";
        }
        Integer count=3;
        while (count>0) {
            count--;
            if (fptr.checkDocumentClosed() < 0) {
                // не удалось проверить состояние документа
                Log.e("Close Atol", "false check");
                Log.e("Close Atol", fptr.errorDescription());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // успешно получили состояние о закрытии чека
                // если чек не закрыт - отменить чек
                // The receipt is not closed, so it is cancelled. Only this path closes the
                // connection; the other returns leave it open.
                if (!fptr.getParamBool(65644)) {
                    fptr.cancelReceipt();
                    fptr.close();
                    return "false";
                } else {
                    Log.e("Close Atol", "true");

                    // чек закрыт, но не напечатан - допечатать
                    if (!fptr.getParamBool(65709)) {
                        if (fptr.continuePrint() < 0) {
                            // не удалось напечатать документ
                            return "true print";
                        }
                    }
                    return "true";
                }
            }
        }
        return "false";
    }
    /**
     * Prints a fixed service slip outside any receipt: three text lines, a barcode, the barcode's
     * data string as text, and a long hex string. Each print step sits between
     * `beginNonfiscalDocument` and `endNonfiscalDocument`, so the register treats them as one
     * document.
     */
    public void nonFiscalDoc(IFptr fptr){
        fptr.open();
        // Начать формирование нефискального документа
        fptr.beginNonfiscalDocument();

        // Печать нефискального документа
        fptr.setParam(65536, "ИНН: 111111111111 КПП: 222222222");
        fptr.setParam(65538, 1);
        fptr.printText();

        fptr.setParam(65536, "КАССА: 1               СМЕНА: 11");
        fptr.setParam(65538, 1);
        fptr.printText();

        fptr.setParam(65536, "ЧЕК: 314  ДАТА: 20.11.2017 15:39");
        fptr.setParam(65538, 1);
        fptr.printText();

        // Печать штрихкода
        fptr.setParam(65576, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7");
        fptr.setParam(65577, 11);
        fptr.setParam(65538, 1);
        fptr.setParam(65574, 5);
        fptr.printBarcode();

		// сдвиг после печати штрихкода
		fptr.printText();

        fptr.setParam(65536, "https://check.egais.ru?id=cf1b1096-3cbc-11e7-b3c1-9b018b2ba3f7");
        fptr.setParam(65538, 1);
        fptr.setParam(65537, 2);
        fptr.printText();

        // отступ
        fptr.printText();


        fptr.setParam(65536, "10 58 1c 85 bb 80 99 84 40 b1 4f 35 8a 35 3f 7c " +
                "78 b0 0a ff cd 37 c1 8e ca 04 1c 7e e7 5d b4 85 ff d2 d6 b2 8d 7f df 48 d2 5d 81 " +
                "10 de 6a 05 c9 81 74");
        fptr.setParam(65538, 1);
        fptr.setParam(65537, 1);
        fptr.printText();

        // Завершить формирование нефискального документа
        fptr.endNonfiscalDocument();
        fptr.close();
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. The `& 0xFF` undoes sign
     * extension, so byte -1 becomes 255 and prints as "FF" instead of indexing with a negative
     * value. An empty array gives an empty string.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Runs report type 3 and returns false only when the closed-document check fails; the return
     * code of `report` itself is not examined.
     */
    public boolean checkOfd(IFptr fptr) {
        //true все ок
        //false если проблемы
        Boolean success = true;
        fptr.open();
        fptr.setParam(65546, 3);
        fptr.report();
        if (fptr.checkDocumentClosed() < 0) {
            // не удалось проверить состояние документа
            success = false;
            fptr.close();
        }

        fptr.close();
        return success;
    }
}
