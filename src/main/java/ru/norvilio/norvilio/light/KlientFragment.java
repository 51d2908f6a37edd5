/*
 * Shows a tree of client groups and clients from a local store, and lets the user search it, open
 * groups, pick a client for the current order, and create, edit or delete entries. onCreate loads
 * the root level (parent 0) and the discount names. onCreateView inflates the layout and draws the
 * first list. Every later change goes through reloadView, which redraws linLayout from the shared
 * klients list and rebinds the Back, New and Save buttons. Create and edit forms replace the list
 * inside the same container and swap those button listeners, so each save or back path ends with a
 * fresh query and a reload. Commands such as "back" go to the host activity, which must implement
 * OnFragmentInteractionListener.
 */
package ru.norvilio.norvilio.light;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class KlientFragment extends Fragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed does nothing while
     * it is null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Application context from onCreate, passed to every Klient and Skidka store call.
     */
    private Context context;
    /**
     * Looked up again in reloadView before it is cleared and refilled.
     */
    private LinearLayout linLayout; // список групп и клиентов
    private LayoutInflater ltInflater;
    /**
     * Replaced as a whole by each query; the drawing loop in reloadView reads it, so it must be
     * assigned before reloadView is called.
     */
    private ArrayList<Klient> klients; // текущий список групп и клиентов
    /**
     * The host activity cast to its concrete type; read for the order number and sum text, and
     * told which client was chosen.
     */
    private MainActivity mainActivity;
    private TextView tvNumOrder, tvSumOrder;
    private ImageButton btBack, btSave, btDel, btOrder, btNew;
    /**
     * Id of the group on screen (0 is the root) and the group it was entered from. Only one step
     * back is kept: root, then group 5, then group 9 leaves preparent 5 and parent 9; Back gives
     * parent 5 with preparent reset to 0, and a second Back returns to the root.
     */
    private Integer parent, preparent;
    private Klient parentKlient;
    private EditText etFindKlient;
    /**
     * Last text read from the search field by the watcher.
     */
    private Editable searchText;
    /**
     * Built in the same order as skidkas, so a spinner position picks the matching Skidka.
     */
    private String[] dataArray; // названия всех скидок
    /**
     * Loaded only in onCreate; spinner positions are mapped back to discount ids through this
     * list.
     */
    ArrayList<Skidka> skidkas; // список скидок
    /**
     * Root view kept so reloadView can find the list container again.
     */
    private View view;
    /**
     * One adapter shared by every discount spinner in the create and edit forms.
     */
    private ArrayAdapter adapter;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast assumes the host is MainActivity; onAttach checks only for the listener interface.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        // Start at the root with no remembered previous group.
        parent=preparent=0; // в корне
        // Must run before onCreateView, whose first drawing loop reads klients.
        klients=Klient.getListByParent(context,parent); // текущий список
        skidkas=Skidka.getFromBaseList(context);
        // Array length equals the number of discounts; with none, the spinners have no entries.
        dataArray = new String[skidkas.size()];
        for (int i =0;i<skidkas.size();i++) dataArray[i]=skidkas.get(i).getName();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        view = inflater.inflate(R.layout.fragment_klient, container, false);
// адаптер для скидок
        adapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_item, dataArray);
        // Layout for the opened drop-down; the closed spinner uses simple_spinner_item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Список клиентов + инициализация
        etFindKlient = view.findViewById(R.id.etKlient);
        etFindKlient.setHint("\u043f\u043e\u0438\u0441\u043a \u043a\u043b\u0438\u0435\u043d\u0442\u0430 \u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440\u0443");
        // Each edit of the search text replaces the shown list with a query result.
        etFindKlient.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change runs a new query. The flag is TextUtils.isDigitsOnly of the text,
                // so "916" passes true and "abc" passes false.
                searchText=etFindKlient.getText();
