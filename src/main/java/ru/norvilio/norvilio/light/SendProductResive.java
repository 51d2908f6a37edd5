/*
 * Gson model of the server's answer to a product edit, read only through getters. Any field absent
 * from the JSON keeps its Java default, 0 or null.
 */
package ru.norvilio.norvilio.light;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Server reply to a product edit: errno 0 when taken; option (option id), price, prodid (product
 * id) and picture as the server now has them; basket 1 asks to re-add the matching basket line, 2
 * to delete it.
 */
public class SendProductResive {

    /**
     * errno and basket are ints, so a reply without errno reads as 0, the same value that means
     * the edit was taken.
     */
    @SerializedName("errno")
    @Expose
    private int errno;
    @SerializedName("option")
    @Expose
    private String option;
    @SerializedName("price")
    @Expose
    private String price;
    @SerializedName("basket")
    @Expose
    private int basket;
    @SerializedName("prodid")
    @Expose
    private String prodid;
    @SerializedName("picture")
    @Expose
    private String picture;

    public int getErrno() {
        return errno;
    }

    public String getOption() {
        return option;
    }

    public String getPrice() {
        return price;
    }

    public int getBasket() {
        return basket;
    }

    public String getProdid() {
        return prodid;
    }

    public String getPicture() {
        return picture;
    }
}
