/*
 * Keeps payment plans, each with an id, idpers, sum and vid, in the local SQLite table payplan and
 * serializes them for the server with Gson. Readers copy columns 1 to 4 by position into new or
 * existing objects. The three getPayList methods join the idpers of one vid into a bracketed list.
 * saveToBase inserts or updates by pid, and deleteFromBase removes by pid. Each database method
 * opens its own DatabaseHelper and closes the database before it returns.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PayPlan {

    /**
     * saveToBase writes this value to the pid column, and both saveToBase and deleteFromBase use
     * it to find the row; the table's own key is _id.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("idpers")
    @Expose
    private Integer idpers;
    @SerializedName("sum")
    @Expose
    private Integer sum;
    @SerializedName("vid")
    @Expose
    private String vid;
    // Payment state and the number of the order that paid the plan. They go to the server with
    // the plan; the payplan table has no columns for them, so a plan read from it has state 0.
    @SerializedName("state")
    @Expose
    private int state;
    @SerializedName("corder")
    @Expose
    private String corder;

    public Integer getIdpers() {
        return idpers;
    }

    public void setIdpers(Integer idpers) {
        this.idpers = idpers;
    }

    public Integer getSum() {
        return sum;
    }

    public void setSum(Integer sum) {
        this.sum = sum;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Ties the plan to the order corder that paid it. Only this object changes: the table keeps no
     * order, so c is not used.
     */
    public void setOrder(String corder, Context c) {
        this.corder = corder;
    }

    /**
     * Fills this object from the first row matching both idpers and vid, and returns this object
     * rather than a copy. If no row matches, the fields keep their earlier values, so a fresh
     * object comes back with null fields. vid arrives as an Integer but is stored here as the
     * row's string. Both arguments must be non-null, since toString is called on them.
     */
    public PayPlan getFromBase(Integer idpers, Integer vid, Context c){

        PayPlan payPlan = this;

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where idpers = ? and vid = ? ", new String[] {idpers.toString(), vid.toString()});

        if (cursor.moveToFirst()) {
            payPlan.id = cursor.getInt(1);
            payPlan.idpers = cursor.getInt(2);
            payPlan.sum = cursor.getInt(3);
            payPlan.vid = cursor.getString(4);
        }
        cursor.close();
        db.close();

        return payPlan;
    }

    /**
     * Returns the sum of one row, not a total: with rows of 500 and 300 for the same idpers, the
     * result is whichever the cursor returns first. With no row it returns 0.
     */
    static public Integer getSumPay(Integer idpers, Context c){

        Integer res = 0;

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where idpers =? ", new String[] {idpers.toString()});

        if (cursor.moveToFirst()) {
            res = cursor.getInt(3);
        }
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Like getSumPay, but returns the whole first row. With no row, the plan has null id, idpers
     * and sum, and state 0.
     */
    static public PayPlan getFirstPay(Integer idpers, Context c){

        PayPlan res = new PayPlan();

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where idpers =? ", new String[] {idpers.toString()});

        if (cursor.moveToFirst()) {
            res.id = cursor.getInt(1);
            res.idpers = cursor.getInt(2);
            res.sum = cursor.getInt(3);
            res.vid = cursor.getString(4);
        }
        cursor.close();
        db.close();

        return res;
    }

    static public ArrayList<PayPlan> getFromBaseList(Context c){

        ArrayList<PayPlan> res = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Reads every row of payplan in the order the cursor returns them; an empty table gives an
        // empty list.
        Cursor cursor = db.rawQuery("select * from payplan", null);

        if (cursor.moveToFirst()) {
            do {

                PayPlan payPlan = new PayPlan();

                payPlan.id = cursor.getInt(1);
                payPlan.idpers = cursor.getInt(2);
                payPlan.sum = cursor.getInt(3);
                payPlan.vid = cursor.getString(4);

                res.add(payPlan);

            } while (cursor.moveToNext());

        }
        cursor.close();
        db.close();

        return res;
    }

    /**
     * Joins the idpers of every vid 1 row into "(a, b)". Two rows with idpers 3 and 7 build "(3,
     * 7, ", and cutting the trailing comma and space gives "(3, 7)". With no rows the text stays
     * "(" of length 1, the cut is skipped, and the result is "()". Duplicate idpers values are
     * kept.
     */
    static public String getPayListPersonal(Context c){

        String idList = "(";

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where vid =? ", new String[] {"1"});

        if (cursor.moveToFirst()) {
            do {
                idList += String.valueOf(cursor.getInt(2)) + ", ";
            } while (cursor.moveToNext());
        }
        if (idList.length() > 2) {
            idList = idList.substring(0, idList.length() - 2);
        }
        idList += ")";

        cursor.close();
        db.close();

        return idList;
    }

    /**
     * Same as getPayListPersonal, but for vid 2.
     */
    static public String getPayListSeller(Context c){

        String idList = "(";

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where vid =? ", new String[] {"2"});

        if (cursor.moveToFirst()) {
            do {
                idList += String.valueOf(cursor.getInt(2)) + ", ";
            } while (cursor.moveToNext());
        }
        if (idList.length() > 2) {
            idList = idList.substring(0, idList.length() - 2);
        }
        idList += ")";

        cursor.close();
        db.close();

        return idList;
    }

    /**
     * Same as getPayListPersonal, but for vid 3.
     */
    static public String getPayListBuyer(Context c){

        String idList = "(";

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where vid =? ", new String[] {"3"});

        if (cursor.moveToFirst()) {
            do {
                idList += String.valueOf(cursor.getInt(2)) + ", ";
            } while (cursor.moveToNext());
        }
        if (idList.length() > 2) {
            idList = idList.substring(0, idList.length() - 2);
        }
        idList += ")";

        cursor.close();
        db.close();

        return idList;
    }

    /**
     * Returns every row matching both vid and id as idpers, or an empty list when none match. Both
     * arguments must be non-null.
     */
    static public ArrayList<PayPlan> getPayListByIdPers(Integer id, Integer vid, Context c){

        ArrayList<PayPlan> res = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where vid =? and " +
                "idpers" + " =? ", new String[] {vid.toString(), id.toString()});

        if (cursor.moveToFirst()) {
            do {

                PayPlan payPlan = new PayPlan();

                payPlan.id = cursor.getInt(1);
                payPlan.idpers = cursor.getInt(2);
                payPlan.sum = cursor.getInt(3);
                payPlan.vid = cursor.getString(4);

                res.add(payPlan);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return  res;
    }

    /**
     * Insert or update keyed on id: it looks for a row whose pid equals id and updates that row
     * through its _id, otherwise it inserts a new row. id must be non-null, since it is turned
     * into a string for the lookup. Null idpers, sum or vid are written as NULL.
     */
    public void saveToBase(Context c){
        PayPlan payPlan = this;

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        Cursor cursor;

        contentValues.put("pid", payPlan.id);
        contentValues.put("idpers", payPlan.idpers);
        contentValues.put("sum", payPlan.sum);
        contentValues.put("vid", payPlan.vid);

        cursor = db.rawQuery("select * from payplan where pid = ? ", new String[] {payPlan.id.toString()});
        if (cursor.moveToFirst()) {
            // The where clause uses the _id read from column 0 of the first match, so only that
            // one row changes even if others share the pid.
            db.update("payplan", contentValues, " _id= " + String.valueOf(cursor.getInt(0)), null);
        } else {
            db.insert("payplan", null, contentValues);
        }

        cursor.close();
        db.close();
    }

    /**
     * Deletes the first row whose pid equals id, and does nothing if none exists; id must be
     * non-null. Other rows with the same pid remain.
     */
    public void deleteFromBase(Context c){
        PayPlan payPlan = this;

        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from payplan where pid = ? ", new String[] {payPlan.id.toString()});
        if (cursor.moveToFirst()) {
            db.delete("payplan", "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
        }

        cursor.close();
        db.close();

    }
}
