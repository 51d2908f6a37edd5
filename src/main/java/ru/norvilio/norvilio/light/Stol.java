/*
 * Describes one table by its number, the count of its open orders and their summed total, and
 * builds a list of these straight from the orders table. getFromBase runs one query per table
 * number and fills each Stol through its setters. The plain getters then serve the values to the
 * table grid.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Stol {
    private Integer number;
    private Integer numOrders;
    private Integer sumOrders;

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getNumOrders() {
        return numOrders;
    }

    public void setNumOrders(Integer numOrders) {
        this.numOrders = numOrders;
    }

    public Integer getSumOrders() {
        return sumOrders;
    }

    public void setSumOrders(Integer sumOrders) {
        this.sumOrders = sumOrders;
    }

    /**
     * Builds one Stol per table number starting at numFirstTable. Each one gets the count and
     * total of the open orders (state below 6) of that table. Opens and closes its own database
     * handle on every call.
     */
    public static ArrayList<Stol> getFromBase(Integer numFirstTable, Integer numTables, Context context) {
        ArrayList<Stol> mStols = new ArrayList<>();
        Stol stol;
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Integer numLastTable = numFirstTable + numTables;

        for (int i = numFirstTable; i <= numLastTable; i++) {
            stol = new Stol();
            stol.setNumber(i);

            // The table number is bound as a string parameter, and only rows with state below 6
            // are counted and summed.
            Cursor query = db.rawQuery("select summa from orders where state < 6 and stol=?",
                    new String[] {stol.getNumber().toString() });
            // getCount gives the number of matching rows, so a free table gets 0 orders and a sum
            // of 0.
            stol.setNumOrders(query.getCount());
            Integer summa = 0;
            if (query.moveToFirst() ) {
                do {
                    summa += query.getInt(0);
                } while (query.moveToNext());
            }
            query.close();

            stol.setSumOrders(summa);

            mStols.add(stol);
        }
        db.close();
        return mStols;
    }
}
