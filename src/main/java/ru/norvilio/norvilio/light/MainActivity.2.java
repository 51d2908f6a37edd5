package ru.norvilio.norvilio.light;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import jpos.FiscalPrinter;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;

/**
 * Single activity that hosts all fragments and receives their callbacks. It also receives service
 * connection, serial and CRPT verification events.
 */
public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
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
        ServiceConnection,
        SerialListener,
        ApiCrpt.OnVerificationResultListener
{
    Context context;
    ThreadConnectBTWeight myThreadConnectBTWeight;
    BluetoothAdapter bluetoothAdapter;
    private UUID myUUID;
    private static int REQUEST_ENABLE_BT;
    private static long back_pressed;
    public static NorvilioApi norvilioApi;
    MediaPlayer mPlayBeep;


    public Boolean printerPresent;
    public Boolean adminMode;
    public String StringSumItogo;
    private Boolean freeWeight;
    private String weightSend;
    private String idOpt;
    private String idProd;
    public Boolean scanPresent;
    private Boolean BLEWeight;
    private String ScanerAddress;
    private String WeightAddress;
    public String inputText;
    public String amountFrag;
    public String editedText;
    public String openOrdersTip;
    public String openOrdersParam;
    public Boolean smenaOpen;
    public Boolean noWaitMark;
    public Boolean goodSend;
    public Boolean goodSendCash;
    public Boolean goodSendCook;
    public Boolean edit;
    public Boolean baseOpen;
    private Boolean badSendCash;
    private Boolean badSendCook;
    private Boolean badSendCookMonitor;
    private Boolean badSendOrderMonitor;
    public Boolean weightPresent;
    public Boolean kkmFind;
    public Boolean printReceipt;
    public Boolean deliverers;
    public Integer skidka_id;
    public Long sumSkidka;
    public Long sumCheck;
    public Long sumService;
    public Long sumDelivery;
    public Long sumTimer;
    public Integer numGuest;
    public Integer numPrints;
    public Integer intNal;
    public Integer intBeznal;
    public Integer intBonus;
    public Integer intVnes;
    public Integer intSdacha;
    public Integer intOkrugl;
    public Integer delProduct;
    public Klient klient;
    public Order order;
    public Kassa kassa;
    public Kkm kkm;
    private StringBuilder sb;
    private SocketServer mServer;
    private String myIpAddress;
    String registered;
    public Integer idObjekt;
    private ArrayList<Markup> markups;
    private Timesend timesend;


    private BluetoothDevice deviceScanner;
    private BluetoothDevice deviceWeight;


    public String ClientName;
    public String ClientLegalName;
    public String ClientPhone;
    public String ClientWeb;
    private String pathToApk;

    public Personal personalInfo;

    public Integer menuSelected;
    private Boolean isPrinting;
    private Boolean lockPrinters;

    public Boolean monCookFree;
    public Boolean monOrderFree;
    public Boolean monBuyerFree;

    private SocketClient mTcpClientCash = null;
    private SocketClient mTcpClientCook = null;
    private Equipment monitorCook;
    private ArrayList<Equipment> equipments;
    private ArrayList<Equipment> equipmentsEthernet;
    public Basket basketSelect;

    public Atol atolPrinter;
    public Obnolor obnolorPrinter;
    public IFptr fptr;
    public ObnolorFiscalPrinter obnolor;

    DataResive dataResiveInfo;
    private Integer trySendCash;
    private Integer trySendCook;
    public Boolean kkmPresent;
    public Boolean set2can;

    public Cafe cafeInfo;
    public ArrayList<Order> sendToCook;
    public ArrayList<Order> sendToCash;
    public ArrayList<Kassa> sendToKassa;
    public ArrayList<Basket> newList;
    public ArrayList<Printer> printers;
    public ArrayList<Personal> waterList;
    public ArrayList<Basket> basketList;
    ArrayList<Action> actions;
    ArrayList<String> toMonBuyer;
    ReentrantLock rlockMonCook;
    ReentrantLock rlockMonOrder;
    ReentrantLock rlockMonBuyer;
    HashMap<String, String> toMonCook;
    HashMap<String, String> toMonOrder;
    public Boolean chanalFreeCash;
    public Boolean chanalFreeCook;
    public Boolean setMonitorBuyer;
    public Boolean setMonitorCook;
    public Boolean setMonitorOrder;
    public Boolean setPovar;
    private String ipMonitorBuyer;
    private String ipMonitorCook;
    private String ipMonitorOrder;
    private String ipPovar;

    private Socketmanager mSockManager;

    private String CookScanerAddress;

    private Toolbar toolbar;
    private FrameLayout frame1;

    FragmentManager manager;

    public Numerator numerator;
    public String klientPhone;

    KatalogFragment katalogFragment;
    BasketFragment basketFragment;

    public Boolean isRequiresSignature;
    public TransactionItem transactionItem;
    public String transactionID;
    public Boolean waitTerminalAnswer;
    public PaymentController paymentController;

    private APIAuthResult resultpay;

    private ApiCrpt apiCrpt;

    public String BankName;
    public boolean ChanalFree;
    public Account Account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so it applies to the
        // window and the inflated views.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        frame1 = findViewById(R.id.frame1);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // registered survives recreation through the saved state and is "false" on a fresh start.
        // It decides at the end whether to go through demo or authorisation or to open the first
        // fragments directly.
        if (savedInstanceState != null) {
            registered = savedInstanceState.getString("registered");
        } else {
            registered = "false";
        }

        context = getApplicationContext();
        norvilioApi = Controller.getApi();
        cafeInfo = (new Cafe()).getFromBase(context);

        // With no stored cafe id, default settings are written once, together with a Timesend
        // record holding the current time, so later starts read them from the base.
        if (cafeInfo.getIdcafe() == null) {
            cafeInfo.setIdcafe("1");
            cafeInfo.setName("1");
            cafeInfo.setNamecafe("Кафе России");
            cafeInfo.setCtype("0");
            cafeInfo.setPhone("0");
            cafeInfo.setBody("");
            cafeInfo.setToken("");
            cafeInfo.setFooterChek("");
            cafeInfo.setBannerChek("");
            cafeInfo.setPrinter(1);
            cafeInfo.setCookIp("0");
            cafeInfo.setTclogin("demo@merchant.example");
            cafeInfo.setTcpass("TC_PASSWORD_PLACEHOLDER");
            cafeInfo.setCrpt("");
            cafeInfo.setStat(false);
            cafeInfo.setUseTable(false);
            cafeInfo.setUseWaiter(false);
            cafeInfo.setUseDelivery(false);
            cafeInfo.setRoutFr(false);
            cafeInfo.setStat(false);
            cafeInfo.setSchet(false);
            cafeInfo.setKkmprint("False");
            cafeInfo.saveToBase(context);

            timesend = new Timesend();
            timesend.setTimestamp(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
            timesend.saveToBase(context);
        }
        getSupportActionBar().setTitle("");

        // timesend is always reloaded from the base, so the record created just above is read back
        // rather than used directly.
        timesend = new Timesend();
        timesend = timesend.getFromBase(context);

        order = new Order();
        order.setKlient(0);
        kassa = new Kassa();
        sendToCook = new ArrayList<>();
        sendToCash = new ArrayList<>();
        sendToKassa = new ArrayList<>();
        newList = new ArrayList<>();
        printers = new ArrayList<>();
        waterList = new ArrayList<>();
        basketList = new ArrayList<>();
        actions = new ArrayList<>();

        adminMode = false;
        noWaitMark = true;
        chanalFreeCash = true;
        chanalFreeCook = true;
        monCookFree = true;
        monOrderFree = true;
        monBuyerFree = true;
        goodSendCash = false;
        goodSendCook = false;
        goodSend = false;
        kkmPresent = false;
        isPrinting = false;
        lockPrinters = false;

        weightPresent = false;
        kkmFind = false;
        printReceipt = true;
        trySendCash = 0;
        trySendCook = 0;
        idObjekt = 0;
        mTcpClientCash = null;
        mTcpClientCook = null;
        toMonCook = new HashMap<String, String>();
        toMonOrder = new HashMap<String, String>();
        toMonBuyer = new ArrayList<String>();
        rlockMonCook = new ReentrantLock();
        rlockMonOrder = new ReentrantLock();
        rlockMonBuyer = new ReentrantLock();

        dataResiveInfo = new DataResive();
        personalInfo = new Personal();
        katalogFragment = new KatalogFragment();
        basketFragment = new BasketFragment();
        numerator = new Numerator();
        numerator = numerator.getFromBase(context);
        klient = new Klient();
        // The open basket number is cleared and saved on every start of the activity.
        numerator.setNumBasOpen("");
        numerator.saveToBase(context);

        StringSumItogo = "";
        weightSend = "";
        idOpt = "";
        idProd = "";
        freeWeight = true;
        back_pressed = 0;
        ChanalFree = true;
        menuSelected = 0;
        inputText = "";
        amountFrag = "";
        editedText = "";
        openOrdersTip = "";
        openOrdersParam = "";
        pathToApk = "";
        skidka_id = 0;
        sumSkidka = (long) 0;
        sumCheck = (long) 0;
        sumService = (long) 0;
        sumDelivery = (long) 0;
        sumTimer = (long) 0;
        numGuest = 1;
        numPrints = 0;
        printerPresent = false;
        intNal = 0;
        intBeznal = 0;
        intBonus = 0;
        intVnes = 0;
        intSdacha = 0;
        intOkrugl = 0;
        delProduct = -1;
        basketSelect = null;
        mSockManager = new Socketmanager(context);

        markups = Markup.getFromBaseList(context);
        setMonitorBuyer = false;
        setMonitorCook = false;
        setMonitorOrder = false;
        setPovar = false;
        ipMonitorBuyer = "0";
        ipMonitorCook = "0";
        ipMonitorOrder = "0";
        ipPovar = "0";
        badSendCash = false;
        badSendCook = false;
        badSendCookMonitor = false;
        badSendOrderMonitor = false;

        manager = getSupportFragmentManager();
        if (Personal.getFromBaseListDeliverer(context).size() > 0) {
            deliverers = true;
        } else {
            deliverers = false;
        }
        baseOpen = true;
        smenaOpen = false;
        edit = true;
        // The default cook IP "0" has length 1, so only an address of eight or more characters
        // turns on sending to the cook.
        if (cafeInfo.getCookIp().length() >= 8) {
            setPovar = true;
            ipPovar = cafeInfo.getCookIp();
        }
        scanPresent = false;
        set2can = false;
        transactionItem = null;
        isRequiresSignature = false;
        transactionID = "";
        klientPhone = "";
        waitTerminalAnswer = false;
        actions = Action.getFromBaseList(context);

        equipments = Equipment.getFromBaseListByInterf(2, context); //Bluetooth interface
        equipmentsEthernet = Equipment.getFromBaseListByInterf(0, context); //ethernet interface

        int i;

        // Any Bluetooth equipment on a device without Bluetooth closes the activity. The return
        // skips the rest of onCreate, so the socket server, KKM search and fragments are never
        // started.
        if (equipments.size() > 0) {
            if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth")) {
                redToast("BLUETOOTH NOT support");
                finish();
                return;
            } else {
                REQUEST_ENABLE_BT = 1;

                // Standard Bluetooth Serial Port Profile UUID.
                myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    // Device does not support Bluetooth
                    redToast("Bluetooth is not supported on this hardware platform");
                    finish();
                    return;
                } else {
                    Equipment equipment;

                    // Each row is matched by tip alone; with several rows of the same tip, the
                    // address from the last one is kept. Tips with no branch here are ignored.
                    for (i = 0; i < equipments.size(); i++) {
                        equipment = equipments.get(i);
                        if (equipment.getTip() == 2) {
                            ScanerAddress = equipment.getAddress();
                            sb = new StringBuilder();
                            deviceScanner = bluetoothAdapter.getRemoteDevice(ScanerAddress);
                            scanPresent = true;
                        }
                        if (equipment.getTip() == 3) {
                            WeightAddress = equipment.getAddress();
                            sb = new StringBuilder();
                            deviceWeight = bluetoothAdapter.getRemoteDevice(WeightAddress);
                            BLEWeight = false;

                            myThreadConnectBTWeight = new ThreadConnectBTWeight(deviceWeight);
                            myThreadConnectBTWeight.start();
                        }
                        if (equipment.getTip() == 5) {
                            CookScanerAddress = equipment.getAddress();
                        }
                        if (equipment.getTip() == 0) {
                            printerPresent = true;
                        }
                        if (equipment.getTip() == 11) {

                            paymentController = PaymentController.getInstance();
                            paymentController.onCreate(context, savedInstanceState);
                            paymentController.setSingleStepEMV(true);
                            paymentController.setRepeatOnError(false);
                            // These are static fields of PaymentController, so the values hold for
                            // every use of the controller in the process, not only this instance.
                            PaymentController.MAX_EMV_RETRIES = 0;
                            PaymentController.CONNECTION_LOST_RETRIES = 5;
                            PaymentController.CONNECTION_LOST_TIMEOUT = 0;
                            PaymentController.setClientProductCode("CLIENT_PRODUCT_CODE");

                            Hashtable<String, Object> ReaderParam = new Hashtable<>();
                            String readerName = "";
                            String readerType = "";

                            // 17 characters is the length of a colon-separated Bluetooth address
                            // such as AA:BB:CC:DD:EE:FF. Such an address selects a P17 reader by
                            // that name; otherwise a stored access code selects SOFTPOS with no
                            // reader name.
                            if (equipment.getAddress().length() == 17) {
                                readerName = equipment.getAddress();
                                readerType = "P17";
                                ReaderParam.put("NOTUP", true);
                                set2can = true;
                            } else if (cafeInfo.getAccessCode() != null) {
                                readerName = null;
                                readerType = "SOFTPOS";
                                ReaderParam.put("AccessCode", cafeInfo.getAccessCode());
                                set2can = true;
                            }

                            // Without a reader address or an access code, set2can stays false and
                            // no credentials are set and no authorisation is attempted.
                            if (set2can) {
                                try {
                                    paymentController.setCredentials(cafeInfo.getTclogin(), cafeInfo.getTcpass());
                                    // valueOf runs only when set2can is true, and then readerType
                                    // is always "P17" or "SOFTPOS". With the empty string it would
                                    // throw IllegalArgumentException.
                                    paymentController.setReaderType(context, PaymentController.ReaderType.valueOf(readerType), readerName);
                                    paymentController.setCustomReaderParams(ReaderParam);
                                } catch (PaymentControllerException e) {
                                    e.printStackTrace();
                                }

                                // auth runs off the UI thread and its result is shown on the UI
                                // thread. If auth throws, resultpay keeps its earlier value, which
                                // on first start is null and is shown as no connection. A failed
                                // setCredentials above does not stop this attempt.
                                new Thread(() -> {
                                    try {
                                        resultpay = paymentController.auth(context);
                                    } catch (PaymentControllerException e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(() -> {
                                        if (resultpay == null) {
                                            redToast("Нет соединения");
                                        } else if (!resultpay.isValid()) {
                                            yellowToast(String.format("2can не авторизован\nЛогин: %s", cafeInfo.getTclogin()));
                                        } else {
                                            greenToast(String.format("2can подключен\n%s", cafeInfo.getTclogin()));
                                            // Account in the following lines is the field just
                                            // assigned, not the class of the same name.
                                            Account = resultpay.getAccount();
                                            BankName = Account.getBankName();
                                            ClientName = Account.getClientName();
                                            ClientLegalName = Account.getClientLegalName();
                                            ClientPhone = Account.getClientPhone();
                                            ClientWeb = Account.getClientWeb();
                                        }
                                    });
                                }).start();
                            }
                        }
                    }
                }
            }
        }


        // As with Bluetooth, the last row of each tip wins. A monitor with no row keeps the
        // address "0" and its flag false.
        if (equipmentsEthernet.size() > 0) {
            Equipment equipment;
            for (i = 0; i < equipmentsEthernet.size(); i++) {
                equipment = equipmentsEthernet.get(i);

                if (equipment.getTip() == 6) {
                    setMonitorBuyer = true;
                    ipMonitorBuyer = equipment.getAddress();
                }
                if (equipment.getTip() == 7) {
                    setMonitorCook = true;
                    ipMonitorCook = equipment.getAddress();
                    monitorCook = equipment;
                }
                if (equipment.getTip() == 8) {
                    setMonitorOrder = true;
                    ipMonitorOrder = equipment.getAddress();
                }
            }
        }

        findKkm();

        if (mServer == null) {
            // Every message the server receives, with the client that sent it, is passed to
            // parseMessage.
            mServer = new SocketServer(new SocketServer.OnMessageReceived() {
                @Override
                public void messageReceived(String message, SocketKlient socketKlient) {
                    parseMessage(message, socketKlient);
                }
            });
            mServer.start();
        }


        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        int ip = wifiInfo.getIpAddress();

        myIpAddress = String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));


        mPlayBeep = MediaPlayer.create(this, R.raw.beep);
        mPlayBeep.setLooping(false);

        apiCrpt = new ApiCrpt();
        // CRPT is initialised only when a CRPT token is stored.
        if (cafeInfo.getCrpt().length() > 0) {
            new Thread(() -> {
                String token = cafeInfo.getCrpt();
                // kkm is read when this thread runs. It is either the empty Kkm set at the start
                // of findKkm or the object a KKM thread has put in its place by then, so the
                // serial number passed to init depends on which finishes first.
                String kkmSernum = kkm.getZnum();
                apiCrpt.init(token, kkmSernum, context);
            }).start();
        }

        // An empty token means no account has been set up yet, so the demo update is offered
        // instead of the login screen.
        if (registered.equals("false")) {
            if (cafeInfo.getToken().length() < 1) {
                showUpdateDemo();
            } else {
                openFragmentAuthorisation();
            }
        } else {
            startFirstFrarments();
        }
    }

    /**
     * Looks up the first stored device of tip 1 (Atol) and of tip 12 (Obnolor) and queries each on
     * its own thread. kkm is reset first, so until a query finishes it holds an empty Kkm.
     */
    private void findKkm() {

        kkm = new Kkm();

        ArrayList<Equipment> equipmentsKkm = Equipment.getFromBaseListByTip(1, context);
        if (equipmentsKkm.size() > 0) {
            kkmPresent = true;
            atolPrinter = new Atol();

            fptr = new Fptr(context);

            atolPrinter.init((Fptr) fptr, equipmentsKkm.get(0));

            new Thread(() -> {

                kkm = atolPrinter.getInfoKKM(fptr);
                // Only a reply that carries a serial number is saved, so a failed query does not
                // overwrite the stored KKM data.
                if (kkm.getZnum().length() > 0)
                    kkm.saveToBase(context);
                String infokkm = String.format("ККМ ЗН: %s\nРН: %s\nОФД: %s\nФН: %s", kkm.getZnum(), kkm.getRegnum(), kkm.getOfd(), kkm.getFnnum());
                if (kkm.getZnum().length() > 0) {
                    greenToast(infokkm);
                    kkmFind = true;
                    setColorKkm(true);
                } else {
                    redToast("ККМ не подключена!");
                    setColorKkm(false);
                }
            }).start();
        }

        equipmentsKkm = Equipment.getFromBaseListByTip(12, context);
        // The Obnolor driver is set up only when storage permission is already granted; otherwise
        // this KKM is skipped on this start. If both a tip 1 and a tip 12 device exist, both
        // threads run and kkm holds whichever result is assigned last.
        if (equipmentsKkm.size() > 0 && isStoragePermissionGranted()) {
            kkmPresent = true;
            obnolorPrinter = new Obnolor();
            obnolor = new ObnolorFiscalPrinter(new FiscalPrinter());
            Map<String, String> params = obnolorPrinter.init(equipmentsKkm.get(0));
            // configure, connect and the query run in order on a worker thread. Any exception is
            // only printed, and then no toast is shown and the KKM colour is left as it was.
            // Unlike Atol, the result is saved even with an empty serial number.
            new Thread(() -> {
                try {
                    Obnolor.configure("ObnolorFptr", context, params);
                    obnolorPrinter.connect(obnolor);
                    kkm = obnolorPrinter.getInfoKKM(obnolor);
                    kkm.saveToBase(context);
                    String infokkm = String.format("ККМ ЗН: %s\nРН: %s\nОФД: %s\nФН: %s", kkm.getZnum(), kkm.getRegnum(), kkm.getOfd(), kkm.getFnnum());
                    if (kkm.getZnum().length() > 0) {
                        greenToast(infokkm);
                        kkmFind = true;
                        setColorKkm(true);
                    } else {
                        redToast("ККМ не подключена!");
                        setColorKkm(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

}
