/*
 * Retrofit callback for sends whose reply only picks a green or a red toast. The activity's
 * ChanalFree flag is set back to true on every outcome, whether a reply or a network failure.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Used for sends that only need a success or error toast; no local data changes either way.
 */
class SendAddBarcodeCallback implements Callback<Answer> {
    final MainActivity activity;

    SendAddBarcodeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        // The channel is freed on every reply.
        this.activity.ChanalFree = true;
        // A send counts as done only with an HTTP success code and a non-null body; the content of
        // the Answer is never read.
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка отправки документа");
        } else {
            this.activity.greenToast("Документ отправлен");
        }
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        this.activity.redToast("ошибка" + t.toString());
        this.activity.ChanalFree = true;
    }
}
