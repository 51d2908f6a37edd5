/*
 * A thread that accepts TCP connections on Constants.KASSA_PORT and wraps each one in a
 * KlientManager. It keeps up to ten of them, with at most one per remote IP. Managers report back
 * through the delegate callbacks: a disconnect removes the manager from the list, and received
 * messages go to the listener together with the sender. close() shuts every manager and then the
 * listening socket, which ends the accept loop.
 */
package ru.norvilio.norvilio.light;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketServer extends Thread implements KlientManager.UserManagerDelegate {
    private boolean running = false;
    private ServerSocket serverSocket;
    /**
     * The list is replaced as a whole on each accept, so a loop over the earlier list sees the old
     * contents. userDisconnected removes entries in place.
     */
    private ArrayList<KlientManager> connectedKlient;

    private OnMessageReceived messageListener = null;

    public interface OnMessageReceived{
        void messageReceived(String message, SocketKlient klient);
    }

    public SocketServer(OnMessageReceived listener){
        messageListener = listener;
        connectedKlient = new ArrayList<KlientManager>();
    }

    private void runServer(){
        running = true;
        Socket socket;
        try {
            serverSocket = new ServerSocket(Constants.KASSA_PORT);
            while (running){
                socket = serverSocket.accept();
                // The remote address string has a leading slash and a trailing :port. Stripping
                // the slash and splitting on ':' leaves the host in ip_port[0].
                String ip = socket.getRemoteSocketAddress().toString();
                ip = ip.replace("/", "");
                String[] ip_port = ip.split(":");
                KlientManager klient = new KlientManager(socket, this);
                klient.getSocketKlient().setIp(ip_port[0]);
                // a reconnecting client replaces its previous entry with the same ip
                ArrayList<KlientManager> temporary_kl_list = new ArrayList<>();
                for (KlientManager mn: connectedKlient){
                    if (!mn.getSocketKlient().getIp().equals(ip_port[0])){
                        temporary_kl_list.add(mn);
                    }
                }
                // The limit is checked after any same-IP entry has been dropped, so a reconnect
                // from a listed IP is accepted even when there are ten entries. A new manager that
                // doesn't fit is closed and never added to the list.
                if (temporary_kl_list.size() < 10) {
                    temporary_kl_list.add(klient);
                    connectedKlient = temporary_kl_list;
                } else {
                    klient.close();
                }
                klient.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the server socket makes the blocked accept() throw, which ends runServer through its
     * catch.
     */
    public void close(){
        if (connectedKlient != null){
            for (KlientManager klientManager: connectedKlient) {
                klientManager.close();
            }
        }
        running = false;
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    /**
     * Every manager whose socket port matches gets the message; if none matches, nothing is sent.
     */
    public void sendMessageTo(int portSocket, String message){
        if (connectedKlient != null) {
            for (KlientManager mn : connectedKlient) {
                if (mn.getSocketKlient().getPortSocket() == portSocket) {
                    mn.sendMessage(message);
                }
            }
        }
    }

    public void sendMessageToName(String name, String message){
        if (connectedKlient != null) {
            for (KlientManager mn : connectedKlient) {
                if (mn.getSocketKlient().getName() != null && mn.getSocketKlient().getName().equals(name)){
                    mn.sendMessage(message);
                }
            }
        }
    }

    public void sendToAll(String message){
        if (connectedKlient != null) {
            for (KlientManager mn : connectedKlient) {
                mn.sendMessage(message);
            }
        }
    }

    @Override
    public void run(){
        // Thread.run does nothing here, because no Runnable was given to the Thread constructor.
        super.run();
        runServer();
    }

    @Override
    public void userDisconnected(KlientManager manager, String reason) {
        connectedKlient.remove(manager);
    }

    @Override
    public void userConnected(SocketKlient user) {

    }

    @Override
    public void messageReceived(SocketKlient sender, String message) {
        messageListener.messageReceived(message, sender);
    }
}
