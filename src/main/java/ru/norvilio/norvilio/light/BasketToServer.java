/*
 * Holds one basket line of an order as it is read from the local basket table and sent to the
 * server. getFromBaseList selects every basket row with a given order id and maps fixed column
 * positions into instances. When Gson is set to honor @Expose, only pid, optionId, amount and
 * order are serialized; gtin, serial, bindex and discont stay inside the app.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BasketToServer {

    @Expose
    @SerializedName("pid")
    private Integer pid;
    @Expose
    @SerializedName("optionId")
    private Integer optionId;
    @Expose
    @SerializedName("amount")
    private Integer amount;
    @Expose
    @SerializedName("order")
    private String order;
    private String gtin;
    private String serial;
    private Integer bindex;
    /**
     * Filled only by getFromBaseList, straight from column 23, and it has no accessor.
     */
    private Integer discont;

    /**
     * @return The pid
     */
    public Integer getPid() {
        return pid;
    }

    /**
     * @param pid The pid
     */
    public void setPid(Integer pid) {
        this.pid = pid;
    }

    /**
     * @return The optionId
     */
    public Integer getOptionId() {
        return optionId;
    }

    /**
     * @param optionId The optionId
     */
    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
    }

    /**
     * @return The amount
     */
    public Integer getAmount() {
        return amount;
    }

    /**
     * @param amount The amount
     */
    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    /**
     * @return The order
     */
    public String getOrder() {
        return order;
    }

    /**
     * @param order The order
     */
    public void setOrder(String order) {
        this.order = order;
    }
    public Integer getBindex() {
        return bindex;
    }

    public void setBindex(Integer bindex) {
        this.bindex = bindex;
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * idorder must be non-null. An empty id returns an empty list without running a query,
     * although the database is still opened and closed. The list follows the row order SQLite
     * returns, because the query has no order by.
     */
    public static ArrayList<BasketToServer> getFromBaseList(String idorder, Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<BasketToServer> productList = new ArrayList<>();
        if(idorder.length()>0) {
            Cursor cursor = db.rawQuery("select * from basket where ordid = ?", new String[]{idorder});
            if (cursor.moveToFirst()) {
                do {
                    BasketToServer itemBasket = new BasketToServer();
                    // Columns are read by position, so these indexes must match the basket table's
                    // column order: pid 1, optionId 3, amount 8, order 10, gtin 15, serial 16,
                    // bindex 17, discont 23.
                    itemBasket.setPid(cursor.getInt(1));
                    itemBasket.setOptionId(cursor.getInt(3));
                    itemBasket.setAmount(cursor.getInt(8));
                    itemBasket.setOrder(cursor.getString(10));
                    itemBasket.setGtin(cursor.getString(15));
                    itemBasket.setSerial(cursor.getString(16));
                    itemBasket.setBindex(cursor.getInt(17));
                    itemBasket.discont = cursor.getInt(23);
                    productList.add(itemBasket);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return productList;
    }
}
