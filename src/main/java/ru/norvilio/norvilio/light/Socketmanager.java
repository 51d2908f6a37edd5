/*
 * Each threadconnectwrite call copies the target fields, takes a new number and runs connectWrite
 * on a new thread; when it ends, only the newest call may store its result in istate. connectWrite
 * opens the socket type chosen by interf, writes and flushes all bytes, and always closes what it
 * opened. Meanwhile current holds the open socket, so close can break a blocked connect or write
 * from another thread.
 */
package ru.norvilio.norvilio.light;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

/**
 * Print transport: sends the bytes of one print job to one printer of the equipment table. Set
 * mAddr, mPort and interf first, then threadconnectwrite starts a thread that connects, writes and
 * closes: interf "0" is a LAN printer (TCP to mAddr:mPort), interf "2" a Bluetooth printer (RFCOMM
 * SPP to the address mAddr). getIstate tells whether the last write went through; it is false
 * while that write is still running.
 */
public class Socketmanager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // LAN connect timeout, kept below the 0.5 s PrintJob waits before it reads getIstate
    private static final int LAN_TIMEOUT = 400;

    /**
     * Public target fields, read only at the start of threadconnectwrite; changing them later does
     * not affect a write already running.
     */
    public Integer mPort;
    public String mAddr;
    public String interf;

    private final Context context;
    /**
     * These are volatile because the worker thread writes them and the caller's thread reads them.
     */
    private volatile boolean istate = false;
    // numbers the writes, so that a late end of an earlier write does not set istate
    private volatile int writeNumber = 0;
    private volatile Closeable current;

    public Socketmanager(Context context) {
        this.context = context;
    }

    public void threadconnectwrite(byte[] data) {
        // Cleared before the thread starts, so a read right after this call sees false until this
        // write succeeds.
        istate = false;
        // the fields are read now: the print queue sets them again for the next printer
        final String addr = mAddr;
        final Integer port = mPort;
        final String inter = interf;
        final int number = ++writeNumber;
        new Thread(() -> {
            boolean sent = connectWrite(inter, addr, port, data);
            // Example: write 1 is still connecting when write 2 starts and takes number 2. If
            // write 1 later ends with true, 1 is not 2, so istate keeps write 2's result.
            if (number == writeNumber) {
                istate = sent;
            }
        }).start();
    }

    private boolean connectWrite(String inter, String addr, Integer port, byte[] data) {
        Closeable own = null;
        try {
            OutputStream out;
            if ("0".equals(inter)) {
                Socket socket = new Socket();
                own = socket;
                current = socket;
                // The timeout bounds only the connect; the write that follows has no timeout of
                // its own.
                socket.connect(new InetSocketAddress(addr, port), LAN_TIMEOUT);
                out = socket.getOutputStream();
            } else if ("2".equals(inter)) {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                BluetoothSocket socket = adapter.getRemoteDevice(addr).createRfcommSocketToServiceRecord(SPP_UUID);
                own = socket;
                current = socket;
                socket.connect();
                out = socket.getOutputStream();
            } else {
                return false;
            }
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (own != null) {
                // current is cleared only if it still points at this socket, so the socket of a
                // newer write stays reachable by close.
                if (current == own) {
                    current = null;
                }
                try {
                    own.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean getIstate() {
        return istate;
    }

    /** Closes the connection of a write in progress, if any. */
    public void close() {
        // Closing from here makes a blocked connect or write on the worker thread throw, so that
        // write ends with false.
        Closeable c = current;
        current = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