// запросить список и прорисовать
                        klients=Klient.getFromBaseList(context,searchText, TextUtils.isDigitsOnly(searchText));
                        // reloadView draws the search result and keeps the search field visible
                        // only while parent is 0.
                        reloadView();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // разметка с клиентами
        linLayout = view.findViewById(R.id.linKlientList);
        // The order header is set here and again on every reloadView.
        tvNumOrder =  view.findViewById(R.id.tvNumOrder); tvNumOrder.setText("\u0417\u0430\u043a\u0430\u0437: "+mainActivity.order.getOrder());
        tvSumOrder =  view.findViewById(R.id.tvSumOrder); tvSumOrder.setText(mainActivity.StringSumItogo);
        btBack =  view.findViewById(R.id.btBack);
        btDel =  view.findViewById(R.id.btDeleteKlient);
        btSave =  view.findViewById(R.id.btSave);
        btOrder =  view.findViewById(R.id.btOpenOrder);
        // This first Back only sends "back"; reloadView replaces it with handling that knows about
        // groups.
        btBack.setOnClickListener(v -> onButtonPressed("back"));
        // Leaves the client list for the order basket held by the activity.
        btOrder.setOnClickListener((v) ->  {
            mainActivity.openFragmentBasket();
        });
// кнопка создать нового
        btNew =  view.findViewById(R.id.btNewKlient);
        // This first New handler only creates a top-level group; the first reloadView replaces it
        // with one that can also create clients.
        btNew.setVisibility(View.VISIBLE);
        btNew.setOnClickListener((v) -> {
            // Hide search and clear the list so the form takes over the container.
            etFindKlient.setVisibility(View.GONE);
            linLayout.removeAllViews();
            // Blank entry, filled in only when Save is pressed.
            Klient newKlient=new Klient();
            View itemView = inflater.inflate(R.layout.klient_edit, linLayout, false);
            TextView tvTextKlient = itemView.findViewById(R.id.tvTextKlient);
            TextView tvGroup = itemView.findViewById(R.id.tvGroup);
            TextView tvPhoneKlient = itemView.findViewById(R.id.tvPhoneKlient);
            TextView tvSkidkaText = itemView.findViewById(R.id.tvSkidkaText);
            TextView tvAddrKlient = itemView.findViewById(R.id.tvAddrKlient);
            EditText etNameKlient = itemView.findViewById(R.id.etNameKlient);
            EditText etPhoneKlient = itemView.findViewById(R.id.etPhoneKlient);
            CheckBox chIsGroup = itemView.findViewById(R.id.chIsGroup);
            EditText etAddrKlient = itemView.findViewById(R.id.etAddrKlient);
            Spinner spSkidka = itemView.findViewById(R.id.spSkidka);

            tvTextKlient.setText("\u041d\u043e\u0432\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430");
            // All client-only fields are hidden; INVISIBLE keeps their space, so the form keeps
            // its layout.
            chIsGroup.setVisibility(View.INVISIBLE);
            etPhoneKlient.setVisibility(View.INVISIBLE);
            etAddrKlient.setVisibility(View.INVISIBLE);
            spSkidka.setVisibility(View.INVISIBLE);
            tvGroup.setVisibility(View.INVISIBLE);
            tvPhoneKlient.setVisibility(View.INVISIBLE);
            tvSkidkaText.setVisibility(View.INVISIBLE);
            tvAddrKlient.setVisibility(View.INVISIBLE);
            // Back from the form drops the input and redraws the current level.
            btBack.setOnClickListener(button -> {
                klients=Klient.getListByParent(context,parent);
                reloadView();
            });
            btNew.setVisibility(View.GONE);
            btSave.setVisibility(View.VISIBLE);
            // Save does nothing while the name is empty; no dialog is shown.
            btSave.setOnClickListener(button-> {
                if (!(etNameKlient.getText().toString().length()==0)) {
// сохраняем новый в базу
                        newKlient.setIsgroup(1);
                        // Always the root. Any navigation calls reloadView, which rebinds New, so
                        // parent is still 0 while this handler is bound.
                        newKlient.setParent_id(0);
                        newKlient.setAddress("");
                        newKlient.setName(etNameKlient.getText().toString());
                        newKlient.setPhone("");
                        // setupToBase writes the entry; the level is then queried again so the new
                        // entry appears.
                        newKlient.setupToBase(context);
                        klients=Klient.getListByParent(context,parent); // текущий список
                        reloadView();
                }
            });
            linLayout.addView(itemView);
        });

