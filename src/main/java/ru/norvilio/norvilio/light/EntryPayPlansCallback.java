/*
 * Deletes the sent pay plans from the local base once the server has accepted them, and frees the
 * request channel whatever happens.
 */
package ru.norvilio.norvilio.light;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list that was sent; each entry is removed from the base in onResponse, but the list object
 * itself is not changed.
 */
class EntryPayPlansCallback implements Callback<Answer> {
    final MainActivity activity;
    final ArrayList<PayPlan> payPlans;

    EntryPayPlansCallback(MainActivity activity, ArrayList<PayPlan> payPlans) {
        this.activity = activity;
        this.payPlans = payPlans;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        // The channel is freed before the reply is checked, so an error or empty body does not
        // block later requests.
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка закрытия документа");
            return;
        }
        // On error the pay plans are not deleted and stay in the local base.
        Iterator<PayPlan> it = this.payPlans.iterator();
        // Any successful non-empty body leads here; its status is not read.
        while (it.hasNext()) {
            it.next().deleteFromBase(this.activity.context);
        }
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.redToast("ошибка");
    }
}
