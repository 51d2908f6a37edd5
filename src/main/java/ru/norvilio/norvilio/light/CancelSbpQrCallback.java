/*
 * Handles the server's reply to an SBP QR refund request: it closes the wait dialog, frees the
 * request channel and, on a REFUNDED reply, marks the order as paid back and refreshes the basket.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CancelSbpQrCallback implements Callback<String> {
    final MainActivity activity;

    CancelSbpQrCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // ChanalFree is set back to true on every path, success or failure, so a later request is
        // not held back by this one.
        this.activity.closeAlertWait();
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка получения QR");
            return;
        }
        // Only "REFUNDED" counts as done; any other text leaves the order unchanged and shows no
        // message.
        if (response.body().equals("REFUNDED")) {
            this.activity.greenToast("Возврат выполнен");
            // The order's pay value is set to 1 and saved before the basket, if visible, is
            // updated.
            this.activity.order.setPay(1);
            this.activity.order.saveToBase(this.activity.context);
            if (this.activity.basketFragment != null && this.activity.basketFragment.isVisible()) {
                this.activity.basketFragment.paybackOrder();
            }
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка " + t.toString());
    }
}
