/*
 * Maps staff rows between JSON, the object and SQLite. Gson fills the exposed fields from the
 * server, saveToBaseByID writes them, and the readers rebuild objects by column position through
 * fromCursor. Each method opens its own database from a new DatabaseHelper and closes it before
 * returning, so no connection is shared between calls. The list readers all go through
 * getListBySql with bound arguments and return an empty list, never null, when no row matches.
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
 * Staff member, supplier, buyer or group, one row of the personal table. The JSON names are the
 * column names. id is the server's id, kept in column idpers (the seeded rows have _id equal to
 * idpers); every lookup and save goes by it. Groups have isgroup 1: idpers 1 staff, 2 suppliers,
 * 3 buyers, and a member's parent holds its group's id. post is a text code: "11" administrator,
 * "1" cashier, "2" waiter, "3" courier. password is the MD5 hex of the PIN. Columns by position:
 * _id, login, passw, post, fname, lname, pasport, phone, parent, isgroup, datereg, idpers, otchet,
 * inn.
 */
public class Personal {

    /**
     * These post codes and the staff group id are bound as query arguments. post is text, so the
     * codes are strings.
     */
    static final String POST_WAITER = "2";
    static final String POST_COURIER = "3";
    static final int GROUP_STAFF = 1;

    @Expose
    @SerializedName("idpers")
    private Integer id;

    @Expose
    @SerializedName("login")
    private String login;

    @Expose
    @SerializedName("passw")
    private String password;

    @Expose
    @SerializedName("post")
    private String post;

    @Expose
    @SerializedName("fname")
    private String firstName;

    @Expose
    @SerializedName("lname")
    private String lastName;

    @Expose
    @SerializedName("pasport")
    private String passport;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("parent")
    private Integer parent;

    @Expose
    @SerializedName("isgroup")
    private Integer isgroup;

    @Expose
    @SerializedName("datereg")
    private String dateReg;

    @Expose
    @SerializedName("otchet")
    private String otchet;

    @Expose
    @SerializedName("inn")
    private String inn;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getPost() {
        return post;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getParent() {
        return parent;
    }

    public void setIsgroup(Integer isgroup) {
        this.isgroup = isgroup;
    }

    public String getInn() {
        return inn;
    }

    /**
     * Reads by position, so it relies on select * returning the columns in table order. Column 0,
     * _id, is skipped, and the id comes from column 11.
     */
    private void fromCursor(Cursor cursor) {
        login = cursor.getString(1);
        password = cursor.getString(2);
        post = cursor.getString(3);
        firstName = cursor.getString(4);
        lastName = cursor.getString(5);
        passport = cursor.getString(6);
        phone = cursor.getString(7);
        parent = cursor.getInt(8);
        isgroup = cursor.getInt(9);
        dateReg = cursor.getString(10);
        id = cursor.getInt(11);
        otchet = cursor.getString(12);
        inn = cursor.getString(13);
    }

    /**
     * Every list query ends here: sql runs with args bound to its ? marks, and each row becomes a
     * new Personal.
     */
    private static ArrayList<Personal> getListBySql(Context context, String sql, String[] args) {
        ArrayList<Personal> out = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        // moveToFirst is false on an empty cursor, so no rows give an empty list.
        if (cursor.moveToFirst()) {
            do {
                Personal personal = new Personal();
                personal.fromCursor(cursor);
                out.add(personal);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return out;
    }

    /**
     * Fills this object from the row whose idpers is id and returns it. With no such row the
     * fields keep their values.
     */
    public Personal getFromBase(Integer id, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from personal where idpers = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            fromCursor(cursor);
        }
        cursor.close();
        db.close();
        // Returning this lets a caller write new Personal().getFromBase(id, context) in one
        // expression.
        return this;
    }

    /**
     * Everyone who can sign in at the till: people (not groups) with a login.
     */
    public static ArrayList<Personal> getFromBaseListOperators(Context context) {
        // login <> '' also leaves out rows whose login is NULL, because a comparison with NULL is
        // never true in SQL.
        return getListBySql(context, "select * from personal where isgroup = 0 and login <> ?", new String[]{""});
    }

    public static ArrayList<Personal> getFromBaseListWaiters(Context context) {
        // isgroup = 0 keeps group rows out of this list and of the courier list.
        return getListBySql(context, "select * from personal where isgroup = 0 and post = ?", new String[]{POST_WAITER});
    }

    public static ArrayList<Personal> getFromBaseListDeliverer(Context context) {
        return getListBySql(context, "select * from personal where isgroup = 0 and post = ?", new String[]{POST_COURIER});
    }

    /**
     * The people of the staff group, who can take cash on account.
     */
    public static ArrayList<Personal> getFromBaseListPodotchet(Context context) {
        // Only direct members count: a row whose parent is a subgroup of the staff group is not
        // returned.
        return getListBySql(context, "select * from personal where isgroup = 0 and parent = ?", new String[]{String.valueOf(GROUP_STAFF)});
    }

    /**
     * The rows whose idpers is in idList, a list in the form PayPlan builds, e.g. "(3, 7)". "()"
     * gives an empty list.
     */
    public static ArrayList<Personal> getFromBaseByList(Context context, String idList) {
        ArrayList<String> ids = new ArrayList<>();
        // Example: "(3, 7)" loses its brackets to "3, 7", splits into "3" and " 7", and trims to
        // the ids 3 and 7. Blank pieces, as from "()" or "(3,)", are dropped.
        for (String part : idList.replace("(", "").replace(")", "").split(",")) {
            if (part.trim().length() > 0) {
                ids.add(part.trim());
            }
        }
        if (ids.size() == 0) {
            return new ArrayList<>();
        }
        // One ? mark per id, joined by commas: two ids give "?, ?", so the ids are bound rather
        // than pasted into the SQL.
        String marks = "?";
        for (int i = 1; i < ids.size(); i++) {
            marks += ", ?";
        }
        return getListBySql(context, "select * from personal where idpers in (" + marks + ")", ids.toArray(new String[0]));
    }

    /**
     * Rows changed after date, compared as text, so date must be "yyyy-MM-dd HH:mm:ss" like datereg.
     */
    public static ArrayList<Personal> getFromBaseListPersonalByDate(Context context, String date) {
        return getListBySql(context, "select * from personal where datereg > ?", new String[]{date});
    }

    /**
     * Upsert keyed on idpers: the first row with this id is updated, otherwise a row is inserted.
     * Every column is written as held, datereg included.
     */
    public void saveToBaseByID(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Every field goes in, null ones as SQL NULL, so a save overwrites the stored row
        // completely.
        ContentValues values = new ContentValues();
        values.put("login", login);
        values.put("passw", password);
        values.put("post", post);
        values.put("fname", firstName);
        values.put("lname", lastName);
        values.put("pasport", passport);
        values.put("phone", phone);
        values.put("parent", parent);
        values.put("isgroup", isgroup);
        values.put("datereg", dateReg);
        values.put("idpers", id);
        values.put("otchet", otchet);
        values.put("inn", inn);
        Cursor cursor = db.rawQuery("select * from personal where idpers = ?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            // The update goes through the _id of the found row, so other rows with the same idpers
            // are left as they are.
            db.update("personal", values, "_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
        } else {
            // No row has this idpers yet, so a new row is inserted with the same values.
            db.insert("personal", null, values);
        }
        cursor.close();
        db.close();
    }
}
