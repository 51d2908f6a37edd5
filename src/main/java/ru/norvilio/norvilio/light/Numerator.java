/*
 * Keeps the numer row in memory as sixteen typed fields plus cafeName, and moves those fields
 * between the table and the object. The usual order is to construct an instance, call getFromBase,
 * change values through the setters and then call saveToBase. Each of the two database methods
 * creates its own DatabaseHelper, opens the database, and closes the cursor and the database
 * before returning, so an instance holds no connection between calls.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Mirror of the single-row numer table: getFromBase fills this instance from the first row, and
 * saveToBase writes every field but cafeName back to that row.
 */
public class Numerator {

    /**
     * From smena down to numMooverSelect, the declaration order matches columns 1 to 16 of numer,
     * which is the order getFromBase reads them in by position; column 0 is the row _id and has no
     * field.
     */
    private  Integer smena;
    private  Integer personal;
    private  Integer kassirId;
    private  String kassirLastName;
    private  String numBasOpen;
    private  Integer numBasket;
    private  Integer numCheck;

    private  Integer numVnes;
    private  Integer numInkas;
    private  Integer numRashod;

    private  Integer colInternetOrders;
    private  Integer colOrders;
    private  String kassirFirstname;
    private  Integer numSmenaSelect;
    private  Integer numSellerSelect;

    private  Integer numMooverSelect;

    // Name of the cafe whose catalogue was loaded last. numer has no column for it, so it is not
    // stored.
    private  String cafeName;



    public Integer getSmena() {
        return smena;
    }
    public void setSmena(Integer smena) {
        this.smena = smena;
    }

    public Integer getPersonal() {
        return personal;
    }
    public void setPersonal(Integer personal) {
        this.personal = personal;
    }

    public Integer getKassirId() {
        return kassirId;
    }
    public void setKassirId(Integer kassirId) {
        this.kassirId = kassirId;
    }

    public String getKassirLastName() {
        return kassirLastName;
    }
    public void setKassirLastName(String kassirLastName) {
        this.kassirLastName = kassirLastName;
    }

    public String getNumBasOpen() {
        return numBasOpen;
    }
    public void setNumBasOpen(String numBasOpen) {
        this.numBasOpen = numBasOpen;
    }

    public Integer getNumBasket() {
        return numBasket;
    }
    public void setNumBasket(Integer numBasket) {
        this.numBasket = numBasket;
    }

    public Integer getNumCheck() {
        return numCheck;
    }
    public void setNumCheck(Integer numCheck) {
        this.numCheck = numCheck;
    }

    public Integer getColInternetOrders() {
        return colInternetOrders;
    }
    public void setColInternetOrders(Integer colInternetOrders) {
        this.colInternetOrders = colInternetOrders;
    }

    public Integer getColOrders() {
        return colOrders;
    }
    public void setColOrders(Integer colOrders) {
        this.colOrders = colOrders;
    }

    public String getKassirFirstname() {
        return kassirFirstname;
    }
    public void setKassirFirstname(String kassirFirstname) {
        this.kassirFirstname = kassirFirstname;
    }

    public Integer getNumVnes() {
        return numVnes;
    }
    public void setNumVnes(Integer numVnes) {
        this.numVnes = numVnes;
    }

    public Integer getNumInkas() {
        return numInkas;
    }
    public void setNumInkas(Integer numInkas) {
        this.numInkas = numInkas;
    }

    public Integer getNumRashod() {
        return numRashod;
    }
    public void setNumRashod(Integer numRashod) {
        this.numRashod = numRashod;
    }
    public Integer getNumSmenaSelect() {
        return numSmenaSelect;
    }
    public void setNumSmenaSelect(Integer numSmenaSelect) {
        this.numSmenaSelect = numSmenaSelect;
    }

    public Integer getNumSellerSelect() {
        return numSellerSelect;
    }
    public void setNumSellerSelect(Integer numSellerSelect) {
        this.numSellerSelect = numSellerSelect;
    }
    public Integer getNumMooverSelect() {
        return numMooverSelect;
    }
    public void setNumMooverSelect(Integer numMooverSelect) {
        this.numMooverSelect = numMooverSelect;
    }
    public void setCafeName(String cafeName) {
        this.cafeName = cafeName;
    }


