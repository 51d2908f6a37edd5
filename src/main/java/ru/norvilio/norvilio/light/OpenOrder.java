/*
 * Loads orders from the local database into OpenOrder records, with the loaders differing mainly
 * in their where clause and sort. A loader opens a DatabaseHelper, queries orders, copies fixed
 * column positions into a new record per row, runs a second query on klient for that row's client
 * label, and closes the cursors and then the database before returning the list. getBack adds a
 * pass over basket and keeps only the orders that basket rows refer to. Nothing in this class
 * writes to the database.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Holds one orders row as the loaders copy it; every field but klient is set for each row, while
 * klient stays null unless the client lookup succeeds.
 */
public class OpenOrder {

    private String  order_id;
    private String  date_open;
    private String  date_dead;
    private Integer status;

    private Integer inet;
    private Integer stol;
    private Integer deliverer;
    private String  klient;

    private Integer summa;

    public String getOrder_id() {
        return order_id;
    }
    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getDate_open() {
        return date_open;
    }
    public void setDate_open(String date_open) {
        this.date_open = date_open;
    }

    public String getDate_dead() {
        return date_dead;
    }
    public void setDate_dead(String date_dead) {
        this.date_dead = date_dead;
    }

    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getKlient() {
        return klient;
    }
    public void setKlient(String klient) {
        this.klient = klient;
    }

    public Integer getInet() {
        return inet;
    }
    /**
     * Takes a primitive int, unlike the other setters, so passing a null Integer throws
     * NullPointerException on unboxing.
     */
    public void setInet(int inet) {
        this.inet = inet;
    }

    public Integer getStol() {
        return stol;
    }
    public void setStol(Integer stol) {
        this.stol = stol;
    }

    public Integer getDeliverer() {
        return deliverer;
    }
    public void setDeliverer(Integer deliverer) {
        this.deliverer = deliverer;
    }

    public Integer getSumma() {
        return summa;
    }
    public void setSumma(Integer summa) {
        this.summa = summa;
    }


