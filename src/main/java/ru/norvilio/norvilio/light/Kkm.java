/*
 * Holds one set of register details and loads or stores them as the single row of the kkm table
 * through DatabaseHelper. getFromBase copies columns 1 to 5 of the first row into znum, regnum,
 * ofd, fnswww and fnnum and returns the same object. saveToBase writes those five fields back,
 * updating the first row by its id or inserting a row when the table is empty. ffd, state and
 * dateTime are never read from or written to the table.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class Kkm {
    private String znum = "";
    private String regnum = "";
    private String ofd = "";
    private String fnswww = "";
    private String fnnum = "";
    private String ffd = "";
    private String state = "";
    private Date dateTime;

    public String getZnum() {
        return znum;
    }

    public void setZnum(String znum) {
        this.znum = znum;
    }

    public String getRegnum() {
        return regnum;
    }

    public void setRegnum(String regnum) {
        this.regnum = regnum;
    }

    public String getOfd() {
        return ofd;
    }

    public void setOfd(String ofd) {
        this.ofd = ofd;
    }

    public String getFnswww() {
        return fnswww;
    }

    public void setFnswww(String fnswww) {
        this.fnswww = fnswww;
    }

    public String getFnnum() {
        return fnnum;
    }

    public void setFnnum(String fnnum) {
        this.fnnum = fnnum;
    }

    public String getFfd() {
        return ffd;
    }

    public void setFfd(String ffd) {
        this.ffd = ffd;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Kkm getFromBase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("select * from kkm", null);
        // If the table is empty, the fields keep their current values, which are empty strings for
        // a new object.
        if (c.moveToFirst()) {
            // Columns are read by position, so this relies on the table's column order, with
            // column 0 holding the id.
            setZnum(c.getString(1));        // 1 - znum
            setRegnum(c.getString(2));      // 2 - regnum
            setOfd(c.getString(3));         // 3 - ofd
            setFnswww(c.getString(4));      // 4 - fnswww
            setFnnum(c.getString(5));       // 5 - fnnum

        }
        c.close();
        db.close();
        return this;
    }

    public void saveToBase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("zn", znum);
        cv.put("reg", regnum);
        cv.put("ofd", ofd);
        cv.put("www", fnswww);
        cv.put("fn", fnnum);
        // Only the first row is examined, so repeated saves rewrite one row instead of adding
        // more.
        Cursor c = db.rawQuery("select * from kkm", null);
        if (c.moveToFirst()) {
            // The id in column 0 picks the row to update in the "_id=" condition.
            int currID = c.getInt(0);
            db.update("kkm", cv, "_id=" + String.valueOf(currID), null);
        } else {
            db.insert("kkm", null, cv);
        }
        c.close();
        db.close();
    }
}
