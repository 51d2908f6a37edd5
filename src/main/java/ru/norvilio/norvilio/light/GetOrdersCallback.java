/*
 * Handles the reply to an orders request: a successful reply with a body closes the wait dialog
 * and, on the UI thread, hands the list to the "operation" OperationFragment, which rebuilds its
 * credit list from it. An empty or failed reply closes the dialog and shows a red toast, and so
 * does a transport failure.
 */
package ru.norvilio.norvilio.light;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetOrdersCallback implements Callback<ArrayList<Order>> {
    final MainActivity activity;

    GetOrdersCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onResponse(Call<ArrayList<Order>> call, Response<ArrayList<Order>> response) {
        // ChanalFree is set before the body check, so any response, good or bad, frees the
        // channel; onFailure leaves it unchanged.
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.ChanalFree = true;
            this.activity.closeAlertWait();
            this.activity.redToast("Ошибка загрузки");
            return;
        }
        this.activity.closeAlertWait();
        // The lookup and update run on the UI thread; if no "operation" fragment is present, the
        // loaded orders are dropped.
        this.activity.runOnUiThread(() -> {
            final OperationFragment fragment = (OperationFragment) this.activity.manager.findFragmentByTag("operation");
            if (fragment != null) {
                // The fragment's payOrders is replaced with the new list before createKredits
                // runs, because createKredits works from it.
                fragment.payOrders = response.body();
                fragment.createKredits();
            }
        });
    }

    public void onFailure(Call<ArrayList<Order>> call, Throwable t) {
        this.activity.closeAlertWait();
        this.activity.redToast("ошибка");
    }
}
