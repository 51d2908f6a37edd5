/*
 * Maps rows of the SQLite table mark to objects and back, using the pair gtin plus serial as the
 * practical key. Each database method builds its own DatabaseHelper, runs one lookup by gtin and
 * serial (or by _id), and closes cursor and database before returning, so no connection outlives a
 * call. Rows are read by column position: 0 _id, 1 idprod, 2 gtin, 3 serial, 4 idate, 5 sdate. The
 * write methods differ only in which date values they store and whether an existing row is
 * updated.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Mark {
    private Integer id;

    @Expose
    @SerializedName("idprod")
    private Integer idprod;

    @Expose
    @SerializedName("gtin")
    private String gtin;

    @Expose
    @SerializedName("serial")
    private String serial;

    /**
     * Mirrors of the idate and sdate columns; insertToBase and clearInBase write sdate as the
     * string "0" rather than a date.
     */
    private String inDate;
    private String selDate;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdprod() {
        return idprod;
    }

    public void setIdprod(Integer idprod) {
        this.idprod = idprod;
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

    public String getInDate() {
        return inDate;
    }

    public void setInDate(String inDate) {
        this.inDate = inDate;
    }

    public String getSelDate() {
        return selDate;
    }

    public void setSelDate(String selDate) {
        this.selDate = selDate;
    }

    /**
     * Fills this object from the first row matching gtin and serial and returns this, so it is
     * used as new Mark().getFromBase(...). If no row matches, the fields keep their prior values,
     * so a fresh Mark comes back with all fields null.
     */
    public Mark getFromBase(String gtin,String serial, Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "select * from mark where gtin=? and serial =? ";
        Cursor cursor= database.rawQuery(sql, new String[]{gtin,serial});
        if (cursor.moveToFirst()){
            this.id = cursor.getInt(0);
            this.idprod = cursor.getInt(1);
            this.gtin = cursor.getString(2);
            this.serial = cursor.getString(3);
            this.inDate = cursor.getString(4);
            this.selDate = cursor.getString(5);
        }
        cursor.close();
        database.close();
        return  this;
    }

    /**
     * Requires id to be set, since a null id throws NullPointerException at toString; deletes the
     * row whose _id equals it and does nothing when no such row exists.
     */
    public void deleteFromBase(Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "select * from mark where _id=?";
        Cursor cursor= database.rawQuery(sql, new String[]{id.toString()});
        if (cursor.moveToFirst()){
            int _id = cursor.getInt(0);
            database.delete("mark", "_id = " + String.valueOf(_id),null);
        }
        cursor.close();
        database.close();
    }


    /**
     * Inserts only when no row has the same gtin and serial, so calling it twice keeps one row.
     * idate is stamped with the current time and sdate with "0"; the object's own inDate and
     * selDate are neither read nor updated.
     */
    public void insertToBase(Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("idprod", idprod);
        cv.put("gtin", gtin);
        cv.put("serial", serial);
        cv.put("idate", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        cv.put("sdate", "0");
        String sql = "select * from mark where gtin=? and serial =? ";
        Cursor cursor=  database.rawQuery(sql, new String[]{gtin,serial});
        if (!cursor.moveToFirst()){
            database.insert("mark", null, cv);
        }
        cursor.close();
        database.close();
    }



    /**
     * Upsert by gtin and serial: the first matching row's _id is taken and that row is updated
     * with all five columns, writing inDate and selDate as they stand; otherwise a new row is
     * inserted.
     */
    public void saveToBase(Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("idprod", idprod);
        cv.put("gtin", gtin);
        cv.put("serial", serial);
        cv.put("idate", inDate);
        cv.put("sdate", selDate);
        String sql = "select * from mark where gtin=? and serial =? ";
        Cursor cursor=  database.rawQuery(sql, new String[]{gtin,serial});
        if (cursor.moveToFirst()){
            int _id = cursor.getInt(0);
            database.update("mark", cv, "_id = " + String.valueOf(_id),null);
        } else {
            database.insert("mark", null, cv);
        }
        cursor.close();
        database.close();
    }


    /**
     * Same upsert as saveToBase, but sdate is forced to "0" while idate keeps the object's inDate.
     */
    public void clearInBase(Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("idprod", idprod);
        cv.put("gtin", gtin);
        cv.put("serial", serial);
        cv.put("idate", inDate);
        cv.put("sdate",  "0");
        String sql = "select * from mark where gtin=? and serial =? ";
        Cursor cursor=  database.rawQuery(sql, new String[]{gtin,serial});
        if (cursor.moveToFirst()){
            int _id = cursor.getInt(0);
            database.update("mark", cv, "_id = " + String.valueOf(_id),null);
        } else {
            database.insert("mark", null, cv);
        }
        cursor.close();
        database.close();
    }

    /**
     * Returns a new Mark for each row whose idate is greater than dat, or an empty list when none
     * match. Because insertToBase writes idate in the fixed-width pattern "yyyy-MM-dd HH:mm:ss", a
     * dat in that same pattern makes the comparison follow time order.
     */
    public static ArrayList<Mark> getFromBaseListByDate(Context mContext,String dat
    ){
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Mark rec;
        ArrayList<Mark> marks = new ArrayList<>();
        String sql = "select * from mark where idate > ?";
        Cursor cursor= database.rawQuery(sql,new String[] {dat});
        if (cursor.moveToFirst()){
            do {
                rec = new Mark();
                rec.id=cursor.getInt(0);
                rec.setIdprod(cursor.getInt(1));
                rec.setGtin(cursor.getString(2));
                rec.setSerial(cursor.getString(3));
                rec.setInDate(cursor.getString(4));
                rec.setSelDate(cursor.getString(5));
                marks.add(rec);
            }while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return  marks;
    }
}
