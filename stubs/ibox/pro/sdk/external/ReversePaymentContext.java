/*
 * Keeps each value exactly as set, with no checks; only the transaction id, action and return
 * amount can be read back.
 */
package ibox.pro.sdk.external;

/**
 * Stand-in for the iBox (2can) payment SDK's ReversePaymentContext, which no registry serves:
 * what a cancel or return of an earlier card transaction asks for.
 */
public class ReversePaymentContext {
    private String transactionID;
    private PaymentController.ReverseAction action;
    private double returnAmount;
    private PaymentController.Currency currency;
    private String extID;
    private boolean suppressSignatureWaiting;
    private boolean nfc;

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }

    public PaymentController.ReverseAction getAction() {
        return action;
    }

    public void setReturnAmount(double returnAmount) {
        this.returnAmount = returnAmount;
    }

    public double getReturnAmount() {
        return returnAmount;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public void setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
    }

    public void setNFC(boolean nfc) {
        this.nfc = nfc;
    }
}
