/*
 * Maps Skidka records between Gson JSON, through the Expose and SerializedName annotations, and
 * the local skidka table. Instances are filled either by Gson or by getFromBase, which loads one
 * row by sid into the current object. saveToBase writes an object back as an insert or update
 * keyed on sid, while getFromBaseList and getIdFromBase read the whole table. Each call opens and
 * closes its own database connection.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Skidka {
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("vid")
    private Integer vid;
    @Expose
    @SerializedName("col")
    private Integer col;
    @Expose
    @SerializedName("level")
    private Integer level;
    /**
     * Serialized as "post" in JSON and stored in the post column, while level is stored in the lev
     * column.
     */
    @Expose
    @SerializedName("post")
    private Integer postpay;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getVid() {
        return vid;
    }

    public void setVid(Integer vid) {
        this.vid = vid;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public Integer getPostpay() {
        return postpay;
    }

    public void setPostpay(Integer postpay) {
        this.postpay = postpay;
    }

    /**
     * Reads by column position: 0 is _id, then sid, name, vid, col, lev and post at 1 to 6, so a
     * change to the table's column order breaks every reader here. If no row matches, the object
     * is returned unchanged; a null idin throws at toString.
     */
    public Skidka getFromBase(Integer idin, Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from skidka where sid=?",new String[]{idin.toString()});
        if (cursor.moveToFirst()){
            id=cursor.getInt(1);
            name=cursor.getString(2);
            vid=cursor.getInt(3);
            col=cursor.getInt(4);
            level = cursor.getInt(5);
            postpay = cursor.getInt(6);
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Returns the zero-based position of the first row whose sid equals idin, in the order the
     * query yields rows. For example, with sids 7, 3, 9, an idin of 3 gives 1. An idin of 5
     * matches nothing and gives 3, the row count. An empty table gives 0.
     */
    public static Integer getIdFromBase(Integer idin, Context context){
        Integer out = 0;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from skidka",null);
        if (cursor.moveToFirst()){
            do {
                // idin is unboxed for this comparison, so values are compared, and a null idin
                // throws.
                if (idin == cursor.getInt(1)){
                    break;
                }
                out++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return out;
    }

    /**
     * Works as an upsert keyed on sid. The first row with this sid is updated through its _id,
     * otherwise a new row is inserted, so repeated saves of one id do not add rows.
     */
    public void saveToBase(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid",id);
        values.put("name",name);
        values.put("vid",vid);
        values.put("col",col);
        values.put("lev",level);
        values.put("post",postpay);
        Cursor cursor = db.rawQuery("select * from skidka where sid = ? ",new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()){
            db.update("skidka",values,"_id = "+String.valueOf(cursor.getInt(0)),null);
        } else {
            db.insert("skidka",null,values);
        }
        cursor.close();
        db.close();
    }

    /**
     * Builds a new Skidka per row with the same column positions as getFromBase; an empty table
     * yields an empty list, never null.
     */
    public static ArrayList<Skidka> getFromBaseList(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<Skidka> out = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from skidka",null);
        if (cursor.moveToFirst()){
            do {
                Skidka skidka = new Skidka();
                skidka.id=cursor.getInt(1);
                skidka.name=cursor.getString(2);
                skidka.vid=cursor.getInt(3);
                skidka.col=cursor.getInt(4);
                skidka.level = cursor.getInt(5);
                skidka.postpay = cursor.getInt(6);
                out.add(skidka);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return out;
    }
}
