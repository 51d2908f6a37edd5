/*
 * Request payload carrying the code token with an order's number, creation text and sum, all set
 * by the caller after getForSend.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendQueryQrSbp {
    private CodeSend code;
    private String order_number;
    private String order_created;
    private Integer order_summa;

    public CodeSend getCode() {
        return code;
    }

    public void setCode(CodeSend code) {
        this.code = code;
    }

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public String getOrder_created() {
        return order_created;
    }

    public void setOrder_created(String order_created) {
        this.order_created = order_created;
    }

    public Integer getOrder_summa() {
        return order_summa;
    }

    public void setOrder_summa(Integer order_summa) {
        this.order_summa = order_summa;
    }

    /**
     * Fills only the code token; the three order fields stay null until set, and the sum is held
     * as an Integer.
     */
    public static SendQueryQrSbp getForSend(Context context){
        SendQueryQrSbp sendQueryQrSbp = new SendQueryQrSbp();
        sendQueryQrSbp.code= CodeSend.getToken(context);
        return sendQueryQrSbp;
    }
}
