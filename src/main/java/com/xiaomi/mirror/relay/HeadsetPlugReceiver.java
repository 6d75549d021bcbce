/*
 * Tracks headphone connections and reports them to a HeadsetStateListener. Wired plug broadcasts
 * are reported at once with isBluetooth false. Bluetooth headset and A2DP connection changes are
 * stored in headsetState and reported through checkStateTask after a one-second delay with
 * isBluetooth true. register and unregister are meant to be called in pairs on the same context.
 */
package com.xiaomi.mirror.relay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";
    /**
     * Reads headsetState when it runs, not when it was posted, so it reports the last state
     * received.
     */
    public final Runnable checkStateTask;
    public final HeadsetPlugReceiver.HeadsetStateListener listener;
    /**
     * Last Bluetooth profile state taken from a broadcast. onReceive writes it and checkStateTask
     * reads it.
     */
    public int headsetState = 0;

    public HeadsetPlugReceiver(HeadsetPlugReceiver.HeadsetStateListener listener) {
        this.listener = listener;
        checkStateTask = () -> {
            if (this.listener != null) {
                // Only these two final states are reported; intermediate states such as connecting
                // or disconnecting produce no callback.
                if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
                    this.listener.onHeadsetStateChanged(true, true);
                }else if(headsetState == BluetoothHeadset.STATE_DISCONNECTED){
                    this.listener.onHeadsetStateChanged(false, true);
                }
            }
        };
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        // unregisterReceiver throws IllegalArgumentException if this receiver is not registered on
        // that context.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            MirrorLogger.debug3(TAG, "intent is null");
        } else {
            String action = intent.getAction();
            MirrorLogger.debug3(TAG, "onReceive: " + intent.toUri(0));
            if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) || BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    MirrorLogger.info3(TAG, "adapter == null");
                    return;
                }
                // A missing EXTRA_STATE defaults to 0, which equals
                // BluetoothProfile.STATE_DISCONNECTED, so it is reported as a disconnect.
                headsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                MirrorLogger.debug3(TAG, "HeadsetPlugReceiver ACTION_CONNECTION_STATE_CHANGED state " + headsetState);
                // Removing the task before reposting it debounces bursts. For example, connecting
                // then connected within one second gives a single onHeadsetStateChanged(true,
                // true), one second after the last broadcast.
                Mirror.getApp().getMainHandler().removeCallbacks(checkStateTask);
                Mirror.getApp().getMainHandler().postDelayed(checkStateTask, 1000);
            } else if ("android.intent.action.HEADSET_PLUG".equals(action) && intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 0);
                MirrorLogger.debug3(TAG, "HeadsetPlugReceiver ACTION_HEADSET_PLUG state " + state);
                // A wired state of 0 is reported as disconnected and 1 as connected; any other
                // value is ignored.
                if (state == 0) {
                    listener.onHeadsetStateChanged(false, false);
                } else if (state == 1){
                    listener.onHeadsetStateChanged(true, false);
                }
            }
        }
    }

    public interface HeadsetStateListener {
        void onHeadsetStateChanged(boolean connected, boolean isBluetooth);
    }
}
