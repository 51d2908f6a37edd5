/*
 * Holds a record that Gson fills from JSON and that is copied to and from the local SQLite items
 * table. Each database method takes a Context, opens the database through DatabaseHelper, finds
 * the row whose siteid equals an id, reads or writes it, and then closes its own cursor and
 * connection. saveToBase inserts or updates the whole row, and the update methods change one
 * column of a row that already exists. getFromBase reads a row and its option rows back into this
 * object. delFromBase removes an item after its options and their barcodes, and the static methods
 * return filtered lists or test one column.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Item {

    /**
     * Stored in the siteid column, which is the key that saveToBase, delFromBase and every update
     * method use to look up this item's row.
     */
    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("make")
    @Expose
    private String make;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("sale")
    @Expose
    private String sale;

    @SerializedName("pos")
    @Expose
    private Integer pos;

    @SerializedName("srasch")
    @Expose
    private Integer srasch;

    @SerializedName("prasch")
    @Expose
    private Integer prasch;

    @SerializedName("nds")
    @Expose
    private Integer nds;

    @SerializedName("unit")
    @Expose
    private String unit;

    @SerializedName("photo")
    @Expose
    private String photo;

    @SerializedName("time")
    @Expose
    private Integer time;

    @SerializedName("sklad")
    @Expose
    private String sklad;

    @SerializedName("akcis")
    @Expose
    private String akcis;

    @SerializedName("sum")
    @Expose
    private String sum;

    private Integer col;
    private String nalog;
    private String cash;
    private Integer col_wroff;
    private Integer col_inventar;
    private Integer parent;
    private Integer elapse;

    /**
     * Stays null unless setOption is called or getFromBase finds at least one option row.
     */
    private ArrayList<Option> option = null;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSale() {
        return sale;
    }

    public void setSale(String sale) {
        this.sale = sale;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(Integer pos) {
        this.pos = pos;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<Option> getOption() {
        return option;
    }

    public void setOption(ArrayList<Option> option) {
        this.option = option;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public String getSklad() {
        return sklad;
    }

    public void setSklad(String sklad) {
        this.sklad = sklad;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getNds() {
        return nds;
    }

    public void setNds(Integer nds) {
        this.nds = nds;
    }

    public Integer getPrasch() {
        return prasch;
    }

    public void setPrasch(Integer prasch) {
        this.prasch = prasch;
    }

    public Integer getSrasch() {
        return srasch;
    }

    public void setSrasch(Integer srasch) {
        this.srasch = srasch;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }



    public String getAkcis() {
        return akcis;
    }

    public void setAkcis(String akcis) {
        this.akcis = akcis;
    }

    public Integer getCol_wroff() {
        return col_wroff;
    }

    public void setCol_wroff(Integer col_wroff) {
        this.col_wroff = col_wroff;
    }

    public Integer getCol_inventar() {
        return col_inventar;
    }

    public void setCol_inventar(Integer col_inventar) {
        this.col_inventar = col_inventar;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getNalog() {
        return nalog;
    }

    public void setNalog(String nalog) {
        this.nalog = nalog;
    }

    public String getCash() {
        return cash;
    }

    public void setCash(String cash) {
        this.cash = cash;
    }

    public Integer getElapse() {
        return elapse;
    }

    public void setElapse(Integer elapse) {
        this.elapse = elapse;
    }

    /**
     * Acts as an upsert keyed by siteid: an existing row is updated through its _id from column 0,
     * and otherwise a new row is inserted. isgroup is always written as 0. Fields not put into cv,
     * such as akcis, sum, nalog and the col counts, keep their stored values when the row is
     * updated.
     */
    public void saveToBase(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("siteid", this.id);
        cv.put("pid", this.parent);
        cv.put("isgroup", 0);
        cv.put("name", this.name);
        cv.put("photo", this.photo);
        cv.put("posit", this.pos);
        cv.put("sale", this.sale);
        cv.put("time", this.time);
        cv.put("sklad", this.sklad);
        cv.put("unit", this.unit);
        cv.put("nds", this.nds);
        cv.put("prasch", prasch);
        cv.put("srasch", srasch);
        cv.put("make", make);


        Cursor cursor =
                sdb.rawQuery("select * from items where siteid=?",new String[]{String.valueOf(this.getId())});

        // Only the first matching row is updated. If several rows share a siteid, the others keep
        // their old values.
        if(cursor.moveToFirst()){
            final int idx = cursor.getInt(0);
            sdb.update("items", cv, "_id="+String.valueOf(idx), null);
        } else {

            sdb.insert("items", null, cv);
        }

        cursor.close();
        sdb.close();
    }

    /**
     * Fills this same object, not a copy, from the items row whose siteid equals id, and returns
     * it, so the caller's instance changes in place. When no row matches, this is returned
     * unchanged. id must be non-null, because id.toString() is called on it.
     */
    public Item getFromBase(Integer id,Context context){
        Item item = this;
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getReadableDatabase();
        Cursor cursor = sdb.rawQuery("select * from items where siteid = ? ", new String[] {id.toString()});

        if (cursor.moveToFirst()){

            // Columns are read by index, so these positions must follow the items table's column
            // order. Index 0 is the _id used by the update methods, index 3 is not read, and index
            // 14 is the one isCooking tests.
            item.id = cursor.getInt(1);
            item.parent = cursor.getInt(2);
            item.pos = cursor.getInt(4);
            item.name = cursor.getString(5);
            item.photo = cursor.getString(6);
            item.sale = cursor.getString(7);
            item.time = cursor.getInt(8);
            item.sklad = cursor.getString(9);
            item.unit = cursor.getString(10);
            item.nds = cursor.getInt(11);
            item.prasch = cursor.getInt(12);
            item.srasch = cursor.getInt(13);
            item.make = cursor.getString(14);
            item.akcis = cursor.getString(15);
            item.col_wroff = cursor.getInt(16);
            item.col_inventar = cursor.getInt(17);
            item.sum = cursor.getString(18);
            item.nalog = cursor.getString(19);

            // Options are loaded only when the item row exists, matched by idprod against the same
            // id. item.option is assigned only if at least one option row is found, so an item
            // with none keeps its previous option value, which is null for a new Item.
            ArrayList<Option> listOption = new ArrayList<>();
            Cursor optionCursor =
                    sdb.rawQuery("select * from option where idprod = ? ", new String[] {id.toString()});

            if (optionCursor.moveToFirst()){
                do {
                    Option option = new Option();
                    option.setOpt(optionCursor.getString(2));
                    option.setOptid(optionCursor.getInt(3));
                    option.setPort(optionCursor.getInt(4));
                    option.setPrice(optionCursor.getInt(5));
                    listOption.add(option);
                } while (optionCursor.moveToNext());
                item.option = listOption;
            }
            optionCursor.close();
        }

        cursor.close();
        sdb.close();

        return item;
    }

    /**
     * Writes only col_inventar into the coli column of the first row whose siteid matches. If no
     * row matches, nothing happens, so the item must already have been saved with saveToBase.
     */
    public void updateInventar(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("coli", col_inventar);

        Cursor cursor =
                sdb.rawQuery("select * from items where siteid = ? ",new String[]{String.valueOf(id)});

        if(cursor.moveToFirst()){

            sdb.update("items", cv, "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
        }
        cursor.close();
        sdb.close();
    }

    /**
     * Follows the same lookup as updateInventar, writing col_wroff into the colw column and
     * leaving the other columns untouched.
     */
    public void updateWriteOff(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("colw", col_wroff);

        Cursor cursor =
                sdb.rawQuery("select * from items where siteid = ? ",new String[]{String.valueOf(id)});

        if(cursor.moveToFirst()){

            sdb.update("items", cv, "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
        }
        cursor.close();
        sdb.close();
    }

    /**
     * Returns Items that hold only id, name and col_wroff, with every other field null, for rows
     * whose colw is above 0. Rows with a NULL colw fail the comparison and are left out. The
     * result is an empty list, never null, when nothing matches.
     */
    public static ArrayList<Item> getListWriteOff(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<Item> items = new ArrayList<>();
        SQLiteDatabase sdb = db.getReadableDatabase();

        Cursor cursor =
                sdb.rawQuery("select * from items where colw >? ",new String[]{String.valueOf(0)});

        if(cursor.moveToFirst()){
            do {
                Item item = new Item();
                item.id = cursor.getInt(1);
                item.col_wroff = cursor.getInt(16);
                item.name = cursor.getString(5);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sdb.close();
        return items;
    }

    /**
     * Works like getListWriteOff but filters on coli > -1, so a count of 0 is included. For
     * example, rows with coli 0 and 3 both appear, while rows with a NULL coli do not.
     */
    public static ArrayList<Item> getListInventar(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<Item> items = new ArrayList<>();
        SQLiteDatabase sdb = db.getReadableDatabase();

        Cursor cursor =
                sdb.rawQuery("select * from items where coli >? ",new String[]{String.valueOf(-1)});

        if(cursor.moveToFirst()){
            do {
                Item item = new Item();
                item.id = cursor.getInt(1);
                item.col_inventar = cursor.getInt(17);
                item.name = cursor.getString(5);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sdb.close();
        return items;
    }


    /**
     * Writes pos into the posit column of the first row with this siteid. It does nothing if the
     * item has no row yet.
     */
    public void updatePosition(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("posit", pos);

        Cursor cursor =
                sdb.rawQuery("select * from items where siteid = ? ",new String[]{String.valueOf(id)});

        if(cursor.moveToFirst()){

            sdb.update("items", cv, "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
        }
        cursor.close();
        sdb.close();
    }

    /**
     * Writes name into the first row with this siteid, using the same lookup as the other update
     * methods.
     */
    public void updateName(Context context){

        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", name);

        Cursor cursor =
                sdb.rawQuery("select * from items where siteid = ? ",new String[]{String.valueOf(id)});

        if(cursor.moveToFirst()){

            sdb.update("items", cv, "_id = ?", new String[] {String.valueOf(cursor.getInt(0))});
        }
        cursor.close();
        sdb.close();
    }


    /**
     * Returns true only when a row with siteid iid exists and its column 14, the one getFromBase
     * reads into make, holds exactly the text "True". The comparison is case-sensitive, and a
     * missing row or a null value gives false.
     */
    public static Boolean isCooking(Integer iid, Context context){
        Boolean result = false;
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getReadableDatabase();

        Cursor cursor =
                sdb.rawQuery("select * from items where siteid =? ",new String[]{String.valueOf(iid)});
        if(cursor.moveToFirst()) {
            if ("True".equals(cursor.getString(14))) {
                result = true;
            }
        }
        cursor.close();
        sdb.close();
        return result;
    }

    /**
     * Deletes in dependency order. For each option of this item, it removes that option's
     * barcodes, looked up by the option's optid, and then the option itself. Only then does it
     * remove the items rows. id must be non-null because id.toString() is called on it.
     */
    public void delFromBase(Context context){
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase sdb = db.getReadableDatabase();

        ArrayList<Option> options = Option.getFromBaseList(id, context);

        for(Option op:options){
            ArrayList<Barcode> barc = Barcode.getBarcodes(op.getOptid().toString(), context);
            for (Barcode b:barc) {
                b.delFromBase(context);
            }
            op.delFromBase(context);
        }

        Cursor c =
                sdb.rawQuery("select * from items where siteid=?", new String[] {this.id.toString()});
        // Unlike the update methods, this loop deletes every items row with this siteid, not just
        // the first.
        if(c.moveToFirst()){
            do{
                sdb.delete("items", "_id = ?", new String[]{String.valueOf(c.getInt(0))});
            }while (c.moveToNext());
        }
        c.close();
        sdb.close();
    }
}
