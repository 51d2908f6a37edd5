/*
 * Registers one process-wide receiver for battery change broadcasts and shows a low-charge toast
 * at most once per discharge. The receiver and the warned flag are static, so every caller shares
 * them. Registering on the application context keeps the receiver alive after the calling activity
 * is gone.
 */
package ru.norvilio.norvilio.light;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

/**
 * Watches the battery of the device the cash desk runs on. When the charge falls to LOW_LEVEL
 * percent or below while the device is not charging, a toast warns once; it warns again only after
 * the device has been on charge. Started once per process; later calls do nothing.
 */
class Battery {
    private static final int LOW_LEVEL = 15;
    private static BroadcastReceiver receiver;
    private static boolean warned = false;

    static void startBattery(Context context) {
        // A non-null receiver means registration has already happened in this process.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                if (charging) {
                    warned = false;
                } else if (level >= 0 && scale > 0 && level * 100 / scale <= LOW_LEVEL && !warned) {
                    warned = true;
                    Toast.makeText(c, "Низкий заряд батареи: " + (level * 100 / scale) + "%", Toast.LENGTH_LONG).show();
                }
            }
        };
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
