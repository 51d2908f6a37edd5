package ibox.pro.sdk.external.entities;

/**
 * Stand-in for the iBox (2can) payment SDK's APIAuthResult, which no registry serves: the answer
 * of the acquiring service to a sign-in, valid with the merchant account or not valid without one.
 */
public class APIAuthResult {
    private final Account account;

    public APIAuthResult(Account account) {
        this.account = account;
    }

    public boolean isValid() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }
}
