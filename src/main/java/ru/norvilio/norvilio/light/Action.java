/*
 * Reads price actions from the local SQLite base into objects that Gson can also fill from the
 * same field names. getFromBaseList walks the act table row by row and, for each row, runs a
 * second query on aprice to gather that action's option ids, so there is one extra query per
 * action. Every getter returns the stored field itself, including the prices list, so a caller
 * that changes that list changes the action.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Price action, a row of the act table; prices holds the option ids it covers, kept in aprice
 * under the action's id. tip "0" takes procent hundredths of a percent off, "1" and "2" make every
 * third or second unit free. start and end are times of day "HH:mm:ss". An action applies once a
 * line's amount reaches level. Columns of act: _id, aid, atip, aname, astart, aend, aproc, alevel.
 */
public class Action {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("tip")
    private String tip;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("start")
    private String start;

    @Expose
    @SerializedName("end")
    private String end;

    @Expose
    @SerializedName("procent")
    private Integer procent;

    @Expose
    @SerializedName("level")
    private Integer level;

    @Expose
    @SerializedName("prices")
    private ArrayList<String> prices;

    public Integer getId() {
        return id;
    }

    public String getTip() {
        return tip;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public Integer getProcent() {
        return procent;
    }

    public Integer getLevel() {
        return level;
    }

    public ArrayList<String> getPrices() {
        return prices;
    }

    /**
     * Every action with its option ids. Returns an empty list, never null, when act has no rows.
     */
    public static ArrayList<Action> getFromBaseList(Context context) {
        ArrayList<Action> out = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from act", null);
        if (cursor.moveToFirst()) {
            do {
                Action action = new Action();
                // Columns are read by position in the act order given above, so index 1 is aid,
                // not _id: the action's id is its aid, and _id is skipped.
                action.id = cursor.getInt(1);
                action.tip = cursor.getString(2);
                action.name = cursor.getString(3);
                action.start = cursor.getString(4);
                action.end = cursor.getString(5);
                action.procent = cursor.getInt(6);
                action.level = cursor.getInt(7);
                action.prices = new ArrayList<>();
                // aprice rows are matched on the action's aid passed as text, and column 2 of each
                // matching row is the option id added to prices; an action without aprice rows
                // keeps an empty, non-null list.
                Cursor cursorPrice = db.rawQuery("select * from aprice where act = ?", new String[]{cursor.getString(1)});
                if (cursorPrice.moveToFirst()) {
                    do {
                        action.prices.add(cursorPrice.getString(2));
                    } while (cursorPrice.moveToNext());
                }
                cursorPrice.close();
                out.add(action);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The database is opened for this call only and closed after both cursors are closed.
        db.close();
        return out;
    }
}
