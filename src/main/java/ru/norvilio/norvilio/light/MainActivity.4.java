package ru.norvilio.norvilio.light;
import android.content.Context;
import android.content.ServiceConnection;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, KatalogFragment.OnFragmentInteractionListener,
        BasketFragment.OnFragmentInteractionListener, AuthorisationFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, KlientFragment.OnFragmentInteractionListener,
        MessageFragment.OnFragmentInteractionListener, PaymentFragment.OnFragmentInteractionListener,
        OrdersFragment.OnFragmentInteractionListener, KassaListFragment.OnFragmentInteractionListener,
        TableFragment.OnFragmentInteractionListener, KatalogListFragment.OnFragmentInteractionListener,
        AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener,
        SmenaFragment.OnFragmentInteractionListener, OperationFragment.OnFragmentInteractionListener,
        ProductFragment.OnFragmentInteractionListener, ServiceConnection, SerialListener,
        ApiCrpt.OnVerificationResultListener {

    public static NorvilioApi norvilioApi = null;

    public Cafe cafeInfo;
    FragmentManager manager;
    BasketFragment basketFragment;
    FragmentTransaction transaction;
    AmountFragment amountFragment;
    public Numerator numerator;
    Context context;
    public Basket basket;
    public boolean ChanalFree;
    public Integer idObjekt;
    public String newBarcodeProduct;
    public Integer newBarcodeCatalog;

    private String ipPovar;
    private String ipMonitorCook;
    private String ipMonitorOrder;
    private String ipMonitorBuyer;
    private String CookScanerAddress;

    private SocketClient mTcpClientCook;
    private SocketClient mTcpClientMonCook;
    private SocketClient mTcpClientMonOrder;
    private SocketClient mTcpClientMonBuyer;
    private Equipment monitorCook;

    public Boolean monCookFree;
    public Boolean monOrderFree;
    public Boolean monBuyerFree;
    private String myIpAddress;
    private Timesend timesend;

    /**
     * An existing fragment with the same tag is reused, so its state survives reopening.
     */
    public void openFragmentKatalogList(){
        Fragment frag = manager.findFragmentByTag("kataloglist");
        if (frag == null) frag = new KatalogListFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, frag, "kataloglist");
        transaction.commit();
    }
    /**
     * A new dialog is created on every call.
     */
    public void openFragmentAmount(){
        amountFragment = new AmountFragment();
        amountFragment.show(getSupportFragmentManager(),"amount");
    }
    public void openFragmentKeyboard(){
        Fragment frag = manager.findFragmentByTag("keyboard");
        if (frag == null) frag = new KeyboardFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, frag, "keyboard");
        transaction.commit();
    }

    /**
     * Does nothing until a staff member is set, because the login message sent on connect carries
     * that staff member.
     */
    private void connectToCook() {
        if (numerator.getPersonal() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTcpClientCook = new SocketClient(ipPovar, Constants.COOK_PORT, new SocketClient.OnMessageReceived() {
                        @Override
                        public void messageReceived(String message) {

                            if (message.contains(Constants.PING)) {
                                badSendCook = false;
                            }
                        }

                        @Override
                        public void onConnected() {
                            mTcpClientCook.sendMessage(Constants.LOGIN_NAME + numerator.getPersonal().toString());
                            numSendCook = 0;
                        }
                    });
                    mTcpClientCook.run();

                }
            }).start();
        }
    }

    /**
     * The client field is assigned inside the new thread, not here, so senders sleep after calling
     * this before checking the field again.
     */
    private void connectToMonCook() {
        if (mTcpClientMonCook == null) {
            new Thread(() -> {
                mTcpClientMonCook = new SocketClient(ipMonitorCook, Constants.MON_PORT, new SocketClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String message) {

                        parseMessage(message, SocketKlient.MONITOR_COOK);
                    }

                    @Override
                    public void onConnected() {

                    }
                });
                mTcpClientMonCook.run();

            }).start();
        }
    }

    private void connectToMonOrder() {
        if (mTcpClientMonOrder == null) {
            new Thread(() -> {
                mTcpClientMonOrder = new SocketClient(ipMonitorOrder, Constants.MON_PORT, new SocketClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String message) {

                        parseMessage(message, SocketKlient.MONITOR_COOK);
                    }

                    @Override
                    public void onConnected() {

                    }
                });
                mTcpClientMonOrder.run();

            }).start();
        }
    }

    private void connectToMonBuyer() {
        if (mTcpClientMonBuyer == null) {
            new Thread(() -> {
                mTcpClientMonBuyer = new SocketClient(ipMonitorBuyer, Constants.MON_PORT, new SocketClient.OnMessageReceived() {
                    @Override
                    public void messageReceived(String message) {
                        parseMessage(message, SocketKlient.MONITOR_COOK);
                    }

                    @Override
                    public void onConnected() {

                    }
                });
                mTcpClientMonBuyer.run();

            }).start();
        }
    }

    private Boolean badSendCook;

    /**
     * Each call runs on its own thread. The order goes out only when the cook address is not "0"
     * and a client already exists and reports connected; with a connected-false client the order
     * is not sent and not retried.
     */
    public void sendOrderToCook(Order order){
        new Thread(() -> {
            // badSendCook is set true just before each send and cleared only by a reply containing
            // PING. If it is still true on the next call, the last send got no reply, so the
            // client is stopped and dropped and the code below reconnects.
            if (badSendCook) {
                mTcpClientCook.stopClient();
                mTcpClientCook = null;
            }
            if (!cafeInfo.getCookIp().equals("0")) {
                if (mTcpClientCook != null) {
                    if (mTcpClientCook.isConnected()) {
                        Gson gson = new Gson();
                        String message = gson.toJson(order);
                        // Set before sending, so a reply that arrives quickly is not overwritten.
                        badSendCook = true;
                        mTcpClientCook.sendMessage(Constants.COOK_ORDER + message);
                    }
                } else {
                    // With no client, connect, wait 1 s for the connect thread, then call again.
                    // numSendCook caps this at 5 retries; it is reset to 0 in onConnected, so each
                    // successful connection allows another 5.
                    connectToCook();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    if (numSendCook < 5) {
                        numSendCook++;
                        sendOrderToCook(order);
                    }
                }
            }
        }).start();
    }

    private Integer numSendCook;
    private Boolean notSleep;

    /**
     * Only products whose sklad matches the cook monitor's id_sklad are sent; they are compared as
     * strings, so 3 and "3" match. If none match, nothing is queued.
     */
    public void addToCookMonitor(Order order) {
        if (monitorCook != null) {
            // определим позиции для данного места приготовления заказа
            ArrayList<Basket> listOrder = new ArrayList<>();
            for (Basket basket : order.getProducts()) {
                if (basket.getSklad().toString().equals(monitorCook.getId_sklad().toString())) {
                    listOrder.add(basket);
                }
            }
            if (listOrder.size() > 0) {
                try {
                    // The order is reloaded from the database and given only the filtered
                    // products, so the monitor sees just its own items.
                    Order order1 = new Order().getFromBase(order.getOrder(), context);
                    order1.setProducts(listOrder);
                    Gson gson = new Gson();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("scan", CookScanerAddress);
                    jsonObject.put("monord", ipMonitorOrder);
                    // The cashier address is sent only when the cafe name is "1"; otherwise "0"
                    // goes out.
                    if (cafeInfo.getName().equals("1")) {
                        jsonObject.put("caship", myIpAddress);
                    } else {
                        jsonObject.put("caship", "0");
                    }
                    jsonObject.put("cookip", ipPovar);
                    jsonObject.put("sorder", gson.toJson(order1));
                    String message = jsonObject.toString();
                    rlockMonCook.lock();
                    // The key is state + MON_COOK + order number. A second add for the same order
                    // and state replaces the queued message, and a new state adds a separate
                    // entry. Sorting keys later sends lower states first.
                    toMonCook.put(order1.getState().toString() + Constants.MON_COOK + order1.getOrder(), Constants.MON_COOK + message);
                    rlockMonCook.unlock();
                    if (monCookFree) {
                        sendListToCookMonitor();
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * monCookFree is false while this thread runs, so the add methods start no second sender. The
     * loop ends only when toMonCook is empty. This method removes nothing, so each pass resends
     * every entry until the map is emptied.
     */
    public void sendListToCookMonitor() {
        new Thread(() -> {
            int num = toMonCook.size();
            monCookFree = false;
            while (num > 0) {
                if (mTcpClientMonCook == null) {
                    connectToMonCook();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A client that has stopped running is dropped, so the next pass reconnects.
                    if (!mTcpClientMonCook.isRunning()) {
                        mTcpClientMonCook = null;
                    } else {
                        rlockMonCook.lock();
                        // Keys are copied and sorted under the lock, and the lock is released
                        // before the slow sends. Entries added meanwhile go out on the next pass.
                        ArrayList<String> keys = new ArrayList<>(toMonCook.keySet());
                        Collections.sort(keys);
                        rlockMonCook.unlock();
                        for (String key : keys) {
                            try {
                                rlockMonCook.lock();
                                String message = toMonCook.get(key);
                                rlockMonCook.unlock();
                                // An entry removed after the key copy reads as null and is
                                // skipped.
                                if (message != null) {
                                    try {
                                        if (!mTcpClientMonCook.sendMessage(message)) {
                                            mTcpClientMonCook = null;
                                        }
                                    } catch (Exception e) {
                                        mTcpClientMonCook = null;
                                    }
                                }
                                try {
                                    // There is a 500 ms gap between messages to one monitor.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                num = toMonCook.size();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            monCookFree = true;
        }).start();
    }

    /**
     * Works like sendListToCookMonitor with toMonOrder and its own lock and flag. Keys start with
     * the status digit, so all "1" entries go before "2" and "3".
     */
    public void sendListToOrderMonitor() {
        new Thread(() -> {
            int num = toMonOrder.size();
            monOrderFree = false;
            while (num > 0) {
                if (mTcpClientMonOrder == null) {
                    connectToMonOrder();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!mTcpClientMonOrder.isRunning()) {
                        mTcpClientMonOrder = null;
                    } else {
                        rlockMonOrder.lock();
                        ArrayList<String> keys = new ArrayList<>(toMonOrder.keySet());
                        Collections.sort(keys);
                        rlockMonOrder.unlock();
                        for (String key : keys) {
                            try {
                                rlockMonOrder.lock();
                                String message = toMonOrder.get(key);
                                rlockMonOrder.unlock();
                                if (message != null) {
                                    try {
                                        if (!mTcpClientMonOrder.sendMessage(message)) {
                                            mTcpClientMonOrder = null;
                                        }
                                    } catch (Exception e) {
                                        mTcpClientMonOrder = null;
                                    }
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                num = toMonOrder.size();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            monOrderFree = true;
        }).start();
    }

    /**
     * Unlike the other two senders, this one is a FIFO list. Each pass sends only the head and
     * then removes it, including passes spent connecting, so each message gets at most one
     * attempt.
     */
    public void sendListToBuyerMonitor() {
        new Thread(() -> {
            int num = toMonBuyer.size();
            monBuyerFree = false;
            while (num > 0) {
                if (mTcpClientMonBuyer == null) {
                    connectToMonBuyer();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!mTcpClientMonBuyer.isRunning()) {
                        mTcpClientMonBuyer = null;
                    } else {
                        try {
                            rlockMonBuyer.lock();
                            String message = toMonBuyer.get(0);
                            rlockMonBuyer.unlock();
                            if (message != null) {
                                try {
                                    if (!mTcpClientMonBuyer.sendMessage(message)) {
                                        mTcpClientMonBuyer = null;
                                    }
                                } catch (Exception e) {
                                    mTcpClientMonBuyer = null;
                                }
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // The size is checked first because remove(0) on an empty list would throw.
                if (toMonBuyer.size() > 0) {
                    rlockMonBuyer.lock();
                    toMonBuyer.remove(0);
                    rlockMonBuyer.unlock();
                }
                num = toMonBuyer.size();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            monBuyerFree = true;
        }).start();
    }

    ReentrantLock rlockMonCook;
    ReentrantLock rlockMonOrder;
    ReentrantLock rlockMonBuyer;

    /**
     * Messages are queued in call order. A sender thread starts only if none is running.
     */
    public void addToByerMonitor(Order order) {
        Gson gson = new Gson();
        String message = Constants.MON_BUY + gson.toJson(order);
        rlockMonBuyer.lock();
        toMonBuyer.add(message);
        rlockMonBuyer.unlock();
        if (monBuyerFree) {
            sendListToBuyerMonitor();
        }
    }

    /**
     * Order numbers must contain "-"; the part after the first "-" is the display number. Example:
     * order "A-12" in state 3 gives key "112" and message MON_ORDER + "12,<time>,1". State 4 gives
     * serial "2", and every state above 4 gives "3".
     */
    public void addToOrderMonitor(Order order) {
        String serial = "";
        String message = "";
        if (order.getState() == 3) {
            serial = "1";
            message = Constants.MON_ORDER + order.getOrder().split("-")[1] + "," +
                    order.getTime() + "," + serial;

        } else if (order.getState() == 4) {
            serial = "2";
            message = Constants.MON_ORDER + order.getOrder().split("-")[1] + "," +
                    order.getTime() + "," + serial;

        } else if (order.getState() > 4) {
            serial = "3";
            message = Constants.MON_ORDER + order.getOrder().split("-")[1] + "," +
                    order.getTime() + "," + serial;
        }
        rlockMonOrder.lock();
        // For states below 3, serial and message stay empty, so the key is just the number and the
        // queued message is "".
        toMonOrder.put(serial + order.getOrder().split("-")[1], message);
        rlockMonOrder.unlock();
        if (monOrderFree) {
            sendListToOrderMonitor();
        }
    }

    /**
     * Pending cook-monitor messages, keyed as built in addToCookMonitor. Read and written only
     * under rlockMonCook.
     */
    HashMap<String, String> toMonCook;
    HashMap<String, String> toMonOrder;
    ArrayList<String> toMonBuyer;



    /**
     * The expected payload is MON_COOK + "<order>,<state>", e.g. "A-7,5". Only messages with that
     * prefix are handled.
     */
    private void parseMessage(String message, SocketKlient socketKlient) {
        if (message.startsWith(Constants.MON_COOK)) {
            String data = message.replace(Constants.MON_COOK, "");
            if (data.length() > 0) {
                String[] block = data.split(",");
                // If the order is the one open in the basket, this thread waits in 500 ms steps
                // until the basket fragment reports baseOpen. Only then is the open-basket number
                // cleared on the UI thread.
                if (numerator.getNumBasOpen().equals(block[0])) {
                    basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
                    if (basketFragment != null) {
                        while (!basketFragment.baseOpen) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    runOnUiThread(() -> {
                        numerator.setNumBasOpen("");
                        numerator.saveToBase(context);
                        if (notSleep) {
                            basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
                            if (basketFragment != null) {
                                basketFragment.reloadView();
                            }
                        }
                    });
                }
                Order order = new Order().getFromBase(block[0], context);
                Integer state = Integer.valueOf(block[1]);
                // State 5 on an order with a positive payment is stored as 6. Example: "A-7,5"
                // with pay 100 sets status 6, while pay 0 sets status 5.
                if ((state == 5)&&(order.getPay() > 0)) {
                    order.setStatusOrder(6, context);
                } else {
                    order.setStatusOrder(state, context);
                }
            }
        }
    }

    /**
     * A token longer than one character selects the cafe's own catalog; otherwise the demo catalog
     * is loaded. Only the real catalog updates the numerator's cafe name.
     */
    protected void updateCafeInfo() {
        new Thread(() -> {
            showAlertWait("загрузка каталога");
            cafeInfo.getFromBase(context);
            String idcafe = cafeInfo.getIdcafe();
            if (cafeInfo.getToken().length() > 1) {
                norvilioApi.getCafe(idcafe).enqueue(new Callback<Cafe>() {
                    @Override
                    public void onResponse(Call<Cafe> call, Response<Cafe> response) {
                        if (response.body() != null) {
                            Cafe cafe = response.body();
                            cafe.saveToBase(context);
                            cafeInfo = cafe;
                            numerator.setCafeName(cafe.getName());
                            numerator.saveToBase(context);
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "каталог обновлен c " + cafeInfo.getLastupdate(), Toast.LENGTH_LONG).show();
                                // Battery monitoring is started only for a cafe named "1".
                                if (cafe.getName().equals("1")) {
                                    Battery.startBattery(context);
                                }
                            });
                        } else runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "каталог не загружен", Toast.LENGTH_LONG)
                                    .show();
                        });
                    }

                    @Override
                    public void onFailure(Call<Cafe> call, Throwable t) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "каталог не загружен", Toast.LENGTH_LONG)
                                    .show();
                        });
                    }
                });
            } else {
                norvilioApi.getDemo().enqueue(new Callback<Cafe>() {
                    @Override
                    public void onResponse(Call<Cafe> call, Response<Cafe> response) {
                        if (response.body() != null) {
                            Cafe cafe = response.body();
                            cafe.saveToBase(context);
                            cafeInfo = cafe;
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "демо каталог обновлен c " + cafeInfo.getLastupdate(), Toast.LENGTH_LONG).show();
                            });
                        } else runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "демо каталог не загружен", Toast.LENGTH_LONG)
                                    .show();
                        });
                    }

                    @Override
                    public void onFailure(Call<Cafe> call, Throwable t) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), "каталог не загружен", Toast.LENGTH_LONG)
                                    .show();
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Like every server call below, this runs only when sending is enabled (getStat) and no other
     * request holds ChanalFree. The flag is cleared before enqueue and must be restored in both
     * onResponse and onFailure, or all later sends report as blocked.
     */
    public void getOrdersByPayPlans(ArrayList<PayPlan> payPlans){
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                showAlertWait("запрос списка операций");
                SendPayPlans sendPayPlans = SendPayPlans.getSendPayPlans(payPlans, context);
                norvilioApi.getOrders(sendPayPlans).enqueue(new Callback<GetOrders>() {
                    @Override
                    public void onResponse(Call<GetOrders> call, Response<GetOrders> response) {
                            if (response.body() != null) {
                                runOnUiThread(() -> {
                                    OperationFragment fragment = (OperationFragment) manager.findFragmentByTag("operation");
                                    if (fragment != null) {
                                        // Results are shown only if the operation fragment still
                                        // exists when the reply comes.
                                        fragment.openListOrders(response.body().getOrders());
                                    }
                            });
                        } else {
                            redToast("ошибка сервера");
                        }
                        ChanalFree = true;
                    }

                    @Override
                    public void onFailure(Call<GetOrders> call, Throwable t) {
                            redToast(t.getMessage());
                            ChanalFree = true;
                    }
                });

            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

    /**
     * After the server confirms, plans in state 1 move to state 2. Every plan is tied to the
     * returned order, whatever its state.
     */
    public void entryPayPlans(ArrayList<PayPlan> payPlans){
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                SendPayPlans sendPayPlans = SendPayPlans.getSendPayPlans(payPlans, context);
                norvilioApi.entryPayPlans(sendPayPlans).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.body() != null) {
                            Result result = response.body();
                            if (result.getResult()) {
                                for(PayPlan payPlan : payPlans){
                                    if (payPlan.getState() == 1) payPlan.setState(2);
                                    payPlan.setOrder(result.getCorder(), context);
                                }
                            }
                        }
                        // The operation list is redrawn even when the body is null or the result
                        // is false.
                        runOnUiThread(() -> {
                            OperationFragment fragment = (OperationFragment) manager.findFragmentByTag("operation");
                            fragment.showOperations();
                        });
                        ChanalFree = true;
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        runOnUiThread(() -> {
                            redToast(t.getMessage());
                        });
                        ChanalFree = true;
                    }
                });
            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

    /**
     * A request needs a visible product fragment with a selected group above 0. Barcode and
     * category are cleared before the request, so a failed request must be entered again.
     */
    public void sendToServerQueryProduct(){
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                newBarcodeCatalog = 0;
                ProductFragment fragment = (ProductFragment) manager.findFragmentByTag("product");
                if ((fragment!=null)&&(fragment.isVisible())) {
                    newBarcodeCatalog = fragment.selectedGroupId;
                }
                if (newBarcodeCatalog > 0) {
                    SendQueryProduct sendQueryProduct = SendQueryProduct.getForSend(context);
                    sendQueryProduct.setBarcode(newBarcodeProduct);
                    sendQueryProduct.setCategory(newBarcodeCatalog);
                    newBarcodeProduct = null;
                    newBarcodeCatalog = 0;
                    norvilioApi.sendQueryProduct(sendQueryProduct).enqueue(new Callback<Result>() {
                        @Override
                        public void onResponse(Call<Result> call, Response<Result> response) {
                            if (response.body() != null) {
                                redToast("запрос товара отправлен продавцу");
                            } else {
                                redToast("запрос товара не отправлен");
                            }
                            ChanalFree = true;
                        }

                        @Override
                        public void onFailure(Call<Result> call, Throwable t) {
                            redToast("запрос товара не отправлен");
                            ChanalFree = true;
                        }
                    });
                } else redToast("Выберите каталог");
            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

    /**
     * The local price record is deleted only when the server returns result true; otherwise it is
     * kept for a later send.
     */
    public void sendPriceToServer(SendPrice sendPrice){
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                norvilioApi.sendPrice(sendPrice).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if ((response.body() != null)&&(response.body().getResult())) {
                                redToast("цены обновлены");
                                sendPrice.delFromBase(context);
                            runOnUiThread(() -> {
                                ProductFragment fragment = (ProductFragment) manager.findFragmentByTag("product");
                                if ((fragment!=null)&&(fragment.isVisible())) {
                                    Item item = new Item().getFromBase(fragment.selectedProductId, context);
                                    fragment.editProduct(item);
                                }
                            });
                        } else {
                            redToast("цены не загружены");
                        }
                        ChanalFree = true;
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                        redToast("цены не загружены");
                        ChanalFree = true;
                    }
                });
            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

    /**
     * The barcode is kept locally in every case; this only reports whether the server accepted it.
     */
    protected void sendToServerBarcode(Barcode barcode) {
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                SendBarcode sendBarcode = SendBarcode.getForSend(context);
                sendBarcode.setBarcode(barcode);
                norvilioApi.sendAddBarcode(sendBarcode).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if ((response.body() != null) && (response.body().getResult())) {
                            redToast("штрихкод загружен");
                        } else {
                            redToast("штрихкод не загружен");
                        }
                        ChanalFree = true;
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                        redToast("штрихкод не загружен");
                        ChanalFree = true;
                    }
                });
            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

    /**
     * Online, the local barcode is deleted only after the server confirms. When sending is
     * blocked, it is deleted locally at once and the product view is refreshed from idObjekt.
     */
    public void delFromServerBarcode(Barcode barcode) {
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                SendBarcode sendBarcode = SendBarcode.getForSend(context);
                sendBarcode.setBarcode(barcode);
                norvilioApi.sendDelBarcode(sendBarcode).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if ((response.body() != null)&&(response.body().getResult())) {
                            barcode.delFromBase(context);
                            redToast("штрихкод удален");
                        } else {
                            redToast("штрихкод не удален");
                        }
                        ChanalFree = true;
                    }

                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {

                        redToast("штрихкод не удален");
                        ChanalFree = true;
                    }
                });
            }  else {
                barcode.delFromBase(context);
                redToast("Отправка данных заблокирована");
                runOnUiThread(() -> {
                    ProductFragment fragment = (ProductFragment) manager.findFragmentByTag("product");
                    if ((fragment!=null)&&(fragment.isVisible())) {
                        Item item = new Item().getFromBase(idObjekt, context);
                        fragment.editProduct(item);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends everything stored since the saved timestamp, with this device's IP in the code block.
     * Local records are deleted on any non-null body, even if its result is false.
     */
    public void sendToServerNow(){
        new Thread(() -> {
            if ((cafeInfo.getStat())&&(ChanalFree)) {
                ChanalFree = false;
                timesend.getFromBase(context);
                SendOrders sendOrders = SendOrders.getByDate(timesend.getTimestamp(),context);
                CodeSend code = sendOrders.getCode();
                code.setMyIp(myIpAddress);
                sendOrders.setCode(code);
                norvilioApi.sendKassa(sendOrders).enqueue(new Callback<Result>() {
                    @Override
                    public void onResponse(Call<Result> call, Response<Result> response) {
                        if (response.body()!=null) {
                            sendOrders.delFromBase(context);
                        }
                        ChanalFree = true;
                    }
                    @Override
                    public void onFailure(Call<Result> call, Throwable t) {
                        ChanalFree = true;
                    }
                });
            }  else redToast("Отправка данных заблокирована");
        }).start();
    }

}
