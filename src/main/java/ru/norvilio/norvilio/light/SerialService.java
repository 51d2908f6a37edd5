/*
 * Relays Bluetooth serial events from SerialSocket to whichever SerialListener was last passed to
 * connect, and keeps the service in the foreground while that link is in use. connect stores the
 * listener and, when a base context exists, creates the channel and the ongoing notification.
 * disconnect, onDestroy and both error callbacks drop the foreground state. The listener field is
 * the only routing state, so after disconnect every event is dropped.
 */
package ru.norvilio.norvilio.light;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Holds the BLE serial link of a scale or scanner for MainActivity: SerialSocket reports to this
 * service and the service passes each event on to its listener. When it runs as a bound service,
 * connect also puts it in the foreground with a notification that opens MainActivity and has a
 * Disconnect action (broadcast INTENT_ACTION_DISCONNECT, which SerialSocket answers). MainActivity
 * may also make it with new, as a plain object; then it has no context and shows no notification.
 */
public class SerialService extends Service implements SerialListener {

    /**
     * Returned from onBind so that a bound client can call getService and reach this instance
     * directly.
     */
    class SerialBinder extends Binder {
        SerialService getService() {
            return SerialService.this;
        }
    }

    private final IBinder binder = new SerialBinder();
    private SerialListener listener;
    /**
     * Tracks whether startForeground was called, so stopForeground runs at most once for each
     * notification shown.
     */
    private boolean foreground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clears the listener and the notification before the service goes away, so later socket
        // events are dropped.
        disconnect();
        super.onDestroy();
    }

    /** Events of the link go to listener from now on; notificationMsg is the notification text. */
    public void connect(SerialListener listener, String notificationMsg) {
        this.listener = listener;
        // getBaseContext is null when the object was made with new and never attached by the
        // system, and then no notification can be built.
        if (getBaseContext() != null) {
            createNotification(notificationMsg);
        }
    }

    public void disconnect() {
        listener = null;
        cancelNotification();
    }

    private void createNotification(String notificationMsg) {
        // Notification channels exist only from Android O on; creating a channel that already
        // exists with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    "Background service", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE exists from API 23 (M) on, and older versions get no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent disconnectIntent = new Intent(Constants.INTENT_ACTION_DISCONNECT).setPackage(getPackageName());
        // Names MainActivity by class as a launcher intent, so tapping the notification brings the
        // app back to the front.
        Intent restartIntent = new Intent()
                .setClassName(this, Constants.INTENT_CLASS_MAIN_ACTIVITY)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // Both PendingIntents use request code 1 with intents that never change, so repeated
        // connects refer to the same broadcast and activity targets.
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(this, 1, disconnectIntent, flags);
        PendingIntent restartPendingIntent = PendingIntent.getActivity(this, 1, restartIntent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("Bluetooth")
                .setContentText(notificationMsg)
                .setContentIntent(restartPendingIntent)
                .setOngoing(true)
                .addAction(0, "Disconnect", disconnectPendingIntent);
        startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, builder.build());
        foreground = true;
    }

    private void cancelNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /*
     * SerialListener: events of SerialSocket, passed on to the listener. An error ends the link,
     * and with it the notification.
     */
    @Override
    public void onSerialConnect() {
        // The listener is read once into a local, so a disconnect on another thread between the
        // null check and the call cannot leave a null to call on.
        SerialListener l = listener;
        if (l != null) {
            l.onSerialConnect();
        }
    }

    @Override
    public void onSerialConnectError(Exception exception) {
        // The notification is dropped before the listener hears of the error, but the listener
        // stays set until disconnect is called.
        cancelNotification();
        SerialListener l = listener;
        if (l != null) {
            l.onSerialConnectError(exception);
        }
    }

    @Override
    public void onSerialRead(byte[] bytes) {
        SerialListener l = listener;
        if (l != null) {
            l.onSerialRead(bytes);
        }
    }

    @Override
    public void onSerialIoError(Exception exception) {
        cancelNotification();
        SerialListener l = listener;
        if (l != null) {
            l.onSerialIoError(exception);
        }
    }
}
