package ru.norvilio.norvilio.light;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener,
        KeyboardFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener, ProductFragment.OnFragmentInteractionListener,  ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    SettingsFragment settingsFragment;
    BasketFragment basketFragment;
    KatalogFragment katalogFragment;
    FragmentManager manager;
    FragmentTransaction transaction;
    Context context;
    private Snackbar snackbar;
    private CodeScanner mCodeScanner;
    public Numerator numerator;
    public ArrayList<Personal> waterList;
    public Smena smena;
    public Personal personalInfo;
    public Obnolor obnolorPrinter;
    public ObnolorFiscalPrinter obnolor;
    private Socketmanager mSockManager;
    private SocketClient mTcpClientCash;
    private SocketClient mTcpClientCook;
    private FrameLayout frame1;
    String registered;
    public Boolean smenaOpen;
    public Boolean adminMode;
    public Order order;
    public String openOrdersTip;
    public Klient klient;
    private Timer myTimer;
    BluetoothAdapter bluetoothAdapter;

    private static int REQUEST_ENABLE_BT;
    private static long back_pressed;

    public Boolean weightPresent;


    private BluetoothDevice deviceWeight;
    private Boolean BLEWeight;
    private ArrayList<byte[]> bufferWeightBLE;


    private String WeightAddress;
    /**
     * Connection state of the BLE scale.
     */
    private enum Connected { False, Pending, True }


    private SocketServer mServer;
    private Connected connectedBLE;
    private SerialSocket serialSocket;
    private SerialService serialService;

    @Override
    public void onBackPressed() {

        // Проверка на то, что drawer открыт и его нужно закрыть
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        Fragment ord = manager.findFragmentByTag("orders");
        Fragment sme = manager.findFragmentByTag("smena");
        Fragment bas = manager.findFragmentByTag("basket");
        Fragment kli = manager.findFragmentByTag("klient");
        Fragment set = manager.findFragmentByTag("settings");
        Fragment pay = manager.findFragmentByTag("payment");
        Fragment chu = manager.findFragmentByTag("chut");
        Fragment aut = manager.findFragmentByTag("autorise");
        Fragment tab = manager.findFragmentByTag("table");
        Fragment opt = manager.findFragmentByTag("option");
        Fragment ope = manager.findFragmentByTag("operation");
        Fragment qr = manager.findFragmentByTag("QR");
        ProductFragment prod = (ProductFragment) manager.findFragmentByTag("product");
        KatalogFragment kat = (KatalogFragment) manager.findFragmentByTag("katalog");

        // закрываем сканер qr кода если он был открыт
        stopScanning();

        // The first matching branch wins. An open drawer is closed first, then the tagged
        // fragments are checked in this order, and a visible fragment with no branch does nothing.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (aut != null && aut.isVisible()) {
                finish();
            } else if (bas != null && bas.isVisible()) {
                // back_pressed is static and is stamped on every press here. A press at t followed
                // by one at t+1500 exits, while one at t+2500 only shows the toast again.
                if (back_pressed + 2000 > System.currentTimeMillis())
                    super.onBackPressed();
                else
                    yellowToast("Нажмите еще раз для выхода!");
                back_pressed = System.currentTimeMillis();
            } else if (ord != null && ord.isVisible()) {
                openFragmentBasket();
            } else if (kli != null && kli.isVisible()) {
                openFragmentBasket();
            } else if (set != null && set.isVisible()){
                if (back_pressed + 2000 > System.currentTimeMillis())
                    super.onBackPressed();
                else
                    yellowToast("Нажмите еще раз для выхода!");
                back_pressed = System.currentTimeMillis();
            } else if (pay != null && pay.isVisible()) {
                openFragmentBasket();
            } else if (chu != null && chu.isVisible()) {
                openFragmentBasket();
            } else if (opt != null && opt.isVisible()) {
                openFragmentKatalog();
            } else if (ope != null && ope.isVisible()) {
                openFragmentBasket();
            } else if (qr != null && qr.isVisible()) {
                openFragmentPayment();
            } else if (tab != null && tab.isVisible()) {
                openFragmentBasket();
            } else if (prod != null && prod.isVisible()) {
                // An idObjekt of 0 leaves for settings. Any other value keeps the product fragment
                // and rebuilds its view.
                if (prod.idObjekt.intValue() == 0)
                    openFragmentSettings();
                else
                    prod.makeView();
            } else if (sme != null && sme.isVisible()) {
                openFragmentBasket();
            } else if (kat != null && kat.isVisible()) {
                stopScanning();
                // A categoryIndex above 0 returns the catalog to its top level. At 0, back goes to
                // the basket.
                if (kat.categoryIndex > 0)
                    kat.goHome();
                else
                    openFragmentBasket();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // закрываем сканер qr кода если он был открыт
        stopScanning();

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Only the exact string "true" unlocks the menu. Any other value sends every item to
        // authorisation.
        if (registered.equals("true")) {
            if (id == R.id.nav_exit) {
                // Exit restarts the app's launch activity with CLEAR_TOP, which removes the
                // activities above it.
                Intent mStartActivity = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            } else if (adminMode){
                openFragmentSettings();
            } else if (id == R.id.nav_newoper) {
                openFragmentOperation();
            }
            else if (id == R.id.nav_basket) {
                openFragmentBasket();
            } else if (id == R.id.nav_orders) {
                // openOrdersTip selects the list ("open", "inet", "back", "smena") and is assigned
                // before a fresh OrdersFragment is created.
                openOrdersTip = "open";
                openFragmentOrders();
            } else if (id == R.id.nav_list_inet) {
                openOrdersTip = "inet";
                openFragmentOrders();
            } else if (id == R.id.nav_closed) {
                openOrdersTip = "back";
                openFragmentOrders();
            } else if (id == R.id.nav_allsmena) {
                openOrdersTip = "smena";
                openFragmentOrders();
            } else if (id == R.id.nav_smena) {
                openFragmentSmena();
            } else if (id == R.id.nav_katalog) {
                openFragmentKatalog();
            } else if (id == R.id.nav_reload) {
                checkBaseUpdate();
            }

        } else {
            openFragmentAuthorisation();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        // The server is created only when none exists. Both onStart and onResume check, so only
        // the first of them starts it.
        if(this.mServer == null){
            this.mServer = new SocketServer((message, klient) -> parseMessage(message, klient));
            this.mServer.start();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // onDestroy cancels again, which may hit an already cancelled timer; Timer.cancel then has
        // no effect.
        if(this.myTimer !=null){
            this.myTimer.cancel();
        };
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serialService = ((SerialService.SerialBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service also marks the scale as disconnected.
        serialService = null;
        connectedBLE = Connected.False;
    }

    /*
     * SerialListener
     */
    @Override
    public void onSerialConnect() {
        // The weight flags and indicator are set before the state becomes True.
        BLEWeight = true;
        weightPresent = true;
        greenToast("Bесы подключены");
        setColorWeigt(true);
        connectedBLE = Connected.True;
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Same API 18 guard as in connectBLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            disconnectBLE();
        }
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Chunks are stored as they arrive, one list entry per read, and are not joined here.
        bufferWeightBLE.add(data);
    }

    @Override
    public void onDestroy() {
        if(this.myTimer !=null){
            this.myTimer.cancel();
        };
        if (mTcpClientCash != null) {
            mTcpClientCash.stopClient();
        }
        if (mTcpClientCook != null) {
            mTcpClientCook.stopClient();
        }
        if(this.mSockManager != null){
            this.mSockManager.close();
        }

        if(this.mCodeScanner!=null){
            this.mCodeScanner.releaseResources();
            // It is set to null after release so later calls do not reuse the released scanner.
            this.mCodeScanner = null;
        }

        if(this.mServer!=null){
            this.mServer.close();
        }

        // закроем принтер
        if(obnolorPrinter != null){
            // The disconnect runs on its own thread, so onDestroy does not wait for the printer.
            // Errors are only printed.
            Thread closePrinter = new Thread(() -> {
                try {
                    obnolorPrinter.disconnect(obnolor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            closePrinter.start();
        }

        super.onDestroy();
    }

    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                // Returns false while the request is pending. The answer arrives later in
                // onRequestPermissionsResult, so the caller has to ask again.
                return false;
            }
        }
        else {
            return true;
        }
    }

    public boolean isCameraGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // A grant for request code 15 starts the scanner from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 15);
                return false;
            }
        } else {
            return true;
        }
    }

    private void checkIsAndroidO() {
        // From Android O on, installing the update needs the per-app permission to install
        // packages. Earlier versions go straight to startUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getPackageManager().canRequestPackageInstalls()) {
                startUpdate();
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 3);
            }
        } else {
            startUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // разрешение на установку пакетов
            case 3:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startUpdate();
                } else {
                    // A refusal opens the unknown-sources settings with request code 4.
                    // onActivityResult reruns checkIsAndroidO only when that returns RESULT_OK.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 4);
                }
                return;
            // разрешение на камеру
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 4);
                }
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // возврат из настроек установки пакетов
                case 4:
                    checkIsAndroidO();
                    break;

                // картинка из файла загрузок
                case 5:
                    // The file name in Download is fixed. decodeFile returns null for a missing or
                    // undecodable file, and that null is passed on to saveImage.
                    final String dirr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/temp.jpg";
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(dirr, options);
                    saveImage(bitmap);
                    break;

                // картинка из галереи
                case 6:
                    // bmap stays null if reading fails, and saveImage then receives null.
                    Bitmap bmap = null;
                    try {
                        bmap = MediaStore.Images.Media.getBitmap(getApplication().getContentResolver(), data.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    saveImage(bmap);
                    break;
            }

        } else if(requestCode == 1){
            // Request code 1 with a result other than RESULT_OK means Bluetooth was not turned on,
            // and the activity closes.
            redToast("BlueTooth не включён");
            finish();
            return;
        }
    }

    private void startScanning() {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        scannerView.setVisibility(View.VISIBLE);
        // The scanner is created once and reused. onDestroy releases it and sets it back to null.
        if (mCodeScanner==null){
            mCodeScanner = new CodeScanner(this, scannerView);
        }
        // The callback is replaced on every startScanning call. It is wrapped in runOnUiThread so
        // fragment lookups and view changes happen on the UI thread.
        mCodeScanner.setDecodeCallback(result -> runOnUiThread(() -> {

            String scanString = result.getText();
            String apiTips = KatalogFragment.apiGroup;

            // проверим что-то отсканировали если нет то и скрывать сканер незачем
            if(scanString.length()==0) return;

            // проверим на то что в списке товаров по спец ману ничего не нашли
            if(scanString.equals("-1")){
                // This branch does not return, so "-1" still goes through the switch below. The
                // list fragment's timer is stopped before a basket line with an empty code is
                // added.
                KatalogListFragment fst = (KatalogListFragment) manager.findFragmentByTag("katalog_list");
                if(fst!=null &&fst.isVisible()){
                    fst.apiCrpt.stopTimer();
                    Basket basket = new Basket();
                    fst.addBasket(fst, basket, "");
                    stopScanning();
                }
            }

            // проверим что мы на открытом фрагменте каталог
            KatalogFragment vst = (KatalogFragment) manager.findFragmentByTag("katalog");


            // для списка товаров с кодом 248 используем вариант сканера balt2
            Fragment fst = manager.findFragmentByTag("katalog_list");
            if(fst!=null &&fst.isVisible()){
                KatalogListFragment katf = (KatalogListFragment) fst;
                // Only a visible list fragment with resCode 248 changes the variant. Otherwise
                // apiTips keeps the value of KatalogFragment.apiGroup read at decode time.
                if (katf.resCode==248)
                    apiTips = "balt2";
            }

            // There is no default case, so an unmatched apiTips does nothing with the code and
            // leaves the scanner open. "cal_weight", "california" and "m.two" also keep it open
            // for further scans.
            switch (apiTips){
                case "california":
                    if(vst!=null &&vst.isVisible()) {
                        // проверим, что это именно марка пива, а не другой QR код
                        if (scanString.length() > 80) {
                            // The GTIN is the 14 characters after the first "01", and the counter
                            // is the 7 characters after the first "21". For a code starting with
                            // "01", the GTIN is indexes 2 to 15.
                            int igtin = scanString.indexOf("01");
                            int ischt = scanString.indexOf("21");
                            String gtin = scanString.substring(igtin + 2, igtin + 16);
                            String schet = scanString.substring(ischt + 2, ischt + 9);
                            new CaliforniaScan2(this, gtin, schet);
                        }
                        // не будем скрывать сканер
                    }
                    break;
                case "m.two":
                    if(vst!=null &&vst.isVisible()) {
                        new CaliforniaScan2(this, scanString, null);
                    }
                    break;
                case "valet":
                    if (vst != null && vst.isVisible()) {
                        // проверим, что это именно марка пива, а не другой QR код
                        if (scanString.length() > 25) {
                            if(!scanString.contains("/")) {
                                new CaliforniaScan2(this, scanString, null);
                            } else {
                                // With a '/', the GTIN is the 15 characters at indexes 2 to 16,
                                // and the counter is whatever follows the last '/'.
                                String gtin = scanString.substring(2, 15 + 2);
                                String schet = scanString.substring(scanString.lastIndexOf("/") + 1);
                                new CaliforniaScan2(this, gtin, schet);
                            }
                            stopScanning();
                        }
                    }
                    break;
                case "build":
                    if (vst != null && vst.isVisible()) {
                        // проверим, что это именно марка пива, а не другой QR код
                        if (scanString.length() > 25) {
                            new CaliforniaScan2(this, scanString, null);
                            stopScanning();
                        }
                    }
                    break;
                case "balt":
                    if(fst!=null &&fst.isVisible()){
                        KatalogListFragment katf = (KatalogListFragment) fst;
                        katf.rstText = scanString;
                        if(katf.gtin==null) {
                            katf.makeProd(katf, new Product(0), vst);
                        }
                        stopScanning();
                    }
                    break;
                case "balt2":
                    if(fst!=null &&fst.isVisible()){
                        KatalogListFragment katf = (KatalogListFragment) fst;
                        katf.rstText = scanString;
                        if(katf.gtin==null) {
                            katf.makeProd(katf, new Product(0), vst);
                        }
                        stopScanning();
                    }
                    break;
                case "cal_weight":
                    break;
                case "matrica":
                    if(fst != null && fst.isVisible()){
                        // In the list branch the GTIN is the first 16 characters and the counter
                        // is read from the first "serial" onward, so the code must be at least 16
                        // characters long and contain "serial".
                        String gtin = scanString.substring(0, 16);
                        String schet = scanString.substring(scanString.indexOf("serial"));
                        if (schet.contains("/")) {
                            // With a '/', the counter runs from just after the first '/' up to the
                            // fixed end index 7 of the "serial..." text. Without one, it is the 7
                            // characters at indexes 12 to 18.
                            schet = schet.substring(schet.indexOf('/') + 1, 7);
                        } else {
                            schet = schet.substring(12, 19);
                        }
                        KatalogListFragment frt = (KatalogListFragment) fst;
                        frt.aboutProduct.setGtin(gtin);
                        frt.aboutProduct.setSchetchik(schet);
                        frt.aboutProduct.setIsMarka("true");
                        Basket newBasket;
                        newBasket = new Basket();
                        newBasket.setGtin(gtin);
                        newBasket.setSchetchik(schet);
                        frt.addBasket(frt, newBasket, "");
                        stopScanning();
                    } else if(vst != null && vst.isVisible()) {
                        // проверяем марку пива
                        String gtin = scanString.substring(2, 2 + 13);
                        String schet = scanString.substring(25);
                        // в марке счётчик начинается с 00000, а в базе с 0000000
                        new CaliforniaScan2(this, gtin, "0" + schet);
                        stopScanning();
                    }
            }
        }));

        // если нажали долгое нажатие - закрыть сканер qr кода
        scannerView.setOnLongClickListener(view -> {
                stopScanning();
            return true;
        });

        // A tap restarts the preview, and a long press closes the scanner.
        scannerView.setOnClickListener(view -> mCodeScanner.startPreview());

        mCodeScanner.startPreview();
    }

    private void stopScanning() {
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        if (scannerView != null){
            // INVISIBLE keeps the view's layout space. The null checks let this run before the
            // scanner was ever created.
            scannerView.setVisibility(View.INVISIBLE);
            if(mCodeScanner!=null) {
                mCodeScanner.stopPreview();
            }
        }
    }

    private void connectBLE() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                // The service connects before the socket because the socket is given the service.
                // Any exception goes to onSerialConnectError.
                serialSocket = new SerialSocket();
                serialService = new SerialService();
                serialService.connect(this, "Connected to " + this.WeightAddress);
                serialSocket.connect(this, serialService, deviceWeight);
            } catch (Exception e) {
                onSerialConnectError(e);
            }
        }
    }

    private void disconnectBLE() {
        // The state is set to False before closing, so it reads False even if a disconnect call
        // throws.
        connectedBLE = Connected.False;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            serialSocket.disconnect();
            serialService.disconnect();
        }
    }

    @Override
    public void onStart() {
        if(this.mServer == null){
            this.mServer = new SocketServer((message, klient) -> parseMessage(message, klient));
            this.mServer.start();
        }
        super.onStart();

        // включим блютуз
        if(REQUEST_ENABLE_BT == 1) {
            // Enabling is asked for only when REQUEST_ENABLE_BT is 1, which matches the code that
            // onActivityResult treats as the Bluetooth request.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    public void startFirstFrarments(){
        // smena is replaced by a new object loaded from the base. personalInfo is filled in place,
        // so it must already exist.
        smena = new Smena().getFromBase(numerator.getSmena(), context);
        personalInfo.getFromBase(numerator.getPersonal(), context);

        // Post "11" switches to admin mode and opens the product fragment. Any other post checks
        // the shift and opens the catalog. setActivSettings runs either way.
        if(personalInfo.getPost().equals("11")) {
            adminMode = true;
            openFragmentProduct();
        } else {
            checkOpenSmena();
            openFragmentKatalog();
        }

        setActivSettings();
    }

    public void makeWaiterList(){
        waterList = Personal.getFromBaseListWaiters(context);
    }

    private void makeSnackbar(String message) {
        int dur = Snackbar.LENGTH_SHORT;
        snackbar = Snackbar.make((View) frame1, message, dur); // сообщение
        snackbar.show();
    }

    public void selectedKlient(Integer klient_Id){
        if(smenaOpen) {
            // With no open check number, newCheck runs first so the client is attached to a new
            // check.
            if (numerator.getNumBasOpen().length() == 0) {
                newCheck();
            }
            order.setKlient(klient_Id);
            klient = new Klient().getFromBaseByKid(klient_Id, context);
            // The discount is taken from the client's record.
            order.setSkidka(klient.getSkidka_id());
            order.saveToBase(context);
            makeSnackbar(klient.getName());
        }
    }

    public void selectTable(Integer table_Id){
        if(smenaOpen) {
            if (numerator.getNumBasOpen().length() == 0) {
                newCheck();
            }
            order.setTable(table_Id);
            order.saveToBase(context);
            makeSnackbar("стол "+table_Id.toString());
            openFragmentKatalog();
        }
    }

    public void setBasket(Basket newBasket){
        if(smenaOpen) {
            makeSnackbar(newBasket.getName() + " " + newBasket.getOption()+" "+newBasket.getAmount().toString());

            // The catalog total is refreshed even when the catalog is hidden. The basket is
            // reloaded only when visible.
            katalogFragment = (KatalogFragment) manager.findFragmentByTag("katalog");
            if (katalogFragment != null) {
                katalogFragment.setOrderSumma();
            }

            basketFragment = (BasketFragment) manager.findFragmentByTag("basket");
            if ((basketFragment != null)&&(basketFragment.isVisible())) {
                basketFragment.reloadView();
            }
        }
    }

    public void openFragmentAuthorisation() {
        transaction = manager.beginTransaction();
        AuthorisationFragment authorisationFragment = (AuthorisationFragment) manager.findFragmentByTag("autorise");

        // A new fragment is added only when none carries the tag. Otherwise the existing one is
        // reused.
        if(authorisationFragment==null){
            AuthorisationFragment newAuthorisationFragment = new AuthorisationFragment();
            transaction.add(R.id.frame1, newAuthorisationFragment, "autorise");
        } else {
            transaction.replace(R.id.frame1, authorisationFragment, "autorise");
        }

        // commit is asynchronous, so a tag lookup made right after it does not find the fragment
        // until the transaction runs.
        transaction.commit();
    }

    public void openFragmentBasket() {
        transaction = manager.beginTransaction();
        // This uses the basketFragment field, not a tag lookup. setBasket reassigns the field from
        // a tag lookup, and a null result there makes the next call add a new fragment.
        if(basketFragment==null){
            basketFragment = new BasketFragment();
            transaction.add(R.id.frame1, basketFragment, "basket");
        } else {
            transaction.replace(R.id.frame1, basketFragment, "basket");
        }
        transaction.commit();
    }

    public void openFragmentOperation() {
        Fragment Operation = manager.findFragmentByTag("operation");
        if(Operation==null) Operation = new OperationFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, Operation, "operation");
        transaction.commit();
    }

    public void openFragmentOrders() {
        // Orders, QR and payment always get a new instance, so their state does not carry over.
        // The other screens are reused by tag.
        OrdersFragment vstFragment = new OrdersFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, vstFragment, "orders");
        transaction.commit();
    }

    public void openFragmentQR() {
        QRFragment qrf = new QRFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, qrf, "QR");
        transaction.commit();
    }

    public void openFragmentSmena() {
        Fragment smena = (SmenaFragment) manager.findFragmentByTag("smena");
        if(smena==null) smena = new SmenaFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, smena, "smena");
        transaction.commit();
    }

    public void openFragmentKatalog() {
        Fragment Katalog = (KatalogFragment) manager.findFragmentByTag("katalog");
        if(Katalog==null) Katalog = new KatalogFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, Katalog, "katalog");
        transaction.commit();
    }

    public void openFragmentKlient() {
        Fragment Klient = manager.findFragmentByTag("klient");
        if(Klient==null) Klient = new KlientFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, Klient, "klient");
        transaction.commit();
    }

    public void openFragmentSettings() {
        settingsFragment = (SettingsFragment) manager.findFragmentByTag("settings");
        if(settingsFragment==null) settingsFragment = new SettingsFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, settingsFragment, "settings");
        transaction.commit();
    }

    public void openFragmentProduct() {
        Fragment product = manager.findFragmentByTag("product");
        if(product == null) product = new ProductFragment();
        transaction =  manager.beginTransaction();
        transaction.replace(R.id.frame1, product, "product");
        transaction.commit();
    }

    public void openFragmentPayment() {
        Fragment Payment = new PaymentFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, Payment, "payment");
        transaction.commit();
    }

    public void openFragmentKassaList() {
        Fragment kassaList = manager.findFragmentByTag("kassaList");
        if (kassaList==null) kassaList = new KassaListFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, kassaList, "kassaList");
        transaction.commit();
    }

    public void openFragmentChut() {
        Fragment chut = manager.findFragmentByTag("chut");
        if(chut==null) chut = new MessageFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, chut, "chut");
        transaction.commit();
    }

    public void openFragmentTable() {
        Fragment table = manager.findFragmentByTag("table");
        if(table==null) table = new TableFragment();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.frame1, table, "table");
        transaction.commit();
    }
}
