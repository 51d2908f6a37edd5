/*
 * Builds menu views from the local items table, where categories are rows with isgroup 1 and other
 * rows are tied to a category by a pid equal to that category's column 1 value. getListMenuName
 * and getFullList list the categories by posit. getFullList then queries each category's rows and
 * attaches them with only id, name and unit. getProductListByCategory returns the fully populated
 * non-group rows of one category. shortName trims display text, and the exposed fields carry their
 * JSON names for Gson.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CafeMenu {

    @Expose
    @SerializedName("category")
    private String category;
    /**
     * getCategoryId unboxes this to int, so it must be set before that call.
     */
    @Expose
    @SerializedName("category_id")
    private Integer categoryId;
    @Expose
    @SerializedName("parent")
    private Integer parent;
    @Expose
    @SerializedName("pos")
    private Integer pos;
    @Expose
    @SerializedName("photo")
    private String photo;
    @Expose

    @SerializedName("nalog")
    private String nalog;


    @Expose
    @SerializedName("products")
    private ArrayList<Item> products = null;
    /**
     * No method in this class sets it; it is filled only through setNumObjects.
     */
    private Integer numObjects;


    public String getCategory() {
        return category;
    }


    public void setCategory(String category) {
        this.category = category;
    }


    public int getCategoryId() {
        return categoryId;
    }


    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public Integer getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }


    public ArrayList<Item> getProducts() {
        return products;
    }


    public void setProducts(ArrayList<Item> products) {
        this.products = products;
    }

    public Integer getNumObjects() {
        return numObjects;
    }

    public void setNumObjects(int numObjects) {
        this.numObjects = numObjects;
    }

    public String getNalog() {
        return nalog;
    }

    /**
     * Runs one query for the categories, then one more per category. Child rows are not filtered
     * by isgroup, so a subcategory appears among its parent's products next to ordinary items.
     * These children are ordered by name, not by posit.
     */
    public static ArrayList<CafeMenu> getFullList(Context context, Integer cId){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cCat = db.rawQuery("select * from items where isgroup= 1  order by posit asc ",
                null);
        ArrayList< CafeMenu > compl = new ArrayList<CafeMenu>();
        if (cCat.moveToFirst()) {
            do {
                CafeMenu item = new CafeMenu();
                item.setCategoryId(cCat.getInt(1));
                item.setPos(cCat.getInt(4));
                item.setCategory(cCat.getString(5));
                compl.add(item);
            }  while (cCat.moveToNext());
        }
        cCat.close();
        for(CafeMenu item : compl){
            Cursor cProd= db.rawQuery("select * from items where pid=? order by name", new String[]{String.valueOf(item.getCategoryId())});
            ArrayList< Item > products = new ArrayList<Item>();
            if (cProd.moveToFirst()) {
                do {
                    Item product = new Item();
                    product.setId(cProd.getInt(1));
                    product.setName(cProd.getString(5));
                    product.setUnit(cProd.getString(10));
                    products.add(product);
                }  while (cProd.moveToNext());
            }
            cProd.close();
            item.products = products;
        }
        return compl;
    }

    /**
     * Truncates to l-1 characters, not l, when name is longer than l: shortName("Espresso", 5)
     * gives "Espr". A name of length l or less comes back unchanged. name must be non-null, and l
     * must be at least 1 whenever truncation happens, or substring throws.
     */
    public static String shortName(String name, int l){
        String res = name;
        if(name.length()>l){
            res = name.substring(0, l-1);
        }
        return  res;
    }

    /**
     * Uses the same category query as getFullList, but also reads parent and photo and attaches no
     * products. getProducts therefore stays null for these entries.
     */
    public static ArrayList<CafeMenu> getListMenuName(Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cCat = db.rawQuery("select * from items where isgroup=?  order by posit asc ",
                new String[]{String.valueOf(1)});
        ArrayList< CafeMenu > compl = new ArrayList<CafeMenu>();
        if (cCat.moveToFirst()) {
            do {
                CafeMenu item = new CafeMenu();
                item.setCategoryId(cCat.getInt(1));
                item.setParent(cCat.getInt(2));
                item.setPos(cCat.getInt(4));
                item.setCategory(cCat.getString(5));
                item.setPhoto(cCat.getString(6));
                compl.add(item);
            }  while (cCat.moveToNext());
        }
        cCat.close();
        db.close();
        return  compl;
    }

    /**
     * Returns the category's rows in posit order, or an empty list when none match. pid is bound
     * as text through String.valueOf.
     */
    public static ArrayList< Item > getProductListByCategory(Integer pid, Context context){
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cProd = db.rawQuery("select * from items where pid=?  order by posit asc ",
                new String[]{String.valueOf(pid)});
        ArrayList< Item> products = new ArrayList<Item>();
        if (cProd.moveToFirst()) {
            do {
                // Rows whose column 3 is nonzero are skipped, so only rows with 0 there become
                // Items; column 15 is never read.
                if(cProd.getInt(3) == 0) {
                    Item item = new Item();
                    item.setId(cProd.getInt(1));
                    item.setParent(cProd.getInt(2));
                    item.setPos(cProd.getInt(4));
                    item.setName(cProd.getString(5));
                    item.setPhoto(cProd.getString(6));
                    item.setSale(cProd.getString(7));
                    item.setTime(cProd.getInt(8));
                    item.setSklad(cProd.getString(9));
                    item.setUnit(cProd.getString(10));
                    item.setNds(cProd.getInt(11));
                    item.setPrasch(cProd.getInt(12));
                    item.setSrasch(cProd.getInt(13));
                    item.setMake(cProd.getString(14));
                    item.setCol_wroff(cProd.getInt(16));
                    item.setCol_inventar(cProd.getInt(17));
                    products.add(item);
                }
            }  while (cProd.moveToNext());
        }
        cProd.close();
        db.close();
        return  products;
    }



}
