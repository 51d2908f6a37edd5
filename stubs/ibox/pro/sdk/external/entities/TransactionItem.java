package ibox.pro.sdk.external.entities;

import java.util.Map;

/**
 * Stand-in for the iBox (2can) payment SDK's TransactionItem, which no registry serves: a card
 * transaction as the acquiring service reports it (id, time, terminal, receipt number, card,
 * approval code, chip data, amount, operation), read for the bank slip and for refunds.
 */
public class TransactionItem {
    private final String id;
    private final String date;
    private final String terminalName;
    private final String invoice;
    private final Card card;
    private final String approvalCode;
    private final Map<String, String> emvData;
    private final String amount;
    private final String operation;
    private final boolean requiresSignature;

    public TransactionItem(String id, String date, String terminalName, String invoice, Card card,
                           String approvalCode, Map<String, String> emvData, String amount,
                           String operation, boolean requiresSignature) {
        this.id = id;
        this.date = date;
        this.terminalName = terminalName;
        this.invoice = invoice;
        this.card = card;
        this.approvalCode = approvalCode;
        this.emvData = emvData;
        this.amount = amount;
        this.operation = operation;
        this.requiresSignature = requiresSignature;
    }

    public String getID() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getInvoice() {
        return invoice;
    }

    public Card getCard() {
        return card;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    /** Chip (EMV) tags such as AID, TSI, TVR; null when the card was not read by chip. */
    public Map<String, String> getEMVData() {
        return emvData;
    }

    /** Amount in rubles with two decimals, e.g. "75.11". */
    public String getAmount() {
        return amount;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    /** The card of the transaction as a slip shows it: first digits and masked number. */
    public static class Card {
        private final String iin;
        private final String panMasked;

        public Card(String iin, String panMasked) {
            this.iin = iin;
            this.panMasked = panMasked;
        }

        public String getIin() {
            return iin;
        }

        public String getPanMasked() {
            return panMasked;
        }
    }
}
