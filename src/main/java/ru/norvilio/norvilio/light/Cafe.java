/*
 * Keeps the cafe's settings both as received through Gson and as the single row of the local sets
 * table. getFromBase loads the first sets row into this object by column position and then resets
 * every child list to empty, so an object loaded that way saves no child rows. saveToBase writes
 * the scalar settings with an update-or-insert that keeps sets at one row and closes that
 * database. It then saves each child list through that list's own class and, if a catalogue came
 * with the object, replaces the local one. saveToBase's column names and getFromBase's column
 * indexes must describe the same table layout.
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
 * Cafe settings, kept locally as a single row of the "sets" table. Child lists (rooms, sklads,
 * equipments, personals, skidkas, markups, klients) are saved to their own tables. cashIp is never
 * written to or read from "sets". A catalogue download also carries the catalogue (katalog) and
 * the time it was last changed (lastupdate), which are not kept in "sets".
 */
public class Cafe {

    /**
     * Stored in the sets column code and read back from column 4.
     */
    @Expose
    @SerializedName("token")
    private String token;
    /**
     * Not exposed to Gson; stored as sename and read from column 1.
     */
    private String name;
    @Expose
    @SerializedName("namecafe")
    private String namecafe;
    @Expose
    @SerializedName("ctype")
    private String ctype;
    private String body;
    @Expose
    @SerializedName("address")
    private String address;
    /**
     * Not exposed to Gson; stored as cid and read from column 5.
     */
    private String idcafe;
    /**
     * Stored as print and read from column 9.
     */
    private Integer printer;
    /**
     * Kept in sets as tabl, together with useWaiter as wait and useDelivery as deliv, each written
     * as 1 or 0. Any nonzero stored value reads back as true.
     */
    @Expose
    @SerializedName("usetable")
    private Boolean useTable;
    @Expose
    @SerializedName("usewaiter")
    private Boolean useWaiter;
    @Expose
    @SerializedName("delivery")
    private Boolean useDelivery;
    @Expose
    @SerializedName("banner")
    private String bannerChek;
    @Expose
    @SerializedName("footer")
    private String footerChek;
    @Expose
    @SerializedName("rooms")
    private ArrayList< Room > rooms;
    private String phone;
    private Boolean routFr;
    private Boolean stat;
    /**
     * Stored as stolb and read from column 15.
     */
    private Integer numCol;
    @Expose
    @SerializedName("nalog")
    private Integer nalog;
    @Expose
    @SerializedName("kkmprint")
    private String kkmprint;
    @Expose
    @SerializedName("oooip")
    private String oooip;
    @Expose
    @SerializedName("order")
    private Integer order;
    @Expose
    @SerializedName("crpt")
    private String crpt;
    @Expose
    @SerializedName("inn")
    private String inn;
    @Expose
    @SerializedName("sklads")
    private ArrayList< Sklad > sklads;
    @Expose
    @SerializedName("equipments")
    private ArrayList< Equipment > equipments;
    @Expose
    @SerializedName("personals")
    private ArrayList< Personal > personals;
    @Expose
    @SerializedName("skidkas")
    private ArrayList< Skidka > skidkas;
    @Expose
    @SerializedName("markups")
    private ArrayList< Markup > markups;
    @Expose
    @SerializedName("klients")
    private ArrayList< Klient > klients;
    @Expose
    @SerializedName("cashIp")
    private String cashIp;
    @Expose
    @SerializedName("cookIp")
    private String cookIp;
    /**
     * Stored and read as sklad, column 23.
     */
    @Expose
    @SerializedName("sklad")
    private Integer sklad;
    private Boolean schet;
    @Expose
    @SerializedName("tclogin")
    private String tclogin;
    @Expose
    @SerializedName("tcpass")
    private String tcpass;
    /**
     * No Gson mapping; stored as tap2go and read from column 27.
     */
    private String accessCode;
    @Expose
    @SerializedName("lastupdate")
    private String lastupdate;
    /**
     * Set to null at the end of saveToBase, so a second call on the same object leaves the local
     * catalogue alone.
     */
    @Expose
    @SerializedName("katalog")
    private DataResive katalog;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdcafe() {
        return idcafe;
    }

