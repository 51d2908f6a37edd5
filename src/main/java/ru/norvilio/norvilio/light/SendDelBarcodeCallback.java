/*
 * Retrofit callback for a barcode deletion. ChanalFree is freed on every outcome. Only a
 * successful reply with a body removes the barcode held since construction from the local base and
 * reloads a visible product screen.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Deletes a barcode from the local base once the server accepts its removal.
 */
class SendDelBarcodeCallback implements Callback<Answer> {
    final Barcode barcode;
    final MainActivity activity;

    SendDelBarcodeCallback(MainActivity activity, Barcode barcode) {
        this.activity = activity;
        this.barcode = barcode;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        this.activity.ChanalFree = true;
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка отправки документа");
            return;
        }
        // Local deletion waits for a successful reply, so on error the barcode stays.
        this.barcode.delFromBase(this.activity.context);
        // The fragment is looked up by its "product" tag; when it is absent or hidden, only the
        // local base is changed.
        ProductFragment productFragment = (ProductFragment) this.activity.manager.findFragmentByTag("product");
        if (productFragment != null && productFragment.isVisible()) {
            // The visible product screen is reloaded from the local base by the activity's current
            // object id.
            productFragment.editProduct(new Item().getFromBase(this.activity.idObjekt, this.activity.context));
        }
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        // A network failure also frees the channel after a red toast with the exception text, and
        // the barcode stays in the base.
        this.activity.redToast("ошибка" + t.toString());
        this.activity.ChanalFree = true;
    }
}
