/*
 * Gson target for the orders reply; orders stays null when the reply has no orders key.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Server reply with the credit orders of the pay plans that were asked for.
 */
public class GetOrders {

    @SerializedName("orders")
    @Expose
    private ArrayList<Order> orders;

    public ArrayList<Order> getOrders() {
        return orders;
    }
}
