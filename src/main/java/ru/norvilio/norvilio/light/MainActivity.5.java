package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.ServiceConnection;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.navigation.NavigationView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen. It hosts the app's fragments and receives their callbacks, plus the service, serial
 * and verification callbacks. It also holds the order, shift and money state that the fragments
 * read and write.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener,
        KeyboardFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener, ProductFragment.OnFragmentInteractionListener,
        ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    Context context;
    ArrayList<Action> actions;
    private Timesend timesend;
    public Order order;
    private ArrayList<Markup> markups;
    public Numerator numerator;
    public Smena smena;
    public Skidka skidka;
    public Cafe cafeInfo;
    public ArrayList<Personal> waterList;
    public Basket basket;
    public String amountFrag;
    private String idProd;
    private String idOpt;
    public String StringSumItogo;
    public Integer intBeznal;
    public Boolean smenaOpen;
    public Boolean adminMode;
    private String myIpAddress;

    /**
     * Money fields use an internal unit that is ten times the unit stored on the order. Order sums
     * are rounded from them by dividing by 10.
     */
    public Long sumCheck;
    public Long sumService;
    public Long sumDelivery;
    public Long sumTimer;
    public Long sumSkidka;
    public Boolean isKredit;
    public Boolean isSBP;

    /**
     * One-request-at-a-time flag. sendEditProduct clears it before sending and sets it again when
     * a reply or failure arrives. loadFromServerNow only sends while it is set.
     */
    public boolean ChanalFree;
    /**
     * Shared by every activity instance because it is static. It must be assigned before any of
     * the request methods below run.
     */
    public static NorvilioApi norvilioApi;

    /**
     * Sends the shift open or close request, chosen by smenaOpen, on a background thread. Nothing
     * is sent without a token or while the channel is busy.
     */
    protected void loadFromServerNow() {
        Thread thread = new Thread(() -> {
            if ((cafeInfo.getToken().length() > 0) && ChanalFree) {
                String typeMess = "";
                if (smenaOpen) {
                    typeMess = "открытие смены";
                } else {
                    typeMess = "закрытие смены";
                }
                showAlertWait(typeMess);
                timesend.getFromBase(context);
                // The request carries data selected by the last stored send timestamp. The device
                // IP is attached to its code block.
                SendOrders ord = SendOrders.getByDate(timesend.getTimestamp(), context);
                CodeSend code = ord.getCode();
                code.setMyIp(myIpAddress);
                ord.setCode(code);
                norvilioApi.openSmena(ord).enqueue(new Callback<SmenaFull>() {
                    @Override
                    public void onResponse(Call<SmenaFull> call, Response<SmenaFull> response) {
                        if (response.isSuccessful()) {
                            SmenaFull product = response.body();
                            // errno 0 means the server accepted it. The new shift id goes into the
                            // numerator first so that checkOpenSmena sees the saved shift.
                            if (product.getErrno() == 0) {
                                numerator.setSmena(product.getId() + "");
                                numerator.saveToBase(context);
                                smena = product;
                                smena.saveToBase(context);
                                checkOpenSmena();
                                closeAlertWait();
                            } else {
                                // errno 102 means the server already has an open shift. Reference
                                // data is downloaded instead, and the wait alert stays up with the
                                // new text.
                                if (product.getErrno() == 102) {
                                    showAlertWait("Смена уже открыта");
                                    dowloadSettings();
                                } else {
                                    redToast(product.getErrend());
                                    closeAlertWait();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SmenaFull> call, Throwable t) {
                        closeAlertWait();
                        redToast("Ошибка связи. Проверьте пароль");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Asks for stock levels. On success only the cafe info is refreshed, and only while a shift is
     * open.
     */
    protected void updateProductSkladNow() {
        Thread thread = new Thread(() -> {
            if ((cafeInfo.getToken().length() > 0)) {
                String typeMess = "";
                typeMess = "обновление остатков";
                showAlertWait(typeMess);
                timesend.getFromBase(context);
                SendOrders ord = SendOrders.getByDate(timesend.getTimestamp(), context);
                CodeSend code = ord.getCode();
                code.setMyIp(myIpAddress);
                ord.setCode(code);
                norvilioApi.getProd(ord).enqueue(new Callback<Cafe>() {
                    @Override
                    public void onResponse(Call<Cafe> call, Response<Cafe> response) {
                        if (response.isSuccessful()) {
                            closeAlertWait();
                            if (smenaOpen) {
                                updateCafeInfo();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Cafe> call, Throwable t) {
                        closeAlertWait();
                        redToast("Ошибка. Проверьте пароль");
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Replaces the locally stored reference data with the server copy. The token here must be
     * longer than one character, while other methods accept any non-empty token.
     */
    public void dowloadSettings() {
        if (cafeInfo.getToken().length() > 1) {
            String typeMess = "загрузка справочников";
            showAlertWait(typeMess);
            CodeSend code = CodeSend.getToken(context);
            norvilioApi.getSett(code).enqueue(new Callback<Cafe>() {
                @Override
                public void onResponse(Call<Cafe> call, Response<Cafe> response) {
                    if (response.isSuccessful()) {
                        // All local data is cleared before the new settings are copied in and
                        // saved. A reply that is not successful leaves the local data untouched.
                        DataResive.clearAllBase(context);
                        Cafe cafe = response.body();
                        cafeInfo.setNamecafe(cafe.getNamecafe());
                        cafeInfo.setCtype(cafe.getCtype());
                        cafeInfo.setAddress(cafe.getAddress());
                        cafeInfo.setNalog(cafe.getNalog());
                        cafeInfo.setInn(cafe.getInn());
                        cafeInfo.setOooip(cafe.getOooip());
                        cafeInfo.setRoutFr(cafe.getRoutFr());
                        cafeInfo.setKkmprint(cafe.getKkmprint());
                        cafeInfo.setBannerChek(cafe.getBannerChek());
                        cafeInfo.setFooterChek(cafe.getFooterChek());
                        cafeInfo.setUseTable(cafe.getUseTable());
                        cafeInfo.setUseWaiter(cafe.getUseWaiter());
                        cafeInfo.setUseDelivery(cafe.getUseDelivery());
                        cafeInfo.setNumCol(cafe.getNumCol());
                        cafeInfo.setSklad(cafe.getSklad());
                        cafeInfo.setTclogin(cafe.getTclogin());
                        cafeInfo.setTcpass(cafe.getTcpass());

                        cafeInfo.setRooms(cafe.getRooms());
                        cafeInfo.setSklads(cafe.getSklads());
                        cafeInfo.setEquipments(cafe.getEquipments());
                        cafeInfo.setPersonals(cafe.getPersonals());
                        cafeInfo.setSkidkas(cafe.getSkidkas());
                        cafeInfo.setMarkups(cafe.getMarkups());
                        cafeInfo.setKlients(cafe.getKlients());

                        // Scalar settings and the lists (rooms, stores, equipment, staff,
                        // discounts, markups, clients) are all persisted in one save.
                        cafeInfo.saveToBase(context);
                        closeAlertWait();
                        if (smenaOpen) {
                            updateCafeInfo();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Cafe> call, Throwable t) {
                    closeAlertWait();
                    redToast("Ошибка связи. Проверьте пароль");
                }
            });
        }
    }

    /**
     * Checks for an update. The update dialog is shown only for a non-null body with errno 0.
     */
    protected void checkBaseUpdate() {
        Thread thread = new Thread(() -> {
            showAlertWait("проверка обновлений");
            CodeSend code = CodeSend.getToken(context);
            code.setMyIp(myIpAddress);
            norvilioApi.checkUpdate(code).enqueue(new Callback<ResultSmlyServer>() {
                @Override
                public void onResponse(Call<ResultSmlyServer> call, Response<ResultSmlyServer> response) {
                    if (response.isSuccessful()) {
                        ResultSmlyServer code = response.body();
                        if (code != null) {
                            if (code.getErrno() == 0) {
                                showAlertUpdate(code, response.body().getErrend());
                            }
                        }
                        closeAlertWait();
                    }
                }

                @Override
                public void onFailure(Call<ResultSmlyServer> call, Throwable t) {
                    closeAlertWait();
                    redToast("Ошибка связи. Проверьте пароль");
                }
            });
        });
        thread.start();
    }

    /**
     * Sends a product edit. It runs only when sending is enabled in the cafe info and the channel
     * is free, otherwise a blocked-sending toast is shown.
     */
    public void sendEditProduct(SendProduct product1) {

        Thread thread = new Thread(() -> {
            if (cafeInfo.getStat() && ChanalFree) {
                // Taken before enqueueing so a second edit cannot start until this one answers.
                ChanalFree = false;
                norvilioApi.editProduct(product1).enqueue(new Callback<SendProductResive>() {
                    @Override
                    public void onResponse(Call<SendProductResive> call, Response<SendProductResive> response) {
                        if (response.isSuccessful()) {
                            ChanalFree = true;
                            SendProductResive sendProductResive = response.body();
                            if (sendProductResive.getErrno() == 0) {
                                redToast("Изменения сохранены");
                                SendProduct sendProductSave = SendProduct.getSendProduct(sendProductResive.getOption(), sendProductResive.getPrice(), sendProductResive.getBasket(), sendProductResive.getProdid(), sendProductResive.getPicture(), context);
                                // The reply's basket flag decides what happens to the matching
                                // basket line. The line is found by option, price and product id:
                                // 1 re-inserts it with "0" as the amount argument, 2 deletes it.
                                if (sendProductResive.getBasket() == 1) {
                                    String sql = "select * from BASKET where (MARKING=" + sendProductSave.getOption() + ")  and (PRICE=" + sendProductSave.getPrice() + ") and (PROD_ID=" + sendProductSave.getProdid() + ")";
                                    Basket bas = new Basket().getFromBaseBySql(sql, context);
                                    if (bas != null) {
                                        // The line's action is reset before it is re-inserted.
                                        bas.setAction(new Action());
                                        insertProduct(bas.getProdId(), bas.getOptionId(), "0", "", "", "", "", "");
                                    }
                                } else if (sendProductResive.getBasket() == 2) {
                                    String sql = "select * from BASKET where (MARKING=" + sendProductSave.getOption() + ") and (PRICE=" + sendProductSave.getPrice() + ") and (PROD_ID=" + sendProductSave.getProdid() + ")";
                                    Basket bas = new Basket().getFromBaseBySql(sql, context);
                                    if (bas != null) {
                                        bas.deleteFromDatabase(context);
                                    }
                                }
                                // Saved locally, then the full settings are reloaded so that the
                                // lists match the server.
                                sendProductSave.saveToBase(context);
                                dowloadSettings();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SendProductResive> call, Throwable t) {
                        ChanalFree = true;
                        redToast("Ошибка связи. Проверьте пароль");
                    }
                });
            } else {
                redToast("Отправка данных заблокирована");
            }
        });
        thread.start();
    }


    /**
     * Requests an SBP QR code. All three are needed: SBP payment selected, a positive cashless sum
     * and sending enabled.
     */
    public void createQR() {
        if (isSBP) {
            if (intBeznal > 0) {
                if (cafeInfo.getStat()) {
                    Thread thread = new Thread(() -> {
                        showAlertWait("запрос QR кода СБП");
                        SendQueryQrSbp qrSbpQuery = SendQueryQrSbp.getForSend(context);
                        // Turns the order's space-separated date-time into the T-separated form
                        // with a trailing Z.
                        qrSbpQuery.setOrder_created(order.getDate().replace(" ", "T") + "Z");
                        qrSbpQuery.setOrder_number(order.getOrder());
                        qrSbpQuery.setOrder_summa(intBeznal);
                        norvilioApi.creationSbpQr(qrSbpQuery).enqueue(new Callback<QrSbpResive>() {
                            @Override
                            public void onResponse(Call<QrSbpResive> call, Response<QrSbpResive> response) {
                                if (response.isSuccessful()) {
                                    QrSbpResive resive = response.body();
                                    // An empty qrData is the failure signal, and errend then holds
                                    // the message.
                                    if (!resive.getQrData().equals("")) {
                                        order.setStatusSbp("processing");
                                        order.setStatusBank("processing");
                                        order.setQrData(resive.getQrData());
                                        order.setQrCode(resive.getQrCode());
                                        order.setQrId(resive.getQrId());
                                        order.setStart(resive.getStart());
                                        order.setTimerStart(System.currentTimeMillis());
                                        order.setQrTime(100);
                                        order.setPayBank(Long.valueOf(intBeznal));
                                        // The bank-side order number is the order number with a
                                        // "c" prefix.
                                        order.setOrderBank("c" + order.getOrder());
                                        order.saveToBase(context);
                                        closeAlertWait();
                                    } else {
                                        redToast(resive.getErrend());
                                        closeAlertWait();
                                    }

                                }
                            }

                            @Override
                            public void onFailure(Call<QrSbpResive> call, Throwable t) {
                                closeAlertWait();
                                redToast("Ошибка связи. Проверьте пароль");
                            }
                        });
                    });
                    thread.start();
                }
            }
        }
    }

    /**
     * Cancels a QR payment for the given sum. Nothing is sent for a zero or negative sum.
     */
    public void сancelSBP(Integer sum) {
        if (sum > 0) {
            if (cafeInfo.getStat()) {
                Thread thread = new Thread(() -> {
                    showAlertWait("запрос QR кода СБП");
                    SendQueryQrSbp qrSbpQuery = SendQueryQrSbp.getForSend(context);
                    qrSbpQuery.setOrder_created(order.getDate().replace(" ", "T") + "Z");
                    // The first character of the order number is dropped here. Creation and
                    // revocation send the number whole.
                    qrSbpQuery.setOrder_number(order.getOrder().substring(1));
                    qrSbpQuery.setOrder_summa(sum);
                    norvilioApi.cancelSbpQr(qrSbpQuery).enqueue(new Callback<QrSbpResive>() {
                        @Override
                        public void onResponse(Call<QrSbpResive> call, Response<QrSbpResive> response) {
                            if (response.isSuccessful()) {
                                QrSbpResive resive = response.body();
                                // Only the status "cancelled" counts as success. Anything else
                                // shows the server's message.
                                if (resive.getStatus().equals("cancelled")) {
                                    closeAlertWait();
                                } else {
                                    redToast(resive.getErrend());
                                    closeAlertWait();
                                }

                            }
                        }

                        @Override
                        public void onFailure(Call<QrSbpResive> call, Throwable t) {
                            closeAlertWait();
                            redToast("Ошибка связи. Проверьте пароль");
                        }
                    });
                });
                thread.start();
            }
        }
    }

    /**
     * Revokes a completed SBP payment and then reopens the payment screen for the renamed order.
     */
    public void setSbpRevoked() {
        if (cafeInfo.getStat()) {
            Thread thread = new Thread(() -> {
                showAlertWait("отмена оплаты СБП");
                SendQueryQrSbp qrSbpQuery = SendQueryQrSbp.getForSend(context);
                qrSbpQuery.setOrder_created(order.getDate().replace(" ", "T") + "Z");
                qrSbpQuery.setOrder_number(order.getOrder());
                norvilioApi.revocationSbpQr(qrSbpQuery).enqueue(new Callback<QrSbpResive>() {
                    @Override
                    public void onResponse(Call<QrSbpResive> call, Response<QrSbpResive> response) {
                        if (response.isSuccessful()) {
                            QrSbpResive resive = response.body();
                            // Only "ok" means the revocation went through.
                            if (resive.getRevocation().equals("ok")) {
                                order.setStatusBank("revoked");
                                redToast("Отмена произведена");
                                // The first character of the order number is replaced with "т".
                                // The payment fragment below is built for this new number.
                                order.setOrder("т" + order.getOrder().substring(1));

                                Fragment fragment;
                                FragmentPayFactory fragmentPayFactory= FragmentPayFactory.getInstance();
                                Fragment fyy;
                                // Factory code 99 selects the fragment that replaces the container
                                // under the "pay" tag.
                                fragment = fragmentPayFactory.getClass(99,order.getOrder());
                                fyy = getSupportFragmentManager().findFragmentByTag("pay");
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.container, fragment, "pay");

                                fragmentTransaction.commit();
                                // The previous "pay" fragment is looked up before the replace so
                                // its view can be torn down after the commit.
                                if (fyy != null) {
                                    fyy.onDestroyView();
                                }
                            } else {
                                redToast(resive.getErrend());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<QrSbpResive> call, Throwable t) {
                        redToast("Ошибка связи. Проверьте пароль");
                    }
                });
            });
            thread.start();
        }
    }

    /**
     * Polls the bank status for the current order number.
     */
    public void getSbpStatus() {
        if (cafeInfo.getStat()) {
            Thread thread = new Thread(() -> {
                showAlertWait("запрос статуса СБП");
                SendQueryQrSbp qrSbpQuery = SendQueryQrSbp.getForSend(context);
                qrSbpQuery.setOrder_number(order.getOrder());
                norvilioApi.statusSbpQr(qrSbpQuery).enqueue(new Callback<QrSbpResive>() {
                    @Override
                    public void onResponse(Call<QrSbpResive> call, Response<QrSbpResive> response) {
                        if (response.isSuccessful()) {
                            QrSbpResive resive = response.body();
                            // Any status other than "success" is stored as processing, so a failed
                            // payment is polled as still pending.
                            if (resive.getStatus().equals("success")) {
                                order.setStatusBank("succeeded");
                                // The paid amount comes from the current intBeznal field, not from
                                // the reply.
                                order.setPayBank(Long.valueOf(intBeznal));
                            } else {
                                order.setStatusBank("processing");
                            }
                            order.saveToBase(context);
                            closeAlertWait();
                        }
                    }

                    @Override
                    public void onFailure(Call<QrSbpResive> call, Throwable t) {
                        closeAlertWait();
                        redToast("Ошибка связи. Проверьте пароль");
                    }
                });
            });
            thread.start();
        }
    }

    /**
     * Manually entered weight. An empty string is ignored. Other strings go to insertProduct
     * unparsed.
     */
    public void handWeightSend(String weight) {
        if (weight.length() > 0) {
            insertProduct(idProd, idOpt, weight, "", "", "", "", "");
        }
    }

    /**
     * Weight read from the scale. "FFFFFF" and zero or negative values fall back to manual entry
     * in weight mode.
     */
    public void setWeightSend(String weight) {
        if (weight.equals("FFFFFF")) {
            amountFrag = "weight";
            openFragmentAmount();
        } else {
            // Any other value must parse as a decimal integer.
            if (Integer.valueOf(weight) > 0) {
                insertProduct(idProd, idOpt, weight, "", "", "", "", "");
            } else {
                amountFrag = "weight";
                openFragmentAmount();
            }
        }
    }

    /**
     * Sets smenaOpen from the stored shift. In admin mode nothing is checked and smenaOpen keeps
     * its value.
     */
    public void checkOpenSmena() {
        if (adminMode) {
        } else {
            // An open date of "0" means the shift was never opened.
            if (smena.getOpenDate().equals("0")) {
                smenaOpen = false;
                showAlertOpenSmena();
            } else if (smena.getCloseDate().equals("0")) {
                // A running shift counts as open only for the cashier who opened it. Any other
                // logged-in person gets the bad-login alert.
                if (numerator.getKassirId().toString().equals(numerator.getPersonal().toString())) {
                    smenaOpen = true;
                } else {
                    smenaOpen = false;
                    showAlertBadLogin();
                }

            } else {
                smenaOpen = false;
                showAlertOpenSmena();
            }
        }

    }

    /**
     * An order is open only during an open shift and when the numerator holds a non-empty open
     * basket number.
     */
    public Boolean orderIsOpen() {
        if (smenaOpen) {
            if (numerator.getNumBasOpen().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public void reloadSmena() {
        numerator.getFromBase(context);
        smena.getFromBase(numerator.getSmena(), context);
        checkOpenSmena();
    }

    /**
     * Assigns a waiter to the open order, then opens table selection if tables are used.
     */
    public void selectWaiter() {
        if (orderIsOpen()) {
            // The waiter list is built lazily on first use.
            if (waterList.size() == 0) {
                makeWaiterList();
            }
            if (waterList.size() > 1) {
                //добавляем параметры массива
                String[] namesArray = new String[waterList.size()];
                for (int i = 0; i < waterList.size(); i++) {
                    namesArray[i] = waterList.get(i).getLastName() + " " + waterList.get(i).getFirstName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Официанты")
                        .setIcon(R.drawable.users)
                        .setItems(namesArray, (dialog, which) -> {
                            order.setWaiter(waterList.get(which).getId());
                            order.saveToBase(context);
                            if (cafeInfo.getUseTable()) {
                                openFragmentTable();
                            }
                        });
                // The dialog cannot be dismissed, so a waiter must be picked.
                builder.setCancelable(false);
                builder.create();
                builder.show();
            } else if (waterList.size() > 0) {
                order.setWaiter(waterList.get(0).getId());
                order.saveToBase(context);
                if (cafeInfo.getUseTable()) {
                    openFragmentTable();
                }
            } else {
                // With no waiters on the list the cashier is recorded as the waiter.
                order.setWaiter(numerator.getKassirId());
                order.saveToBase(context);
                if (cafeInfo.getUseTable()) {
                    openFragmentTable();
                }
            }
        }
    }

    /**
     * Recomputes the order totals from items, time-limited actions, markups and the order
     * discount. It writes the rounded figures into the order and formats StringSumItogo. A postpay
     * discount also sets isKredit.
     */
    public void calculateItogo() {
        Long summa = 0L;
        ArrayList<Basket> products = order.getProducts();
        skidka = new Skidka().getFromBase(order.getSkidka(), context);
        if (skidka.getPostpay() == 1) {
            isKredit = true;
        } else {
            isKredit = false;
        }
        sumSkidka = 0L;
        sumService = 0L;
        sumDelivery = 0L;
        sumTimer = 0L;
        sumCheck = 0L;

        // Collects one entry per option id that falls under an active action. Same-option lines
        // are merged into the first entry so that level thresholds see the combined amount.
        ArrayList<Basket> basketsList = new ArrayList<>();
        if (products.size() > 0) {
            // The order date is "yyyy-MM-dd HH:mm:ss". Only the time part is compared with action
            // windows.
            String ss[] = order.getDate().split(" ");
            String timeNow = ss[1];
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date d;
            try {
                d = sdf.parse(timeNow);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            for (int i = 0; i < products.size(); i++) {
                Basket basket = products.get(i);
                summa = summa + basket.getSumma();
                if (actions.size() > 0) {
                    for (Action action : actions) {
                        Date d1, d2;
                        try {
                            d1 = sdf.parse(action.getStart());
                            d2 = sdf.parse(action.getEnd());
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                        // Both bounds are exclusive, and since only times of day are compared, a
                        // window whose end is earlier than its start matches nothing.
                        if (d1.before(d) && d2.after(d)) {
                            // The action's price list is matched against the option id as text.
                            if (action.getPrices().contains(basket.getOptionId().toString())) {
                                basket.setAction(action);
                                Boolean need = true;
                                if (basketsList.size() > 0) {
                                    for (Basket basketItem : basketsList) {
                                        if (basketItem.getOptionId().toString().equals(basket.getOptionId().toString())) {
                                            basketItem.setAmount(basketItem.getAmount() + basket.getAmount());
                                            basketItem.setBasketSumma();
                                            need = false;
                                            break;
                                        }
                                    }
                                }
                                if (need) {
                                    basketsList.add(basket);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // summa is the item total alone. Markup thresholds and percentages below are based on
            // it, not on sumCheck.
            sumCheck = summa;
        }
        if (basketsList.size() > 0) {
            for (Basket basket : basketsList) {
                // An action applies only once the merged amount reaches its level.
                if (basket.getAmount() >= basket.getAction().getLevel()) {
                    if (basket.getAction().getTip().equals("0")) {
                        // Type "0" is a percentage in hundredths of a percent: 50000 × 1500 /
                        // 10000 = 7500.
                        sumSkidka = sumSkidka + basket.getSumma() * basket.getAction().getProcent() / 10000;
                    } else if (basket.getAction().getTip().equals("1")) {
                        if (!basket.getOption().contains("весовой")) {
                            // Types "1" and "2" discount by amount divided by 3 or 2 times the
                            // price. Options whose name contains "весовой" are skipped.
                            sumSkidka = sumSkidka + basket.getAmount() / 3 * basket.getPrice() * 10;
                        }
                    } else if (basket.getAction().getTip().equals("2")) {
                        if (!basket.getOption().contains("весовой")) {
                            sumSkidka = sumSkidka + basket.getAmount() / 2 * basket.getPrice() * 10;
                        }
                    }
                }
            }
        }
        // Markup type 1 adds to service and type 2 adds to delivery, only for delivery orders.
        // Type 3 charges for elapsed time.
        for (Markup markup : markups) {
            if (markup.getTip() == 1) { //сервисный сбор
                switch (markup.getVid()) {
                    case 1:
                        sumService = sumService + markup.getCol() * 10;//набавка на сумму заказа рублями
                        break;
                    case 2:
                        // Percentage of the item total: 100000 × 10 / 100 = 10000, stored as 1000
                        // and shown as 10.00.
                        sumService = sumService + summa * markup.getCol() / 100;//набавка на сумму заказа процентами
                        break;
                    case 3:
                        // The level is scaled by 10 to the internal unit before it is compared
                        // with summa.
                        if (summa < markup.getLevel() * 10) {//набавка рублями если сумма меньше исходной
                            sumService = sumService + markup.getCol() * 10;
                        }
                        break;
                    case 4:
                        if (summa >= markup.getLevel() * 10) { // набавка рублями если сумма больше исходной
                            sumService = sumService + markup.getCol() * 10;
                        }
                        break;
                    case 5:
                        if (summa < markup.getLevel() * 10) {
                            sumService = sumService + summa * markup.getCol() / 100;
                        }
                        break;
                    case 6:
                        if (summa >= markup.getLevel() * 10) {
                            sumService = sumService + summa * markup.getCol() / 100;
                        }
                        break;
                }
            } else if (markup.getTip() == 2) { //курьер
                if (order.getDeliver() == 1) {
                    switch (markup.getVid()) {
                        case 1:
                            sumDelivery = sumDelivery + markup.getCol() * 10;//набавка на сумму заказа рублями
                            break;
                        case 2:
                            sumDelivery = sumDelivery + summa * markup.getCol() / 100;//набавка на сумму заказа процентами
                            break;
                        case 3:
                            if (summa < markup.getLevel() * 10) {//набавка рублями если сумма меньше исходной
                                sumDelivery = sumDelivery + markup.getCol() * 10;
                            }
                            break;
                        case 4:
                            if (summa >= markup.getLevel() * 10) { // набавка рублями если сумма больше исходной
                                sumDelivery = sumDelivery + markup.getCol() * 10;
                            }
                            break;
                        case 5:
                            if (summa < markup.getLevel() * 10) {
                                sumDelivery = sumDelivery + summa * markup.getCol() / 100;
                            }
                            break;
                        case 6:
                            if (summa >= markup.getLevel() * 10) {
                                sumDelivery = sumDelivery + summa * markup.getCol() / 100;
                            }
                            break;
                    }
                }
            } else if (markup.getTip() == 3) { //надбавка за время
                // Elapsed time runs from the order date to its end date, or to now while the end
                // date is "0".
                Integer diffInMinutes = 0;
                String sBeg = order.getDate();
                String sEnd = order.getDend();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 = null;  //дата начала заказа
                Date d2 = null;  //дата закрытия заказа
                try {
                    d1 = formatter.parse(sBeg);
                    if (sEnd.equals("0")) {
                        d2 = new Date(); //дата закрытия равна 0 - считаем текущий момент
                    } else {
                        d2 = formatter.parse(sEnd);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Milliseconds are divided by 60000. For example, 5400000 ms gives 90 minutes.
                diffInMinutes = (int) (d2.getTime() - d1.getTime()) / (1000 * 60);//сколько минут прошло между началом заказа и закрытием заказа - делим миллисекунды на 1000*60
                //тут начинаем проверку исходя из вида - надбавки рублями в зависимости от промежутка времени
                switch (markup.getVid()) {
                    case 1:
                        // Assigned, not added, so the last matching time markup wins. With 90
                        // minutes and col 5, the result is 90 × 5 × 10 = 4500, stored as 450.
                        sumTimer = diffInMinutes.longValue() * markup.getCol() * 10L;
                        break;
                    case 3:
                        if (diffInMinutes < markup.getLevel()) {
                            sumTimer = diffInMinutes.longValue() * markup.getCol() * 10L;
                        }
                        break;
                    case 4:
                        if (diffInMinutes >= markup.getLevel()) {
                            sumTimer = diffInMinutes.longValue() * markup.getCol() * 10L;
                        }
                        break;
                }
            }
        }
        // Markups are added before the order discount, so a percentage discount also covers
        // service, delivery and time.
        sumCheck = sumCheck + sumDelivery + sumService + sumTimer;
        // Types 1, 6 and the percentage types replace the action discount computed above. Other
        // types keep it.
        switch (skidka.getVid()) {
            case 1:  //скидка вычесть из суммы
                sumSkidka = skidka.getCol() * 10L;
                break;
            case 2:
            case 3:
            case 5:  //скидка в процентах от суммы
                sumSkidka = sumCheck * skidka.getCol() / 100;
                break;
            case 6://скидка вычесть из суммы
                sumSkidka = skidka.getCol() * 10L;
                break;
        }
        // Rounded to the stored unit: 12345 internal becomes 1235 and is shown as 12.35.
        Integer sumSkidVisual = (int) Math.round((double) sumSkidka / 10);
        String skidText = "";
        // The discount text is added only when there is a discount.
        if (sumSkidka > 0) {
            sumCheck = sumCheck - sumSkidka;
            skidText = " (" + String.format("%d.%02d", sumSkidVisual / 100, sumSkidVisual % 100) + "р)";
        }
        // Every stored sum is the internal value divided by 10 and rounded half up.
        Integer sum = (int) Math.round((double) summa / 10);
        Integer item = (int) Math.round((double) sumCheck / 10);
        Integer itemDeliver = (int) Math.round((double) sumDelivery / 10);
        Integer itemService = (int) Math.round((double) sumService / 10);
        Integer itemTimer = (int) Math.round((double) sumTimer / 10);
        order.setSumma(sum);
        order.setSumDelivery(itemDeliver);
        order.setSumService(itemService);
        order.setSumTimer(itemTimer);
        order.setSumSkidka(sumSkidVisual);
        // An order whose items total zero gets state 1.
        if (summa == 0L) {
            order.setState(1);
        }
        order.saveToBase(context);
        // The display splits the stored unit by 100 with two decimals: 12346 becomes "123.46".
        StringSumItogo = String.format("%d.%02d", item / 100, item % 100) + skidText;//в строку суммы

    }
}
