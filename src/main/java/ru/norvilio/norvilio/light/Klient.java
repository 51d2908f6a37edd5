/*
 * Moves client records between the local SQLite table klient and an object that Gson can
 * serialise. The lookup methods fill the fields of the object they are called on and return that
 * same object, so a blank Klient from the no-argument constructor is the usual receiver. The write
 * methods push the current fields back as a row. The static methods build new lists with one
 * Klient per row. Every method opens its own DatabaseHelper and closes the database before it
 * returns, so no connection or cursor is kept between calls.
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
 * Each row is read by column position, 0 to 9, into id, name, phone, parent_id, isgroup,
 * skidka_id, dateReg, address, kid and bonus, so every reader depends on the table keeping that
 * column order.
 */
public class Klient {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;

    /**
     * Stored in column inid; getListByParent selects the children of a node by this value.
     */
    @Expose
    @SerializedName("parent_id")
    private Integer parent_id;

    /**
     * Stored in column isgr and read back as an integer flag rather than a boolean.
     */
    @Expose
    @SerializedName("isgroup")
    private Integer isgroup;

    @Expose
    @SerializedName("skidka_id")
    private Integer skidka_id;

    @Expose
    @SerializedName("dateReg")
    private String dateReg;

    @Expose
    @SerializedName("address")
    private String address;

    /**
     * The full constructor sets -1 here, while findOrCreateByPhone inserts new rows with 0, so the
     * two paths give different defaults for the same field.
     */
    @Expose
    @SerializedName("kid")
    private Integer kid;

    @Expose
    @SerializedName("bonus")
    private Integer bonus;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getParent_id() {
        return parent_id;
    }

    public void setParent_id(Integer parent_id) {
        this.parent_id = parent_id;
    }

    public Integer getIsgroup() {
        return isgroup;
    }

    public void setIsgroup(Integer isgroup) {
        this.isgroup = isgroup;
    }

    public Integer getSkidka_id() {
        return skidka_id;
    }

    public void setSkidka_id(Integer skidka_id) {
        this.skidka_id = skidka_id;
    }

    public String getDateReg() {
        return dateReg;
    }

    public void setDateReg(String dateReg) {
        this.dateReg = dateReg;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getBonus() {
        return bonus;
    }

    public void setBonus(Integer bonus) {
        this.bonus = bonus;
    }

    public Integer getKid() {
        return kid;
    }

    public void setKid(Integer kid) {
        this.kid = kid;
    }

    /**
     * Leaves kid at -1 and bonus at 0, as these values are not parameters; call setKid or setBonus
     * before saving to store anything else.
     */
    public Klient(Integer id, String name, String phone, Integer parent_id, Integer isgroup, Integer skidka_id, String dateReg, String address) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.parent_id = parent_id;
        this.isgroup = isgroup;
        this.skidka_id = skidka_id;
        this.dateReg = dateReg;
        this.address = address;
        this.kid  = -1;
        this.bonus  = 0;
    }


    /**
     * Leaves every field null, so a write method called on it stores nulls unless the setters run
     * first.
     */
    public Klient() {
    }

