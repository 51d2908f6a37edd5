/*
 * Models one order line of the basket table and moves it between memory and SQLite. Rows are read
 * purely by column position: 0 is _id, 1 pid, 17 the bind column holding bindex, 24 the weighed
 * flag, and so on up to 27 reqtime. The table layout and both row readers must therefore change
 * together. All lines of one order share an ordid, and a single line is found by ordid plus bind.
 * setBasketSumma and getSummaDiscont derive money totals from price, discont and amount, scaled by
 * 10 and divided by portion when the option text marks the line as weighed.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Basket implements Comparable<Basket> {

    @SerializedName("pid")
    @Expose
    private Integer pid;
    private String name;
    @Expose
    @SerializedName("optionId")
    private Integer optionId;
    private String option;
    private Integer portion;
    private String unit;
    private Integer price;
    @Expose
    @SerializedName("amount")
    private Integer amount;
    private Integer timeCook;
    private String ordid;
    private Integer sklad;
    private Integer nds;
    private Integer prasch;
    private Integer srasch;
    private String gtin;
    private String serial;
    private Integer bindex;
    private Integer blindex;
    private String waiter;
    private Integer status;
    private String make;
    private Action action;
    /**
     * Filled by setBasketSumma or loaded from column 22.
     */
    private Long summa;
    private Integer discont;
    /**
     * Set by setBasketSumma, or on load from column 24, where only the value 1 means true.
     */
    private Boolean ves;
    private String mark;
    private String reqid;
    private String reqtime;

    public Basket() {
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOptionId() {
        return optionId;
    }

    public void setOptionId(Integer optionId) {
        this.optionId = optionId;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public Integer getPortion() {
        return portion;
    }

    public void setPortion(Integer portion) {
        this.portion = portion;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Integer getTimeCook() {
        return timeCook;
    }

    public void setTimeCook(Integer timeCook) {
        this.timeCook = timeCook;
    }

    public String getOrdid() {
        return ordid;
    }

    public void setOrdid(String ordid) {
        this.ordid = ordid;
    }

    public Integer getSklad() {
        return sklad;
    }

    public void setSklad(Integer sklad) {
        this.sklad = sklad;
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

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Integer getBindex() {
        return bindex;
    }

    public void setBindex(Integer bindex) {
        this.bindex = bindex;
    }

    public Integer getBlindex() {
        return blindex;
    }

    public void setBlindex(Integer blindex) {
        this.blindex = blindex;
    }

    public String getWaiter() {
        return waiter;
    }

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public Long getSumma() {
        return summa;
    }

    public void setSumma(Long summa) {
        this.summa = summa;
    }

    public Integer getDiscont() {
        return discont;
    }

    public void setDiscont(Integer discont) {
        this.discont = discont;
    }

    public Boolean getVes() {
        return ves;
    }

    public void setVes(Boolean ves) {
        this.ves = ves;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    @Override
    public int compareTo(Basket o) {
        // Orders lines by blindex, so sorting a list of baskets arranges them by that index. A
        // null blindex on either side throws NullPointerException when it is unboxed.
        if (this.blindex > o.blindex) return 1;
        else if (this.blindex < o.blindex) return -1;
        else return 0;
    }

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public String getReqtime() {
        return reqtime;
    }

    public void setReqtime(String reqtime) {
        this.reqtime = reqtime;
    }

    /**
     * Returns every line whose ordid text equals parentId, each as a new Basket, or an empty list
     * when none match. A null parentId throws NullPointerException at toString.
     */
    public static ArrayList<Basket> getFromBaseList(Integer parentId, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        ArrayList<Basket> basketList = new ArrayList<>();
        Cursor cursor = database.rawQuery("select * from basket where ordid = ? ", new String[]{parentId.toString()});
        if (cursor.moveToFirst()) {
            do {
                Basket dish = new Basket();
                dish.setPid(cursor.getInt(1));
                dish.setName(cursor.getString(2));
                dish.setOptionId(cursor.getInt(3));
                dish.setOption(cursor.getString(4));
                dish.setPortion(cursor.getInt(5));
                dish.setUnit(cursor.getString(6));
                dish.setPrice(cursor.getInt(7));
                dish.setAmount(cursor.getInt(8));
                dish.setTimeCook(cursor.getInt(9));
                dish.setOrdid(cursor.getString(10));
                dish.setSklad(cursor.getInt(11));
                dish.setNds(cursor.getInt(12));
                dish.setPrasch(cursor.getInt(13));
                dish.setSrasch(cursor.getInt(14));
                dish.setGtin(cursor.getString(15));
                dish.setSerial(cursor.getString(16));
                dish.setBindex(cursor.getInt(17));
                dish.setBlindex(cursor.getInt(18));
                dish.setWaiter(cursor.getString(19));
                dish.setStatus(cursor.getInt(20));
                dish.setMake(cursor.getString(21));
                dish.setSumma(cursor.getLong(22));
                dish.setDiscont(cursor.getInt(23));
                // Only exactly 1 marks the line as weighed; any other stored value gives false.
                if (cursor.getInt(24) == 1) dish.setVes(true);
                else dish.setVes(false);
                dish.setMark(cursor.getString(25));
                dish.setReqid(cursor.getString(26));
                dish.setReqtime(cursor.getString(27));

                basketList.add(dish);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return basketList;
    }

    /**
     * Runs the given query on the basket table and fills this object from the first row it
     * returns, with the columns mapped as in getFromBaseList. Returns null when there is no row.
     */
    public Basket getFromBaseBySql(String sql, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Basket out = null;
        // The query runs exactly as given, with no bound arguments, so any values must already be
        // written into the text.
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            setPid(cursor.getInt(1));
            setName(cursor.getString(2));
            setOptionId(cursor.getInt(3));
            setOption(cursor.getString(4));
            setPortion(cursor.getInt(5));
            setUnit(cursor.getString(6));
            setPrice(cursor.getInt(7));
            setAmount(cursor.getInt(8));
            setTimeCook(cursor.getInt(9));
            setOrdid(cursor.getString(10));
            setSklad(cursor.getInt(11));
            setNds(cursor.getInt(12));
            setPrasch(cursor.getInt(13));
            setSrasch(cursor.getInt(14));
            setGtin(cursor.getString(15));
            setSerial(cursor.getString(16));
            setBindex(cursor.getInt(17));
            setBlindex(cursor.getInt(18));
            setWaiter(cursor.getString(19));
            setStatus(cursor.getInt(20));
            setMake(cursor.getString(21));
            setSumma(cursor.getLong(22));
            setDiscont(cursor.getInt(23));
            setVes(cursor.getInt(24) == 1);
            setMark(cursor.getString(25));
            setReqid(cursor.getString(26));
            setReqtime(cursor.getString(27));
            out = this;
        }
        cursor.close();
        database.close();
        return out;
    }

    //удаление позиции заказа по ordid и bind
    public void deleteFromDatabase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from basket where ordid = ? and bind = ?",
                new String[]{this.ordid, String.valueOf(this.bindex)});
        if (cursor.moveToFirst()) {
            database.delete("basket", "_id = ?", new String[]{String.valueOf(cursor.getInt(0))});
        }
        cursor.close();
        database.close();
    }

    //удаление всех позиций заказа
    public static void clearBaseByOrder(String ordid, Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from basket where ordid= ?", new String[]{ordid});
        if (cursor.moveToFirst()) {
            do {
                int idFind = cursor.getInt(0);
                String sid = String.valueOf(idFind);
                database.delete("basket", "_id = ?", new String[]{sid});
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
    }

    //сохранение статуса блюда(шт) в таблицу по ordid и bind
    public void saveBasketStatus(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // обновляем по _id
        ContentValues cv = new ContentValues();
        cv.put("status", this.status);
        Cursor cursor = database.rawQuery("select * from basket where ordid = ? and bind = ?",
                new String[]{this.ordid, this.bindex.toString()});
        if (cursor.moveToFirst()) {
            int idFirst = cursor.getInt(0);
            database.update("basket", cv, "_id = ? ", new String[]{String.valueOf(idFirst)});
        }
        cursor.close();
        database.close();
    }

    public void setBasketSumma() {
        // Casting price to long before multiplying keeps the whole product in long arithmetic. For
        // example, price 150 and amount 2 give 3000.
        Long sNow = (long) price * amount * 10L;
        ves = false;
        summa = sNow;
        // option must be non-null. For a weighed line the product is divided by portion and
        // rounded: price 500, amount 300 and portion 1000 give 1,500,000 / 1000 = 1500. ves is
        // reset to false first, so it is true only when this branch runs.
        if (option.contains("весовой")) {
            summa = Math.round((double) sNow / portion);
            ves = true;
        }
    }

    public Long getSummaDiscont() {
        // Long arithmetic as in setBasketSumma, but the weighed division below truncates instead
        // of rounding: discont 7, amount 95 and portion 1000 give 6650 / 1000 = 6. A portion of 0
        // on a weighed line throws ArithmeticException.
        Long discontSumma = (long) discont * amount * 10L;
        if (option.contains("весовой"))
            discontSumma = discontSumma / portion;
        return discontSumma;
    }
}
