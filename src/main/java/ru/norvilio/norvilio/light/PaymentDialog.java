/*
 * Template for a terminal dialog. show() builds the window from title() and message() and runs
 * terminal() off the UI thread. Back on the UI thread it calls approved(), or shows refused()
 * followed by the error text. ReversePaymentDialog overrides these hooks, so show() itself serves
 * both payment and refund.
 */
package ru.norvilio.norvilio.light;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * Waiting window of a card payment on the 2can terminal. show() opens it and runs the payment
 * through PaymentController on a worker thread, since the terminal call blocks until the card is
 * read and the bank answers. An approved transaction closes the window and goes to
 * PaymentFragment.twoCanPay, which records the payment. A decline closes it with a message; the
 * payment screen stays open for another try or another way to pay. ReversePaymentDialog runs a
 * refund the same way.
 */
class PaymentDialog {
    final MainActivity mainActivity;
    private PaymentContext paymentContext;
    private PaymentFragment paymentFragment;

    PaymentDialog(MainActivity mainActivity, PaymentContext paymentContext, PaymentFragment paymentFragment) {
        // The two-argument form chains to this one. ReversePaymentDialog calls only the
        // one-argument form, so paymentContext and paymentFragment stay null there, and every
        // method that reads them is overridden.
        this(mainActivity);
        this.paymentContext = paymentContext;
        this.paymentFragment = paymentFragment;
    }

    PaymentDialog(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    String title() {
        return "Оплата картой";
    }

    String message() {
        // Locale.ROOT keeps a dot as the decimal separator: an amount of 1234.5 shows as 1234.50.
        return paymentContext.getDescription() + "\n"
                + String.format(Locale.ROOT, "%.2f", paymentContext.getAmount())
                + " руб.\nПриложите карту к терминалу";
    }

    /** The terminal call; it blocks until the bank answers. */
    TransactionItem terminal() throws PaymentControllerException {
        return mainActivity.paymentController.startPayment(mainActivity, paymentContext);
    }

    void approved(TransactionItem item) {
        paymentFragment.twoCanPay(item);
    }

    String refused() {
        return "Оплата картой не прошла: ";
    }

    void show() {
        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setTitle(title())
                .setMessage(message())
                .setCancelable(false)
                .create();
        dialog.show();
        new Thread(() -> {
            TransactionItem item = null;
            String error = null;
            try {
                item = terminal();
            } catch (PaymentControllerException e) {
                error = e.getMessage();
            }
            // item and error are copied into effectively final locals so the UI lambda can use
            // them. A null item with no exception also takes the refusal branch, with null as the
            // message.
            TransactionItem result = item;
            String message = error;
            mainActivity.runOnUiThread(() -> {
                dialog.dismiss();
                if (result != null) {
                    // The signature flag is stored before approved() so the handler can already
                    // read it.
                    mainActivity.isRequiresSignature = result.isRequiresSignature();
                    approved(result);
                } else {
                    mainActivity.waitTerminalAnswer = false;
                    mainActivity.redToast(refused() + message);
                }
            });
        }).start();
    }
}
