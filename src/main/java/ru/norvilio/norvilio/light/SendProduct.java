/*
 * Carries product data in two shapes. getForSend builds a request with zero ids and empty names.
 * getSendProduct holds an option id, price, basket flag, product id and picture, which saveToBase
 * then applies to the local option and items tables. Every instance gets the code token when it is
 * created.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class SendProduct {
    private CodeSend code;
    private Integer productid;
    private Integer priceid;
    private String nameproduct;
    private String nameoption;
    private String option;
    private String price;
    private Integer basket;
    private String prodid;
    private String picture;

    public CodeSend getCode() {
        return code;
    }

    public void setCode(CodeSend code) {
        this.code = code;
    }

    public Integer getProductid() {
        return productid;
    }

    public void setProductid(Integer productid) {
        this.productid = productid;
    }

    public Integer getPriceid() {
        return priceid;
    }

    public void setPriceid(Integer priceid) {
        this.priceid = priceid;
    }

    public String getNameproduct() {
        return nameproduct;
    }

    public void setNameproduct(String nameproduct) {
        this.nameproduct = nameproduct;
    }

    public String getNameoption() {
        return nameoption;
    }

    public void setNameoption(String nameoption) {
        this.nameoption = nameoption;
    }

    /**
     * Only the code, ids and names are filled here; option, price, basket, prodid and picture stay
     * null.
     */
    public static SendProduct getForSend(Context context){
        SendProduct sendProduct = new SendProduct();
        sendProduct.code = CodeSend.getToken(context);
        sendProduct.productid = 0;
        sendProduct.priceid = 0;
        sendProduct.nameproduct = "";
        sendProduct.nameoption = "";
        return sendProduct;
    }

    public String getOption() {
        return option;
    }

    public String getPrice() {
        return price;
    }

    public String getProdid() {
        return prodid;
    }

    /**
     * The product as the server has it after an edit: option id, price, basket flag, product id
     * and picture.
     */
    public static SendProduct getSendProduct(String option, String price, int basket, String prodid,
                                             String picture, Context context){
        SendProduct sendProduct = new SendProduct();
        sendProduct.code = CodeSend.getToken(context);
        sendProduct.option = option;
        sendProduct.price = price;
        // basket is boxed from an int argument, so it is never null on this path.
        sendProduct.basket = basket;
        sendProduct.prodid = prodid;
        sendProduct.picture = picture;
        return sendProduct;
    }

    /**
     * Writes the server's price into the local option and its picture into the local product.
     * Rows that do not exist locally are left to the next download.
     */
    public void saveToBase(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // One ContentValues is reused for both updates, and the database is opened and closed on
        // every call.
        ContentValues cv = new ContentValues();
        cv.put("price", price);
        // The row filter is bound to the option string, and the items filter below is bound to
        // prodid. A null in either makes the bind argument null, which SQLiteDatabase rejects.
        db.update("option", cv, "optid = ?", new String[]{option});
        // Clearing is required; without it the items update would also try to write the price
        // column.
        cv.clear();
        cv.put("photo", picture);
        db.update("items", cv, "siteid = ?", new String[]{prodid});
        db.close();
    }
}
