/*
 * Gson model of the shift reply. It extends Smena, so the shift's own fields come from the parent
 * and this class only adds the error code, the message and the shift number.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to a shift open or close: the shift as the server keeps it, with errno 0 when the
 * server took it (102 when a shift is already open there), errend the server's message and id the
 * shift number.
 */
public class SmenaFull extends Smena {

    /**
     * A reply without errno reads as 0, the same value that means the shift was taken.
     */
    @SerializedName("errno")
    @Expose
    private int errno;
    @SerializedName("errend")
    @Expose
    private String errend;
    @SerializedName("id")
    @Expose
    private int id;

    public int getErrno() {
        return errno;
    }

    public String getErrend() {
        return errend;
    }

    public int getId() {
        return id;
    }
}
