/*
 * Holds one order in the shape Gson sends to the server, and loads such orders from the local
 * SQLite orders table. getFromBaseByDate is the only method that touches the database: it runs two
 * queries on its own connection, copies each row into a new object by column position, and returns
 * all of them in one list. The getters and setters only read and write the fields, and Gson reads
 * and writes the same fields under their serialized names.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderToServer {

    @SerializedName("order")
    @Expose
    private String order;
    @SerializedName("inet")
    @Expose
    private Integer inet;
    @SerializedName("smena")
    @Expose
    private Integer smena;
    @SerializedName("klient")
    @Expose
    private Integer klient;
    @SerializedName("skidka")
    @Expose
    private Integer skidka;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("dead")
    @Expose
    private String dead;
    @SerializedName("dend")
    @Expose
    private String dend;
    @SerializedName("summa")
    @Expose
    private Integer summa;
    @SerializedName("state")
    @Expose
    private Integer state;
    @SerializedName("time")
    @Expose
    private Integer time;
    @SerializedName("table")
    @Expose
    private Integer table;
    @SerializedName("gosti")
    @Expose
    private Integer gosti;
    @SerializedName("waiter")
    @Expose
    private Integer waiter;
    @SerializedName("pay")
    @Expose
    private Integer pay;
    @SerializedName("deliver")
    @Expose
    private Integer deliver;
    @SerializedName("sumDelivery")
    @Expose
    private Integer sumDelivery;
    @SerializedName("sumService")
    @Expose
    private Integer sumService;
    @SerializedName("sumTimer")
    @Expose
    private Integer sumTimer;
    @SerializedName("deliverer")
    @Expose
    private Integer deliverer;
    @SerializedName("sumSkidka")
    @Expose
    private Integer sumSkidka;
    /**
     * nalog has no getter or setter, so it only gets a value from getFromBaseByDate (column 22) or
     * from Gson.
     */
    @SerializedName("nalog")
    @Expose
    private Integer nalog;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Integer getInet() {
        return inet;
    }

    public void setInet(Integer inet) {
        this.inet = inet;
    }

    public Integer getSmena() {
        return smena;
    }

    public void setSmena(Integer smena) {
        this.smena = smena;
    }

    public Integer getKlient() {
        return klient;
    }

    public void setKlient(Integer klient) {
        this.klient = klient;
    }

    public Integer getSkidka() {
        return skidka;
    }

    public void setSkidka(Integer skidka) {
        this.skidka = skidka;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDead() {
        return dead;
    }

    public void setDead(String dead) {
        this.dead = dead;
    }

    public String getDend() {
        return dend;
    }

    public void setDend(String dend) {
        this.dend = dend;
    }

    public Integer getSumma() {
        return summa;
    }

    public void setSumma(Integer summa) {
        this.summa = summa;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public Integer getTable() {
        return table;
    }

    public void setTable(Integer table) {
        this.table = table;
    }

    public Integer getGosti() {
        return gosti;
    }

    public void setGosti(Integer gosti) {
        this.gosti = gosti;
    }

    public Integer getWaiter() {
        return waiter;
    }

    public void setWaiter(Integer waiter) {
        this.waiter = waiter;
    }

    public Integer getPay() {
        return pay;
    }

    public void setPay(Integer pay) {
        this.pay = pay;
    }

    public Integer getDeliver() {
        return deliver;
    }

    public void setDeliver(Integer deliver) {
        this.deliver = deliver;
    }

    public Integer getSumDelivery() {
        return sumDelivery;
    }

    public void setSumDelivery(Integer sumDelivery) {
        this.sumDelivery = sumDelivery;
    }

    public Integer getSumService() {
        return sumService;
    }

    public void setSumService(Integer sumService) {
        this.sumService = sumService;
    }

    public Integer getSumTimer() {
        return sumTimer;
    }

    public void setSumTimer(Integer sumTimer) {
        this.sumTimer = sumTimer;
    }

    public Integer getDeliverer() {
        return deliverer;
    }

    public void setDeliverer(Integer deliverer) {
        this.deliverer = deliverer;
    }

    public Integer getSumSkidka() {
        return sumSkidka;
    }

    public void setSumSkidka(Integer sumSkidka) {
        this.sumSkidka = sumSkidka;
    }

    /**
     * Returns a new list, never null, and the list is empty when no row matches. It opens its own
     * DatabaseHelper and closes the database before returning. Only rows whose dend compares
     * greater than date in SQLite are taken. date is bound as a parameter, so it must use the same
     * format as the stored dend values for the comparison to mean later-than.
     */
    static public ArrayList<OrderToServer> getFromBaseByDate(String date, Context c){

        ArrayList<OrderToServer> orders = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // First pass: rows with inet 0 count only when state is above 4. All three values are
        // bound as string parameters, not spliced into the SQL.
        Cursor cursorO = db.rawQuery("select * from orders where dend > ? and state > ? and inet = ?", new String[]{date, String.valueOf(4), String.valueOf(0)});

        // moveToFirst is false on an empty result, which skips the do-while. Without this check,
        // the first read would hit a cursor with no current row.
        if (cursorO.moveToFirst()) {
            do {
                OrderToServer order = new OrderToServer();

                // Fields are read by column position, 1 to 22, and column 0 is not read. These
                // indices must follow the orders table's column order, because getString and
                // getInt do not check names; adding or moving a column shifts every field after
                // it.
                order.order = cursorO.getString(1);
                order.inet = cursorO.getInt(2);
                order.smena = cursorO.getInt(3);
                order.klient = cursorO.getInt(4);
                order.skidka = cursorO.getInt(5);
                order.date = cursorO.getString(6);
                order.dead = cursorO.getString(7);
                order.dend = cursorO.getString(8);
                order.summa = cursorO.getInt(9);
                order.state = cursorO.getInt(10);
                order.time = cursorO.getInt(11);
                order.table = cursorO.getInt(12);
                order.gosti = cursorO.getInt(13);
                order.waiter = cursorO.getInt(14);
                order.pay = cursorO.getInt(15);
                order.deliver = cursorO.getInt(16);
                order.sumDelivery = cursorO.getInt(17);
                order.sumService = cursorO.getInt(18);
                order.sumTimer = cursorO.getInt(19);
                order.deliverer = cursorO.getInt(20);
                order.sumSkidka = cursorO.getInt(21);
                order.nalog = cursorO.getInt(22);

                orders.add(order);

            } while (cursorO.moveToNext());
        }
        // Closed before the variable is reused for the second query, so the first cursor is
        // released.
        cursorO.close();

        // Second pass: rows with inet 1 count for any state above 0. For example, a row with state
        // 3 is left out when inet is 0 but taken when inet is 1. The two passes ask for different
        // inet values, so no row is read twice, and the list holds all inet 0 rows before all inet
        // 1 rows.
        cursorO = db.rawQuery("select * from orders where dend > ? and state > ? and inet = ?", new String[]{date, String.valueOf(0), String.valueOf(1)});

        // Same mapping as the first pass, so a change to the column layout must be made in both
        // copies.
        if (cursorO.moveToFirst()) {
            do {
                OrderToServer order = new OrderToServer();

                order.order = cursorO.getString(1);
                order.inet = cursorO.getInt(2);
                order.smena = cursorO.getInt(3);
                order.klient = cursorO.getInt(4);
                order.skidka = cursorO.getInt(5);
                order.date = cursorO.getString(6);
                order.dead = cursorO.getString(7);
                order.dend = cursorO.getString(8);
                order.summa = cursorO.getInt(9);
                order.state = cursorO.getInt(10);
                order.time = cursorO.getInt(11);
                order.table = cursorO.getInt(12);
                order.gosti = cursorO.getInt(13);
                order.waiter = cursorO.getInt(14);
                order.pay = cursorO.getInt(15);
                order.deliver = cursorO.getInt(16);
                order.sumDelivery = cursorO.getInt(17);
                order.sumService = cursorO.getInt(18);
                order.sumTimer = cursorO.getInt(19);
                order.deliverer = cursorO.getInt(20);
                order.sumSkidka = cursorO.getInt(21);
                order.nalog = cursorO.getInt(22);

                orders.add(order);

            } while (cursorO.moveToNext());
        }
        cursorO.close();

        // Closed only after both cursors are done, since both queries use this one connection.
        db.close();

        return orders;
    }

}