    public Numerator(){
    }
    /**
     * Sets the sixteen stored fields in the same column order that getFromBase uses; cafeName is
     * left null and nothing touches the database, so saveToBase must still be called to persist
     * the values.
     */
    public Numerator(Integer smena, Integer personal, Integer kassir_id, String kassirLastName, String numBasOpen, Integer numBasket,
                     Integer numCheck, Integer numVnes, Integer numInkas, Integer numRashod, Integer colInternetOrders, Integer colOrders,
                     String kassirFirstname, Integer numSmenaSelect, Integer numSellerSelect, Integer numMooverSelect) {
        this.smena = smena;
        this.personal = personal;
        this.kassirId = kassir_id;
        this.kassirLastName = kassirLastName;
        this.numBasOpen = numBasOpen;
        this.numBasket = numBasket;
        this.numCheck = numCheck;
        this.numVnes = numVnes;
        this.numInkas = numInkas;
        this.numRashod = numRashod;
        this.colInternetOrders = colInternetOrders;
        this.colOrders = colOrders;
        this.kassirFirstname = kassirFirstname;
        this.numSmenaSelect = numSmenaSelect;
        this.numSellerSelect = numSellerSelect;
        this.numMooverSelect = numMooverSelect;
    }

    /**
     * Returns this so loading can be chained, as in new Numerator().getFromBase(context). When
     * numer has no rows nothing is assigned: a fresh instance keeps every field null and an
     * already loaded one keeps its old values, so the return value does not show whether a row was
     * found.
     */
    public Numerator getFromBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from numer", null);
        if (cursor.moveToFirst()) {
            // Reads by position rather than by name: indexes 4, 5 and 13 are read as text and the
            // others as integers, and adding or moving a column before index 16 shifts every later
            // field.
            smena = cursor.getInt(1);
            personal = cursor.getInt(2);
            kassirId = cursor.getInt(3);
            kassirLastName = cursor.getString(4);
            numBasOpen = cursor.getString(5);
            numBasket = cursor.getInt(6);
            numCheck = cursor.getInt(7);
            numVnes = cursor.getInt(8);
            numInkas = cursor.getInt(9);
            numRashod = cursor.getInt(10);
            colInternetOrders = cursor.getInt(11);
            colOrders = cursor.getInt(12);
            kassirFirstname = cursor.getString(13);
            numSmenaSelect = cursor.getInt(14);
            numSellerSelect = cursor.getInt(15);
            numMooverSelect = cursor.getInt(16);
        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Keeps numer at a single row: the first row found is updated by its _id, and a row is
     * inserted only when the table is empty. All sixteen fields are written, null ones included,
     * so an instance that was not loaded first overwrites the stored value of every field it never
     * set with null.
     */
    public void saveToBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Keys are column names, several of them shorter than the field names, e.g. personal goes
        // to pers and kassirId to kasd; they must name the same columns that getFromBase reads at
        // indexes 1 to 16.
        cv.put("smena", smena);
        cv.put("pers", personal);
        cv.put("kasd", kassirId);
        cv.put("kasn", kassirLastName);
        cv.put("nopen", numBasOpen);
        cv.put("numbas", numBasket);
        cv.put("numck", numCheck);
        cv.put("vnes", numVnes);
        cv.put("inkas", numInkas);
        cv.put("rashod", numRashod);
        cv.put("colnet", colInternetOrders);
        cv.put("colord", colOrders);
        cv.put("fname", kassirFirstname);
        cv.put("ssmena", numSmenaSelect);
        cv.put("sseller", numSellerSelect);
        cv.put("moover", numMooverSelect);
        Cursor cursor = db.rawQuery("select * from numer", null);
        if (cursor.moveToFirst()) {
            // With more than one row, only the first row returned is updated. The id comes from an
            // int, so the where clause is a plain number such as _id=1.
            String id = String.valueOf(cursor.getInt(0));
            db.update("numer", cv, "_id=" + id, null);
        } else {
            db.insert("numer", null, cv);
        }
        cursor.close();
        db.close();
    }
}
