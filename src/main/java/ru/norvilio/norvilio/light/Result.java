/*
 * Gson reply object with two fields. Both are boxed or text, so a field absent from the JSON reads
 * as null.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to the sending calls (sales, prices, barcodes, product queries, pay plans). result
 * tells whether the server took the data; corder is the server's order for paid pay plans.
 */
public class Result {

    /**
     * A missing result reads as null rather than false.
     */
    @SerializedName("result")
    @Expose
    private Boolean result;
    @SerializedName("corder")
    @Expose
    private String corder;

    public Boolean getResult() {
        return result;
    }

    public String getCorder() {
        return corder;
    }
}
