/*
 * Bundles a product with the send token loaded from the local database when the object is built.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendItem {
    private SendToken sendToken;
    private Item product;

    public SendItem(Item product, Context context){
        this.sendToken = SendToken.getFromBase(context);
        this.product = product;
    }

}
