package ru.norvilio.norvilio.light;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * Waiting window of a card refund on the 2can terminal: the cancel (whole amount) or return (part)
 * of the card transaction of a returned order. show() opens it and runs the reversal through
 * PaymentController on a worker thread. The reversal transaction goes to BasketFragment.twoCanPay,
 * which goes on with the return; a refusal closes the window with a message and the return stops
 * before the money is given back.
 */
class ReversePaymentDialog {
    private final MainActivity mainActivity;
    private final ReversePaymentContext reverseContext;
    private final BasketFragment basketFragment;

    ReversePaymentDialog(MainActivity mainActivity, ReversePaymentContext reverseContext, BasketFragment basketFragment) {
        this.mainActivity = mainActivity;
        this.reverseContext = reverseContext;
        this.basketFragment = basketFragment;
    }

    void show() {
        String title = reverseContext.getAction() == PaymentController.ReverseAction.CANCEL
                ? "Отмена оплаты картой" : "Возврат на карту";
        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setTitle(title)
                .setMessage(String.format(Locale.ROOT, "%.2f", reverseContext.getReturnAmount())
                        + " руб.\nОжидание ответа банка")
                .setCancelable(false)
                .create();
        dialog.show();
        new Thread(() -> {
            TransactionItem item = null;
            String error = null;
            try {
                item = mainActivity.paymentController.reversePayment(mainActivity, reverseContext);
            } catch (PaymentControllerException e) {
                error = e.getMessage();
            }
            TransactionItem result = item;
            String message = error;
            mainActivity.runOnUiThread(() -> {
                dialog.dismiss();
                if (result != null) {
                    mainActivity.isRequiresSignature = result.isRequiresSignature();
                    basketFragment.twoCanPay(result);
                } else {
                    mainActivity.waitTerminalAnswer = false;
                    mainActivity.redToast("Возврат по карте не прошёл: " + message);
                }
            });
        }).start();
    }
}
