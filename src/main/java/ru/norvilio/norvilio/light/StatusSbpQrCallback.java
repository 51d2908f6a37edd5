/*
 * Retrofit callback for one poll of an SBP QR status. Every outcome closes the wait dialog and
 * frees ChanalFree, and a good plain-text status is handled on the UI thread. PAID marks the QR
 * screen as paid, opens the basket and records the payment with the amounts kept on MainActivity.
 * CREATED and ON_PAYMENT only change the status text.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Polls the status of an SBP payment QR and switches screens to match it.
 */
class StatusSbpQrCallback implements Callback<String> {
    final MainActivity activity;

    StatusSbpQrCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The dialog is closed and the channel freed before the body is checked, so a bad reply
        // also ends the wait.
        this.activity.closeAlertWait();
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка получения статуса");
            return;
        }
        // The body is kept in a final local so the UI-thread runnable can read it.
        final String statusMessage = response.body();
        // The fragment lookup and screen changes are posted to the UI thread, where fragment
        // transactions have to run.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QRFragment qrFragment = (QRFragment) StatusSbpQrCallback.this.activity.manager.findFragmentByTag("QR");
                // Status is acted on only while the QR screen is visible; otherwise the reply is
                // dropped, and unknown statuses change nothing.
                if (qrFragment != null && qrFragment.isVisible()) {
                    // Comparisons are exact and case-sensitive, so any other spelling of a status
                    // matches no branch.
                    if (statusMessage.equals("PAID")) {
                        qrFragment.setStatusSbpText("Оплачен");
                        StatusSbpQrCallback.this.activity.openFragmentBasket();
                        // The basket is opened before makePayment is called, which records the
                        // stored amounts with a fixed note and the basket client's id.
                        StatusSbpQrCallback.this.activity.basketFragment.makePayment(1, StatusSbpQrCallback.this.activity.intBonus, StatusSbpQrCallback.this.activity.intNal, StatusSbpQrCallback.this.activity.intBeznal, StatusSbpQrCallback.this.activity.intVnes, StatusSbpQrCallback.this.activity.intSdacha, StatusSbpQrCallback.this.activity.intOkrugl, "оплата СБП", StatusSbpQrCallback.this.activity.basketFragment.klient.getKid());
                    } else if (statusMessage.equals("CREATED")) {
                        qrFragment.setStatusSbpText("Создан");
                    } else if (statusMessage.equals("REFUNDED")) {
                        // REFUNDED returns to the basket without a toast and without recording a
                        // payment.
                        StatusSbpQrCallback.this.activity.openFragmentBasket();
                    } else if (statusMessage.equals("REVOKED")) {
                        // A revoked or declined code sends the user back to the payment screen
                        // with a red toast.
                        StatusSbpQrCallback.this.activity.redToast("QR СБП отменен");
                        StatusSbpQrCallback.this.activity.openFragmentPayment();
                    } else if (statusMessage.equals("DECLINED")) {
                        StatusSbpQrCallback.this.activity.redToast("QR СБП отклонен");
                        StatusSbpQrCallback.this.activity.openFragmentPayment();
                    } else if (statusMessage.equals("ON_PAYMENT")) {
                        qrFragment.setStatusSbpText("в процессе");
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // On a network failure the steps run in a different order than in onResponse, but the end
        // state is the same: channel freed, dialog closed, then a red toast.
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка " + t.toString());
    }
}
