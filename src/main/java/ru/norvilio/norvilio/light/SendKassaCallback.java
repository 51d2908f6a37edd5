/*
 * Retrofit callback for sending orders to the kassa server. On a good reply it stores the returned
 * DataResiveOrder on the activity and in the local base, shows the green toast, marks the server
 * reachable and updates the chut index. Every outcome frees ChanalFree.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SendKassaCallback implements Callback<DataResiveOrder> {
    /**
     * The sent request is kept so that its chut can still be read when the reply arrives.
     */
    final SendOrders sendOrders;
    final MainActivity activity;

    SendKassaCallback(MainActivity activity, SendOrders sendOrders) {
        this.activity = activity;
        this.sendOrders = sendOrders;
    }

    @Override
    public void onResponse(Call<DataResiveOrder> call, Response<DataResiveOrder> response) {
        this.activity.ChanalFree = true;
        // A bad reply also marks the server indicator as unreachable; a network failure in
        // onFailure leaves the indicator as it is.
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка связи");
            this.activity.setColorServer(false);
            return;
        }
        this.activity.dataResiveOrder = response.body();
        this.activity.dataResiveOrder.saveToBase(this.activity.context);
        this.activity.greenToast("Данные отправлены");
        this.activity.setColorServer(true);
        // The index update runs only after the returned order data is saved, using the chut sent
        // with the request.
        Chut.updateIndex(this.sendOrders.getChut(), this.activity.context);
    }

    @Override
    public void onFailure(Call<DataResiveOrder> call, Throwable t) {
        // The failure toast reads as a data-update error, different from the communication-error
        // toast shown for a bad reply.
        this.activity.redToast("Ошибка обновления данных");
        this.activity.ChanalFree = true;
    }
}
