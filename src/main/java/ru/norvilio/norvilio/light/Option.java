/*
 * Holds one product option, filled either by Gson from the JSON keys pid, opt, optid, price, port
 * and activ or from rows of the local SQLite table option opened through DatabaseHelper. Readers
 * look rows up by optid or by the product column idprod and copy columns 1 to 5 by position into
 * the fields. The instance readers overwrite and return this object, while getFromBaseList builds
 * fresh instances. Writers find the existing row by optid and update it through its _id, inserting
 * a row when none matches.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Option {
    /**
     * Named pid in JSON but stored in the idprod column, which is how option rows are tied to a
     * product.
     */
    @SerializedName("pid")
    @Expose
    private Integer pid;
    @SerializedName("opt")
    @Expose
    private String opt;
    @SerializedName("optid")
    @Expose
    private Integer optid;
    @SerializedName("price")
    @Expose
    private Integer price;
    @SerializedName("port")
    @Expose
    private Integer port;
    /**
     * Written by saveToBase but set by none of the readers below, so it keeps whatever JSON or the
     * setter gave it.
     */
    @SerializedName("activ")
    @Expose
    private Integer activ;

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer idprod) {
        this.pid = idprod;
    }

    public Integer getOptid() {
        return optid;
    }

    public void setOptid(Integer optid) {
        this.optid = optid;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getActiv() {
        return activ;
    }

    public void setActiv(Integer activ) {
        this.activ = activ;
    }

    /**
     * Copies the first row whose optid equals value; when nothing matches, the fields keep their
     * previous values and the same object is still returned.
     */
    public Option getFromBase(String value, Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getReadableDatabase();
        Cursor curs = db.rawQuery("select * from option where optid=?",
                new String[]{value});
        if (curs.moveToFirst()) {
                // Columns are read by index, so the table's column order must stay _id, idprod,
                // opt, optid, port, price for these positions to line up.
                setPid(curs.getInt(1));
                setOpt(curs.getString(2));
                setOptid(curs.getInt(3));
                setPort(curs.getInt(4));
                setPrice(curs.getInt(5));
        }
        curs.close();
        db.close();
        return this;
    }

    /**
     * Scans every option of product value and keeps the one whose opt equals the literal below;
     * later matches overwrite earlier ones, so with rows A, literal, literal the third row wins.
     */
    public Option getByIdProd( String value, Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getReadableDatabase();
        Cursor curs = db.rawQuery("select * from option where idprod=?",
                new String[]{value});

        if (curs.moveToFirst()) {
            do{
                // A null opt in any of the product's rows makes equals throw here, so opt must be
                // filled in every row.
                if(curs.getString(2).equals("весовой")){
                    setPid(curs.getInt(1));
                    setOpt(curs.getString(2));
                    setOptid(curs.getInt(3));
                    setPort(curs.getInt(4));
                    setPrice(curs.getInt(5));
                }

            } while (curs.moveToNext());
        }
        curs.close();
        db.close();
        return this;
    }

    /**
     * Keeps the last row whose opt differs from the literal, so a product with one such row and
     * one matching row yields the differing one.
     */
    public Option getByIdProdD( String value, Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getReadableDatabase();
        Cursor curs = db.rawQuery("select * from option where idprod=?",
                new String[]{value});

        if (curs.moveToFirst()) {
            do{
                if(!curs.getString(2).equals("весовой")){
                    setPid(curs.getInt(1));
                    setOpt(curs.getString(2));
                    setOptid(curs.getInt(3));
                    setPort(curs.getInt(4));
                    setPrice(curs.getInt(5));
                }

            } while (curs.moveToNext());
        }
        curs.close();
        db.close();
        return this;
    }
    /**
     * Upserts by optid: the lookup must run before the write so that an existing row is updated
     * through its _id instead of gaining a duplicate.
     */
    public void saveToBase(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The pid field goes into idprod, the column that getByIdProd and getFromBaseList query.
        values.put("idprod", getPid());
        values.put("opt", getOpt());
        values.put("optid", getOptid());
        values.put("port", getPort());
        values.put("price", getPrice());
        values.put("activ", getActiv());

        String selection = "select * from option where optid=?";
        String [] selectionArgs = new String[1];
        selectionArgs[0]=String.valueOf(getOptid());

        Cursor curs=db.rawQuery(selection,selectionArgs);
        if (curs.moveToFirst()){
            db.update("option",values,"_id="+String.valueOf(curs.getInt(0)),null);
        }else{
            db.insert("option",null, values);
        }
        curs.close();
        db.close();
           }
    /**
     * Changes only opt on the row with this optid; when none exists, the inserted row carries opt
     * alone.
     */
    public void updateName(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("opt", opt);
        String selection = "select * from option where optid=?";
        String [] selectionArgs = new String[1];
        selectionArgs[0]=String.valueOf(getOptid());

        Cursor curs=db.rawQuery(selection,selectionArgs);
        if (curs.moveToFirst()){
            db.update("option",values,"_id="+String.valueOf(curs.getInt(0)),null);
        }else{
            db.insert("option",null, values);
        }
        curs.close();
    }
    /**
     * Same lookup-then-write pattern as updateName, but it writes only price.
     */
    public void updatePrice(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("price", price);
        String selection = "select * from option where optid=?";
        String [] selectionArgs = new String[1];
        selectionArgs[0]=String.valueOf(getOptid());

        Cursor curs=db.rawQuery(selection,selectionArgs);
        if (curs.moveToFirst()){
            db.update("option",values,"_id="+String.valueOf(curs.getInt(0)),null);
        }else{
            db.insert("option",null, values);
        }
        curs.close();
    }


    /**
     * Returns one new Option per row of product pid, in cursor order, or an empty list when there
     * are none; a null pid throws at toString before any query.
     */
    public static ArrayList<Option> getFromBaseList(Integer pid, Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getReadableDatabase();

        ArrayList<Option> options= new ArrayList<>();
        Cursor curs = db.rawQuery("select * from option where idprod=?",
                new String[]{pid.toString()});
        if (curs.moveToFirst()) {
            do{
                Option option= new Option();
                option.setPid(curs.getInt(1));
                option.setOpt(curs.getString(2));
                option.setOptid(curs.getInt(3));
                option.setPort(curs.getInt(4));
                option.setPrice(curs.getInt(5));
                options.add(option);
            } while (curs.moveToNext());
        }
        curs.close();
        db.close();
        return options;
    }



    /**
     * Deletes only the first row found with this optid, addressed by its _id; a null optid throws
     * at toString before the query runs.
     */
    public void delFromBase(Context context) {
        DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db=dbh.getReadableDatabase();
        Cursor curs = db.rawQuery("select * from option where optid=?",
                new String[]{optid.toString()});
        if (curs.moveToFirst()) {
            db.delete("option", "_id = ?", new String[]{String.valueOf(curs.getInt(0))});
        }
        curs.close();
        db.close();
    }
}
