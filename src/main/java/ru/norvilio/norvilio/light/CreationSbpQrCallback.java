/*
 * Handles the server's reply to a request for an SBP payment QR: it keeps the QR text in
 * messageQr, then either queues it for the buyer monitor or opens the QR screen.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreationSbpQrCallback implements Callback<String> {
    final MainActivity activity;

    CreationSbpQrCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The wait dialog closes before the reply is checked.
        this.activity.closeAlertWait();
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка получения QR");
            return;
        }
        // messageQr is set before either branch, so it holds the new text whichever path is taken.
        this.activity.messageQr = response.body();
        // With a buyer monitor set, the QR text is queued under the lock with a "qrcode" prefix
        // instead of opening the QR screen.
        if (this.activity.setMonitorBuyer) {
            // The lock is held only around the add; sendListToBuyerMonitor runs after the unlock.
            this.activity.rlockMonBuyer.lock();
            this.activity.toMonBuyer.add("qrcode" + this.activity.messageQr);
            this.activity.rlockMonBuyer.unlock();
            // The queue is sent now only if the monitor is free; otherwise it stays queued.
            if (this.activity.monBuyerFree) {
                this.activity.sendListToBuyerMonitor();
                return;
            }
            return;
        }
        // The QR screen is opened on the UI thread.
        this.activity.runOnUiThread(() -> this.activity.openFragmentQR());
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка " + t.toString());
    }
}
