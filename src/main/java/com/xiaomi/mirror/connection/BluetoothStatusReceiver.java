/*
 * Turns Bluetooth adapter state broadcasts into callbacks on registered StateListener objects.
 * onReceive only posts the intent to the app's main handler; there handleBluetoothIntent reads the
 * new state and calls the notify methods, so every listener runs on the main thread. register and
 * unregister attach and detach the receiver on a Context for the adapter state-change action.
 */
package com.xiaomi.mirror.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.xiaomi.mirror.AppPackageListener;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothStatusReceiver extends BroadcastReceiver {
    /**
     * A concurrent set backed by ConcurrentHashMap, so listeners can be added or removed from any
     * thread while a notify loop is iterating, without ConcurrentModificationException.
     */
    public final Set<StateListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap(1, 0.9f, 1));

    public interface StateListener {
        void onOn();

        void onOff();

        default void onTurningOff() {
        }
    }

    public void addListener(StateListener stateListener) {
        this.listeners.add(stateListener);
    }

    public void removeListener(StateListener stateListener) {
        this.listeners.remove(stateListener);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        MirrorLogger.debug3("BluetoothStatusReceiver", "onReceive start");
        // Handling is deferred, so onReceive returns before any listener runs; the Runnable
        // captures the intent.
        Mirror.getApp().getMainHandler().post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                BluetoothStatusReceiver.this.handleBluetoothIntent(intent);
            }
        });
        MirrorLogger.debug3("BluetoothStatusReceiver", "onReceive end");
    }

    public final void handleBluetoothIntent(Intent intent) {
        if (TextUtils.equals(intent.getAction(), "android.bluetooth.adapter.action.STATE_CHANGED")) {
            // A missing extra reads as 0, which matches neither STATE_OFF nor STATE_ON and is only
            // logged, the same as the turning-on and turning-off states.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
            MirrorLogger.debug3("BluetoothStatusReceiver", "handleBluetoothReceive state:" + state);
            if (state != BluetoothAdapter.STATE_OFF) {
                if (state != BluetoothAdapter.STATE_ON) {
                    MirrorLogger.info3("BluetoothStatusReceiver", "other state = " + state);
                    return;
                }
                notifyOn();
                return;
            }
            // onTurningOff reaches every listener before the check below, so it is sent even when
            // onOff is held back. For example, restricted true with isPackageVersionAtLeast
            // returning true gives onTurningOff alone.
            notifyTurningOff();
            boolean restricted = intent.getBooleanExtra("android.xiaomi.bluetooth.BLUETOOTH_RESTRICT_STATE", false);
            boolean idmSupported = AppPackageListener.isPackageVersionAtLeast("com.xiaomi.mi_connect_service", 200L);
            MirrorLogger.debug3("BluetoothStatusReceiver", "state off, rom:" + restricted + ",idm:" + idmSupported);
            // Only report "off" when the ROM restriction and the IDM service don't take over
            if (!restricted || !idmSupported) {
                notifyOff();
            }
        }
    }

    /**
     * Each notify method skips null entries and walks the set in its iteration order, which a
     * hash-backed set does not fix.
     */
    public final void notifyTurningOff() {
        Iterator<StateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            StateListener listener = it.next();
            if (listener != null) {
                listener.onTurningOff();
            }
        }
    }

    public final void notifyOff() {
        Iterator<StateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            StateListener listener = it.next();
            if (listener != null) {
                listener.onOff();
            }
        }
    }

    public final void notifyOn() {
        Iterator<StateListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            StateListener listener = it.next();
            if (listener != null) {
                listener.onOn();
            }
        }
    }

    /**
     * Listens only for the adapter state-change action. Call unregister on a Context where this
     * receiver is registered, because Android throws IllegalArgumentException for a receiver that
     * isn't registered.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }
}
