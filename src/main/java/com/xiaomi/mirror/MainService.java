package com.xiaomi.mirror;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import android.view.Display;

import com.xiaomi.mirror.message.NotificationInteractionMessage;
import com.xiaomi.mirror.notification.MirrorNotificationListenerService;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import com.xiaomi.mirror.relay.MirrorDisplayHelper;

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
    /**
     * A session runs while peers are connected: the device status manager then watches this
     * device's state and sends it to them.
     */
    public boolean sessionStarted = false;
    public ScreenLockController screenLockController;
    public final car.CarController carController = new car.CarController();
    /**
     * The notification listener's binder, kept while this service is bound to it; null before.
     */
    public MirrorNotificationListenerService.ListenerBinder listenerBinder;
    public final java.util.List<DisplayChangeListener> displayListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Told the id of each display that is added, changed or removed.
     */
    public interface DisplayChangeListener {
        void onDisplayChanged(int displayId);
    }

    public final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            onDisplayChanged(displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            onDisplayChanged(displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            for (DisplayChangeListener listener : displayListeners) {
                listener.onDisplayChanged(displayId);
            }
        }
    };

    public final ServiceConnection listenerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof MirrorNotificationListenerService.ListenerBinder) {
                listenerBinder = (MirrorNotificationListenerService.ListenerBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            listenerBinder = null;
        }
    };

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
        // Another app's notices of a car it connected (MIS_CAR_CONNECT) start or end the car link on phones.
        if (!DeviceUtils2.isTabletDevice()) {
            deviceStatusManager.registerMisReceiver();
        }
        screenLockController = new ScreenLockController(this);
        bindService(new Intent(this, MirrorNotificationListenerService.class), listenerConnection, Context.BIND_AUTO_CREATE);
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, Mirror.getApp().getMainHandler());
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
        stopSession();
        deviceStatusManager.unregisterMisReceiver();
        getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        unbindService(listenerConnection);
        Mirror.getApp().shutdown();
        Mirror.getApp().setMainService(null);
        super.onDestroy();
    }

    public DeviceStatusManager getDeviceStatusManager() {
        return deviceStatusManager;
    }

    public mirror.display.DisplayManagerImpl getSessionManager() {
        return Mirror.getApp().getSessionManager();
    }

    public ConnectionManagerImpl getConnectionManager() {
        return ConnectionManagerImpl.getInstance();
    }

    public ScreenLockController getScreenLockController() {
        return screenLockController;
    }

    public app.remote.ResourceManagerImpl getDeviceManager() {
        return Mirror.getApp().getDeviceManager();
    }

    public MirrorNotificationListenerService.ListenerBinder getBinder() {
        return listenerBinder;
    }

    public void handleNotificationInteraction(NotificationInteractionMessage message) {
        if (listenerBinder != null) {
            listenerBinder.handleInteraction(message);
        } else {
            MirrorLogger.warn3(TAG, "handleNotificationInteraction: notification listener not bound");
        }
    }

    public void registerDisplayListener(DisplayChangeListener listener) {
        displayListeners.add(listener);
    }

    /**
     * Tells the display listeners that the main display changed, so they read its size again.
     */
    public void resetScreenInfo() {
        displayListener.onDisplayChanged(Display.DEFAULT_DISPLAY);
    }

    public synchronized void startSession() {
        if (sessionStarted) {
            return;
        }
        sessionStarted = true;
        MirrorLogger.info3(TAG, "startSession");
        if (DeviceUtils2.isTabletDevice()) {
            deviceStatusManager.startPadListener();
        } else {
            deviceStatusManager.startPhoneListener();
        }
    }

    public synchronized void stopSession() {
        if (!sessionStarted) {
            return;
        }
        sessionStarted = false;
        MirrorLogger.info3(TAG, "stopSession");
        deviceStatusManager.stopListener();
    }

    // The connection paths that open or close a session, under the names they call.
    public void prepareSession() {
        startSession();
    }

    public void prepareCarSession() {
        startSession();
    }

    public void startCarSession() {
        startSession();
    }

    public void stopCarSession() {
        stopSession();
    }

    public void onRemoteServiceOnline() {
        startSession();
    }

    public void notifyChannelCreated() {
        startSession();
    }

    public void onOtherTerminalsGone() {
        stopSession();
    }

    /**
     * The display listeners serve the PC share (SharePcController); with no share or PC terminal
     * left they are dropped.
     */
    public void onShareTerminalsGone() {
        displayListeners.clear();
    }

    /**
     * Opens this device's screen on the connected peer (after the privacy consent, and from the
     * debug page); ctaChecked says the consent was given.
     */
    public int startRemoteMirrorDisplay(boolean ctaChecked, int reason, String packageName) {
        Terminal peer = ConnectionManagerImpl.getInstance().findOtherTerminal(ConnectionManagerImpl.ANY_TERMINAL);
        return MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayWithCheck(peer != null ? peer.getId() : null,
                reason, packageName, ctaChecked, 0);
    }

    public int startRemoteMirrorDisplayDirectly(Terminal terminal, boolean floatWindow, int reason, String packageName) {
        return MirrorDisplayHelper.getInstance().startRemoteMirrorDisplayDirectly(terminal != null ? terminal.getId() : null,
                floatWindow, reason, packageName);
    }

    /**
     * The system UI's shell mirror delegate, the system service that ScreenshotWindow watches
     * (ShellMirrorManager.DefaultBackend, for the older interface version); null while none runs.
     */
    public IShellMirrorDelegate getShellMirrorDelegate() {
        return IShellMirrorDelegate.Stub.asInterface(ServiceManager.checkService("shell.mirror.delegate"));
    }

    public car.CarController getCarController() {
        return carController;
    }
}
