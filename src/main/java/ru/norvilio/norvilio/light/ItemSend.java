/*
 * Plain Gson data holder with three String values mapped to the JSON keys prodid, optid and count.
 * Because they are Strings, they serialize as JSON strings even when they hold numbers.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemSend {

    @SerializedName("prodid")
    @Expose
    private String prodid;

    @SerializedName("optid")
    @Expose
    private String optid;

    @SerializedName("count")
    @Expose
    private String count;

    public String getProdid() {
        return prodid;
    }

    public void setProdid(String prodid) {
        this.prodid = prodid;
    }

    public String getOptid() {
        return optid;
    }

    public void setOptid(String optid) {
        this.optid = optid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
