/*
 * Receives miui.intent.action.MIRROR_STATE_CHANGED broadcasts through the context given at
 * construction and passes the connect_state extra to onStatusChanged. It registers with
 * Context.registerReceiver rather than a local broadcast manager. The same stored context is used
 * to register and to unregister. stopTracking unregisters only after a start.
 */
package com.xiaomi.mirror.settings.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.Logs;

public abstract class MirrorStatusTracker extends BroadcastReceiver {
    public static final String TAG = "MirrorStatusTracker";
    public boolean mIsTracking = false;
    /**
     * Context used for both registerReceiver and unregisterReceiver, which must match.
     */
    public Context mContext;

    public MirrorStatusTracker(Context context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logs.d(TAG, "onReceive: action = " + action);

        if ("miui.intent.action.MIRROR_STATE_CHANGED".equals(action)) {
            boolean connected
                    = intent.getBooleanExtra("connect_state", false);
            Logs.d(TAG, "isConnect = " + connected);
            onStatusChanged(connected);
        }
    }

    /**
     * Start tracking receiving miui.intent.action.MIRROR_STATE_CHANGED
     * broadcast
     */
    public void startTracking() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("miui.intent.action.MIRROR_STATE_CHANGED");
        mContext.registerReceiver(this, intentFilter);
        mIsTracking = true;
    }

    /**
     * Stop tracking receiving miui.intent.action.MIRROR_STATE_CHANGED
     * broadcast
     */
    public void stopTracking() {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards it.
        if (mIsTracking) {
            mContext.unregisterReceiver(this);
        }
        mIsTracking = false;
    }

    /**
     * @param isConntected : true if connected, else false
     */
    public abstract void onStatusChanged(boolean isConntected);
}
