/*
 * Handles any broadcast delivered to this receiver by releasing the relayed call back to the
 * phone, then cancelling the call network warning notification.
 */
package com.xiaomi.mirror.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.relay.CallRelayService;
import app.mirror.util.NotificationUtils;

public class CallNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CallRelayService.getInstance().releaseCallToPhone();
        NotificationUtils.cancelCallNetWarningNotification(Mirror.getInstance());
    }
}
