/*
 * Tracks local device state (battery, screen, keyguard, network, power save mode, secure windows
 * and the invisible mode setting) and pushes changes to connected remote terminals as
 * DeviceStatusMessage objects told apart by a numeric type. startListener registers a broadcast
 * receiver, a secure-window callback and a settings observer, then sends a snapshot of the current
 * state. stopListener removes those registrations. The static send helpers build one message each
 * and pass it to MessageManagerImpl, either as a device status message, to every peer, or to one
 * chosen terminal. The keyguard manager and the last keyguard state are static, so all instances
 * share them, and the constructor must run before the static keyguard helpers are used.
 */
package com.xiaomi.mirror.device;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.SoftApConfiguration;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.xiaomi.mirror.IMirrorManager;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.relay.RelayLowBatteryStatusServer;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.EncryptUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.Sha256;

/**
 * This class mainly listens to device status changes and sends these changes to remote devices
 * For example, battery, screen and keyguard state.
 */
public class DeviceStatusManager {
    public static final String TAG = "DeviceStatusManager";
    /**
     * The receiver reads the KEY_POWER_MODE_OPEN boolean extra from this broadcast.
     */
    public static final String INTENT_ACTION_POWER_SAVE_MODE_CHANGED
            = "miui.intent.action.POWER_SAVE_MODE_CHANGED";
    public static final String KEY_POWER_MODE_OPEN = "POWER_SAVE_MODE_OPEN";
    /**
     * Static and created in the constructor, so each new instance replaces it, and later register
     * or unregister calls use whichever observer was created last.
     */
    public static ContentObserver mInvisibleObserver;

    public static KeyguardManager mKeyguardManager;
    /**
     * Updated by sendKeyguardStatusMessage, so it holds the last keyguard state that was sent
     * rather than a fresh reading.
     */
    public static boolean mIsKeyguardLocked;

