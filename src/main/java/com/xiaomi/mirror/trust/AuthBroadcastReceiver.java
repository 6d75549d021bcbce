/*
 * Listens for one fingerprint-to-password verification broadcast, but only when
 * DeviceUtils2.isPad() is true. register and unregister must be paired per instance. A matching
 * broadcast sets a static flag and then notifies the optional callback. Because the flag is
 * static, it is shared by every instance.
 */
package com.xiaomi.mirror.trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.DeviceUtils2;

public class AuthBroadcastReceiver extends BroadcastReceiver {

    public interface Callback {
        void onVerified();
    }

    public final Callback callback;

    public AuthBroadcastReceiver(Callback callback) {
        this.callback = callback;
    }

    /**
     * Per-instance guard. Android throws IllegalArgumentException when unregistering a receiver
     * that is not registered, and this guard also stops double registration.
     */
    public boolean registered;
    public static boolean fingerVerified;

    public boolean isFingerVerified() {
        return fingerVerified;
    }

    public void register(Context context) {
        if (DeviceUtils2.isPad()) {
            MirrorLogger.debug3(TAG, "register: isRegister=" + registered);
            if (!registered) {
                registered = true;
                // Only senders holding the named permission can deliver the action. The null
                // handler runs onReceive on the main thread.
                context.registerReceiver(this, new IntentFilter("hyperos.intent.action.finger2passwordVerify"), "com.miui.securitycenter.permission.SYSTEM_PERMISSION_DECLARE", null);
            }
        }
    }

    public void unregister(Context context) {
        if (DeviceUtils2.isPad()) {
            MirrorLogger.debug3(TAG, "unregister: isRegister=" + registered);
            if (registered) {
                registered = false;
                // Resets the shared flag for every instance, not just this one.
                fingerVerified = false;
                context.unregisterReceiver(this);
            }
        }
    }

    private static final String TAG = "AuthBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MirrorLogger.debug3(TAG, "onReceive: action = " + action);
        // Any other action is logged and ignored.
        if ("hyperos.intent.action.finger2passwordVerify".equals(action)) {
            fingerVerified = true;
            // The flag is set even when there is no callback to notify.
            if (callback != null) {
                callback.onVerified();
            }
        }
    }

}
