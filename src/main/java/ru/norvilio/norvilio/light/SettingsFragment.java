/*
 * Builds a settings screen as a vertical list of inflated rows. The rows show the stored cafe
 * details, then the stored equipment grouped by type, with extra controls under printer,
 * fiscal-registrar and SOFTPOS reader groups. Spinner, checkbox and address edits are written to
 * storage as soon as they happen. Registration runs in steps: showReg collects the ID and phone, a
 * dialog asks for a password, and sendRegistration turns it into a date-dependent token and posts
 * it. On success the returned token is saved, and firstDownload fetches the full settings, stores
 * them and redraws through showMain. Monitor types can be initialised over a TCP socket on a
 * background thread, and commands reach the host activity through sendMessage.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.RegistrationCallback;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must be a MainActivity, because onCreate casts to it, and it must implement
 * OnFragmentInteractionListener, because onAttach throws otherwise.
 */
public class SettingsFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private View setCafe;
    private Cafe cafe;
    private Numerator numerator;
    private Sklad skladItem;
    private NorvilioApi norvilioApi;
    MainActivity mainActivity;
    Context context;
    private TextView nameMenu;
    private LinearLayout linSettings;
    private ImageButton btProduct,btSave,btReg,btReload;
    LayoutInflater ltInflater;

    /**
     * Assigned on the background thread in initMonitor and read back by MonitorMessageListener
     * through its owner reference; each initMonitor call replaces it, so the listener always talks
     * to the client created most recently.
     */
    SocketClient mTcpClient;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        mainActivity = (MainActivity)getActivity();
        context = mainActivity.getApplicationContext();
        // Holds the same Cafe object as the activity, so setters called here also change what the
        // activity sees.
        cafe = mainActivity.cafeInfo;
        skladItem = new Sklad();
        norvilioApi = Controller.getApi();
        numerator = mainActivity.numerator;
        mTcpClient=null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        setCafe=inflater.inflate(R.layout.fragment_settings, container, false);
        linSettings = setCafe.findViewById(R.id.linSettings);
        ltInflater = getLayoutInflater();
        nameMenu = setCafe.findViewById(R.id.tvNameMenu);
        btProduct = setCafe.findViewById(R.id.btProduct);
        btProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("product");
            }
        });
        btSave = setCafe.findViewById(R.id.btSave);
        btReg = setCafe.findViewById(R.id.btReg);
        btReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showReg looks up its container through getView(), which is only non-null after
                // this method has returned; a click always arrives after that.
                nameMenu.setText("\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f");
                showReg();
            }
        });
        btReload= setCafe.findViewById(R.id.btReload);
        // The reload button only gets a listener when the stored token is longer than one
        // character; without a token, tapping it does nothing.
        if(cafe.getToken().length()>1) {
            btReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nameMenu.setText("\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                    // showMain runs right after this call returns and rereads storage, so the
                    // redraw shows whatever has been stored by that moment.
                    mainActivity.dowloadSettings();
                    showMain();
                }
            });
        }
        showMain();
        return setCafe;
    }

    //показываем основные настройки
    public void showMain(){
        // Each flag is set when a group header of its type is drawn and reset right after that
        // group's extra controls are added, so those controls appear once per header and never
        // carry over to another type.
        Boolean isPrinter=false,isFiscal=false,isPOS=false;
        // The container is looked up and cleared on every call, so repeated calls (after a reload,
        // a download or returning from registration) replace the rows instead of appending to
        // them.
        linSettings = setCafe.findViewById(R.id.linSettings);
        ltInflater = getLayoutInflater();
        linSettings.removeAllViews();
        View item;
        TextView tv;
        TextView edline;


        // Reloads the shared cafe object from storage first, so the rows reflect the latest saved
        // values, for example those written by firstDownload.
        cafe.getFromBase(context);

        item = ltInflater.inflate(R.layout.settings_line, linSettings, false);
        tv = item.findViewById(R.id.tvName);
        edline = item.findViewById(R.id.tvItem);
        tv.setText("\u0438\u043c\u044f: ");
        edline.setText(cafe.getNamecafe());
        linSettings.addView(item);

        item = ltInflater.inflate(R.layout.settings_line, linSettings, false);
        tv = item.findViewById(R.id.tvName);
        edline = item.findViewById(R.id.tvItem);
        tv.setText("ID: ");
        edline.setText(cafe.getIdcafe());
        linSettings.addView(item);
        item = ltInflater.inflate(R.layout.settings_line, linSettings, false);
        tv = item.findViewById(R.id.tvName);
        edline = item.findViewById(R.id.tvItem);
        tv.setText("\u0430\u0434\u0440\u0435\u0441: ");
        edline.setText(cafe.getAddress());
        linSettings.addView(item);
        item = ltInflater.inflate(R.layout.settings_line, linSettings, false);
        tv = item.findViewById(R.id.tvName);
        edline = item.findViewById(R.id.tvItem);
        tv.setText("\u0442\u0435\u043b\u0435\u0444\u043e\u043d: ");
        edline.setText(cafe.getPhone());
        linSettings.addView(item);
        //выводим оборудование
        ArrayList<Equipment> equipmentItems = Equipment.getFromBaseList(context);
        // The -1 start value makes the first item always open a group. A header is only emitted
        // when the type differs from the previous item's type, so the list must be ordered by type
        // to get one group per type; types 0,1,0 would draw two printer groups.
        Integer lastId = -1;
        if (equipmentItems.size() > 0) {
            for (Equipment equipment : equipmentItems) {
                if (equipment.getTip() != lastId) {

                    lastId = equipment.getTip();
                    item = ltInflater.inflate(R.layout.settings_line, linSettings, false);
                    tv = item.findViewById(R.id.tvName);
                    tv.setAllCaps(true);
                    switch (lastId) {
                        case 0:
                            tv.setText("\u041f\u0440\u0438\u043d\u0442\u0435\u0440");
                            isPrinter=true;
                            break;
                        case 1:
                            tv.setText("\u0444\u0438\u0441\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440 \u0410\u0442\u043e\u043b");
                            isFiscal=true;
                            break;
                        case 2:
                            tv.setText("\u0421\u043a\u0430\u043d\u0435\u0440 \u0428\u041a");
                            break;
                        case 3:
                            tv.setText("\u0412\u0435\u0441\u044b \u043a\u0430\u0441\u0441\u0430");
                            break;
                        case 4:
                            tv.setText("\u0412\u0435\u0441\u044b \u043a\u0443\u0445\u043d\u044f");
                            break;
                        case 5:
                            tv.setText("\u0421\u043a\u0430\u043d\u0435\u0440 \u0428\u041a \u043a\u0443\u0445\u043d\u044f");
                            break;
                        case 6:
                            tv.setText("\u0414\u0438\u0441\u043f\u043b\u0435\u0439 \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u0435\u043b\u044f");
                            break;
                        case 7:
                            tv.setText("\u041c\u043e\u043d\u0438\u0442\u043e\u0440 \u043f\u043e\u0432\u0430\u0440\u0430");
                            break;
                        case 8:
                            tv.setText("\u041c\u043e\u043d\u0438\u0442\u043e\u0440 \u0437\u0430\u043a\u0430\u0437\u043e\u0432");
                            break;
                        case 9:
                            tv.setText("\u0412\u0435\u0441\u044b \u043f\u0440\u0438\u043b\u0430\u0432\u043e\u043a");
                            break;
                        case 10:
                            tv.setText("\u041f\u0440\u0438\u043d\u0442\u0435\u0440 \u044d\u0442\u0438\u043a\u0435\u0442\u043e\u043a");
                            break;
                        case 11:
                            // For type 11, an address of exactly 17 characters chooses the first
                            // label; any other length shows SOFTPOS and enables the registration
                            // button below.
                            if(equipment.getAddress().length()==17) tv.setText("\u0421\u0447\u0438\u0442\u044b\u0432\u0430\u0442\u0435\u043b\u044c \u043a\u0430\u0440\u0442 2can P17");
                            else{
                                tv.setText("SOFTPOS");
                                isPOS=true;
                            }
                            break;
                        case 12:
                            tv.setText("\u0444\u0438\u0441\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440 \u0428\u0442\u0440\u0438\u0445");
                            isFiscal=true;
                            break;
                    }
                    linSettings.addView(item);
                    if(isPrinter){
                        item = ltInflater.inflate(R.layout.settings_line_spinner, linSettings, false);
                        tv = item.findViewById(R.id.tvPrint);
                        tv.setText("\u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u043f\u0440\u0438\u043d\u0442\u0435\u0440: ");
                        final Spinner spinner = item.findViewById(R.id.spPrinter);
                        // Stays 0 when no printer id matches the cafe's printer; if several ids
                        // matched, the last match would be selected.
                        int position = 0;
                        final ArrayList<Printer> printers = Printer.getFromBaseList(context);
                        String[] arraySpinner = new String[printers.size()];
                        for (int i = 0; i < printers.size(); i++) {
                            arraySpinner[i] = printers.get(i).getModel();
                            if (cafe.getPrinter() == printers.get(i).getId())position = i;
                            }
                        // The adapter entries follow the printers list index for index, so a
                        // spinner position maps straight back to printers.get(position).
                        ArrayAdapter spinnerAdapter = new ArrayAdapter(   setCafe.getContext(), android.R.layout.simple_spinner_item, arraySpinner);
                        spinnerAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(spinnerAdapter);
                        spinner.setSelection(position);
                        // Any selection saves that printer's id at once. Because the stored
                        // printer is preselected, a callback for that entry only writes the same
                        // id back.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                cafe.setPrinter(printers.get(position).getId());
                                cafe.saveToBase(context);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        linSettings.addView(item);


                        // The checkbox layout is shared with the fiscal option below, which is why
                        // both look up the same chSchet id.
                        item = ltInflater.inflate(R.layout.settings_line_checkbox, linSettings, false);
                        final CheckBox schet = item.findViewById(R.id.chSchet);
                        schet.setText("\u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u0441\u0447\u0435\u0442");
                        schet.setChecked(cafe.getSchet());
                        schet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The state is read after the click has toggled it, so the stored
                                // value always matches what is shown.
                                cafe.setSchet(schet.isChecked());
                                cafe.saveToBase(context);
                            }
                        });
                        linSettings.addView(item);
                        isPrinter=false;
                    }
                    if(isFiscal) {
                        item = ltInflater.inflate(R.layout.settings_line_checkbox, linSettings, false);
                        final CheckBox routeFr = item.findViewById(R.id.chSchet);
                        routeFr.setText("\u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0444\u0438\u0441\u043a\u0430\u043b\u044c\u043d\u044b\u043c \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u043c");
                        routeFr.setChecked(cafe.getRoutFr());
                        routeFr.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cafe.setRoutFr(routeFr.isChecked());
                                cafe.saveToBase(context);
                            }
                        });
                        linSettings.addView(item);
                        isFiscal=false;
                    }
                    if(isPOS) {
                        item = ltInflater.inflate(R.layout.settings_line_button, linSettings, false);
                        Button button = item.findViewById(R.id.btButton);
                        button.setText("\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f tap2go");
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Registration only starts when the payment controller currently
                                // reports a SOFTPOS reader; in any other mode the click does
                                // nothing.
                                if (PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.SOFTPOS) {
                                    try {
                                        PaymentController.getInstance().startSoftposRegistration(new RegistrationCallback() {
                                            @Override
                                            public void onFinished(String accessCode) {
                                                Toast.makeText(context,"SUCCESS " + accessCode, Toast.LENGTH_LONG).show();
                                                cafe.setAccessCode(accessCode);
                                                cafe.saveToBase(context);
                                            }
                                            @Override
                                            public void onFailed(String errorMessage) {
                                                Toast.makeText(context,"FAILED: " + errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // A failure to start registration is only printed to the
                                        // log; the user gets no message in that case.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        linSettings.addView(item);
                        isPOS=false;
                    }
                    // A column header row follows every group header. The port caption is only
                    // filled for types outside 6 to 8; for monitor types it keeps the layout's
                    // default text.
                    item = ltInflater.inflate(R.layout.equipment_item_name, linSettings, false);
                    TextView tvName  = item.findViewById(R.id.tvEquipName);
                    TextView tvInter  = item.findViewById(R.id.tvInterf);
                    TextView tvAdress  = item.findViewById(R.id.etAddress);
                    TextView tvPuert  = item.findViewById(R.id.tvPort);
                    TextView tvPlace  = item.findViewById(R.id.tvPlace);
                    tvName.setText("\u0438\u043c\u044f");
                    tvInter.setText("\u0438\u043d\u0442.");
                    tvAdress.setText("\u0430\u0434\u0440\u0435\u0441");
                    if((equipment.getTip()<6)||(equipment.getTip()>8))tvPuert.setText("\u043f\u043e\u0440\u0442");
                        tvPlace.setText("\u043c\u0435\u0441\u0442\u043e");
                    linSettings.addView(item);
                }
                // One detail row is added for every item, including the first item of each group,
                // after any header rows.
                item = ltInflater.inflate(R.layout.equipment_item, linSettings, false);
                tv = item.findViewById(R.id.tvEquipName);
                TextView tvInter =item.findViewById(R.id.tvInterf);
                final EditText etAddress = item.findViewById(R.id.etAddress);
                TextView tvPort = item.findViewById(R.id.tvPort);
                TextView tvPlase = item.findViewById(R.id.tvPlace);
                tv.setText(equipment.getModel());
                // Interface codes "0", "1" and "2" map to short labels; any other code leaves the
                // layout's default text in place.
                switch (equipment.getInterf()) {
                    case "0":
                        tvInter.setText("ETH");
                        break;
                    case "1":
                        tvInter.setText("USB");
                        break;
                    case "2":
                        tvInter.setText("BLU");
                        break;
                }
                etAddress.setText(equipment.getAddress());
                // Every keystroke rewrites the address and saves the item. The monitor click
                // handler reads the address only at click time, so it always sees the latest edit.
                etAddress.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        equipment.setAddress(String.valueOf(etAddress.getText()));
                        equipment.saveToBase(context);
                    }
                });
                // For types 6 to 8 the port column becomes a clickable label that starts
                // initMonitor with the current address. Type 1 always shows the fixed port 5555,
                // and every other type shows its stored port.
                if((equipment.getTip()>5)&&(equipment.getTip()<9)) {
                    tvPort.setText("\u0418\u041d\u0418\u0422");
                    tvPort.setOnClickListener(v -> initMonitor(equipment.getTip(),equipment.getAddress()));
                }
                else if (equipment.getTip()==1)tvPort.setText("5555");
                else tvPort.setText(equipment.getPort());
                // Looks up the item's storage record by id for every row to show its name.
                tvPlase.setText(new Sklad().getFromBase(equipment.getId_sklad(),context).getName());
                linSettings.addView(item);
            }
        }
    }

    /**
     * Only types 6, 7 and 8 produce a message, which is built from the cafe id and differs only in
     * its last comma-separated word; any other type would send an empty string.
     */
    private void initMonitor(int TypeMonitor,String ipAddress){
        String message="";
        switch (TypeMonitor){
            case 6:
                message="initmon" + mainActivity.cafeInfo.getIdcafe() + ",https://monitor-host.example,buyer";
                break;
            case 7:
                message="initmon" + mainActivity.cafeInfo.getIdcafe() + ",https://monitor-host.example,cook";
                break;
            case 8:
                message="initmon" + mainActivity.cafeInfo.getIdcafe() + ",https://monitor-host.example,order";
                break;
        }
        final String finalMessage = message;
        //soket передающий сообщение серверу
        new Thread(() -> {
            mTcpClient = new SocketClient(ipAddress, Constants.MON_PORT,
                    new MonitorMessageListener(this, finalMessage));
            mTcpClient.run();
        }).start();

    }

    /**
     * The token is MD5 over (current date as yyyyMMdd + hex MD5 of the password), written as 32
     * hex digits. For example, password hash hex H on a given day gives MD5("yyyyMMdd"+H), so the
     * same password yields a different token on another day.
     */
    private void sendRegistration(String pass){
        AskRegistration askRegistration = AskRegistration.getFromBase(context);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(pass.getBytes(), 0, pass.length());
        String sdata= DateUtils.getCurrentDate("yyyyMMdd");
        // BigInteger.toString(16) drops leading zeros, so this inner hex string is 32 characters
        // or fewer; it is concatenated as is, without padding.
        String  data = sdata + new BigInteger(1, md.digest()).toString(16);

        try {
           md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(data.getBytes(), 0, data.length());
        sdata = new BigInteger(1, md.digest()).toString(16);

        // Restores the dropped leading zeros of the outer hash. A digest whose first byte is 0x0a
        // gives 31 hex digits, so one '0' is prepended to reach 32.
        Integer lenMd5 = 32 - sdata.length();
        for(int i=0;i<lenMd5;i++) sdata="0"+sdata;
        askRegistration.setToken(sdata);

        Call<RegAnswer> callApi = norvilioApi.regCafe(askRegistration);
        // Retrofit runs the request asynchronously and delivers the callbacks on Android's main
        // thread, so the toasts and the redraw inside them run on the UI thread.
        callApi.enqueue(new Callback<RegAnswer>(){
            @Override
            public void onResponse(Call<RegAnswer> call,Response<RegAnswer> response) {
                // On success the server's token replaces the local one and is saved before
                // firstDownload runs, because firstDownload does nothing while the token is empty.
                // A non-2xx status and a network failure show the same message.
                if (response.isSuccessful())  {
                    RegAnswer ansData= response.body();
                    cafe.setToken(ansData.getToken());
                    cafe.saveToBase(context);
                    firstDownload();
                } else {
                    Toast.makeText(mainActivity,"\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<RegAnswer> call, Throwable t) {
                Toast.makeText(mainActivity,"\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void firstDownload(){
        // Skipped entirely when no token is stored, since the request is built from the stored
        // token.
        if(cafe.getToken().length()>0){
            CodeSend send = CodeSend.getToken(context);
            Call<Cafe> callApi = norvilioApi.getSett(send);
            callApi.enqueue(new Callback<Cafe>(){
                @Override
                public void onResponse(Call<Cafe> call,Response<Cafe> response) {
                    // A non-successful status is ignored here: no message is shown and nothing is
                    // changed.
                    if (response.isSuccessful()) {
                        // Clearing runs before any of the saves below, so the downloaded settings
                        // are written after the wipe and are not removed by it.
                        DataResive.clearAllBase(context);

                        Cafe cafeInfo = response.body();
                        cafe.setNamecafe(cafeInfo.getNamecafe());
                        cafe.setCtype(cafeInfo.getCtype());
                        cafe.setAddress(cafeInfo.getAddress());
                        cafe.setNalog(cafeInfo.getNalog());
                        cafe.setInn(cafeInfo.getInn());
                        cafe.setOooip(cafeInfo.getOooip());
                        cafe.setKkmprint(cafeInfo.getKkmprint());
                        cafe.setBannerChek(cafeInfo.getBannerChek());
                        cafe.setFooterChek(cafeInfo.getFooterChek());
                        cafe.setUseTable(cafeInfo.getUseTable());
                        cafe.setUseWaiter(cafeInfo.getUseWaiter());
                        cafe.setUseDelivery(cafeInfo.getUseDelivery());
                        cafe.setNumCol(cafeInfo.getNumCol());
                        cafe.setSklad(cafeInfo.getSklad());
                        cafe.setTclogin(cafeInfo.getTclogin());
                        cafe.setTcpass(cafeInfo.getTcpass());
                        cafe.setRooms(cafeInfo.getRooms());
                        cafe.setSklads(cafeInfo.getSklads());
                        cafe.setEquipments(cafeInfo.getEquipments());
                        cafe.setPersonals(cafeInfo.getPersonals());
                        cafe.setSkidkas(cafeInfo.getSkidkas());
                        cafe.setMarkups(cafeInfo.getMarkups());
                        cafe.setKlients(cafeInfo.getKlients());
                        // Fiscal-registrar control is always switched on after a download,
                        // whatever the server sent.
                        cafe.setRoutFr(true);
                        // The numerator is reread from storage after the clear, and its basket
                        // number continues from the order value the server returned.
                        Numerator numerator = new Numerator().getFromBase(context);
                        numerator.setNumBasket(cafeInfo.getOrder());
                        numerator.saveToBase(context);
                        cafe.saveToBase(context);

                        Personal kassir = new Personal();
                        // The cashier is looked up by the numerator's kassir id only after the
                        // staff list has been saved, so the last name comes from the downloaded
                        // data.
                        kassir = kassir.getFromBase(numerator.getKassirId(),context);

                        numerator.setKassirLastName(kassir.getLastName());
                        numerator.saveToBase(context);
                        // Refreshes the activity's own numerator object, so the activity does not
                        // keep using the values it held before the download.
                        mainActivity.numerator.getFromBase(context);
                        // The host is told to refresh its catalogue before this screen is rebuilt
                        // from the new data.
                        sendMessage("update katalog");

                        showMain();
                    }
                }
                @Override
                public void onFailure(Call<Cafe> call, Throwable t) {
                    Toast.makeText(mainActivity,"\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void showReg(){
        // Uses getView(), so it may only run after onCreateView has returned; it replaces the
        // current rows with the registration form.
        linSettings = getView().findViewById(R.id.linSettings);
        ltInflater = getLayoutInflater();
        linSettings.removeAllViews();
        View item;
        item = ltInflater.inflate(R.layout.settings_reg, linSettings, false);
        final EditText etCafeId = item.findViewById(R.id.etCafeId);
        final EditText etRegPhone = item.findViewById(R.id.etRegPhone);
        final EditText etNumCash = item.findViewById(R.id.etNumCash);

        etNumCash.setText(cafe.getName());
        etCafeId.setText(cafe.getIdcafe());
        // The stored phone is shown without its first two characters, matching the "+7" added on
        // save; for example "+70001112233" is shown as "0001112233". Phones of two characters or
        // fewer are not shown.
        if(cafe.getPhone().length()>2)etRegPhone.setText(cafe.getPhone().substring(2));
        linSettings.addView(item);
        Button btRegistr = item.findViewById(R.id.btRegistr);
        btRegistr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cafe.setIdcafe(etCafeId.getText().toString());
                // An empty field leaves the stored name unchanged, while the cafe ID is always
                // overwritten, even with an empty value.
                if(etNumCash.getText().toString().length()>0)cafe.setName(etNumCash.getText().toString());
                String sphone = etRegPhone.getText().toString();
                if(sphone.length()>0){
                    cafe.setPhone("+7"+sphone);
                    Personal personal = new Personal();
                    // The staff record with id 4 is given the same full phone number that is
                    // stored on the cafe.
                    personal=personal.getFromBase(4,context);
                    personal.setPhone(cafe.getPhone());
                    personal.saveToBaseByID(context);

                }
                // A random UUID is created only when body is empty, so later registrations keep
                // the same value.
                if(cafe.getBody().length()==0)cafe.setBody(UUID.randomUUID().toString());
                // Saved before the password dialog opens, so the entered details persist even if
                // the dialog is dismissed without sending.
                cafe.saveToBase(context);
                EditText et = new EditText(v.getContext());
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setMaxLines(1);
// создаем AlertDialog
                AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
                b.setView(et)
                        .setTitle("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
                        .setPositiveButton("\u0412\u0432\u043e\u0434", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty password or the text "0" closes the dialog without sending
                        // anything.
                        if ((et.getText().length() != 0)&&(!et.getText().toString().equals("0"))){
                            sendRegistration(et.getText().toString());
                        }

                    }
                });
                AlertDialog alertDialog = b.create();
                alertDialog.show();
            }
        });

    }

    public void sendMessage(String message) {
        // Messages are dropped when the fragment is not attached, because mListener is only set
        // between onAttach and onDetach.
        if (mListener != null) {
            mListener.onFragmentInteraction(message);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so sendMessage never has to deal with a host of the wrong type.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so messages sent after detach, for example from late network callbacks, are
        // dropped instead of reaching a departed host.
        mListener = null;
    }

    /**
     * The host receives plain string commands, such as "product" and "update katalog", sent from
     * this screen.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String message);
    }
}
