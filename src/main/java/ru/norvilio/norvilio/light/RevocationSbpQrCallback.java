/*
 * Handles the reply to an SBP QR cancel request. It closes the wait dialog, frees the channel,
 * logs the outcome under the SBP tag, and then always goes back to the payment screen.
 */
package ru.norvilio.norvilio.light;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RevocationSbpQrCallback implements Callback<String> {
    final MainActivity activity;

    RevocationSbpQrCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        this.activity.closeAlertWait();
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            // A failed reply is only logged. Unlike onFailure, it shows the user no message.
            Log.e("SBP", "Error cancel");
        } else {
            Log.d("SBP", "cancel");
        }
        // The payment screen opens after a cancel request whatever the outcome; only the log line
        // differs.
        this.activity.openFragmentPayment();
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка " + t.toString());
        // A network failure also shows a toast before returning to the payment screen.
        this.activity.openFragmentPayment();
    }
}
