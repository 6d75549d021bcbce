/*
 * Turns app-local broadcasts of ACTION_UPDATE_HANDOFF into calls on registered
 * StatusChangedListener objects. register() and unregister() attach this receiver to the
 * LocalBroadcastManager that the constructor takes from Mirror.getInstance(), so only broadcasts
 * sent through that manager arrive. onReceive() reads two int extras and calls statusOn() on every
 * listener when either extra is 1.
 */
package com.xiaomi.mirror.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HandoffReceiver extends BroadcastReceiver {

    public static final String TAG = "HandoffReceiver";

    public static final String ACTION_UPDATE_HANDOFF = "com.xiaomi.mirror.action.UPDATE_HANDOFF";
    public static final String EXTRA_HANDOFF_PC = "hand_off_pc";

    public static final String EXTRA_HANDOFF = "hand_off";

    public final LocalBroadcastManager mLocalBroadcastManager;
    public final Set<StatusChangedListener> mListeners;

    public interface StatusChangedListener {
        void statusOn(boolean handOffPCOn);
        void statusOff(boolean handOffOff);
    }

    private void notifyStatusOff(boolean status){
        for(StatusChangedListener listener : mListeners){
            listener.statusOff(status);
        }
    }

    private void notifyStatusOn(boolean status){
        for(StatusChangedListener listener : mListeners){
            listener.statusOn(status);
        }
    }

    public HandoffReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(Mirror.getInstance());
        // The set is backed by a ConcurrentHashMap. Adding a listener twice keeps one copy, and
        // adding or removing a listener while a notify loop runs does not throw
        // ConcurrentModificationException.
        mListeners = Collections.newSetFromMap(new ConcurrentHashMap<StatusChangedListener, Boolean>(2, 0.9f, 1));
    }

    public void addListener(StatusChangedListener listener){
        mListeners.add(listener);
    }

    public void removeListener(StatusChangedListener listener){
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        if (TextUtils.equals(intent.getAction(), ACTION_UPDATE_HANDOFF)) {
            // A missing extra reads as 0, which matches neither branch below.
            int handOff = intent.getIntExtra(EXTRA_HANDOFF, 0);
            int handOffPc = intent.getIntExtra(EXTRA_HANDOFF_PC, 0);
            Logs.d(TAG, "receive handOff:" + handOff + ",pc:" + handOffPc);
            // hand_off wins over hand_off_pc. With both at 1, listeners get only statusOn(false);
            // with only hand_off_pc at 1, they get statusOn(true); with neither at 1, nothing is
            // called.
            if (handOff == 1) {
                notifyStatusOn(false);
            } else if(handOffPc == 1) {// handOff to PC
                notifyStatusOn(true);
            }
        }
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_HANDOFF);
        mLocalBroadcastManager.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mLocalBroadcastManager.unregisterReceiver(this);
    }
}