    /**
     * Returns every order with state below 6, lowest state first, or an empty list when none
     * match; rows that share a state come in no order the query fixes.
     */
    public static ArrayList<OpenOrder> getFromBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<OpenOrder> orders = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from orders where state < 6 order by state asc", null);
        if (c.moveToFirst()) {
            do {
                OpenOrder order = new OpenOrder();
                // Column positions shared by all eight loaders: 1 order_id, 2 inet, 4 klient _id,
                // 6 date_open, 7 date_dead, 9 summa, 10 status, 12 stol, 20 deliverer. A change in
                // the orders layout has to be repeated in each copy.
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));
                // One extra query per order row, so a list of 50 orders costs 51 queries on the
                // same open database.
                Cursor cs = db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if (cs.moveToFirst()) {
                    // A label is set only when the klient row exists and the order's column 0 is
                    // above 1; klient columns 1 and 2 holding "A" and "B" give "A/B". Otherwise
                    // klient remains null, and callers need to allow for that.
                    if (c.getInt(0) > 1) order.setKlient(cs.getString(1) + "/" + cs.getString(2));
                }
                cs.close();
                orders.add(order);
            } while (c.moveToNext());
        }
        // Both cursors are closed before the database they came from, which is opened anew on
        // every call.
        c.close();
        db.close();
        return orders;
    }

    /**
     * Same filter and sort as getFromBase, narrowed to rows whose inet equals num; num 1, for
     * example, keeps only rows whose inet is 1.
     */
    public static ArrayList<OpenOrder> getFromBaseOrder(Integer num, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        ArrayList<OpenOrder> orders = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from orders where state < ? and inet = ? order by state asc", new String[]{String.valueOf(6), String.valueOf(num)});
        if (c.moveToFirst()) {
            do {
                OpenOrder order = new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));
                Cursor cs = db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if (cs.moveToFirst()) {
                    if (c.getInt(0) > 1) order.setKlient(cs.getString(1) + "/" + cs.getString(2));
                }
                cs.close();
                orders.add(order);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }

    /**
     * Rows with state below 6, deliv equal to 1 and derer equal to num; with no ORDER BY, the list
     * order is whatever SQLite returns.
     */
    public static ArrayList<OpenOrder> getFromBaseDeliver(String num,Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where state < ? and deliv = ? and derer = ? ", new String[]{String.valueOf(6), String.valueOf(1), num});
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }
    /**
     * Rows with state below 6 whose stol equals the given text, e.g. table "3" for stol 3,
     * unsorted like getFromBaseDeliver.
     */
    public static ArrayList<OpenOrder> getFromBaseTable(String table,Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where state < ? and stol = ? ", new String[]{String.valueOf(6), table});
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }




    /**
     * Every order whose sid equals the argument, in any state and unsorted. sid is concatenated
     * into the SQL rather than bound, so a null sid throws NullPointerException at toString before
     * any query runs.
     */
    public static ArrayList<OpenOrder> getAllBySmena(Integer sid, Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where sid = " + sid.toString(), null);
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }

    /**
     * Narrows getAllBySmena to state 6 and pay 2 and sorts by _id descending; sid must be non-null
     * for the same reason.
     */
    public static ArrayList<OpenOrder> getGoodBySmena(Integer sid, Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where sid = " + sid.toString() + " AND state = 6 AND pay = 2 order by _id desc", null);
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }

    /**
     * Returns orders with state 6 that at least one basket row with status 5 refers to through
     * basket column 10, keeping the highest-_id-first order of the first query. The database stays
     * open across both queries and is closed after the second.
     */
    public static ArrayList<OpenOrder> getBack(Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where state = 6 order by _id desc", null);
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();

        ArrayList<String> ordersN=new ArrayList<>();
        // Collects distinct order ids from basket; the contains check keeps each id once, so an
        // order referred to by three such basket rows is still added to the result only once.
        Cursor cc=db.rawQuery("select * from basket where status = ? ", new String[]{String.valueOf(5)});
        if(cc.moveToFirst()){
            do{
                if(!ordersN.contains(cc.getString(10)))
                    ordersN.add(cc.getString(10));
            }while(cc.moveToNext());
        }
        cc.close();
        db.close();

        ArrayList<OpenOrder> o=new ArrayList<>();
        // Matching is by string equality, so an id must be stored identically in both tables: "12"
        // does not match "012". An order row with null in column 1 would throw here when
        // getOrder_id() is dereferenced.
        for(OpenOrder w : orders) {
            for (String s : ordersN){
                if(w.getOrder_id().equals(s))o.add(w);
            }
        }

        return o;
    }
    /**
     * Orders with state 7, highest _id first; unlike getBack, there is no basket check.
     */
    public static ArrayList<OpenOrder> getReturn(Context context){
        DatabaseHelper databaseHelper=new DatabaseHelper(context);
        ArrayList<OpenOrder> orders=new ArrayList<>();
        SQLiteDatabase db=databaseHelper.getReadableDatabase();
        Cursor c=db.rawQuery("select * from orders where state = 7 order by _id desc", null);
        if(c.moveToFirst()){
            do{
                OpenOrder order=new OpenOrder();
                order.setOrder_id(c.getString(1));
                order.setDate_open(c.getString(6));
                order.setDate_dead(c.getString(7));
                order.setStatus(c.getInt(10));
                order.setInet(c.getInt(2));
                order.setStol(c.getInt(12));
                order.setDeliverer(c.getInt(20));
                order.setSumma(c.getInt(9));

                Cursor cs=db.rawQuery("select * from klient where _id =?", new String[]{String.valueOf(c.getInt(4))});
                if(cs.moveToFirst()){
                    if(c.getInt(0)>1) order.setKlient(cs.getString(1)+"/"+cs.getString(2));
                }
                cs.close();
                orders.add(order);
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return orders;
    }
}
