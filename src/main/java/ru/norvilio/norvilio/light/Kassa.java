/*
 * Models one cash-register journal entry and stores it in the SQLite table kassa through
 * DatabaseHelper. Instance methods fill the current object from the first row that matches a key,
 * or upsert it keyed by the pair num and smena. Static methods return lists of new objects for a
 * shift, for an operation type or for dates after a given value, and one deletes a shift's rows.
 * Every database method opens its own helper and closes its cursor and database before returning,
 * so no connection is shared between calls. Rows are read by column position, not by name: index 0
 * is the row id and indices 1 to 18 fill the fields in a fixed order.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Kassa {
    @Expose
    @SerializedName("num") private Integer num;
    @Expose
    @SerializedName("smena") private Integer smena;
    @Expose
    @SerializedName("date") private String date;
    @Expose
    @SerializedName("tip") private Integer tip; // 0 - внесение, 1 - продажа, 2 - расход, 3 - инкассация, 4 - возврат
    @Expose
    @SerializedName("numDok") private String numDok;
    /**
     * Amount fields hold integers in hundredths, as the journal screen shows: a stored 12345 is
     * displayed as 123.45.
     */
    @Expose
    @SerializedName("sumNal") private Integer sumNal;
    @Expose
    @SerializedName("sumBonus") private Integer sumBonus;
    @Expose
    @SerializedName("sumBeznal") private Integer sumBeznal;
    @Expose
    @SerializedName("sumSkidka") private Integer sumSkidka;
    @Expose
    @SerializedName("sumSdacha") private Integer sumSdacha;
    @Expose
    @SerializedName("comment") private String comment;
    @Expose
    @SerializedName("idKontragent") private Integer idKontragent;

    @Expose
    @SerializedName("sumKredit") private Integer sumKredit;
    private String uuid;
    private String fd;
    private String fp;
    private String frtime;
    private String transactionID;



  public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }

    public Integer getSmena() {
        return smena;
    }

    public void setSmena(Integer smena) {
        this.smena = smena;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Integer getTip() {
        return tip;
    }

    public void setTip(Integer tip) {
        this.tip = tip;
    }

    public String getNumDok() {
        return numDok;
    }

    public void setNumDok(String numDok) {
        this.numDok = numDok;
    }

    public Integer getSumNal() {
        return sumNal;
    }

    public void setSumNal(Integer sumNal) {
        this.sumNal = sumNal;
    }

    public Integer getSumBeznal() {
        return sumBeznal;
    }

    public void setSumBeznal(Integer sumBeznal) {
        this.sumBeznal = sumBeznal;
    }

    public Integer getSumSkidka() {
        return sumSkidka;
    }

    public void setSumSkidka(Integer sumSkidka) {
        this.sumSkidka = sumSkidka;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getIdKontragent() {
        return idKontragent;
    }

    public void setIdKontragent(Integer idKontragent) {
        this.idKontragent = idKontragent;
    }

    public Integer getSumSdacha() {
        return sumSdacha;
    }

    public void setSumSdacha(Integer sumSdacha) {
        this.sumSdacha = sumSdacha;
    }

    public String getFd() {
        return fd;
    }

    public void setFd(String fd) {
        this.fd = fd;
    }

    public String getFp() {
        return fp;
    }

    public void setFp(String fp) {
        this.fp = fp;
    }

    public String getFrtime() {
        return frtime;
    }

    public void setFrtime(String frtime) {
        this.frtime = frtime;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public Integer getSumKredit() {
        return sumKredit;
    }

    public void setSumKredit(Integer sumKredit) {
        this.sumKredit = sumKredit;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getSumBonus() {
        return sumBonus;
    }

    public void setSumBonus(Integer sumBonus) {
        this.sumBonus = sumBonus;
    }

    public Kassa() {
    }

    /**
     * Takes every stored field except transactionID and uuid, which start as empty strings rather
     * than null. Set them afterwards through their setters if the saved row should carry other
     * values.
     */
    public Kassa(Integer num, Integer smena, String date, Integer tip, String numDok, Integer sumNal, Integer sumBonus, Integer sumBeznal, Integer sumSkidka, Integer sumSdacha, String comment, Integer idKontragent, String fd, String fp, String frtime, Integer sumKredit) {
        this.num = num;
        this.smena = smena;
        this.date = date;
        this.tip = tip;
        this.numDok = numDok;
        this.sumNal = sumNal;
        this.sumBonus = sumBonus;
        this.sumBeznal = sumBeznal;
        this.sumSkidka = sumSkidka;
        this.sumSdacha = sumSdacha;
        this.comment = comment;
        this.idKontragent = idKontragent;
        this.fd = fd;
        this.fp = fp;
        this.frtime = frtime;
        this.transactionID = "";
        this.sumKredit = sumKredit;
        this.uuid = "";
    }

    /**
     * Loads the entry with the given number in the given shift into this object and returns this,
     * so calls can be chained. When no row matches, every field keeps its previous value. If
     * several rows share the key, only the first one SQLite returns is read. A null knum or ksmena
     * throws NullPointerException from toString before the query runs.
     */
    public Kassa getFromBase(Integer knum,  Integer ksmena, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from kassa where num=? and smena = ? ",new String[] {knum.toString(), ksmena.toString()});
        if (c.moveToFirst()) {
            // Index 0 is the _id key that saveToBase uses for updates, so field reading starts at
            // 1. The reads assume the column order of the names written in saveToBase, from num at
            // 1 to bonus at 18. Note that sumBonus is read last, at 18, not next to the other
            // amounts.
            this.num = c.getInt(1);
            this.smena = c.getInt(2);
            this.date = c.getString(3);
            this.tip = c.getInt(4);
            this.numDok = c.getString(5);
            this.sumNal = c.getInt(6);
            this.sumBeznal = c.getInt(7);
            this.sumSkidka = c.getInt(8);
            this.comment = c.getString(9);
            this.idKontragent = c.getInt(10);
            this.sumSdacha = c.getInt(11);
            this.fd = c.getString(12);
            this.fp = c.getString(13);
            this.frtime = c.getString(14);
            this.transactionID = c.getString(15);
            this.sumKredit = c.getInt(16);
            this.uuid = c.getString(17);
            this.sumBonus = c.getInt(18);
        }
        c.close();
        db.close();
        return this;
    }

    /**
     * Works like getFromBase but is keyed by document number together with operation type, so the
     * same document number can be looked up separately under different types. Only the first
     * matching row is loaded. On a miss, the object is returned unchanged.
     */
    public Kassa getFromBaseByCheck(String numdok, Integer ktip, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from kassa where numdok = ? and tip = ? ",new String[] {numdok, ktip.toString()});
        if (c.moveToFirst()) {
            this.num = c.getInt(1);
            this.smena = c.getInt(2);
            this.date = c.getString(3);
            this.tip = c.getInt(4);
            this.numDok = c.getString(5);
            this.sumNal = c.getInt(6);
            this.sumBeznal = c.getInt(7);
            this.sumSkidka = c.getInt(8);
            this.comment = c.getString(9);
            this.idKontragent = c.getInt(10);
            this.sumSdacha = c.getInt(11);
            this.fd = c.getString(12);
            this.fp = c.getString(13);
            this.frtime = c.getString(14);
            this.transactionID = c.getString(15);
            this.sumKredit = c.getInt(16);
            this.uuid = c.getString(17);
            this.sumBonus = c.getInt(18);
        }
        c.close();
        db.close();
        return this;
    }



    /**
     * Upserts this entry keyed by num and smena. It looks for a row with that pair and updates it
     * by its _id, or inserts a new row when none exists. For example, if num 5 in shift 3 is
     * already stored, saving it again overwrites that row instead of adding a second one. The keys
     * put into cv must stay in step with the column positions that the read methods use.
     */
    public void saveToBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("num", this.num);
        cv.put("smena", this.smena);
        cv.put("date", this.date);
        cv.put("tip", this.tip);
        cv.put("numdok", this.numDok);
        cv.put("sumnal", this.sumNal);
        cv.put("sumbez", this.sumBeznal);
        cv.put("skidsum", this.sumSkidka);
        cv.put("komm",this.comment);
        cv.put("kon", this.idKontragent);
        cv.put("sdacha", this.sumSdacha);
        cv.put("fd", this.fd);
        cv.put("fp", this.fp);
        cv.put("ft", this.frtime);
        cv.put("trid", this.transactionID);
        cv.put("sumkred", this.sumKredit);
        cv.put("uuid", this.uuid);
        cv.put("bonus", this.sumBonus);
        Cursor c = db.rawQuery("select * from kassa where num=? and smena =? ", new String[] {String.valueOf(this.num),String.valueOf(this.smena)});
        if (c.moveToFirst()) {
            // Only the first matching row is updated. Any other rows with the same pair are left
            // as they are.
            int id = c.getInt(0);
            db.update("kassa", cv, "_id = " + String.valueOf(id), null);
        } else db.insert("kassa", null, cv);
        c.close();
        db.close();
    }

    /**
     * Builds a new object for each row of the shift, highest num first, which is the order the
     * journal screen lists them in. Returns an empty list, not null, when the shift has no rows.
     */
    public static ArrayList<Kassa> getFromBaseBySmena(Integer smena, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<Kassa> kass = new ArrayList<Kassa>();

        Cursor c = db.rawQuery("select * from kassa where smena =? order by num DESC",new String[] { String.valueOf(smena)});
        if (c.moveToFirst()) {
            do {
                Kassa kassa = new Kassa();
                kassa.num = c.getInt(1);
                kassa.smena = c.getInt(2);
                kassa.date = c.getString(3);
                kassa.tip = c.getInt(4);
                kassa.numDok = c.getString(5);
                kassa.sumNal = c.getInt(6);
                kassa.sumBeznal = c.getInt(7);
                kassa.sumSkidka = c.getInt(8);
                kassa.comment = c.getString(9);
                kassa.idKontragent = c.getInt(10);
                kassa.sumSdacha = c.getInt(11);
                kassa.fd = c.getString(12);
                kassa.fp = c.getString(13);
                kassa.frtime = c.getString(14);
                kassa.transactionID = c.getString(15);
                kassa.sumKredit = c.getInt(16);
                kassa.uuid = c.getString(17);
                kassa.sumBonus = c.getInt(18);
                kass.add(kassa);
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        return kass;
    }

    /**
     * Uses the same row mapping as getFromBaseBySmena, but filters by operation type across all
     * shifts and sorts by num descending. Entries from different shifts are therefore interleaved
     * by number. A null tip throws from toString before the query runs.
     */
    public static ArrayList<Kassa> getFromBaseByTip(Integer tip, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<Kassa> kass = new ArrayList<Kassa>();

        Cursor c = db.rawQuery("select * from kassa where tip = "+tip.toString()+" order by num DESC",null);
        if (c.moveToFirst()) {
            do {
                Kassa kassa = new Kassa();
                kassa.num = c.getInt(1);
                kassa.smena = c.getInt(2);
                kassa.date = c.getString(3);
                kassa.tip = c.getInt(4);
                kassa.numDok = c.getString(5);
                kassa.sumNal = c.getInt(6);
                kassa.sumBeznal = c.getInt(7);
                kassa.sumSkidka = c.getInt(8);
                kassa.comment = c.getString(9);
                kassa.idKontragent = c.getInt(10);
                kassa.sumSdacha = c.getInt(11);
                kassa.fd = c.getString(12);
                kassa.fp = c.getString(13);
                kassa.frtime = c.getString(14);
                kassa.transactionID = c.getString(15);
                kassa.sumKredit = c.getInt(16);
                kassa.uuid = c.getString(17);
                kassa.sumBonus = c.getInt(18);
                kass.add(kassa);
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        return kass;
    }

    /**
     * Returns entries whose date is strictly greater than the argument, so an entry with exactly
     * that date is left out. The query has no ORDER BY, so the list comes back in whatever order
     * SQLite yields the rows.
     */
    public static ArrayList<Kassa> getFromBaseByDate(String date, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        ArrayList<Kassa> kass = new ArrayList<Kassa>();

        Cursor c = db.rawQuery("select * from kassa where date > ?",new String[]{date});
        if (c.moveToFirst()) {
            do {
                Kassa kassa = new Kassa();
                kassa.num = c.getInt(1);
                kassa.smena = c.getInt(2);
                kassa.date = c.getString(3);
                kassa.tip = c.getInt(4);
                kassa.numDok = c.getString(5);
                kassa.sumNal = c.getInt(6);
                kassa.sumBeznal = c.getInt(7);
                kassa.sumSkidka = c.getInt(8);
                kassa.comment = c.getString(9);
                kassa.idKontragent = c.getInt(10);
                kassa.sumSdacha = c.getInt(11);
                kassa.fd = c.getString(12);
                kassa.fp = c.getString(13);
                kassa.frtime = c.getString(14);
                kassa.transactionID = c.getString(15);
                kassa.sumKredit = c.getInt(16);
                kassa.uuid = c.getString(17);
                kassa.sumBonus = c.getInt(18);
                kass.add(kassa);
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        return kass;
    }

    /**
     * Removes every row of the shift: it first selects the rows, then deletes each one by its _id.
     * A shift with no rows leaves the table unchanged, and a null smena throws before any query
     * runs.
     */
    public static void deleteFromBaseBySmena(Integer smena, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from kassa where smena = "+smena.toString(),null);
        if ( c.moveToFirst() ) {
            do {
                int id = c.getInt(0);
                db.delete( "kassa", "_id = ?", new String[] { String.valueOf(id) });
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }
}
