/*
 * Keeps a ranked list of marking-check hosts in the crpt table and asks them, in rank order,
 * whether a scanned code may be sold. init stores the token, cash-desk serial and context that
 * every later call depends on, then fills the table and starts the refresh timer.
 * verifyMarkingCode reads the table on its own thread, posts the code to each host in turn and
 * blocks any that fail. loadHosts, getHosts and blockHost are synchronized on the instance, so the
 * timer thread and the check threads never work on the table at the same time through one ApiCrpt.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Check of a marking code (Chestny ZNAK) before a marked product is sold. The check service's
 * address is the system property "norvilio.crpt" (e.g. http://127.0.0.1:8095/) and CRPTADDRESS
 * when that is unset; requests carry the cafe's crpt key as X-API-KEY. init loads the service's
 * hosts into the crpt table, ranked by their answer time, and reloads them every REFRESH_MINUTES
 * until stopTimer. A host that fails is blocked for BLOCK_MINUTES and the next one is asked.
 */
public class ApiCrpt {

    static final String CRPTADDRESS = "https://crpt.example/";
    /**
     * Both periods are in minutes: the host table is rebuilt every 360 minutes, and a failed host
     * is offered again after 15.
     */
    private static final long REFRESH_MINUTES = 360;
    private static final long BLOCK_MINUTES = 15;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String token = "";
    private String kkmSerial = "";
    /**
     * Null until init runs; every base access needs it, which is why verifyMarkingCode refuses a
     * check while it is null.
     */
    private Context context;
    private OnVerificationResultListener listener;
    private Timer timer;
    /**
     * Shared by all calls; the short timeouts bound how long one dead host holds up a check, about
     * 3 s to connect plus 5 s per read, before the next host is tried.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();

    public interface OnVerificationResultListener {
        void onVerificationResult(AnswerMarkingCode answerMarkingCode);
    }

    /**
     * The answer about one code: whether it may be sold, the check's reqId and reqTime (they go
     * into the receipt) or the reason it may not.
     */
    public static class AnswerMarkingCode {
        /**
         * Stays false unless a host answered with code 0 and the code passed every test in
         * verifyMarkingCode.
         */
        public boolean canSold;
        public String id_prod;
        public String id_opt;
        public String oper;
        public String gtin;
        public String serial;
        public String mark;
        public String reqId;
        public String reqTime;
        public String message;
    }