    public void setIdcafe(String idcafe) {
        this.idcafe = idcafe;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNamecafe() {
        return namecafe;
    }

    public void setNamecafe(String namecafe) {
        this.namecafe = namecafe;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getNalog() {
        return nalog;
    }

    public void setNalog(Integer nalog) {
        this.nalog = nalog;
    }

    public String getOooip() {
        return oooip;
    }

    public void setOooip(String oooip) {
        this.oooip = oooip;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKkmprint() {
        return kkmprint;
    }

    public void setKkmprint(String kkmprint) {
        this.kkmprint = kkmprint;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
    public Integer getPrinter() {
        return printer;
    }

    public void setPrinter(Integer printer) {
        this.printer = printer;
    }

    public String getBannerChek() {
        return bannerChek;
    }

    public void setBannerChek(String bannerChek) {
        this.bannerChek = bannerChek;
    }

    public String getFooterChek() {
        return footerChek;
    }

    public void setFooterChek(String footerChek) {
        this.footerChek = footerChek;
    }

    public Boolean getUseTable() {
        return useTable;
    }

    public void setUseTable(Boolean useTable) {
        this.useTable = useTable;
    }

    public Boolean getUseWaiter() {
        return useWaiter;
    }

    public void setUseWaiter(Boolean useWaiter) {
        this.useWaiter = useWaiter;
    }

    public Boolean getUseDelivery() {
        return useDelivery;
    }

    public void setUseDelivery(Boolean useDelivery) {
        this.useDelivery = useDelivery;
    }

    public Integer getNumCol() { return numCol; }

    public void setNumCol(Integer numCol) { this.numCol = numCol; }

    public Boolean getRoutFr() { return routFr; }

    public void setRoutFr(Boolean routFr) { this.routFr = routFr; }

    public Boolean getStat() { return stat; }

    public void setStat(Boolean stat) { this.stat = stat; }

    public Boolean getSchet() { return schet; }

    public void setSchet(Boolean schet) { this.schet = schet; }

    public String getCashIp() { return cashIp; }

    public void setCashIp(String cashIp) { this.cashIp = cashIp; }

    public String getCookIp() { return cookIp; }

    public void setCookIp(String cookIp) { this.cookIp = cookIp; }

    public ArrayList< Room > getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList< Room > rooms) {
        this.rooms = rooms;
    }

    public ArrayList<Sklad> getSklads() {
        return sklads;
    }

    public void setSklads(ArrayList<Sklad> sklads) {
        this.sklads = sklads;
    }

    public ArrayList<Equipment> getEquipments() {
        return equipments;
    }

    public void setEquipments(ArrayList<Equipment> equipments) {
        this.equipments = equipments;
    }

    public ArrayList<Personal> getPersonals() {
        return personals;
    }

    public void setPersonals(ArrayList<Personal> personals) {
        this.personals = personals;
    }

    public ArrayList<Skidka> getSkidkas() { return skidkas; }

    public void setSkidkas(ArrayList<Skidka> skidkas) { this.skidkas = skidkas; }

    public ArrayList<Markup> getMarkups() { return markups; }

    public void setMarkups(ArrayList<Markup> markups) { this.markups = markups; }

    public ArrayList<Klient> getKlients() { return klients; }

    public void setKlients(ArrayList<Klient> klients) { this.klients = klients; }

    public Integer getSklad() { return sklad; }

    public void setSklad(Integer sklad) { this.sklad = sklad; }

    public String getTclogin() { return tclogin; }

    public void setTclogin(String tclogin) { this.tclogin = tclogin; }

    public String getTcpass() { return tcpass; }

    public void setTcpass(String tcpass) { this.tcpass = tcpass; }

    public String getAccessCode() {        return accessCode; }

    public void setAccessCode(String accessCode) {        this.accessCode = accessCode;    }

    public String getCrpt() {        return crpt;    }

    public String getLastupdate() { return lastupdate; }

    public void setCrpt(String crpt) {        this.crpt = crpt;    }

    /**
     * Reads only the first row of sets; when the table is empty, every scalar field keeps its
     * current value. The child lists are replaced with new empty lists in both cases, and cashIp,
     * lastupdate and katalog are not touched. Returns this, so new Cafe().getFromBase(context)
     * yields a loaded object.
     */
    public Cafe getFromBase(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // Columns are read by position from select *, so each index here must equal the position
        // of the column that saveToBase writes under the matching name. For example, name is at 1
        // as sename and token is at 4 as code.
        Cursor c = database.rawQuery("select * from sets", null);
        if (c.moveToFirst())
        {
            setName(c.getString(1));
            setPhone(c.getString(2));
            setBody(c.getString(3));
            setToken(c.getString(4));
            setIdcafe(c.getString(5));
            setNamecafe(c.getString(6));
            setCtype(c.getString(7));
            setAddress(c.getString(8));
            setPrinter(c.getInt(9));
            setBannerChek(c.getString(10));
            setFooterChek(c.getString(11));
            // Flags are stored as integers: 0 gives false, and any other value, such as 1 or 2,
            // gives true.
            if(c.getInt(12)==0){ setUseTable(false); }else{ setUseTable(true); }
            if(c.getInt(13)==0){ setUseWaiter(false); }else{ setUseWaiter(true); }
            if(c.getInt(14)==0){ setUseDelivery(false); }else{ setUseDelivery(true); }
            setNumCol(c.getInt(15));
            setNalog(c.getInt(16));
            setOooip(c.getString(17));
            setInn(c.getString(18));
            if(c.getInt(19)==0){ setRoutFr(false); }else{ setRoutFr(true); }
            setKkmprint(c.getString(20));
            if(c.getInt(21)==0){ setStat(false); }else{ setStat(true); }
            setCookIp(c.getString(22));
            setSklad(c.getInt(23));
            if(c.getInt(24)==0){ setSchet(false); }else{ setSchet(true); }
            setTclogin(c.getString(25));
            setTcpass(c.getString(26));
            setAccessCode(c.getString(27));
            setCrpt(c.getString(28));
        }
        c.close();
        database.close();
        // These resets run after the database is closed. Any lists held before are discarded, and
        // saveToBase can still iterate them without a null check.
        rooms = new ArrayList< Room >();
        sklads = new ArrayList<Sklad>();
        equipments = new ArrayList<Equipment>();
        personals = new ArrayList<Personal>();
        skidkas = new ArrayList<Skidka>();
        markups = new ArrayList<Markup>();
        klients = new ArrayList<Klient>();

        return this;
    }

    /**
     * Every child list must be non-null, since each one is sized before it is iterated;
     * getFromBase guarantees this with empty lists. The sets row is written first and its database
     * closed before any child class saves its rows.
     */
    public void saveToBase(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        updateValues.put("sename", getName());
        updateValues.put("phone",getPhone());
        updateValues.put("body",getBody());
        updateValues.put("code", getToken());
        updateValues.put("cid",getIdcafe());
        updateValues.put("cname",getNamecafe());
        updateValues.put("ctype", getCtype());
        updateValues.put("addr",getAddress());
        updateValues.put("print",getPrinter());
        updateValues.put("bann",getBannerChek());
        updateValues.put("foot",getFooterChek());
        updateValues.put("stolb",getNumCol());
        updateValues.put("nalog",getNalog());
        updateValues.put("oooip",getOooip());
        updateValues.put("inn",getInn());
        updateValues.put("kkmprint",getKkmprint());
        // useTable, useWaiter and useDelivery are unboxed here, so a null in any of them throws a
        // NullPointerException before anything is written.
        if (this.useTable) {
            updateValues.put("tabl", 1);
        }
        else{
            updateValues.put("tabl",0);
        }
        if (this.useWaiter) {
            updateValues.put("wait",1);
        }
        else{
            updateValues.put("wait",0);
        }
        if (this.useDelivery) {
            updateValues.put("deliv",1);
        }
        else{
            updateValues.put("deliv",0);
        }
        // Unlike the three flags above, a null routFr, stat or schet is stored as 0 and so reads
        // back as false.
        if(this.routFr!= null) {
            if (this.routFr) {
                updateValues.put("routfr", 1);
            } else {
                updateValues.put("routfr", 0);
            }
        } else {
            updateValues.put("routfr",0);
        }

        if(this.stat!= null) {
            if (this.stat) {
                updateValues.put("stat", 1);
            } else {
                updateValues.put("stat", 0);
            }
        } else {
            updateValues.put("stat",0);
        }

        updateValues.put("cookip",getCookIp());
        updateValues.put("sklad",this.sklad);
        updateValues.put("tlog",getTclogin());
        updateValues.put("tpas",getTcpass());
        updateValues.put("tap2go",getAccessCode());
        updateValues.put("crpt",getCrpt());
        if(this.schet!= null) {
            if (this.schet) {
                updateValues.put("schet", 1);
            } else {
                updateValues.put("schet", 0);
            }
        } else {
            updateValues.put("schet", 0);
        }

        // Update-or-insert: if any row exists, only the first one, matched by its column 0 _id, is
        // updated; otherwise a new row is inserted. Repeated saves therefore never add a second
        // settings row.
        Cursor c = database.rawQuery("select * from sets", null);
        if (c.moveToFirst())
        {
            database.update("sets", updateValues, "_id="+ String.valueOf( c.getInt(0) ), null);
        }
        else
        {
            database.insert("sets", null , updateValues);
        }
        c.close();
        database.close();
        // Staff with post "11" is forced to id 4 and saved as a non-group. Any other entry is
        // saved as a non-group only when its parent is above 0; the rest are skipped. post must be
        // non-null here. Example: post "11" with parent 0 is saved as id 4, while post "3" with
        // parent 0 is not saved.
        if(this.personals.size()>0) {
            for (Personal prs : this.personals) {
                if(prs.getPost().equals("11")){
                    prs.setIsgroup(0);
                    prs.setId(4);
                    prs.saveToBaseByID(context);
                } else {
                    if (prs.getParent() > 0) {
                        prs.setIsgroup(0);
                        prs.saveToBaseByID(context);
                    }
                }
            }
        }

        // Rooms, sklads, equipments, skidkas, markups and klients are each saved element by
        // element, in list order, through their own saveToBase; an empty list writes nothing.
        if(this.rooms.size()>0) {
            for (Room room : this.rooms) {
                room.saveToBase(context);
            }
        }

        if(this.sklads.size()>0) {
            for (Sklad sklad : this.sklads) {
                sklad.saveToBase(context);
            }
        }

        if(this.equipments.size()>0) {
            for (Equipment equipment : this.equipments) {
                equipment.saveToBase(context);
            }
        }

        if(this.skidkas.size()>0) {
            for (Skidka skidka : this.skidkas) {
                skidka.saveToBase(context);
            }
        }

        if(this.markups.size()>0) {
            for (Markup markup : this.markups) {
                markup.saveToBase(context);
            }
        }

        if(this.klients.size()>0) {
            for (Klient klient : this.klients) {
                klient.saveToBase(context);
            }
        }

        // A catalogue download (getDemo, getCafe) carries the catalogue: it replaces the local
        // one and sets stat, the kassa and cook addresses and crpt, once.
        if (this.katalog != null) {
            // The clear runs before the save, so the catalogue written next lands after the clear.
            DataResive.clearUpdatedBase(context);
            this.katalog.saveToBase(context);
            this.katalog = null;
        }
    }

}
