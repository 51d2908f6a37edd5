package ru.norvilio.norvilio.light;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import java.io.UnsupportedEncodingException;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener,
        BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener,
        MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener,
        OrdersFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener,
        TableFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener,
        AmountFragment.OnFragmentInteractionListener,
        KeyboardFragment.OnFragmentInteractionListener,
        SmenaFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener,
        ProductFragment.OnFragmentInteractionListener,
        ServiceConnection, SerialListener,
        ApiCrpt.OnVerificationResultListener {

    Context context;
    FragmentManager manager;
    BasketFragment basketFragment;
    AmountFragment amountFragment;

    private ImageView imgSpinner;
    private AlertDialog alertWait;
    private RotateAnimation spinRotation;

    String registered;

    public Cafe cafeInfo;
    public Klient klient;
    public String amountFrag;
    public String inputText;
    public String optionName;
    public String optionId;
    public Integer idObjekt;
    public String productName;
    public String newBarcode;
    public String newBarcodeProduct;
    public Boolean adminMode;

    ThreadConnectBTScanner myThreadConnectBTScan;
    BluetoothAdapter bluetoothAdapter;

    private ApiCrpt apiCrpt;

    private String ScanerAddress;
    private BluetoothDevice BTScanner;

    public Boolean set2can;
    public String sumCloseSmena;

    @Override
    public void onFragmentInteraction(String inputEvent) {

        if (inputEvent.equals("registered")){
            registered = "true";
            startFirstFrarments();
        } else if (inputEvent.equals("save")){
            cafeInfo.getFromBase(context);
            updateCafeInfo();
            openFragmentKatalog();
        } else if (inputEvent.equals("back")){
            onBackPressed();
        } else if (inputEvent.equals("katalog")){
            openFragmentKatalog();
        } else if (inputEvent.equals("open smena")){
            openFragmentSmena();
        } else if (inputEvent.equals("smena open")){
            loadFromServerNow();
        } else if (inputEvent.equals("smena close")){
            loadFromServerNow();
        } else if (inputEvent.equals("open amount open")){
            amountFrag = "sumopen";
            openFragmentAmount();
        } else if (inputEvent.equals("open amount smena")){
            amountFrag = "sumnal";
            openFragmentAmount();
        } else if (inputEvent.equals("klient")){
            openFragmentKlient();
        } else if (inputEvent.equals("basket")){
            openFragmentBasket();
        } else if (inputEvent.equals("orders")){
            basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
            if(basketFragment != null){
                basketFragment.saveOpenOrder();
            }
            OrdersFragment fragment = (OrdersFragment) manager.findFragmentByTag("orders");
            if(fragment != null){
                fragment.reloadView();
                openFragmentOrders();
            } else {
                openFragmentOrders();
            }
        } else if (inputEvent.equals("payment")){
            openFragmentPayment();
        } else if (inputEvent.equals("product")){
            openFragmentProduct();
        } else if (inputEvent.equals("new oper")){
            KassaListFragment fragment = (KassaListFragment) manager.findFragmentByTag("kassaList");
            if (fragment != null){
                fragment.updateKassaList();
            }
        } else if (inputEvent.equals("goHome")){
            KatalogFragment fragment = (KatalogFragment) manager.findFragmentByTag("katalog");
            if (fragment != null){
                fragment.goHome();
            }
        } else if (inputEvent.equals("open chut")){
            openFragmentChut();
        } else if (inputEvent.equals("open table")){
            TableFragment fragment = (TableFragment) manager.findFragmentByTag("table");
            if(fragment != null){
                fragment.reloadView();
            } else {
                openFragmentTable();
            }
        } else if (inputEvent.equals("open amount basket")){
            amountFrag = "basket";
            openFragmentAmount();
        } else if (inputEvent.equals("amount edited")){
            if (amountFrag.equals("basket")){
                amountFragment.dismiss();
                basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
                if (basketFragment != null) {
                    basketFragment.changeAmount(inputText);
                }
            } else if (amountFrag.equals("weight")){
                amountFragment.dismiss();
                handWeightSend(inputText);
            } else if (amountFrag.equals("sumopen")){
                amountFragment.dismiss();
                SmenaFragment fragment = (SmenaFragment) manager.findFragmentByTag("smena");
                if (fragment != null) {
                    fragment.openSmena(inputText);
                }

            } else if (amountFrag.equals("sumnal")){

                amountFragment.dismiss();

                if(set2can){
                    sumCloseSmena = inputText + ",null";
                    SmenaFragment fragment = (SmenaFragment) manager.findFragmentByTag("smena");
                    if (fragment != null) {
                        fragment.closeSmena(sumCloseSmena);
                    }
                } else {
                    sumCloseSmena = inputText + ",";
                    amountFrag = "beznal";
                    openFragmentAmount();
                }


            } else if (amountFrag.equals("beznal")) {
                amountFragment.dismiss();
                SmenaFragment fragment = (SmenaFragment) manager.findFragmentByTag("smena");
                if (fragment != null) {
                    fragment.closeSmena(sumCloseSmena + inputText);
                }

            }
        } else if (inputEvent.equals("update katalog")){
            updateCafeInfo();
        } else if (inputEvent.equals("reload basket")){
            basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
            if (basketFragment != null) {
                basketFragment.reloadNumerator();
                basketFragment.reloadView();
            }
        } else if (inputEvent.equals("find scanner")){
            if(!TextUtils.isEmpty(ScanerAddress)){
                BTScanner = bluetoothAdapter.getRemoteDevice(ScanerAddress);
                myThreadConnectBTScan = new ThreadConnectBTScanner(BTScanner);
                myThreadConnectBTScan.start();
            } else {
                if(isCameraGranted()) {
                    startScanning();
                }
            }
        }
    }

    public void showAlertWait(String waitText) {
        closeAlertWait();
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.loading,null);
            builder.setView(layout);
            TextView tvMessage = layout.findViewById(R.id.tvMessage);
            tvMessage.setText(waitText);
            imgSpinner = layout.findViewById(R.id.dlg_spinner);
            spinRotation = new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spinRotation.setDuration(1200);
            spinRotation.setInterpolator(new LinearInterpolator());
            spinRotation.setRepeatMode(Animation.RESTART);
            spinRotation.setRepeatCount(Animation.INFINITE);

            if (alertWait == null) {
                alertWait = builder.create();
                alertWait.show();
                imgSpinner.startAnimation(spinRotation);
            }
        });
    }

    public void closeAlertWait() {
        runOnUiThread(() -> {
            if (alertWait != null) {
                imgSpinner.clearAnimation();
                alertWait.dismiss();
                alertWait = null;
            }
        });
    }

    public void showAlertSdacha(String sumSdacha, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.sdacha_dialog,null);
        builder.setView(layout)
                .setCancelable(true);
        TextView tvText = layout.findViewById(R.id.tvText);
        TextView tvSdacha = layout.findViewById(R.id.tvSdacha);
        tvText.setText(text);
        tvSdacha.setText(sumSdacha);

        builder.create().show();
    }

    public void showAlertBarcode(String code){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Новый штрихкод")
                .setMessage("Товар " + productName + ". Опция: " + optionName + ". Отправить штрихкод на сервер.")
                .setCancelable(false)
                .setPositiveButton("Да", (dialog, id) -> {
                    Barcode barcode = new Barcode();
                    barcode.setOpt(Integer.valueOf(optionId));
                    barcode.setCode(code);
                    barcode.saveToBase(context);
                    ProductFragment fragment = (ProductFragment) manager.findFragmentByTag("product");
                    if (fragment != null && fragment.isVisible()) {
                        fragment.editProduct(new Item().getFromBase(idObjekt, context));
                    }
                    sendToServerBarcode(barcode);
                })
                .setNegativeButton("Нет", (dialog, id) -> { });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAlertNewBarcode(){
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Новый штрихкод")
                    .setMessage("Для добавления нового штрихкода\n выберите товар в каталоге.")
                    .setNegativeButton("Отмена", (dialog, id) -> newBarcode = null)
                    .setPositiveButton("Да", (dialog, id) -> {
                        stopScanning();
                        openFragmentKatalog();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    public void showAlertNewBarcodeAdmin(){
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Новый штрихкод")
                    .setMessage("Для добавления нового штрихкода\n выберите товар в каталоге.")
                    .setNegativeButton("Отмена", (dialog, id) -> newBarcode = null)
                    .setNeutralButton("Новый товар", (dialog, id) -> {
                        stopScanning();
                        newBarcodeProduct = newBarcode;
                        newBarcode = null;
                        sendToServerQueryProduct();
                    })
                    .setPositiveButton("Да", (dialog, id) -> {
                        stopScanning();
                        openFragmentProduct();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    public void BarcodeProcess(String inputCode) throws UnsupportedEncodingException {
        if(TextUtils.isDigitsOnly(inputCode)){
                if(inputCode.length() == 11){
                    Klient findedKlient = new Klient().findByPhone("+" + inputCode, context);
                    if (findedKlient.getId() != null){
                        runOnUiThread(() -> {
                            if (basketFragment.isVisible()){
                                basketFragment.selectedKlient(findedKlient.getKid());
                            } else {
                                openFragmentBasket();
                                if (basketFragment.isVisible()){
                                    basketFragment.selectedKlient(findedKlient.getKid());
                                }
                            }
                        });
                    } else {
                        redToast("Клиент не найден");
                    }
                } else {
                    String inCode = inputCode;
                    if (adminMode){
                        // Весовой штрихкод: префикс 2 (кроме 29), 13 цифр
                        if(inputCode.startsWith("2") && !inputCode.startsWith("29") && inputCode.length() == 13){
                            inCode = inputCode.substring(0,7);
                        }
                        Barcode barcode = new Barcode().getFromBase(inCode, context);
                        if(barcode.getCode() != null){
                            Option option = new Option().getFromBase(barcode.getOpt().toString(), context);

                            runOnUiThread(() -> {
                                ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                                if (productFragment != null && productFragment.isVisible()){
                                    stopScanning();
                                    productFragment.editProduct(new Item().getFromBase(option.getPid(),context));
                                }
                            });

                        } else {
                            newBarcode = inCode;
                            runOnUiThread(this::showAlertNewBarcodeAdmin);
                        }
                    } else {


                        if(inputCode.startsWith("2") && !inputCode.startsWith("29") && inputCode.length() == 13){
                            inCode = inputCode.substring(0,7);
                            String quantityStr = inputCode.substring(7,12);
                            Barcode barcode = new Barcode().getFromBase(inCode, context);
                            if(barcode.getCode() != null){
                                Option option = new Option().getFromBase(barcode.getOpt().toString(), context);
                                if (option.getPid() != null){
                                    runOnUiThread(() -> insertProduct(option.getPid().toString(), option.getOptid().toString(),
                                            quantityStr, "", "", "", "", ""));
                                }
                            } else {
                                newBarcode = inCode;
                                runOnUiThread(this::showAlertNewBarcode);
                            }
                        } else {
                            Integer price = 0;
                            // Обычный штрихкод: товар на продажу
                            productSelect(inCode, price, "", "", true, "");
                        }
                    }
                }
        } else {
            // Процессы для непостоянной длины штрихкода
            String type = inputCode.length() >= 3 ? inputCode.substring(0,3) : "";
            if (type.equals("ves")){
                // идет весовой сразу в корзину
                String data = inputCode.substring(3);
                String[] dataSplit = data.split("v");
                Option option = new Option().getFromBase(dataSplit[0],context);
                if (dataSplit.length > 1 && option.getPid() != null){
                    runOnUiThread(() -> insertProduct(option.getPid().toString(), dataSplit[0],
                            dataSplit[1], "", "", "", "", ""));
                }
            } else if (type.equals("coo")){
                // ищет вариант по id продукта и заносит в корзину
                String data = inputCode.substring(3);
                String[] dataSplit = data.split("v");
                Option option = new Option().getByIdProd(dataSplit[0],context);
                if (dataSplit.length > 1 && option.getPid() != null){
                    runOnUiThread(() -> insertProduct(dataSplit[0], option.getOptid().toString(),
                            dataSplit[1], "", "", "", "", ""));
                }
            } else if (type.equals("cod")){
                // ищет вариант по коду прод в шк
                String data = inputCode.substring(3);
                String[] dataSplit = data.split("v");
                Option option = new Option().getByIdProdD(dataSplit[0],context);

                if (dataSplit.length > 1 && option.getPid() != null){
                    runOnUiThread(() -> insertProduct(dataSplit[0], option.getOptid().toString(),
                            dataSplit[1], "", "", "", "", ""));
                }
            } else if (type.equals("dat")){
                // Расшифровка штрихкода с информацией о сроке реализации товара.
                String data = inputCode.substring(3);
                if (data.length() == 12){
                    String year = data.substring(0,4);
                    String month = data.substring(4,6);
                    String day = data.substring(6,8);
                    String hour = data.substring(8,10);
                    String minute = data.substring(10);
                    // Если текущая дата больше срока проинформировать
                    if (DateUtils.getCurrentDate("yyyyMMddHHmm").compareTo(data) > 0){
                        yellowToast("Продукт просрочен");
                    } else {
                        // Если дата в штрихкоде больше текущей даты
                        greenToast("Срок реализации до: \n" + year + "-" + month + "-" + day + "\n" + hour + ":" + minute);
                    }
                }
            } else if (type.equals("fio")){
                String[] fioArr = inputCode.split(":");
                if (fioArr.length < 3) {
                    return;
                }
                String name = fioArr[1];
                String phone = fioArr[2];
                Klient klient = new Klient().findOrCreateByPhone(phone, name, context);
                greenToast(name + "\n" + phone);
                if (klient.getId() != null){
                    runOnUiThread(() -> {
                        if(basketFragment.isVisible()){
                            basketFragment.selectedKlient(klient.getKid());
                        } else {
                            openFragmentBasket();
                            if(basketFragment.isVisible()){
                                basketFragment.selectedKlient(klient.getKid());
                            }
                        }
                    });
                } else {
                    redToast("Клиент не найден");
                }

            } else if (inputCode.length() == 29){
                // Код из 29 символов: gtin, серия и цена в base80
                String gtin = inputCode.substring(0,14);
                String seria = inputCode.substring(14,21);
                String price = inputCode.substring(21,25);
                if (TextUtils.isDigitsOnly(gtin)){
                    productSelect(gtin.substring(1), base80toInt(price), gtin, seria,
                            true, inputCode);
                    greenToast("gtin: " + gtin + "\n serial: " + seria);
                    Mark mark = new Mark();
                    mark.setIdprod(0);
                    mark.setGtin(gtin);
                    mark.setSerial(seria);
                    mark.insertToBase(context);
                }
            } else if (inputCode.contains("\u001D")) {
                String[] dim;
                dim = inputCode.split("\u001D");

                String data7_fnc1;
                String classPHarm;

                String gtin = "";
                String ser = "";
                String price = "";
                //выделим первый набор данных: гтин, по которому найти продукт в каталоге, и серийный номер
                if (dim.length > 1 && dim[0].length() >= 18) {
                    gtin = dim[0].substring(2, 16);
                    ser = dim[0].substring(18);
                    //проверим второй, возможно в нем цена
                    if (dim[1].startsWith("91")) {
                        //фнс1 данные вторичного типа уникальность
                        data7_fnc1 = dim[1].substring(2);
                    } else if (dim[1].startsWith("80") && dim[1].length() >= 10) {
                        classPHarm = dim[1].substring(4, 10);
                        price = classPHarm;
                    }
                    if (dim[1].startsWith("93")) {
                        data7_fnc1 = dim[1].substring(2);
                    }
                }
                //теперь резервный набор, и возможно вторичный набор кассовый
                if (dim.length > 2) {
                    if (dim[2].startsWith("93") || dim[2].startsWith("92")) {
                        classPHarm = dim[2].substring(2);
                    } else if (dim[2].startsWith("31") && dim[2].length() >= 4){
                        classPHarm = dim[2].substring(4);
                    }
                }

                if (gtin.length() > 0) {
                    Mark mark = new Mark();
                    mark.setIdprod(0);
                    mark.setGtin(gtin);
                    mark.setSerial(ser);
                    mark.insertToBase(context);


                    String code = gtin.substring(1);
                    if (price.length() > 0 && TextUtils.isDigitsOnly(price)) {
                        productSelect(code, Integer.valueOf(price) / 10, gtin, ser,
                                false, inputCode);
                    } else {
                        productSelect(code, 0, gtin, ser, true, inputCode);

                    }
                }
            }
        }

    }

    private int base80toInt(String s) {
        int res = 0;
        int count = 0;
        while (count < s.length()) {
            ++count;
            if(count == s.length()) {
                res += (int) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?"
                        .indexOf(s.substring(count-1));
            } else {
                res += (int) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?"
                        .indexOf(s.substring(count-1, count));
                res *= 80;
            }
        }
        return res;
    }

    public void productSelect(String inputCode, Integer inputPrice, String gtinCode,
                              String serialCode, Boolean addToBasket, String fullCode){
        String inCode = inputCode;
        Barcode barcode = new Barcode().getFromBase(inCode, context);
        if(barcode.getCode() != null){
            Option option = new Option().getFromBase(barcode.getOpt().toString(), context);
            if(!option.getPrice().toString().equals(inputPrice.toString())){
                if(inputPrice > 0){
                    option.setPrice(inputPrice);
                    option.saveToBase(context);
                    SendPrice sendPrice = SendPrice.getForSend(context);
                    sendPrice.setPriceid(option.getOptid());
                    sendPrice.setCena(inputPrice);
                    sendPriceToServer(sendPrice);
                }
            }
            if (addToBasket){
                if (cafeInfo.getCrpt().length() > 0 && fullCode.contains("\u001D")){
                    apiCrpt.setOnVerificationResultListener(this);
                    apiCrpt.verifyMarkingCode(option.getPid().toString(),
                            barcode.getOpt().toString(),
                            option.getOpt(), gtinCode, serialCode,
                            fullCode);
                } else {
                    runOnUiThread(() -> sendProductToBasket(option.getPid().toString(),
                            barcode.getOpt().toString(),
                            option.getOpt(), gtinCode, serialCode,
                            fullCode, "", ""));
                }
            }
        } else {
            redToast("Товар не найден");
            newBarcode = inCode;
            showAlertNewBarcode();
        }
    }
}
