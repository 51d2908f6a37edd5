/*
 * Holds a Gson-mapped order sync response and saves it by handing clients, internet orders, chut
 * entries and product loads to each object's own saveToBase. Product loads need the current shift,
 * so the Numerator record is read once from the database before them. The timestamp is stored last
 * through Timesend.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DataResiveOrder {

    @SerializedName("inet")
    @Expose
    private ArrayList<InetOrder> inetOrders = null;

    @SerializedName("chut")
    @Expose
    private ArrayList<Chut> chuts = null;
    @SerializedName("prodsklad")
    @Expose
    private ArrayList<ProductLoad> productLoads = null;
    @SerializedName("klients")
    @Expose
    private ArrayList<Klient> klients = null;
    @SerializedName("timestamp")
    @Expose
    private String timestamp = null;

    public void saveToBase(Context c){

        // Each list is iterated without a null check, so the response must contain all four keys.
        for (Klient kl : klients) {
            kl.saveToBase(c);
        }
        for (InetOrder io : inetOrders) {
            io.saveToBase(c);
        }
        for (Chut ch : chuts) {
            ch.saveToBase(c);
        }

        Numerator cfg = new Numerator();
        cfg = cfg.getFromBase(c);

        for (ProductLoad pl : productLoads) {
            // Every product load gets the same smena value read above.
            pl.saveToBase(c, cfg.getSmena());
        }

        for (Chut ch : chuts) {
            ch.saveToBase(c);
        }

        Timesend timesend = new Timesend();
        timesend.setTimestamp(timestamp);
        timesend.saveToBase(c);


    }

}
