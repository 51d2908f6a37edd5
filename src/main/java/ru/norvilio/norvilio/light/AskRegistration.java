/*
 * Gathers the registration fields from the stored cafe record into a Gson-serialisable request;
 * getFromBase fills everything but token, which stays null until setToken is called before the
 * request is sent.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Registration request: the cafe id, cash-desk name, phone and device body stored in "sets",
 * with the token made from the password the user typed.
 */
public class AskRegistration {

    @Expose
    @SerializedName("idcafe")
    private String idcafe;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("body")
    private String body;
    @Expose
    @SerializedName("token")
    private String token;

    /**
     * Reads the cafe row once through Cafe.getFromBase and copies four of its fields; nothing is
     * written back.
     */
    public static AskRegistration getFromBase(Context context) {
        Cafe cafe = new Cafe().getFromBase(context);
        AskRegistration askRegistration = new AskRegistration();
        askRegistration.idcafe = cafe.getIdcafe();
        askRegistration.name = cafe.getName();
        askRegistration.phone = cafe.getPhone();
        askRegistration.body = cafe.getBody();
        return askRegistration;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
