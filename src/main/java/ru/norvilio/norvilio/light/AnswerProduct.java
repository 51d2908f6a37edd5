/*
 * Gson-mapped response that carries an Item under "item" and a "message" string, each exposed
 * through a getter.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnswerProduct {
    @SerializedName("item")
    @Expose
    private Item item;
    @SerializedName("message")
    @Expose
    private String message;

    public Item getItem() {
        return item;
    }

    public String getMessage() {
        return message;
    }
}
