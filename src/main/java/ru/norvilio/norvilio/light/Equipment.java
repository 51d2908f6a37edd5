/*
 * Holds one piece of equipment as a Gson-mapped bean and stores it in the local SQLite table
 * equipment. The read methods each open a readable database through a new DatabaseHelper and run a
 * raw query. They copy cursor columns 1 to 7 by position into the fields, then close the cursor
 * and the database before returning. saveToBase writes by column name and upserts on the ind
 * column, which holds id. The reload methods getFromBaseBySklad and getFromBase fill the instance
 * they are called on rather than creating a new one.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Equipment {

    /**
     * Written to the ind column by saveToBase and used there as the upsert key; the reads take it
     * from cursor column 1.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("model")
    @Expose
    private String model;
    @SerializedName("interf")
    @Expose
    private String interf;
    @SerializedName("address")
    @Expose
    private String address;
    /**
     * Stored in the sklad column, which is the column getFromBaseBySklad filters on.
     */
    @SerializedName("id_sklad")
    @Expose
    private Integer id_sklad;
    @SerializedName("port")
    @Expose
    private String port;
    /**
     * Filter value for getFromBaseListByTip and getFromBase, stored in the tip column.
     */
    @SerializedName("tip")
    @Expose
    private Integer tip;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getInterf() {
        return interf;
    }

    public void setInterf(String interf) {
        this.interf = interf;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getId_sklad() {
        return id_sklad;
    }

    public void setId_sklad(Integer id_sklad) {
        this.id_sklad = id_sklad;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Integer getTip() {
        return tip;
    }

    public void setTip(Integer tip) {
        this.tip = tip;
    }



    /**
     * Returns one new Equipment per matching row, in cursor order, or an empty list when nothing
     * matches.
     */
    public static ArrayList<Equipment> getFromBaseListByTip(Integer tip, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<Equipment> list = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // The value is concatenated into the SQL text, so a null tip yields "tip= null", which
        // matches no row in SQLite.
        Cursor cursor = db.rawQuery("select * from equipment where tip= " + tip, null);
        // moveToFirst is false on an empty result, so the do-while only runs when at least one row
        // exists.
        if (cursor.moveToFirst()) {
            do {
                Equipment equipment = new Equipment();
                // Column 0 is skipped here; saveToBase reads it as the row's _id when it updates a
                // row.
                equipment.setId(cursor.getInt(1));
                equipment.setTip(cursor.getInt(2));
                equipment.setModel(cursor.getString(3));
                equipment.setInterf(cursor.getString(4));
                equipment.setAddress(cursor.getString(5));
                equipment.setPort(cursor.getString(6));
                equipment.setId_sklad(cursor.getInt(7));
                list.add(equipment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Same row-to-object copy as getFromBaseListByTip, but filtered on the interf column with the
     * Integer argument placed unquoted in the SQL.
     */
    public static ArrayList<Equipment> getFromBaseListByInterf(Integer interf, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<Equipment> list = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from equipment where interf= " + interf, null);
        if (cursor.moveToFirst()) {
            do {
                Equipment equipment = new Equipment();
                equipment.setId(cursor.getInt(1));
                equipment.setTip(cursor.getInt(2));
                equipment.setModel(cursor.getString(3));
                equipment.setInterf(cursor.getString(4));
                equipment.setAddress(cursor.getString(5));
                equipment.setPort(cursor.getString(6));
                equipment.setId_sklad(cursor.getInt(7));
                list.add(equipment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Only the first matching row is copied into this object; if none match, the fields keep their
     * earlier values and this is still returned. sklad must be non-null because toString is called
     * on it.
     */
    public Equipment getFromBaseBySklad(Integer sklad, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from equipment where sklad = " + sklad.toString(), null);
        if (cursor.moveToFirst()) {
            setId(cursor.getInt(1));
            setTip(cursor.getInt(2));
            setModel(cursor.getString(3));
            setInterf(cursor.getString(4));
            setAddress(cursor.getString(5));
            setPort(cursor.getString(6));
            setId_sklad(cursor.getInt(7));
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Matches tip and the ind column that saveToBase fills from id, so a saved object can be
     * reloaded with getFromBase(tip, id). ind must be non-null for toString.
     */
    public Equipment getFromBase(Integer tip, Integer ind, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from equipment where tip = " + tip + " and ind= " + ind.toString(), null);
        if (cursor.moveToFirst()) {
            setId(cursor.getInt(1));
            setTip(cursor.getInt(2));
            setModel(cursor.getString(3));
            setInterf(cursor.getString(4));
            setAddress(cursor.getString(5));
            setPort(cursor.getString(6));
            setId_sklad(cursor.getInt(7));
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Upserts this object: the values are built first, then a lookup on ind decides between update
     * and insert.
     */
    public void saveToBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Write column names differ from the field names: model goes to eqname, address to addr
        // and id_sklad to sklad.
        contentValues.put("ind", id);
        contentValues.put("tip", tip);
        contentValues.put("eqname", model);
        contentValues.put("interf", interf);
        contentValues.put("addr", address);
        contentValues.put("port", port);
        contentValues.put("sklad", id_sklad);
        // When several rows share the same ind, only the first row returned is updated.
        Cursor cursor = db.rawQuery("select * from equipment where ind = " + id, null);
        if (cursor.moveToFirst()) {
            // The update targets the found row by its _id (column 0) instead of by ind.
            db.update("equipment", contentValues, "_id=" + String.valueOf(cursor.getInt(0)), null);
        } else {
            db.insert("equipment", null, contentValues);
        }
        cursor.close();
        db.close();
    }

    /**
     * Unfiltered form of the list readers: every row in the table becomes one Equipment.
     */
    public static ArrayList<Equipment> getFromBaseList(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<Equipment> list = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from equipment", null);
        if (cursor.moveToFirst()) {
            do {
                Equipment equipment = new Equipment();
                equipment.setId(cursor.getInt(1));
                equipment.setTip(cursor.getInt(2));
                equipment.setModel(cursor.getString(3));
                equipment.setInterf(cursor.getString(4));
                equipment.setAddress(cursor.getString(5));
                equipment.setPort(cursor.getString(6));
                equipment.setId_sklad(cursor.getInt(7));
                list.add(equipment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }
}
