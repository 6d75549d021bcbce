/*
 * Passes device-name changes within the app. sendDeviceNameChanged puts the name into a local
 * broadcast, and each subclass instance registered through register gets it in
 * onDeviceNameChanged. LocalBroadcastManager delivers only to receivers in this process.
 */
package app.mirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.MirrorLogger;

public abstract class DeviceNameTracker extends BroadcastReceiver {
    /**
     * Lets unregister skip a receiver that was never registered.
     */
    public boolean registered = false;

    public static void sendDeviceNameChanged(Context ctx, String deviceName) {
        Intent intent = new Intent("miui.intent.action.MIRROR_DEVICE_NAME_CHANGED");
        intent.putExtra("device_name", deviceName);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public abstract void onDeviceNameChanged(String deviceName);

    public void register(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("miui.intent.action.MIRROR_DEVICE_NAME_CHANGED");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, filter);
        registered = true;
    }

    public void unregister(Context ctx) {
        if (registered) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
        }
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MirrorLogger.debug3("MirrorDeviceNameTracker", "onReceive: action = " + action);
        if ("miui.intent.action.MIRROR_DEVICE_NAME_CHANGED".equals(action)) {
            // Reads null when the sender left out the extra, and that null is passed on as it is.
            String deviceName= intent.getStringExtra("device_name");
            MirrorLogger.debug3("MirrorDeviceNameTracker", "deviceName = " + deviceName);
            onDeviceNameChanged(deviceName);
        }
    }

}
