/*
 * Request payload carrying the code token with a barcode and a category filter set by the caller.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendQueryProduct {
    private CodeSend code;
    private String barcode;
    private Integer category;

    public CodeSend getCode() {
        return code;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    /**
     * Only the token is filled. Barcode and category stay null until their setters are called, and
     * there is no setter for the code.
     */
    public static SendQueryProduct getForSend(Context context){
        SendQueryProduct sendQueryProduct = new SendQueryProduct();
        sendQueryProduct.code = CodeSend.getToken(context);
        return sendQueryProduct;
    }
}