    public void setOnVerificationResultListener(OnVerificationResultListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread (it goes to the network). kkmSerial is sent with every check.
     */
    public void init(String token, String kkmSerial, Context context) {
        this.token = token;
        this.kkmSerial = kkmSerial;
        this.context = context;
        loadHosts();
        // Cancels a timer left by an earlier init, so repeated calls leave only one refresh timer
        // running.
        stopTimer();
        timer = new Timer();
        // The first timed reload comes REFRESH_MINUTES after init, since init has just loaded the
        // hosts; Timer runs it on its own thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadHosts();
            }
        }, TimeUnit.MINUTES.toMillis(REFRESH_MINUTES), TimeUnit.MINUTES.toMillis(REFRESH_MINUTES));
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Asks the service about one code on a background thread and hands the answer to the
     * listener. Without an answer from any host the code may not be sold.
     */
    public void verifyMarkingCode(String idProd, String idOpt, String oper, String gtin, String serial, String mark) {
        new Thread(() -> {
            AnswerMarkingCode answer = new AnswerMarkingCode();
            answer.id_prod = idProd;
            answer.id_opt = idOpt;
            answer.oper = oper;
            answer.gtin = gtin;
            answer.serial = serial;
            answer.mark = mark;
            answer.canSold = false;
            answer.reqId = "";
            answer.reqTime = "";
            answer.message = "нет ответа от сервиса проверки марки";
            if (context == null) {
                // init has not run in this session (crpt was set after the start)
                answer.message = "проверка марок не подключена, перезапустите приложение";
                if (listener != null) listener.onVerificationResult(answer);
                return;
            }
            // An empty list means no host was loaded or all were blocked within the last
            // BLOCK_MINUTES; one reload is tried on this thread before giving up.
            ArrayList<String> hosts = getHosts();
            if (hosts.size() == 0) {
                loadHosts();
                hosts = getHosts();
            }
            JsonObject body = new JsonObject();
            JsonArray codes = new JsonArray();
            codes.add(mark);
            body.add("codes", codes);
            body.addProperty("kktSerial", kkmSerial);
            // Hosts are tried in rank order and the first one that replies with code 0 decides the
            // answer; if every host fails, or none is listed, the loop ends with canSold false and
            // the default no-answer message.
            for (String host : hosts) {
                JsonObject reply = call(host + "/api/v4/true-api/codes/check", body);
                if (reply == null || reply.get("code").getAsInt() != 0) {
                    blockHost(host);
                    continue;
                }
                // Only one code was sent, so only the first entry of codes is read.
                JsonObject code = reply.getAsJsonArray("codes").get(0).getAsJsonObject();
                answer.reqId = reply.get("reqId").getAsString();
                answer.reqTime = reply.get("reqTimestamp").getAsString();
                answer.message = "";
                // The tests run in this order and the first failing one sets the message; for
                // example a code that is found and valid but sold gets the sold message even if it
                // is also not realizable.
                if (!isTrue(code, "found")) answer.message = "код маркировки не найден";
                else if (!isTrue(code, "valid")) answer.message = "код маркировки не прошел проверку";
                else if (isTrue(code, "isBlocked")) answer.message = "товар заблокирован к продаже";
                else if (isTrue(code, "sold")) answer.message = "товар уже продан";
                else if (!isTrue(code, "realizable")) answer.message = "товар не введен в оборот";
                answer.canSold = answer.message.length() == 0;
                break;
            }
            // The listener is called on this background thread, not the main thread, so any UI
            // work in it has to be posted to the main thread.
            if (listener != null) listener.onVerificationResult(answer);
        }).start();
    }

    /**
     * A missing field or a JSON null counts as false.
     */
    private static boolean isTrue(JsonObject code, String name) {
        JsonElement e = code.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /**
     * GET when body is null, POST of the JSON body otherwise. Any failure gives null.
     */
    private JsonObject call(String url, JsonObject body) {
        Request.Builder builder = new Request.Builder().url(url).header("X-API-KEY", token);
        if (body != null) builder.post(RequestBody.create(JSON, body.toString()));
        // try-with-resources closes the response; a non-2xx status, a network error or a body that
        // is not a JSON object all give null, so callers handle one failure value.
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the crpt table with the service's hosts: url, time1 the time of the load, live the
     * host's answer time in ms, blk 1 for a host that did not answer (time2 its block time), rang
     * the host's place by answer time. The table stays as it was when the list is not loaded.
     */
    private synchronized void loadHosts() {
        String base = System.getProperty("norvilio.crpt", CRPTADDRESS);
        JsonObject info = call(base + "api/v4/true-api/cdn/info", null);
        if (info == null || info.getAsJsonArray("hosts") == null) return;
        // One timestamp serves the whole load, so every row shares the same time1 and every failed
        // host the same time2.
        String now = timeBefore(0);
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (JsonElement e : info.getAsJsonArray("hosts")) {
            String host = e.getAsJsonObject().get("host").getAsString();
            // Answer time is measured around the health call only; a failing host gets
            // Long.MAX_VALUE so the sort puts it last.
            long start = System.currentTimeMillis();
            JsonObject health = call(host + "/api/v4/true-api/cdn/health/check", null);
            ContentValues cv = new ContentValues();
            cv.put("url", host);
            cv.put("time1", now);
            if (health != null && health.get("code").getAsInt() == 0) {
                cv.put("live", System.currentTimeMillis() - start);
                cv.put("blk", 0);
                cv.put("time2", "");
            } else {
                cv.put("live", Long.MAX_VALUE);
                cv.put("blk", 1);
                cv.put("time2", now);
            }
            rows.add(cv);
        }
        // Ascending by live; for example hosts answering in 120 ms, in 40 ms and not at all get
        // rang 2, 1 and 3.
        rows.sort((a, b) -> Long.compare(a.getAsLong("live"), b.getAsLong("live")));
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Rows are replaced wholesale, so block marks set by blockHost before this reload are
        // dropped unless the host fails its health check again.
        db.delete("crpt", null, null);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rang", i + 1);
            db.insert("crpt", null, rows.get(i));
        }
        db.close();
    }

    /**
     * Hosts by rank: those not blocked, and those whose block is older than BLOCK_MINUTES.
     */
    private synchronized ArrayList<String> getHosts() {
        // time2 and unblock share the layout of timeBefore, so text comparison follows time order:
        // a host blocked at 12:00:00 is skipped at 12:10:00 (unblock 11:55:00) and comes back at
        // 12:16:00 (unblock 12:01:00). Healthy rows carry an empty time2 but pass through blk = 0.
        String unblock = timeBefore(BLOCK_MINUTES);
        ArrayList<String> hosts = new ArrayList<>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select url from crpt where blk = 0 or time2 < ? order by rang", new String[]{unblock});
        if (c.moveToFirst()) {
            do {
                hosts.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return hosts;
    }

    /**
     * Device local time minus the given minutes in a fixed zero-padded layout; Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    private static String timeBefore(long minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)));
    }

    /**
     * Sets blk and the block time on every row with this url; blk is not reset here, and the host
     * returns through the time2 test in getHosts or at the next loadHosts.
     */
    private synchronized void blockHost(String host) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("blk", 1);
        cv.put("time2", timeBefore(0));
        db.update("crpt", cv, "url = ?", new String[]{host});
        db.close();
    }
}
