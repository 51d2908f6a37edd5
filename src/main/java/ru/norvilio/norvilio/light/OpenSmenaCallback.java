/*
 * Handles the reply to opening a shift. The received DataResiveSmena is kept on the activity and
 * saved, sales of the current shift are recomputed, and the wait dialog closes; an open shift then
 * goes on to the base update check. Any failure, HTTP or transport, frees the channel, closes the
 * dialog and shows a red toast, and the activity's shift data stays as it was.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class OpenSmenaCallback implements Callback<DataResiveSmena> {
    final MainActivity activity;

    OpenSmenaCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<DataResiveSmena> call, Response<DataResiveSmena> response) {
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка загрузки остатков");
            this.activity.closeAlertWait();
            return;
        }
        // The shift data is saved first, and then sales for the current shift number are updated.
        this.activity.dataResiveSmena = response.body();
        this.activity.dataResiveSmena.saveToBase(this.activity.context);
        SmenaProduct.updateSaleBySmena(this.activity.numerator.getSmena(), this.activity.context);
        // The wait dialog is closed on every path, including both error paths.
        this.activity.closeAlertWait();
        // The base update check runs only while the shift is open.
        if (this.activity.smenaOpen) {
            this.activity.checkBaseUpdate();
        }
    }

    @Override
    public void onFailure(Call<DataResiveSmena> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.redToast("Ошибка передачи данных");
        this.activity.closeAlertWait();
    }
}