// строки списка групп и клиентов
        for (int i = 0; i < klients.size(); i++) {
            Klient klient = klients.get(i);
            View itemView = inflater.inflate(R.layout.klient_item, linLayout, false);
            ImageView ivKlient = itemView.findViewById(R.id.ivKlient);
            TextView tvKlientName = itemView.findViewById(R.id.tvKlientName);
            TextView tvKlientPhone = itemView.findViewById(R.id.tvKlientPhone);
            tvKlientName.setText(klient.getName());tvKlientName.setAllCaps(true);
            // isgroup 0 is a client; any other value is drawn as a group.
            if (klient.getIsgroup()==0) ivKlient.setImageDrawable(getResources().getDrawable(R.drawable.user));
            else ivKlient.setImageDrawable(getResources().getDrawable(R.drawable.folder));
            itemView.setOnClickListener(v -> {
                // Clearing the search fires the watcher, and the list loaded below then replaces
                // whatever that query returned.
                etFindKlient.setText("");
                if (klient.getIsgroup()==0){
                    // Choosing a client reports its kid to the activity, resets the list to the
                    // root and sends "back".
                    mainActivity.selectedKlient(klient.getKid());
                    parent=0;
                    klients = Klient.getListByParent(context, parent); // текущий список
                    reloadView();
                    onButtonPressed("back");
                }
                else {
                    // Entering a group hides search and remembers the level it came from, for
                    // Back.
                    etFindKlient.setVisibility(View.GONE);
                    preparent=parent;
                    parent=klient.getId();
                    klients = Klient.getListByParent(context, parent); // текущий список
                    reloadView();
                }
            });
            // Tapping the icon opens the edit form, but only for ids above 1; entries with id 1 or
            // lower get no form here.
            ivKlient.setOnClickListener(v -> {
                 if (klient.getId()>1) {
                    etFindKlient.setVisibility(View.GONE);
                    etFindKlient.setText("");
                    linLayout.removeAllViews();
                    View editView = inflater.inflate(R.layout.klient_edit, linLayout, false);
                     TextView tvTextKlient = editView.findViewById(R.id.tvTextKlient);
                     tvTextKlient.setText("\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
                     EditText etNameKlient = editView.findViewById(R.id.etNameKlient);
                    EditText etPhoneKlient = editView.findViewById(R.id.etPhoneKlient);
                    CheckBox chIsGroup = editView.findViewById(R.id.chIsGroup);
                    EditText etAddrKlient = editView.findViewById(R.id.etAddrKlient);
                    Spinner spSkidka = editView.findViewById(R.id.spSkidka);
                    TextView tvGroup = editView.findViewById(R.id.tvGroup);
                    TextView tvPhoneKlient = editView.findViewById(R.id.tvPhoneKlient);
                    TextView tvSkidkaText = editView.findViewById(R.id.tvSkidkaText);
                    TextView tvAddrKlient = editView.findViewById(R.id.tvAddrKlient);
// в корне редактируется только название
                    chIsGroup.setVisibility(View.INVISIBLE);
                    etPhoneKlient.setVisibility(View.INVISIBLE);
                    etAddrKlient.setVisibility(View.INVISIBLE);
                    spSkidka.setVisibility(View.INVISIBLE);
                    tvGroup.setVisibility(View.INVISIBLE);
                    tvPhoneKlient.setVisibility(View.INVISIBLE);
                    tvSkidkaText.setVisibility(View.INVISIBLE);
                    tvAddrKlient.setVisibility(View.INVISIBLE);
                    // At the root only the name is editable; every other field stays hidden.
                    etNameKlient.setText(klient.getName());
                    btNew.setVisibility(View.GONE);
                    btSave.setVisibility(View.VISIBLE);
                    // Save here only renames and needs a non-empty name.
                    btSave.setOnClickListener(button-> {
                        if (etNameKlient.getText().toString().length()!=0) {
                            klient.setName(etNameKlient.getText().toString());
                            klient.setupToBase(context);
                            klients=Klient.getListByParent(context,parent); // текущий список
                            reloadView();
                        }
                    });
                    // Back returns to the entry's own parent group, not to preparent.
                    btBack.setOnClickListener(button -> {
                        parent=klient.getParent_id();
                        klients=Klient.getListByParent(context,parent);
                        reloadView();
                    });
                    // Delete is visible only on an edit form; reloadView hides it again.
                    btDel.setVisibility(View.VISIBLE);
                    btDel.setOnClickListener(button-> {
                        // A group with any direct children is refused with a dialog, so only empty
                        // groups are removed.
                        if (klient.getIsgroup()==1) {
// надо проверить, что в папке ничего нет
                            if (Klient.getListByParent(context,klient.getId()).size()>0) showAlertFolder();
                            else {
                                klient.deleteFromBase(context);
                                klients=Klient.getListByParent(context,parent); // текущий список
                                reloadView();
                            }
                        }
                        else {
// если удаляемый клиент
                            klient.deleteFromBase(context);
                            klients=Klient.getListByParent(context,parent); // текущий список
                            reloadView();
                            // Deleting a client here also sets the activity's selected client to
                            // 1; the delete path in reloadView does not do this.
                            mainActivity.selectedKlient(1);
                        }
                    });
                    linLayout.addView(editView);
                }
            });
            linLayout.addView(itemView);
        }
        // The stored view is what reloadView searches, so reloadView cannot run before this method
        // returns.
        return view;
    }

    public void reloadView () {
// прорисовывает текущий список групп и клиентов
        ltInflater = getLayoutInflater();
        tvNumOrder.setText("\u0417\u0430\u043a\u0430\u0437: "+mainActivity.order.getOrder());
        tvSumOrder.setText(mainActivity.StringSumItogo);
        // Delete is hidden in list mode; only an edit form shows it.
        btDel.setVisibility(View.INVISIBLE);
        // Search is offered only at the root; inside groups the field is removed from the layout.
        if (parent==0) etFindKlient.setVisibility(View.VISIBLE); else etFindKlient.setVisibility(View.GONE);
        linLayout = view.findViewById(R.id.linKlientList);
        linLayout.removeAllViews();
        // At the root Back leaves the fragment; inside a group it goes up to preparent, as traced
        // at the field declaration.
        btBack.setOnClickListener(button -> {
            if (parent==0) onButtonPressed("back"); else {
                parent=preparent;preparent=0;
                klients=Klient.getListByParent(context,parent);
                reloadView();
            }
        });
        // Restore the list-mode buttons after a form has changed them.
        btSave.setVisibility(View.GONE);
        btNew.setVisibility(View.VISIBLE);
        // New creates a group at the root, and inside a group lets the user choose between a group
        // and a client.
        btNew.setOnClickListener((v) -> {
            etFindKlient.setVisibility(View.GONE);
            linLayout.removeAllViews();
            Klient newKlient=new Klient();
            View itemView = ltInflater.inflate(R.layout.klient_edit, linLayout, false);
            TextView tvTextKlient = itemView.findViewById(R.id.tvTextKlient);
            // Default title for levels below the root; the root branch overwrites it.
            tvTextKlient.setText("\u041d\u043e\u0432\u044b\u0439 \u043a\u043b\u0438\u0435\u043d\u0442");
            EditText etNameKlient = itemView.findViewById(R.id.etNameKlient);
            EditText etPhoneKlient = itemView.findViewById(R.id.etPhoneKlient);
            CheckBox chIsGroup = itemView.findViewById(R.id.chIsGroup);
            EditText etAddrKlient = itemView.findViewById(R.id.etAddrKlient);
            Spinner spSkidka = itemView.findViewById(R.id.spSkidka);
            TextView tvGroup = itemView.findViewById(R.id.tvGroup);
            TextView tvPhoneKlient = itemView.findViewById(R.id.tvPhoneKlient);
            TextView tvSkidkaText = itemView.findViewById(R.id.tvSkidkaText);
            TextView tvAddrKlient = itemView.findViewById(R.id.tvAddrKlient);

            // At the root only groups can be made: the box is checked and hidden, so Save always
            // takes the group branch.
            if (parent==0) {
                tvTextKlient.setText("\u041d\u043e\u0432\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430");
                chIsGroup.setVisibility(View.INVISIBLE);
                etPhoneKlient.setVisibility(View.INVISIBLE);
                etAddrKlient.setVisibility(View.INVISIBLE);
                spSkidka.setVisibility(View.INVISIBLE);
                tvGroup.setVisibility(View.INVISIBLE);
                tvPhoneKlient.setVisibility(View.INVISIBLE);
                tvSkidkaText.setVisibility(View.INVISIBLE);
                tvAddrKlient.setVisibility(View.INVISIBLE);
                chIsGroup.setChecked(true);
            }

            spSkidka.setAdapter(adapter);
            // The chosen discount id is written into the pending entry by position through
            // skidkas; if nothing is selected it becomes 0.
            spSkidka.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    newKlient.setSkidka_id(skidkas.get(position).getId());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    newKlient.setSkidka_id(0);
                }
            }); // инициализация списка скидок
            // Clicks on the group box go to a KlientFragmentClickListener built from this form's
            // views; switchGroupFields below takes the same views.
            chIsGroup.setOnClickListener(new KlientFragmentClickListener(chIsGroup, etPhoneKlient, etAddrKlient,
                    spSkidka, tvPhoneKlient, tvSkidkaText, tvAddrKlient, tvTextKlient));
            btNew.setVisibility(View.GONE);
            btSave.setVisibility(View.VISIBLE);
            btSave.setOnClickListener(button-> {
                // An empty name makes Save do nothing.
                if (!(etNameKlient.getText().toString().length()==0)) {
                    if (chIsGroup.isChecked()) {
// сохраняем новый в базу
                        newKlient.setIsgroup(1);
                        // The group is stored under the current level, unlike the root-only
                        // handler in onCreateView.
                        newKlient.setParent_id(parent);
                        newKlient.setAddress("");
                        newKlient.setName(etNameKlient.getText().toString());
                        // Groups keep an empty address and phone.
                        newKlient.setPhone("");
                        newKlient.setupToBase(context);
                        klients=Klient.getListByParent(context,parent); // текущий список
                        reloadView();
                    } else {
                        newKlient.setIsgroup(0);
// проверка номера телефона и поиск клиента с таким номером
                        String telephone = etPhoneKlient.getText().toString();
                        // Phone rules: an empty field shows one dialog; text with non-digits shows
                        // none and saves nothing; a digit string of any length other than 10 shows
                        // another dialog; 10 digits get "+7" in front, so 9161234567 is stored as
                        // +79161234567.
                        if (telephone.length() > 0) {
                            if (TextUtils.isDigitsOnly(telephone)) {
                                if (telephone.length() == 10) {
                                    telephone = "+7" + telephone;
                                    Klient phoneOwner = new Klient();
                                    // A lookup result with a null name means no entry has this
                                    // number; otherwise the number is already taken.
                                    if (phoneOwner.findByPhone(telephone, context).getName() == null) {
// сохраняем новый в базу
                                        newKlient.setParent_id(parent);
                                        newKlient.setAddress(etAddrKlient.getText().toString());
                                        newKlient.setName(etNameKlient.getText().toString());
                                        newKlient.setPhone(telephone);
                                        newKlient.setupToBase(context);
                                        klients=Klient.getListByParent(context,parent); // текущий список
                                        reloadView();
                                    }
                                    else showAlertPhoneExist(); //Тел назначен другому клиенту
                                } else showAlertNumPhone(); // номер не валиден
                            }
                        } else showAlertVoidPhone(); // номер не введен
                    }
                }
            });
            // Back from the form drops the input and redraws the current level.
            btBack.setOnClickListener(button -> {
                klients=Klient.getListByParent(context,parent);
                reloadView();
            });
            linLayout.addView(itemView);
        });

