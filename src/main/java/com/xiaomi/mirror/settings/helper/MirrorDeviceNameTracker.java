/*
 * Passes device name changes within the app through LocalBroadcastManager.
 * sendDeviceNameChangeBroadcast posts the name under a fixed action, and a subclass registered
 * with startTracking receives it in onDeviceNameChanged. These broadcasts stay inside the process
 * and do not reach other apps. startTracking and stopTracking should be called in pairs; the flag
 * makes a stop without a start do nothing.
 */
package com.xiaomi.mirror.settings.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.Logs;

public abstract class MirrorDeviceNameTracker extends BroadcastReceiver {
    public static final String TAG = "MirrorDeviceNameTracker";

    /**
     * True between startTracking and stopTracking. It guards unregisterReceiver.
     */
    public boolean mIsTracking = false;
    public static final String ACTION_MIRROR_DEVICE_NAME_CHANGED =
            "miui.intent.action.MIRROR_DEVICE_NAME_CHANGED";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    public static void sendDeviceNameChangeBroadcast(Context context, String name) {
        Intent intent = new Intent(ACTION_MIRROR_DEVICE_NAME_CHANGED);
        intent.putExtra(EXTRA_DEVICE_NAME, name);
        // LocalBroadcastManager delivers this later on the main thread, not during this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logs.d(TAG, "onReceive: action = " + action);

        // Actions other than the name change are logged and ignored.
        if (ACTION_MIRROR_DEVICE_NAME_CHANGED.equals(action)) {
            // Null when the sender put no device_name extra; that null is still passed on.
            String deviceName
                    = intent.getStringExtra(EXTRA_DEVICE_NAME);
            Logs.d(TAG, "deviceName = " + deviceName);
            onDeviceNameChanged(deviceName);
        }
    }

    /**
     * Start tracking receiving miui.intent.action.MIRROR_DEVICE_NAME_CHANGED
     * broadcast
     */
    public void startTracking(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MIRROR_DEVICE_NAME_CHANGED);
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(this, intentFilter);
        mIsTracking = true;
    }

    /**
     * Stop tracking receiving miui.intent.action.MIRROR_DEVICE_NAME_CHANGED
     * broadcast
     */
    public void stopTracking(Context context) {
        if (mIsTracking) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
        // Cleared in every case, so a later stop does nothing until the next start.
        mIsTracking = false;
    }

    public abstract void onDeviceNameChanged(String name);
}
