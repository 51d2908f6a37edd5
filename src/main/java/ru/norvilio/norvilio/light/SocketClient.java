/*
 * A line-based TCP client. run() resolves the host, connects, builds a writer and a reader on the
 * socket and signals onConnected. It then hands each received line to the listener until the peer
 * closes, an error occurs or the run flag is cleared. run() blocks the calling thread for the
 * whole session, and any exception ends it with no callback. sendMessage and stopClient act on the
 * writer and the flag that run() sets up.
 */
package ru.norvilio.norvilio.light;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
    private String address;
    private Integer port;
    private OnMessageReceived mMessageListener = null;
    private boolean mRun = false;
    /**
     * Connect timeout in milliseconds for Socket.connect. A host that gives no answer within 400
     * ms ends run() without onConnected.
     */
    int TimeOut = 400;

    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;
    private String mServerMessage;
    private Socket socket;

    public SocketClient(String ipAddress, Integer port, OnMessageReceived listener){
        this.address = ipAddress;
        this.port = port;
        mMessageListener = listener;
    }

    /**
     * Returns false before run() has built the writer, after stopClient, or once the writer has
     * recorded an error. Each message goes out as one line.
     */
    public Boolean sendMessage(String message){
        if (mBufferOut != null && !mBufferOut.checkError()){
            mBufferOut.println(message);
            mBufferOut.flush();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The closing marker must be sent before the writer is nulled. Closing the writer also closes
     * the socket, which makes the blocked readLine in run() throw and end the loop.
     */
    public void stopClient(){
        sendMessage(Constants.CLOSED_CONNECTION);
        mRun = false;
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        mMessageListener = null;
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    public void run(){
        try{
            InetAddress serverAddress = InetAddress.getByName(address);
            try{
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(serverAddress, port), TimeOut);
                    mRun = true;
                    mBufferOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    mMessageListener.onConnected();
                    while (mRun) {
                        if (mBufferOut.checkError()){
                            mRun = false;
                        }
                        mServerMessage = mBufferIn.readLine();
                        // null: the peer closed the connection, so the client stops running and
                        // its user connects again instead of writing into the closed one.
                        if (mServerMessage == null) {
                            mRun = false;
                        } else if (mMessageListener != null) {
                            mMessageListener.messageReceived(mServerMessage);
                        }
                    }
                } finally {
                    // the socket is closed whether the loop ends normally or with an error
                    if (socket != null && socket.isConnected()){
                        socket.close();
                    }
                }
            } catch (Exception e){
            }
        } catch (Exception e) {
        }
    }

    /**
     * Socket.isConnected stays true after close, so this shows whether a connection was ever made.
     * isRunning tells whether the read loop is still active.
     */
    public boolean isConnected(){
        if (socket != null && socket.isConnected()){
            return true;
        } else {
            return false;
        }
    }

    public boolean isRunning(){
        return mRun;
    }

    public interface OnMessageReceived {
        void messageReceived(String message);
        void onConnected();
    }
}
