/*
 * Shows a hierarchical menu catalogue from a local SQLite database as a table of category cards
 * and product cards. checkLevelMenu or findProduct fill shared fields: the category and product
 * lists, their counts and row counts. onCreateView or updateKatalog then turn those fields into
 * TableRows of COLUMNS cells. Because both row loops insert at index i from 0, product rows end up
 * above category rows. Tapping a category loads its children and redraws, while tapping a product
 * either hands the pending scanned barcode to MainActivity or sends the product and chosen option
 * to the host listener.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host must be MainActivity, which onCreate casts to, and must implement
 * OnFragmentInteractionListener, which onAttach checks. Each load refills all the data fields
 * below together, and each redraw reads them together.
 */
public class KatalogFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the category index as a string; onCreate and
     * onCreateView both read it back.
     */
    private static final String ARG_PARAM1 = "categoryIndex";

    // How the camera scanner reads marking codes for this catalogue ("california", "m.two",
    // "valet", "build", "balt", "balt2", "cal_weight", "matrica"). Nothing sets it, and "" selects
    // none of them.
    public static String apiGroup = "";

    /**
     * The pid value whose rows are on screen; goHome loads 0, and the path walk in checkLevelMenu
     * stops at 0 or below.
     */
    public int categoryIndex;
    int ROWS = 4;
    /**
     * Cells per table row. It stays 1 unless the stored Cafe record gives a non-zero column count.
     * It divides the view width into the cell width and the counts into row counts.
     */
    int COLUMNS = 1;
    /**
     * Limit handed to shortName for names loaded by checkLevelMenu; findProduct does not shorten
     * names.
     */
    int STRLEN = 40;
    private LayoutInflater ltInflater;
    private TableLayout tabLayout;
    private Context context;
    private MainActivity mainActivity;
    private ArrayList<CafeMenu> categorys;
    private ArrayList<Item> products;
    private CafeMenu cafeMenu;
    private Item product;
    private Option option;
    private ArrayList<Option> options;
    private DatabaseHelper databaseHelper;
    /**
     * The database and cursor live in fields and are reused by every query in checkLevelMenu and
     * findProduct, each of which opens and closes the database itself.
     */
    SQLiteDatabase db;
    Cursor query;
    /**
     * Counts of the current lists and their row counts. A row count is the ceiling of count /
     * COLUMNS: 7 products over 3 columns give 3 rows, and the last row holds one card.
     */
    private int numProducts, numCategogy, rowProducts, rowCategory;
    /**
     * Spinner labels for the product card being built. A new array is made for each product, so
     * spinners built earlier keep their own entries.
     */
    private String[] dataArray;
    private Editable searchText, searchCode;
    private EditText etFind;
    private TextView tvNumOrder, tvSumOrder;
    /**
     * widthtab is the root layout width divided by COLUMNS. It is set only in onCreateView and
     * reused by updateKatalog.
     */
    private Integer widthview, widthtab;
    /**
     * Filled by checkLevelMenu with the path from the current category upward, so index 0 is the
     * current category; findProduct clears it.
     */
    private ArrayList<CafeMenu> menuIndexes;
    private ImageButton btHome, btOpenOrder, btBack, btGuest;
    private LinearLayout linLayout;
    /**
     * Shift number from the stored Numerator, passed to SmenaProduct.getCol to get each product's
     * col value.
     */
    private Integer numSmena;

    /**
     * The attached host, set in onAttach and cleared in onDetach; toBasket and sendMessage drop
     * their calls while it is null.
     */
    private OnFragmentInteractionListener mListener;

    public KatalogFragment() {
        // Required empty public constructor
    }

    /**
     * The index travels as a string, and onCreate parses it with Integer.valueOf, so a non-numeric
     * value throws NumberFormatException there.
     */
    public static KatalogFragment newInstance(String categoryIndex) {
        KatalogFragment fragment = new KatalogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, categoryIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryIndex = Integer.valueOf(getArguments().getString(ARG_PARAM1));
        } else { categoryIndex = 0; }
        mainActivity = (MainActivity) this.getActivity();
        context = mainActivity.getApplicationContext();
        databaseHelper = new DatabaseHelper(context);
        menuIndexes = new ArrayList<>();
        widthview = 0;
        Cafe cafe = new Cafe();
        cafe = cafe.getFromBase(context);
        // A null or zero stored count keeps the default of 1, which also keeps the later divisions
        // by COLUMNS off zero.
        if(cafe.getNumCol() != null && cafe.getNumCol() != 0) {
            COLUMNS = cafe.getNumCol();
        }
        Numerator numerator = new Numerator();
        numerator = numerator.getFromBase(context);
        numSmena = numerator.getSmena();
        // The level is read once the shift (for the stock) and the column count are known.
        checkLevelMenu(categoryIndex);
    }

    /**
     * Builds the view from the lists that checkLevelMenu has filled. updateKatalog repeats the
     * same table-building code, so a change to the card layout has to be made in both places.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The argument's category is reloaded each time the view is created, so a recreated view
        // goes back to that category rather than the one last navigated to.
        if (getArguments() != null) {
            categoryIndex = Integer.valueOf(getArguments().getString(ARG_PARAM1));
            checkLevelMenu(categoryIndex);
        } else { categoryIndex = 0; }

        View rootView = inflater.inflate( R.layout.fragment_katalog, container, false);

        // Read from the inflated layout's params before the view is attached; widthtab is then
        // applied to every card here and in updateKatalog.
        widthview = rootView.getLayoutParams().width;
        widthtab = widthview / COLUMNS;

        tabLayout = rootView.findViewById(R.id.tableMenu);

        // Drops any rows already in the table and lets all columns shrink and stretch to share the
        // row width.
        tabLayout.removeAllViews();
        tabLayout.setShrinkAllColumns(true);
        tabLayout.setStretchAllColumns(true);

        btHome = rootView.findViewById(R.id.btHome);
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        btOpenOrder = rootView.findViewById(R.id.btOpenOrder);
        btOpenOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openFragmentBasket();
            }
        });

        tvNumOrder = rootView.findViewById(R.id.tvNumOrder);
        tvSumOrder = rootView.findViewById(R.id.tvSumOrder);
        // The order number and sum are shown only when the activity already holds a non-empty sum
        // string.
        if(mainActivity.StringSumItogo.length() > 0) {
            tvNumOrder.setText("Заказ: " + mainActivity.numerator.getNumBasOpen());
            tvSumOrder.setText(mainActivity.StringSumItogo);
        }
        etFind = rootView.findViewById(R.id.etFind);
        etFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText = etFind.getText();
                // Nothing happens below 3 characters, so one or two typed letters never start a
                // search.
                if(searchText.length() > 2 ) {
                    // A newline marks scanner input: the text before the first newline is the
                    // barcode, so "12345" followed by a newline gives "12345". Clearing the field
                    // re-enters this watcher with empty text, which the length check ignores.
                    if(searchText.toString().contains("\n") ) {
                        String barcode = searchText.toString();
                        barcode = barcode.substring(0, barcode.indexOf("\n"));
                        etFind.setText("");
                        try {
                            // An UnsupportedEncodingException from the activity's barcode handling
                            // is only printed; the field is already empty by then.
                            mainActivity.BarcodeProcess(barcode);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The table is redrawn only when the search matched at least one product;
                        // otherwise the previous cards stay on screen.
                        if(findProduct(searchText)){
                            updateKatalog();
                        }
                    }
                }

            }
        });

        // One TableRow per category row. Cell number i*COLUMNS+j indexes categorys, so with 3
        // columns row 1 holds numbers 3, 4 and 5. Numbers at or past numCategogy are skipped,
        // which leaves the last row short.
        for (int i = 0; i < rowCategory; i++) {
            TableRow row = new TableRow(tabLayout.getContext());
            row.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < COLUMNS; j++) {
                // определяем номер ячейки
                int number = i * COLUMNS + j;
                // ячейки нумеруются от 0, поэтому
                // последняя ячейка будет иметь номер на 1 меньше
                // добавляем ячейку, если не вышли за последний номер
                if (number < numCategogy) {
                    CafeMenu category = categorys.get(number);
                    View inflatedLayout= inflater.inflate(R.layout.menu_item, row, false);
                    // Every card gets the same fixed width, one column's share of the view.
                    inflatedLayout.getLayoutParams().width = widthtab;
                    TextView tv = inflatedLayout.findViewById(R.id.tvNameGroup);
                    tv.setText(category.getCategory());
                    tv = inflatedLayout.findViewById(R.id.tvNum);
                    // Number of database rows whose pid is this category's id, counted in
                    // checkLevelMenu.
                    tv.setText(category.getNumObjects().toString());
                    ImageView imageView = inflatedLayout.findViewById(R.id.ivGroup);
                    // An empty photo path leaves the image view as inflated; otherwise Picasso
                    // loads the base URL plus the path into it asynchronously.
                    if(category.getPhoto().length() > 0) {
                        String image_url = "https://menu.example" + category.getPhoto();
                        Picasso.get().load(image_url).into(imageView);
                    }
                    // The tapped card's id becomes the new pid level; checkLevelMenu reloads the
                    // lists and updateKatalog redraws from them.
                    int level = category.getCategoryId();
                    inflatedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkLevelMenu(level);
                            updateKatalog();
                        }
                    });
                    row.addView(inflatedLayout, j);
                }
            }
            // addView at index i puts the category rows at positions 0 to rowCategory-1 for now.
            tabLayout.addView(row, i);
        }

        for (int i = 0; i < rowProducts; i++) {
            TableRow row = new TableRow(tabLayout.getContext());
            row.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < COLUMNS; j++) {
                // определяем номер ячейки
                int number = i * COLUMNS + j;
                // ячейки нумеруются от 0, поэтому
                // последняя ячейка будет иметь номер на 1 меньше
                // добавляем ячейку, если не вышли за последний номер
                if (number < numProducts) {
                    final Item product = products.get(number);
                    View view = inflater.inflate(R.layout.product_item, row, false);
                    view.getLayoutParams().width = widthtab;

                    // Holds the option id and label picked in the spinner. It is an array so the
                    // listeners below can write and read it. Both entries stay null when the
                    // product has no options, and toBasket then receives nulls.
                    final String[] spec = new String[2];

                    String productID = product.getId().toString();
                    TextView tvName;
                    tvName = view.findViewById(R.id.tvProductName);
                    tvName.setText(product.getName());
                    ImageView imageView = view.findViewById(R.id.ivProduct);
                    if(product.getPhoto().length() > 0) {
                        String image_url = "https://menu.example" + product.getPhoto();
                        Picasso.get().load(image_url).into(imageView);
                    }

                    final List<Option> option = product.getOption();
                    TextView tvTime = view.findViewById(R.id.tvTime);
                    final TextView tvPrice = view.findViewById(R.id.tvPrice);
                    if(option.size() > 0) {
                        // The shown price is the option's integer price divided by 100 with the
                        // remainder dropped, so 12999 shows as "129р".
                        tvPrice.setText( String.valueOf(option.get(0).getPrice().intValue()/100) + "р");
                        // The cooking time line appears only when make is exactly the string
                        // "True".
                        if(product.getMake().equals("True")) {
                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText(product.getTime().toString() + " мин.");
                        }
                        // Compares the first option's port with the product's col from
                        // SmenaProduct.getCol for the current shift; when port is larger, the
                        // price gets the menu_col2 background.
                        if (option.get(0).getPort().intValue() > product.getCol().intValue()) {
                            tvPrice.setBackground(getResources().getDrawable(R.drawable.menu_col2));
                        }
                    } else { tvPrice.setText(""); }

                    // One spinner label per active option, in the order the option rows were read.
                    dataArray = new String[option.size()];
                    for (int k = 0; k < option.size(); k++)
                    {dataArray[k] = option.get(k).getOpt();}

                    Spinner spinSpec = view.findViewById(R.id.spSpec);
                    // адаптер
                    ArrayAdapter<String> adapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_item, dataArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinSpec.setAdapter(adapter);
                    // Choosing an option updates the shown price and the spec pair. A Spinner also
                    // reports its initial selection, position 0, once laid out, which normally
                    // fills spec before any tap.
                    spinSpec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            tvPrice.setText( String.valueOf(option.get(position).getPrice().intValue()/100) + "р");
                            spec[0] = option.get(position).getOptid().toString();
                            spec[1] = option.get(position).getOpt();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });

                    // When the activity holds a pending newBarcode, a tap passes this product and
                    // option to the activity and calls showAlertBarcode. newBarcode is then
                    // cleared, so the next tap adds to the basket instead.
                    tvName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            if(mainActivity.newBarcode != null) {
                                mainActivity.productName = product.getName();
                                mainActivity.optionName = spec[1];
                                mainActivity.optionId = spec[0];
                                mainActivity.showAlertBarcode(mainActivity.newBarcode);
                                mainActivity.newBarcode = null;
                            } else {
                                toBasket(product.getId().toString(), spec[0], spec[1]);
                            }
                        }
                    });
                    // A tap on the picture does the same as a tap on the name.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            if(mainActivity.newBarcode != null) {
                                mainActivity.productName = product.getName();
                                mainActivity.optionName = spec[1];
                                mainActivity.optionId = spec[0];
                                mainActivity.showAlertBarcode(mainActivity.newBarcode);
                                mainActivity.newBarcode = null;
                            } else {
                        toBasket(product.getId().toString(), spec[0], spec[1]);
                            }
                        }
                    });

                    row.addView(view, j);
                }
            }
            // Because i restarts at 0, each product row is inserted ahead of the category rows.
            // With 2 category rows and 2 product rows the final order is product 0, product 1,
            // category 0, category 1.
            tabLayout.addView(row, i);
        }

        return rootView;

    }

    /**
     * Loads products whose name contains the search text and returns whether any were found. LIKE
     * has % on both sides, so % and _ typed by the user act as wildcards. Only type-0 rows with
     * sale "True" are kept. Options and col are loaded as in checkLevelMenu. Categories are
     * emptied, so the redraw shows products only. rowProducts is recomputed only when something
     * matched.
     */
    private boolean findProduct(Editable searcStr) {
        int _id, _type, _pos, _category, _photo, _sale, _time;
        db = databaseHelper.getReadableDatabase();
        String findStr = searcStr.toString();
        query = db.rawQuery("select * from items where name like ?  order by name asc ", new String[]{"%"+findStr+"%"});
        categorys = new ArrayList<>();
        products = new ArrayList<>();
        // column indexes in the items table
        _type=3; _id=1; _pos=4; _category=5; _photo=6; _sale=7; _time=8;
        if (query.moveToFirst()) {
            do {
                if(query.getInt(_type) == 0) {
                    product = new Item();
                    product.setId(query.getInt(_id));
                    product.setPos(query.getInt(_pos));
                    // Column 5, reached through the index named _category, holds the name; here it
                    // is stored without shortName. Columns 10 and 14 give the unit and make.
                    product.setName(query.getString(_category));
                    product.setPhoto(query.getString(_photo));
                    product.setSale(query.getString(_sale));
                    product.setTime(query.getInt(_time));
                    product.setUnit(query.getString(10));
                    product.setMake(query.getString(14));
                    // Rows whose sale value is anything but the exact string "True" are left out
                    // of the results.
                    if(product.getSale().equals("True")) {
                        products.add(product);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();

        for (Item item : products) {
            options = new ArrayList<>();
            // The same active-option query checkLevelMenu uses; an item with no active rows gets
            // an empty list.
            query = db.rawQuery("select * from option where idprod=? and activ=1", new String[]{String.valueOf(item.getId())});
            if (query.moveToFirst()) {
                do {
                    option = new Option();
                    option.setOpt(query.getString(2));
                    option.setOptid(query.getInt(3));
                    option.setPort(query.getInt(4));
                    option.setPrice(query.getInt(5));
                    options.add(option);
                } while (query.moveToNext());
            }
            query.close();
            item.setOption(options);
            item.setCol(SmenaProduct.getCol(numSmena, item.getId(), context));
        }

        for (CafeMenu cafeMenu : categorys) {
            query = db.rawQuery("select * from items where pid=?", new String[]{String.valueOf(cafeMenu.getCategoryId())});
            cafeMenu.setNumObjects(query.getCount());
        }
        query.close();

        menuIndexes.clear();
        db.close();
        // Category counts are zeroed, so the redraw builds no category rows after a search.
        numCategogy = 0;
        rowCategory = 0;
        numProducts = products.size();
        if(numProducts > 0) {
            rowProducts = numProducts / COLUMNS;
            if(numProducts % COLUMNS > 0) {
                rowProducts++;
            }
        }
        if(numProducts > 0) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Makes the given pid the current level and refills every list and count that a redraw reads.
     * Rows of type 1 become categories, and every other type becomes a product when sale is
     * "True". Each product gets its active options and its col for the current shift. It only
     * loads data, and the tap handlers, goHome and reNewKatalog call updateKatalog right after it.
     */
    private void checkLevelMenu(int categoryIndex) {
        int _id, _type, _parent, _pos, _category, _photo, _sale, _time;
        this.categoryIndex = categoryIndex;
        db = databaseHelper.getReadableDatabase();
        // Rows arrive sorted by posit, and that order carries into the grid, which fills each row
        // left to right.
        query = db.rawQuery("select * from items where pid=?  order by posit asc ", new String[]{String.valueOf(categoryIndex)});
        categorys = new ArrayList<>();
        products = new ArrayList<>();
        // column indexes in the items table
        _type=3; _id=1; _parent=2; _pos=4; _category=5; _photo=6; _sale=7; _time=8;
        if (query.moveToFirst()) {
            do {
                if(query.getInt(_type) == 1) {
                    cafeMenu = new CafeMenu();
                    cafeMenu.setCategoryId(query.getInt(_id));
                    cafeMenu.setParent(query.getInt(_parent));
                    cafeMenu.setPos(query.getInt(_pos));
                    // Category and product names are cut to STRLEN by shortName before display.
                    cafeMenu.setCategory(shortName(query.getString(_category), STRLEN));
                    cafeMenu.setPhoto(query.getString(_photo));
                    categorys.add(cafeMenu);
                } else {
                    product = new Item();
                    product.setId(query.getInt(_id));
                    product.setPos(query.getInt(_pos));
                    product.setName(shortName(query.getString(_category), STRLEN));
                    product.setPhoto(query.getString(_photo));
                    product.setSale(query.getString(_sale));
                    product.setTime(query.getInt(_time));
                    product.setUnit(query.getString(10));
                    product.setMake(query.getString(14));
                    if(product.getSale().equals("True")) {
                        products.add(product);
                    }
                }
            } while (query.moveToNext());
        }
        query.close();

        for (Item item : products) {
            options = new ArrayList<>();
            // Only options with activ=1 are offered; a product with none shows a blank price and
            // an empty spinner.
            query = db.rawQuery("select * from option where idprod=? and activ=1", new String[]{String.valueOf(item.getId())});
            if (query.moveToFirst()) {
                do {
                    option = new Option();
                    option.setOpt(query.getString(2));
                    option.setOptid(query.getInt(3));
                    option.setPort(query.getInt(4));
                    option.setPrice(query.getInt(5));
                    options.add(option);
                } while (query.moveToNext());
            }
            query.close();
            item.setOption(options);
            // col comes from SmenaProduct for the shift read in onCreate and is later compared
            // with the first option's port.
            item.setCol(SmenaProduct.getCol(numSmena, item.getId(), context));
        }

        for (CafeMenu cafeMenu : categorys) {
            query = db.rawQuery("select * from items where pid=?", new String[]{String.valueOf(cafeMenu.getCategoryId())});
            // getCount counts every child row of the category, including subcategories and
            // products not on sale.
            cafeMenu.setNumObjects(query.getCount());
        }
        query.close();

        menuIndexes.clear();
        // Walks from the current category up to the root, collecting the path into menuIndexes.
        // Each step looks the category up by siteid and moves to its parent value. The loop ends
        // when that value is 0 or less, or at a parent with no matching siteid row, where the
        // path stops.
        while(categoryIndex > 0) {
            query = db.rawQuery("select * from items where siteid=?",  new String[]{String.valueOf(categoryIndex)});
            if (query.moveToFirst()) {
                CafeMenu addcategory = new CafeMenu();
                addcategory.setCategoryId(query.getInt(_id));
                // Path entries keep the full name, without shortName.
                addcategory.setCategory(query.getString(_category));
                menuIndexes.add(addcategory);
                categoryIndex = query.getInt(_parent);
            } else break;
        }
        query.close();

        db.close();
        numCategogy = categorys.size();
        numProducts = products.size();
        // Both row counts are reset first, so an empty list gives 0 rows and its loop in the
        // redraw does nothing.
        rowCategory = 0;
        rowProducts = 0;
        if(numCategogy > 0) {
            // 5 categories over 2 columns give 5 / 2 = 2 rows, and the remainder of 1 adds a
            // third.
            rowCategory = numCategogy / COLUMNS;
            if(numCategogy % COLUMNS > 0) {
                rowCategory++;
            }
        }
        if(numProducts > 0) {
            rowProducts = numProducts / COLUMNS;
            if(numProducts % COLUMNS > 0) {
                rowProducts++;
            }
        }
    }

    /**
     * Goes back to level 0, redraws, then clears the search field; clearing fires the watcher with
     * empty text, which does nothing.
     */
    public void goHome() {
        checkLevelMenu(0);
        updateKatalog();
        etFind.setText("");
    }

    /**
     * Reloads the current level from the database, so changed options, sale flags and col values
     * show, then redraws and clears the search field.
     */
    public void reNewKatalog() {
        checkLevelMenu(categoryIndex);
        updateKatalog();
        etFind.setText("");
    }

    /**
     * Rebuilds the table from the current fields with the same cell layout as onCreateView.
     * getView() is used directly, so this needs the fragment's view to exist, and it reuses
     * widthtab from onCreateView. It refreshes only the sum text; setOrderSumma also sets the
     * order number.
     */
    public void updateKatalog() {
        View rootView = getView();
        ltInflater = getLayoutInflater();
        tabLayout = rootView.findViewById(R.id.tableMenu);
        tabLayout.removeAllViews();
        tabLayout.setShrinkAllColumns(true);
        tabLayout.setStretchAllColumns(true);
        tvSumOrder.setText(mainActivity.StringSumItogo);

        for (int i = 0; i < rowCategory; i++) {
            TableRow row = new TableRow(tabLayout.getContext());
            row.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < COLUMNS; j++) {
                // определяем номер ячейки
                int number = i * COLUMNS + j;
                // ячейки нумеруются от 0, поэтому
                // последняя ячейка будет иметь номер на 1 меньше
                // добавляем ячейку, если не вышли за последний номер
                if (number < numCategogy) {
                    CafeMenu category = categorys.get(number);
                    View inflatedLayout= ltInflater.inflate(R.layout.menu_item, row, false);
                    inflatedLayout.getLayoutParams().width = widthtab;
                    TextView tv = inflatedLayout.findViewById(R.id.tvNameGroup);
                    tv.setText(category.getCategory());
                    tv = inflatedLayout.findViewById(R.id.tvNum);
                    tv.setText(category.getNumObjects().toString());
                    ImageView imageView = inflatedLayout.findViewById(R.id.ivGroup);
                    if(category.getPhoto().length() > 0) {
                        String image_url = "https://menu.example" + category.getPhoto();
                        Picasso.get().load(image_url).into(imageView);
                    }
                    final int level = category.getCategoryId();
                    inflatedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkLevelMenu(level);
                            updateKatalog();
                        }
                    });
                    row.addView(inflatedLayout, j);
                }
            }
            tabLayout.addView(row, i);
        }

        // As in onCreateView, product rows inserted from index 0 end up above the category rows.
        for (int i = 0; i < rowProducts; i++) {
            TableRow row = new TableRow(tabLayout.getContext());
            row.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int j = 0; j < COLUMNS; j++) {
                // определяем номер ячейки
                int number = i * COLUMNS + j;
                // ячейки нумеруются от 0, поэтому
                // последняя ячейка будет иметь номер на 1 меньше
                // добавляем ячейку, если не вышли за последний номер
                if (number < numProducts) {
                    final Item product = products.get(number);
                    View view = ltInflater.inflate(R.layout.product_item, row, false);
                    view.getLayoutParams().width = widthtab;

                    final String[] spec = new String[2];
                    String productID = product.getId().toString();
                    TextView tvName;
                    tvName = view.findViewById(R.id.tvProductName);
                    tvName.setText(product.getName());
                    TextView tvTime = view.findViewById(R.id.tvTime);
                    ImageView imageView = view.findViewById(R.id.ivProduct);
                    if(product.getPhoto().length() > 0) {
                        String image_url = "https://menu.example" + product.getPhoto();
                        Picasso.get().load(image_url).into(imageView);
                    }

                    final List<Option> option = product.getOption();
                    final TextView tvPrice = view.findViewById(R.id.tvPrice);
                    if(option.size() > 0) {
                        tvPrice.setText( String.valueOf(option.get(0).getPrice().intValue()/100) + "р");
                        if(product.getMake().equals("True")) {
                            tvTime.setVisibility(View.VISIBLE);
                            tvTime.setText(product.getTime().toString() + " мин.");
                        }
                        if (option.get(0).getPort().intValue() > product.getCol().intValue()) {
                            tvPrice.setBackground(getResources().getDrawable(R.drawable.menu_col2));
                        }
                    } else { tvPrice.setText(""); }

                    dataArray = new String[option.size()];
                    for (int k = 0; k < option.size(); k++)
                    {dataArray[k] = option.get(k).getOpt();}

                    Spinner spinSpec = view.findViewById(R.id.spSpec);
                    // адаптер
                    ArrayAdapter<String> adapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_item, dataArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinSpec.setAdapter(adapter);
                    spinSpec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            tvPrice.setText( String.valueOf(option.get(position).getPrice().intValue()/100) + "р");
                            spec[0] = option.get(position).getOptid().toString();
                            spec[1] = option.get(position).getOpt();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });

                    tvName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            if(mainActivity.newBarcode != null) {
                                mainActivity.productName = product.getName();
                                mainActivity.optionName = spec[1];
                                mainActivity.optionId = spec[0];
                                mainActivity.showAlertBarcode(mainActivity.newBarcode);
                                mainActivity.newBarcode = null;
                            } else {
                                toBasket(product.getId().toString(), spec[0], spec[1]);
                            }
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view){
                            if(mainActivity.newBarcode != null) {
                                mainActivity.productName = product.getName();
                                mainActivity.optionName = spec[1];
                                mainActivity.optionId = spec[0];
                                mainActivity.showAlertBarcode(mainActivity.newBarcode);
                                mainActivity.newBarcode = null;
                            } else {
                                toBasket(product.getId().toString(), spec[0], spec[1]);
                            }
                        }
                    });

                    row.addView(view, j);
                }
            }
            tabLayout.addView(row, i);
        }
    }

    /**
     * Refreshes both header texts from the activity; here the number comes from the current order,
     * while onCreateView takes it from the numerator.
     */
    public void setOrderSumma() {
        tvSumOrder.setText(mainActivity.StringSumItogo);
        tvNumOrder.setText("Заказ: " + mainActivity.order.getOrder());
    }

    /**
     * Throws RuntimeException when the host does not implement the listener, so toBasket and
     * sendMessage can reach it whenever the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends a plain message through the listener, passing null for both the product id and the
     * option id.
     */
    public void sendMessage(String message) {
        if(mListener != null){
            mListener.onFragmentInteraction(null, null, message);
        }
    }


    /**
     * Forwards a product tap to the host; optID and option are the spinner's choice and may be
     * null when the product has no options.
     */
    public void toBasket(String productID, String optID, String option){
        if(mListener != null){
            mListener.onFragmentInteraction(productID, optID, option);
        }
    }

    /**
     * Cuts a name longer than length down to length-1 characters. With 40, a 45-character name
     * keeps its first 39, while a 40-character one is kept whole. A null name throws
     * NullPointerException.
     */
    public String shortName(String name, int length) {
        if(name.length() > length) {
            name = name.substring(0,length-1);
        }
        return name;
    }

    /**
     * Implemented by the host activity. The third argument carries the option label from toBasket
     * or the message text from sendMessage.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String productID, String optNum, String options);
    }

}
