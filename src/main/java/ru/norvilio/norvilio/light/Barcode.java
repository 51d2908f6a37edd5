/*
 * Holds one row of the bcode table, which links a code string to an option id, and reads, deletes
 * and saves such rows. Columns are read by position: 0 is _id, 1 is optid and 2 is code. Each
 * method opens its own DatabaseHelper and closes its cursor and database before returning, so
 * calls need no setup and share no state beyond the table.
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
 * Штрих-коды
 */

public class Barcode {
    /**
     * Only these two fields are mapped for Gson, under the names opt and code.
     */
    @SerializedName("opt")
    @Expose
    private Integer opt;
    @SerializedName("code")
    @Expose
    private String code;

    public Integer getOpt() {
        return opt;
    }

    public void setOpt(Integer opt) {
        this.opt = opt;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    //получение одной строки по значению поля code
    public Barcode getFromBase(String codeValue, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from bcode where code=?", new String[]{codeValue});
        if (cursor.moveToFirst()) {
            setOpt(cursor.getInt(1));
            setCode(cursor.getString(2));
        }
        cursor.close();
        database.close();
        return this;
    }

    //удаление всех строк со значением поля code
    public Barcode delFromBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from bcode where code=?", new String[]{code});
        if (cursor.moveToFirst()) {
            do {
                int idFind = cursor.getInt(0);
                String sid = String.valueOf(idFind);
                database.delete("bcode", "_id = ?", new String[]{sid});
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return this;
    }

    //получение всех строк опции/полуфабриката
    public static ArrayList<Barcode> getBarcodes(String optId, Context context) {
        ArrayList<Barcode> barcodes = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from bcode where optid = ?", new String[]{optId});
        if (cursor.moveToFirst()) {
            do {
                Barcode br = new Barcode();
                br.opt = cursor.getInt(1);
                br.code = cursor.getString(2);
                barcodes.add(br);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return barcodes;
    }

    //сохранение штрих кода в таблицу
    public void saveToBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // обновляем по _id
        ContentValues cv = new ContentValues();
        cv.put("optid", this.getOpt());
        cv.put("code", this.getCode());
        Cursor cursor = database.rawQuery("select * from bcode where code = ? ", new String[]{String.valueOf(this.getCode())});
        if (cursor.moveToFirst()) {
            int idFirst = cursor.getInt(0);
            database.update("bcode", cv, "_id=" + String.valueOf(idFirst), null);
        } else database.insert("bcode", null, cv);
        cursor.close();
        database.close();
    }
}
