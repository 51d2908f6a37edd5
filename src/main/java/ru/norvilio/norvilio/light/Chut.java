/*
 * Represents one order message that is read from and written to the local SQLite table chut, and
 * is mapped to JSON through Gson annotations. Static readers build lists of messages filtered by
 * date, by order or by print flag. Instance writers insert or update a row, and saveToBase also
 * pushes the message's status, payment and delivery into the stored Order. Each method opens its
 * own DatabaseHelper connection and closes it before returning, so no database state is kept
 * between calls. Rows are matched by the pair of order id and index, and _id is used to target a
 * single row.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Chut
{
    private String token;

    public Integer getIndex() {
        return index;
    }

    @Expose
    @SerializedName("index")
    private Integer index;


    @Expose
    @SerializedName("order")
    private String order;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose

    @SerializedName("date")
    private String date;

    @Expose

    @SerializedName("pay")
    private Integer pay;

    @Expose
    @SerializedName("delivery")
    private Integer delivery;

    @Expose
    @SerializedName("tip")
    private Integer tip;

    @Expose
    @SerializedName("status")
    private Integer status;

    private String body;
    /**
     * Stored as 1 or 0 in the prn column; saveToBase and addToBase write null as 0, but savePrint
     * needs it set.
     */
    private Boolean print;



    public void setIndex(Integer index) {
        this.index = index;
    }


    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getPay() {
        return pay;
    }

    public void setPay(Integer pay) {
        this.pay = pay;
    }

    public Integer getDelivery() {
        return delivery;
    }

    public void setDelivery(Integer delivery) {
        this.delivery = delivery;
    }

    public Integer getTip() {
        return tip;
    }

    public void setTip(Integer tip) {
        this.tip = tip;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getPrint() {
        return print;
    }

    public void setPrint(Boolean print) {
        this.print = print;
    }



    public static ArrayList<Chut> getFromBaseByDate(String date, Context context)
    {

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        ArrayList<Chut> arr = new ArrayList<>();
        // Keeps rows dated after the given value whose ind column equals 1. The reads below assume
        // select * returns _id at position 0, then ind, ordid, chname, tip, text, date, status,
        // pay, deliv and prn in that order.
        Cursor c = db.rawQuery("select * from chut where date> ? and ind = ?", new String[]{date, "1"});
        // moveToFirst returns false on an empty result, so the list comes back empty rather than
        // null.
        if (c.moveToFirst())

        {
            do {
                Chut chut = new Chut();
                chut.setIndex(c.getInt(1));
                chut.setOrder(c.getString (2));
                chut.setName(c.getString(3));
                chut.setTip(c.getInt (4));
                chut.setText(c.getString(5));
                chut.setDate(c.getString (6));
                chut.setStatus(c.getInt (7));
                chut.setPay(c.getInt(8));
                chut.setDelivery(c.getInt(9));
                // Any prn value other than 1 reads as false.
                if (c.getInt(10) == 1) {
                    chut.setPrint(true);
                }else {
                    chut.setPrint(false);
                }

                arr.add(chut);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return arr;
    }
    public static ArrayList<Chut> getFromBaseByOrder(String order, Context context)
    {

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        ArrayList<Chut> arr = new ArrayList<>();
        // Returns every message of the order regardless of ind or prn, logging each text.
        Cursor c = db.rawQuery("select * from chut where ordid= ?", new String[]{order});
        if (c.moveToFirst())

        {
            do {
                Chut chut = new Chut();
                chut.setIndex(c.getInt(1));
                chut.setOrder(c.getString (2));
                chut.setName(c.getString(3));
                chut.setTip(c.getInt (4));
                chut.setText(c.getString(5));
                chut.setDate(c.getString (6));
                chut.setStatus(c.getInt (7));
                chut.setPay(c.getInt(8));
                chut.setDelivery(c.getInt(9));
                if (c.getInt(10) == 1) {
                    chut.setPrint(true);
                }else {
                    chut.setPrint(false);
                }
               Log.e ("chut", String.valueOf(chut.text));

                arr.add(chut);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return arr;
    }
    public static ArrayList<Chut> getFromBaseForPrint(String order, Context context)
    {

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        ArrayList<Chut> arr = new ArrayList<>();
        // Only messages of the order whose prn flag is 1.
        Cursor c = db.rawQuery("select * from chut where ordid =? and prn =? ", new String[]{order, "1"});
        if (c.moveToFirst())

        {
            do {
                Chut chut = new Chut();
                chut.setIndex(c.getInt(1));
                chut.setOrder(c.getString (2));
                chut.setName(c.getString(3));
                chut.setTip(c.getInt (4));
                chut.setText(c.getString(5));
                chut.setDate(c.getString (6));
                chut.setStatus(c.getInt (7));
                chut.setPay(c.getInt(8));
                chut.setDelivery(c.getInt(9));
                if (c.getInt(10) == 1) {
                    chut.setPrint(true);
                }else {
                    chut.setPrint(false);
                }

                arr.add(chut);

            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return arr;
    }

    public void saveToBase(Context context){

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ind", index);
        cv.put("ordid", order);
        cv.put("chname", name);
        cv.put("tip", tip);
        cv.put("text", text);
        cv.put("date", date);
        cv.put("status", status);
        cv.put("pay", pay);
        cv.put("deliv", delivery);
        if (print != null){
            if (print){
                cv.put("prn", 1);
            }else {
                cv.put("prn", 0);
            };
        }else {
            cv.put("prn",0);

        };
        // Looks for an existing row with the same order and index so the save updates it in place;
        // only the first match is updated, and a null index throws before the query runs.
        Cursor c = db.rawQuery("select * from chut where ordid =? and ind =? ", new String[]{order, index.toString()});
        if (c.moveToFirst()) {
            db.update ("chut", cv, "_id = ?", new String[] {String.valueOf(c.getInt(0))});
        }else {
            db.insert ("chut", null, cv);
        }
        c.close();
        db.close();
        // A status above 0 is copied into the stored order together with delivery and pay, and a
        // null status throws here. For example, status 6 also sets the order's end date to this
        // message's date, while status 5 does not.
        if (status > 0){
            Order storedOrder = new Order().getFromBase(order, context);
            // The order is only updated when the loaded Order has a date.
            if (storedOrder.getDate()!= null){
                storedOrder.setState(status);
                storedOrder.setDeliver(delivery);
                storedOrder.setPay(pay);
                if (status>5){
                    storedOrder.setDend(date);
                }
                storedOrder.saveToBase(context);
            }

        }
    }

    /**
     * Stores only the print flag of this message, the row of its order with its date and text.
     */
    public void savePrint(Context context){
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A null print throws NullPointerException when unboxed; the update touches every row
        // matching all three values, which may be more than one.
        cv.put("prn", print ? 1 : 0);
        db.update("chut", cv, "ordid = ? and date = ? and text = ?", new String[]{order, date, text});
        db.close();
    }

    public void addToBase(Context context){

        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("ind", index);
        cv.put("ordid", order);
        cv.put("chname", name);
        cv.put("tip", tip);
        cv.put("text", text);
        cv.put("date", date);
        cv.put("status", status);
        cv.put("pay", pay);
        cv.put("deliv", delivery);
        if (print != null){
            if (print){
                cv.put("prn", 1);
            }else {
                cv.put("prn", 0);
            };
        }else {
            cv.put("prn",0);

        };
        // Always inserts, even when a row with the same order and index exists; insert returns -1
        // on failure, so nothing is logged then.
        long rowID = db.insert ("chut", null, cv);
        if (rowID > 0) {
            Log.e("chut", "добавлена запись");
        }
        db.close();
    }
    public static void clearBaseByOrder(String order, Context context)
    {
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        // Deletes the order's rows one at a time by _id while walking the cursor over them.
        Cursor c = db.rawQuery("select * from chut where ordid= ?", new String[]{order});
        if (c.moveToFirst())

        {
            do {
                db.delete("chut", "_id = ?", new String[]{String.valueOf(c.getInt(0))});

            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    public static void updateIndex(ArrayList<Chut> chuts, Context context){
        DatabaseHelper mDatabaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // One ContentValues object is reused for every update and sets ind to 0.
        ContentValues cv = new ContentValues();
        cv.put ("ind", "0");
        Cursor c;
        for (Chut chut: chuts) {
            // For each message, only the first row of its order still marked with ind 1 is reset
            // to 0, so two messages of the same order in the list clear two rows.
            c = db.rawQuery("select * from chut where ordid =? and ind =? ", new String[]{chut.order, "1"});
            if (c.moveToFirst()) {
                db.update("chut", cv, "_id = ?", new String[]{String.valueOf(c.getInt(0))});
            }
            c.close();

        }

        db.close();
    }

}
