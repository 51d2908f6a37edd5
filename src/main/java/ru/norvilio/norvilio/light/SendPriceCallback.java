/*
 * Retrofit callback for a price change, and ChanalFree is released on every outcome. A successful
 * reply shows a green toast, then copies the request's price (getCena) into the local option whose
 * id is the request's priceid and saves it with updatePrice.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a new price and then writes the same price into the local option record.
 */
class SendPriceCallback implements Callback<Answer> {
    final MainActivity activity;
    /**
     * Kept for its price id and new price.
     */
    final SendPrice sendPrice;

    SendPriceCallback(MainActivity activity, SendPrice sendPrice) {
        this.activity = activity;
        this.sendPrice = sendPrice;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        this.activity.ChanalFree = true;
        // A failed send only shows a red toast, and the local option keeps its old price.
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка отправки документа");
            return;
        }
        this.activity.greenToast("Документ отправлен");
        // The local option is found by the price id from the request, and it changes only after a
        // successful reply.
        Option option = new Option().getFromBase(this.sendPrice.getPriceid().toString(), this.activity.context);
        option.setPrice(this.sendPrice.getCena());
        option.updatePrice(this.activity.context);
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        this.activity.redToast("ошибка" + t.toString());
        this.activity.ChanalFree = true;
    }
}
