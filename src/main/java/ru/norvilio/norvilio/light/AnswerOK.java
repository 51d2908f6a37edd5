/*
 * Gson-mapped response with id, message, param and text, each read through a getter; Gson leaves a
 * field null when its JSON key is absent.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnswerOK {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("param")
    @Expose
    private Integer param;
    @SerializedName("text")
    @Expose
    private String text;

    public String getMessage() {
        return message;
    }

    public Integer getId() {
        return id;
    }
    public Integer getParam() {
        return param;
    }

    public String getText() {
        return text;
    }
}
