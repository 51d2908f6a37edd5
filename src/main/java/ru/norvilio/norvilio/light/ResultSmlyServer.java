/*
 * Gson reply carrying an error number and its text.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to the update check: errno 0 means an update is offered, errend carries its text.
 */
public class ResultSmlyServer {

    /**
     * errno is a plain int, so a reply without errno reads as 0, the value that offers an update.
     */
    @SerializedName("errno")
    @Expose
    private int errno;
    @SerializedName("errend")
    @Expose
    private String errend;

    public int getErrno() {
        return errno;
    }

    public String getErrend() {
        return errend;
    }
}