    /**
     * Fills this object from the row whose _id equals search_id and returns this; search_id must
     * be non-null, because toString is called on it.
     */
    public Klient getFromBase(Integer search_id, Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getReadableDatabase();

        cursor = db.rawQuery("select * from klient where _id=?", new String[]{search_id.toString()});
        // With no matching row the fields keep their old values and this is still returned, so
        // callers must check getId or compare against known values to detect a miss.
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0);
            this.name = cursor.getString(1);
            this.phone = cursor.getString(2);
            this.parent_id = cursor.getInt(3);
            this.isgroup = cursor.getInt(4);
            this.skidka_id = cursor.getInt(5);
            this.dateReg = cursor.getString(6);
            this.address = cursor.getString(7);
            this.kid = cursor.getInt(8);
            this.bonus = cursor.getInt(9);

        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Same as getFromBase but matches on the kid column; if several rows share a kid, only the
     * first row the cursor returns is used.
     */
    public Klient getFromBaseByKid(Integer search_kid, Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getReadableDatabase();

        cursor = db.rawQuery("select * from klient where kid=?", new String[]{search_kid.toString()});
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0);
            this.name = cursor.getString(1);
            this.phone = cursor.getString(2);
            this.parent_id = cursor.getInt(3);
            this.isgroup = cursor.getInt(4);
            this.skidka_id = cursor.getInt(5);
            this.dateReg = cursor.getString(6);
            this.address = cursor.getString(7);
            this.kid = cursor.getInt(8);
            this.bonus = cursor.getInt(9);

        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * The phone must match exactly: unlike getFromBaseList there is no LIKE wildcard, so a number
     * with different spacing or prefix is not found.
     */
    public Klient findByPhone(String search_phone, Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getReadableDatabase();

        cursor = db.rawQuery("select * from klient where phone=?", new String[]{search_phone});
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0);
            this.name = cursor.getString(1);
            this.phone = cursor.getString(2);
            this.parent_id = cursor.getInt(3);
            this.isgroup = cursor.getInt(4);
            this.skidka_id = cursor.getInt(5);
            this.dateReg = cursor.getString(6);
            this.address = cursor.getString(7);
            this.kid = cursor.getInt(8);
            this.bonus = cursor.getInt(9);

        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Returns the row for this phone, creating it first with the given name and default fields
     * when it is absent, so the result should carry a database id either way.
     */
    public Klient findOrCreateByPhone(String search_phone, String name, Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getReadableDatabase();

        cursor = db.rawQuery("select * from klient where phone=?", new String[]{search_phone});
        if (cursor.moveToFirst()) {
            this.id = cursor.getInt(0);
            this.name = cursor.getString(1);
            this.phone = cursor.getString(2);
            this.parent_id = cursor.getInt(3);
            this.isgroup = cursor.getInt(4);
            this.skidka_id = cursor.getInt(5);
            this.dateReg = cursor.getString(6);
            this.address = cursor.getString(7);
            this.kid = cursor.getInt(8);
            this.bonus = cursor.getInt(9);

        } else {
            // not found: insert a new client under group 3, then read it back
            ContentValues cv = new ContentValues();
            cv.put("klname", name);
            cv.put("phone", search_phone);
            cv.put("inid", 3);
            cv.put("isgr", 0);
            cv.put("skid", 0);
            cv.put("date", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            cv.put("addr", "");
            cv.put("kid", 0);
            cv.put("bonus", 0);
            // db.insert reports a failure through its return value rather than an exception; the
            // re-query below then simply finds nothing and the fields stay unchanged.
            db.insert("klient", null, cv);

            cursor.close();
            // Querying again is the only way this method learns the id the table assigned to the
            // new row; if the phone already appears more than once, the first row the cursor
            // yields wins.
            cursor = db.rawQuery("select * from klient where phone=?", new String[]{search_phone});
            if (cursor.moveToFirst()) {
                this.id = cursor.getInt(0);
                this.name = cursor.getString(1);
                this.phone = cursor.getString(2);
                this.parent_id = cursor.getInt(3);
                this.isgroup = cursor.getInt(4);
                this.skidka_id = cursor.getInt(5);
                this.dateReg = cursor.getString(6);
                this.address = cursor.getString(7);
                this.kid = cursor.getInt(8);
                this.bonus = cursor.getInt(9);
            }


        }
        cursor.close();
        db.close();
        return this;
    }

    /**
     * Deletes the row whose _id equals this.id; the id must be non-null or toString throws, and
     * nothing happens when no such row exists.
     */
    public void deleteFromBase(Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getReadableDatabase();

        cursor = db.rawQuery("select * from klient where _id=?", new String[]{this.id.toString()});
        if (cursor.moveToFirst()) {
            // The delete is keyed on the _id read from the cursor, which equals this.id, so at
            // most one row is removed.
            db.delete("klient", "_id = " + String.valueOf(cursor.getInt(0)), null);
        }
        cursor.close();
        db.close();
    }


    /**
     * Updates the row with this id if it exists, otherwise inserts one, writing every field
     * including dateReg exactly as it is held.
     */
    public void saveToBase(Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("klname", this.name);
        cv.put("phone", this.phone);
        cv.put("inid", this.parent_id);
        cv.put("isgr", this.isgroup);
        cv.put("skid", this.skidka_id);
        cv.put("addr", this.address);
        cv.put("kid", this.kid);
        cv.put("bonus", this.bonus);
        cv.put("date", this.dateReg);

        // A null id becomes the string "null", matches nothing and falls through to insert. A
        // client that carries an id is inserted under it, as setupToBase does, so that the
        // parent_id of the others points at it; without one the table assigns the id. dateReg is
        // stored as held, unlike setupToBase and insertToBase, which stamp the current time.
        cursor = db.rawQuery("select * from klient where _id=?", new String[]{String.valueOf(this.id)});
        if (cursor.moveToFirst()) {
            db.update("klient", cv, "_id = " + String.valueOf(cursor.getInt(0)), null);
        } else {
            if (this.id != null) cv.put("_id", this.id);
            db.insert("klient", null, cv);
        }

        cursor.close();
        db.close();
    }

    /**
     * Upserts by id like saveToBase, but always writes _id into the values and replaces the stored
     * date with the current time on both update and insert.
     */
    public void setupToBase(Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        Cursor cursor;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        // Putting _id into the update values leaves the key unchanged, since the row was found by
        // that same id.
        cv.put("_id", this.id);
        cv.put("klname", this.name);
        cv.put("phone", this.phone);
        cv.put("inid", this.parent_id);
        cv.put("isgr", this.isgroup);
        cv.put("skid", this.skidka_id);
        cv.put("date", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        cv.put("addr", this.address);
        cv.put("kid", this.kid);
        cv.put("bonus", this.bonus);

        cursor = db.rawQuery("select * from klient where _id=?", new String[]{String.valueOf(this.id)});
        if (cursor.moveToFirst()) {
            db.update("klient", cv, "_id = " + String.valueOf(cursor.getInt(0)), null);
        } else {
            db.insert("klient", null, cv);
        }

        cursor.close();
        db.close();
    }

    /**
     * Always inserts and never checks for an existing row, so calling it twice on one object
     * creates two rows; _id is left for the table to assign.
     */
    public void insertToBase(Context context){
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;

        databaseHelper = new DatabaseHelper(context);
        db = databaseHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("klname", this.name);
        cv.put("phone", this.phone);
        cv.put("inid", this.parent_id);
        cv.put("isgr", this.isgroup);
        cv.put("skid", this.skidka_id);
        cv.put("date", DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        cv.put("addr", this.address);
        cv.put("kid", this.kid);
        cv.put("bonus", this.bonus);

        db.insert("klient", null, cv);

        db.close();
    }

    /**
     * Returns every client whose inid equals parent_id, sorted by klname, as a new list; it is
     * empty when there are no children, and a null parent_id throws on toString.
     */
    public static ArrayList<Klient> getListByParent(Context context, Integer parent_id){
        SQLiteDatabase db;
        DatabaseHelper dh;
        Cursor cursor;

        dh = new DatabaseHelper(context);
        db = dh.getReadableDatabase();

        ArrayList<Klient> retList = new ArrayList<>();
        // The sort is done in SQL, so the list order follows SQLite text collation of klname.
        cursor = db.rawQuery("select * from klient where inid = ? order by klname", new String[]{parent_id.toString()});
        if (cursor.moveToFirst()) {
            do {
                Klient item = new Klient();
                item.id = cursor.getInt(0);
                item.name = cursor.getString(1);
                item.phone = cursor.getString(2);
                item.parent_id = cursor.getInt(3);
                item.isgroup = cursor.getInt(4);
                item.skidka_id = cursor.getInt(5);
                item.dateReg = cursor.getString(6);
                item.address = cursor.getString(7);
                item.kid = cursor.getInt(8);
                item.bonus = cursor.getInt(9);
                retList.add(item);

            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return retList;
    }

    /**
     * Returns clients whose phone or klname contains search_value as a substring, sorted by name;
     * for example, "123" with search_by_phone true matches a phone of "+71234".
     */
    public static ArrayList<Klient> getFromBaseList(Context context, CharSequence search_value, Boolean search_by_phone){
        SQLiteDatabase db;
        DatabaseHelper dh;
        Cursor cursor;

        dh = new DatabaseHelper(context);
        db = dh.getReadableDatabase();

        ArrayList<Klient> retList = new ArrayList<>();
        // search only once at least three characters are entered
        if(search_value.length()>2) {
            if (search_by_phone) {
                // The input is wrapped in % on both sides and not escaped, so a % or _ typed by
                // the user acts as a LIKE wildcard rather than a literal character.
                cursor = db.rawQuery("select * from klient where phone like ? order by klname", new String[]{"%" + search_value.toString() + "%"});
            } else {
                cursor = db.rawQuery("select * from klient where klname like ? order by klname", new String[]{"%" + search_value.toString() + "%"});
            }
            if (cursor.moveToFirst()) {
                do {
                    Klient item = new Klient();
                    item.id = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.phone = cursor.getString(2);
                    item.parent_id = cursor.getInt(3);
                    item.isgroup = cursor.getInt(4);
                    item.skidka_id = cursor.getInt(5);
                    item.dateReg = cursor.getString(6);
                    item.address = cursor.getString(7);
                    item.kid = cursor.getInt(8);
                    item.bonus = cursor.getInt(9);
                    retList.add(item);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The database is closed even when the search is skipped for short input, so this path
        // opens and closes a connection without running a query.
        db.close();
        return retList;
    }

    /**
     * Returns clients whose date column is strictly later than search_date, in no guaranteed
     * order.
     */
    public static ArrayList<Klient> getFromBaseListByDate(Context context, String search_date){
        SQLiteDatabase db;
        DatabaseHelper dh;
        Cursor cursor;

        dh = new DatabaseHelper(context);
        db = dh.getReadableDatabase();

        ArrayList<Klient> retList = new ArrayList<>();

        // The comparison is text, which matches time order only while both sides use the
        // zero-padded yyyy-MM-dd HH:mm:ss layout that setupToBase and insertToBase write: for
        // example, hour "09" sorts before "10" only because of the leading zero.
        cursor = db.rawQuery("select * from klient where date > ?", new String[]{search_date});
        if (cursor.moveToFirst()) {
            do {
                Klient item = new Klient();
                item.id = cursor.getInt(0);
                item.name = cursor.getString(1);
                item.phone = cursor.getString(2);
                item.parent_id = cursor.getInt(3);
                item.isgroup = cursor.getInt(4);
                item.skidka_id = cursor.getInt(5);
                item.dateReg = cursor.getString(6);
                item.address = cursor.getString(7);
                item.kid = cursor.getInt(8);
                item.bonus = cursor.getInt(9);
                retList.add(item);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return retList;
    }



}
