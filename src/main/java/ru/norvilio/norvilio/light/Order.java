/*
 * Holds one order, maps it to and from JSON through Gson annotations, and stores it in three
 * SQLite tables: orders for the header, basket for its items and chut for its chut rows.
 * saveToBase recomputes item discounts, upserts the header by order number, then deletes the
 * basket rows stored under that number and inserts the current items. getFromBase reads all three
 * tables back, runs checkOrderStatus, and saves again if the derived state differs. setStatusOrder
 * works the other way: it pushes a new order state down onto item statuses before saving. Static
 * helpers list, count and delete orders by shift, date or deliverer.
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
 * Instances are filled either by Gson or by the loaders below. The loaders fill different parts:
 * products stays null for orders from deliveryList, and chut stays empty for those from
 * getFromBaseByDate, so methods that walk products need an order loaded with its items.
 */
public class Order {
    /**
     * Order number, the key used to find the orders row (ordnum column) and the basket and chut
     * rows (ordid column).
     */
    @Expose
    @SerializedName("order")
    private String order;
    @Expose
    @SerializedName("inet")
    private Integer inet;
    @Expose
    @SerializedName("smena")
    private Integer smena;
    @Expose
    @SerializedName("klient")
    private Integer klient;
    @Expose
    @SerializedName("skidka")
    private Integer skidka;
    @Expose
    @SerializedName("date")
    private String date;
    @Expose
    @SerializedName("dead")
    private String dead;
    @Expose
    @SerializedName("dend")
    private String dend;
    @Expose
    @SerializedName("summa")
    private Integer summa;
    @Expose
    @SerializedName("state")
    private Integer state;
    @Expose
    @SerializedName("time")
    private Integer time;
    @Expose
    @SerializedName("table")
    private Integer table;
    @Expose
    @SerializedName("gosti")
    private Integer gosti;
    @Expose
    @SerializedName("waiter")
    private Integer waiter;
    @Expose
    @SerializedName("pay")
    private Integer pay;
    @Expose
    @SerializedName("deliver")
    private Integer deliver;
    @Expose
    @SerializedName("sumDelivery")
    private Integer sumDelivery;
    @Expose
    @SerializedName("sumService")
    private Integer sumService;
    @Expose
    @SerializedName("sumTimer")
    private Integer sumTimer;
    @Expose
    @SerializedName("deliverer")
    private Integer deliverer;
    @Expose
    @SerializedName("sumSkidka")
    private Integer sumSkidka;
    private String nalog;

    /**
     * Must be non-null before saveToBase, checkOrderStatus, getNeedCook, setStatusOrder,
     * calcDiscont or the sum methods are called, since each of them iterates it or reads its size
     * directly.
     */
    @Expose
    @SerializedName("products")
    private ArrayList<Basket> products = null;
    /**
     * Filled only by getFromBase from the chut table; saveToBase does not write it back.
     */
    private ArrayList<Chut> chut = null;

    /**
     * saveToBase unboxes this, so it must be set before saving: getFromBase sets it to false and
     * setStatusOrder to true. When true, the save stamps dend with the current time.
     */
    private Boolean isChanged;
    private Boolean needCook;
    private Boolean isFiscal;

    // The value of the chosen discount (Skidka col), and the SBP payment: the bank QR and its
    // status. They live only in this object; the orders table has no columns for them.
    private Integer nominal;
    private String statusSbp;
    private String statusBank;
    private String qrData;
    private String qrCode;
    private String qrId;
    private String start;
    private long timerStart;
    private int qrTime;
    private Long payBank;
    private String orderBank;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Integer getInet() {
        return inet;
    }

    public void setInet(Integer inet) {
        this.inet = inet;
    }

    public Integer getSmena() {
        return smena;
    }

    public void setSmena(Integer smena) {
        this.smena = smena;
    }

    public Integer getKlient() {
        return klient;
    }

    public void setKlient(Integer klient) {
        this.klient = klient;
    }

    public Integer getSkidka() {
        return skidka;
    }

