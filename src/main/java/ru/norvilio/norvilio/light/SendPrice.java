/*
 * Request payload carrying the code token plus a price id and a price value.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendPrice {
    private CodeSend code;
    private Integer priceid;
    private Integer cena;

    public CodeSend getCode() {
        return code;
    }

    public void setCode(CodeSend code) {
        this.code = code;
    }

    public Integer getPriceid() {
        return priceid;
    }

    public void setPriceid(Integer priceid) {
        this.priceid = priceid;
    }

    public Integer getCena() {
        return cena;
    }

    public void setCena(Integer cena) {
        this.cena = cena;
    }

    /**
     * Both numbers start at 0 rather than null, so a request built here and sent unchanged carries
     * zeros. Callers set real values through the setters.
     */
    public static SendPrice getForSend(Context context){
        SendPrice sendPrice = new SendPrice();
        sendPrice.code = CodeSend.getToken(context);
        sendPrice.priceid = 0;
        sendPrice.cena = 0;
        return sendPrice;
    }
}
