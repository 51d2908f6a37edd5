/*
 * Loads demo data from the server into the local base, replacing what was there, and resets the
 * stored token to "0". Like GetCafeCallback, it opens authorisation for an unregistered device
 * after any reply.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetDemoCallback implements Callback<DataResive> {
    final MainActivity activity;

    GetDemoCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onResponse(Call<DataResive> call, Response<DataResive> response) {
        if (response.body() != null && response.isSuccessful()) {
            // The wait dialog covers the save and is closed below on every response.
            this.activity.showAlertWait("сохранение");
            // The base is cleared through clearUpdatedBase before the demo rows are saved, in the
            // same order GetCafeCallback uses.
            DataResive.clearUpdatedBase(this.activity.context);
            this.activity.dataResiveInfo = response.body();
            this.activity.dataResiveInfo.saveToBase(this.activity.context);
            // The token is reset to "0" and persisted only after the new data has been stored.
            this.activity.cafeInfo.setToken("0");
            this.activity.cafeInfo.saveToBase(this.activity.context);
            this.activity.actions = this.activity.dataResiveInfo.getActions();
        }
        // This is reached on error responses as well, so a wait dialog opened earlier is always
        // dismissed.
        this.activity.closeAlertWait();
        if (this.activity.registered.equals("false")) {
            this.activity.openFragmentAuthorisation();
        }
    }

    /**
     * On failure nothing is saved, and the old data and token stay as they were.
     */
    public void onFailure(Call<DataResive> call, Throwable t) {
        this.activity.closeAlertWait();
        if (this.activity.registered.equals("false")) {
            this.activity.openFragmentAuthorisation();
        }
    }
}
