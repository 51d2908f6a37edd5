/*
 * Maps rows of the SQLite table markup to objects, storing the Gson-exposed id in column mid while
 * column 0 holds the table's own _id. Each method opens the database through a new DatabaseHelper,
 * runs one query keyed by mid or by alw, and closes cursor and database before returning. Reads go
 * by column position: 1 mid, 2 name, 3 tip, 4 vid, 5 col, 6 lev, 7 alw.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Markup {
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String  name;

    @Expose
    @SerializedName("tip")
    private Integer tip;

    @Expose
    @SerializedName("vid")
    private Integer vid;

    @Expose
    @SerializedName("col")
    private Integer col;

    @Expose
    @SerializedName("level")
    private Integer level;

    @Expose
    @SerializedName("always")
    private String always;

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

    public Integer getTip() {
        return tip;
    }

    public void setTip(Integer tip) {
        this.tip = tip;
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

    public void setCol(Integer col) {
        this.col = col;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getAlways() {
        return always;
    }

    public void setAlways(String always) {
        this.always = always;
    }

    /**
     * Fills this object from the first row whose mid equals mid and returns this; mid must be
     * non-null because of toString, and with no matching row the fields stay as they were.
     */
    public Markup getFromBase(Integer mid, Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();
        String sql = "select * from markup where mid=?";
        Cursor cursor= database.rawQuery(sql, new String[]{mid.toString()});
        if (cursor.moveToFirst()){
            this.id = cursor.getInt(1);
            this.name = cursor.getString(2);
            this.tip = cursor.getInt(3);
            this.vid = cursor.getInt(4);
            this.col = cursor.getInt(5);
            this.level = cursor.getInt(6);
            this.always = cursor.getString(7);
        }
        cursor.close();
        database.close();
        return  this;
    }


    /**
     * Upsert by mid: when a row exists, its _id from column 0 selects the row to update, otherwise
     * a row is inserted. Fields level and always are written to columns lev and alw. A null id is
     * bound as the text "null" by String.valueOf.
     */
    public void saveToBase(Context mContext
    ) {
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("mid", id);
        cv.put("name", name);
        cv.put("tip", tip);
        cv.put("vid", vid);
        cv.put("col", col);
        cv.put("lev", level);
        cv.put("alw", always);
        String sql = "select * from markup where mid = ? ";
        Cursor cursor=  database.rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()){
            int _id = cursor.getInt(0);
            database.update("markup", cv, "_id = " + String.valueOf(_id),null);
        } else {
            database.insert("markup", null, cv);
        }
        cursor.close();
        database.close();
    }


    /**
     * Returns only rows whose alw is exactly the string "True", so a row saved with any other
     * always value, including a different letter case, is left out; the list is empty when none
     * match.
     */
    public static ArrayList<Markup> getFromBaseList(Context mContext
    ){
        DatabaseHelper db = new DatabaseHelper(mContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Markup rec;
        ArrayList<Markup> markups = new ArrayList<>();
        String sql = "select * from markup where alw = ?";
        Cursor cursor= database.rawQuery(sql,new String[] {"True"});
        if (cursor.moveToFirst()){
            do {
                rec = new Markup();
                rec.id=cursor.getInt(1);
                rec.setName(cursor.getString(2));
                rec.setTip(cursor.getInt(3));
                rec.setVid(cursor.getInt(4));
                rec.setCol(cursor.getInt(5));
                rec.setLevel(cursor.getInt(6));
                rec.setAlways(cursor.getString(7));

                markups.add(rec);
            }while (cursor.moveToNext());
        }

        cursor.close();
        database.close();
        return  markups;
    }
}
