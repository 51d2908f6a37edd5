package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a reply with "status" and "upd". A field is null when the JSON omits it.
 */
public class Answer {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("upd")
    @Expose
    private String upd;

    /**
     * @return The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return The upd
     */
    public String getUpd() {
        return upd;
    }

    /**
     * @param upd The upd
     */
    public void setUpd(String upd) {
        this.upd = upd;
    }
}