// строки списка групп и клиентов
        for (int i = 0; i < klients.size(); i++) {
            Klient klient = klients.get(i);
            View itemView = ltInflater.inflate(R.layout.klient_item, linLayout, false);
            ImageView ivKlient = itemView.findViewById(R.id.ivKlient);
            TextView tvKlientName = itemView.findViewById(R.id.tvKlientName);
            TextView tvKlientPhone = itemView.findViewById(R.id.tvKlientPhone);
            tvKlientName.setText(klient.getName());
            if (klient.getIsgroup()==0) {
                ivKlient.setImageDrawable(getResources().getDrawable(R.drawable.user));
                // The phone is shown only when it is longer than 2 chars, that is, longer than the
                // "+7" prefix that this code puts on every saved phone.
                if (klient.getPhone().length()>2) tvKlientPhone.setText(klient.getPhone()); }
            else {
                ivKlient.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                // Group names are uppercased to tell them apart from clients.
                tvKlientName.setAllCaps(true);
            }
            itemView.setOnClickListener(v -> {
                etFindKlient.setText("");
// клиент - выбираем его, группа - заходим в неё
                if (klient.getIsgroup()==0) {
                    // Reports the client's kid to the activity, redraws the same level, then sends
                    // "back".
                    mainActivity.selectedKlient(klient.getKid());
                    klients = Klient.getListByParent(context, parent); // текущий список
                    reloadView();
                    onButtonPressed("back");
                }
                else {
                    // Opening a group remembers the current level so Back can return to it.
                    preparent=parent;
                    parent=klient.getId();
                    klients = Klient.getListByParent(context, parent); // текущий список
                    reloadView();
                }
            });
            ivKlient.setOnClickListener(v -> {
                // Clearing the search first, so its watcher reload does not outlive this handler.
                etFindKlient.setText("");
                // Only ids above 1 get an edit form.
                if (klient.getId()>1) {
                    linLayout.removeAllViews();
                    View editView = ltInflater.inflate(R.layout.klient_edit, linLayout, false);
                    TextView tvTextKlient = editView.findViewById(R.id.tvTextKlient);
                    tvTextKlient.setText("\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
                    EditText etNameKlient = editView.findViewById(R.id.etNameKlient);
                    EditText etPhoneKlient = editView.findViewById(R.id.etPhoneKlient);
                    CheckBox chIsGroup = editView.findViewById(R.id.chIsGroup);
                    EditText etAddrKlient = editView.findViewById(R.id.etAddrKlient);
                    Spinner spSkidka = editView.findViewById(R.id.spSkidka);
                    spSkidka.setAdapter(adapter);
                    // The value from Skidka.getIdFromBase is used as a spinner position, so it
                    // must be an index into skidkas and not a discount id.
                    spSkidka.setSelection(Skidka.getIdFromBase(klient.getSkidka_id(),context));
                    // A selection changes the listed klient object at once, but the store is
                    // updated only when Save calls setupToBase.
                    spSkidka.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            klient.setSkidka_id(skidkas.get(position).getId());
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            klient.setSkidka_id(0);
                        }
                    }); // инициализация списка скидок
                    TextView tvGroup = editView.findViewById(R.id.tvGroup);
                    TextView tvPhoneKlient = editView.findViewById(R.id.tvPhoneKlient);
                    TextView tvSkidkaText = editView.findViewById(R.id.tvSkidkaText);
                    TextView tvAddrKlient = editView.findViewById(R.id.tvAddrKlient);
                    // Group and client type cannot be changed while editing.
                    tvGroup.setVisibility(View.INVISIBLE);
                    chIsGroup.setVisibility(View.INVISIBLE);
                    etNameKlient.setText(klient.getName());
                    // Groups edit only their name; client fields stay hidden.
                    if (klient.getIsgroup()==1) {
                        etPhoneKlient.setVisibility(View.INVISIBLE);
                        etAddrKlient.setVisibility(View.INVISIBLE);
                        spSkidka.setVisibility(View.INVISIBLE);
                        tvPhoneKlient.setVisibility(View.INVISIBLE);
                        tvSkidkaText.setVisibility(View.INVISIBLE);
                        tvAddrKlient.setVisibility(View.INVISIBLE);
                    } else {
                        etAddrKlient.setText(klient.getAddress());
                        // The stored phone is shown without its first two chars: +79161234567
                        // shows as 9161234567, so saving again adds the prefix back only once.
                        if (klient.getPhone().length()>2) etPhoneKlient.setText(klient.getPhone().substring(2));
                    }
                    btNew.setVisibility(View.GONE);
                    btSave.setVisibility(View.VISIBLE);
                    // Empty names are ignored; groups are renamed, and clients go through the same
                    // phone rules as the create form.
                    btSave.setOnClickListener(button-> {
                        if (etNameKlient.getText().toString().length()!=0) {
                            if (klient.getIsgroup()==1) {
                                klient.setName(etNameKlient.getText().toString());
                                klient.setupToBase(context);
                                klients=Klient.getListByParent(context,parent); // текущий список
                                reloadView();
                            } else {
                                String telephone = etPhoneKlient.getText().toString();
                                if (telephone.length() > 0) {
                                    if (TextUtils.isDigitsOnly(telephone)) {
                                        if (telephone.length() == 10) {
                                            telephone = "+7" + telephone;
                                            Klient phoneOwner = new Klient();
                                            // The number is free: save it together with the name
                                            // and address.
                                            if (phoneOwner.findByPhone(telephone, context).getName() == null) {
                                                klient.setAddress(etAddrKlient.getText().toString());
                                                klient.setName(etNameKlient.getText().toString());
                                                klient.setPhone(telephone);
                                                klient.setupToBase(context);
                                                klients=Klient.getListByParent(context,parent); // текущий список
                                                reloadView();
                                            }
                                            else if (phoneOwner.findByPhone(telephone,context).getId().toString().equals(String.valueOf(klient.getId()))) {
                                                klient.setAddress(etAddrKlient.getText().toString());
                                                klient.setName(etNameKlient.getText().toString());
                                                klient.setupToBase(context);
                                                klients= Klient.getListByParent(context, parent); // текущий список
                                                reloadView();
                                            }
                                            else showAlertPhoneExist(); //Тел назначен другому клиенту
                                        } else showAlertNumPhone(); // номер не валиден
                                    }
                                } else showAlertVoidPhone(); // номер не введен
                            }
                        }
                    });
                    // Back from editing leaves the fragment at the root; otherwise it redraws the
                    // same level without changing parent or preparent.
                    btBack.setOnClickListener(button -> {
                        if (parent==0) onButtonPressed("back"); else
                        {
                            klients=Klient.getListByParent(context,parent);
                            reloadView();
                        }
                    });
                    btDel.setVisibility(View.VISIBLE);
                    // Deleting here does not change the activity's selected client.
                    btDel.setOnClickListener(button-> {
                        if (klient.getIsgroup()==1) {
// надо проверить, что в папке ничего нет
                            if (Klient.getListByParent(context,klient.getId()).size()>0) showAlertFolder();
                            else {
                                klient.deleteFromBase(context);
                                klients=Klient.getListByParent(context,parent); // текущий список
                                reloadView();
                            }
                        }
                        else {
// если удаляемый клиент
                            klient.deleteFromBase(context);
                            klients=Klient.getListByParent(context,parent); // текущий список
                            reloadView();
                        }
                    });
                    linLayout.addView(editView);
                }
            });
            linLayout.addView(itemView);
        }
    }

    /**
     * Click on the group checkbox of the new-entry form: a group hides the fields only clients
     * have and retitles the form.
     */
    static void switchGroupFields(CheckBox chIsGroup, EditText etPhoneKlient, EditText etAddrKlient,
                                  Spinner spSkidka, TextView tvPhoneKlient, TextView tvSkidkaText,
                                  TextView tvAddrKlient, TextView tvTextKlient, View view) {
        // Checked hides the client-only fields and sets the group title; unchecked shows them and
        // sets the client title. INVISIBLE keeps their space while switching.
        if (chIsGroup.isChecked()) {
            etPhoneKlient.setVisibility(View.INVISIBLE);
            etAddrKlient.setVisibility(View.INVISIBLE);
            spSkidka.setVisibility(View.INVISIBLE);
            tvPhoneKlient.setVisibility(View.INVISIBLE);
            tvSkidkaText.setVisibility(View.INVISIBLE);
            tvAddrKlient.setVisibility(View.INVISIBLE);
            tvTextKlient.setText("\u041d\u043e\u0432\u0430\u044f \u0433\u0440\u0443\u043f\u043f\u0430");
        }
        else {
            etPhoneKlient.setVisibility(View.VISIBLE);
            etAddrKlient.setVisibility(View.VISIBLE);
            spSkidka.setVisibility(View.VISIBLE);
            tvPhoneKlient.setVisibility(View.VISIBLE);
            tvSkidkaText.setVisibility(View.VISIBLE);
            tvAddrKlient.setVisibility(View.VISIBLE);
            tvTextKlient.setText("\u041d\u043e\u0432\u044b\u0439 \u043a\u043b\u0438\u0435\u043d\u0442");
        }
    }

    /**
     * Each alert has a title, a message and one button whose handler is empty, so pressing it only
     * closes the dialog; the builder needs getActivity, so call it only while attached.
     */
    public void showAlertVoidPhone () {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440");
        alert.setMessage("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043a\u043b\u0438\u0435\u043d\u0442\u0430.");
        alert.setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    /**
     * Shown when the phone is all digits but not exactly 10 of them.
     */
    public void showAlertNumPhone () {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440");
        alert.setMessage("\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0432\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440.");
        alert.setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    /**
     * Shown when the number belongs to a different entry.
     */
    public void showAlertPhoneExist () {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u043c\u0435\u0440");
        alert.setMessage("\u0412\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0443\u0436\u0435 \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u043a\u043b\u0438\u0435\u043d\u0442\u0443.");
        alert.setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    /**
     * Shown when a group to be deleted still has direct children.
     */
    public void showAlertFolder () {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
        alert.setTitle("\u0413\u0440\u0443\u043f\u043f\u0430 \u043d\u0435 \u043f\u0443\u0441\u0442\u0430\u044f");
        alert.setMessage("\u041f\u0435\u0440\u0435\u0434 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435\u043c \u0433\u0440\u0443\u043f\u043f\u044b \u0443\u0434\u0430\u043b\u0438\u0442\u0435 \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u0432.");
        alert.setPositiveButton("\u0414\u0430", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Passes a command string to the host; "back" is the only command sent from this fragment.
     */
    public void onButtonPressed(String command) {
        if (mListener != null) {
            mListener.onFragmentInteraction(command);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops at once if the host does not implement the callback interface.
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
        // Cleared so no commands reach an activity that is gone.
        mListener = null;
    }

    /**
     * Hashes the string with MD5 and returns the digest as lowercase hex. BigInteger with signum 1
     * keeps the value positive, and leading zeros are dropped, so a digest starting with byte 0x0a
     * gives 31 characters instead of 32.
     */
    public String toMD5(String string) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset.
        messageDigest.update(string.getBytes(), 0, string.length());
        return new BigInteger(1, messageDigest.digest()).toString(16);
    }


    /**
     * Callback the host implements to receive command strings such as "back".
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String command);
    }
}