    public final Context mContext;
    public final PowerManager mPowerManager;
    public final PowerManager.WakeLock mWakeLock;
    public final DeviceStatusReceiver mReceiver;
    /**
     * Starts at -1 so the first battery reading, such as 80, is not mistaken for a repeat and is
     * always sent.
     */
    public int mBatteryPercent = -1;
    public boolean mIsScreenOn;
    /**
     * Guards against registering twice and also gates isScreenOn.
     */
    public boolean mReceiverRegistered;
    /**
     * Posted 1000 ms after a screen-on broadcast; it re-reads interactivity and sends screen-on
     * again only if the screen is still on, otherwise it just records that the screen is off.
     */
    public Runnable postSendScreenStatusMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPowerManager == null) {
                return;
            }
            mIsScreenOn = mPowerManager.isInteractive();
            if (mIsScreenOn) {
                DeviceStatusManager.sendScreenStatusMessage(false);
            }
        }
    };
    /**
     * Sends a type 4 message whenever the secure window state changes, but only while the mirror
     * service is working.
     */
    public final IMirrorManager.SecureWinCallback mOnSecureWindowChangeCallback =
            new IMirrorManager.SecureWinCallback() {
                @Override
                public void onSecureWinStatus(int windowStatus, int displayId) {
                    boolean isWorking = Mirror.getService().isWorking();
                    Logs.d(TAG, "onSecureWinStatus changed:" + windowStatus +
                            ", sequenceId:" + displayId +
                            ", isWorking:" + isWorking);
                    if (!isWorking) {
                        return;
                    }
                    DeviceStatusMessage msg = new DeviceStatusMessage();
                    msg.type = 4;
                    // Display 0 maps to screenId 0 and any other display id maps to 1, so
                    // displayId 2 gives 1.
                    msg.screenId = displayId == 0 ? 0 : 1;
                    msg.securityEnter = (windowStatus == 1);
                    // Without a connection manager instance, both the send and the screen wake-up
                    // are skipped.
                    if (ConnectionManagerImpl.getInstance() == null) {
                        return;
                    }
                    MessageManagerImpl.get().sendDeviceStatusMessage(msg);
                    if (windowStatus == 1) {
                        turnOnScreen();
                    }
                }
            };

    /**
     * Only fetches system services and builds the wake lock and observer; nothing is registered
     * until startListener.
     */
    public DeviceStatusManager(Context context) {
        mContext = context;
        mReceiver = new DeviceStatusReceiver();
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this bright-screen lock turn the screen on instead
        // of only keeping it on.
        mWakeLock = mPowerManager
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        DeviceStatusManager.class.getSimpleName());
        // onChange runs on the main handler.
        mInvisibleObserver = new ContentObserver(Mirror.getInstance().getMainHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                DeviceStatusManager.sendInvisibleModeStateMessage();
            }
        };
    }

    /**
     * Reports only a change to locked. For example, stored false and now locked sends true and
     * stores true, while stored true and now unlocked sends nothing and leaves true stored.
     */
    public static void notifyRemoteDeviceKeyguard() {
        boolean keyguardLocked = mKeyguardManager.isKeyguardLocked();
        if (keyguardLocked != mIsKeyguardLocked) {
            if (keyguardLocked) {
                sendKeyguardStatusMessage(true);
            }
        }
    }

    private void registerInvisibleModeObserver(Context context) {
        // Watches a single Secure setting key; passing false means changes to descendant URIs are
        // not reported.
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor("key_invisible_mode_state"), false, mInvisibleObserver);
    }

    private void unregisterInvisibleModeObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(mInvisibleObserver);
    }

    public boolean isKeyguardLocked() {
        return mIsKeyguardLocked;
    }

    public boolean isScreenOn() {
        // Returns false after stopListener even if the screen is on, because mIsScreenOn stops
        // being updated once the receiver is gone.
        return mIsScreenOn && mReceiverRegistered;
    }

    public void startListener() {
        // Registration happens once, but the state snapshot below is sent on every call.
        if (!mReceiverRegistered) {
            mReceiverRegistered = true;
            // For device status receiver
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(INTENT_ACTION_POWER_SAVE_MODE_CHANGED);
            mContext.registerReceiver(mReceiver, intentFilter);
            // The secure window callback is registered only when a mirror manager exists, and
            // stopListener applies the same check before unregistering.
            if (Mirror.getInstance().getMirrorManager() != null) {
                Mirror.getInstance().getIMirrorManager().regSecureWinCallback(mOnSecureWindowChangeCallback);
            }
        }

        // Update state

        Mirror.execute("DSM-startListener", () -> {
            sendBatteryStatusMessage(((BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        });
        sendPhoneNetStateMessage(NetworkUtils.getPhoneNetState(mContext));
        // Current used memory, send used space
        sendUsedSizeStatusMessage(DeviceUtils.getTotalMemoryBytes(mContext) -
                DeviceUtils.getAvailableMemorySize(mContext));
        mIsScreenOn = mPowerManager.isInteractive();
        // The message carries an "off" flag, so the interactive state is inverted.
        sendScreenStatusMessage(!mIsScreenOn);
        mIsKeyguardLocked = mKeyguardManager.isKeyguardLocked();
        sendKeyguardStatusMessage(mIsKeyguardLocked);
        sendDeviceP2pStatusMessage();
        sendInvisibleModeStateMessage();
        sendAccountIdHashStatusMessage(DeviceUtils.getMiAccountName(mContext));
        // Registered after the initial invisible mode message, so only later setting changes
        // trigger re-sends; it uses the Mirror instance, matching the context used to unregister.
        registerInvisibleModeObserver(Mirror.getInstance());
    }

    public void stopListener() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            unregisterInvisibleModeObserver(Mirror.getInstance());
            if (Mirror.getInstance().getMirrorManager() != null) {
                Mirror.getInstance().getIMirrorManager().unRegSecureWinCallback();
            }
            mReceiverRegistered = false;
        }
    }

    public void turnOnScreen() {
        // The 3000 ms timeout releases the lock automatically after three seconds.
        mWakeLock.acquire(3000);
    }

    public void wakeupIfNeed() {
        // not interactive(sleep)
        if (!mPowerManager.isInteractive()) {
            // send a request message to wake up the screen
            SinkViewController.onRequestWakeUp();
        }
    }

    public static void sendDeviceDisconnectMessage(TerminalImpl androidTerminal) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        // A type 5 message with no other fields set.
        deviceMsg.type = 5;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendBatteryStatusMessage(int batteryPercent) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 0;
        deviceMsg.batteryPercent = batteryPercent;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendUsedSizeStatusMessage(long usedSize) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 1;
        deviceMsg.usedSize = usedSize;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendScreenStatusMessage(boolean isScreenOff) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 2;
        deviceMsg.screenOff = isScreenOff;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendKeyguardStatusMessage(boolean isKeyguardOn) {
        // The shared static field is set before sending, so isKeyguardLocked and
        // notifyRemoteDeviceKeyguard compare against the last value sent.
        mIsKeyguardLocked = isKeyguardOn;
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 6;
        deviceMsg.keyguardLock = isKeyguardOn;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendPhoneNetStateMessage(int netState) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 7;
        deviceMsg.phoneNetState = netState;
        MessageManagerImpl.get().sendDeviceStatusMessage(deviceMsg);
    }

    public static void sendDeviceP2pStatusMessage() {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 12;
        // Reads the "p2pStatus" int from the local terminal's extras and sends it with
        // broadcastAll to every peer, unlike the other helpers.
        deviceMsg.deviceP2pStatus =
                ConnectionManagerImpl.getInstance()
                        .myTerminal().getExtras()
                        .getInt("p2pStatus");
        MessageManagerImpl.get().broadcastAll(deviceMsg);
    }

    public static void sendInvisibleModeStateMessage() {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 13;
        // Sent only to the Android terminal.
        deviceMsg.isInvisibleMode = DeviceUtils.isInvisibleMode(Mirror.getInstance());
        MessageManagerImpl.get().send(deviceMsg, ConnectionManagerImpl.getInstance().safeGetAndroidTerminal(), null);
    }

    public static void sendAccountIdHashStatusMessage(String accountId) {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 14;
        // The account name is hashed with SHA-256, and the bytes of that hash string are
        // Base64-encoded; the result goes only to the PC terminal.
        deviceMsg.accountIdHash =
                EncryptUtils.base64EncodeToString(Sha256.getSha256(accountId).getBytes());
        MessageManagerImpl.get().send(deviceMsg, ConnectionManagerImpl.getInstance().safeGetPCTerminal(), null);
    }

    public static void sendRequestWakeUpMessage() {
        DeviceStatusMessage deviceMsg = new DeviceStatusMessage();
        deviceMsg.type = 9;
        deviceMsg.requestWakeUp = true;
        // A type 9 wake-up request sent only to the Android terminal.
        MessageManagerImpl.get().send(deviceMsg, ConnectionManagerImpl.getInstance().safeGetAndroidTerminal(), null);
    }

    public static void sendSoftApInfoMessage(TerminalImpl androidTerminal) {
        // A null terminal sends nothing. On a background task, a missing soft AP configuration
        // also sends nothing; otherwise the message combines SSID, battery, 5 GHz flag and phone
        // network state.
        if (androidTerminal == null) {
            return;
        }
        Mirror.execute("DSM-sendSoftApInfoMessage", () -> {
            int batteryPercent =
                ((BatteryManager) Mirror.getInstance().getSystemService(Context.BATTERY_SERVICE))
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            SoftApConfiguration softApConfiguration =
                    NetworkUtils.getSoftApConfiguration(Mirror.getInstance());
            if (softApConfiguration == null) {
                return;
            }
            SoftApInfoMessage message = SoftApInfoMessage.generateSoftApInfoMessage(
                    softApConfiguration.getSsid(),
                    batteryPercent,
                    NetworkUtils.getIsSoftAp5G(softApConfiguration),
                    NetworkUtils.getPhoneNetState(Mirror.getInstance()));
            MessageManagerImpl.get().send(message, androidTerminal, null);
        });
    }

    /**
     * An inner class, so the broadcasts update this instance's battery and screen fields.
     */
    public class DeviceStatusReceiver extends BroadcastReceiver {
        private DeviceStatusReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            Logs.d(TAG, "onReceive action=" +
                    (intent == null ? "<null intent>" : intent.getAction()));
            String action = intent == null ? null : intent.getAction();

            // Recomputed on each broadcast as whether a pad or PC terminal is connected; the
            // screen broadcasts ignore it.
            final boolean connectedDevice
                    = ConnectionManagerImpl.getInstance().safeGetPadTerminal() != null
                    || ConnectionManagerImpl.getInstance().safeGetPCTerminal() != null;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (connectedDevice) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // Integer division truncates, so level 45 with scale 50 gives 90, and 199 with
                    // scale 200 gives 99.
                    int batteryPercent = level * 100 / scale;
                    // A repeated percentage returns early, which also skips the soft AP refresh
                    // and the low battery check.
                    if (batteryPercent == mBatteryPercent) {
                        return;
                    }
                    // The previous value, which is -1 on the first reading, is passed so the low
                    // battery check can compare old and new levels.
                    int lastBattery = mBatteryPercent;
                    mBatteryPercent = batteryPercent;
                    sendBatteryStatusMessage(mBatteryPercent);
                    sendSoftApInfoMessage(ConnectionManagerImpl.getInstance().safeGetPadTerminal());
                    RelayLowBatteryStatusServer.getInstance()
                        .checkIfSendLowBatteryMessage(lastBattery, mBatteryPercent,
                            mIsKeyguardLocked);
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mIsScreenOn = false;
                sendScreenStatusMessage(true);
                // The keyguard is checked on a background task, and the message is posted back to
                // the main thread; only the locked state is sent here.
                Mirror.execute("screen_off_keyguard", () -> {
                    boolean keyguardLocked = mKeyguardManager.isKeyguardLocked();
                    if (keyguardLocked) {
                        Mirror.getInstance().getMainHandler().post(() ->
                                sendKeyguardStatusMessage(true));
                    }
                });
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOn = true;
                sendScreenStatusMessage(false);
                // Removing before posting leaves a single pending runnable, which runs one second
                // after the last screen-on broadcast.
                Mirror.getInstance().getMainHandler().removeCallbacks(postSendScreenStatusMessageRunnable);
                Mirror.getInstance().getMainHandler().postDelayed(postSendScreenStatusMessageRunnable, 1000);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (connectedDevice) {
                    // USER_PRESENT means the device was unlocked, so the unlocked state is sent.
                    sendKeyguardStatusMessage(false);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (connectedDevice) {
                    // A connectivity change refreshes both the network state and the pad's soft AP
                    // info.
                    sendPhoneNetStateMessage(NetworkUtils.getPhoneNetState(mContext));
                    sendSoftApInfoMessage(ConnectionManagerImpl.getInstance().safeGetPadTerminal());
                }
            } else if (INTENT_ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
                // Notify power save mode status
                if (connectedDevice) {
                    // A missing extra counts as power save mode off.
                    boolean isPowerSaveMode = intent.getBooleanExtra(KEY_POWER_MODE_OPEN, false);
                    RelayLowBatteryStatusServer.getInstance()
                            .onPowerSaveModeChange(isPowerSaveMode);
                }
            }
        }
    }
}
