/*
 * Handles the reply to a stock load in a fixed order. The list becomes the activity's skladprods,
 * each item is stored for the current shift, closing balances of that shift are recomputed, and
 * the wait dialog closes. Only after that can an update be offered, so the prompt never sits under
 * the wait dialog. Every outcome, including a transport failure, frees the channel and closes the
 * dialog, and errors end in a red toast.
 */
package ru.norvilio.norvilio.light;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GetProdCallback implements Callback<ArrayList<ProductLoad>> {
    final MainActivity activity;

    GetProdCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ArrayList<ProductLoad>> call, Response<ArrayList<ProductLoad>> response) {
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка загрузки остатков");
            this.activity.closeAlertWait();
            return;
        }
        // The old list is replaced, not merged, so items missing from this reply are gone from
        // skladprods.
        this.activity.skladprods = response.body();
        // Every loaded item is saved under the current shift number before closing balances for
        // that shift are updated.
        Iterator<ProductLoad> it = this.activity.skladprods.iterator();
        while (it.hasNext()) {
            it.next().saveToBase(this.activity.context, this.activity.numerator.getSmena());
        }
        SmenaProduct.updateCloseBySmena(this.activity.numerator.getSmena(), this.activity.context);
        // The wait dialog is closed before any update prompt appears.
        this.activity.closeAlertWait();
        // An update is offered only when the stored code version differs from dataResiveInfo's
        // version and storage permission is granted; dataResiveInfo must already be set.
        if (!CodeSend.getCode(this.activity.context).getVer().equals(this.activity.dataResiveInfo.getVer()) && this.activity.isStoragePermissionGranted()) {
            this.activity.showUpdate();
        }
    }

    @Override
    public void onFailure(Call<ArrayList<ProductLoad>> call, Throwable t) {
        this.activity.ChanalFree = true;
        this.activity.closeAlertWait();
        // The toast carries the throwable's text after the error word, so the cause is visible on
        // screen.
        this.activity.redToast("ошибка " + t.toString());
    }
}
