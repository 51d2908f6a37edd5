/*
 * Decides after an update check whether to download fresh settings or just refresh the cafe info,
 * and frees the request channel whatever the outcome.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CheckUpdateCallback implements Callback<Answer> {
    final MainActivity activity;

    CheckUpdateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        // Freed before either follow-up call below is started.
        this.activity.ChanalFree = true;
        if (response.body() != null && response.isSuccessful()) {
            // The flag arrives as the text "True"; any other value goes on to updateCafeInfo
            // instead of downloading settings.
            if (response.body().getUpd().equals("True")) {
                this.activity.yellowToast("Найдены обновления");
                this.activity.dowloadSettings();
                return;
            }
            this.activity.updateCafeInfo();
            return;
        }
        // Only the failure paths close the wait dialog in this callback; on success it is left
        // open.
        this.activity.closeAlertWait();
        this.activity.redToast("Ошибка проверки обновлений");
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка " + t.toString());
    }
}
