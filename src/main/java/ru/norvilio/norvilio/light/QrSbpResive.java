/*
 * Gson reply object for the SBP endpoints. Fields absent from a reply's JSON stay null, which is
 * how the fields a given call does not fill read.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to the SBP calls. Creation fills qrData (empty on failure), qrCode, qrId and start;
 * status comes with the status and cancel calls, revocation with the revoke call. errend holds the
 * server's message when a call fails.
 */
public class QrSbpResive {

    @SerializedName("qrData")
    @Expose
    private String qrData;
    @SerializedName("qrCode")
    @Expose
    private String qrCode;
    @SerializedName("qrId")
    @Expose
    private String qrId;
    /**
     * start is kept as the text the server sent; nothing here parses it.
     */
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("revocation")
    @Expose
    private String revocation;
    @SerializedName("errend")
    @Expose
    private String errend;

    public String getQrData() {
        return qrData;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getQrId() {
        return qrId;
    }

    public String getStart() {
        return start;
    }

    public String getStatus() {
        return status;
    }

    public String getRevocation() {
        return revocation;
    }

    public String getErrend() {
        return errend;
    }
}
