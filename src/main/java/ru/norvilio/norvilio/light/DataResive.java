/*
 * Holds a Gson-mapped server response carrying menu categories with their products, price options,
 * barcodes, actions and cafe settings, and writes it into local SQLite tables opened through
 * DatabaseHelper. saveToBase walks categories and their products into the items table, then
 * options, then barcodes, each as an update-or-insert keyed on site id, option id or code. After
 * that it reloads the Cafe record, overwrites its status, cash and cook addresses and crpt, saves
 * it, and finally inserts actions with their option links. The static clearAllBase and
 * clearUpdatedBase methods wipe tables before a reload; clearAllBase also prunes personal, skidka
 * and klient rows and writes a zeroed Kassa.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DataResive {

    /**
     * Categories, each carrying its own product list; saveToBase calls size() on this list and on
     * every product list, so they must be present when it runs.
     */
    @SerializedName("cafemenu")
    @Expose
    private ArrayList<CafeMenu> cafemenu = null;
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Read from the JSON key "prices"; each entry becomes a row in the option table matched on
     * optid.
     */
    @SerializedName("prices")
    @Expose
    private ArrayList<Option> options = null;
    @SerializedName("ver")
    @Expose
    private String ver;
    @SerializedName("crpt")
    @Expose
    private String crpt;
    /**
     * Compared with the exact literal "False" in saveToBase; any other text, including "false",
     * stores status true.
     */
    @SerializedName("stat")
    @Expose
    private String stat;
    @SerializedName("ipkassa")
    @Expose
    private String ipkassa;
    @SerializedName("ipcook")
    @Expose
    private String ipcook;
    /**
     * May be absent from the response; saveToBase skips the action step when this is null.
     */
    @SerializedName("actions")
    @Expose
    private ArrayList<Action> actions = null;
    /**
     * Read from the JSON key "codes"; each entry becomes a bcode row matched on its code.
     */
    @SerializedName("codes")
    @Expose
    private ArrayList<Barcode> barcodes = null;

    public ArrayList<Action> getActions() {
        return actions;
    }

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

    public ArrayList<CafeMenu> getCafeMenu() {
        return cafemenu;
    }

    public void setCafeMenu(ArrayList<CafeMenu> cafemenu) {
        this.cafemenu = cafemenu;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public String getVer() {
        return ver;
    }

    public String getCrpt() {
        return crpt;
    }

    public void setCrpt(String crpt) {
        this.crpt = crpt;
    }

    /**
     * Uses one writable database for every table and closes it only at the end; the Cafe read and
     * save in the middle go through Cafe's own methods with the same Context.
     */
    public void saveToBase(Context c){
        DatabaseHelper dh = new DatabaseHelper(c);
        SQLiteDatabase db = dh.getWritableDatabase();

        ArrayList<CafeMenu> listcp = this.getCafeMenu();
        // One ContentValues is reused for every row, so each row clears it first; without that,
        // product-only keys such as sale or nds would carry into the next category row, which
        // never sets them.
        ContentValues cv = new  ContentValues();
        Cafe cafe;

        for (int i = 0; i < listcp.size(); i++) {
            CafeMenu cpi = listcp.get(i);
            
            cv.clear();
            cv.put("siteid", cpi.getCategoryId() );
            cv.put("pid", cpi.getParent() );
            // Categories live in the same items table as products, told apart by isgroup 1 and
            // linked upward through pid.
            cv.put("isgroup", 1);
            cv.put("name", cpi.getCategory() );
            cv.put("photo", cpi.getPhoto() );
            cv.put("posit", cpi.getPos() );
            cv.put("coli", -1 );
            cv.put("colw", 0 );
            cv.put("nalog", cpi.getNalog() );

            String[] params = { String.valueOf(cpi.getCategoryId()) };
            // Update-or-insert by siteid: if a row exists, it is updated by the _id read from
            // column 0, otherwise a new row is inserted. Example: category 7 already stored as _id
            // 42 gives an update where _id=42; columns not in cv keep their stored values.
            Cursor c2 = db.rawQuery("select * from items where siteid=?", params);
            if (c2.moveToFirst()) {
                db.update("items", cv, "_id" + "=" + String.valueOf(c2.getInt(0)), null);
            } else {
                db.insert("items", null, cv);
            }
            c2.close();

// Все товары категории
            ArrayList<Item> listi = cpi.getProducts();

            for (int j = 0; j < listi.size(); j++) {
                Item it = listi.get(j);

                cv.clear();
                cv.put("siteid", it.getId() );
                // A product row points to its enclosing category's id, and its nalog comes from
                // that category, not from the product.
                cv.put("pid", cpi.getCategoryId() );
                cv.put("isgroup", 0);
                cv.put("name", it.getName() );
                cv.put("photo", it.getPhoto() );
                cv.put("posit", it.getPos() );
                cv.put("sale", it.getSale() );
                cv.put("time", it.getTime() );
                cv.put("sklad", it.getSklad() );
                cv.put("unit", it.getUnit() );
                cv.put("nds", it.getNds() );
                cv.put("prasch", it.getPrasch() );
                cv.put("srasch", it.getSrasch() );
                cv.put("make", it.getMake() );
                cv.put("akcis", it.getAkcis() );
                cv.put("coli", -1 );
                cv.put("colw", 0 );
                cv.put("isum", it.getSum() );
                cv.put("nalog", cpi.getNalog() );

                String[] params_i = { String.valueOf(it.getId()) };
                Cursor c3 = db.rawQuery("select * from items where siteid=?", params_i);
                if (c3.moveToFirst()) {
                    db.update("items", cv, "_id" + "=" + String.valueOf(c3.getInt(0)), null);
                } else {
                    db.insert("items", null, cv);
                }
                c3.close();
            }
        }

        ArrayList<Option> listo = this.getOptions();
        for (int i = 0; i < listo.size(); i++) {
            Option op = listo.get(i);

            cv.clear();
            cv.put("idprod", op.getPid() );
            cv.put("opt", op.getOpt() );
            cv.put("optid", op.getOptid() );
            cv.put("port", op.getPort() );
            cv.put("price", op.getPrice() );
            cv.put("activ", op.getActiv() );

            String[] params_o = { String.valueOf(op.getOptid()) };
            // Options are matched only on optid, so an option that moves to another product is
            // updated in place with the new idprod.
            Cursor c4 = db.rawQuery("select * from option where optid=?", params_o);
            if (c4.moveToFirst()) {
                db.update("option", cv, "_id" + "=" + String.valueOf(c4.getInt(0)), null);
            } else {
                db.insert("option", null, cv);
            }
            c4.close();
        }

        ArrayList<Barcode> listb = this.barcodes;
        for (int i = 0; i < listb.size(); i++) {
            Barcode br = listb.get(i);

            cv.clear();
            cv.put("optid", br.getOpt() );
            cv.put("code", br.getCode() );

            String[] params_b = { String.valueOf(br.getCode()) };
            // Barcodes are matched on the code itself, so a code sent again with a different
            // option rewrites the optid of the existing row instead of adding a second row.
            Cursor c5 = db.rawQuery("select * from bcode where code = ? ", params_b);
            if (c5.moveToFirst()) {
                db.update("bcode", cv, "_id" + "=" + String.valueOf(c5.getInt(0)), null);
            } else {
                db.insert("bcode", null, cv);
            }
            c5.close();
        }

        // getFromBase returns the stored record, so fields not set below keep their saved values
        // when it is written back.
        cafe = new Cafe();
        cafe = cafe.getFromBase(c);

        if(this.stat.equals("False")){
            cafe.setStat(false);
        }else{
            cafe.setStat(true);
        }
        cafe.setCashIp(this.ipkassa);
        cafe.setCookIp(this.ipcook);
        cafe.setCrpt(this.crpt);
        cafe.saveToBase(c);

        // Unlike the steps above, actions and their aprice links are plain inserts with no lookup;
        // clearAllBase and clearUpdatedBase both empty act and aprice.
        if(this.actions != null) {
            ArrayList<Action> listA = this.actions;

            for (Action item : listA) {
                cv.clear();
                cv.put("aid", item.getId() );
                cv.put("atip", item.getTip() );
                cv.put("aname", item.getName() );
                cv.put("astart", item.getStart() );
                cv.put("aend", item.getEnd() );
                cv.put("aproc", item.getProcent() );
                cv.put("alevel", item.getLevel() );

                db.insert("act", null, cv);

                // Each price entry is an option id string, stored as one aprice row that pairs it
                // with the action id.
                ArrayList<String> listAO = item.getPrices();
                for (String optid : listAO) {
                    cv.clear();
                    cv.put("act", item.getId());
                    cv.put("optid", optid);
                    db.insert("aprice", null, cv);
                }
            }
        }

        db.close();
    }

    /**
     * Empties catalogue and trade tables, then removes personal, skidka and klient rows by a
     * column test, and finally stores a Kassa built from zeros and empty strings through its own
     * saveToBase.
     */
    public static void clearAllBase(Context c){
        DatabaseHelper dh = new DatabaseHelper(c);
        SQLiteDatabase db = dh.getWritableDatabase(); // Надо сделать нормальное закрытие db
        db.execSQL("DELETE FROM " + "act");
        db.execSQL("DELETE FROM " + "aprice");
        db.execSQL("DELETE FROM " + "items");
        db.execSQL("DELETE FROM " + "option");
        db.execSQL("DELETE FROM " + "bcode");
        db.execSQL("DELETE FROM " + "sklad");
        db.execSQL("DELETE FROM " + "room");
        db.execSQL("DELETE FROM " + "equipment");
        db.execSQL("DELETE FROM " + "markup");
        db.execSQL("DELETE FROM " + "smenaprod");

        // These four tables are wiped here but not by clearUpdatedBase, which keeps baskets,
        // orders, kassa and chut data.
        db.execSQL("DELETE FROM " + "basket");
        db.execSQL("DELETE FROM " + "orders");
        db.execSQL("DELETE FROM " + "kassa");
        db.execSQL("DELETE FROM " + "chut");

// Удалить устаревшие данные Персонала
        String q1 = "select * from " + "personal";
        Cursor c1 = db.rawQuery(q1, null);
        if (c1.moveToFirst()) {
            do {
                // A personal row goes when column 11 is above 4, for example 5 is deleted and 4
                // kept; the delete uses the _id read from column 0.
                if(c1.getInt(11)>4){
                    Log.e("pers del", String.valueOf(c1.getInt(11)));
                    db.delete("personal", "_id" + " = ?", new String[] { String.valueOf(c1.getInt(0)) });
                }
            } while (c1.moveToNext());
        }
        c1.close();

// Удалить устаревшие данные Скидок
        String q2 = "select * from " + "skidka";
        Cursor c2 = db.rawQuery(q2, null);
        if (c2.moveToFirst()) {
            do {
                // A skidka row is deleted when column 1 is positive; zero or negative values stay.
                if(c2.getInt(1) >0){
                    db.delete("skidka", "_id" + " = ?", new String[] { String.valueOf(c2.getInt(0)) });
                }
            } while (c2.moveToNext());
        }
        c2.close();

// Удалить устаревшие данные Клиентов
        String q3 = "select * from " + "klient";
        Cursor c3 = db.rawQuery(q3, null);
        if (c3.moveToFirst()) {
            do {
                // The test reads column 0, the same value passed as _id to delete, so rows whose
                // column 0 is 1 to 3 stay; the log prints column 1.
                if(c3.getInt(0)>3){
                    Log.e("klient del", String.valueOf(c3.getInt(1)));
                    db.delete("klient", "_id" + " = ?", new String[] { String.valueOf(c3.getInt(0)) });
                }
            } while (c3.moveToNext());
        }
        c3.close();

        Kassa kassa = new Kassa(0,0,"",0,"",0,0,0,0,0,"",0,"","","", 0);
        kassa.saveToBase(c);
    }

    /**
     * Empties only act, aprice, items, option, bcode and payplan and closes the database, leaving
     * personal, client, order and kassa data as they are.
     */
    public static void clearUpdatedBase(Context c){
        DatabaseHelper dh = new DatabaseHelper(c);
        SQLiteDatabase db = dh.getWritableDatabase();
        db.execSQL("DELETE FROM " + "act");
        db.execSQL("DELETE FROM " + "aprice");
        db.execSQL("DELETE FROM " + "items");
        db.execSQL("DELETE FROM " + "option");
        db.execSQL("DELETE FROM " + "bcode");
        db.execSQL("DELETE FROM " + "payplan");

        db.close();
    }

}
