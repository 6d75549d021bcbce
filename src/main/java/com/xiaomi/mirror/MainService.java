package com.xiaomi.mirror;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import app.common.DeviceUtils2;
import app.mirror.util.MirrorUtils;
import app.synergy4.DeviceStatusManager;

/**
 * The foreground service that Mirror.init starts and binds. While it lives, the app's managers
 * exist: its onCreate hands itself to Mirror and has Mirror create them, its onDestroy has Mirror
 * shut them down again.
 */
public class MainService extends Service {
    public static final String TAG = "MainService";
    public static final int NOTIFICATION_ID = 1;
    public final IBinder binder = new Binder();
    public DeviceStatusManager deviceStatusManager;

    public static void sendMirrorDevicesBroadcast(Context context, Terminal terminal, int state) {
        MirrorUtils.sendMirrorDeviceBroadcast(context, terminal, state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MirrorLogger.info3(TAG, "onCreate");
        Mirror.getApp().setMainService(this);
        Mirror.getApp().createServices();
        deviceStatusManager = new DeviceStatusManager(this);
        if (DeviceUtils2.isTabletDevice()) {
            deviceStatusManager.startPadListener();
        } else {
            deviceStatusManager.startPhoneListener();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Mirror starts this service with startForegroundService, so it must go to the foreground.
        Notification notification = new Notification.Builder(this, "foreground")
                .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        MirrorLogger.info3(TAG, "onDestroy");
        if (deviceStatusManager != null) {
            deviceStatusManager.stopListener();
        }
        Mirror.getApp().shutdown();
        Mirror.getApp().setMainService(null);
        super.onDestroy();
    }

    public DeviceStatusManager getDeviceStatusManager() {
        return deviceStatusManager;
    }

    // The callers reach the device status manager under these names too.
    public DeviceStatusManager getController() {
        return deviceStatusManager;
    }

    public DeviceStatusManager getMessageManager() {
        return deviceStatusManager;
    }

    public DeviceStatusManager getKeyguardHelper() {
        return deviceStatusManager;
    }

    public DeviceStatusManager getKeyguardController() {
        return deviceStatusManager;
    }

    public mirror.display.DisplayManagerImpl getSessionManager() {
        return Mirror.getApp().getSessionManager();
    }

    public ConnectionManagerImpl getConnectionManager() {
        return ConnectionManagerImpl.getInstance();
    }
}
