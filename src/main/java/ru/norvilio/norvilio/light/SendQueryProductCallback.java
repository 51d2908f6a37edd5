/*
 * Retrofit callback for a product lookup, and ChanalFree is freed on every outcome. A good reply
 * whose message is "OK" is saved to the local base. Its option id, option name and product name
 * are then copied into MainActivity fields, and a visible product screen is redrawn with the
 * product.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the reply to a product lookup and keeps the found product, its option and their names on
 * the activity.
 */
class SendQueryProductCallback implements Callback<DataResiveProduct> {
    final MainActivity activity;

    SendQueryProductCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<DataResiveProduct> call, Response<DataResiveProduct> response) {
        this.activity.ChanalFree = true;
        // A transport-level failure (HTTP error or no body) is told apart from a reply whose
        // message is not OK, and each gets its own red toast.
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка отправки документа");
            return;
        }
        DataResiveProduct dataResiveProduct = response.body();
        // Only a message of exactly "OK" counts as found; any other message shows the not-found
        // toast.
        if (dataResiveProduct.getMessage().equals("OK")) {
            dataResiveProduct.saveToBase(this.activity.context);
            this.activity.greenToast("Товар добавлен");
            Item product = dataResiveProduct.getItem();
            Option option = dataResiveProduct.getOption();
            // optionId is held as text, so the option id is converted with toString.
            this.activity.optionId = option.getOptid().toString();
            this.activity.optionName = option.getOpt();
            this.activity.productName = product.getName();
            // The product screen is refreshed only when it exists and is visible.
            ProductFragment productFragment = (ProductFragment) this.activity.manager.findFragmentByTag("product");
            if (productFragment != null && productFragment.isVisible()) {
                productFragment.editProduct(product);
                // Both branches return, so the not-found toast below is reached only when the
                // message is not "OK".
                return;
            }
            return;
        }
        this.activity.redToast("Товар не найден");
    }

    @Override
    public void onFailure(Call<DataResiveProduct> call, Throwable t) {
        // A network failure frees the channel and shows the exception text, and the activity's
        // option and product fields keep their previous values.
        this.activity.redToast("ошибка" + t.toString());
        this.activity.ChanalFree = true;
    }
}
