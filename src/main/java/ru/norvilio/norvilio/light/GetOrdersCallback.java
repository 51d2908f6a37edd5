package ru.norvilio.norvilio.light;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetOrdersCallback implements Callback<ArrayList<Order>> {
    final MainActivity this$0;

    GetOrdersCallback(MainActivity mainActivity) {
        this.this$0 = mainActivity;
    }

    public void onResponse(Call<ArrayList<Order>> call, Response<ArrayList<Order>> response) {
        // ChanalFree is set before the body check, so any response, good or bad, frees the
        // channel; onFailure leaves it unchanged.
        this.this$0.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.this$0.ChanalFree = true;
            this.this$0.closeAlertWait();
            this.this$0.redToast("Ошибка загрузки");
            return;
        }
        this.this$0.closeAlertWait();
        // The lookup and update run on the UI thread; if no "operation" fragment is present, the
        // loaded orders are dropped.
        this.this$0.runOnUiThread(() -> {
            final OperationFragment fragment = (OperationFragment) this.this$0.manager.findFragmentByTag("operation");
            if (fragment != null) {
                fragment.payOrders = response.body();
                fragment.createKredits();
            }
        });
    }

    public void onFailure(Call<ArrayList<Order>> call, Throwable th) {
        this.this$0.closeAlertWait();
        this.this$0.redToast("ошибка");
    }
}
