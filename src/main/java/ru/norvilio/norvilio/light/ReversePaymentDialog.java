/*
 * Reuses PaymentDialog.show() with its hooks swapped. The title depends on the reverse action and
 * the message shows the return amount. terminal() calls reversePayment instead of startPayment,
 * and the approved transaction goes to the basket fragment.
 */
package ru.norvilio.norvilio.light;

import java.util.Locale;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.TransactionItem;

/**
 * Waiting window of a card refund on the 2can terminal: the cancel (whole amount) or return (part)
 * of the card transaction of a returned order. show() opens it and runs the reversal through
 * PaymentController on a worker thread, as PaymentDialog runs a payment. The reversal transaction
 * goes to BasketFragment.twoCanPay, which goes on with the return; a refusal closes the window with
 * a message and the return stops before the money is given back.
 */
class ReversePaymentDialog extends PaymentDialog {
    private final ReversePaymentContext reverseContext;
    private final BasketFragment basketFragment;

    ReversePaymentDialog(MainActivity mainActivity, ReversePaymentContext reverseContext, BasketFragment basketFragment) {
        // The one-argument super constructor leaves the inherited paymentContext and
        // paymentFragment null; every inherited method that reads them is overridden here.
        super(mainActivity);
        this.reverseContext = reverseContext;
        this.basketFragment = basketFragment;
    }

    @Override
    String title() {
        // CANCEL gets the cancel title; every other action, a return, gets the refund title.
        return reverseContext.getAction() == PaymentController.ReverseAction.CANCEL
                ? "Отмена оплаты картой" : "Возврат на карту";
    }

    @Override
    String message() {
        // Locale.ROOT keeps the dot separator: 250 shows as 250.00.
        return String.format(Locale.ROOT, "%.2f", reverseContext.getReturnAmount())
                + " руб.\nОжидание ответа банка";
    }

    @Override
    TransactionItem terminal() throws PaymentControllerException {
        return mainActivity.paymentController.reversePayment(mainActivity, reverseContext);
    }

    @Override
    void approved(TransactionItem item) {
        basketFragment.twoCanPay(item);
    }

    @Override
    String refused() {
        return "Возврат по карте не прошёл: ";
    }
}
