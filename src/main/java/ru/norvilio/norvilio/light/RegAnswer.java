/*
 * Gson reply holding one field; token stays null when the reply lacks it.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to a registration: the token the cafe is registered with.
 */
public class RegAnswer {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
