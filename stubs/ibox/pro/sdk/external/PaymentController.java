package ibox.pro.sdk.external;

import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * Stand-in for the iBox (2can) payment SDK's PaymentController, which no registry serves: the card
 * terminal (a P17 Bluetooth reader, or the phone's NFC as SOFTPOS) together with its acquiring
 * service, a billing service. As it stands it answers like a service that does not accept this
 * merchant: sign-in is not valid, SOFTPOS registration fails, payments and reversals are declined.
 * Only a test's own call setApproveForTest(true) (nothing in the app calls it) makes it approve:
 * then sign-in returns the merchant account of the credentials, a payment returns an approved
 * transaction for the amount sent, and a reversal cancels (or partly returns) a transaction this
 * stand-in approved. Payments and reversals block the calling thread until the answer.
 */
public class PaymentController {

    public enum Currency { RUB }

    public enum PaymentMethod { CARD }

    public enum ReaderType { P17, SOFTPOS }

    public enum ReverseAction { CANCEL, RETURN }

    public static int MAX_EMV_RETRIES;
    public static int CONNECTION_LOST_RETRIES;
    public static int CONNECTION_LOST_TIMEOUT;

    private static PaymentController instance;
    private static String clientProductCode;
    private static volatile boolean approve = false;

    private String login;
    private String password;
    private ReaderType readerType;
    private String readerName;
    private Hashtable<String, Object> readerParams;
    private boolean singleStepEMV;
    private boolean repeatOnError;
    // set by a valid sign-in
    private Account account;
    private boolean sessionOpen;
    private int invoice;
    // approved transactions by id, with the amount (rubles) that can still be reversed
    private final Map<String, Double> reversible = new HashMap<>();
    private final Random random = new Random();

    public static synchronized PaymentController getInstance() {
        if (instance == null) {
            instance = new PaymentController();
        }
        return instance;
    }

    /** For tests only: true makes the acquiring service approve sign-in, payments and reversals. */
    public static void setApproveForTest(boolean approveForTest) {
        approve = approveForTest;
    }

    public static void setClientProductCode(String code) {
        clientProductCode = code;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        // the stand-in keeps no state across activity restarts
    }

    public void setSingleStepEMV(boolean singleStepEMV) {
        this.singleStepEMV = singleStepEMV;
    }

    public void setRepeatOnError(boolean repeatOnError) {
        this.repeatOnError = repeatOnError;
    }

    public synchronized void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
        account = null;
    }

    /** A P17 reader is found by its name (its Bluetooth address), so it needs one. */
    public synchronized void setReaderType(Context context, ReaderType readerType, String readerName)
            throws PaymentControllerException {
        if (readerType == ReaderType.P17 && (readerName == null || readerName.isEmpty())) {
            throw new PaymentControllerException("P17 reader without a name");
        }
        this.readerType = readerType;
        this.readerName = readerName;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public void setCustomReaderParams(Hashtable<String, Object> params) {
        readerParams = params;
    }

    /** Signs in with the credentials; the result is valid only when the service approves. */
    public synchronized APIAuthResult auth(Context context) throws PaymentControllerException {
        if (login == null || password == null) {
            throw new PaymentControllerException("No credentials");
        }
        account = approve ? new Account("Stand-in acquirer", login, login, "", "") : null;
        return new APIAuthResult(account);
    }

    public void startSoftposRegistration(RegistrationCallback callback) {
        if (approve && readerType == ReaderType.SOFTPOS) {
            callback.onFinished(UUID.randomUUID().toString());
        } else {
            callback.onFailed("SOFTPOS registration refused");
        }
    }

    /** Opens the session for the next payment; needs a valid sign-in. */
    public synchronized void initPaymentSession() throws PaymentControllerException {
        if (account == null) {
            throw new PaymentControllerException("Not authorised");
        }
        sessionOpen = true;
    }

    /** Takes a card payment in the open session and returns the approved transaction. */
    public synchronized TransactionItem startPayment(Context context, PaymentContext paymentContext)
            throws PaymentControllerException {
        if (!sessionOpen) {
            throw new PaymentControllerException("No payment session");
        }
        sessionOpen = false;
        if (!approve) {
            throw new PaymentControllerException("Payment declined");
        }
        double amount = paymentContext.getAmount();
        TransactionItem item = newTransaction(amount, "Оплата");
        reversible.put(item.getID(), amount);
        return item;
    }

    /** Cancels an approved transaction, or returns part of it, and returns the reversal. */
    public synchronized TransactionItem reversePayment(Context context, ReversePaymentContext reverseContext)
            throws PaymentControllerException {
        if (account == null || !approve) {
            throw new PaymentControllerException("Reversal declined");
        }
        Double left = reversible.get(reverseContext.getTransactionID());
        if (left == null) {
            throw new PaymentControllerException("Transaction not found");
        }
        if (reverseContext.getAction() == ReverseAction.CANCEL) {
            reversible.remove(reverseContext.getTransactionID());
            return newTransaction(left, "Отмена");
        }
        double amount = reverseContext.getReturnAmount();
        if (amount <= 0 || amount > left + 0.005) {
            throw new PaymentControllerException("Return amount exceeds the transaction");
        }
        if (left - amount < 0.005) {
            reversible.remove(reverseContext.getTransactionID());
        } else {
            reversible.put(reverseContext.getTransactionID(), left - amount);
        }
        return newTransaction(amount, "Возврат");
    }

    /**
     * The card's first digits and masked number are fixed here, and the chip data is always null,
     * unlike the iBox service, which reports the card actually presented.
     */
    private TransactionItem newTransaction(double amount, String operation) {
        invoice++;
        String terminal = readerType == ReaderType.P17 ? readerName : String.valueOf(readerType);
        return new TransactionItem(UUID.randomUUID().toString(),
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date()),
                terminal, String.valueOf(invoice),
                new TransactionItem.Card("000000", "****0000"),
                String.format(Locale.ROOT, "%06d", random.nextInt(1000000)),
                null, String.format(Locale.ROOT, "%.2f", amount), operation, false);
    }
}
