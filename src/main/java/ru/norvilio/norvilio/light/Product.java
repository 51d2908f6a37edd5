/*
 * Holds what is read from one scanned marking code. The id is fixed at construction, and the code
 * fields are set one by one afterwards.
 */
package ru.norvilio.norvilio.light;

/**
 * The product a marking-code scan in the category list is about (KatalogListFragment.aboutProduct):
 * its item id, 0 while it is not known, and the GTIN, counter and marking flag read from the code.
 */
public class Product {

    private int id;
    private String gtin;
    private String schetchik;
    private String isMarka;

    public Product(int id) {
        this.id = id;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public void setSchetchik(String schetchik) {
        this.schetchik = schetchik;
    }

    public void setIsMarka(String isMarka) {
        this.isMarka = isMarka;
    }
}
