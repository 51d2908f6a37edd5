/*
 * Holds one row of the smenaprod SQLite table, keyed by a smena number and a product id with four
 * counts, and moves rows between the table and objects. Each database method opens its own
 * DatabaseHelper connection, reads through a cursor and closes both before returning, so no
 * connection is shared between calls. Readers take cursor columns 1 to 6 as the fields in
 * declaration order, and column 0 as the _id that saveToBase uses to pick the row to update. The
 * two update methods recompute the close count and write each row back through saveToBase.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SmenaProduct {
    @SerializedName("numSmena")
    @Expose
    private Integer numSmena;
    @SerializedName("idProduct")
    @Expose
    private Integer idProduct;
    @SerializedName("openCol")
    @Expose
    private Integer openCol;
    /**
     * Close count, stored as spclose. The update methods set it to openCol + inCol - outCol.
     */
    @SerializedName("closeCol")
    @Expose
    private Integer closeCol;
    @SerializedName("inCol")
    @Expose
    private Integer inCol;
    /**
     * Out count, stored as spout. The static getFromBase and updateSaleBySmena only look at rows
     * where it is above zero.
     */
    @SerializedName("outCol")
    @Expose
    private Integer outCol;

    /**
     * All fields start at zero rather than null, so the toString calls on the keys in saveToBase
     * work on a fresh object.
     */
    public SmenaProduct(){
        numSmena = 0;
        idProduct = 0;
        openCol = 0;
        closeCol = 0;
        inCol = 0;
        outCol = 0;
    }

    /**
     * Note the argument order: count comes before idProduct. Count becomes both the opening and
     * the closing amount, with no in or out, which fits close = open + in - out. For example,
     * count 7 gives open 7 and close 7.
     */
    public SmenaProduct(Integer numSmena, Integer count, Integer idProduct){
        this.numSmena = numSmena;
        this.idProduct = idProduct;
        this.openCol = count;
        this.closeCol = count;
        this.inCol = 0;
        this.outCol = 0;
    }

    public Integer getNumSmena() {
        return numSmena;
    }

    public void setNumSmena(Integer numSmena) {
        this.numSmena = numSmena;
    }

    public Integer getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(Integer idProduct) {
        this.idProduct = idProduct;
    }

    public Integer getOpenCol() {
        return openCol;
    }

    public void setOpenCol(Integer openCol) {
        this.openCol = openCol;
    }

    public Integer getCloseCol() {
        return closeCol;
    }

    public void setCloseCol(Integer closeCol) {
        this.closeCol = closeCol;
    }

    public Integer getInCol() {
        return inCol;
    }

    public void setInCol(Integer inCol) {
        this.inCol = inCol;
    }

    public Integer getOutCol() {
        return outCol;
    }

    public void setOutCol(Integer outCol) {
        this.outCol = outCol;
    }

    /**
     * Loads the row for (idSmena, idProduct) into this object and returns this. With no row, it keeps
     * the two keys and zeroes the counts, so a later saveToBase inserts a new row.
     */
    public SmenaProduct getFromBase(Integer idSmena, Integer idProduct, Context con)
    {
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();
        // This is the same key lookup as saveToBase. If several rows share the pair, only the
        // first row the cursor returns is loaded.
        String queryString = "select * from smenaprod where smena = " + idSmena.toString() + " and prod = " + idProduct.toString();
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            // Positions 1 to 6 are read as smena, prod, spopen, spclose, spin and spout, the same
            // mapping every reader in this class uses.
            this.numSmena = cur.getInt(1);
            this.idProduct = cur.getInt(2);
            this.openCol = cur.getInt(3);
            this.closeCol = cur.getInt(4);
            this.inCol = cur.getInt(5);
            this.outCol = cur.getInt(6);
        } else {
            this.numSmena = idSmena;
            this.idProduct = idProduct;
            this.openCol = 0;
            this.closeCol = 0;
            this.inCol = 0;
            this.outCol = 0;
        }
        cur.close();
        db.close();
        return this;
    }

    /**
     * Returns only the close count (position 4) for the pair, or 0 when no row exists, so a
     * missing row and a stored zero look the same to the caller.
     */
    public static Integer getCol(Integer idSmena, Integer idProduct, Context con)
    {
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();
        Integer col = 0;
        String queryString = "select * from smenaprod where smena = " + idSmena.toString() + " and prod = " + idProduct.toString();
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            col = cur.getInt(4);
        }
        cur.close();
        db.close();
        return col;
    }

    /**
     * Returns one smena's rows whose out count is above zero, largest out count first. Rows with
     * spout 0 are left out, and an empty list comes back when none match.
     */
    public static ArrayList<SmenaProduct> getFromBase(Integer idSmena, Context con)
    {
        ArrayList<SmenaProduct> products = new ArrayList<>();
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();
        String queryString = "select * from smenaprod where spout > 0 " + " and smena = " + idSmena.toString() + " order by spout DESC";
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            do {
                SmenaProduct st = new SmenaProduct();
                st.numSmena = cur.getInt(1);
                st.idProduct = cur.getInt(2);
                st.openCol = cur.getInt(3);
                st.closeCol = cur.getInt(4);
                st.inCol = cur.getInt(5);
                st.outCol = cur.getInt(6);
                products.add(st);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return products;
    }

    /**
     * Upserts keyed on (numSmena, idProduct). The first matching row, found through its _id, gets
     * all six values; otherwise a new row is inserted. Both keys must be non-null, since they are
     * turned into query text with toString.
     */
    public void saveToBase(Context con)
    {
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getWritableDatabase();

        ContentValues sprod = new ContentValues();
        sprod.put("smena", numSmena);
        sprod.put("prod", idProduct);
        sprod.put("spopen", openCol);
        sprod.put("spclose", closeCol);
        sprod.put("spin", inCol);
        sprod.put("spout", outCol);
        long id;
        String queryString = "select * from smenaprod where smena = " + numSmena.toString() + " and prod = " + idProduct.toString();
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            id = cur.getInt(0);
            db.update("smenaprod", sprod, "_id = " + String.valueOf(id), null);
        } else {
            db.insert("smenaprod", null, sprod);
        }
        cur.close();
        db.close();
    }

    /**
     * Returns every row of the smena with no count filter and no ORDER BY, so rows come back in
     * whatever order SQLite yields.
     */
    public static ArrayList<SmenaProduct> getFromBaseBySmena(Integer idSmena, Context con)
    {
        ArrayList<SmenaProduct> products = new ArrayList<>();
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();
        String queryString = "select * from smenaprod where smena = " + idSmena.toString();
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            do {
                SmenaProduct st = new SmenaProduct();
                st.numSmena = cur.getInt(1);
                st.idProduct = cur.getInt(2);
                st.openCol = cur.getInt(3);
                st.closeCol = cur.getInt(4);
                st.inCol = cur.getInt(5);
                st.outCol = cur.getInt(6);
                products.add(st);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return products;
    }

    /**
     * Recomputes and stores the close count of every row of the smena. For example, open 10, in 5
     * and out 3 give close 12. Each save opens its own writable connection while this cursor is
     * still open.
     */
    public static void updateCloseBySmena(Integer idSmena, Context con)
    {
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();

        String queryString = "select * from smenaprod where smena = " + idSmena.toString();
        Cursor cur = db.rawQuery(queryString, null);
        if (cur.moveToFirst()) {
            do {
                SmenaProduct sp = new SmenaProduct();
                sp.numSmena = cur.getInt(1);
                sp.idProduct = cur.getInt(2);
                sp.openCol = cur.getInt(3);
                sp.inCol = cur.getInt(5);
                sp.outCol = cur.getInt(6);
                sp.closeCol = sp.openCol + sp.inCol - sp.outCol;
                sp.saveToBase(con);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }

    /**
     * Does the same recomputation only for rows with spout above zero; other rows keep their
     * stored close count. The smena number and the zero are bound as query arguments.
     */
    public static void updateSaleBySmena(Integer idSmena, Context con)
    {
        SQLiteDatabase db;
        DatabaseHelper mDatabaseHelper;
        mDatabaseHelper = new DatabaseHelper(con);
        db = mDatabaseHelper.getReadableDatabase();

        String queryString = "select * from smenaprod where smena =? and spout >? ";
        Cursor cur = db.rawQuery(queryString, new String[] {idSmena.toString(), String.valueOf(0)});
        if (cur.moveToFirst()) {
            do {
                SmenaProduct sp = new SmenaProduct();
                sp.numSmena = cur.getInt(1);
                sp.idProduct = cur.getInt(2);
                sp.openCol = cur.getInt(3);
                sp.inCol = cur.getInt(5);
                sp.outCol = cur.getInt(6);
                sp.closeCol = sp.openCol + sp.inCol - sp.outCol;
                sp.saveToBase(con);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
    }

}
