/*
 * Holds a Gson-mapped response for a single product, its option and its barcode, and saveToBase
 * writes each into items, option and bcode as an update-or-insert matched on siteid, optid and
 * code. The Cafe record is read first because a product whose sklad is "z" gets the cafe's own
 * sklad.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataResiveProduct {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("product")
    @Expose
    private Item item;
    @SerializedName("option")
    @Expose
    private Option option;
    @SerializedName("code")
    @Expose
    private Barcode barcode;
    /**
     * Written as the item row's pid, placing the product under that category; nalog is likewise
     * written as sent rather than taken from a category.
     */
    @SerializedName("category")
    @Expose
    private Integer category;
    @SerializedName("nalog")
    @Expose
    private Integer nalog;

    public String getMessage() {
        return message;
    }

    public Item getItem() {
        return item;
    }

    public Option getOption() {
        return option;
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public void saveToBase(Context c){
        // Read before the database is opened here, so its sklad is at hand when the item row is
        // built.
        Cafe cafe = new Cafe();
        cafe = cafe.getFromBase(c);

        DatabaseHelper dh = new DatabaseHelper(c);
        SQLiteDatabase db = dh.getWritableDatabase();

        ContentValues cv = new  ContentValues();

        Item it = this.item;
        cv.clear();
        cv.put("siteid", it.getId() );
        cv.put("pid", category );
        cv.put("isgroup", 0);
        cv.put("name", it.getName() );
        cv.put("photo", it.getPhoto() );
        cv.put("posit", it.getPos() );
        cv.put("sale", it.getSale() );
        cv.put("time", it.getTime() );
        // "z" означает склад кафе по умолчанию
        if(it.getSklad().equals("z")) {
            // getSklad() is called with equals, so the product's sklad must be non-null; the cafe
            // value is stored as its string form.
            cv.put("sklad", cafe.getSklad().toString());
        }else{
            cv.put("sklad", it.getSklad());
        }
        cv.put("unit", it.getUnit() );
        cv.put("nds", it.getNds() );
        cv.put("prasch", it.getPrasch() );
        cv.put("srasch", it.getSrasch() );
        cv.put("make", it.getMake() );
        cv.put("akcis", it.getAkcis() );
        cv.put("coli", -1 );
        cv.put("colw", 0 );
        cv.put("isum", it.getSum() );
        cv.put("nalog", nalog );


        String[] params_i = { String.valueOf(it.getId()) };
        // If siteid already exists the row is updated by the _id in column 0, so fields not in cv,
        // such as coli set by other code, keep their values only if absent here; coli and colw are
        // reset on every save.
        Cursor c3 = db.rawQuery("select * from items where siteid=?", params_i);
        if (c3.moveToFirst()) {
            db.update("items", cv, "_id" + "=" + String.valueOf(c3.getInt(0)), null);
        } else {
            db.insert("items", null, cv);
        }
        c3.close();

        Option op = this.option;
        cv.clear();
        // No activ value is written here, so an updated option keeps its stored activ and a new
        // one leaves it unset.
        cv.put("idprod", op.getPid() );
        cv.put("opt", op.getOpt() );
        cv.put("optid", op.getOptid() );
        cv.put("port", op.getPort() );
        cv.put("price", op.getPrice() );

        String[] params_o = { String.valueOf(op.getOptid()) };
        Cursor c4 = db.rawQuery("select * from option where optid=?", params_o);
        if (c4.moveToFirst()) {
            db.update("option", cv, "_id" + "=" + String.valueOf(c4.getInt(0)), null);
        } else {
            db.insert("option", null, cv);
        }
        c4.close();

        Barcode br = this.barcode;
        cv.clear();
        cv.put("optid", br.getOpt() );
        cv.put("code", br.getCode() );

        String[] params_b = { String.valueOf(br.getCode()) };
        // Matched on the code text, so resending a known code moves it to the option given rather
        // than adding a row.
        Cursor c5 = db.rawQuery("select * from bcode where code = ? ", params_b);
        if (c5.moveToFirst()) {
            db.update("bcode", cv, "_id" + "=" + String.valueOf(c5.getInt(0)), null);
        } else {
            db.insert("bcode", null, cv);
        }
        c5.close();

        db.close();
    }
}
