package ibox.pro.sdk.external;

/**
 * Stand-in for the iBox (2can) payment SDK's PaymentContext, which no registry serves: what a
 * card payment asks for (method, amount in rubles, currency, description, one or two stages).
 */
public class PaymentContext {
    private PaymentController.PaymentMethod method;
    private Double amount;
    private PaymentController.Currency currency;
    private String description;
    private boolean deferred;

    public void setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getAmount() {
        return amount;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }
}
