/*
 * Handles wake-up notifications. After the base class has processed the intent, it reads the
 * "wakeUpEvent" string extra. For the three listed events it asks the IDM connection to handle a
 * wake-up, passing whether the connectivity service setting is enabled.
 */
package com.xiaomi.mirror.idm;

import app.notify.MiConnectNotifyService;

import android.content.Intent;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import app.common.SettingsUtils;

public class IDMNotifyService extends MiConnectNotifyService {
    @Override
    public void onNotify(Intent intent) {
        super.onNotify(intent);
        String value = null;
        // If reading the extra throws, value stays null, so the event is only logged and nothing
        // further happens.
        try {
            value = intent.getStringExtra("wakeUpEvent");
        } catch (Exception e) {
            MirrorLogger.warn3("IDMNotifyService", "onNotify: intent.getStringExtr error");
        }
        MirrorLogger.info3("IDMNotifyService", "onNotify: value = " + value);
        if ("endpoint_found".equals(value) || "bt_invite_accepted".equals(value) || "endpoint_connected".equals(value)) {
            ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
            // Without a connection manager the event is logged as an error and dropped; nothing
            // retries it.
            if (connectionManager != null) {
                connectionManager.getIdmConnection().onWakeUpEvent(SettingsUtils.isConnectivityServiceEnabled());
            } else {
                MirrorLogger.error3("IDMNotifyService", "onNotify: connectionManager is null");
            }
        }
    }
}
