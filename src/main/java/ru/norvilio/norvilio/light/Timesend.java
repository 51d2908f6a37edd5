/*
 * Keeps the last exchange timestamp as a single row in the tstamp table. getFromBase loads it into
 * this object and returns the same instance. saveToBase writes it back, updating the existing row,
 * or inserting one when the table is empty. Each method opens and closes its own database handle.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Timesend {
    private String timestamp;

    public String getTimestamp () {
        return timestamp;
    }

    public void setTimestamp (String timest) {
        timestamp = timest;
    }

    public Timesend getFromBase (Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor query = db.rawQuery("select * from tstamp", null);
        if (query.moveToFirst()) {
            // Column 1 of the first row holds the stamp; with no rows, the field keeps its
            // previous value.
            this.setTimestamp(query.getString(1));
        }
        query.close();
        db.close();
        return this;
    }

    public void saveToBase(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("stamp", this.getTimestamp());  // последнее время обмена
        Cursor query = db.rawQuery("select * from tstamp", null);
        if (query.moveToFirst()) {
            // Column 0 is used as the row's _id, so only that first row is updated.
            Integer id = query.getInt(0);
            db.update("tstamp", cv, "_id=" + id.toString(), null);
        }
        else {
            db.insert("tstamp", null, cv);
        }
        query.close();
        db.close();
    }
}
