package com.obnolor.fiscalprinter.command;

/**
 * Stand-in for the Obnolor fiscal printer driver (com.obnolor.fiscalprinter), which no registry
 * serves: the shift parameters read from the fiscal storage
 * (ObnolorFiscalPrinter.fsReadDayParameters fills them): shift state (0 closed, 1 open, 2 open for
 * more than 24 hours) and the number of receipts in the shift. The system password is set by the
 * caller.
 */
public class FSReadDayParameters {

    private int sysPassword;
    private int dayStatus;
    private long receiptNumber;

    public int getSysPassword() {
        return sysPassword;
    }

    public void setSysPassword(int sysPassword) {
        this.sysPassword = sysPassword;
    }

    public int getDayStatus() {
        return dayStatus;
    }

    public void setDayStatus(int dayStatus) {
        this.dayStatus = dayStatus;
    }

    public long getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(long receiptNumber) {
        this.receiptNumber = receiptNumber;
    }
}
