// Stand-in for the vendor's server that the app reaches through NorvilioApi (Controller.getApi,
// system property "norvilio.server"), and for the marking-code check service that ApiCrpt asks
// (system property "norvilio.crpt"). A small HTTP server on 127.0.0.1 serving one cafe from a data
// file (stubs/vendorserver/cafe.json, or the system property "vendorserver.data"). It keeps what the
// app sends in memory and answers from it. Registration is always refused; the cafe's data is
// given to requests that carry the day token of the cafe's token (from the data file) or, for
// everything but the settings download, of the demo token "0" that getDemo hands out. SBP is a
// fake bank: a QR stays CREATED until paySbp (or POST /standin/paySbp?order=...) pays it.
package vendorserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class VendorServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** The units by the codes the product editor sends (ProductFragment's unit and unitValue). */
    private static final Map<String, String> UNITS = Map.of("6", "г", "10", "шт", "9", "мл", "7", "кг", "8", "л",
            "11", "м.куб", "12", "кВт.час", "14", "дм.куб", "13", "руб");

    private final HttpServer http;
    private final JsonObject data;
    private final Path photoDir;
    private String lastupdate;
    private int payPlanOrders;

    // what the app has sent, by its natural keys
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, JsonObject> kassas = new LinkedHashMap<>();
    private final Map<String, JsonObject> klients = new LinkedHashMap<>();
    private final Map<String, JsonObject> personals = new LinkedHashMap<>();
    private final Map<String, JsonObject> chut = new LinkedHashMap<>();
    private final Map<String, JsonObject> marks = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> shifts = new LinkedHashMap<>();
    private final List<JsonObject> payPlans = new ArrayList<>();
    private final List<JsonObject> productQueries = new ArrayList<>();
    private final Map<String, JsonObject> sbp = new LinkedHashMap<>();
    private final List<JsonObject> inetOrders = new ArrayList<>();
    private Integer failing;

    private VendorServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        lastupdate = data.has("lastupdate") ? data.get("lastupdate").getAsString() : now();
        photoDir = Files.createTempDirectory("vendorserver-photos");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0: any free port) with the data file of "vendorserver.data". */
    public static VendorServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("vendorserver.data", "stubs/vendorserver/cafe.json")));
    }

    public static VendorServer start(int port, Path dataFile) throws IOException {
        return new VendorServer(port, dataFile);
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base address for "norvilio.server" and "norvilio.crpt", e.g. http://127.0.0.1:8095/ */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** java vendorserver.VendorServer [port [data file]] : runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        VendorServer server = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("vendor server stand-in at " + server.getAddress());
    }

    // ---------------------------------------------------------------- calls of tests and runs

    /** The bank's side of an SBP payment: the QR of this order is paid. False if there is no
     *  QR waiting for payment. */
    public synchronized boolean paySbp(String orderNumber) {
        JsonObject qr = sbp.get(orderNumber);
        if (qr == null || !qr.get("state").getAsString().equals("CREATED")) return false;
        qr.addProperty("state", "PAID");
        qr.addProperty("paid", now());
        return true;
    }

    /** For runs: every api call answers this HTTP status from now on; null: answers again. */
    public synchronized void answerAll(Integer status) {
        failing = status;
    }

    /** State of the SBP QR of an order (CREATED, PAID, CANCELLED, REVOKED) or null. */
    public synchronized String sbpState(String orderNumber) {
        JsonObject qr = sbp.get(orderNumber);
        return qr == null ? null : qr.get("state").getAsString();
    }

    /**
     * What the server keeps: "orders", "products" (order lines), "kassas", "klients", "personals",
     * "chut", "marks", "shifts", "payPlans", "productQueries", "sbp", and "catalogue" (as edited).
     */
    public synchronized JsonArray stored(String kind) {
        JsonArray a = new JsonArray();
        switch (kind) {
            case "orders": orders.values().forEach(a::add); break;
            case "products": products.values().forEach(a::add); break;
            case "kassas": kassas.values().forEach(a::add); break;
            case "klients": klients.values().forEach(a::add); break;
            case "personals": personals.values().forEach(a::add); break;
            case "chut": chut.values().forEach(a::add); break;
            case "marks": marks.values().forEach(a::add); break;
            case "shifts": shifts.values().forEach(a::add); break;
            case "payPlans": payPlans.forEach(a::add); break;
            case "productQueries": productQueries.forEach(a::add); break;
            case "sbp": sbp.values().forEach(a::add); break;
            case "catalogue": a.add(catalogue()); break;
            default: throw new IllegalArgumentException(kind);
        }
        return a.deepCopy();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Object result;
            synchronized (this) {
                result = route(path, ex, body);
            }
            if (result instanceof Integer) {
                status = (Integer) result;
                answer = GSON.toJson(obj("errend", status == 403 ? "access denied" : "not found"));
            } else {
                answer = GSON.toJson((JsonElement) result);
            }
        } catch (Exception e) {
            status = 500;
            answer = GSON.toJson(obj("errend", e.toString()));
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A JsonElement answers 200 with it, an Integer answers that HTTP status. */
    private Object route(String path, HttpExchange ex, byte[] body) throws Exception {
        JsonObject req = null;
        if (body.length > 0 && !path.equals("/api/sendPhoto")) {
            req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (failing != null && path.startsWith("/api/")) return failing;
        switch (path) {
            case "/api/getDemo": return cafeAnswer(true, true);
            case "/api/getCafe": return idcafe().equals(query(ex, "idcafe")) ? cafeAnswer(false, true) : (Object) 404;
            case "/api/getSett": return allowed(req, false) ? cafeAnswer(false, false) : (Object) 403;
            case "/api/checkUpdate": return checkUpdate(req);
            case "/api/regCafe": return 403;
            case "/api/sendKassa": return sendKassa(req);
            case "/api/openSmena": return openSmena(req);
            case "/api/getProd": return getProd(req);
            case "/api/getOrders": return getOrders(req);
            case "/api/entryPayPlans": return entryPayPlans(req);
            case "/api/sendQueryProduct": return sendQueryProduct(req);
            case "/api/sendPrice": return sendPrice(req);
            case "/api/sendAddBarcode": return sendBarcode(req, true);
            case "/api/sendDelBarcode": return sendBarcode(req, false);
            case "/api/editProduct": return editProduct(req);
            case "/api/delProduct": return delProduct(req);
            case "/api/delOption": return delOption(req);
            case "/api/sendProduct": return sendProduct(req);
            case "/api/sendOption": return sendOption(req);
            case "/api/sendPhoto": return sendPhoto(ex, body);
            case "/api/creationSbpQr": return creationSbpQr(req);
            case "/api/cancelSbpQr": return cancelSbpQr(req);
            case "/api/revocationSbpQr": return revocationSbpQr(req);
            case "/api/statusSbpQr": return statusSbpQr(req);
            case "/api/v4/true-api/cdn/info": return crptHosts(ex);
            case "/api/v4/true-api/cdn/health/check": return crptHealth(ex);
            case "/api/v4/true-api/codes/check": return crptCheck(ex, req);
            case "/standin/paySbp": return obj("result", paySbp(query(ex, "order")));
            case "/standin/inetOrder": inetOrders.add(req); return obj("result", true);
            case "/standin/stored": return storedAll();
            default: return 404;
        }
    }

    // ---------------------------------------------------------------- authorisation

    private String idcafe() {
        return settings().get("idcafe").getAsString();
    }

    /** The day token CodeSend.getToken makes: md5 of yyyyMMdd and the stored token. */
    private static String dayToken(String token, int dayShift) {
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(System.currentTimeMillis() + dayShift * 86400000L));
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            String res = new BigInteger(1, m.digest((date + token).getBytes(StandardCharsets.UTF_8))).toString(16);
            while (res.length() < 32) res = "0" + res;
            return res;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A day token of today or the day beside it (device and server dates may straddle midnight):
     *  of the cafe's token, or also of the demo token "0" when demo is allowed. */
    private boolean tokenOk(String token, boolean demo) {
        if (token == null) return false;
        for (int d = -1; d <= 1; d++) {
            if (data.has("token") && token.equals(dayToken(data.get("token").getAsString(), d))) return true;
            if (demo && token.equals(dayToken("0", d))) return true;
        }
        return false;
    }

    /** A CodeSend (or SendToken) of this cafe with a good token. */
    private boolean allowed(JsonObject code, boolean demo) {
        return code != null && idcafe().equals(str(code, "idcafe")) && tokenOk(str(code, "token"), demo);
    }

    private boolean allowedCode(JsonObject req) {
        return req != null && allowed(req.getAsJsonObject("code"), true);
    }

    // ---------------------------------------------------------------- catalogue and settings

    private JsonObject settings() {
        return data.getAsJsonObject("settings");
    }

    private JsonObject catalogue() {
        return data.getAsJsonObject("catalogue");
    }

    /** The Cafe the app saves whole: settings with the lists under the app's names, lastupdate,
     *  and for a catalogue download the catalogue (DataResive) under "katalog". The cafe's token
     *  is never handed out: the demo gets "0", getCafe none. */
    private JsonObject cafeAnswer(boolean demo, boolean withKatalog) {
        JsonObject a = settings().deepCopy();
        a.add("rooms", data.get("rooms").deepCopy());
        a.add("sklads", data.get("warehouses").deepCopy());
        a.add("equipments", data.get("equipment").deepCopy());
        a.add("personals", data.get("staff").deepCopy());
        a.add("skidkas", data.get("discounts").deepCopy());
        a.add("markups", data.get("markups").deepCopy());
        Map<Integer, JsonObject> all = new LinkedHashMap<>();
        for (JsonElement e : data.getAsJsonArray("clients")) all.put(intOf(e.getAsJsonObject(), "kid"), e.getAsJsonObject());
        for (JsonObject k : klients.values()) all.put(intOf(k, "kid"), k);
        JsonArray clients = new JsonArray();
        all.values().forEach(k -> clients.add(k.deepCopy()));
        a.add("klients", clients);
        a.addProperty("lastupdate", lastupdate);
        if (demo) a.addProperty("token", "0");
        if (withKatalog) a.add("katalog", katalog());
        return a;
    }

    private JsonObject katalog() {
        JsonObject s = settings();
        JsonObject c = catalogue();
        JsonObject k = new JsonObject();
        if (idcafe().matches("\\d+")) k.addProperty("id", Integer.valueOf(idcafe()));
        k.addProperty("name", str(s, "namecafe"));
        k.addProperty("ver", "1.29");
        k.addProperty("crpt", str(s, "crpt"));
        k.addProperty("stat", s.get("stat").getAsBoolean() ? "True" : "False");
        k.addProperty("ipkassa", s.has("cashIp") ? str(s, "cashIp") : "0");
        k.addProperty("ipcook", str(s, "cookIp"));
        JsonArray menu = new JsonArray();
        for (JsonElement e : c.getAsJsonArray("categories")) {
            JsonObject category = e.getAsJsonObject().deepCopy();
            JsonArray items = new JsonArray();
            for (JsonElement p : c.getAsJsonArray("products")) {
                if (intOf(p.getAsJsonObject(), "parent") == category.get("category_id").getAsInt()) items.add(p.deepCopy());
            }
            category.add("products", items);
            menu.add(category);
        }
        k.add("cafemenu", menu);
        k.add("prices", c.get("options").deepCopy());
        k.add("codes", c.get("barcodes").deepCopy());
        k.add("actions", c.get("actions").deepCopy());
        return k;
    }

    private void catalogueChanged() {
        lastupdate = now();
    }

    /** errno 0 when the data file's "appVersion" is newer than the "ver" of the request's CodeSend. */
    private JsonObject checkUpdate(JsonObject req) {
        String[] newest = str(data, "appVersion").split("\\.");
        String[] sent = str(req, "ver").split("\\.");
        for (int i = 0; i < Math.max(newest.length, sent.length); i++) {
            int n = i < newest.length && newest[i].matches("\\d+") ? Integer.parseInt(newest[i]) : 0;
            int v = i < sent.length && sent[i].matches("\\d+") ? Integer.parseInt(sent[i]) : 0;
            if (n != v) {
                if (n > v) return obj("errno", 0);
                break;
            }
        }
        JsonObject a = obj("errno", 1);
        a.addProperty("errend", "обновлений нет");
        return a;
    }

    private JsonObject findBy(String list, String key, int value) {
        for (JsonElement e : catalogue().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsInt() == value) return o;
        }
        return null;
    }

    private int nextId(String list, String key) {
        int max = 0;
        for (JsonElement e : catalogue().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull()) max = Math.max(max, o.get(key).getAsInt());
        }
        return max + 1;
    }

    private void removeWhere(String list, String key, String value) {
        JsonArray a = catalogue().getAsJsonArray(list);
        for (int i = a.size() - 1; i >= 0; i--) {
            JsonObject o = a.get(i).getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) a.remove(i);
        }
    }

    private void removeOption(int optid) {
        removeWhere("options", "optid", String.valueOf(optid));
        removeWhere("barcodes", "opt", String.valueOf(optid));
    }

    private Object sendQueryProduct(JsonObject req) {
        if (!allowedCode(req)) return 403;
        JsonObject q = new JsonObject();
        q.add("barcode", req.get("barcode"));
        q.add("category", req.get("category"));
        q.addProperty("date", now());
        productQueries.add(q);
        return obj("result", true);
    }

    private Object sendPrice(JsonObject req) {
        if (!allowedCode(req)) return 403;
        JsonObject option = findBy("options", "optid", req.get("priceid").getAsInt());
        if (option == null) return obj("result", false);
        option.add("price", req.get("cena"));
        catalogueChanged();
        return obj("result", true);
    }

    private Object sendBarcode(JsonObject req, boolean add) {
        if (!allowedCode(req)) return 403;
        JsonObject barcode = req.getAsJsonObject("barcode");
        removeWhere("barcodes", "code", str(barcode, "code"));
        if (add) {
            if (findBy("options", "optid", barcode.get("opt").getAsInt()) == null) return obj("result", false);
            catalogue().getAsJsonArray("barcodes").add(barcode.deepCopy());
        }
        catalogueChanged();
        return obj("result", true);
    }

    /** Renames a product and its option (SendProduct); the reply names them and keeps the basket. */
    private Object editProduct(JsonObject req) {
        JsonObject a = new JsonObject();
        JsonObject product = req == null ? null : findBy("products", "id", req.get("productid").getAsInt());
        JsonObject option = req == null ? null : findBy("options", "optid", req.get("priceid").getAsInt());
        if (!allowedCode(req) || product == null || option == null) {
            a.addProperty("errno", allowedCode(req) ? 104 : 103);
            a.addProperty("errend", allowedCode(req) ? "товар не найден" : "ошибка авторизации");
            return a;
        }
        if (str(req, "nameproduct").length() > 0) product.add("name", req.get("nameproduct"));
        if (str(req, "nameoption").length() > 0) option.add("opt", req.get("nameoption"));
        catalogueChanged();
        a.addProperty("errno", 0);
        a.addProperty("option", option.get("optid").getAsString());
        a.addProperty("price", option.get("price").getAsString());
        a.addProperty("basket", 0);
        a.addProperty("prodid", product.get("id").getAsString());
        a.addProperty("picture", str(product, "photo"));
        return a;
    }

    private JsonObject answerOk(String message, Integer id) {
        JsonObject a = obj("message", message);
        if (id != null) a.addProperty("id", id);
        return a;
    }

    private JsonObject delProduct(JsonObject req) {
        if (!allowed(req, true)) return answerOk("token", null);
        int id = req.get("digit").getAsInt();
        if (findBy("products", "id", id) == null) return answerOk("NOTFOUND", id);
        for (JsonElement e : catalogue().getAsJsonArray("options").deepCopy()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("pid").getAsInt() == id) removeOption(o.get("optid").getAsInt());
        }
        removeWhere("products", "id", String.valueOf(id));
        catalogueChanged();
        return answerOk("OK", id);
    }

    private JsonObject delOption(JsonObject req) {
        if (!allowed(req, true)) return answerOk("token", null);
        int optid = req.get("digit").getAsInt();
        if (findBy("options", "optid", optid) == null) return answerOk("NOTFOUND", optid);
        removeOption(optid);
        catalogueChanged();
        return answerOk("OK", optid);
    }

    /** A new product (no id) gets the next id; a known one is replaced. A unit sent as its code is
     *  kept and answered by its name, as the catalogue carries it. The reply carries the product. */
    private JsonObject sendProduct(JsonObject req) {
        JsonObject a = new JsonObject();
        if (!allowed(req.getAsJsonObject("sendToken"), true)) {
            a.addProperty("message", "token");
            return a;
        }
        JsonObject item = req.getAsJsonObject("product").deepCopy();
        item.remove("option");
        if (UNITS.containsKey(str(item, "unit"))) item.addProperty("unit", UNITS.get(str(item, "unit")));
        if (!item.has("id") || item.get("id").isJsonNull() || item.get("id").getAsInt() == 0) {
            item.addProperty("id", nextId("products", "id"));
        } else {
            removeWhere("products", "id", item.get("id").getAsString());
        }
        catalogue().getAsJsonArray("products").add(item);
        catalogueChanged();
        a.addProperty("message", "OK");
        a.add("item", item.deepCopy());
        return a;
    }

    /** A new option (no optid) gets the next optid; a known one is replaced. */
    private JsonObject sendOption(JsonObject req) {
        if (!allowed(req.getAsJsonObject("sendToken"), true)) return answerOk("token", null);
        JsonObject option = req.getAsJsonObject("option").deepCopy();
        if (findBy("products", "id", option.get("pid").getAsInt()) == null) return answerOk("NOTFOUND", null);
        if (!option.has("optid") || option.get("optid").isJsonNull() || option.get("optid").getAsInt() == 0) {
            option.addProperty("optid", nextId("options", "optid"));
        } else {
            removeWhere("options", "optid", option.get("optid").getAsString());
        }
        if (!option.has("activ") || option.get("activ").isJsonNull()) option.addProperty("activ", 1);
        catalogue().getAsJsonArray("options").add(option);
        catalogueChanged();
        return answerOk("OK", option.get("optid").getAsInt());
    }

    /** Multipart: "id" the product, "token" the day token, "photo" the picture. */
    private JsonObject sendPhoto(HttpExchange ex, byte[] body) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> files = new HashMap<>();
        multipart(ex.getRequestHeaders().getFirst("Content-Type"), body, parts, files);
        JsonObject a = new JsonObject();
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        if (!tokenOk(token, true)) {
            a.addProperty("message", "token");
            return a;
        }
        JsonObject item = findBy("products", "id", Integer.parseInt(new String(parts.get("id"), StandardCharsets.UTF_8).trim()));
        if (item == null || !parts.containsKey("photo")) {
            a.addProperty("message", "NOTFOUND");
            return a;
        }
        String name = Paths.get(files.get("photo")).getFileName().toString();
        Files.write(photoDir.resolve(name), parts.get("photo"));
        item.addProperty("photo", "/photo/" + name);
        catalogueChanged();
        a.addProperty("message", "OK");
        a.add("item", item.deepCopy());
        return a;
    }

    // ---------------------------------------------------------------- sales and shifts

    /** Keeps the sales, cash records, clients, staff, messages and marks of a SendOrders. Sent
     *  again, a record replaces its earlier copy; an order's lines are replaced as a whole. */
    private void store(JsonObject req) {
        for (JsonElement e : list(req, "orders")) {
            JsonObject o = e.getAsJsonObject();
            orders.put(str(o, "order"), o);
            products.keySet().removeIf(k -> k.startsWith(str(o, "order") + "|"));
        }
        int n = 0;
        for (JsonElement e : list(req, "products")) {
            JsonObject p = e.getAsJsonObject();
            products.put(str(p, "order") + "|" + (n++), p);
        }
        for (JsonElement e : list(req, "kassas")) {
            JsonObject k = e.getAsJsonObject();
            kassas.put(str(k, "smena") + "|" + str(k, "num") + "|" + str(k, "tip") + "|" + str(k, "date"), k);
        }
        for (JsonElement e : list(req, "klients")) {
            // a client made at the till comes without a kid: it gets the next free one
            JsonObject k = e.getAsJsonObject();
            if (intOf(k, "kid") == 0) {
                int kid = 0;
                for (JsonElement c : data.getAsJsonArray("clients")) kid = Math.max(kid, intOf(c.getAsJsonObject(), "kid"));
                for (JsonObject c : klients.values()) kid = Math.max(kid, intOf(c, "kid"));
                k.addProperty("kid", kid + 1);
            }
            klients.put("kid" + intOf(k, "kid"), k);
        }
        for (JsonElement e : list(req, "personals")) {
            personals.put(GSON.toJson(e.getAsJsonObject().get("login")) + "|" + GSON.toJson(e.getAsJsonObject().get("idpers")), e.getAsJsonObject());
        }
        for (JsonElement e : list(req, "chut")) {
            JsonObject c = e.getAsJsonObject();
            chut.put(str(c, "order") + "|" + str(c, "date") + "|" + str(c, "text"), c);
        }
        for (JsonElement e : list(req, "marks")) {
            JsonObject m = e.getAsJsonObject();
            marks.put(str(m, "gtin") + "|" + str(m, "serial"), m);
        }
    }

    /** The answer (DataResiveOrder): the clients sent, with their kids; the web orders placed since
     *  the last answer, each once; the request's date less one second as the next timestamp, so a
     *  record of the payload's last second is sent again rather than lost. */
    private Object sendKassa(JsonObject req) throws java.text.ParseException {
        if (!allowedCode(req)) return 403;
        store(req);
        JsonObject a = new JsonObject();
        a.add("klients", list(req, "klients").deepCopy());
        JsonArray inet = new JsonArray();
        inetOrders.forEach(inet::add);
        inetOrders.clear();
        a.add("inet", inet);
        a.add("chut", new JsonArray());
        a.add("prodsklad", new JsonArray());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date built = format.parse(str(req.getAsJsonObject("code"), "date"));
        a.addProperty("timestamp", format.format(new Date(built.getTime() - 1000)));
        return a;
    }

    private Object getProd(JsonObject req) {
        if (!allowedCode(req)) return 403;
        store(req);
        JsonObject a = cafeAnswer(false, false);
        a.remove("token");
        return a;
    }

    /** Open or close, as the newest shift record (kassa tip 5) of the request says. A second open
     *  while a shift is open answers errno 102. The reply is the shift with its sums counted from
     *  the stored cash records, as Smena.recalcSmena counts them. */
    private JsonObject openSmena(JsonObject req) {
        JsonObject a = new JsonObject();
        if (!allowedCode(req)) {
            a.addProperty("errno", 103);
            a.addProperty("errend", "ошибка авторизации");
            return a;
        }
        JsonObject mark = null;
        for (JsonElement e : list(req, "kassas")) {
            JsonObject k = e.getAsJsonObject();
            if (k.get("tip").getAsInt() == 5 && (mark == null || str(k, "date").compareTo(str(mark, "date")) >= 0)) mark = k;
        }
        if (mark == null) {
            a.addProperty("errno", 104);
            a.addProperty("errend", "нет записи об открытии или закрытии смены");
            return a;
        }
        int num = mark.get("smena").getAsInt();
        boolean close = "смена закрыта".equals(str(mark, "comment"));
        JsonObject open = null;
        for (JsonObject s : shifts.values()) if (str(s, "closeDate").equals("0")) open = s;
        if (!close && open != null) {
            a = open.deepCopy();
            a.addProperty("errno", 102);
            a.addProperty("errend", "смена " + str(open, "numSmena") + " уже открыта");
            return a;
        }
        if (close && (open == null || open.get("numSmena").getAsInt() != num)) {
            a.addProperty("errno", 101);
            a.addProperty("errend", "смена " + num + " не открыта");
            return a;
        }
        store(req);
        JsonObject smenas = req.getAsJsonObject("smenas");
        JsonObject shift;
        if (close) {
            shift = open;
            shift.addProperty("closeDate", str(mark, "date"));
        } else {
            int lastClose = 0;
            for (JsonObject s : shifts.values()) lastClose = s.get("closeSumma").getAsInt();
            shift = new JsonObject();
            shift.addProperty("numSmena", num);
            shift.addProperty("openDate", smenas != null && smenas.has("openDate") ? str(smenas, "openDate") : str(mark, "date"));
            shift.addProperty("closeDate", "0");
            shift.addProperty("openSumma", lastClose + intOf(mark, "sumNal"));
            shift.add("idKassir", smenas != null && smenas.has("idKassir") ? smenas.get("idKassir") : mark.get("idKontragent"));
            shifts.put(num, shift);
        }
        count(shift);
        a = shift.deepCopy();
        a.addProperty("errno", 0);
        a.addProperty("errend", "");
        a.addProperty("id", num);
        return a;
    }

    private void count(JsonObject shift) {
        int num = shift.get("numSmena").getAsInt();
        String[] names = {"colKassa", "sumKassa", "colBeznal", "sumBeznal", "colSkidka", "sumSkidka", "colVnes",
                "sumVnes", "colViplat", "sumViplat", "colRashod", "sumRashod", "colKassaBack", "sumKassaBack",
                "colKredit", "sumKredit"};
        Map<String, Integer> c = new HashMap<>();
        for (String name : names) c.put(name, 0);
        int close = shift.get("openSumma").getAsInt();
        for (JsonObject k : kassas.values()) {
            if (intOf(k, "smena") != num) continue;
            int nal = intOf(k, "sumNal"), beznal = intOf(k, "sumBeznal"), skidka = intOf(k, "sumSkidka"), kredit = intOf(k, "sumKredit");
            switch (intOf(k, "tip")) {
                case 0:
                case 6:
                    add(c, "colVnes", 1); add(c, "sumVnes", nal); close += nal; break;
                case 1:
                    if (nal > 0) { add(c, "sumKassa", nal); close += nal; }
                    if (beznal > 0) add(c, "sumBeznal", beznal);
                    if (skidka > 0) add(c, "sumSkidka", skidka);
                    if (kredit > 0) add(c, "sumKredit", kredit);
                    if (nal > 0) add(c, "colKassa", 1);
                    else if (beznal > 0) add(c, "colBeznal", 1);
                    else if (kredit > 0) add(c, "colKredit", 1);
                    else if (skidka > 0) add(c, "colSkidka", 1);
                    break;
                case 2: add(c, "colRashod", 1); add(c, "sumRashod", nal); close -= nal; break;
                case 3: add(c, "colViplat", 1); add(c, "sumViplat", nal); close -= nal; break;
                case 4: add(c, "colKassaBack", 1); add(c, "sumKassaBack", nal); add(c, "sumBeznal", -beznal); close -= nal; break;
                case 5: if ("смена закрыта".equals(str(k, "comment"))) close += nal; break;
            }
        }
        for (String name : names) shift.addProperty(name, c.get(name));
        shift.addProperty("closeSumma", close);
        int inet = 0, ord = 0;
        for (JsonObject o : orders.values()) {
            if (intOf(o, "smena") == num && intOf(o, "state") == 6) {
                if (intOf(o, "inet") == 1) inet++; else if (intOf(o, "inet") == 0) ord++;
            }
        }
        shift.addProperty("colInternetOrders", inet);
        shift.addProperty("colOrders", ord);
    }

    private static void add(Map<String, Integer> c, String name, int v) {
        c.put(name, c.get(name) + v);
    }

    /** Credit orders of the plans' people: sold with a credit part (kassa tip 1), not yet paid off
     *  (kassa tip 6 with the order as its document), the order's buyer among the plans' idpers. */
    private Object getOrders(JsonObject req) {
        if (!allowedCode(req)) return 403;
        List<String> people = new ArrayList<>();
        for (JsonElement e : list(req, "payPlans")) people.add(str(e.getAsJsonObject(), "idpers"));
        JsonArray found = new JsonArray();
        for (JsonObject o : orders.values()) {
            String number = str(o, "order");
            boolean credit = false, paid = false;
            for (JsonObject k : kassas.values()) {
                if (!str(k, "numDok").equals(number)) continue;
                if (intOf(k, "tip") == 1 && intOf(k, "sumKredit") > 0) credit = true;
                if (intOf(k, "tip") == 6) paid = true;
            }
            if (credit && !paid && people.contains(str(o, "klient"))) {
                JsonObject order = o.deepCopy();
                JsonArray lines = new JsonArray();
                for (Map.Entry<String, JsonObject> p : products.entrySet()) {
                    if (p.getKey().startsWith(number + "|")) lines.add(p.getValue().deepCopy());
                }
                order.add("products", lines);
                found.add(order);
            }
        }
        JsonObject a = new JsonObject();
        a.add("orders", found);
        return a;
    }

    /** Records the payments against the plans under one server order, corder. */
    private Object entryPayPlans(JsonObject req) {
        if (!allowedCode(req)) return 403;
        String corder = String.valueOf(++payPlanOrders);
        for (JsonElement e : list(req, "payPlans")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("corder", corder);
            p.addProperty("date", now());
            payPlans.add(p);
        }
        JsonObject a = obj("result", true);
        a.addProperty("corder", corder);
        return a;
    }

    // ---------------------------------------------------------------- SBP (a fake bank)

    private JsonObject qrAnswer(JsonObject qr, String errend) {
        JsonObject a = new JsonObject();
        for (String name : new String[]{"qrData", "qrCode", "qrId", "start"}) a.addProperty(name, qr == null ? "" : str(qr, name));
        a.addProperty("status", "");
        a.addProperty("revocation", "");
        a.addProperty("errend", errend);
        return a;
    }

    private JsonObject creationSbpQr(JsonObject req) {
        if (!allowedCode(req)) return qrAnswer(null, "ошибка авторизации");
        String number = str(req, "order_number");
        JsonObject qr = sbp.get(number);
        if (qr != null && !qr.get("state").getAsString().equals("CREATED")) return qrAnswer(null, "по заказу " + number + " уже есть оплата СБП");
        if (intOf(req, "order_summa") <= 0) return qrAnswer(null, "нет суммы");
        qr = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        qr.addProperty("order", number);
        qr.addProperty("created", str(req, "order_created"));
        qr.addProperty("summa", intOf(req, "order_summa"));
        qr.addProperty("qrId", id);
        qr.addProperty("qrCode", id.substring(0, 12).toUpperCase(Locale.ROOT));
        // The QR data leads to no payment, so scanning it pays nothing; in SBP the buyer's bank
        // pays the QR, here only paySbp or /standin/paySbp moves it to PAID.
        qr.addProperty("qrData", "https://qr.sbp.example/" + id);
        qr.addProperty("start", now());
        qr.addProperty("state", "CREATED");
        sbp.put(number, qr);
        return qrAnswer(qr, "");
    }

    /** The order's QR. cancelSbpQr comes from the return order ("в" and the paid order's number)
     *  without its first character, so it names the paid order too. */
    private JsonObject qrOf(String number) {
        return number == null ? null : sbp.get(number);
    }

    private static String statusText(String state) {
        switch (state) {
            case "PAID": return "success";
            case "CANCELLED": return "cancelled";
            case "REVOKED": return "revoked";
            default: return "created";
        }
    }

    private JsonObject statusSbpQr(JsonObject req) {
        if (!allowedCode(req)) return qrAnswer(null, "ошибка авторизации");
        JsonObject qr = qrOf(str(req, "order_number"));
        if (qr == null) return qrAnswer(null, "QR не найден");
        JsonObject a = qrAnswer(qr, "");
        a.addProperty("status", statusText(qr.get("state").getAsString()));
        return a;
    }

    /** Refund (or cancel before payment) of up to the QR's sum. */
    private JsonObject cancelSbpQr(JsonObject req) {
        if (!allowedCode(req)) return qrAnswer(null, "ошибка авторизации");
        JsonObject qr = qrOf(str(req, "order_number"));
        if (qr == null) return qrAnswer(null, "QR не найден");
        String state = qr.get("state").getAsString();
        JsonObject a;
        if ((state.equals("PAID") || state.equals("CREATED")) && intOf(req, "order_summa") <= intOf(qr, "summa")) {
            qr.addProperty("state", "CANCELLED");
            qr.addProperty("refund", intOf(req, "order_summa"));
            a = qrAnswer(qr, "");
        } else {
            a = qrAnswer(qr, state.equals("PAID") || state.equals("CREATED") ? "сумма возврата больше оплаты" : "QR уже закрыт");
        }
        a.addProperty("status", statusText(qr.get("state").getAsString()));
        return a;
    }

    private JsonObject revocationSbpQr(JsonObject req) {
        if (!allowedCode(req)) return qrAnswer(null, "ошибка авторизации");
        JsonObject qr = qrOf(str(req, "order_number"));
        if (qr == null) return qrAnswer(null, "QR не найден");
        String state = qr.get("state").getAsString();
        JsonObject a;
        if (state.equals("PAID") || state.equals("CREATED")) {
            qr.addProperty("state", "REVOKED");
            a = qrAnswer(qr, "");
            a.addProperty("revocation", "ok");
        } else {
            a = qrAnswer(qr, "QR уже закрыт");
        }
        a.addProperty("status", statusText(qr.get("state").getAsString()));
        return a;
    }

    // ---------------------------------------------------------------- marking-code check

    private boolean crptKey(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-API-KEY");
        return key != null && key.length() > 0 && key.equals(str(settings(), "crpt"));
    }

    private Object crptHosts(HttpExchange ex) {
        if (!crptKey(ex)) return 403;
        JsonObject a = obj("code", 0);
        a.addProperty("description", "ok");
        JsonArray hosts = new JsonArray();
        // The only host listed is this server, so the app's later check requests come back here,
        // where the marking service lists its own hosts.
        hosts.add(obj("host", "http://127.0.0.1:" + getPort()));
        a.add("hosts", hosts);
        return a;
    }

    private Object crptHealth(HttpExchange ex) {
        if (!crptKey(ex)) return 403;
        JsonObject a = obj("code", 0);
        a.addProperty("description", "ok");
        // A fixed 1 ms, where the marking service reports the measured average time of the host.
        a.addProperty("avgTimeMs", 1);
        return a;
    }

    /** Each code is looked up by its part before the first GS in the data file's crpt codes. */
    private Object crptCheck(HttpExchange ex, JsonObject req) {
        if (!crptKey(ex)) return 403;
        JsonArray answers = new JsonArray();
        for (JsonElement e : list(req, "codes")) {
            String cis = e.getAsString().split("\u001d")[0];
            JsonObject known = null;
            // Codes are looked up in the data file's crpt list, not in the national marking
            // registry; a code that is not there is answered with found false and valid false and
            // no other fields.
            for (JsonElement k : data.getAsJsonObject("crpt").getAsJsonArray("codes")) {
                if (str(k.getAsJsonObject(), "cis").equals(cis)) known = k.getAsJsonObject();
            }
            JsonObject c = known != null ? known.deepCopy() : new JsonObject();
            c.addProperty("cis", cis);
            c.addProperty("found", known != null);
            if (known == null) c.addProperty("valid", false);
            answers.add(c);
        }
        JsonObject a = obj("code", 0);
        a.addProperty("description", "ok");
        a.add("codes", answers);
        a.addProperty("reqId", UUID.randomUUID().toString());
        a.addProperty("reqTimestamp", System.currentTimeMillis());
        return a;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject storedAll() {
        JsonObject a = new JsonObject();
        for (String kind : new String[]{"orders", "products", "kassas", "klients", "personals", "chut", "marks",
                "shifts", "payPlans", "productQueries", "sbp", "catalogue"}) {
            a.add(kind, stored(kind));
        }
        return a;
    }

    private static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
        else if (value instanceof Number) o.addProperty(name, (Number) value);
        else o.addProperty(name, (String) value);
        return o;
    }

    private static JsonArray list(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static int intOf(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts (by name) and file names. */
    private static void multipart(String contentType, byte[] body, Map<String, byte[]> parts, Map<String, String> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int start = pos + b.length + 2;
            int next = indexOf(body, b, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null, file = null;
            for (String h : headers.split("\r\n")) {
                if (!h.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
                for (String p : h.split(";")) {
                    p = p.trim();
                    if (p.startsWith("name=")) name = p.substring(5).replace("\"", "");
                    if (p.startsWith("filename=")) file = p.substring(9).replace("\"", "");
                }
            }
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            if (name != null) {
                parts.put(name, content);
                if (file != null) files.put(name, file);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
