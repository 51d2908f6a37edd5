package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the local light.db schema. It creates every table with seed rows on first open, and on a
 * schema change it drops and rebuilds tables instead of migrating them. The constants are the
 * table and column names that other code uses to build queries.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing the file name makes the app open a new, empty database, while the old file stays on
     * disk untouched.
     */
    private static final String DATABASE_NAME = "light.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * the dropped tables' local data. Lowering it below the version stored in the file makes the
     * default onDowngrade throw on open.
     */
    private static final int SCHEMA = 6;

    /**
     * This table is named "chut", not "chat". Queries must use the constant rather than a typed
     * name.
     */
    static final String CHUT = "chut";               //чат
    /**
     * Every table names its key "_id", the column name Android's CursorAdapter requires in a
     * cursor. Renaming it would break any adapter bound to these tables.
     */
    public static final String C_ID = "_id";
    public static final String C_INDEX = "ind";       //индекс группы
    public static final String C_ORD_ID = "ordid";    //   ID заказа
    public static final String C_NAME = "chname";     //   имя
    public static final String C_TIP = "tip";         //   тип 0-для повара 1-для официанта
    public static final String C_TEXT = "text";       //    текст
    public static final String C_DATE = "date";       //    дата
    public static final String C_STATUS = "status";   //    статус 0-не готов 1-готов
    public static final String C_PAY = "pay";         //    не оплачен 1-оплачен
    public static final String C_DELIVERY = "deliv";  //    0-в зале 1-навынос
    public static final String C_PRINT = "prn";       //    0-не напечатано 1-напечатан

    static final String ACTION = "act"; // акционные продукты
    public static final String A_ID = "_id";
    public static final String A_AID = "aid";        // инденфикатор продукта
    public static final String A_TIP = "atip";       // тип продукта
    public static final String A_NAME = "aname";     // имя продукта
    /**
     * TIME and DATETIME declarations get NUMERIC affinity in SQLite. Text that reads as a number
     * is stored as a number, and any other date text stays text.
     */
    public static final String A_START = "astart";    // дата начала
    public static final String A_END = "aend";       // дата конца
    public static final String A_PROCENT = "aproc";   // процент
    public static final String A_LEVEL = "alevel";    // уровень цены 0-розница  1-опт


    static final String ACTIONPRICE = "aprice"; // цены на продукты
    public static final String AP_ID = "_id";
    /**
     * The column name "act" is the same string as the ACTION table name. The column is TEXT, while
     * act._id is an integer key.
     */
    public static final String AP_ACT_ID = "act";     // ID акции
    /**
     * optid is TEXT here and in basket, but INTEGER in option and bcode. When two such columns are
     * compared directly, SQLite converts the TEXT side to a number before comparing.
     */
    public static final String AP_OPTION_ID = "optid";


    static final String BASKET = "basket"; //корзина
    public static final String B_ID = "_id";
    public static final String B_PORTION = "port";   //   порция
    public static final String B_UNIT = "unit";      //   единица измерения
    public static final String B_PRICE = "price";    //   цена
    public static final String B_AMOUNT = "col";      //   количество
    public static final String B_TIME = "time";      //   время
    public static final String B_ORDER = "ordid";     //   ID заказа
    public static final String B_SKLAD = "sklad";     //   склад
    public static final String B_NDS = "nds";         //   НДС
    public static final String B_PRASCH = "prasch";    //   Сч прихода
    public static final String B_SRASCH = "srasch";    //   Сч расхода
    public static final String B_GTIN = "gtin";        //   код маркировки
    public static final String B_SERIAL = "serial";    //   серийный номер
    public static final String B_INDEX = "bind";       //   индекс группы
    public static final String B_LINDEX = "blind";     //    номер закрытых блюд для вывода на кинопечать
    public static final String B_WAITER = "waiter";    //   официант
    public static final String B_STATUS = "status";    //    статус
    public static final String B_MAKE = "making";       //    для приготовления
    public static final String B_SUMMA = "summa";       //    сумма
    public static final String B_DISCONT = "discont";   //    сумма скидки
    public static final String B_VES = "ves";       //    способ продажи 0-фиксированный 1-весовой
    public static final String B_MARK = "mark";       //    код маркировки
    public static final String B_REQID = "reqid";       //    идентификатор запроса маркировки
    public static final String B_REQTIME = "reqtime";       //    время запроса маркировки
    public static final String B_PRODUCT = "pid";      //   ID продукта
    public static final String B_NAME = "pname";      //   имя продукта
    public static final String B_OPTION = "opt";    //  имя варианта
    public static final String B_OPTION_ID = "optid";    //   ID варианта

    static final String ORDERS = "orders"; //заказы
    public static final String O_ID = "_id";
    public static final String O_ORDER = "ordnum"; //   id ордера
    public static final String O_INTERNET = "inet";   //   интернет заказ
    public static final String O_SMENA = "sid";        //   номер смены
    public static final String O_BUYER = "buyer";      //   заказчик
    public static final String O_SKIDKA = "skidka";    //   скидка
    public static final String O_DATE = "date";        //   дата заказа
    public static final String O_DEAD = "dead";       //    дата доставки
    public static final String O_DEND = "dend";       //    дата завершения
    public static final String O_SUMM = "summa";      //    сумма заказа
    public static final String O_STATE = "state";      //    статус заказа 0-сформирован 1-оплачен 2-готовится 3-собран 4-доставляется 5-закрыт
    public static final String O_TIME = "time";        //   время завершения заказа
    public static final String O_TABLE = "stol";       //   номер стола
    public static final String O_GOSTI = "gosti";      //   количество гостей
    public static final String O_WAITER = "waiter";    //   номер официанта
    public static final String O_PAY = "pay";          //   платежные системы
    public static final String O_DELIVERY = "deliv";   //   0-в зал 1-взять 2-доставить
    public static final String O_SUMDELIVERY = "sumdel";   //   сумма за доставку
    public static final String O_SUMSERVICE = "sumserv";   //   сумма за обслуживание
    public static final String O_SUMTIMER = "sumtimer";   //   сумма за отложеный заказ
    public static final String O_DELIVERER = "derer";  //   id доставщика
    public static final String O_SUMSKIDKA = "sumskid";  //   сумма скидок
    public static final String O_NALOG = "nalog";

    static final String ITEMS = "items"; // продукты
    public static final String I_ID = "_id";
    public static final String I_SITE_ID = "siteid";     // инденфикатор на сервере
    public static final String I_PARENT = "pid";     // инденфикатор родителя
    public static final String I_ISGROUP = "isgroup";  // папка или не папка
    public static final String I_POSITION = "posit";   // позиция в списке
    public static final String I_NAME = "name";        // имя продукта
    public static final String I_PHOTO = "photo";      // фото продукта
    public static final String I_SALE = "sale";        // свойства продажи  0-не продавать
    public static final String I_TIME = "time";        // время оценки продукта
    public static final String I_SKLAD = "sklad";      // склад
    public static final String I_UNIT = "unit";        // единица измерения
    public static final String I_NDS = "nds";        // нДС
    public static final String I_NALOG = "nalog";        // налог
    public static final String I_PRASCH = "prasch";     // счет прихода
    public static final String I_SRASCH = "srasch";     // счет расхода
    public static final String I_MAKE = "make";     // надо готовить
    public static final String I_AKCIS = "akcis";    // сумма акциза
    public static final String I_COL_WROFF = "colw";     // сумма списания
    public static final String I_COL_INVENTAR = "coli";     // остаток на складе
    public static final String I_SUM = "isum";     // сумма остатка

    static final String OPTION = "option"; // варианты продуктов
    public static final String OP_ID = "_id";
    public static final String OP_ACTIV = "activ";        //    признак доступности
    public static final String OP_PRODUCT_ID = "idprod";   //    ID продукта
    public static final String OP_OPTION = "opt";       //    имя варианта
    public static final String OP_OPTION_ID = "optid";    //    ID варианта
    public static final String OP_PORTION = "port";        //    порция
    public static final String OP_PRICE = "price";         //    цена

    static final String PERSONAL = "personal"; // информация о сотрудниках
    public static final String PE_ID = "_id";
    public static final String PE_LOGIN = "login";      //   логин
    public static final String PE_PASSWORD = "passw";    //   пароль
    public static final String PE_POST = "post";         //   должность
    public static final String PE_FNAME = "fname";       //   фамилия
    public static final String PE_LNAME = "lname";       //   имя
    public static final String PE_PASSPORT = "pasport";   //   паспортные данные
    public static final String PE_PHONE = "phone";       //   номер телефона
    public static final String PE_PARENT = "parent";      //   id выше стоящей записи
    public static final String PE_ISGROUP = "isgroup";     //   признак группы
    public static final String PE_DATEREG = "datereg";    //    дата обновления записи
    public static final String PE_IDPERS = "idpers";       //   id сотрудника в сервере
    public static final String PE_OTCHET = "otchet";   //   отчет по заказам в смены администраторов
    public static final String PE_INN = "inn";   //   ИНН сотрудника

    // записи о внесении и изъятии денег
    public static final String KASSA = "kassa";
    /**
     * KASSA is public, while the other table-name constants are package-private.
     */
    public static final String K_ID = "_id";
    public static final String K_NUM = "num";             // номер операции
    public static final String K_SMENA = "smena";           // номер смены
    public static final String K_DATA = "date";              // дата операции
    public static final String K_TIP = "tip";                // тип операции 0-приход 1-расход
    public static final String K_NUMDOK = "numdok";            // номер платежного документа 0-наличными 1-безналичными
    public static final String K_SUMMA_NAL = "sumnal";         // сумма наличными
    public static final String K_SUMMA_BEZNAL = "sumbez";      // сумма безналичная
    public static final String K_SKID_SUMM = "skidsum";         // сумма скидки
    public static final String K_KOMMENT = "komm";          // комментарий
    public static final String K_KONTRAGENT = "kon";         // id контрагента
    public static final String K_SUM_SDACHA = "sdacha";           // сумма, полученная покупателем
    public static final String K_FD = "fd";           // фискальный признак
    public static final String K_FP = "fp";           // фискальный признак
    public static final String K_FRTIME = "ft";              // время фискализации
    public static final String K_TRID = "trid";           // ID задания на печать
    public static final String K_SUMMA_KREDIT = "sumkred";      // сумма частичной оплаты кредитной картой
    public static final String K_UUID = "uuid";            // ID заказа
    public static final String K_BONUS = "bonus";        // сумма бонусного платежа


    // настройки скидок
    static final String SKIDKA = "skidka"; //скидки
    public static final String SK_ID = "_id";
    public static final String SK_SID = "sid";              // ID скидки
    public static final String SK_NAME = "name";            // имя скидки
    public static final String SK_VID = "vid";             // вид скидки 0-%, 1-фикс, 2-изменить цену
    public static final String SK_COL = "col";             // значение скидки
    public static final String SK_LEV = "lev";             // уровень скидки
    public static final String SK_POST = "post";           // позиция скидки

    // настройки наценок
    static final String MARKUP = "markup"; // наценки
    public static final String M_ID = "_id";
    public static final String M_MID = "mid";              // ID наценки
    public static final String M_NAME = "name";            // имя наценки
    public static final String M_TIP = "tip";              // тип 0-%, 1-фикс, 2-изменить цену
    public static final String M_VID = "vid";              // вид --
    public static final String M_COL = "col";              // значение наценки
    public static final String M_LEV = "lev";              // уровень наценки
    public static final String M_ALW = "alw";              // действует

    //  настройки приложения
    static final String SETTS = "sets"; //настройки приложения
    public static final String S_ID = "_id";
    public static final String S_NAME = "sename";         //   имя сервера
    public static final String S_PHONE = "phone";         //   номер телефона
    public static final String S_BODY = "body";          //    адрес сайта
    public static final String S_CODE = "code";           //   код ресторана
    public static final String S_CID = "cid";            //    покупатель по умолчанию
    public static final String S_CNAME = "cname";         //   имя клиента
    public static final String S_CTYPE = "ctype";         //   тип обслуживания 0-доставка 1-бар 2-зал
    public static final String S_ADDRESS = "addr";       //    адрес
    public static final String S_PRINTER = "print";        //   основной принтер
    public static final String S_BANNER = "bann";        //    заставка
    public static final String S_FOOTER = "foot";        //    нижний колонтитул
    public static final String S_TABLE = "tabl";          //   1-номер стола
    public static final String S_WAITER = "wait";        //    1-номер официанта с QR-code
    public static final String S_DELIVERY = "deliv";      //   1-номер доставщика
    public static final String S_COLUMNS = "stolb";      //    количество печатаемых на терм принтере колонок
    public static final String S_NALOG = "nalog";      //    используются НДС 0-нет 1-Да
    public static final String S_OOOIP = "oooip";      //    юридическое лицо для распечатки кассового чека
    public static final String S_INN = "inn";          //    ИНН юридического лица для распечатки кассового чека
    public static final String S_ROUTFR = "routfr";       //   передавать полный набор реквизитов маркировки 0-Нет 1-Да
    public static final String S_KKMPRINT = "kkmprint";     //    способ печати 0-только терм 1-кассовый аппарат и терм принтер
    public static final String S_STAT = "stat"; // территория разноски
    public static final String S_COOKIP = "cookip";  //   номер на который отсылать cookie
    public static final String S_SKLAD = "sklad";      //   используемый склад
    public static final String S_SCHET = "schet";      //   выводить счет на экран
    public static final String S_TCLOGIN = "tlog";      //   логин телеком
    public static final String S_TCPASSW = "tpas";      //   пароль телеком
    public static final String S_TAP2GO = "tap2go";      //   кафе для tap2go
    public static final String S_CRPT = "crpt";      //   pin-code из Платежной системы


    //  карта ресторана
    static final String ROOM = "room"; // помещения ресторана
    public static final String RM_ID = "_id";
    public static final String RM_NAME = "rname";          //   имя помещения
    public static final String RM_NUM_TABLES = "numtable";  //    количество столов
    public static final String RM_NUM_COL_TABLES = "numcol"; //   количество мест в помещении
    public static final String RM_RID = "rid";             //   ID обьединение помещений

    static final String SMENA = "smena"; // номер текущей смены
    public static final String SM_ID = "_id";
    public static final String SM_NUMBER = "nsmen";         // номер смены
    public static final String SM_OPEN_DATE = "odate";      // дата начала
    public static final String SM_CLOSE_DATE = "cdate";     // дата завершения
    public static final String SM_OPEN_SUMM = "osumm";      // сумма на начало
    public static final String SM_CLOSE_SUMM = "csumm";     // сумма на конец
    public static final String SM_KASSIR = "kassir";        // работник
    public static final String SM_COL_KASSA = "colka";         // количество чеков
    public static final String SM_SUM_KASSA = "sumka";          // сумма по ним
    public static final String SM_COL_BESNAL = "colbez";       // количество безнала
    public static final String SM_SUM_BESNAL = "sumbez";        // сумма по ним
    public static final String SM_COL_SKIDKA = "colskid";       // количество скидочников
    public static final String SM_SUM_SKIDKA = "numskid";        // сумма скидочников
    public static final String SM_COL_VNES = "colvn";         // количество внесений
    public static final String SM_SUM_VNES = "sumvn";          // сумма внесений
    public static final String SM_COL_VIPLAT = "colvip";        // количество выплат
    public static final String SM_SUM_VIPLAT = "sumvip";         // сумма выплат
    public static final String SM_COL_RASHOD = "colras";        // количество расходов
    public static final String SM_SUM_RASHOD = "numras";         // сумма расходов
    public static final String SM_COL_KASSA_BACK = "colvoz";    // количество возвратов
    public static final String SM_SUM_KASSA_BACK = "sumvoz";     // сумма возвратов
    public static final String SM_COL_INET = "colnet";         // количество интернет заказов
    public static final String SM_COL_ORD = "colord";          // количество заказов
    public static final String SM_COL_KREDIT = "cokrd";          // количество частичных оплат кредитной картой
    public static final String SM_SUM_KREDIT = "sumkrd";          // сумма частичной оплаты кредитной картой

    // настройки клиентов
    static final String KLIENTS = "klient"; //клиенты фирмы
    public static final String KL_ID = "_id";
    public static final String KL_KID = "kid";              // ID клиента на сервере
    public static final String KL_NAME = "klname";          // имя объекта 0-ФЛ, 1-ЮЛ, 2-ИП, 5-группа
    public static final String KL_PHONE = "phone";           // телефон
    public static final String KL_PARENT_ID = "inid";        // id родительской записи
    public static final String KL_ISGROUP = "isgr";         // группа
    public static final String KL_SKIDKA_ID = "skid";        // id Скидки(наценки)
    public static final String KL_BONUS = "bonus";        // количество бонусов
    public static final String KL_DATE_REG = "date";        // дата регистрации
    public static final String KL_ADDRESS = "addr";       //  адрес

    // счетчики
    static final String NUMERATOR = "numer"; //счетчики
    public static final String N_ID = "_id";
    public static final String N_SMENA = "smena";            // счетчик смены
    public static final String N_PERSONA = "pers";            // счетчик работника
    public static final String N_KASSIR_NAME = "kasn";         // имя селектора работника в смене
    public static final String N_KASSIR_ID = "kasd";           // id селектора работника в смене
    public static final String N_NUM_RASHOD = "rashod";            // счетчик расхода
    public static final String N_NUM_VNES = "vnes";             // счетчик внесения
    public static final String N_NUM_INKAS = "inkas";           // счетчик инкасации
    public static final String N_BAS_OPEN = "nopen";           // номер открытых корзин
    public static final String N_NUM_CHEK = "numck";       // номер чека
    public static final String N_NUM_BASKET = "numbas";      // количество открытых корзин
    public static final String N_SMENA_SELECT = "ssmena";       // счетчик смены для настройки работника
    public static final String N_SELLER_SELECT = "sseller";       // счетчик работника для настройки работника
    public static final String N_MOOVER_SELECT = "moover";       // счетчик работника для перемещения
    public static final String N_KASSIR_FNAME = "fname";       // фамилия пользовтеля
    public static final String N_COL_ORD_OPEN = "colord";       // количество открытых
    public static final String N_COL_INET_OPEN = "colnet";       // количество интернет заказов активных

    // настройки оборудования
    static final String EQUIPMENT = "equipment"; //оборудование и принтеры
    public static final String E_ID = "_id";
    public static final String E_TIP = "tip";              // тип принтера 0-кассовый 1-термопринтер 2-кинопринтер
    public static final String E_NAME = "eqname";           // имя принтера
    public static final String E_INTERFECE = "interf";    // интерфейс связи
    public static final String E_ADDRESS = "addr";        // ip-адрес
    public static final String E_PORT = "port";           // порт
    public static final String E_SKLAD = "sklad";         // склад
    public static final String E_INDEX = "ind";           // индекс процесса 0-основной

    static final String SMENAPROD = "smenaprod"; // остатки продуктов на начало и конец смены
    public static final String SP_ID = "_id";
    public static final String SP_IDPROD = "prod";        // продукт
    public static final String SP_OPEN = "spopen";          // остаток на начало
    public static final String SP_CLOSE = "spclose";        // отстаток на конец
    public static final String SP_IN = "spin";             // приход
    public static final String SP_OUT = "spout";            // расход
    public static final String SP_SMENA = "smena";          // номер смены


    static final String SKLAD = "sklad"; // склады
    public static final String SL_ID = "_id";
    public static final String SL_NAME = "sname";           // имя склада
    public static final String SL_PRINT = "print";          // печатать
    public static final String SL_SID = "sid";            // ID склада
    public static final String SL_TERM = "term";       // 0-принтер 1-терминал


    static final String TIMESTAMP = "tstamp"; // время последней синхронизации
    public static final String TM_ID = "_id";
    public static final String TM_STAMP = "stamp";              // время


    //  информация от ККМ
    static final String KKM = "kkm";        // данные загружаемые с принтера
    public static final String KK_ID = "_id";
    public static final String KK_ZN = "zn";              // заводской номер
    public static final String KK_REG = "reg";           // регистрационный номер
    public static final String KK_OFD = "ofd";    // информация об ОФД
    public static final String KK_WWW = "www";        // сайт выгрузки чеков
    public static final String KK_FN = "fn";           // номер фискального накопителя

    //  информация по баркодам
    static final String BARCODE = "bcode";        // баркоды вариантов
    public static final String BC_ID = "_id";
    public static final String BC_OPTION_ID = "optid";    // код продукта
    public static final String BC_CODE = "code";    // баркод

    //  информация по маркам табака
    static final String MARK = "mark";
    public static final String MK_ID = "_id";
    public static final String MK_PID = "idprod";    // код продукта
    public static final String MK_GTIN = "gtin";    // баркод
    public static final String MK_SERIAL = "serial";    // серийный номер
    public static final String MK_IN = "idate";    // дата поступления
    public static final String MK_SELL = "sdate";    // дата продажи

    static final String PLAN = "payplan";   // план продаж для сотрудников
    public static final String P_ID = "_id";
    public static final String P_PID = "pid";    // идентификатор типа плана
    public static final String P_IDPERS = "idpers";    // идентификатор сотрудника
    public static final String P_SUM = "sum";    // сумма плана
    public static final String P_VID = "vid";    //вид платежа

    static final String CRPT = "crpt";       // интеграция с честным знаком
    public static final String CR_ID = "_id";
    public static final String CR_URL = "url";    // url адрес
    public static final String CR_TIME = "time1";    // время публикации
    public static final String CR_LIVE = "live";    // отсрочка
    public static final String CR_BLOCK = "blk";    // блокировать
    public static final String CR_TIME_BLOCK = "time2";    // время блокировки
    public static final String CR_RANG = "rang";    // ранг


    /**
     * The constructor does not open the file. onCreate or onUpgrade runs on the first
     * getWritableDatabase or getReadableDatabase call. The null factory means plain SQLiteCursor
     * results.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA);
    }

    /**
     * Runs only when light.db does not yet exist, or when onUpgrade calls it after its drops.
     * SQLiteOpenHelper wraps the call in a transaction and stores the version only after it
     * returns, so a statement that throws leaves no half-built schema, and the next open tries
     * again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //таблица действующих акций
        db.execSQL("CREATE TABLE "+ACTION+" ("+A_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+A_AID+" TEXT, "+A_TIP+" TEXT, " +
                A_NAME+" TEXT, "+A_START+" TIME, "+A_END+" TIME, "+
                A_PROCENT+" INTEGER, "+A_LEVEL+" INTEGER); ");

        //таблица цен на продукты в акциях
        db.execSQL("CREATE TABLE "+ACTIONPRICE+" ("+AP_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+AP_ACT_ID+" TEXT, "+AP_OPTION_ID+" TEXT); ");

        //таблица корзина
        db.execSQL("CREATE TABLE "+BASKET+" ("+B_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+B_PRODUCT+" TEXT, "+
                B_NAME+" TEXT, "+B_OPTION_ID+" TEXT, "+B_OPTION+" TEXT, "+B_PORTION+" INTEGER, "+
                B_UNIT+" TEXT, "+B_PRICE+" INTEGER, "+B_AMOUNT+" INTEGER,"+B_TIME+" INTEGER, "+
                B_ORDER+" TEXT, "+B_SKLAD+" INTEGER, "+B_NDS+" INTEGER, "+B_PRASCH+" INTEGER, "+
                B_SRASCH+" INTEGER, "+B_GTIN+" TEXT, "+B_SERIAL+" TEXT, "+B_INDEX+" INTEGER, "+B_LINDEX+" INTEGER, "+
                B_WAITER+" TEXT, "+B_STATUS+" INTEGER, "+B_MAKE+" TEXT, "+B_SUMMA+" INTEGER, "+
                B_DISCONT+" INTEGER, "+B_VES+" INTEGER, "+B_MARK+" TEXT, "+B_REQID+" TEXT, "+B_REQTIME+" TEXT); ");

        //таблица ордера или поступившие заказы
        db.execSQL("CREATE TABLE "+ORDERS+" ("+O_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+O_ORDER+" TEXT, "+O_INTERNET+" INTEGER, "+O_SMENA+" INTEGER, "+
                O_BUYER+" INTEGER, "+O_SKIDKA+" INTEGER, "+O_DATE+" DATETIME, "+
                O_DEAD+" DATETIME, "+O_DEND+" DATETIME, "+O_SUMM+" INTEGER, "+
                O_STATE+" INTEGER, "+O_TIME+" INTEGER, "+O_TABLE+" INTEGER, "+O_GOSTI+" INTEGER, "+
                O_WAITER+" INTEGER, "+O_PAY+" INTEGER, "+O_DELIVERY+" INTEGER, "+O_SUMDELIVERY+" INTEGER, "+
                O_SUMSERVICE+" INTEGER, "+O_SUMTIMER+" INTEGER, "+O_DELIVERER+" INTEGER, "+O_SUMSKIDKA+" INTEGER, "+
                O_NALOG+" TEXT); ");

        //таблица продуктов
        db.execSQL("CREATE TABLE "+ITEMS+" ("+I_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+I_SITE_ID+" INTEGER, "+I_PARENT+" INTEGER, "+I_ISGROUP+" INTEGER, "+
                I_POSITION+" INTEGER, "+I_NAME+" TEXT, "+I_PHOTO+" TEXT, "+I_SALE+" TEXT, "+
                I_TIME+" INTEGER, "+I_SKLAD+" TEXT, "+I_UNIT+" TEXT, "+I_NDS+" INTEGER, "+
                I_PRASCH+" INTEGER, "+I_SRASCH+" INTEGER, "+I_MAKE+" TEXT, "+I_AKCIS+" TEXT, "+
                I_COL_WROFF+" INTEGER, "+I_COL_INVENTAR+" INTEGER, "+
                I_SUM+" TEXT, "+I_NALOG+" TEXT); ");

        //таблица вариантов
        db.execSQL("CREATE TABLE "+OPTION+" ("+OP_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+OP_PRODUCT_ID+" INTEGER, "+
                OP_OPTION+" TEXT, "+OP_OPTION_ID+" INTEGER, "+OP_PORTION+" INTEGER, "+
                OP_PRICE+" INTEGER, "+OP_ACTIV+" INTEGER); ");

        //таблица сотрудников
        db.execSQL("CREATE TABLE "+PERSONAL+" ("+PE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+PE_LOGIN+" TEXT, "+PE_PASSWORD+" TEXT, "+PE_POST+" TEXT, "+PE_FNAME+" TEXT, "+PE_LNAME+" TEXT, "+
                PE_PASSPORT+" INTEGER, "+PE_PHONE+" TEXT, "+PE_PARENT+" INTEGER, "+PE_ISGROUP+" INTEGER, "+PE_DATEREG+" DATETIME, "+PE_IDPERS+" INTEGER, "+PE_OTCHET+" TEXT, "+PE_INN+" TEXT); ");

        // These three group rows must come first in a fresh table, so that AUTOINCREMENT gives
        // them _id 1, 2 and 3, matching their idpers. The seeded employees below then get _id 4
        // and 5, again equal to their idpers.
        db.execSQL("INSERT INTO "+PERSONAL+" ("+PE_LOGIN+", "+PE_PASSWORD+", "+PE_POST+", "+PE_FNAME+", "+PE_LNAME+", "+PE_PASSPORT+", "+PE_PHONE+", "+PE_PARENT+", "+PE_ISGROUP+", "+PE_DATEREG+", "+PE_IDPERS+", "+PE_OTCHET+", "+PE_INN+") VALUES ('', '', '', 'Сотрудники', '', 0, '', 0, 1, '2018-01-01 00:00:00', 1, '', '');");
        db.execSQL("INSERT INTO "+PERSONAL+" ("+PE_LOGIN+", "+PE_PASSWORD+", "+PE_POST+", "+PE_FNAME+", "+PE_LNAME+", "+PE_PASSPORT+", "+PE_PHONE+", "+PE_PARENT+", "+PE_ISGROUP+", "+PE_DATEREG+", "+PE_IDPERS+", "+PE_OTCHET+", "+PE_INN+") VALUES ('', '', '', 'Поставщики', '', 0, '', 0, 1, '2018-01-01 00:00:00', 2, '', '');");
        db.execSQL("INSERT INTO "+PERSONAL+" ("+PE_LOGIN+", "+PE_PASSWORD+", "+PE_POST+", "+PE_FNAME+", "+PE_LNAME+", "+PE_PASSPORT+", "+PE_PHONE+", "+PE_PARENT+", "+PE_ISGROUP+", "+PE_DATEREG+", "+PE_IDPERS+", "+PE_OTCHET+", "+PE_INN+") VALUES ('', '', '', 'Покупатели', '', 0, '', 0, 1, '2018-01-01 00:00:00', 3, '', '');");
        // parent 0 keeps this account at the top level, outside any group. otchet is stored as the
        // text 'False', not as a number. The two seeded accounts share one passw value.
        db.execSQL("INSERT INTO "+PERSONAL+" ("+PE_LOGIN+", "+PE_PASSWORD+", "+PE_POST+", "+PE_FNAME+", "+PE_LNAME+", "+PE_PASSPORT+", "+PE_PHONE+", "+PE_PARENT+", "+PE_ISGROUP+", "+PE_DATEREG+", "+PE_IDPERS+", "+PE_OTCHET+", "+PE_INN+") VALUES ('Администратор', '81dc9bdb52d04dc20036dbd8313ed055', '11', 'Администратор', 'Менеджер', 0, '+78000000000', 0, 0, '2020-01-01 00:00:00', 4, 'False', '');");
        // parent 1 places this employee under the 'Сотрудники' group row, which holds _id 1 only
        // because it was inserted first.
        db.execSQL("INSERT INTO "+PERSONAL+" ("+PE_LOGIN+", "+PE_PASSWORD+", "+PE_POST+", "+PE_FNAME+", "+PE_LNAME+", "+PE_PASSPORT+", "+PE_PHONE+", "+PE_PARENT+", "+PE_ISGROUP+", "+PE_DATEREG+", "+PE_IDPERS+", "+PE_OTCHET+", "+PE_INN+") VALUES ('Кассир', '81dc9bdb52d04dc20036dbd8313ed055', '1', 'Кассир', 'Сидоров', 0, '+78000000001', 1, 0, '2020-01-01 00:00:00', 5, 'False', '');");

        //таблица смен
        db.execSQL("CREATE TABLE "+SMENA+" ("+SM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+SM_NUMBER+" INTEGER, "+SM_OPEN_DATE+" DATETIME, "+SM_CLOSE_DATE+" DATETIME, "+
                SM_OPEN_SUMM+" INTEGER, "+SM_CLOSE_SUMM+" INTEGER, "+SM_KASSIR+" INTEGER, "+SM_COL_KASSA+" INTEGER, "+
                SM_SUM_KASSA+" INTEGER, "+SM_COL_BESNAL+" INTEGER, "+SM_SUM_BESNAL+" INTEGER, "+SM_COL_SKIDKA+" INTEGER, "+
                SM_SUM_SKIDKA+" INTEGER, "+SM_COL_VNES+" INTEGER, "+SM_SUM_VNES+" INTEGER, "+SM_COL_VIPLAT+" INTEGER, "+
                SM_SUM_VIPLAT+" INTEGER, "+SM_COL_RASHOD+" INTEGER, "+SM_SUM_RASHOD+" INTEGER, "+SM_COL_KASSA_BACK+" INTEGER, "+
                SM_SUM_KASSA_BACK+" INTEGER, "+SM_COL_INET+" INTEGER, "+SM_COL_ORD+" INTEGER, "+SM_COL_KREDIT+" INTEGER, "+
                SM_SUM_KREDIT+" INTEGER); ");

        // The single smena row starts with every counter and sum at 0. odate and cdate are
        // declared DATETIME, which gives them NUMERIC affinity in SQLite, so the '0' written here
        // is stored as the integer 0, not as text.
        db.execSQL("INSERT INTO "+SMENA+" ("+SM_NUMBER+", "+SM_OPEN_DATE+", "+SM_CLOSE_DATE+", "+
                SM_OPEN_SUMM+", "+SM_CLOSE_SUMM+", "+SM_KASSIR+", "+SM_COL_KASSA+", "+
                SM_SUM_KASSA+", "+SM_COL_BESNAL+", "+SM_SUM_BESNAL+", "+SM_COL_SKIDKA+", "+
                SM_SUM_SKIDKA+", "+SM_COL_VNES+", "+SM_SUM_VNES+", "+SM_COL_VIPLAT+", "+
                SM_SUM_VIPLAT+", "+SM_COL_RASHOD+", "+SM_SUM_RASHOD+", "+SM_COL_KASSA_BACK+", "+
                SM_SUM_KASSA_BACK+", "+SM_COL_INET+", "+SM_COL_ORD+", "+SM_COL_KREDIT+", "+
                SM_SUM_KREDIT+") VALUES (0, '0', '0', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);");

        //таблица кассовых операций
        db.execSQL("CREATE TABLE "+KASSA+" ("+K_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+K_NUM+" INTEGER, "+K_SMENA+" INTEGER, "+K_DATA+" DATETIME, "+K_TIP+" INTEGER, "+K_NUMDOK+" TEXT, "+
                K_SUMMA_NAL+" INTEGER, "+K_SUMMA_BEZNAL+" INTEGER, "+K_SKID_SUMM+" INTEGER, "+
                K_KOMMENT+" TEXT, "+K_KONTRAGENT+" INTEGER, "+K_SUM_SDACHA+" INTEGER, "+
                K_FD+" TEXT, "+K_FP+" TEXT, "+K_FRTIME+" DATETIME, "+K_TRID+" TEXT, "+
                K_SUMMA_KREDIT+" INTEGER, "+K_UUID+" TEXT, "+K_BONUS+" INTEGER); ");

        // The kassa table always starts with this one placeholder row (num 0, smena 0, kon 1). A
        // MAX over num on a fresh database therefore returns 0 instead of NULL.
        db.execSQL("INSERT INTO "+KASSA+" ("+K_NUM+", "+K_SMENA+", "+K_DATA+", "+K_TIP+", "+K_NUMDOK+", "+
                K_SUMMA_NAL+", "+K_SUMMA_BEZNAL+", "+K_SKID_SUMM+", "+
                K_KOMMENT+", "+K_KONTRAGENT+", "+K_SUM_SDACHA+", "+
                K_FD+", "+K_FP+", "+K_FRTIME+", "+K_TRID+", "+
                K_SUMMA_KREDIT+", "+K_UUID+", "+K_BONUS+") VALUES (0, 0, '', 0, '0', 0, 0, 0, '', 1, 0,'','','','', 0, '', 0);");

        //таблица настроек скидок
        db.execSQL("CREATE TABLE "+SKIDKA+" ("+SK_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+SK_SID+" INTEGER, "+SK_NAME+" TEXT, "+SK_VID+" INTEGER, "+
                SK_COL+" INTEGER, "+SK_LEV+" INTEGER, "+SK_POST+" INTEGER); ");

        // The 'нет' row has sid 0, the same value the seeded client rows carry in skid.
        db.execSQL("INSERT INTO "+SKIDKA+" ("+SK_SID+", "+SK_NAME+", "+SK_VID+", "+
                SK_COL+", "+SK_LEV+", "+SK_POST+") VALUES (0,'нет', 0, 0, 0, 0);");

        //таблица настроек наценок
        db.execSQL("CREATE TABLE "+MARKUP+" ("+M_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+M_MID+" INTEGER, "+M_NAME+" TEXT, "+M_TIP+" INTEGER, "+M_VID+" INTEGER, "+
                M_COL+" INTEGER, "+M_LEV+" INTEGER, "+M_ALW+" TEXT); ");

        // alw is a TEXT column, so the seeded value is the string 'True'. Any test on it has to
        // compare against that text.
        db.execSQL("INSERT INTO "+MARKUP+" ("+M_MID+", "+M_NAME+", "+M_TIP+", "+M_VID+", "+
                M_COL+", "+M_LEV+", "+M_ALW+") VALUES (0,'нет', 0, 0, 0, 0, 'True');");

        //  таблица счетчиков
        db.execSQL("CREATE TABLE "+NUMERATOR+" ("+N_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+N_SMENA+" INTEGER, "+N_PERSONA+" INTEGER, "+N_KASSIR_ID+" INTEGER, "+N_KASSIR_NAME+" TEXT, "+
                N_BAS_OPEN+" TEXT, "+N_NUM_BASKET+" INTEGER, "+N_NUM_CHEK+" INTEGER, "+N_NUM_VNES+" INTEGER, "+
                N_NUM_INKAS+" INTEGER, "+N_NUM_RASHOD+" INTEGER, "+N_COL_INET_OPEN+" INTEGER, "+N_COL_ORD_OPEN+" INTEGER, "+N_KASSIR_FNAME+" TEXT, "+
                N_SMENA_SELECT+" INTEGER, "+N_SELLER_SELECT+" INTEGER, "+N_MOOVER_SELECT+" INTEGER); ");

        // numer holds one row that carries every counter. kasn and fname are seeded with the text
        // '0', and nopen is a TEXT column even though it holds a number.
        db.execSQL("INSERT INTO "+NUMERATOR+" ("+N_SMENA+", "+N_PERSONA+", "+N_KASSIR_ID+", "+N_KASSIR_NAME+", "+
                N_BAS_OPEN+", "+N_NUM_BASKET+", "+N_NUM_CHEK+", "+N_NUM_VNES+", "+
                N_NUM_INKAS+", "+N_NUM_RASHOD+", "+N_COL_INET_OPEN+", "+N_COL_ORD_OPEN+", "+N_KASSIR_FNAME+", "+
                N_SMENA_SELECT+", "+N_SELLER_SELECT+", "+N_MOOVER_SELECT+") VALUES (0, 0, 0, '0', '0', 0, 0, 0, 0, 0, 0, 0, '0',0, 0, 0);");

        //таблица клиентов
        db.execSQL("CREATE TABLE "+KLIENTS+" ("+KL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+KL_NAME+" TEXT, "+KL_PHONE+" TEXT, "+KL_PARENT_ID+" INTEGER, "+
                KL_ISGROUP+" INTEGER, "+KL_SKIDKA_ID+" INTEGER, "+KL_DATE_REG+" DATETIME, "+KL_ADDRESS+" TEXT, "+KL_KID+" INTEGER, "+KL_BONUS+" INTEGER); ");

        // Client _id values are given explicitly: 0 for the '--' placeholder, then 2, 3 and 4 for
        // the groups. AUTOINCREMENT starts at 1, so a row with _id 0 can exist only through this
        // insert. It continues from the largest id ever used, so the first client added later gets
        // _id 5, and _id 1 is never assigned automatically.
        db.execSQL("INSERT INTO "+KLIENTS+" ("+KL_ID+", "+KL_NAME+", "+KL_PHONE+", "+KL_PARENT_ID+", "+
                KL_ISGROUP+", "+KL_SKIDKA_ID+", "+KL_DATE_REG+", "+KL_ADDRESS+", "+KL_KID+", "+KL_BONUS+") VALUES (0, '--', '', 0, 0, 0, '', '', 0, 0);");
        // The group rows have isgr 1 and inid 0, so they sit at the top level of the client tree.
        db.execSQL("INSERT INTO "+KLIENTS+" ("+KL_ID+", "+KL_NAME+", "+KL_PHONE+", "+KL_PARENT_ID+", "+
                KL_ISGROUP+", "+KL_SKIDKA_ID+", "+KL_DATE_REG+", "+KL_ADDRESS+", "+KL_KID+", "+KL_BONUS+") VALUES (2, 'сотрудники', '', 0, 1, 0, '', '', 0, 0);");
        db.execSQL("INSERT INTO "+KLIENTS+" ("+KL_ID+", "+KL_NAME+", "+KL_PHONE+", "+KL_PARENT_ID+", "+
                KL_ISGROUP+", "+KL_SKIDKA_ID+", "+KL_DATE_REG+", "+KL_ADDRESS+", "+KL_KID+", "+KL_BONUS+") VALUES (3, 'интернет', '', 0, 1, 0, '', '', 0, 0);");
        db.execSQL("INSERT INTO "+KLIENTS+" ("+KL_ID+", "+KL_NAME+", "+KL_PHONE+", "+KL_PARENT_ID+", "+
                KL_ISGROUP+", "+KL_SKIDKA_ID+", "+KL_DATE_REG+", "+KL_ADDRESS+", "+KL_KID+", "+KL_BONUS+") VALUES (4, 'покупатели', '', 0, 1, 0, '', '', 0, 0);");

        //таблица настроек
        db.execSQL("CREATE TABLE "+SETTS+" ("+S_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+S_NAME+" TEXT, "+S_PHONE+" TEXT, "+S_BODY+" TEXT, "+S_CODE+" TEXT, "+
                S_CID+" TEXT, "+S_CNAME+" TEXT, "+S_CTYPE+" TEXT, "+S_ADDRESS+" TEXT, "+S_PRINTER+" INTEGER, "+
                S_BANNER+" TEXT, "+S_FOOTER+" TEXT, "+S_TABLE+" INTEGER, "+S_WAITER+" INTEGER, "+S_DELIVERY+" INTEGER, "+
                S_COLUMNS+" INTEGER, "+S_NALOG+" INTEGER, "+S_OOOIP+" TEXT, "+S_INN+" TEXT, "+
                S_ROUTFR+" INTEGER, "+S_KKMPRINT+" TEXT, "+S_STAT+" INTEGER, "+S_COOKIP+" TEXT, "+S_SKLAD+" INTEGER, "+S_SCHET+" INTEGER, "+
                S_TCLOGIN+" TEXT, "+S_TCPASSW+" TEXT, "+S_TAP2GO+" TEXT, "+S_CRPT+
                " TEXT);");

        //таблица сообщений чата
        db.execSQL("CREATE TABLE "+CHUT+" ("+C_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+C_INDEX+" INTEGER, "+C_ORD_ID+" TEXT, "+C_NAME+" TEXT, "+
                C_TIP+" INTEGER, "+C_TEXT+" TEXT, "+C_DATE+" DATETIME, "+C_STATUS+" INTEGER, "+
                C_PAY+" INTEGER, "+C_DELIVERY+" INTEGER, "+C_PRINT+" INTEGER); ");

        //таблица настроек оборудования
        db.execSQL("CREATE TABLE "+EQUIPMENT+" ("+E_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+E_INDEX+" INTEGER, "+E_TIP+" INTEGER, "+E_NAME+" TEXT, "+
                E_INTERFECE+" TEXT, "+E_ADDRESS+" TEXT, "+E_PORT+" TEXT, "+E_SKLAD+" INTEGER); ");

        // Both printers are seeded with ind 1 and 2 and tip 0. Their sklad values, 3 for 'Бар' and
        // 2 for 'Кухня', are the sid values of the matching sklad rows. interf and port are TEXT
        // columns, so '0' and the port number are stored as strings.
        db.execSQL("INSERT INTO "+EQUIPMENT+" ("+E_INDEX+", "+E_TIP+", "+E_NAME+", "+
                E_INTERFECE+", "+E_ADDRESS+", "+E_PORT+", "+E_SKLAD+") VALUES "+
                "(1, 0, 'Бар', '0','192.168.0.201','9100', 3);");
        db.execSQL("INSERT INTO "+EQUIPMENT+" ("+E_INDEX+", "+E_TIP+", "+E_NAME+", "+
                E_INTERFECE+", "+E_ADDRESS+", "+E_PORT+", "+E_SKLAD+") VALUES "+
                "(2, 0, 'Кухня', '0','192.168.0.202','9100', 2);");

        //таблица остатков товаров на смене
        db.execSQL("CREATE TABLE "+SMENAPROD+" ("+SP_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+SP_SMENA+" INTEGER, "+SP_IDPROD+" INTEGER, "+SP_OPEN+" INTEGER, "+
                SP_CLOSE+" INTEGER, "+SP_IN+" INTEGER, "+SP_OUT+" INTEGER); ");

        //таблица складов
        db.execSQL("CREATE TABLE "+SKLAD+" ("+SL_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+SL_NAME+" TEXT, "+SL_PRINT+" INTEGER, "+SL_SID+" INTEGER, "+SL_TERM+" INTEGER); ");
        // sid 1, 2 and 3 equal the _id values AUTOINCREMENT gives these rows in a fresh table. The
        // equipment rows above refer to sid 2 and 3, so reordering or renumbering these inserts
        // changes which warehouse each printer belongs to.
        db.execSQL("INSERT INTO "+SKLAD+" ("+SL_NAME+", "+SL_PRINT+", "+SL_SID+", "+SL_TERM+") VALUES ('Склад', 0, 1, 0);");
        db.execSQL("INSERT INTO "+SKLAD+" ("+SL_NAME+", "+SL_PRINT+", "+SL_SID+", "+SL_TERM+") VALUES ('Кухня', 1, 2, 1);");
        db.execSQL("INSERT INTO "+SKLAD+" ("+SL_NAME+", "+SL_PRINT+", "+SL_SID+", "+SL_TERM+") VALUES ('Бар', 1, 3, 0);");

        //  таблица описания ресторана
        db.execSQL("CREATE TABLE "+ROOM+" ("+RM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+RM_NAME+" TEXT, "+RM_NUM_TABLES+" INTEGER, "+
                RM_NUM_COL_TABLES+" INTEGER, "+RM_RID+" INTEGER); ");

        // A fresh install has exactly one room, with 10 in numtable and 5 in numcol.
        db.execSQL("INSERT INTO "+ROOM+" ("+RM_NAME+", "+RM_NUM_TABLES+", "+RM_NUM_COL_TABLES+", "+RM_RID+") VALUES ('Зал', 10, 5, 1);");

        //  таблица времени синхронизации
        db.execSQL("CREATE TABLE "+TIMESTAMP+" ("+TM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+TM_STAMP+" DATETIME); ");

        // stamp is DATETIME, so it has NUMERIC affinity and the '0' is stored as the integer 0.
        // This single row is the only one the table starts with.
        db.execSQL("INSERT INTO "+TIMESTAMP+" ("+TM_STAMP+") VALUES ('0');");

        //  таблица информации от ККМ
        db.execSQL("CREATE TABLE "+KKM+" ("+KK_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+KK_ZN+" TEXT, "+KK_REG+" TEXT, "+KK_OFD+" TEXT, "+
                KK_WWW+" TEXT, "+KK_FN+" TEXT); ");

        //  таблица информации по баркодам
        db.execSQL("CREATE TABLE "+BARCODE+" ("+BC_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+BC_OPTION_ID+" INTEGER, "+BC_CODE+" TEXT); ");

        //  таблица информации по маркам табака
        db.execSQL("CREATE TABLE "+MARK+" ("+MK_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+MK_PID+" INTEGER, "+MK_GTIN+" TEXT, "+
                MK_SERIAL+" TEXT, "+MK_IN+" DATETIME, "+MK_SELL+" DATETIME); ");

        //  таблица плана продаж
        db.execSQL("CREATE TABLE "+PLAN+" ("+P_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+P_PID+" INTEGER, "+P_IDPERS+" INTEGER, "+P_SUM+" INTEGER, "+
                P_VID+" TEXT); ");

        //  таблица информации о интеграции с честным знаком
        db.execSQL("CREATE TABLE "+CRPT+" ("+CR_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+CR_URL+" TEXT, "+CR_TIME+" TEXT, "+CR_LIVE+" INTEGER, "+
                CR_BLOCK+" INTEGER, "+CR_TIME_BLOCK+" TEXT, "+CR_RANG+" INTEGER); ");

    }

    /**
     * Upgrades ignore oldVersion and newVersion. Every version step runs the same
     * drop-and-rebuild, so rows in the dropped tables (orders, kassa, smena, personal, settings
     * and the rest) are thrown away rather than migrated. The seed rows from onCreate then take
     * their place. SQLiteOpenHelper runs this whole method in one transaction, so if the rebuild
     * throws, the drops are rolled back as well.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No table declares a FOREIGN KEY, so the order of these drops does not matter. IF EXISTS
        // keeps a drop from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS "+ACTION);
        db.execSQL("DROP TABLE IF EXISTS "+ACTIONPRICE);
        db.execSQL("DROP TABLE IF EXISTS "+BASKET);
        db.execSQL("DROP TABLE IF EXISTS "+ORDERS);
        db.execSQL("DROP TABLE IF EXISTS "+ITEMS);
        db.execSQL("DROP TABLE IF EXISTS "+OPTION);
        db.execSQL("DROP TABLE IF EXISTS "+PERSONAL);
        db.execSQL("DROP TABLE IF EXISTS "+SMENA);
        db.execSQL("DROP TABLE IF EXISTS "+KASSA);
        db.execSQL("DROP TABLE IF EXISTS "+NUMERATOR);
        db.execSQL("DROP TABLE IF EXISTS "+KLIENTS);
        db.execSQL("DROP TABLE IF EXISTS "+SKIDKA);
        db.execSQL("DROP TABLE IF EXISTS "+MARKUP);
        db.execSQL("DROP TABLE IF EXISTS "+SETTS);
        db.execSQL("DROP TABLE IF EXISTS "+CHUT);
        db.execSQL("DROP TABLE IF EXISTS "+EQUIPMENT);
        db.execSQL("DROP TABLE IF EXISTS "+SMENAPROD);
        db.execSQL("DROP TABLE IF EXISTS "+SKLAD);
        db.execSQL("DROP TABLE IF EXISTS "+ROOM);
        db.execSQL("DROP TABLE IF EXISTS "+TIMESTAMP);
        db.execSQL("DROP TABLE IF EXISTS "+KKM);
        db.execSQL("DROP TABLE IF EXISTS "+BARCODE);
        db.execSQL("DROP TABLE IF EXISTS "+MARK);
        db.execSQL("DROP TABLE IF EXISTS "+PLAN);
        db.execSQL("DROP TABLE IF EXISTS "+CRPT);
        // Rebuilds the schema and re-inserts every seed row, so after an upgrade the placeholder
        // employees, shift, counters and printers are present again.
        onCreate(db);
    }

}
