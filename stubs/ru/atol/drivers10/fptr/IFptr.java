/*
 * Only the signatures are here; which ids each command needs and what it answers is settled by
 * Fptr.
 */
package ru.atol.drivers10.fptr;

import java.util.Date;

/**
 * Stand-in for the ATOL fiscal register driver (ru.atol.drivers10.fptr), which no registry serves:
 * the driver's interface, with only the members that Atol.java, OperationFragment, SmenaFragment,
 * MainActivity and BasketFragment call. Parameters are set by numeric id before a command
 * and read by numeric id after it; every command answers 0 on success and -1 on failure, the
 * reason being in errorCode()/errorDescription(). Fptr is the register itself.
 */
public interface IFptr {

    void setSingleSetting(String key, String value);

    int applySingleSettings();

    int open();

    int close();

    void setParam(int paramId, int value);

    void setParam(int paramId, long value);

    void setParam(int paramId, double value);

    void setParam(int paramId, boolean value);

    void setParam(int paramId, String value);

    void setParam(int paramId, Date value);

    void setParam(int paramId, byte[] value);

    long getParamInt(int paramId);

    String getParamString(int paramId);

    Date getParamDateTime(int paramId);

    boolean getParamBool(int paramId);

    byte[] getParamByteArray(int paramId);

    int errorCode();

    String errorDescription();

    int queryData();

    int fnQueryData();

    int operatorLogin();

    int openShift();

    int report();

    int writeDateTime();

    int checkDocumentClosed();

    int continuePrint();

    int openReceipt();

    int registration();

    int receiptTotal();

    int payment();

    int closeReceipt();

    int cancelReceipt();

    int cashIncome();

    int cashOutcome();

    int utilFormNomenclature();

    int utilFormTlv();

    int beginMarkingCodeValidation();

    int getMarkingCodeValidationStatus();

    int acceptMarkingCode();

    int checkMarkingCodeValidationsReady();

    int beginNonfiscalDocument();

    int printText();

    int printBarcode();

    int endNonfiscalDocument();
}
