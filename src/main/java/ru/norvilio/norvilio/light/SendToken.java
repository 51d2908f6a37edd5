/*
 * getFromBase fills the cafe id, body and token from a single CodeSend.getToken call into a new
 * object. digit starts null and is given a value only through setDigit.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Authorisation of the admin catalogue calls: cafe id, device body and the day token that
 * CodeSend.getToken makes from the stored token. digit names the product or option a delete call
 * is about.
 */
public class SendToken {

    @Expose
    @SerializedName("idcafe")
    private String idcafe;
    @Expose
    @SerializedName("body")
    private String body;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("digit")
    private Integer digit;

    public static SendToken getFromBase(Context context) {
        CodeSend codeSend = CodeSend.getToken(context);
        SendToken sendToken = new SendToken();
        sendToken.idcafe = codeSend.getId_cafe();
        sendToken.body = codeSend.getBody();
        sendToken.token = codeSend.getToken();
        return sendToken;
    }

    public String getToken() {
        return token;
    }

    /**
     * digit is an Integer, not an int, so a request that never calls setDigit keeps it null rather
     * than 0.
     */
    public void setDigit(Integer digit) {
        this.digit = digit;
    }
}
