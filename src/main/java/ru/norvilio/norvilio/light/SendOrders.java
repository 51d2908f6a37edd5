/*
 * Gathers one date's sales data from the local database into a single payload. getByDate fills the
 * code token, the orders for the date and every basket row of those orders. It then adds the
 * date's Kassa, Klient, Personal, Chut and Mark records, plus the open date and cashier of the
 * shift whose number the Numerator row holds. Each list comes from its own class's query; this
 * class only calls those queries and joins the results.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import java.util.ArrayList;

public class SendOrders {
    private CodeSend code;
    private java.util.ArrayList<OrderToServer> orders;
    private ArrayList<Kassa> kassas;
    private ArrayList<Klient> klients;
    private Smena smenas;
    private ArrayList<Personal> personals;
    private java.util.ArrayList<BasketToServer> products;
    private ArrayList<Chut> chut;
    private java.util.ArrayList<Mark> marks;

    public java.util.ArrayList<OrderToServer> getOrders() {
        return orders;
    }

    public void setOrders(java.util.ArrayList<OrderToServer> orders) {
        this.orders = orders;
    }

    public ArrayList<Kassa> getKassas() {
        return kassas;
    }

    public void setKassas(ArrayList<Kassa> kassas) {
        this.kassas = kassas;
    }

    public ArrayList<Klient> getKlients() {
        return klients;
    }

    public void setKlients(ArrayList<Klient> klients) {
        this.klients = klients;
    }

    public CodeSend getCode() {
        return code;
    }

    public void setCode(CodeSend code) {
        this.code = code;
    }

    public Smena getSmenas() {
        return smenas;
    }

    public void setSmenas(Smena smenas) {
        this.smenas = smenas;
    }

    public ArrayList<Personal> getPersonals() {
        return personals;
    }

    public void setPersonals(ArrayList<Personal> personals) {
        this.personals = personals;
    }

    public java.util.ArrayList<BasketToServer> getProducts() {
        return products;
    }

    public void setProducts(java.util.ArrayList<BasketToServer> products) {
        this.products = products;
    }

    public ArrayList<Chut> getChut() {
        return chut;
    }

    public void setChut(ArrayList<Chut> chut) {
        this.chut = chut;
    }

    /**
     * The same date string is passed unchanged to every date query, so it must suit all of them.
     */
    public static SendOrders getByDate(String date, Context context){
        SendOrders sendOrders = new SendOrders();
        sendOrders.code = CodeSend.getToken(context);
        ArrayList<OrderToServer> ordersl = OrderToServer.getFromBaseByDate(date,context);
        sendOrders.orders = ordersl;
        // Starts as an empty list so basket rows from all orders are appended into one flat list.
        // An order whose basket query returns null adds nothing.
        sendOrders.products = new ArrayList<>();
        for (OrderToServer order:ordersl){
            // Basket rows are looked up per order by its getOrder() value, so N orders mean N
            // separate queries.
            ArrayList<BasketToServer> products = BasketToServer.getFromBaseList(order.getOrder(),context);
            if (products != null) {
                if (sendOrders.products == null) {
                    sendOrders.products = products;
                } else {
                    sendOrders.products.addAll(products);
                }
            }
        }
        sendOrders.kassas = Kassa.getFromBaseByDate(date, context);
        sendOrders.klients = Klient.getFromBaseListByDate(context,date);
        sendOrders.personals = Personal.getFromBaseListPersonalByDate(context,date);
        // The payload keeps this fresh Smena. The local variable is then reassigned to the stored
        // shift, and only that shift's open date and cashier id are copied across, so its other
        // stored fields are not sent.
        Smena smena = new Smena();
        sendOrders.smenas = smena;
        // The Numerator row supplies the shift number used to load the stored shift.
        Numerator smenan = new Numerator();
        smenan = smenan.getFromBase(context);
        smena = smena.getFromBase(smenan.getSmena(), context);
        sendOrders.smenas.setOpenDate(smena.getOpenDate());
        sendOrders.smenas.setIdKassir(smena.getIdKassir());
        sendOrders.chut = Chut.getFromBaseByDate(date,context);
        sendOrders.marks = Mark.getFromBaseListByDate(context,date);
        return sendOrders;
    }
}
