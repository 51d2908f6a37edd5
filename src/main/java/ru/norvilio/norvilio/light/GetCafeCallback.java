/*
 * Replaces the locally stored cafe data with the server's copy. For a device not yet registered it
 * also opens the authorisation screen, whether or not the download worked.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetCafeCallback implements Callback<DataResive> {
    final MainActivity activity;

    GetCafeCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onResponse(Call<DataResive> call, Response<DataResive> response) {
        // Only a non-null successful body replaces local data: the old base is cleared, the new
        // data is saved, cafeInfo is reloaded from it, and actions and stock are refreshed.
        if (response.body() != null && response.isSuccessful()) {
            DataResive.clearUpdatedBase(this.activity.context);
            this.activity.dataResiveInfo = response.body();
            this.activity.dataResiveInfo.saveToBase(this.activity.context);
            this.activity.cafeInfo.getFromBase(this.activity.context);
            this.activity.actions = this.activity.dataResiveInfo.getActions();
            // actions is taken from the reply object, not read back from the base.
            this.activity.updateProductSkladNow();
        }
        // This runs after error responses too, so an unregistered user still reaches
        // authorisation.
        if (this.activity.registered.equals("false")) {
            this.activity.openFragmentAuthorisation();
        }
    }

    public void onFailure(Call<DataResive> call, Throwable t) {
        this.activity.closeAlertWait();
        // Failure only closes the wait dialog and keeps the old data; registered is tested as the
        // text "false", the same rule as in onResponse.
        if (this.activity.registered.equals("false")) {
            this.activity.openFragmentAuthorisation();
        }
    }
}