    public void setSkidka(Integer skidka) {
        this.skidka = skidka;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDead() {
        return dead;
    }

    public void setDead(String dead) {
        this.dead = dead;
    }

    public String getDend() {
        return dend;
    }

    public void setDend(String dend) {
        this.dend = dend;
    }

    public Integer getSumma() {
        return summa;
    }

    public void setSumma(Integer summa) {
        this.summa = summa;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public ArrayList<Basket> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<Basket> products) {
        this.products = products;
    }

    public ArrayList<Chut> getChut() {
        return chut;
    }

    public void setChut(ArrayList<Chut> chut) {
        this.chut = chut;
    }

    public Integer getTable() {
        return table;
    }

    public void setTable(Integer table) {
        this.table = table;
    }

    public Integer getGosti() {
        return gosti;
    }

    public void setGosti(Integer gosti) {
        this.gosti = gosti;
    }

    public Integer getWaiter() {
        return waiter;
    }

    public void setWaiter(Integer waiter) {
        this.waiter = waiter;
    }

    public Integer getPay() {
        return pay;
    }

    public void setPay(Integer pay) {
        this.pay = pay;
    }

    public Integer getDeliver() {
        return deliver;
    }

    public void setDeliver(Integer deliver) {
        this.deliver = deliver;
    }

    public Integer getSumDelivery() {
        return sumDelivery;
    }

    public void setSumDelivery(Integer sumDelivery) {
        this.sumDelivery = sumDelivery;
    }

    public Integer getSumService() {
        return sumService;
    }

    public void setSumService(Integer sumService) {
        this.sumService = sumService;
    }

    public Integer getSumTimer() {
        return sumTimer;
    }

    public void setSumTimer(Integer sumTimer) {
        this.sumTimer = sumTimer;
    }

    public Integer getDeliverer() {
        return deliverer;
    }

    public void setDeliverer(Integer deliverer) {
        this.deliverer = deliverer;
    }

    public Integer getSumSkidka() {
        return sumSkidka;
    }

    public void setSumSkidka(Integer sumSkidka) {
        this.sumSkidka = sumSkidka;
    }

    public void setNeedCook(Boolean needCook) { this.needCook = needCook; }

    /**
     * Recomputes needCook on each call, overwriting any value given to setNeedCook. It is true
     * only while state is below 3 and some item has status 0 with a positive cook time. Example:
     * state 2 with items (status 0, time 5) and (status 1, time 0) gives true; state 3 gives false
     * whatever the items are.
     */
    public Boolean getNeedCook() {
        this.needCook = false;
        if (state < 3) {
            for (Basket basket: this.products) {
                if (basket.getStatus() == 0) {
                    if (basket.getTimeCook() > 0) {
                        this.needCook = true;
                    }
                }
            }
        }
        return needCook;
    }

    /**
     * Looks up the Kassa record for this order through getFromBaseByCheck, with check type 1, or
     * type 4 when state is 7. It reports true when that record has an frtime value. The result is
     * only returned; the isFiscal field is not written here.
     */
    public Boolean getIsFiscal(Context context) {
        Integer check = 1;
        if (state == 7) {
            check = 4;
        }
        Boolean isFiscal = false;
        Kassa kassa = new Kassa();
        kassa = kassa.getFromBaseByCheck(order,check, context);
        if (kassa.getFrtime() != null) {
            isFiscal = true;
        }

        return isFiscal;
    }

    public void setChanged(Boolean changed) {
        this.isChanged = changed;
    }

    public String getNalog() {
        return nalog;
    }

    public void setNalog(String nalog) {
        this.nalog = nalog;
    }

    public void setNominal(Integer nominal) {
        this.nominal = nominal;
    }

    public void setStatusSbp(String statusSbp) {
        this.statusSbp = statusSbp;
    }

    public void setStatusBank(String statusBank) {
        this.statusBank = statusBank;
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setQrId(String qrId) {
        this.qrId = qrId;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTimerStart(long timerStart) {
        this.timerStart = timerStart;
    }

    public void setQrTime(int qrTime) {
        this.qrTime = qrTime;
    }

    public void setPayBank(Long payBank) {
        this.payBank = payBank;
    }

    public void setOrderBank(String orderBank) {
        this.orderBank = orderBank;
    }

    public void saveToBase(Context context) {
        // Discounts are recalculated on every save of an order with items, so stored discont
        // values are replaced whenever sumSkidka is positive.
        if (this.products.size() > 0) {
            calcDiscont();
        }

        // Only saves marked as changes move dend; a plain save keeps the loaded value.
        if (isChanged) {
            this.dend = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("ordnum", order);
        contentValues.put("inet", inet);
        contentValues.put("sid", smena);
        contentValues.put("buyer", klient);
        contentValues.put("skidka", skidka);
        contentValues.put("date", date);
        contentValues.put("dead", dead);
        contentValues.put("dend", dend);
        contentValues.put("summa", summa);
        contentValues.put("state", state);
        contentValues.put("time", time);
        contentValues.put("stol", table);
        contentValues.put("gosti", gosti);
        contentValues.put("waiter", waiter);
        contentValues.put("pay", pay);
        contentValues.put("deliv", deliver);
        contentValues.put("sumdel", sumDelivery);
        contentValues.put("sumserv", sumService);
        contentValues.put("sumtimer", sumTimer);
        contentValues.put("derer", deliverer);
        contentValues.put("sumskid", sumSkidka);
        contentValues.put("nalog", nalog);
        // Upsert by order number: the first matching row is updated through its _id (column 0),
        // otherwise a new row is inserted. The same contentValues serve both paths.
        Cursor cursor = db.rawQuery("select * from orders where ordnum = ? ", new String[]{order});
        if (cursor.moveToFirst()) {
            db.update("orders", contentValues, "_id = " + String.valueOf(cursor.getInt(0)), null);
        } else {
            db.insert("orders", null, contentValues);
        }
        cursor.close();

        // Every basket row stored under this order number is deleted before the items are inserted
        // again, so an item removed from products loses its row on the next save.
        Cursor basketCursor = db.rawQuery("select * from basket where ordid = ? ", new String[]{order});
        if (basketCursor.moveToFirst()) {
            do {
                db.delete("basket", "_id = " + String.valueOf(basketCursor.getInt(0)), null);
            } while (basketCursor.moveToNext());
        }
        basketCursor.close();

        Basket basket;
        if (products != null && products.size() > 0) {
            for (int i=0; i<products.size(); i++) {
                basket = products.get(i);
                // Clearing drops the header values, so each insert carries only this item's
                // columns.
                contentValues.clear();
                contentValues.put("pid", basket.getPid());
                contentValues.put("pname", basket.getName());
                contentValues.put("opt", basket.getOption());
                contentValues.put("optid", basket.getOptionId());
                contentValues.put("port", basket.getPortion());
                contentValues.put("unit", basket.getUnit());
                contentValues.put("price", basket.getPrice());
                contentValues.put("col", basket.getAmount());
                contentValues.put("time", basket.getTimeCook());
                // ordid is taken from the item rather than from order. Only items whose ordid
                // equals the order number are reached by the delete above and by getFromBase.
                contentValues.put("ordid", basket.getOrdid());
                contentValues.put("sklad", basket.getSklad());
                contentValues.put("nds", basket.getNds());
                contentValues.put("prasch", basket.getPrasch());
                contentValues.put("srasch", basket.getSrasch());
                contentValues.put("gtin", basket.getGtin());
                contentValues.put("serial", basket.getSerial());
                contentValues.put("bind", basket.getBindex());
                contentValues.put("blind", basket.getBlindex());
                // Each item row gets the order's waiter as text, not the item's own waiter value,
                // so waiter must be non-null here.
                contentValues.put("waiter", this.waiter.toString());
                contentValues.put("status", basket.getStatus());
                contentValues.put("making", basket.getMake());
                contentValues.put("summa", basket.getSumma());
                contentValues.put("discont", basket.getDiscont());
                // The Boolean ves flag is stored as 1 or 0; the loaders read it back as true only
                // for 1.
                if (basket.getVes()) {
                    contentValues.put("ves", 1);
                } else {
                    contentValues.put("ves", 0);
                }
                contentValues.put("mark", basket.getMark());
                contentValues.put("reqid", basket.getReqid());
                contentValues.put("reqtime", basket.getReqtime());
                db.insert("basket", null, contentValues);
            }
        }
        db.close();
    }

    /**
     * Fills this object from the orders row with the given number, its basket rows and its chut
     * rows, reconciles state with the items, and returns this. When no orders row matches, header
     * fields keep their earlier values and products and chut become empty lists.
     */
    public Order getFromBase(String ordnum, Context context) {
        Chut chut;
        this.isChanged = false;
        ArrayList<Basket> list;
        ArrayList<Chut> listChut;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from orders where ordnum = ? ", new String[]{ordnum});

        if (cursor.moveToFirst()) {
            // Columns are read by position from select *, so these indices must follow the orders
            // table's column order, with _id at index 0; saveToBase writes by name and does not
            // depend on it.
            this.order = cursor.getString(1);
            this.inet = cursor.getInt(2);
            this.smena = cursor.getInt(3);
            this.klient = cursor.getInt(4);
            this.skidka = cursor.getInt(5);
            this.date = cursor.getString(6);
            this.dead = cursor.getString(7);
            this.dend = cursor.getString(8);
            this.summa = cursor.getInt(9);
            this.state = cursor.getInt(10);
            this.time = cursor.getInt(11);
            this.table = cursor.getInt(12);
            this.gosti = cursor.getInt(13);
            this.waiter = cursor.getInt(14);
            this.pay = cursor.getInt(15);
            this.deliver = cursor.getInt(16);
            this.sumDelivery = cursor.getInt(17);
            this.sumService = cursor.getInt(18);
            this.sumTimer = cursor.getInt(19);
            this.deliverer = cursor.getInt(20);
            this.sumSkidka = cursor.getInt(21);
            this.nalog = cursor.getString(22);
        }

        cursor.close();

        list = new ArrayList<>();
        cursor = db.rawQuery("select * from basket where ordid = ? ", new String[]{ordnum});
        if (cursor.moveToFirst()) {
            do {
                Basket basket = new Basket();
                // Positions follow the basket table's columns, where optid (index 3) precedes opt
                // (index 4). The same mapping is repeated in getFromBaseByDate and must change
                // with it.
                basket.setPid(cursor.getInt(1));
                basket.setName(cursor.getString(2));
                basket.setOptionId(cursor.getInt(3));
                basket.setOption(cursor.getString(4));
                basket.setPortion(cursor.getInt(5));
                basket.setUnit(cursor.getString(6));
                basket.setPrice(cursor.getInt(7));
                basket.setAmount(cursor.getInt(8));
                basket.setTimeCook(cursor.getInt(9));
                basket.setOrdid(cursor.getString(10));
                basket.setSklad(cursor.getInt(11));
                basket.setNds(cursor.getInt(12));
                basket.setPrasch(cursor.getInt(13));
                basket.setSrasch(cursor.getInt(14));
                basket.setGtin(cursor.getString(15));
                basket.setSerial(cursor.getString(16));
                basket.setBindex(cursor.getInt(17));
                basket.setBlindex(cursor.getInt(18));
                basket.setWaiter(cursor.getString(19));
                basket.setStatus(cursor.getInt(20));
                basket.setMake(cursor.getString(21));
                basket.setSumma(cursor.getLong(22));
                basket.setDiscont(cursor.getInt(23));
                if (cursor.getInt(24) == 1) {
                    basket.setVes(true);
                } else {
                    basket.setVes(false);
                }
                basket.setMark(cursor.getString(25));
                basket.setReqid(cursor.getString(26));
                basket.setReqtime(cursor.getString(27));
                list.add(basket);
            } while (cursor.moveToNext());
        }
        this.products = list;
        cursor.close();



        listChut = new ArrayList<>();
        cursor = db.rawQuery("select * from chut where ordid = ? ", new String[]{ordnum});
        if (cursor.moveToFirst()) {
            do {
                chut = new Chut();
                chut.setIndex(cursor.getInt(1));
                chut.setOrder(cursor.getString(2));
                chut.setName(cursor.getString(3));
                chut.setTip(cursor.getInt(4));
                chut.setText(cursor.getString(5));
                chut.setDate(cursor.getString(6));
                chut.setStatus(cursor.getInt(7));
                chut.setPay(cursor.getInt(8));
                chut.setDelivery(cursor.getInt(9));
                // Any positive value in column 10 counts as printed, not only 1.
                if (cursor.getInt(10) > 0) {
                    chut.setPrint(true);
                } else {
                    chut.setPrint(false);
                }
                listChut.add(chut);
            } while (cursor.moveToNext());
        }
        this.chut = listChut;
        cursor.close();
        db.close();

        // state as loaded, before the items' statuses are taken into account
        Integer state = this.state;
        // Skipped when no orders row was ever loaded into this object, since state is still null.
        // Otherwise checkOrderStatus may move state; if it did, the order is saved at once with
        // dend set to now.
        if (state != null) {
            checkOrderStatus();
            // This compares Integer objects. For the small state codes set here, autoboxing
            // returns cached instances, so equal values compare as the same object.
            if (state != this.state) {
                this.isChanged = true;
                saveToBase(context);
            }
        }

        return this;
    }

    /**
     * Loads every order whose dend sorts after date, with its items but with an empty chut list.
     * It does not run the state check that getFromBase does.
     */
    public static ArrayList<Order> getFromBaseByDate(String date, Context context) {
        Order order;
        ArrayList<Basket> list;
        ArrayList<Chut> listChut;
        ArrayList<Order> items = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // dend is compared as text. With the yyyy-MM-dd HH:mm:ss format written by saveToBase,
        // text order matches time order, so date should use the same format.
        Cursor cursor = db.rawQuery("select * from orders where dend > ?", new String[]{date});
        if (cursor.moveToFirst()) {
            do {
                order = new Order();
                order.order = cursor.getString(1);
                order.inet = cursor.getInt(2);
                order.smena = cursor.getInt(3);
                order.klient = cursor.getInt(4);
                order.skidka = cursor.getInt(5);
                order.date = cursor.getString(6);
                order.dead = cursor.getString(7);
                order.dend = cursor.getString(8);
                order.summa = cursor.getInt(9);
                order.state = cursor.getInt(10);
                order.time = cursor.getInt(11);
                order.table = cursor.getInt(12);
                order.gosti = cursor.getInt(13);
                order.waiter = cursor.getInt(14);
                order.pay = cursor.getInt(15);
                order.deliver = cursor.getInt(16);
                order.sumDelivery = cursor.getInt(17);
                order.sumService = cursor.getInt(18);
                order.sumTimer = cursor.getInt(19);
                order.deliverer = cursor.getInt(20);
                order.sumSkidka = cursor.getInt(21);
                order.nalog = cursor.getString(22);

                // One basket query runs per order row, while the orders cursor is still open on
                // the same connection.
                Cursor basketCursor = db.rawQuery("select * from basket where ordid=?", new String[]{order.getOrder()});
                list = new ArrayList<>();
                if (basketCursor.moveToFirst()) {
                    do {
                        Basket basket = new Basket();
                        basket.setPid(basketCursor.getInt(1));
                        basket.setName(basketCursor.getString(2));
                        basket.setOptionId(basketCursor.getInt(3));
                        basket.setOption(basketCursor.getString(4));
                        basket.setPortion(basketCursor.getInt(5));
                        basket.setUnit(basketCursor.getString(6));
                        basket.setPrice(basketCursor.getInt(7));
                        basket.setAmount(basketCursor.getInt(8));
                        basket.setTimeCook(basketCursor.getInt(9));
                        basket.setOrdid(basketCursor.getString(10));
                        basket.setSklad(basketCursor.getInt(11));
                        basket.setNds(basketCursor.getInt(12));
                        basket.setPrasch(basketCursor.getInt(13));
                        basket.setSrasch(basketCursor.getInt(14));
                        basket.setGtin(basketCursor.getString(15));
                        basket.setSerial(basketCursor.getString(16));
                        basket.setBindex(basketCursor.getInt(17));
                        basket.setBlindex(basketCursor.getInt(18));
                        basket.setWaiter(basketCursor.getString(19));
                        basket.setStatus(basketCursor.getInt(20));
                        basket.setMake(basketCursor.getString(21));
                        basket.setSumma(basketCursor.getLong(22));
                        basket.setDiscont(basketCursor.getInt(23));
                        if (basketCursor.getInt(24) == 1) {
                            basket.setVes(true);
                        } else {
                            basket.setVes(false);
                        }
                        basket.setMark(basketCursor.getString(25));
                        basket.setReqid(basketCursor.getString(26));
                        basket.setReqtime(basketCursor.getString(27));
                        list.add(basket);
                    } while (basketCursor.moveToNext());
                }
                order.setProducts(list);
                basketCursor.close();

                listChut = new ArrayList<>();
                order.setChut(listChut);

                items.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Deletes every order of shift smena. For each orders row it passes the order number to
     * Basket.clearBaseByOrder and Chut.clearBaseByOrder, then deletes that row by _id.
     */
    public static void deleteFromBaseBySmena(Integer smena, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // smena is turned into text with toString and placed in the SQL, so it must be non-null.
        Cursor cursor = db.rawQuery("select * from orders where sid = " + smena.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                String order = cursor.getString(1);
                Basket.clearBaseByOrder(order, context);
                Chut.clearBaseByOrder(order, context);
                db.delete("orders", "_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Returns header-only orders of shift smena assigned to deliverer user with state below 6.
     * Their products and chut stay null, so callers that need items must load each order with
     * getFromBase.
     */
    public static ArrayList<Order> deliveryList(Integer smena, Integer user, Context context) {
        ArrayList<Order> out = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from orders where sid = ? and derer = ? and state < ? ", new String[]{smena.toString(), user.toString(), String.valueOf(6)});
        if (cursor.moveToFirst()) {
            do {
                Order order = new Order();
                order.order = cursor.getString(1);
                order.inet = cursor.getInt(2);
                order.smena = cursor.getInt(3);
                order.klient = cursor.getInt(4);
                order.skidka = cursor.getInt(5);
                order.date = cursor.getString(6);
                order.dead = cursor.getString(7);
                order.dend = cursor.getString(8);
                order.summa = cursor.getInt(9);
                order.state = cursor.getInt(10);
                order.time = cursor.getInt(11);
                order.table = cursor.getInt(12);
                order.gosti = cursor.getInt(13);
                order.waiter = cursor.getInt(14);
                order.pay = cursor.getInt(15);
                order.deliver = cursor.getInt(16);
                order.sumDelivery = cursor.getInt(17);
                order.sumService = cursor.getInt(18);
                order.sumTimer = cursor.getInt(19);
                order.deliverer = cursor.getInt(20);
                order.sumSkidka = cursor.getInt(21);
                order.nalog = cursor.getString(22);
                out.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return  out;
    }

    /**
     * Deletes the orders rows whose number equals this order's, passing the number to
     * Basket.clearBaseByOrder and Chut.clearBaseByOrder for each one. Nothing happens when no row
     * matches.
     */
    public void deleteFromBase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from orders where ordnum = ?", new String[]{String.valueOf(this.order)});
        if (cursor.moveToFirst()) {
            do {
                Basket.clearBaseByOrder(this.order, context);
                Chut.clearBaseByOrder(this.order, context);
                db.delete("orders", " _id = ?", new String[]{String.valueOf(cursor.getInt(0))});
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Derives the order state from item statuses without saving; state, pay, deliver and products
     * must be non-null. Orders at state 7 or above are left unchanged. An empty product list
     * counts as every item being done, so both flags stay true.
     */
    public void checkOrderStatus() {
        Boolean needCook = true;
        Boolean needClose = true;

        // needCook: every item has status >= 2; needClose: every item has status >= 4
        for (Basket basket : products) {
            if (basket.getStatus() < 2) {
                needCook = false;
            }
            if (basket.getStatus() < 4) {
                needClose = false;
            }
        }

        // Example: state 3, pay 0, deliver 1, items at 4 and 5. needClose holds and the pay test
        // fails, but state 3 is above 2, so state becomes 5. With pay 100 and deliver 0 it becomes
        // 6 instead. From 6 with pay 0, this branch sets 5.
        if (needClose && state < 7) {
            if (pay > 0 && (deliver == 0 || deliver == 3)) {
                setState(6);
            } else if (state > 2)  {
                setState(5);
            }
        } else if (needCook && state < 7 && state > 2) {
            setState(4);
        }
    }

    /**
     * Sets state to status and raises item statuses to match, then saves with isChanged true, so
     * dend is stamped with the current time. For 3 and 4, only items with a positive cook time are
     * raised; for 5, 6 and 7, every item below the target is raised. Statuses are never lowered,
     * and any other status value changes only state.
     */
    public void setStatusOrder(Integer status, Context context) {

        setState(status);

        ArrayList<Basket> products = getProducts();
        if (status == 3) {
            for (Basket basket : products) {
                if (basket.getStatus() < 1 && basket.getTimeCook() > 0) {
                    basket.setStatus(1);
                }
            }
        } else if (status == 4) {
            for (Basket basket : products) {
                if (basket.getStatus() < 2 && basket.getTimeCook() > 0) {
                    basket.setStatus(2);
                }
            }
        } else if (status == 5) {
            for (Basket basket : products) {
                if (basket.getStatus() < 4) {
                    basket.setStatus(4);
                }
            }
        } else if (status == 6) {
            // dend is set here and set again by saveToBase, because isChanged is true for this
            // save.
            this.setDend(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            for (Basket basket : products) {
                if (basket.getStatus() < 4) {
                    basket.setStatus(4);
                }
            }
        } else if (status == 7) {
            for (Basket basket : products) {
                if (basket.getStatus() < 5) {
                    basket.setStatus(5);
                }
            }
        }

        setState(status);
        setProducts(products);
        setChanged(true);
        saveToBase(context);
    }

    /**
     * Counts orders of shift smena with the given state and inet by stepping through the matching
     * rows; it returns 0 when none match. smena must be non-null, since it is turned into text
     * with toString.
     */
    public static int getColOrders(Integer smena, Integer state, Integer inet, Context context) {
        int kol = 0;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from orders where sid = ? and state = ? and inet = ? ", new String[]{smena.toString(), String.valueOf(state), String.valueOf(inet)});
        if (cursor.moveToFirst()) {
            do {
                kol++;
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return kol;
    }

    /**
     * Adds each item's summa as a long; returns 0 for an empty list.
     */
    public Long getFullSumma() {
        Long sum = 0L;
        for (Basket basket: products) {
            sum += basket.getSumma();
        }
        return sum;
    }

    /**
     * Adds the stored discont values as they are, without multiplying by amount or portion.
     */
    public Long getFullDiscont() {
        Long sum = 0L;
        for (Basket basket: products) {
            sum += basket.getDiscont();
        }
        return sum;
    }

    /**
     * Spreads the order discount over eligible items in proportion to their sums and stores, for
     * each item, a discont value derived from its reduced sum. The last eligible item takes
     * whatever discount is still left, so the rounding from earlier items lands on it.
     */
    public void calcDiscont() {
        // sumSkidka is multiplied by 10 before being set against item sums, and it must be
        // non-null.
        Long skid = sumSkidka.longValue() * 10;
        Long full = 0L;
        Long l = 0L;
        Double d = 0.0;
        Basket basket;

        int index = 0;
        int size = products.size();

        ArrayList<Integer> els = new ArrayList<>();

        // items with a 29-character mark are left out of the discount
        if (skid > 0) {
            // Eligible indices are kept in els so the second pass touches only those items. When
            // skid is 0 or less, nothing is computed and stored discont values stay as they were.
            for (int i = 0; i < size; i++) {
                basket = products.get(i);
                if (basket.getMark().length() != 29) {
                    full += basket.getSumma();
                    els.add(i);
                }
            }
        }

        if ((skid > 0) && (els.size() > 0)) {

            // d is the share of each eligible sum that is kept after the discount. Example: sums
            // 600 and 400 with sumSkidka 10 give skid 100, full 1000 and d 0.9, so the first
            // item's reduced sum l is 540.
            d = (double) (full - skid) / full;
            for (int i = 0; i < els.size(); i++) {

                index = els.get(i);
                basket = products.get(index);
                l = Math.round(basket.getSumma() * d);

                // For the last eligible item, l is its sum minus the discount still left in skid,
                // not the ratio result.
                if (i == els.size()-1) {
                    l = basket.getSumma() - skid;
                }

                Integer discont = 0;
                if (basket.getVes()) {
                    // Weighed items are scaled by portion. Both branches divide by amount times
                    // 10, so amount must not be 0. Example: l 540, amount 3, not weighed gives
                    // discont = round(540 / 30) = 18.
                    discont = (int) Math.round(1. * l * basket.getPortion() / (basket.getAmount() * 10));
                } else {
                    discont = (int) Math.round(1. * l / (basket.getAmount() * 10));
                }

                basket.setDiscont(discont);
                products.set(els.get(i), basket);
                // Takes off the discount this item actually received, as Basket reports it through
                // getSummaDiscont. In the example, if that is 540 for the 600 item, skid drops to
                // 40 and the last item gets l = 400 - 40 = 360.
                skid = skid - (basket.getSumma() - basket.getSummaDiscont());

            }
        }
    }
}
