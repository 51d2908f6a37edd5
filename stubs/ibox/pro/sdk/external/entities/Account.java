package ibox.pro.sdk.external.entities;

/**
 * Stand-in for the iBox (2can) payment SDK's Account, which no registry serves: the merchant
 * account the acquiring service returns on sign-in (bank and merchant names for the card slips).
 */
public class Account {
    private final String bankName;
    private final String clientName;
    private final String clientLegalName;
    private final String clientPhone;
    private final String clientWeb;

    public Account(String bankName, String clientName, String clientLegalName, String clientPhone, String clientWeb) {
        this.bankName = bankName;
        this.clientName = clientName;
        this.clientLegalName = clientLegalName;
        this.clientPhone = clientPhone;
        this.clientWeb = clientWeb;
    }

    public String getBankName() {
        return bankName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientLegalName() {
        return clientLegalName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientWeb() {
        return clientWeb;
    }
}
