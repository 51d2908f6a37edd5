/*
 * Carries only the order id, line index and status of a basket line, enough to write that status
 * back to the basket table.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Позиция в заказе для повара
 */

public class BasketCook {
    private Integer bindex;
    private String ordid;
    private Integer status;

    public String getOrdid() {
        return ordid;
    }

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public Integer getBindex() {
        return bindex;
    }

    public void setBindex(Integer bindex) {
        this.bindex = bindex;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }


    //установка статуса блюда(шт) и сохранение в базу
    public void setBasketStatus(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // обновляем по _id
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        Cursor cursor = database.rawQuery("select * from basket where ordid = ? and bind = ?",
                new String[]{ordid, bindex.toString()});
        if (cursor.moveToFirst()) {
            int idFirst = cursor.getInt(0);
            database.update("basket", cv, "_id = ? ", new String[]{String.valueOf(idFirst)});
        }
        cursor.close();
        database.close();
    }


}
