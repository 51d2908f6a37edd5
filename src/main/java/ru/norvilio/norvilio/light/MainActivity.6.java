package ru.norvilio.norvilio.light;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;

// This file is an excerpt of the MainActivity class. It covers the handling of checks, basket
// items, scanned marks, and the alert dialogs that guide the user through those steps.
// Members used here but declared elsewhere in the class:
//   public boolean isCameraGranted()
//   private void startScanning()
//   private void makeSnackbar(String s)
//   public void setBasket(Basket basket)
//   public void openFragmentSmena()
//   public void openFragmentTable()
//   public void openFragmentAmount()
//   public void addToByerMonitor(Order order)
//   public void checkOpenSmena()
//   public void selectWaiter()
//   public void calculateItogo()
//   public void yellowToast(String s)
//   public void redToast(String s)
//   private class ThreadConnectBTScanner extends Thread
//   private class ThreadConnectedWeight extends Thread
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
        ServiceConnection,
        SerialListener,
        ApiCrpt.OnVerificationResultListener{

    /**
     * The row being built by insertProduct. For an excise item it waits here until setMarkData
     * receives its mark. During removal it must be the row whose mark is scanned.
     */
    public Basket product;
    public Basket basket;
    public String productName;
    public String optionName;
    public Order order;
    public Klient klient;
    public Cafe cafeInfo;
    public Smena smena;
    public Numerator numerator;
    public Integer numGuest;
    /**
     * Set true by newCheck. insertProduct adds rows only while it is true.
     */
    public Boolean edit;
    public Boolean baseOpen;
    public Boolean smenaOpen;
    public String amountFrag;
    public Boolean setMonitorBuyer;
    public String optionId;
    public Boolean adminMode;
    /**
     * Index in basketList of the row awaiting removal. Any negative value means setMarkData is
     * adding a row rather than removing one.
     */
    public Integer delProduct;
    /**
     * Reset to empty by newCheck. setMarkData appends to it and then makes it the order's product
     * list.
     */
    public ArrayList<Basket> basketList;
    public Boolean removingMark;
    /**
     * False while a scanned mark is expected. insertProduct then hands its arguments to
     * setMarkData instead of adding a product.
     */
    public Boolean noWaitMark;
    public AlertDialog skanMark;        // диалог ожидания сканирования марки

    // Подключение Bluetooth-сканера и весов
    ThreadConnectBTScanner myThreadConnectBTScan;
    ThreadConnectedWeight myThreadConnectedWeit;
    private BluetoothDevice BTScanner;
    public Boolean weightPresent;
    private String idProd;
    private String idOpt;
    private String ScanerAddress;
    Context context;

    FragmentManager manager;
    BasketFragment basketFragment;
    BluetoothAdapter bluetoothAdapter;


    /**
     * Opens a new check only when both the shift and the base are open; otherwise nothing changes,
     * including edit. The previous order is saved first, and only if it has a number and at least
     * one row.
     */
    public void newCheck() {
        checkOpenSmena();
        if (smenaOpen == true && baseOpen == true) {          // Если смена открыта
            if (numerator.getNumBasOpen().length() > 0) {   // и открыт заказ
                if (order.getProducts().size() > 0)             // и корзина не пустая
                    order.saveToBase(context);                     // запишем текущий ордер в базу
            }
            numerator.setNumBasket(numerator.getNumBasket() + 1);                // наращиваем номер чека
            numerator.setColOrders(numerator.getColOrders() + 1);                // наращиваем количество чеков (заказов) в смену
            // The counter is raised before the number is built, so the new value is used. With
            // cafe name "Cafe", shift 3 and the counter raised to 12, the check number is
            // "Cafel3-12".
            numerator.setNumBasOpen(cafeInfo.getName()+"l"+numerator.getSmena().toString()+"-"+numerator.getNumBasket().toString());
                                                                            //Открываем новый чек вида <кафе>l<смена>-<номер>
            numerator.saveToBase(context);                                  // запишем обновленный нумератор в базу

            // Создадим новый заказ
            order = new Order();
            order.setOrder(numerator.getNumBasOpen());                      // присвоим номер открываемого чека
            order.setSmena(smena.getNumSmena());                            // присвоим номер смены
            order.setInet(0);
            order.setKlient(0);                                             // обнулим id клиента
            order.setSkidka(0);                                             // обнулим скидку
            order.setDeliver(0);                                            // обнулим значение доставки
            order.setDeliverer(0);                                          // обнулим значение доставщика
            order.setGosti(1);                                              // один гость

            // Opening, closing and deletion dates all start as the same moment.
            order.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));           // и поставим дату открытия заказа
            order.setDend(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));           // как дату закрытия
            order.setDead(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));           // и дату удаления
            // insertProduct treats a state below 3 as editable and state 6 as a reason to open
            // another check.
            order.setState(1);                                                       // изначально присвоим статус = 1
            order.setTable(1);                                              // попробуем все записывать на №1 стол
            order.setPay(0);                                                // попробуем все записывать на нулевое значение оплат
            order.setWaiter(numerator.getKassirId());                       // поставим текущего исполнителя (кассира)
            ArrayList<Basket> p = new ArrayList<Basket>();                  // Создадим новый пустой массив корзин
            ArrayList<Chut> c = new ArrayList<Chut>();                      // и пустой массив движений
            order.setProducts(p);                                           // поставим его в заказ
            order.setChut(c);                                               // и пустой массив движений в заказ
            order.setChanged(true);
            order.saveToBase(context);                                             // запишем новый ордер в базу

            // The client id was just set to 0, so this loads by id 0.
            klient.getFromBaseByKid(order.getKlient(), context);                         // выцепим клиента
            numGuest = 1;
            // Waiter selection takes precedence. The table is asked for only when waiters are not
            // used.
            if (cafeInfo.getUseWaiter())                                    // Если используется исполнитель
                this.selectWaiter();                                        // Запросим исполнителя
            else                                                            // если нет
                if (cafeInfo.getUseTable())                                 // Если используется стол
                    this.openFragmentTable();                               // Запросим столик

            basketList = new ArrayList<>();                                 // инициализируем корзину
            calculateItogo();                                               // сбросим корзину на экране
            basketFragment = (BasketFragment) manager.findFragmentByTag("basket");        // найдем главный фрагмент корзины
            if (basketFragment != null && basketFragment.isVisible()) {     // если он есть и его видно
                basketFragment.reloadView();                                // перегрузим его
            }
            edit = true;
        }
    }

    /**
     * qtty and idProduct must be decimal integer strings. An empty qtty does nothing, and other
     * non-numeric text makes Integer.valueOf throw. With the shift closed, or in admin mode, only
     * the open-shift dialog appears.
     */
    public void insertProduct(String idProduct, String idOption, String qtty,
                              String gtin, String serial, String mark, String reqid, String reqtime) {
        Item item;
        Option option;

        if (smenaOpen == true && adminMode == false) {          // Если смена открыта и мы не в режиме администратора

            if (qtty.length()>0)                                // если количество задано
                if (baseOpen) {
                    // An empty open-check number means no check is open yet.
                    if (numerator.getNumBasOpen().length() == 0) { // если текущий заказ пустой (ни одного чека еще не накидывали)
                        newCheck();                                // откроем первый чек
                    } else
                    if (order.getState() == 6) {                   // Если текущий заказ в состоянии 6
                        newCheck();                                     // откроем новый заказ
                    }
                    if (edit == true && order.getState() < 3) {                    // Если разрешено редактирование и заказ еще не закрыт

                        // While a mark is awaited, the scan result arrives here. idProduct,
                        // idOption and qtty are then ignored and the arguments go to setMarkData.
                        if (noWaitMark == true) {                   // Если не ожидается сканирование марки

                            item = new Item().getFromBase(Integer.valueOf(idProduct), context);

                            //Проверка налогообложения
                            if (order.getProducts().size() == 0) {
                                // A check holds one taxation system. The first row sets it, and a
                                // row with a different one starts a new check.
                                order.setNalog(item.getNalog());
                            } else {
                                // The mismatch dialog only informs. show() does not block, so
                                // newCheck runs at once and the row goes to the new check, whose
                                // number product.setOrdid picks up below.
                                if(!order.getNalog().equals(item.getNalog())) {
                                    showAlertOpenNewOrder();
                                    newCheck();
                                    order.setNalog(item.getNalog());
                                }
                            }

                            //формируем строку чека

                            product = new Basket();
                            product.setOrdid(order.getOrder());         // Записываем номер чека в корзину
                            product.setPid(item.getId());                          // Записываем id продукта в корзину
                            product.setName(item.getName());                       // запишем его имя
                            product.setSklad(Integer.valueOf(item.getSklad()));    // запишем номер склада
                            product.setUnit(item.getUnit());       // Записываем единицу измерений
                            product.setAmount(Integer.valueOf(qtty));   // и количество
                            product.setTimeCook(item.getTime());   // и время готовки
                            product.setNds(item.getNds());         // и НДС
                            product.setPrasch(item.getPrasch());   // и приходный счет
                            product.setSrasch(item.getSrasch());   // и расходный счет
                            product.setMake(item.getMake());       // а также кто изготовил
                            // Rows with zero cooking time go straight to status 4 and skip
                            // cooking.
                            if (product.getTimeCook() == 0)           // если время готовки нулевое
                                product.setStatus(4);              // сразу отправим товар в обработанные
                            else                                      // в ином же случае
                                product.setStatus(0);              // статус приготовления ставим ноль
                            option = new Option().getFromBase(idOption, context);             // Запросим опцию из базы данных
                            // If the option is not found, nothing is added and no message is
                            // shown.
                            if (option != null) {                                             // если она есть

                                product.setOptionId(option.getOptid());                       // то запишем ее id в корзину
                                product.setOption(option.getOpt());                           // запишем ее имя
                                product.setPortion(option.getPort());                         // запишем размер порции
                                product.setPrice(option.getPrice());                          // запишем полную цену
                                // The discount price starts equal to the full price.
                                product.setDiscont(option.getPrice());                        // запишем цену со скидкой (пока полную)

                                Boolean nemaTakogo = true;                                    // изначально будем считать, что такого товара нет в корзине
                                ArrayList<Basket>  p = order.getProducts();


                                // The index is the row count before adding, e.g. 0 for the first
                                // row.
                                product.setBindex(p.size());                         // присвоим этой позиции индекс
                                product.setBlindex(numGuest);                                 // и ее гостя

                                if (p.size() == 0) { // корзина пустая - запишем время начала заказа
                                    order.setDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                                }

                                // Excise items ("1") take their mark only through setMarkData,
                                // after it is checked.
                                if (!item.getAkcis().equals("1")) {
                                    product.setGtin(gtin);
                                    product.setSerial(serial);
                                    product.setMark(mark);
                                    product.setReqid(reqid);
                                    product.setReqtime(reqtime);
                                }
                                if (item.getAkcis().equals("1")) {
                                    // A mark passed with the call is checked at once. Otherwise
                                    // the row stays pending in product, and the order is not saved
                                    // here.
                                    if ((gtin.length() != 0)||(serial.length()!=0)) {         // если марка уже приложена
                                        setMarkData(gtin, serial, mark, reqid, reqtime);      // то проверим и добавим в массив


                                    } else {                                                  // в противном случае
                                        noWaitMark = false;// поставим признак ожидания отсканированной марки
                                        showAlertScanMark();
                                    }

                                } else {  // если сумирование - делаем проверку на присутствие такого продукта в корзине
                                    // Summing is enabled only by the exact string "True". A row
                                    // with the same option id gets the quantity added instead of a
                                    // new row being created.
                                    if (item.getSum().equals("True"))       // а есть ли такой продукт с такой опцией
                                        for (Basket basket : p)             // перелопатим всю корзину с начального индекса
                                            if (basket.getOptionId().toString().equals(product.getOptionId().toString()))
                                                if (!item.getAkcis().equals("1")) { // и если он есть И НЕ АКЦИЗНЫЙ
                                                    basket.setAmount(basket.getAmount() + product.getAmount()); // добавим кол-во
                                                    basket.setBasketSumma();        // пересчитаем сумму позиции
                                                    nemaTakogo = false;             // поставим признак того, что такой товар нашелся
                                                }

                                    if (nemaTakogo) {           // если товара в корзине небыло
                                        product.setBasketSumma();                       // рассчитаем сумму позиции
                                        p.add(product);              // и добавим ее
                                    }

                                    order.setProducts(p);                                                       // добавим товар в заказ
                                    order.setGosti(numGuest);
                                    order.saveToBase(context);                                                     // запишем заказ в базу
                                    calculateItogo();                                                           // и рассчитаем заказ
                                    setBasket(product);                                                            // и передадим параметры корзины в главную
                                    if (setMonitorBuyer == true)
                                        addToByerMonitor(order);

                                }
                            }
                        } else {  // если мы таки и ожидаем марки
                            setMarkData(gtin, serial, mark, reqid, reqtime); // то проверим и добавим в массив
                        }
                    }
                }
        } else
            showAlertOpenSmena();

    }

    /**
     * Called either with a scanned mark or with gtin "1". When adding, "1" means add the pending
     * row without a mark. When removing, "1" means cancel the removal.
     */
    public void setMarkData(String gtin, String serial, String mark, String reqid, String reqtime) {
        Mark m;
        if (delProduct < 0) { // в случае добавления продукта
            if (gtin.equals("1")) {    // если надо добавлять позицию без марки
                product.setGtin(gtin);
                product.setSerial(serial);
                product.setMark(mark);
                product.setReqid(reqid);
                product.setReqtime(reqtime);
                product.setBasketSumma();       // делаем пересчет корзины
                // Appends to basketList and then replaces the order's product list with it, so
                // basketList has to hold the whole basket at this point.
                basketList.add(product);                 // добавляем товар в новый штатный лист корзины
                order.setProducts(basketList);                                     // сохраняем отредактированную корзину
                order.saveToBase(context);                  // и сохраняем заказ в базе
                if (skanMark != null)
                    closeAlertScanMark();   // закрываем окно
                noWaitMark = true;            // отменяем признак ожидания скана
                if (basketFragment != null && basketFragment.isVisible()) {
                    basketFragment.reloadView();
                }
            } else {   // если нужно проверить и если надо сохранить марку и добавить ее к позиции
                m = new Mark();
                m.getFromBase(gtin, serial, context);                                                     // а не стоит ли проверить эту метку

                // A selDate longer than one character counts as sold. The row is not added and
                // waiting continues, so another mark can be scanned.
                if (m.getSelDate().length() > 1) {                                                  // если марка уже продана
                    makeSnackbar("Данный товар уже продан");
                } else {
                    product.setGtin(gtin);
                    product.setSerial(serial);
                    product.setMark(mark);
                    product.setReqid(reqid);
                    product.setReqtime(reqtime);
                    product.setBasketSumma();       // делаем пересчет корзины
                    basketList.add(product);                 // добавляем товар в новый штатный лист корзины
                    order.setProducts(basketList);                                     // сохраняем отредактированную корзину
                    order.saveToBase(context);                  // и сохраняем заказ в базе
                    if (skanMark != null)
                        closeAlertScanMark();   // закрываем окно
                    noWaitMark = true;            // отменяем признак ожидания скана
                    // Storing the product id and sale time marks the mark as sold, so a second
                    // scan of the same mark is refused by the check above.
                    m.setIdprod(product.getPid());
                    m.setSelDate(DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                    m.saveToBase(context);
                    if (basketFragment != null && basketFragment.isVisible()) {
                        basketFragment.reloadView();
                    }
                }
            }
        } else {   // а в случае удаления продукта
            // product must hold the row being removed. Only that row's own gtin and serial release
            // it.
            if (product.getGtin().equals(gtin) && product.getSerial().equals(serial)) {
                m = new Mark();
                m.getFromBase(gtin, serial, context);
                // Id 0 means the mark is unknown or not linked to a product. Removal is refused
                // and the scan dialog stays open.
                if (m.getIdprod() == 0) {  // случай когда нет данной марки или марка не принадлежит продукту
                    redToast("Маркированный товар не принят");
                } else {                                        // а если действительно необходимо удалять марку
                    // The mark is freed before the row is dropped, so it can be sold again.
                    m.clearInBase(context);             // то освобождаем ее
                    // The cast selects remove(int index). An Integer argument would call
                    // remove(Object) and look for an equal element instead of removing by
                    // position.
                    basketList.remove((int) delProduct);         // а затем и удаляем позицию из массива
                    delProduct = -1;                              // опускаем признак удаления
                    removingMark = false;             // опускаем признак ожидания удаления


                    order.setProducts(basketList);        // подправим данные по корзине
                    order.setChanged(true);
                    order.saveToBase(context);          // пересохраним корзину в базе
                    if (skanMark != null)
                        closeAlertScanMark();      // закрываем окно
                    noWaitMark = true;               // отменяем признак ожидания скана
                    if (basketFragment != null && basketFragment.isVisible()) {
                        basketFragment.reloadView();
                    }
                }
            } else {    // если же сканируемая марка не относится к удаляемому товару
                // gtin "1" cancels the removal. Any other mismatched mark keeps the wait going
                // with a warning.
                if (gtin.equals("1")) {
                    delProduct = -1;                            // опускаем признак удаления
                    if (skanMark != null)
                        closeAlertScanMark();      // закрываем окно
                    noWaitMark = true;               // отменяем признак ожидания скана
                    if (basketFragment != null && basketFragment.isVisible()) {
                        basketFragment.reloadView();
                    }
                } else yellowToast("Отсканируйте другой товар");
            }
        }
    }

    /**
     * The dialog is not cancelable, so only a button closes it. AlertDialog buttons dismiss the
     * dialog on click, so after "Сканер" it closes while noWaitMark stays false, and the next scan
     * still goes to setMarkData.
     */
    public void showAlertScanMark() {

        // подготовка к выводу сообщения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Найден подакцизный товар")
                .setMessage("Отсканируйте марку.")
                .setCancelable(false)
                .setPositiveButton("Сканер",
                        (dialog, id) -> {
                            // An empty address means no Bluetooth scanner is set, so the camera is
                            // used. Without camera permission nothing starts and the dialog has
                            // already closed.
                            if (!"".equals(ScanerAddress)) {
                                BTScanner = bluetoothAdapter.getRemoteDevice(ScanerAddress);
                                myThreadConnectBTScan = new ThreadConnectBTScanner(BTScanner); // Запускаем подключение Android - Bluetooth Scanner
                                myThreadConnectBTScan.start();
                            } else {
                                if (this.isCameraGranted()) {
                                    startScanning();
                                }

                            }
                        })
                .setNegativeButton("Отмена", (dialog, id) -> {
                    // Cancel drops the pending row. It is never added to basketList.
                    noWaitMark = true;              // поставим признак продолжения сканирования
                    removingMark = false;
                    closeAlertScanMark();           // закрываем сообщение


                });
        // Kept in skanMark so setMarkData can close it after a successful scan.
        skanMark = builder.create();
        skanMark.show();
    }

    public void closeAlertScanMark() {              // метод закрытия диалога ожидания марки
        if (skanMark != null)
            skanMark.dismiss();
    }

    public void showAlertOpenSmena() {

        // подготовка к выводу сообщения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Откройте смену")
                .setMessage("смена закрыта.")
                .setCancelable(false)
                .setPositiveButton("Да", // кнопка ОК
                        (dialog, id) -> openFragmentSmena());

        // Создаем AlertDialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only informs. The caller opens the new check without waiting for the click.
     */
    public void showAlertOpenNewOrder() {

        // подготовка к выводу сообщения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Открытие нового чека")
                .setMessage("Система налогообложения отличается от других товаров в заказе. Будет открыт новый заказ")
                .setCancelable(false)
                .setPositiveButton("Да", // кнопка ОК
                        (dialog, id) -> {

                        });
        // Создаем AlertDialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only informs, showing the cashier's last name. The button does nothing beyond closing.
     */
    public void showAlertBadLogin() {

        // подготовка к выводу сообщения
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Смените пользователя")
                .setMessage("Смена открыта под другим пользователем.\n Кассовые операции недоступны.\n Кассир: " + numerator.getKassirLastName())
                .setCancelable(false)
                .setPositiveButton("Да", // кнопка ОК
                        (dialog, id) -> {
                        });

        // Создаем AlertDialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The ids are kept in fields for the weight path, which adds the product later, once the
     * weight is known. Other items go in with quantity "1".
     */
    public void sendProductToBasket(String idProd, String idOpt, String kind, String gtin, String serial,
                                    String mark, String reqid, String reqtime) {
        this.idProd = idProd;
        this.idOpt = idOpt;
        if (kind.equals("весовой")) {               // весовой товар
            if (!weightPresent) {                      // если весов нет - запросим вес вручную
                amountFrag = "weight";
                openFragmentAmount();
            } else {                                   // иначе читаем вес с весов
                myThreadConnectedWeit = new ThreadConnectedWeight();
                myThreadConnectedWeit.start();
            }
        } else {
            insertProduct(idProd, idOpt, "1", gtin, serial, mark, reqid, reqtime);
        }
    }

    /**
     * Uses the same choice as the "Сканер" button: Bluetooth scanner if an address is set,
     * otherwise the camera.
     */
    private void findScanner() {
        if (!"".equals(ScanerAddress)) {
            BTScanner = bluetoothAdapter.getRemoteDevice(ScanerAddress);
            myThreadConnectBTScan = new ThreadConnectBTScanner(BTScanner); // Запускаем подключение Android - Bluetooth Scanner
            myThreadConnectBTScan.start();
        } else {
            if (this.isCameraGranted()) {
                startScanning();
            }
        }
    }

    @Override
    public void onFragmentInteraction(String idProduct, String idOption, String kind) {
        // "find scanner" ignores the ids.
        if (kind.equals("find scanner")) {
            findScanner();
        } else {
            // In admin mode a tap edits the product in the product fragment, if it is visible.
            // Nothing is added to the check.
            if (adminMode == true) {
                optionId = idOption;
                Option option = new Option().getFromBase(optionId, context);
                Item item = new Item().getFromBase(option.getPid(), context);
                optionName = option.getOpt(); // Запишем имя опции
                productName = item.getName(); // Запишем имя товара
                ProductFragment fragment=(ProductFragment)manager.findFragmentByTag("product");
                if (fragment != null && fragment.isVisible()) {
                    fragment.editProduct(item);
                }
            } else {
                // The mark fields are empty, so an excise item opens the scan dialog.
                sendProductToBasket(idProduct, idOption, kind, "", "", "", "", "");
            }
        }
    }

}
