/*
 * Drives one GATT connection step by step. connect registers the disconnect receiver and starts
 * connectGatt. The callbacks then go through service discovery, choosing a characteristic and
 * writing the config descriptor, until onConnected sets connected. Every failure goes through
 * onError, which reads the listener and the connected flag before disconnect clears them so it can
 * pick the right error callback. disconnect is the one teardown path and may be called more than
 * once.
 */
package ru.norvilio.norvilio.light;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE (GATT) to a scale or scanner. After connecting it discovers the
 * services, takes the first characteristic that can both notify and be written, and switches its
 * notifications on; then the link is up (onSerialConnect). Each notification is one onSerialRead,
 * write sends bytes to that characteristic. Errors before the link is up are onSerialConnectError,
 * after it onSerialIoError. The broadcast INTENT_ACTION_DISCONNECT (the Disconnect action of the
 * SerialService notification) ends the link.
 */
class SerialSocket extends BluetoothGattCallback {
    /**
     * The standard descriptor through which a client turns a characteristic's notifications on at
     * the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Set only by onConnected and cleared by disconnect; while it is false, write refuses to send
     * and onError reports a connect error.
     */
    private boolean connected = false;

    /**
     * The receiver takes the listener before disconnect nulls it, so the Disconnect action from
     * the notification still reaches the listener as an I/O error.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SerialListener l = listener;
            disconnect();
            if (l != null) {
                l.onSerialIoError(new IOException("background disconnect"));
            }
        }
    };

    SerialSocket() {
    }

    void connect(Context context, SerialListener listener, BluetoothDevice device) throws IOException {
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(Constants.INTENT_ACTION_DISCONNECT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must state whether it is exported. It is not, so
            // only this app's broadcasts arrive, which matches the package set on SerialService's
            // disconnect intent.
            context.registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(disconnectReceiver, filter);
        }
        // autoConnect is false, so this is a direct attempt to reach the device now; the result
        // comes back in onConnectionStateChange.
        gatt = device.connectGatt(context, false, this);
        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }
    }

    void disconnect() {
        // The listener is cleared first, so no callback that runs during teardown reaches it.
        listener = null;
        connected = false;
        characteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            // disconnect ends the link and close releases the GATT client; gatt is then nulled so
            // a second call skips both.
            gatt.close();
            gatt = null;
        }
        if (context != null) {
            try {
                context.unregisterReceiver(disconnectReceiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
            context = null;
        }
    }

    void write(byte[] data) throws IOException {
        if (!connected || characteristic == null) {
            throw new IOException("not connected");
        }
        // A true result means the write was started, and its completion is not awaited here.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            throw new IOException("write failed");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                onError(new IOException("discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            onError(new IOException("gatt status " + status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Takes the first match in service order, then in characteristic order; the inner break
        // leaves only the current service, so the outer check is needed to stop the scan.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                int props = c.getProperties();
                boolean notify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                boolean write = (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
                if (notify && write) {
                    characteristic = c;
                    break;
                }
            }
            if (characteristic != null) {
                break;
            }
        }
        if (characteristic == null) {
            onError(new IOException("no serial characteristic"));
            return;
        }
        // Notifications have to be switched on both in the local stack and, through the config
        // descriptor, on the device. Without that descriptor only the local switch is possible, so
        // the link counts as up at once; otherwise onDescriptorWrite decides the result.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            onConnected();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            onError(new IOException("notifications not enabled"));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onConnected();
        } else {
            onError(new IOException("notifications not enabled, status " + status));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        SerialListener l = listener;
        if (l != null) {
            // The value is cloned so that the listener keeps its own array even after the
            // characteristic's value changes with later notifications.
            l.onSerialRead(characteristic.getValue().clone());
        }
    }

    private void onConnected() {
        connected = true;
        SerialListener l = listener;
        if (l != null) {
            l.onSerialConnect();
        }
    }

    private void onError(Exception e) {
        SerialListener l = listener;
        // Both are read before disconnect clears them; reading them afterwards would always give a
        // null listener and false.
        boolean wasConnected = connected;
        disconnect();
        if (l != null) {
            if (wasConnected) {
                l.onSerialIoError(e);
            } else {
                l.onSerialConnectError(e);
            }
        }
    }
}
