/*
 * Applies a product edit locally after the server accepts it. The option and product names from
 * the sent SendProduct are written to the base and copied into the activity's current selection.
 * If the product screen is showing, the new names are pushed to it as well.
 */
package ru.norvilio.norvilio.light;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Renames a product and its option in the local base once the server accepts the change.
 */
class EditProductCallback implements Callback<Answer> {
    final SendProduct sendProduct;
    final MainActivity activity;

    EditProductCallback(MainActivity activity, SendProduct sendProduct) {
        this.activity = activity;
        this.sendProduct = sendProduct;
    }

    @Override
    public void onResponse(Call<Answer> call, Response<Answer> response) {
        this.activity.ChanalFree = true;
        // The channel is freed before the reply is checked; an empty body gets a red toast, while
        // a body whose status is anything but OK is ignored without a message.
        if (response.body() == null || !response.isSuccessful()) {
            this.activity.redToast("Ошибка отправки документа");
        } else if (response.body().getStatus().equals("OK")) {
            // The option is found by the price id and the product by the product id, both taken
            // from the request that was sent.
            Option option = new Option().getFromBase(this.sendProduct.getPriceid().toString(), this.activity.context);
            option.setOpt(this.sendProduct.getNameoption());
            option.updateName(this.activity.context);
            Item product = new Item().getFromBase(this.sendProduct.getProductid(), this.activity.context);
            product.setName(this.sendProduct.getNameproduct());
            product.updateName(this.activity.context);
            // The activity's current option and product names come from the updated records, so
            // they match the new names.
            this.activity.optionId = option.getOptid().toString();
            this.activity.optionName = option.getOpt();
            this.activity.productName = product.getName();
            // The product screen is looked up by its tag and updated only when it is visible, so a
            // closed screen is left alone.
            ProductFragment productFragment = (ProductFragment) this.activity.manager.findFragmentByTag("product");
            if (productFragment != null && productFragment.isVisible()) {
                productFragment.editProduct(product);
            }
        }
    }

    @Override
    public void onFailure(Call<Answer> call, Throwable t) {
        // The channel is freed on failure too, after the toast.
        this.activity.redToast("ошибка" + t.toString());
        this.activity.ChanalFree = true;
    }
}
