package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetDemoCallback implements Callback<DataResive> {
    final MainActivity this$0;

    GetDemoCallback(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public void onResponse(Call<DataResive> call, Response<DataResive> response) {
        if (response.body() != null && response.isSuccessful()) {
            // The wait dialog covers the save and is closed below on every response.
            this.this$0.showAlertWait("сохранение");
            DataResive.clearUpdatedBase(this.this$0.context);
            this.this$0.dataResiveInfo = response.body();
            this.this$0.dataResiveInfo.saveToBase(this.this$0.context);
            // The token is reset to "0" and persisted only after the new data has been stored.
            this.this$0.cafeInfo.setToken("0");
            this.this$0.cafeInfo.saveToBase(this.this$0.context);
            this.this$0.actions = this.this$0.dataResiveInfo.getActions();
        }
        // This is reached on error responses as well, so a wait dialog opened earlier is always
        // dismissed.
        this.this$0.closeAlertWait();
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
