package ru.norvilio.norvilio.light;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 12 on the local network: the kitchen app (9202) and the monitors (9203) played by listeners
 * on 127.0.0.1, and the kassa server that a monitor reports to.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * JUnit applies this rule around every test in the class.
     */
    @Rule
    public final ExternalResource kassaPort = Pos.ownKassaPort();

    @Test
    public void anOrderForCookingGoesToTheKitchenAppAndMonitorsAndTheCookMonitorReportsItReady() throws Exception {
        // The kitchen app answers only an order line, with PING; the monitors acknowledge every
        // line with its queue key; the printers answer nothing.
        try (Peer cook = new Peer(Constants.COOK_PORT, line -> line.startsWith(Constants.COOK_ORDER) ? Constants.PING : null);
             Peer monitors = new Peer(Constants.MON_PORT, NetworkTest::echoKey);
             Peer printers = new Peer(0, line -> null);
             Pos pos = startWithLanPeers(printers)) {
            // The till holds 1000 when the shift is opened.
            pos.openShiftWith("1000");
            String order = orderSoup(pos);
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));

            // Two lines reach the kitchen app, the login and the order, and both monitor queues
            // empty once the acknowledgements arrive.
            pos.waitFor(() -> cook.lines.size() == 2 && pos.activity.toMonCook.isEmpty() && pos.activity.toMonOrder.isEmpty());
            assertEquals(Constants.LOGIN_NAME + "5", cook.lines.get(0));
            // After the COOK_ORDER prefix the line is the order as JSON: its number, state 3 and
            // products.
            JSONObject sent = new JSONObject(cook.lines.get(1).substring(Constants.COOK_ORDER.length()));
            assertEquals(order, sent.getString("order"));
            assertEquals(3, sent.getInt("state"));
            assertEquals("Суп дня", sent.getJSONArray("products").getJSONObject(0).getString("name"));
            // For an order numbered "X-12" the order monitor gets MON_ORDER + "12,15,1": the part
            // after the dash, then 15 (the soup's cooking minutes, per orderSoup) and 1.
            assertTrue(monitors.lines.contains(Constants.MON_ORDER + order.split("-")[1] + ",15,1"));

            // The test plays a cook monitor connecting to the till, logs in, and reports the order
            // at state 4.
            try (Socket monitor = new Socket("127.0.0.1", Constants.KASSA_PORT);
                 PrintWriter out = new PrintWriter(new OutputStreamWriter(monitor.getOutputStream(), UTF_8), true)) {
                out.println(Constants.LOGIN_NAME + "cook monitor");
                out.println(Constants.MON_COOK + order + ",4");
                // Polled inside the try so the socket stays open until the till has read the
                // report.
                pos.waitFor(() -> new Order().getFromBase(order, pos.activity).getState() == 4);
            }
        }
    }

    /**
     * The cook monitor gets no acknowledgement at first and the kitchen app never pings, so both
     * have to get their messages again: by resending and on a new connection.
     */
    @Test
    public void peersThatMissMessagesGetThemAgainOrOnANewConnection() throws Exception {
        try (Peer cook = new Peer(Constants.COOK_PORT, line -> null);
             Peer monitors = new Peer(Constants.MON_PORT, line -> line.startsWith(Constants.MON_ORDER) ? echoKey(line) : null);
             Peer printers = new Peer(0, line -> null);
             Pos pos = startWithLanPeers(printers)) {
            pos.openShiftWith("1000");
            String first = orderSoup(pos);
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btPayment));

            // the cook monitor gets the order again until it echoes the key, then no more
            pos.waitFor(() -> monitors.lines(Constants.MON_COOK).size() >= 2);
            // From now on MON_COOK lines are acknowledged; reply is volatile, so the serving
            // threads see the new function.
            monitors.reply = NetworkTest::echoKey;
            pos.waitFor(() -> pos.activity.toMonCook.isEmpty());
            int sent = monitors.lines(Constants.MON_COOK).size();
            // Fifteen idle rounds without a new MON_COOK line show the resending stopped after the
            // acknowledgement.
            for (int i = 0; i < 15; i++) pos.idle();
            assertEquals(sent, monitors.lines(Constants.MON_COOK).size());

            // the buyer display restarts: the next basket still reaches it
            pos.activity.openFragmentKatalog();
            pos.idle();
            // Closing every socket as a restarted display would; the till has to connect again to
            // deliver the next basket.
            monitors.dropConnections();
            pos.activity.newCheck();
            String second = pos.activity.order.getOrder();
            pos.activity.onFragmentInteraction("101", "1001", "200 мл");
            // The buyer display's line carries the new order's number as JSON text.
            pos.waitFor(() -> monitors.lines(Constants.MON_BUY).stream().anyMatch(l -> l.contains("\"order\":\"" + second + "\"")));

            // the kitchen app never pinged the first order: the next one goes on a new connection;
            // an order not yet cooking (state 1) is nothing for the order monitor
            pos.activity.openFragmentBasket();
            pos.idle();
            pos.click(pos.fragment("basket").getView().findViewById(R.id.btOperation));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
            // The kitchen app now has a second connection holding the login and the new order.
            pos.waitFor(() -> cook.connections.size() == 2 && cook.connections.get(1).size() == 2);
            List<String> old = cook.connections.get(0), again = cook.connections.get(1);
            // The first connection holds the login, the first order, then the CLOSED_CONNECTION
            // line.
            assertTrue(old.get(1).contains(first) && old.get(2).equals(Constants.CLOSED_CONNECTION));
            assertTrue(again.get(0).equals(Constants.LOGIN_NAME + "5") && again.get(1).contains(second));
            pos.waitFor(() -> pos.activity.toMonCook.isEmpty() && pos.activity.toMonOrder.isEmpty());
            // No empty line reached a monitor.
            assertFalse(monitors.lines.contains(""));
        }
    }

    /** A monitor's answer: the queue key of the message it got. */
    private static String echoKey(String line) {
        // A MON_COOK line holds JSON after its first 7 characters whose "sorder" field is itself
        // JSON, and its key is state + MON_COOK + order number. A MON_ORDER line holds comma
        // fields after its first 8 characters, and its key is the third field then the first, so
        // "12,15,1" gives "112". Any other line gets null (no answer), and bad JSON fails the test
        // with the line.
        try {
            if (line.startsWith(Constants.MON_COOK)) {
                JSONObject order = new JSONObject(new JSONObject(line.substring(7)).getString("sorder"));
                return order.getInt("state") + Constants.MON_COOK + order.getString("order");
            }
            if (line.startsWith(Constants.MON_ORDER)) {
                String[] parts = line.substring(8).split(",");
                return parts[2] + parts[0];
            }
        } catch (JSONException e) {
            throw new AssertionError(line, e);
        }
        return null;
    }

    /**
     * The demo, then the settings of a cafe with the kitchen app and the three monitors on
     * 127.0.0.1 (read at the start, so the program starts again) and the cashier's login. The
     * printers print to printers.
     */
    private static Pos startWithLanPeers(Peer printers) throws Exception {
        // The demo Pos is closed before the new one starts, so the edited settings are read on the
        // next start.
        try (Pos first = Pos.demo()) {
            Context context = first.activity;
            Cafe cafe = new Cafe().getFromBase(context);
            cafe.setCookIp("127.0.0.1");
            cafe.setCtype("1");
            cafe.setUseTable(false);
            cafe.saveToBase(context);
            // Equipment 1 and 2 of group 0 get the port that the printers listener was given for
            // port 0.
            for (int id = 1; id <= 2; id++) {
                Equipment printer = new Equipment().getFromBase(0, id, context);
                printer.setPort(String.valueOf(printers.server.getLocalPort()));
                printer.saveToBase(context);
            }
            for (int tip = 6; tip <= 8; tip++) {
                Equipment monitor = new Equipment();
                monitor.setId(20 + tip);
                monitor.setTip(tip);
                monitor.setModel("монитор");
                monitor.setInterf("0");
                monitor.setAddress("127.0.0.1");
                monitor.setPort("");
                monitor.setId_sklad(2);
                monitor.saveToBase(context);
            }
        }
        // A fresh Pos reads the edited database; the cashier logs in and the test waits for
        // registration.
        Pos pos = new Pos();
        pos.enterPin("Кассир", Pos.PIN);
        pos.waitFor(() -> pos.activity.registered.equals("true"));
        return pos;
    }

    /** "Откройте смену": Да, Открыть, 1000 in the till, Enter. */

    /** A new check with the soup of the day (kitchen, 15 minutes), shown in the basket. */
    private static String orderSoup(Pos pos) {
        // The product goes into a new check, and the basket is opened so that its buttons exist
        // for the caller.
        pos.activity.newCheck();
        pos.activity.onFragmentInteraction("106", "1007", "порция");
        pos.activity.openFragmentBasket();
        pos.idle();
        return pos.activity.order.getOrder();
    }

    /** A program on the local network played by the test: keeps each line it gets and answers it with reply (null: no answer). */
    private static class Peer implements AutoCloseable {
        final ServerSocket server;
        /**
         * Every line from every connection, in arrival order; the copy-on-write lists let serving
         * threads add while the test thread reads.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        /**
         * One list of lines per accepted connection, in the order accepted.
         */
        final List<List<String>> connections = new CopyOnWriteArrayList<>();
        final List<Socket> sockets = new CopyOnWriteArrayList<>();
        volatile Function<String, String> reply;

        Peer(int port, Function<String, String> reply) throws IOException {
            this.reply = reply;
            server = new ServerSocket();
            // Lets the fixed kitchen and monitor ports be bound again right after an earlier test
            // closed them.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            // The accept loop ends when close makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        List<String> connection = new CopyOnWriteArrayList<>();
                        sockets.add(socket);
                        connections.add(connection);
                        // Each connection is read on its own thread, so a slow peer cannot hold up
                        // the others.
                        new Thread(() -> serve(socket, connection)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
        }

        private void serve(Socket socket, List<String> connection) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
                // Reads until the till closes the connection or dropConnections closes the socket.
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    connection.add(line);
                    // reply is read for every line, so swapping it affects the next line onward.
                    String answer = reply.apply(line);
                    if (answer != null) out.println(answer);
                }
            } catch (IOException closed) {
            }
        }

        /**
         * The lines received so far that start with prefix, in arrival order.
         */
        List<String> lines(String prefix) {
            return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
        }

        /** As a restart of the program does: every connection closed. */
        void dropConnections() throws IOException {
            // The listener keeps accepting, so the till can reconnect after this.
            for (Socket socket : sockets) socket.close();
        }

        @Override
        public void close() throws IOException {
            // The listener is closed first so that no new connection arrives while the old ones
            // are dropped.
            server.close();
            dropConnections();
        }
    }
}
