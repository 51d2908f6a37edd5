/*
 * Holds one product's counts as read by Gson from the JSON keys idprod, opencol and incol, and
 * writes them into the matching SmenaProduct record.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductLoad {
    @SerializedName("idprod")
    @Expose
    private Integer idprod;
    @SerializedName("opencol")
    @Expose
    private Integer openCol;
    @SerializedName("incol")
    @Expose
    private Integer inCol;

    public Integer getIdprod() {
        return idprod;
    }

    public void setIdprod(Integer idprod) {
        this.idprod = idprod;
    }

    public Integer getOpenCol() {
        return openCol;
    }

    public void setOpenCol(Integer openCol) {
        this.openCol = openCol;
    }

    public Integer getInCol() {
        return inCol;
    }

    public void setInCol(Integer inCol) {
        this.inCol = inCol;
    }

    /**
     * Loads the SmenaProduct for id_smena and idprod, overwrites only the two counts, and saves
     * it; its other fields keep whatever getFromBase returned.
     */
    public void saveToBase(Context context, Integer id_smena) {
        SmenaProduct smProd = new SmenaProduct();
        smProd = smProd.getFromBase(id_smena,this.idprod, context);
        smProd.setOpenCol(this.openCol);
        smProd.setInCol(this.inCol);
        smProd.saveToBase(context);
    }
}
