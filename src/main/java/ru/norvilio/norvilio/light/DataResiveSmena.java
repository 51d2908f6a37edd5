/*
 * Holds a Gson-mapped shift sync response; saveToBase passes any internet orders and chut entries
 * to their own saveToBase, skipping a list that is null because its key was absent. The timestamp
 * is then stored through Timesend even when both lists are missing.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DataResiveSmena {

    @SerializedName("inet")
    @Expose
    private ArrayList<InetOrder> inetOrders = null;

    @SerializedName("chut")
    @Expose
    private ArrayList<Chut> chuts = null;

    @SerializedName("timestamp")
    @Expose
    private String timestamp = null;

    public void saveToBase(Context c){

        if(this.inetOrders != null) {
            for (InetOrder io : inetOrders) {
                io.saveToBase(c);
            }
        }

        if(this.chuts != null) {
            for (Chut ch : chuts) {
                ch.saveToBase(c);
            }
        }

        Timesend timesend = new Timesend();
        // Stays null when the JSON has no timestamp key and is passed on as it is.
        timesend.setTimestamp(timestamp);
        timesend.saveToBase(c);

    }

}
