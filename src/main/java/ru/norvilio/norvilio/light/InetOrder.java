/*
 * Represents an order received as JSON and turns it into a local Order with its basket lines. The
 * Gson-annotated fields carry the incoming data, and products lists the requested items by pid,
 * option id and amount. saveToBase resolves the client by phone and the cashier from Numerator. It
 * saves the order header first, then adds one Basket line per product that has a known option and
 * saves the order again after each line.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InetOrder {

    @SerializedName("order")
    @Expose
    private String order;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("dead")
    @Expose
    private String dead;
    @SerializedName("dend")
    @Expose
    private String dend;
    @SerializedName("summa")
    @Expose
    private Integer summa;
    @SerializedName("state")
    @Expose
    private Integer state;
    @SerializedName("time")
    @Expose
    private Integer time;
    @SerializedName("pay")
    @Expose
    private Integer pay;
    @SerializedName("deliver")
    @Expose
    private Integer deliver;
    @SerializedName("smena")
    @Expose
    private Integer smena;
    @SerializedName("deliverer")
    @Expose
    private Integer deliverer;
    @SerializedName("products")
    @Expose
    private ArrayList<Basket> products = null;
    private ArrayList<Chut> chut = null;

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Integer getSmena() {
        return smena;
    }

    public void setSmena(Integer smena) {
        this.smena = smena;
    }

    public Integer getDeliverer() {
        return deliverer;
    }

    public void setDeliverer(Integer deliverer) {
        this.deliverer = deliverer;
    }

    /**
     * Builds and stores the Order; the field values are copied unchanged, while table, guests and
     * inet are fixed at 1 and the extra sums at 0.
     */
    public void saveToBase(Context context) {
        // Looks up the client by phone and creates one from phone and name if none is found; its
        // id and discount id go onto the order.
        Klient klient = new Klient().findOrCreateByPhone(phone, name, context);
        Numerator numerator = new Numerator().getFromBase(context);
        Order orderobj = new Order();
        orderobj.setOrder(order);
        orderobj.setSmena(smena);
        Integer i=1;
        orderobj.setInet(i);
        orderobj.setKlient(klient.getKid());
        orderobj.setSkidka(klient.getSkidka_id());
        orderobj.setDeliver(deliver);
        orderobj.setDeliverer(deliverer);
        orderobj.setGosti(i);
        orderobj.setDate(date);
        orderobj.setDend(dend);
        orderobj.setDead(dead);
        orderobj.setState(state);
        orderobj.setTime(time);
        orderobj.setTable(i);
        orderobj.setPay(pay);
        // The order's waiter is the cashier id held by the Numerator record, not a value from the
        // incoming JSON.
        orderobj.setWaiter(numerator.getKassirId());
        orderobj.setSumma(summa);
        orderobj.setSumSkidka(0);
        orderobj.setSumService(0);
        orderobj.setSumDelivery(0);
        orderobj.setSumTimer(0);
        ArrayList<Basket> baskets= new ArrayList<>();
        ArrayList<Chut> chuts = new ArrayList<>();
        // The same baskets list stays attached to the order, so lines added below are what
        // getProducts returns and what later saves write.
        orderobj.setProducts(baskets);
        orderobj.setChut(chuts);
        orderobj.setChanged(true);
        // The header is saved once with no lines, so the order exists even when products is empty
        // or no option resolves.
        orderobj.saveToBase(context);
        // products must be non-null here, since size() is called on it directly.
        if (products.size()>0) {
            for (int pidx = 0; pidx < products.size(); pidx++) {
                Basket basket = products.get(pidx);
                Item item = new Item().getFromBase(basket.getPid(),context);
                // The tax setting is copied from each item until the first line is kept, so it
                // comes from the last item looked up before that first line.
                if (orderobj.getProducts().size()==0) {
                    orderobj.setNalog(item.getNalog());
                }
                Basket orderbask = new Basket();
                orderbask.setOrdid(orderobj.getOrder());
                orderbask.setPid(item.getId());
                orderbask.setName(item.getName());
                orderbask.setSklad(Integer.valueOf(item.getSklad()));
                orderbask.setUnit(item.getUnit());
                orderbask.setAmount(basket.getAmount());
                orderbask.setTimeCook(item.getTime());
                orderbask.setNds(item.getNds());
                orderbask.setPrasch(item.getPrasch());
                orderbask.setSrasch(item.getSrasch());
                orderbask.setMake(item.getMake());
                // Items with a cooking time of 0 start at status 4; items that must be cooked
                // start at 0.
                if (orderbask.getTimeCook() == 0) {
                    orderbask.setStatus(4);
                } else {
                    orderbask.setStatus(0);
                }
                // A product whose option id finds no Option is skipped entirely: no line and no
                // extra save.
                Option option = new Option().getFromBase(basket.getOptionId().toString(),context);
                if (option!=null) {
                    orderbask.setOptionId(option.getOptid());
                    orderbask.setOption(option.getOpt());
                    orderbask.setPortion(option.getPort());
                    orderbask.setPrice(option.getPrice());
                    // discont is set equal to price, so a new line starts with no per-line
                    // discount.
                    orderbask.setDiscont(option.getPrice());
                    // bindex is the list size before adding, so the first kept line gets 0 and the
                    // third gets 2.
                    orderbask.setBindex(baskets.size());
                    orderbask.setBlindex(1);
                    orderbask.setGtin("");
                    orderbask.setSerial("");
                    boolean add = true;
                    // summable items are merged into an existing line with the same option
                    if (item.getSum().equals("True")) {
                        for (Basket baskadd : baskets) {
                            // Option ids are compared as strings and the loop does not stop at a
                            // match. For example, an existing line with amount 1 and a new amount
                            // of 2 becomes 3, and its sum is recomputed.
                            if (baskadd.getOptionId().toString().equals(orderbask.getOptionId().toString())) {
                                baskadd.setAmount(baskadd.getAmount() + orderbask.getAmount());
                                baskadd.setBasketSumma();
                                add = false;
                            }
                        }
                    }
                    // A line is appended only when no merge happened or the item's sum flag is not
                    // "True".
                    if (add) {
                        orderbask.setBasketSumma();
                        baskets.add(orderbask);
                    }
                    // The order is saved again after every product with a known option, so n such
                    // products cause n+1 saves.
                    orderobj.setProducts(baskets);
                    orderobj.saveToBase(context);
                }
            }
        }
    }
}
