/*
 * Serves one accepted socket. The constructor wraps its streams, and run() reads lines until end
 * of stream, a closing line or an error; it then closes the socket and reports the reason. The
 * same SocketKlient goes with every delegate call, so once a login line sets its name, that name
 * identifies the sender of later messages. Calling close() from another thread makes the blocked
 * readLine throw, which ends run() through the error path.
 */
package ru.norvilio.norvilio.light;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One client connection of the kassa server, read line by line in its own thread. A line
 * LOGIN_NAME + name names the client, a line CLOSED_CONNECTION ends the connection, every other
 * line goes to the delegate as a message of this client. When the connection ends, for either
 * side, the delegate is told userDisconnected.
 */
public class KlientManager extends Thread {

    public interface UserManagerDelegate {
        void userDisconnected(KlientManager manager, String reason);

        void userConnected(SocketKlient user);

        void messageReceived(SocketKlient sender, String message);
    }

    private final Socket socket;
    private final UserManagerDelegate delegate;
    private final SocketKlient socketKlient;
    private PrintWriter bufferOut;
    private BufferedReader bufferIn;

    public KlientManager(Socket socket, UserManagerDelegate delegate) {
        this.socket = socket;
        this.delegate = delegate;
        // The name stays null until a login line arrives. The port is the remote port of the
        // socket.
        socketKlient = new SocketKlient(null, socket.getPort());
        try {
            // Auto-flush is on, so each println reaches the client at once.
            bufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            bufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public SocketKlient getSocketKlient() {
        return socketKlient;
    }

    @Override
    public void run() {
        String reason = Constants.CLOSED_CONNECTION;
        try {
            String line;
            while ((line = bufferIn.readLine()) != null) {
                if (line.startsWith(Constants.LOGIN_NAME)) {
                    // Example: LOGIN_NAME followed by kassa2 sets the name to kassa2. A later
                    // login line renames the client and reports it connected again.
                    socketKlient.setName(line.substring(Constants.LOGIN_NAME.length()));
                    delegate.userConnected(socketKlient);
                } else if (line.equals(Constants.CLOSED_CONNECTION)) {
                    break;
                } else {
                    delegate.messageReceived(socketKlient, line);
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null. If the streams could not be
            // opened, bufferIn is null and the first read ends here as well.
            reason = String.valueOf(e.getMessage());
        }
        close();
        delegate.userDisconnected(this, reason);
    }

    /** Sends one line to the client (not from the UI thread: it writes to the socket). */
    public void sendMessage(String message) {
        // bufferOut stays null when the constructor failed to open the streams, and messages are
        // then dropped silently.
        if (bufferOut != null) {
            bufferOut.println(message);
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
