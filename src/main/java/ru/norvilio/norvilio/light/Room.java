/*
 * Stores halls in SQLite and reads them back. Gson fills the exposed fields from the server,
 * saveToBase upserts one row by name, and getFromBaseList rebuilds every room by column position.
 * Each call opens its own DatabaseHelper database and closes it before returning.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Hall of the restaurant, a row of the room table; the JSON names are the column names. Tables are
 * numbered across all rooms, so numFirstTable is not stored: TableFragment sets it from the rooms'
 * order. Columns by position: _id, rname, numtable, numcol, rid.
 */
public class Room {

    @Expose
    @SerializedName("rname")
    private String name;

    @Expose
    @SerializedName("numtable")
    private Integer numTables;

    @Expose
    @SerializedName("numcol")
    private Integer numCol;

    @Expose
    @SerializedName("rid")
    private Integer rid;

    /**
     * This field is neither exposed nor stored, so it is null after loading until setNumFirstTable
     * is called.
     */
    private Integer numFirstTable;

    public String getName() {
        return name;
    }

    public Integer getNumTables() {
        return numTables;
    }

    public Integer getNumFirstTable() {
        return numFirstTable;
    }

    public void setNumFirstTable(Integer numFirstTable) {
        this.numFirstTable = numFirstTable;
    }

    /**
     * Rooms in table order (by _id). Returns an empty list, never null, when the table has no rows.
     */
    public static ArrayList<Room> getFromBaseList(Context context) {
        ArrayList<Room> out = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Ordering by _id keeps the list in the same order on every call, which matters because
        // table numbers follow this order.
        Cursor cursor = db.rawQuery("select * from room order by _id", null);
        if (cursor.moveToFirst()) {
            do {
                Room room = new Room();
                // Columns 1 to 4 are read by position, so this relies on the room table's column
                // order. The _id at position 0 is not kept.
                room.name = cursor.getString(1);
                room.numTables = cursor.getInt(2);
                room.numCol = cursor.getInt(3);
                room.rid = cursor.getInt(4);
                out.add(room);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return out;
    }

    /**
     * Upsert keyed on rname: the first room with this name is updated, otherwise a row is inserted.
     */
    public void saveToBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("rname", name);
        values.put("numtable", numTables);
        values.put("numcol", numCol);
        values.put("rid", rid);
        // Matching by name means a room renamed on the server is inserted as a new row, and the
        // old row stays in place.
        Cursor cursor = db.rawQuery("select * from room where rname = ?", new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            // The update targets the _id of the first match, so any further rows with the same
            // name stay unchanged.
            db.update("room", values, "_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
        } else {
            db.insert("room", null, values);
        }
        cursor.close();
        db.close();
    }
}
