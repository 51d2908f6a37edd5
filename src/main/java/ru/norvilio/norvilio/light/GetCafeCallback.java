package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetCafeCallback implements Callback<DataResive> {
    final MainActivity this$0;

    GetCafeCallback(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public void onResponse(Call<DataResive> call, Response<DataResive> response) {
        // Only a non-null successful body replaces local data: the old base is cleared, the new
        // data is saved, cafeInfo is reloaded from it, and actions and stock are refreshed.
        if (response.body() != null && response.isSuccessful()) {
            DataResive.clearUpdatedBase(this.this$0.context);
            this.this$0.dataResiveInfo = response.body();
            this.this$0.dataResiveInfo.saveToBase(this.this$0.context);
            this.this$0.cafeInfo.getFromBase(this.this$0.context);
            this.this$0.actions = this.this$0.dataResiveInfo.getActions();
            this.this$0.updateProductSkladNow();
        }
        // This runs after error responses too, so an unregistered user still reaches
        // authorisation.
        if (this.this$0.registered.equals("false")) {
            this.this$0.openFragmentAuthorisation();
        }
    }

    public void onFailure(Call<DataResive> call, Throwable th) {
        this.this$0.closeAlertWait();
        if (this.this$0.registered.equals("false")) {
            this.this$0.openFragmentAuthorisation();
        }
    }
}
