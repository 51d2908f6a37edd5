/*
 * Maps Sklad records between Gson JSON and the local sklad table, whose columns are read by
 * position: 0 _id, 1 sname, 2 print, 3 sid, 4 term. The two flags are stored as 1 or 0 and read
 * back as true when above zero. Lookups fill either the calling object, by sid or by name, or a
 * new list. saveToBase writes an object back keyed on its name, and haveTerminal and deleteAll
 * work on rows directly. Each call opens and closes its own connection.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Sklad {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("printer")
    private Boolean printer;

    @Expose
    @SerializedName("term")
    private Boolean term;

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

    public Boolean getPrinter() {
        return printer;
    }

    public void setPrinter(Boolean printer) {
        this.printer = printer;
    }

    public Boolean getTerm() {
        return term;
    }

    public void setTerm(Boolean term) {
        this.term = term;
    }

    /**
     * Loads the row whose sid equals idin into this object and returns it. With no match the
     * fields keep their old values, and a null idin throws at toString.
     */
    public Sklad getFromBase(Integer idin, Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from sklad where sid = "+ idin.toString(),null);
        if (cursor.moveToFirst()){
            id = cursor.getInt(3);
            name = cursor.getString(1);
            // Any positive stored value counts as true; 0 or a negative value reads as false.
            if (cursor.getInt(2)>0){
                printer = true;
            } else {
                printer = false;
            }
            if (cursor.getInt(4)>0){
                term=true;
            } else {
                term=false;
            }
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Uses the same column mapping as getFromBase but matches on sname. The field is written
     * through this.name because the parameter shadows it.
     */
    public Sklad getFromBaseByName(String name, Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from sklad where sname = ? ", new String[]{name});
        if (cursor.moveToFirst()){
            id = cursor.getInt(3);
            this.name = cursor.getString(1);
            if (cursor.getInt(2)>0){
                printer = true;
            } else {
                printer = false;
            }
            if (cursor.getInt(4)>0){
                term=true;
            } else {
                term=false;
            }
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Returns every row as a new Sklad in query order; an empty table yields an empty list.
     */
    public static ArrayList<Sklad> getFromBaseList(Context context){
        ArrayList<Sklad> out = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from sklad",null);
        if (cursor.moveToFirst()){
            do {
                Sklad sklad = new Sklad();
                sklad.id = cursor.getInt(3);
                sklad.name = cursor.getString(1);
                if (cursor.getInt(2)>0){
                    sklad.printer = true;
                } else {
                    sklad.printer = false;
                }
                if (cursor.getInt(4)>0){
                    sklad.term = true;
                } else {
                    sklad.term = false;
                }
                out.add(sklad);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return out;
    }

    /**
     * The match is on sname, not sid, so saving an object whose name has changed inserts a new row
     * instead of updating the row with the same sid.
     */
    public void saveToBase(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid",id);
        values.put("sname",name);
        // printer and term are unboxed here, so both must be set before saving or a
        // NullPointerException is thrown.
        if (printer){
            values.put("print",Integer.valueOf(1));
        } else {
            values.put("print",Integer.valueOf(0));
        }
        if (term){
            values.put("term",Integer.valueOf(1));
        } else {
            values.put("term",Integer.valueOf(0));
        }
        Cursor cursor = db.rawQuery("select * from sklad where sname = ? ",new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()){
            db.update("sklad",values,"_id = "+String.valueOf(cursor.getInt(0)),null);
        } else {
            db.insert("sklad",null,values);
        }
        cursor.close();
        db.close();
    }

    /**
     * True only when a row with this sid exists and its term column is above zero; a missing row
     * gives false.
     */
    public static boolean haveTerminal(Integer id, Context context){
        Boolean rezult = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from sklad where sid = " + id.toString(),null);
        if(cursor.moveToFirst()){
            if (cursor.getInt(4)>0){
                rezult = true;
            }
        }
        cursor.close();
        db.close();
        return rezult;
    }

    /**
     * Removes rows one at a time by the _id read from a cursor over the whole table; an empty
     * table makes no delete calls.
     */
    public static void deleteAll(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from sklad",null);
        if(cursor.moveToFirst()){
            do {
                db.delete("sklad","_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

}
