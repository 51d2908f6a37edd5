/*
 * Shows the products of a chosen menu category as rows and swaps the contents of linDocs between
 * that list and an edit form for a new or existing product, with dialogs for its options and
 * barcodes. onCreate loads categories and warehouses once; onCreateView binds the views and calls
 * makeView, whose category spinner drives showProducts, and a tapped row opens editProduct.
 * selectedGroupId keeps the category between rebuilds, and idObjekt holds the product whose form
 * is open. Saves and deletes are passed to MainActivity, which also holds a pending scanned
 * barcode that an option tap can assign. onCreate must run before onCreateView because makeView
 * reads cafeMenus.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Lookup lists live in fields filled once in onCreate, while everything inside linDocs is rebuilt
 * each time the screen mode changes; attaching requires the host to implement
 * OnFragmentInteractionListener.
 */
public class ProductFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach; sendMessage does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Host activity, which receives product, option and barcode sends and deletes, and shares the
     * barcode state used in editProduct.
     */
    MainActivity mainActivity;
    LayoutInflater layoutInflater;
    View view;
    LinearLayout zname, linDocs;
    Spinner spGroup;
    TextView btNew, textName;
    Context context;
    /**
     * Id of the product whose form is open; makeView resets it to 0 for list mode, and it is
     * copied into mainActivity before photo selection and barcode deletion.
     */
    Integer idObjekt;
    ArrayList<Item> products;
    ArrayList<Sklad> sklads;
    ArrayList<CafeMenu> cafeMenus;
    /**
     * Each adapter is built anew whenever a form or the category list is built, so it always
     * matches the current arrays.
     */
    ArrayAdapter groupSelect, skladSelect, unitSelect, ndsSelect, praschSelect;
    String[] srasch, unit;
    /**
     * Pairs with unit by index: forms show unit[i] but save unitValue[i], so both arrays must keep
     * the same length and order.
     */
    Integer[] unitValue;
    /**
     * Spinner labels; nds is saved as the plain position, prasch as position plus one.
     */
    String[] nds, prasch;
    /**
     * selectedGroupId outlives makeView, so returning to the list reselects the last category.
     */
    int selectedSkladId, selectedGroupId;
    /**
     * Keys are warehouse ids as strings because Item.getSklad() is a string; an id that is not a
     * key makes get return null for that row.
     */
    ArrayMap<String,String> skladMap;   // Словарь складов: идентификатор -> наименование

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skladMap = new ArrayMap<String,String>();   // создаем словарь
        // The cast means only a MainActivity host works here.
        mainActivity = (MainActivity) getActivity();
        // The application context is used for database reads and for building SendItem and
        // SendOption.
        context = mainActivity.getApplicationContext();
        cafeMenus = CafeMenu.getListMenuName(context);              // получаем список id:категория
        sklads = Sklad.getFromBaseList(context);
        // Fills skladMap so list rows can show a warehouse name from the id stored on each item.
        for(Sklad sklad : sklads) {
            skladMap.put(sklad.getId().toString(),sklad.getName());
        }
        selectedGroupId = 0;                                    // при запуске выбранная группа не известна
        if (cafeMenus.size() > 0) {                               // если в списке категорий есть хоть одна
            selectedGroupId = cafeMenus.get(0).getCategoryId();     // то первая категория в списке становится "выбранная"
        }
        // Reads element 0 without a check, so the warehouse list must hold at least one entry at
        // this point.
        selectedSkladId = sklads.get(0).getId();
        // Units offered in the unit spinner, in the order that unitValue mirrors.
        unit = new String[]{"г","шт","мл","кг","л","м.куб","кВт.час","дм.куб","руб"};
        unitValue = new Integer[] {6,10,9,7,8,11,12,14,13};
        nds = new String[]{"без ндс","0%","10%","20%","10/110","20/120"};
        prasch = new String[]{"товар, за исключением подакцизного","подакцизный товар","работа","услуга"};
    // end onCreate
    }

    /**
     * The views must be found before makeView, since makeView at once touches linDocs, spGroup,
     * btNew and zname.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_product,container,false);
        textName = view.findViewById(R.id.tvText1);
        linDocs = view.findViewById(R.id.linDoc);
        // Kept in a field so later rows and forms can be inflated without a parameter.
        layoutInflater = getLayoutInflater();
        spGroup = view.findViewById(R.id.spGroup);
        btNew = view.findViewById(R.id.btNew);

        zname = view.findViewById(R.id.tvZag);
        makeView();
        return view;
    }

    // формируем экран в зависимости от действия нажатой кнопки или элемента
    public void makeView() {
        // Also marks that no product form is open, so later code sees list mode.
        idObjekt = 0;                                           // Ни какой из товаров еще не выбран
        linDocs.removeAllViews();                           // убрать со страницы все
        spGroup.setVisibility(View.VISIBLE);                // Показываем Спинер выбора группы товара
        btNew.setVisibility(View.VISIBLE);                  // Показываем кнопку для ввода нового товара
        zname.setVisibility(View.VISIBLE);                  // Назвние колонок таблицы

        // Names keep the order of cafeMenus, so a spinner position indexes cafeMenus directly;
        // onItemSelected, newProduct and editProduct all rely on this.
        String[] groupItems = new String[cafeMenus.size()];     // Создаем массив из имен групп
        for (int i = 0; i < cafeMenus.size(); i++) {
            groupItems[i] = cafeMenus.get(i).getCategory();
        }
        groupSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,groupItems);
        groupSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // Устанавливаем в Спинер на выбор группу из массива групп
        spGroup.setAdapter(groupSelect);
        // Restores the last category: with selectedGroupId 5 held by the third menu entry,
        // setSelection(2) runs; with no match the spinner stays on its first entry.
        for (int i = 0; i < cafeMenus.size(); i++) {
            if (cafeMenus.get(i).getCategoryId() == selectedGroupId) {
                spGroup.setSelection(i);
            }
        }

        // The spinner reports its selection through this listener after layout, which is how the
        // product list appears without a tap.
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position is a cafeMenus index because the adapter was built from cafeMenus in
                // order.
                CafeMenu cafeMenu = cafeMenus.get(position);        // Получаем данные выбранной группы для дальнейшего
                selectedGroupId = cafeMenu.getCategoryId();
                btNew.setText("новый товар");           // на кнопку текст новый товар
                // Rebinding on every selection makes "новый товар" open the form for the category
                // now selected.
                btNew.setOnClickListener(v -> { newProduct(position); });
                // The list is rebuilt from the database for the new selectedGroupId.
                showProducts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    // Формируем экран
    private void showProducts() {
        // Clears the previous rows or form before the list is drawn again.
        linDocs.removeAllViews();                               // Уберем все объекты с формы

        // Products are read again on every call, so a save or delete shows up on the next rebuild.
        products = CafeMenu.getProductListByCategory(selectedGroupId, context);    // Список товаров
        // Counts drawn rows from 1, so the first row gets menuLightBack and the second menuBack.
        Integer row = 1;
        // Categories with id up to 3 list every product in stored order; any other id lists sale
        // items first, then non-sale items, in two passes, e.g. id 2 takes this branch, id 7 the
        // else branch.
        if (selectedGroupId <= 3) {                             // Если выбрана одна из 1,2,3 позиций
            for (Item item : products) {                       // цикл по списку товаров
                View v = layoutInflater.inflate(R.layout.product_edit_item,linDocs,false);
                TextView tvName = v.findViewById(R.id.tvName);
                tvName.setText(item.getName());
                TextView tvUnit = v.findViewById(R.id.tvUnit);
                tvUnit.setText(item.getUnit());
                TextView tvSklad = v.findViewById(R.id.tvSklad);
                // skladMap turns the stored warehouse id into its name.
                tvSklad.setText(skladMap.get(item.getSklad()));
                // чередуем фон четных и нечетных строк
                if (row % 2 == 0) {
                    v.setBackgroundColor(getResources().getColor(R.color.menuBack));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.menuLightBack));
                }
                row++;      // Увеличиваем счетчик строк
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                           // editProduct sets idObjekt itself as well, so the form works either
                           // way.
                           idObjekt = item.getId();
                           editProduct(item);
                    }
                });
                linDocs.addView(v);
            }
        }

        // если выбрана любая позиция, кроме1,2,3
        else {
            // First pass keeps only items whose sale flag is exactly "True"; any other spelling
            // falls into neither pass.
            for (Item item : products) {            // Сначала вывели позиции продажи
                if (item.getSale().equals("True")) {
                    View v = layoutInflater.inflate(R.layout.product_edit_item,linDocs,false);
                    TextView tvName = v.findViewById(R.id.tvName);
                    tvName.setText(item.getName());
                    TextView tvUnit = v.findViewById(R.id.tvUnit);
                    tvUnit.setText(item.getUnit());
                    TextView tvSklad = v.findViewById(R.id.tvSklad);
                    tvSklad.setText(skladMap.get(item.getSklad()));
                    // чередуем фон четных и нечетных строк
                    if (row % 2 == 0) {
                        v.setBackgroundColor(getResources().getColor(R.color.menuBack));
                    } else {
                        v.setBackgroundColor(getResources().getColor(R.color.menuLightBack));
                    }
                    row++;      // Увеличиваем счетчик строк
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            idObjekt = item.getId();
                            editProduct(item);
                        }
                    });
                    linDocs.addView(v);
                }
            }
            // дальше все, что не продажа
            for (Item item : products) {
                // Second pass takes "False" items; these rows do not advance row, so only sale
                // rows alternate, e.g. three sale rows come out light, dark, light.
                if (item.getSale().equals("False")) {
                    View v = layoutInflater.inflate(R.layout.product_edit_item,linDocs,false);
                    TextView tvName = v.findViewById(R.id.tvName);
                    tvName.setText(item.getName());
                    TextView tvUnit = v.findViewById(R.id.tvUnit);
                    tvUnit.setText(item.getUnit());
                    TextView tvSklad = v.findViewById(R.id.tvSklad);
                    tvSklad.setText(skladMap.get(item.getSklad()));

                    // все не продажи подсвечиваем
                    v.setBackground(getResources().getDrawable(R.drawable.menu_back8));
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // No idObjekt assignment is needed here because editProduct sets it
                            // from the item.
                            editProduct(item);
                        }
                    });
                    linDocs.addView(v);
                }
            }
        }
    }

    // ввод данных по товару
    private void newProduct(Integer index){

        // index is the spinner position captured when this button was bound in onItemSelected.
        CafeMenu cafeMenu = cafeMenus.get(index);        // Получаем данные выбранной группы для дальнейшего
        Item item = new Item();                         // Создаем новый товар

        // List controls are hidden so that only the form fills the screen.
        spGroup.setVisibility(View.GONE);               // Убираем спинер для выбора группы
        btNew.setVisibility(View.GONE);                 // Убраем кнопку новый товар
        zname.setVisibility(View.GONE);                 // Убираем заголовки колонок
        linDocs.removeAllViews();                       // Убрать содержимое линии на форме

        // Формируем спинер с выбором склада для нового товара
        String[] skladItems = new String[sklads.size()];      // Массив из имен складов
        // Names keep the order of sklads, so the chosen spinner position maps back to sklads in
        // sendNewProduct.
        for (int i = 0; i < sklads.size(); i++) {
            skladItems[i] = sklads.get(i).getName();
        }

        skladSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,skladItems);
        skladSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item, unit);
        unitSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The same lin_product layout serves editProduct; this path leaves linOption and linPhoto
        // untouched, while editProduct makes them visible.
        View v = layoutInflater.inflate(R.layout.lin_product,linDocs,false);

        // Поля заполнения общие для обоих вариантов
        TextView tvGroup  = v.findViewById(R.id.tvGroup);
        EditText etName = v.findViewById(R.id.etName);
        Spinner spSklad = v.findViewById(R.id.spSklad);
        Spinner spUnit = v.findViewById(R.id.spUnit);
        LinearLayout linProduct = v.findViewById(R.id.linProduct);
        CheckBox chSale = v.findViewById(R.id.chSale);
        Spinner spNds = v.findViewById(R.id.spNds);
        Spinner spPrasch = v.findViewById(R.id.spPrasch);
        Button btSend = v.findViewById(R.id.btSend);
        Button btBack = v.findViewById(R.id.btBack);
        // A new product has nothing to delete; INVISIBLE hides the button but keeps its space in
        // the layout.
        btBack.setVisibility(View.INVISIBLE);

        tvGroup.setText(cafeMenu.getCategory());         // показываем наименование группы
        spSklad.setAdapter(skladSelect);
        // A new product starts on the first warehouse, unit, VAT and prasch entries.
        spSklad.setSelection(0);
        spUnit.setAdapter(unitSelect); spUnit.setSelection(0);
        linProduct.setVisibility(View.VISIBLE);
        ndsSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,nds);
        ndsSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNds.setAdapter(ndsSelect);
        spNds.setSelection(0);
        praschSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,prasch);
        praschSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrasch.setAdapter(praschSelect);
        spPrasch.setSelection(0);
        // галочку для того, что это продажа ставим по умолчанию
        chSale.setChecked(true);
        // нажатие на кнопку отправить
        btSend.setOnClickListener(new ProductFragmentClickListener(this, etName, spSklad, item, cafeMenu, spUnit,
                chSale, spNds, spPrasch));
        // The send listener holds the live widgets and the blank item, so the values are read when
        // the button is pressed, not while the form is built.
        linDocs.addView(v);

        // end newProduct
    }

    /**
     * Send button of the new-product form: builds the item from the form and sends it.
     */
    void sendNewProduct(EditText etName, Spinner spSklad, Item item, CafeMenu cafeMenu, Spinner spUnit,
                        CheckBox chSale, Spinner spNds, Spinner spPrasch, View v) {
        // An empty name sends nothing and shows no message; the form stays open.
        if (etName.getText().length() > 0) {
            // Indexes sklads directly because the warehouse adapter was built in the same order.
            Integer posSklad = spSklad.getSelectedItemPosition(); // Позиция в списке складов
            item.setParent(cafeMenu.getCategoryId());
            item.setSklad(sklads.get(posSklad).getId().toString());
            item.setName(etName.getText().toString());
            // Saves the code, not the label: position 1 ("шт") gives unitValue[1], which is 10,
            // saved as "10".
            item.setUnit(unitValue[spUnit.getSelectedItemPosition()].toString());
            if (chSale.isChecked()) {
                item.setSale("True");
            } else {
                item.setSale("False");
            }
            // Saved as the raw position 0 to 5; editProduct restores it with
            // setSelection(getNds()).
            item.setNds(spNds.getSelectedItemPosition());
            // Saved 1-based: position 0 becomes 1, and editProduct subtracts 1 again.
            item.setPrasch(spPrasch.getSelectedItemPosition()+1);
            // These fixed values fill every new product; editProduct resends only srasch, cash and
            // elapse and keeps the loaded pos, make, akcis, time and photo.
            item.setSrasch(4);
            item.setPos(0);
            item.setMake("False");
            item.setAkcis("False");
            item.setTime(0);
            item.setCash("True");
            item.setElapse(0);
            item.setPhoto("");
            // The filled item is wrapped and passed to MainActivity, which handles the send and
            // any screen refresh.
            SendItem sendItem = new SendItem(item, context);
            mainActivity.sendProduct(sendItem);
        }
    }

    // редактирование данных по товару
    public void editProduct(Item item) {
        // Set first so that photo selection and barcode deletion started from this form refer to
        // this product.
        idObjekt = item.getId();
        spGroup.setVisibility(View.GONE);               // Убираем спинер для выбора группы
        // The category comes from the spinner position, not from item.getParent(), so the form
        // shows the category the list was opened from.
        Integer index = spGroup.getSelectedItemPosition();    // Узнаем какая группа выбрана
        CafeMenu cafeMenu = cafeMenus.get(index);               // Получаем данные выбранной группы для дальнейшего
        btNew.setVisibility(View.GONE);                 // Убраем кнопку новый товар
        zname.setVisibility(View.GONE);                 // Убираем заголовки колонок
        linDocs.removeAllViews();                       // Убрать содержимое линии на форме

        // Формируем спинер с выбором склада для товара
        String[] skladItems = new String[sklads.size()];      // Массив из имен складов
        Integer selectedPos = 0;
        // Preselects the warehouse whose id string equals the item's; with no match position 0
        // stays, and with duplicate ids the last one wins.
        for (int i = 0; i < sklads.size(); i++) {
            skladItems[i] = sklads.get(i).getName();
            if (item.getSklad().equals(sklads.get(i).getId().toString())) {
                selectedPos = i;
            }
        }

        skladSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,skladItems);
        skladSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item, unit);
        unitSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Reuses the new-product layout, with its buttons relabelled below for save and delete.
        View v = layoutInflater.inflate(R.layout.lin_product,linDocs,false);

        // Поля заполнения общие для обоих вариантов
        TextView tvGroup  = v.findViewById(R.id.tvGroup);
        EditText etName = v.findViewById(R.id.etName); etName.setText(item.getName());
        Spinner spSklad = v.findViewById(R.id.spSklad);
        Spinner spUnit = v.findViewById(R.id.spUnit);
        LinearLayout linProduct = v.findViewById(R.id.linProduct);
        CheckBox chSale = v.findViewById(R.id.chSale);
        Spinner spNds = v.findViewById(R.id.spNds);
        Spinner spPrasch = v.findViewById(R.id.spPrasch);
        Button btSend = v.findViewById(R.id.btSend);
        Button btBack = v.findViewById(R.id.btBack);
        LinearLayout linPhoto = v.findViewById(R.id.linPhoto);
        LinearLayout linOption = v.findViewById(R.id.linOption);
        ImageView ivPhoto = v.findViewById(R.id.ivPhoto);

        btSend.setText("сохранить");
        btBack.setText("удалить");
        btBack.setVisibility(View.VISIBLE);

        tvGroup.setText(cafeMenu.getCategory());         // показываем наименование группы
        spSklad.setAdapter(skladSelect);
        spSklad.setSelection(selectedPos);
        spUnit.setAdapter(unitSelect);
        // Reset so the unit search starts from position 0.
        selectedPos = 0;
        for (int i = 0; i < unit.length; i++) {
            // This compares the stored unit with the display names in unit and with their codes
            // in unitValue, as this form saves them. If nothing matches, the first entry stays
            // selected.
            if (item.getUnit().equals(unit[i]) || item.getUnit().equals(unitValue[i].toString())) {
                selectedPos = i;
            }
        }
        spUnit.setSelection(selectedPos);
        linOption.setVisibility(View.VISIBLE);
        linProduct.setVisibility(View.VISIBLE);
        ndsSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,nds);
        ndsSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNds.setAdapter(ndsSelect);
        // The saved VAT value is a spinner position, so it is restored directly.
        spNds.setSelection(item.getNds());
        praschSelect = new ArrayAdapter(view.getContext(),android.R.layout.simple_spinner_item,prasch);
        praschSelect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrasch.setAdapter(praschSelect);
        // Converts the 1-based saved value back to a position, e.g. 3 selects position 2,
        // "работа".
        spPrasch.setSelection(item.getPrasch()-1);
        // Only a "True" flag checks the box; otherwise it keeps the state from the layout.
        if (item.getSale().equals("True")) chSale.setChecked(true);
        // Обработка добавить опцию
        ImageButton btOption = v.findViewById(R.id.btOption);
        // Opens the dialog that creates a new option for this product.
        btOption.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showNewOption(item);
            }
        });
        // начинаем считывать и формировать список опций из базы
        ArrayList<Option> options = Option.getFromBaseList(item.getId(), context);
        if (options.size() > 0) {
            for (Option option: options) {
                View optionItem = layoutInflater.inflate(R.layout.option_item, linOption, false);
                TextView tvOption = optionItem.findViewById(R.id.tvOption);
                TextView tvPrice = optionItem.findViewById(R.id.tvPrice);
                TextView tvPortion = optionItem.findViewById(R.id.tvPortion);
                tvOption.setText(option.getOpt());
                // Price is held in hundredths: 12345 shows as "123.45", 5 as "0.05".
                tvPrice.setText(String.format("%d.%02d",option.getPrice() / 100,option.getPrice() % 100));
                // The portion and the item's stored unit string are joined as they are, with
                // nothing between them.
                tvPortion.setText(option.getPort().toString() + item.getUnit());
                // Barcodes are looked up by the option id as a string; the barcode block appears
                // only when at least one exists.
                ArrayList<Barcode> barcodes = Barcode.getBarcodes(option.getOptid().toString(),context);
                if (barcodes.size() > 0){
                    // покажем штрихкоды
                    LinearLayout linBarcode = optionItem.findViewById(R.id.linBarcode);
                    linBarcode.setVisibility(View.VISIBLE);
                    for (Barcode barcode: barcodes) {
                        View barcodeItem = layoutInflater.inflate(R.layout.name_item,linBarcode,false);
                        barcodeItem.setBackground(getResources().getDrawable(R.drawable.menu_back3));
                        TextView tvName = barcodeItem.findViewById(R.id.tvName);
                        tvName.setText(barcode.getCode());
                        // Tapping a barcode asks for confirmation before deleting it.
                        barcodeItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlertDeleteBarcode(barcode);
                            }
                        });
                        linBarcode.addView(barcodeItem);
                    }
                }
                optionItem.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // When MainActivity holds a scanned barcode, tapping an option hands over
                        // the product and option identity, opens the barcode dialog and clears
                        // newBarcode so the next tap edits the option instead.
                        if (mainActivity.newBarcode != null) {
                            mainActivity.productName = item.getName();
                            mainActivity.idObjekt = item.getId();
                            mainActivity.optionName = option.getOpt();
                            mainActivity.optionId = option.getOptid().toString();
                            mainActivity.showAlertBarcode(mainActivity.newBarcode);
                            mainActivity.newBarcode = null;
                        } else {
                            showEditOption(item, option);
                        }
                    }
                });
                linOption.addView(optionItem);
            }
        }
        // вывод фото
        linPhoto.setVisibility(View.VISIBLE);
        // A non-empty photo path is appended to a fixed base address and loaded by Picasso into
        // ivPhoto in the background.
        if (item.getPhoto().length() > 0) {
            String url = "https://cafe-photos.example" + item.getPhoto();
            Picasso.get().load(url).into(ivPhoto);
        } else {
            ivPhoto.setImageDrawable(getResources().getDrawable(R.drawable.photo));
        }
        ivPhoto.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tells the activity which product the chosen image belongs to before the image
                // picker starts.
                mainActivity.idObjekt = idObjekt;
                mainActivity.selectImage();
            }
        });
        // Saving maps the form the same way as sendNewProduct, but changes the loaded item in
        // place, so fields the form lacks keep their stored values.
        btSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (etName.getText().length() > 0) {
                    Integer posSklad = spSklad.getSelectedItemPosition(); // Позиция в списке складов
                    item.setParent(cafeMenu.getCategoryId());
                    item.setSklad(sklads.get(posSklad).getId().toString());
                    item.setName(etName.getText().toString());
                    item.setUnit(unitValue[spUnit.getSelectedItemPosition()].toString());
                    if (chSale.isChecked()) {
                        item.setSale("True");
                    } else {
                        item.setSale("False");
                    }
                    item.setNds(spNds.getSelectedItemPosition());
                    item.setPrasch(spPrasch.getSelectedItemPosition()+1);
                    item.setSrasch(4);
                    item.setCash("True");
                    item.setElapse(0);
                    SendItem sendItem = new SendItem(item, context);
                    mainActivity.sendProduct(sendItem);
                }
            }
        });
        // Deletion always passes through a confirmation dialog.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDeleteProduct(item);
            }
        });
        // The form replaces the list only after all listeners are attached.
        linDocs.addView(v);

    }

    // Алерт на удаление продукта
    public void showAlertDeleteProduct(Item item) {
        // Not cancelable, so only the buttons close it; "Да" passes the item to delProduct and
        // "Отмена" just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаление продукта")
                .setMessage("Подтвердите удаление продукта "+item.getName())
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                mainActivity.delProduct(item);
                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Алерт на удаление штрихкода
    public void showAlertDeleteBarcode(Barcode barcode) {
        // Same confirmation pattern as for products; only "Да" acts.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаление штрихкода")
                .setMessage("Подтвердите удаление штрихкода "+ barcode.getCode())
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                // idObjekt is passed along so the activity knows which product the
                                // barcode was removed from.
                                mainActivity.idObjekt = idObjekt;
                                mainActivity.delFromServerBarcode(barcode);
                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Действия при нажатии кнопки Отмена
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // удаление опции
    public void showAlertDeleteOption(Option option) {
        // Reached from the delete button of the option edit dialog, as a second confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаление опции")
                .setMessage("Подтвердите удаление опции " + option.getOpt())
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                mainActivity.delOption(option);
                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // создание новой опции
    public void showNewOption(Item item){
        // Inflated with no parent because it becomes the dialog's content view.
        LinearLayout linOption = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_option, null);
        // Gives the product name and stored unit as the dialog message for context.
        String optText = "товар: "+ item.getName() + "," + item.getUnit();
        EditText etOption = linOption.findViewById(R.id.etOption);
        EditText etPortion = linOption.findViewById(R.id.etPortion);
        EditText etPrice = linOption.findViewById(R.id.etPrice);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(linOption)
                .setCancelable(false)
                .setTitle("Новая опция")
                .setMessage(optText)
                .setPositiveButton("Создать",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                String option = etOption.getText().toString();
                                String portion = etPortion.getText().toString();
                                String price = etPrice.getText().toString();
                                // All three fields are required; if any is empty the dialog closes
                                // and nothing is sent.
                                if ((price.length() > 0) && (option.length()>0) && (portion.length()>0)) {
                                    // цену переводим в копейки
                                    if (price.contains(".")) {
                                        String[] parts = price.split("\\.",2);
                                        if (parts[1].length() > 2) {
                                            parts[1] = parts[1].substring(0,2);
                                        } else if (parts[1].length() == 1) {
                                            parts[1] = parts[1] + "0";
                                        } else if (parts[1].length() == 0) parts[1] = "00";
                                        price = parts[0] + parts[1];
                                    } else {
                                        price = price + "00";
                                    }
                                    Integer iPrice, iPortion;
                                    try {
                                        // Text that is no plain integer after the conversion, such
                                        // as "1,5" (giving "1,500") or a value past the int range,
                                        // stops here and sends nothing.
                                        iPrice = Integer.valueOf(price);
                                        iPortion = Integer.valueOf(portion);
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    // The new option is tied to the product through pid.
                                    Option opt = new Option();
                                    opt.setOpt(option);
                                    opt.setPid(item.getId());
                                    opt.setPort(iPortion);
                                    opt.setPrice(iPrice);
                                    SendOption sendOption = new SendOption(opt,context);
                                    mainActivity.sendOption(sendOption);
                                }
                            }
                        })
                .setNegativeButton("Назад",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        // The dialog is created before the focus listeners so they can reach its window.
        AlertDialog alert = builder.create();
        // Focus in any of the three fields asks the window to keep the soft keyboard shown; losing
        // focus does nothing.
        etOption.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                } else {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                } else {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        etPortion.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                } else {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The option name field gets the first focus.
        etOption.requestFocus();
        alert.show();
    }

    // редактирование опции
    public void showEditOption(Item item, Option option){

        LinearLayout linOption = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_option, null);
        // The dialog title is the option's current name.
        String title = option.getOpt();
        String optText = "товар: "+ item.getName() + "," + item.getUnit();
        EditText etOption = linOption.findViewById(R.id.etOption);
        EditText etPortion = linOption.findViewById(R.id.etPortion);
        EditText etPrice = linOption.findViewById(R.id.etPrice);
        etOption.setText(option.getOpt());
        etPortion.setText(option.getPort().toString());
        // Uses the list's price format, so a stored 1250 shows as "12.50" and, saved unchanged,
        // converts back to 1250.
        etPrice.setText(String.format("%d.%02d",option.getPrice() / 100,option.getPrice() % 100));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(linOption)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(optText)
                .setPositiveButton("Изменить",
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                String optName = etOption.getText().toString();
                                String portion = etPortion.getText().toString();
                                String price = etPrice.getText().toString();
                                // Same required-field check as in showNewOption.
                                if ((price.length() > 0) && (optName.length()>0) && (portion.length()>0)) {
                                    // цену переводим в копейки
                                    if (price.contains(".")) {
                                        String[] parts = price.split("\\.",2);
                                        if (parts[1].length() > 2) {
                                            parts[1] = parts[1].substring(0,2);
                                        } else if (parts[1].length()==1) {
                                            parts[1] = parts[1] + "0";
                                        } else if (parts[1].length()==0) parts[1] = "00";
                                        price = parts[0] + parts[1];
                                    } else {
                                        price = price + "00";
                                    }
                                    // As in showNewOption, a price or portion that is no plain
                                    // integer sends nothing.
                                    Integer iPrice, iPortion;
                                    try {
                                        iPrice = Integer.valueOf(price);
                                        iPortion = Integer.valueOf(portion);
                                    } catch (NumberFormatException e) {
                                        return;
                                    }
                                    // The Option passed in is changed in place, then sent.
                                    option.setOpt(optName);
                                    option.setPid(item.getId());
                                    option.setPort(iPortion);
                                    option.setPrice(iPrice);
                                    SendOption sendOption = new SendOption(option, context);
                                    mainActivity.sendOption(sendOption);
                                }
                            }
                        })
                .setNegativeButton("Назад",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        // Delete opens a second dialog; this one is dismissed by any button press, as AlertDialog
        // buttons do by default.
        builder.setNeutralButton("Удалить",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showAlertDeleteOption(option);
                    }
                });
        AlertDialog alert = builder.create();
        // Only gaining focus matters here; it keeps the soft keyboard shown.
        etOption.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        etPortion.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        etOption.requestFocus();
        alert.show();
    }



    public void sendMessage(String msg) {
        // Messages sent while no listener is attached are dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(msg);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails at once with a RuntimeException
        // that names the host.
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
        // Cleared so that no messages reach a host the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the text passed to sendMessage.
         */
        void onFragmentInteraction(String msg);
    }
}
