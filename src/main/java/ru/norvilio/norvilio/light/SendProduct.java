package ru.norvilio.norvilio.light;

import android.content.Context;

public class SendProduct {
    private CodeSend code;
    private Integer productid;
    private Integer priceid;
    private String nameproduct;
    private String nameoption;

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
     * Ids start at 0 and names at empty strings instead of null, so every field has a value even
     * when the caller sets none.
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
}
