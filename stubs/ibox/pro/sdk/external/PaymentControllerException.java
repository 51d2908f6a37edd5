package ibox.pro.sdk.external;

/**
 * Stand-in for the iBox (2can) payment SDK's PaymentControllerException, which no registry
 * serves: the checked error of the card terminal SDK and its acquiring service (not authorised,
 * declined, unknown transaction...).
 */
public class PaymentControllerException extends Exception {
    public PaymentControllerException(String message) {
        super(message);
    }
}
