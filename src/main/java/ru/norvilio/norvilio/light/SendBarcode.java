/*
 * Request object for barcode add or delete calls. getForSend fills the code from
 * CodeSend.getToken, and setBarcode has to be called before sending because the barcode field
 * starts null.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

/**
 * Request for adding or deleting one barcode of an option on the server.
 */
public class SendBarcode {
    private CodeSend code;
    private Barcode barcode;

    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
    }

    /**
     * Only the token is filled; the barcode stays null until set.
     */
    public static SendBarcode getForSend(Context context){
        SendBarcode sendBarcode = new SendBarcode();
        sendBarcode.code = CodeSend.getToken(context);
        return sendBarcode;
    }
}
