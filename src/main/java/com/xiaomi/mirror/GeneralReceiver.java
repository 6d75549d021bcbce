/*
 * Logs each broadcast's action, or a placeholder when the intent is null, then initializes the
 * Mirror app and the IDM notify service manager, in that order.
 */
package com.xiaomi.mirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import idm.IdmNotifyServiceManager;

public class GeneralReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Mirror:GeneralReceiver", "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
        Mirror.getApp().init();
        IdmNotifyServiceManager.getInstance().init();
    }
}
