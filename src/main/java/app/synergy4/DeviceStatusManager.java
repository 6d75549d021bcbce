package app.synergy4;

import app.lyra.ConnectHelper;
import app.lyra.MessageSender;

import android.app.AppOpsManager;
import android.app.IOccludedChangedListener;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.SoftApConfiguration;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.IMirrorManager;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.message.AppOverLockScreenMessage;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.relay.LowBatteryManager;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;
import com.xiaomi.mirror.trust.LocalTrustManager;

import app.audio.PlaybackPauser;

import app.common.BatchedTask;
import app.common.ReportUtils;
import app.common.SdkCompatUtils;
import app.common.SettingsUtils;

import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;
import app.lyra2.ChannelBinding;

import app.message3.DeviceStatus2;
import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;
import app.message3.TopicUtils;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.EncryptUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.NetworkUtils;
import app.mirror.util.NotificationUtils;
import app.mirror.util.SystemUtils;

import car.CarAdapter;

import cast.control.DeviceRegistry;
import cast.control.HidKeyboardManager;

import control.input.InputController;

import keyguard.KeyguardStateNotifier;

import lyra.message.LyraMessageSender;

import mirror.display.CarDisplay;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;
import mirror.display.ThermalStateManager;

import app.dalvidex.DalviDexCaller;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds its own listener registrations and cached state. keyguardLocked,
 * keyguardManager and the two ContentObservers are static, so building a second instance
 * overwrites those values for the first one too.
 */
public class DeviceStatusManager {
    private static final String TAG = "DeviceStatusManager";

    /**
     * Posted 5000 ms after the keyguard locks while a sink view or sub screen is showing. It is
     * removed when the keyguard unlocks or when listeners start or stop, so the mirror is torn
     * down only if the lock lasts the full 5 s.
     */
    public final Runnable delayDisconnectRunnable = () -> {
        MirrorLogger.debug(TAG, "mDelayDisconnectRunnable:screen off close mirror!");
        SinkViewController.getInstance().dismissMirror(null, "screen off");

        // When isNotPad is true, only the phone sub-screen activity is dismissed; otherwise every
        // sub screen is closed through MirrorController.
        if (DeviceUtils2.isNotPad()) {
            SinkViewController.getInstance().dismissPhoneSubScreenActivity("screen off");
        } else {
            MirrorController.getInstance().closeAllSubScreen(2);
        }
    };

    /**
     * Interface token written first into the request parcel built by requestInputMethodRefresh.
     */
    public static String INPUT_METHOD_DESCRIPTOR =
            "com.android.internal.view.IInputMethodManager";
    /**
     * Static, and rebuilt by every constructor call. Both registerInvisibleModeObserver and
     * unregisterInvisibleModeObserver use whichever object was built last, so an unregister only
     * matches the register if no instance was constructed in between.
     */
    public static ContentObserver sInvisibleModeObserver;
    /**
     * Rebuilt by every constructor call; on each change it reads the paper mode again and pushes
     * it through DeviceCtrlHandler.
     */
    public static ContentObserver sPaperModeObserver;
    public final Context context;
    /**
     * Receives keyguard, occluded and camera-use updates from this class through setKeyguard,
     * setOccluded and setUsingCamera.
     */
    public final CarSynergyManager statusHelper;
    public NonCarSynergyManager secondaryHelper;
    public final SystemEventReceiver systemEventReceiver;
    /**
     * True from the first start*Listener call until stopListener. It prevents the system receivers
     * from being registered twice, and it tells postSendScreenStatusRunnable whether screen
     * broadcasts are keeping screenOn current.
     */
    public boolean receiversRegistered;
    /**
     * Static, created in the constructor and used by every method that re-reads the lock state.
     */
    public static KeyguardManager keyguardManager;
    public KeyguardManager.KeyguardLockedStateListener keyguardLockedListener;
    public final PowerManager powerManager;
    /**
     * One wake lock object, reused by turnOnScreen with a 3000 ms timeout; requestWakeUp creates a
     * separate lock of its own.
     */
    public final PowerManager.WakeLock screenWakeLock;
    /**
     * Static, so all instances and the static sendKeyguardStatus share one value. It is written by
     * the API 33+ listener, sendKeyguardStatus, refreshKeyguardLocked, syncKeyguardStatus and both
     * start methods.
     */
    public static boolean keyguardLocked; // 锁屏状态
    /**
     * Written only by secureWinCallback for layerStackId 0, and cleared around callback
     * registration and unregistration. onMainDisplayOpened copies it into virtualMainScreenSecure,
     * and sendSecurityMsg reads it.
     */
    public boolean secureWinEnabled; // 手机是否打开了开隐私显示窗口

    public AppOpsManager appOpsManager; // 检测应用正在使用录音的工具
    /**
     * The five reflective handles are resolved in order in the constructor. If any lookup throws,
     * that handle and every later one stay null, so each user checks for null before invoking.
     */
    public Method startWatchingActiveMethod; // 反射获取监听规则添加方法
    public Method getPackagesForOpsMethod; // 反射获取检测进程方法
    public Method getPackageNameMethod; // 反射获取包名方法
    public Method getOpsMethod; // 反射获取opEntryList结构方法
    public Method isRunningMethod; // 反射获取OpEntry的isRunning方法
    public MisReceiver misReceiver;
    public IOccludedChangedListener occludedChangedListener;
    /**
     * Starts at -1 so that the first computed percentage, such as 0 or 57, differs from it and is
     * sent.
     */
    public int batteryPercent = -1;
    /**
     * Assumed on until a start method reads the real state. After that it is updated by screen
     * broadcasts, by hang-up changes and by requestWakeUp.
     */
    public boolean screenOn = true;
    /**
     * Makes the compare-and-set of lastNotifyMainSecure in sendMainSecurityMsgIfChanged atomic, so
     * two concurrent callers cannot both see a change and both send.
     */
    public final Object lock = new Object();
    /**
     * The last main-screen secure value that was sent, either by sendMainSecurityMsgIfChanged or
     * by sendSecurityMsg for screenId 0. onMainDisplayOpened resets it to false, so a secure state
     * is sent again for a newly opened display.
     */
    public volatile boolean lastNotifyMainSecure;
    /**
     * Null until registerCameraActiveListener runs, and set back to null by
     * unregisterCameraActiveListener. isUsingCamera and the listener both treat null as "not
     * tracking".
     */
    public volatile ConcurrentSkipListSet usingCameraApps;
    public AppOpsManager.OnOpActiveChangedListener cameraActiveListener;
    /**
     * Main-screen security reported by a non-mirror display through secureWinCallback, or seeded
     * from secureWinEnabled when the main display opens. sendMainSecurityMsgIfChanged combines it
     * with the call state.
     */
    public volatile boolean virtualMainScreenSecure;
    /**
     * Holds -1 until setCallingState first runs, then 0 or 1. Only 1 counts as in a call, and
     * because -1 differs from both 0 and 1, the first setCallingState call always triggers a
     * security check.
     */
    public volatile int callingState = -1;
    /**
     * Package names whose watched op is currently active, excluding this app. Being a set, a
     * repeated "active" report for the same package does not add a duplicate.
     */
    public final ConcurrentSkipListSet recordActiveSet = new ConcurrentSkipListSet<>();
    /**
     * Runs the delayed screen-on resend. stopListener shuts it down, and each start method
     * replaces it if it has been shut down.
     */
    public ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Registered only by startPadListener through the reflective startWatchingActive with op code
     * 10042, and removed by stopListener.
     */
    public final AppOpsManager.OnOpActiveChangedListener appOpActiveListener =
            new AppOpsManager.OnOpActiveChangedListener() {
                @Override
                public void onOpActiveChanged(
                        String op, int uid, String packageName, boolean active) {
                    MirrorLogger.debug(TAG, "onOpActiveChanged: op = " + op
                            + " , packageName = " + packageName + " active = " + active);
                    if (context.getPackageName()
                            .equals(packageName)) { // 如果是自己录音的话，不发送过去
                        return;
                    }
                    // Example: A starts, giving {A} and sending true; B starts, giving {A,B} and
                    // sending true; A stops, leaving {B} and sending true; B stops, leaving {} and
                    // sending false. A message goes out on every callback, not only on
                    // transitions.
                    if (active) {
                        recordActiveSet.add(packageName);
                    } else {
                        recordActiveSet.remove(packageName);
                    }

                    // This loop only logs the current contents of the set; it does not affect what
                    // is sent.
                    Iterator iterator = recordActiveSet.iterator();
                    while (iterator.hasNext()) {
                        String name = (String) iterator.next();
                        MirrorLogger.debug(TAG,
                                "onOpActiveChanged: mRecordActiveSet list packageName = "
                                        + name);
                    }

                    boolean isRecordActive = !recordActiveSet.isEmpty();
                    MirrorLogger.debug(TAG, "onOpActiveChanged: mRecordActiveSet isActive = "
                            + isRecordActive);
                    sendScreenRecord(isRecordActive);
                }
            };

    /**
     * Sends a single raw binder transaction to the input method service, but only when
     * SystemUtils.SUPPORT_IME_REFRESH is set. Every failure is logged and swallowed, so the method
     * never throws.
     */
    public static void requestInputMethodRefresh() {
        if (SystemUtils.SUPPORT_IME_REFRESH) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // getServiceOrThrow throws when the service is not registered; the catch below
                // logs that case like any other failure.
                final IBinder service = ServiceManager.getServiceOrThrow("input_method");
                data.writeInterfaceToken(INPUT_METHOD_DESCRIPTOR);
                int transaction = 0xFFFFF9;
                service.transact(transaction, data, reply, 0);
                // readException rethrows any exception the remote side wrote into the reply, which
                // then lands in the catch block.
                reply.readException();
            } catch (Exception ce) {
                MirrorLogger.error(TAG, ce.getMessage());
            } finally {
                // Both parcels are taken from the pool and returned in finally, on success and on
                // failure alike.
                data.recycle();
                reply.recycle();
            }
        }
    }

    /**
     * 广播镜像已与车机连接
     */
    public static void broadcastMisConnected(Context context, String idHash, String softBus) {
        MirrorLogger.info3(TAG, "broadcastMisConnected: idHash = " + idHash + " , softBusType = " + softBus);
        Intent intent = new Intent("com.xiaomi.mis.intent.action.MIS_CAR_CONNECT");
        intent.putExtra("connecttype", "mirror");
        intent.putExtra("connectstate", "connected");
        intent.putExtra("id_hash", idHash);
        // send_by_mirror=true makes this app's own MisReceiver skip the broadcast, so it does not
        // act on its own announcement. The permission argument limits delivery to holders of that
        // permission.
        intent.putExtra("send_by_mirror", true);
        intent.putExtra("soft_bus", softBus);
        context.sendBroadcast(intent, "com.xiaomi.mis.permission.MIS_CAR_CONNECT");
    }

    /**
     * 广播镜像已与车机断开
     */
    public static void broadcastMisDisconnected(Context context, String idHash, String softBus) {
        // Carries the same extras as broadcastMisConnected except connectstate, so receivers tell
        // the two apart by that one field.
        Intent intent = new Intent("com.xiaomi.mis.intent.action.MIS_CAR_CONNECT");
        intent.putExtra("connecttype", "mirror");
        intent.putExtra("connectstate", "disconnected");
        intent.putExtra("id_hash", idHash);
        intent.putExtra("send_by_mirror", true);
        intent.putExtra("soft_bus", softBus);
        context.sendBroadcast(intent, "com.xiaomi.mis.permission.MIS_CAR_CONNECT");
    }

    public static void sendAccountHash(String idHash) {
        // Type 14 message carrying a derived account identifier, sent only to the PC terminal.
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 14;
        // The parameter is overwritten with MiscUtils.md5Hex of itself. The bytes of that string,
        // in the platform default charset, are then encoded by EncryptUtils.base64EncodeToString.
        idHash = MiscUtils.md5Hex(idHash);
        statusMsg.accountIdHash = EncryptUtils.base64EncodeToString(idHash.getBytes());

        // Dropped silently when either manager singleton is not yet available; no retry is queued.
        if (MessageManagerImpl.get() != null && ConnectionManagerImpl.getInstance() != null) {
            MessageManagerImpl.get().send(statusMsg,
                    ConnectionManagerImpl.getInstance().findPcTerminal(), null);
        }
    }

    /**
     * Type 0 message broadcast to all status peers with the flag false. SystemEventReceiver calls
     * it only when the value changes; both start methods call it unconditionally.
     */
    public static void sendBatteryPercent(int percent) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 0;
        statusMsg.batteryPercent = percent;
        FusionUtils.broadcastDeviceStatus(statusMsg, false);
    }

    /**
     * Returns at once for a null terminal. Otherwise the work runs on a named background task, so
     * the caller never waits on BatteryManager or the hotspot lookup.
     */
    public static void sendSoftApInfoMessage(Terminal consumer) {
        if (consumer == null) {
            return;
        }
        Mirror.runNamedTask("DSM-sendSoftApInfoMessage", () -> {
            BatteryManager batteryManager = (BatteryManager) Mirror.getApp().getSystemService(Context.BATTERY_SERVICE);
            // Falls back to -1 when the battery service is unavailable, so the message still goes
            // out with an unknown level.
            int batteryPercent = batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
            SoftApConfiguration config = NetworkUtils.getSoftApConfiguration(Mirror.getApp());
            // With no soft-AP configuration, nothing is sent at all.
            if (config == null) {
                return;
            }
            SoftApInfoMessage softApInfoMessage = SoftApInfoMessage.generateSoftApInfoMessage(
                    config.getSsid(), batteryPercent, NetworkUtils.isSoftApBand5GHz(config),
                    NetworkUtils.getNetworkType(Mirror.getApp()));
            MessageManagerImpl.get().send(softApInfoMessage, consumer, null);
        });
    }

    /**
     * Maps a raw temperature to levels 1 to 4 using thresholds 36000, 42000 and 48000, each
     * exclusive above. Examples: 35999 gives 1, 41000 gives 2, 47999 gives 3 and 48000 gives 4.
     */
    public static int getTemperatureLevel(int temperature) {
        if (temperature < 36000) {
            return 1;
        } else if (temperature < 42000) {
            return 2;
        } else if (temperature < 48000) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Type 18 message with both the raw temperature and its level, sent only to the relay
     * terminal. It is called from the thermal listener and from startPhoneListener.
     */
    public static void sendTemperature(int temperature) {
        DeviceStatusMessage temperatureMsg = new DeviceStatusMessage();
        temperatureMsg.type = 18;
        temperatureMsg.temperature = temperature;
        temperatureMsg.temperatureLevel = getTemperatureLevel(temperature);
        MessageManagerImpl.get().send(temperatureMsg,
                ConnectionManagerImpl.getInstance().findRelayTerminal(), null);
    }

    public static void sendConnectionState(Terminal terminal) {
        // Carries only the type, 5, and goes to all status peers with the flag true; the terminal
        // argument does not affect the message.
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 5;
        FusionUtils.broadcastDeviceStatus(statusMsg, true);
    }

    /**
     * Type 20 message addressed to one device id through FusionUtils.sendMessage instead of a
     * broadcast.
     */
    public static void sendDeviceStatusTo(String deviceId) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 20;
        FusionUtils.sendMessage(statusMsg, deviceId);
    }

    /**
     * Type 13 message, sent to every peer known to MessageManagerImpl. When Lyra is connected it
     * is also sent to devices of type "AndroidPadCar" through MessageSender.
     */
    public static void sendInvisibleMode() {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 13;
        statusMsg.isInvisibleMode = DeviceUtils2.isInvisibleModeOn(Mirror.getApp());
        MessageManagerImpl.get().broadcastAll(statusMsg);

        if (CarAdapter.isLyraConnected()) {
            MessageSender.sendToDevices(statusMsg, List.of("AndroidPadCar"));
        }
    }

    /**
     * Type 17 message reporting whether an input device is attached.
     */
    public static void sendInputDeviceStatus(boolean attached) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 17;
        statusMsg.hasInputDevice = attached;
        FusionUtils.broadcastDeviceStatus(statusMsg, false);
    }

    /**
     * Updates the static keyguardLocked before sending, so later readers see the reported value
     * even if the send fails. Type 6 message with extra 5.
     */
    public static void sendKeyguardStatus(boolean keyguard) {
        MirrorLogger.debug(TAG, "sendKeyguardStatusMessage " + keyguard);
        keyguardLocked = keyguard;

        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 6;
        statusMsg.keyguardLock = keyguard;
        statusMsg.extra = 5L;
        FusionUtils.broadcastDeviceStatus(statusMsg, false);

        // The topic update carries the opposite flag (true when unlocked), and it is sent only
        // when isLyraUnavailableWith(true) returns false.
        if (!LyraUtils.isLyraUnavailableWith(true)) {
            TopicUtils.sendDeviceStatusUpdate(
                    DeviceStatusGenerator.createDeviceStatusWithKeyguard(!keyguard));
        }
    }

    /**
     * Sent only to the share terminal found by IS_SHARE_TERMINAL; the registered occluded listener
     * forwards every occluded change here.
     */
    public static void sendAppOverLockScreen(boolean status) {

        AppOverLockScreenMessage msg = new AppOverLockScreenMessage();

        if (status) {
            msg.status = AppOverLockScreenMessage.STATUS_ON;
        } else {
            msg.status = AppOverLockScreenMessage.STATUS_OFF;
        }
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminal(
                ConnectionManagerImpl.IS_SHARE_TERMINAL);
        MessageManagerImpl.get().send(msg, terminal, null);
    }

    /**
     * Type 7 message with the network type from NetworkUtils, broadcast with the flag true.
     */
    public static void sendPhoneNetState(int state) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 7;
        statusMsg.phoneNetState = state;
        FusionUtils.broadcastDeviceStatus(statusMsg, true);
    }

    /**
     * Type 9 wake-up request sent point-to-point to one peer via FusionUtils.sendMessageByP2p.
     */
    public static void sendWakeUpRequest(String peerTerminalId) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 9;
        statusMsg.requestWakeUp = true;
        FusionUtils.sendMessageByP2p(statusMsg, peerTerminalId);
    }

    /**
     * The parameter is stored as screenOff, so callers pass true for "screen off". That is why the
     * start methods and resendScreenStatus pass !screenOn.
     */
    public static void sendScreenStatus(boolean offOn) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 2;
        statusMsg.screenOff = offOn;
        statusMsg.extra = 5L;
        FusionUtils.broadcastDeviceStatus(statusMsg, false);
    }

    /**
     * Type 12 message, sent only when the connection manager exists and has at least one group.
     * The value is the local terminal's "p2pStatus" integer, or 0 when unset.
     */
    public static void sendP2pStatus() {
        if (ConnectionManagerImpl.getInstance() != null
                && ConnectionManagerImpl.getInstance().hasGroups()) {
            DeviceStatusMessage statusMsg = new DeviceStatusMessage();
            statusMsg.type = 12;
            statusMsg.deviceP2pStatus = ConnectionManagerImpl.getInstance().getLocalTerminal().getInt(
                    "p2pStatus", 0);
            MessageManagerImpl.get().broadcastAll(statusMsg);
        }
    }

    /**
     * Type 1 message; startPhoneListener passes total storage minus available storage.
     */
    public static void sendUsedStorage(long usedStorage) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 1;
        statusMsg.usedSize = usedStorage;
        FusionUtils.broadcastDeviceStatus(statusMsg, true);
    }

    /**
     * The order here matters: keyguardManager must exist before any start method runs, and
     * audioManager must be fetched before maxVolume is read from it. securityNotifyExecutor is
     * created last, so no security notification can start during construction.
     */
    public DeviceStatusManager(Context context) {
        this.context = context;
        this.statusHelper = new CarSynergyManager(context);
        this.secondaryHelper = new NonCarSynergyManager(context);
        this.systemEventReceiver = new SystemEventReceiver();
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Only on API 33 and later is the listener built; on older builds it stays null and the
        // start and stop methods skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            keyguardLockedListener = keyguardLocked -> {
                DeviceStatusManager.keyguardLocked = keyguardLocked;
                MirrorLogger.debug(TAG, "KeyguardLockedStateListener: " + keyguardLocked);
                // Schedules or cancels the delayed disconnect only when something is actually
                // mirrored, whether a connected sink view, a MirrorController sub screen or a
                // sub-screen activity.
                if (SinkViewController.getInstance().isSinkViewConnected()
                        || MirrorController.getInstance().hasSubScreen()
                        || SinkViewController.getInstance().hasSubScreenActivity()) {
                    if (keyguardLocked) {
                        MirrorLogger.debug(TAG, "KeyguardLockedStateListener post mDelayDisconnectRunnable");
                        Mirror.getApp().getMainHandler().postDelayed(delayDisconnectRunnable, 5000L);
                    } else {
                        Mirror.getApp().getMainHandler().removeCallbacks(delayDisconnectRunnable);
                    }
                }

                // After caching the value, the listener fans out to peers, the car helper, the
                // backlight timer, the display state and the three trust or keyguard observers, in
                // that order.
                sendKeyguardStatus(keyguardLocked);
                statusHelper.setKeyguard(keyguardLocked);
                InputController.resetBacklightOffTime();
                DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
                if (displayManager != null) {
                    displayManager.refreshDisplayState();
                }
                LocalTrustManager.getInstance().onKeyguardChanged(keyguardLocked);
                MiTrustSdkHelper.getInstance().onKeyguardChanged(keyguardLocked);
                KeyguardStateNotifier.getInstance().onKeyguardChanged(keyguardLocked);
            };
        }
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Combines SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP, so acquiring the lock turns
        // the screen on, not just keeps it on.
        this.screenWakeLock = this.powerManager
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        DeviceStatusManager.class.getSimpleName());

        // Both observers deliver on the app's main handler, and each re-reads its setting on every
        // change instead of trusting the selfChange flag.
        sInvisibleModeObserver = new ContentObserver(
                Mirror.getApp().getMainHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                sendInvisibleMode();
            }
        };

        sPaperModeObserver = new ContentObserver(
                Mirror.getApp().getMainHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                MirrorLogger.debug(TAG, "ScreenPaperModeChanged.");
                DeviceCtrlHandler.getInstance().sendPaperModeState(DeviceUtils2.getPaperMode(context));
            }
        };

        // Resolves hidden AppOpsManager members by reflection and makes them accessible. A failure
        // at any step is logged, and later methods check for null before use.
        try {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method addStartWatchingActiveMethod = AppOpsManager.class.getDeclaredMethod("startWatchingActive",
                    int[].class, AppOpsManager.OnOpActiveChangedListener.class);
            addStartWatchingActiveMethod.setAccessible(true);
            startWatchingActiveMethod = addStartWatchingActiveMethod;

            Method getPackagesForOps = AppOpsManager.class.getDeclaredMethod("getPackagesForOps",
                    int[].class);
            getPackagesForOps.setAccessible(true);
            getPackagesForOpsMethod = getPackagesForOps;
            // PackageOps and OpEntry are nested classes, so they are looked up by binary name
            // using the $ separator.
            Class<?> packageOpsClass = Class.forName("android.app.AppOpsManager$PackageOps");
            getPackageNameMethod = packageOpsClass.getDeclaredMethod("getPackageName");
            getOpsMethod = packageOpsClass.getDeclaredMethod("getOps");
            isRunningMethod = Class.forName("android.app.AppOpsManager$OpEntry").getDeclaredMethod(
                    "isRunning");
        } catch (Exception exception) {
            MirrorLogger.error2(TAG, "AppOpsManager reflect ", exception);
        }
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read once here; setVolume and getVolume scale between 0–100 and this maximum for
        // STREAM_MUSIC.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Despite its name, this is a thermal listener: only temperature changes are acted on, by
        // forwarding them through sendTemperature, and the casting and thermal-state callbacks do
        // nothing.
        this.volumeCallback = new ThermalStateManager.ThermalListener() {
            @Override
            public void onTemperatureChanged(int temperature) {
                sendTemperature(temperature);
            }

            @Override
            public void onCastingChanged(boolean castState) {

            }

            @Override
            public void onThermalStateChanged(String state) {

            }
        };
        // Bound to the main looper. updateVirtualMainScreenSecure and setCallingState call start()
        // on it, and its runBatch calls sendMainSecurityMsgIfChanged.
        securityNotifyExecutor = new SecurityNotifyExecutor(new Handler(Looper.getMainLooper()));
    }

    public CarSynergyManager getStatusHelper() {
        return statusHelper;
    }

    /**
     * Adds this instance's thermal listener to the shared ThermalStateManager;
     * unregisterVolumeListener removes the same object.
     */
    public void registerVolumeListener() {
        ThermalStateManager.getInstance().addListener(this.volumeCallback);
    }

    public void unregisterVolumeListener() {
        ThermalStateManager.getInstance().removeListener(this.volumeCallback);
    }

    /**
     * Creates the receiver lazily and registers it with the sender permission, a null handler and
     * flag 2 passed to SdkCompatUtils.
     */
    public void registerMisReceiver() {
        if (this.misReceiver == null) {
            this.misReceiver = new MisReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.mis.intent.action.MIS_CAR_CONNECT");
        SdkCompatUtils.registerReceiverCompat(this.context, this.misReceiver,
                intentFilter, "com.xiaomi.mis.permission.MIS_CAR_CONNECT", (Handler) null, 2);
    }

    /**
     * Clears the reference after unregistering, so the next registerMisReceiver creates a fresh
     * receiver and a second unregister does nothing.
     */
    public void unregisterMisReceiver() {
        if (this.misReceiver != null) {
            context.unregisterReceiver(misReceiver);
            this.misReceiver = null;
        }
    }

    /**
     * Sends screen-record true once for each other package that has a running entry for op 10042.
     * It never sends false. Unlike initCameraActiveApps, it reads private fields of each package
     * entry directly.
     */
    public void checkRecordingApps() {
        String packageName;
        if (getPackagesForOpsMethod == null) {
            MirrorLogger.debug(TAG, "mGetPackagesForOpsMethod is null!!!");
            return;
        }

        try {
            // The op code is passed wrapped in an Object array because invoke takes varargs and
            // the target parameter is an int[].
            Object object = getPackagesForOpsMethod.invoke(appOpsManager, new Object[]{new int[]{10042}});
            if (object == null) {
                MirrorLogger.debug(TAG, "mGetPackagesForOpsMethod invoke is null!!!");
                return;
            }

            String myPackageName = context.getPackageName();
            List packageOpsList = (List) object;
            // get all packageOps;
            for (Object packageOps : packageOpsList) {
                Class<?> packageOpsClass = packageOps.getClass();
                Field packageNameField = packageOpsClass.getDeclaredField("mPackageName");
                packageNameField.setAccessible(true);
                packageName = (String) packageNameField.get(packageOps);
                // This app's own use of the op is ignored, matching the filter in
                // appOpActiveListener.
                if (myPackageName.equals(packageName)) {
                    continue;
                }

                Field opEntryListField = packageOpsClass.getDeclaredField("mEntries");
                opEntryListField.setAccessible(true);
                List opEntryList = (List) opEntryListField.get(packageOps);
                // A null entry list, or a null result from isRunning, ends the whole scan, so
                // packages later in the list are not checked.
                if (opEntryList == null) {
                    MirrorLogger.debug(TAG, "entryList is null!!!");
                    return;
                }

                // get all OpEntry;
                for (Object opEntry : opEntryList) {
                    Class<?> opEntryClass = opEntry.getClass();
                    Method isRunningMethod = opEntryClass.getDeclaredMethod("isRunning");
                    isRunningMethod.setAccessible(true);
                    Object running = isRunningMethod.invoke(opEntry);
                    if (running == null) {
                        MirrorLogger.debug(TAG, "isRunning invoke false!!!");
                        return;
                    }

                    boolean isRunning = (boolean) running;
                    if (!isRunning) {
                        MirrorLogger.debug(TAG, "packageName = " + packageName
                                + " record running false , return!!!");
                        continue;
                    }

                    MirrorLogger.debug(TAG, "packageName = " + packageName + " record running!");
                    sendScreenRecord(true);
                    // break only leaves the entry loop, so the outer loop moves on and another
                    // running package sends true again.
                    break;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchFieldException
                 | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls a content provider with the "connecttype" method through DalviDexCaller.
     */
    public void wakeMis() {
        MirrorLogger.info3(TAG, "wakeMis");
        DalviDexCaller.callProvider(this.context.getContentResolver(), "connecttype", null, null);
    }

    public MisStatus getMisStatus() {
        MirrorLogger.info3(TAG, "getMisStatus");
        // Returns null when the provider call yields no bundle. Otherwise each flag is true only
        // for the exact string "connected", so missing or other values read as false.
        BaseBundle bundle = DalviDexCaller.callProviderIfRunning(this.context, "connecttype", null, null);
        if (bundle == null) {
            MirrorLogger.info3(TAG, "getMisStatus return null");
            return null;
        }

        MisStatus result = new MisStatus();
        result.basicConnected = "connected".equals(bundle.getString("basic"));
        result.advConnected = "connected".equals(bundle.getString("adv"));
        result.idHash = bundle.getString("id_hash");
        result.btMacHash = bundle.getString("bt_mac_hash");
        result.softBusType = bundle.getString("soft_bus");
        return result;
    }

    /**
     * Maximum STREAM_MUSIC index, captured in the constructor.
     */
    public final int maxVolume;
    public final ThermalStateManager.ThermalListener volumeCallback;
    public AudioManager audioManager;
    /**
     * Scheduled 1 s after the screen-on broadcast, it repeats the screen-on status once the screen
     * has settled.
     */
    public final Runnable postSendScreenStatusRunnable = new Runnable() {
        @Override
        public void run() {
            MirrorLogger.debug(TAG, "postSendScreenStatusMessageRunnable:");
            if (powerManager == null) {
                return;
            }

            // Without registered receivers, screenOn is not kept current by broadcasts, so it is
            // re-read unless display 0 is active. With receivers registered, the field is trusted
            // as is.
            if (!receiversRegistered && !DisplayManagerImpl.getInstance().isDisplayActive(0)) {
                screenOn = DeviceUtils2.isScreenOn(context);
            }

            // Sends a second screenOff=false only while the screen is still on; if it went off
            // during the delay, nothing is sent here.
            if (!screenOn) {
                return;
            }
            sendScreenStatus(false);
        }
    };

    /**
     * Handles secure-window changes per display. The main display is layer stack 0 and any other
     * stack is looked up by display id. Results go out over the connection manager or Lyra, or
     * turn into a virtual-main-screen update.
     */
    public final IMirrorManager.SecureWinCallback secureWinCallback =
            new IMirrorManager.SecureWinCallback() {
                @Override
                public void onSecureWinStatus(int securityState, int layerStackId) {
                    boolean isWorking = ConnectionHelper.getInstance().hasOtherConnectedDevice();
                    MirrorLogger.debug(TAG, "onSecureWinStatus changed:"
                            + securityState
                            + ", layerStackId:"
                            + layerStackId
                            + ", isWorking:" + isWorking);

                    MirrorDisplay displayImpl;
                    if (layerStackId == 0) {
                        // secureWinEnabled is recorded before the display lookup and before the
                        // isWorking check, so it stays current even when nothing is sent.
                        secureWinEnabled = securityState == 1;
                        displayImpl = DisplayManagerImpl.getInstance().getMainDisplay();
                    } else {
                        displayImpl = DisplayManagerImpl.getInstance().findDisplayByDisplayId(layerStackId);
                    }

                    if (displayImpl == null) {
                        MirrorLogger.debug(TAG, "onSecureWinStatus find display fail. layerStackId:"
                                + layerStackId);
                        return;
                    }

                    // 在共享的情况下有安全显示，才进行操作
                    if (!isWorking) {
                        return;
                    }

                    DeviceStatusMessage message = DeviceStatusHelper.createStatusMessage();
                    // A display that is not a mirror routes the change into
                    // virtualMainScreenSecure, and from there into the batched main-security
                    // check, instead of sending directly.
                    if (!displayImpl.getConfig().isMirror()) {
                        updateVirtualMainScreenSecure(securityState == 1);
                        return;
                    }

                    message.securityEnter = securityState == 1;
                    message.screenId = displayImpl.getScreenId();
                    // 获取对端设备号
                    String deviceId = ConnectionManagerImpl.getInstance().getTerminalNameById(
                            message.screenId);
                    // When the connection manager knows the peer, the message goes out through
                    // sendSecurityMsg with the flag true and the Lyra path is skipped.
                    if (ConnectionManagerImpl.getInstance().findTerminalById(deviceId) != null) {
                        sendSecurityMsg(message, true);
                        return;
                    }

                    LyraManager lyraManager = LyraManager.getInstance();
                    // The Lyra path needs a LyraManager that exists and is connected.
                    if (lyraManager == null || !lyraManager.isConnected()) {
                        return;
                    }

                    // The per-device packet goes out only once Lyra is initialized, but the
                    // MessageSender send at the end runs for any connected Lyra manager.
                    if (lyraManager.isInitialized()) {
                        ChannelBinding peerDevice =
                                DeviceRegistry.getChannelBinding(deviceId);
                        if (peerDevice != null) {
                            // Wraps the message as an OutgoingPacket with no target and no
                            // progress callback; the packet bytes are built lazily in getPacket.
                            peerDevice.sendPacketWithOptions(new OutgoingPacket() {
                                @Override
                                public int getClassType() {
                                    return message.getClassType();
                                }

                                @Override
                                public Packet getPacket() {
                                    return LyraUtils.packetFromBytes(message);
                                }

                                @Override
                                public MessageSendCallback getTarget() {
                                    return null;
                                }

                                @Override
                                public PacketTransferProgressCallback getProgressCallback() {
                                    return null;
                                }
                            }, false, false);
                        } else {
                            MirrorLogger.warn3(TAG, "onSecureWinStatus: invalid remote device: " + peerDevice);
                        }
                    }
                    // Sent to "AndroidPadCar" devices whenever Lyra is connected, even if the
                    // per-device send above was skipped or failed.
                    MessageSender.sendToDevices(message, List.of("AndroidPadCar"));
                }
            };

    /**
     * True only while the screen is believed on and the system receivers are registered.
     */
    public boolean isScreenOnAndListening() {
        return screenOn && receiversRegistered;
    }

    public boolean isKeyguardLocked() {
        return keyguardLocked;
    }

    /**
     * Refreshes the shared keyguard state and returns true when the device is unlocked; that is
     * the inverse of isKeyguardLocked.
     */
    public boolean refreshKeyguardLocked() {
        keyguardLocked = keyguardManager.isKeyguardLocked();
        return !keyguardLocked;
    }

    public boolean isVirtualMainScreenSecure() {
        return virtualMainScreenSecure;
    }

    /**
     * Repeating the same value is ignored. A real change starts the batched executor, which then
     * re-evaluates the combined main-screen security.
     */
    public final void updateVirtualMainScreenSecure(boolean secure) {
        if (virtualMainScreenSecure == secure) {
            MirrorLogger.debug(TAG, "mVirtualMainScreenIsSecure already in state = " + secure);
            return;
        }
        virtualMainScreenSecure = secure;
        securityNotifyExecutor.start();
    }

    /**
     * False both when tracking is off (null set) and when no app uses the camera.
     */
    public final boolean isUsingCamera() {
        return usingCameraApps != null && !usingCameraApps.isEmpty();
    }

    /**
     * When the screen is not interactive, calls requestWakeUp(false), which skips the already-on
     * branch and goes straight to acquiring a wake lock.
     */
    public void checkScreenInteractive() {
        if (!powerManager.isInteractive()) {
            requestWakeUp(false);
        }
    }

    /**
     * Injects a power key down followed by an up through InputController, only when the screen is
     * interactive.
     */
    public void pulseDisplayState() {
        if (DeviceUtils2.isScreenInteractive(powerManager)) {
            InputController.getInstance().injectKey(true, KeyEvent.KEYCODE_POWER, 0, 0);
            InputController.getInstance().injectKey(false, KeyEvent.KEYCODE_POWER, 0, 0);
        }
    }

    /**
     * Maps a 0–100 percentage onto the music stream index. Example: maxVolume 15 and volume 50
     * give (int)(15*0.5)=7, and 100 gives 15.
     */
    public void setVolume(int volume) {
        SinkViewController.getInstance().recordVolume();
        MirrorLogger.info3(TAG, "volume:" + volume);
        // The cast truncates toward zero, so 33% of 15 (4.95) becomes 4.
        int value = (int) (maxVolume * (volume / 100.0f));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Converts the current index back to a percentage. Example: index 7 of 15 gives
     * (int)(46.67)=46, so a setVolume(50) round trip reads back 46. An exception leaves the index
     * at 0, which reports 0.
     */
    public int getVolume() {
        MirrorLogger.info3(TAG, "getVolume.");
        int volume = 0;
        try {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (NullPointerException e) {
            e.printStackTrace();
            MirrorLogger.error(TAG, "getVolume error: " + e);
        }

        return (int) (volume * 1.0f / maxVolume * 100);
    }

    public NonCarSynergyManager getSecondaryHelper() {
        return secondaryHelper;
    }

    /**
     * Resetting lastNotifyMainSecure to false first makes a secure main screen count as a change,
     * so a freshly opened display receives the secure state.
     */
    public void onMainDisplayOpened() {
        lastNotifyMainSecure = false;
        virtualMainScreenSecure = secureWinEnabled;
        MirrorLogger.debug(TAG, "onMainDisplayOpen");
        sendMainSecurityMsgIfChanged();
    }

    /**
     * With wakeUp true and the screen already interactive, the state is corrected to on and
     * re-sent. In every case the backlight timer is reset and a new wake lock tagged
     * "mirror:wakeup" is acquired.
     */
    public void requestWakeUp(boolean wakeUp) {
        if (wakeUp && DeviceUtils2.isScreenInteractive(powerManager)) {
            MirrorLogger.warn3(TAG, "request wakeup when screen is on");
            screenOn = true;
            sendScreenStatus(false);
        }

        InputController.resetBacklightOffTime();

        PowerManager.WakeLock wakeLock = Mirror.getApp().getPowerManager()
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mirror:wakeup");
        wakeLock.acquire(0);
    }

    /**
     * The main screen counts as secure when the virtual main screen is secure or a call is active.
     * The result is sent only when it differs from lastNotifyMainSecure. Example: virtual false
     * and in a call give true; if the last value was false, it is sent, and an identical second
     * call sends nothing.
     */
    public final void sendMainSecurityMsgIfChanged() {
        boolean secure = false;
        boolean inCall = isInCallingState();
        MirrorLogger.debug(TAG, "checkSendMainSecurityMsg mVirtualMainScreenIsSecure:"
                + virtualMainScreenSecure + "isInCallingState:" + inCall);
        if (virtualMainScreenSecure) {
            secure = true;
        }
        if (inCall) {
            secure = true;
        }

        boolean changed = false;
        // The comparison and the update happen together under lock, so racing callers send at most
        // one message per transition.
        synchronized (lock) {
            if (secure != lastNotifyMainSecure) {
                changed = true;
                lastNotifyMainSecure = secure;
            } else {
                MirrorLogger.debug(TAG, "mLastNotifyMainSecureState remains.  no need to send security msg :"
                        + lastNotifyMainSecure);
            }
        }

        // The status broadcast goes out whenever the value changed, even if the per-device steps
        // below stop early.
        if (changed) {
            DeviceStatusHelper.sendDeviceStatus(secure, inCall, false);
        }

        // The do-while(false) lets each missing step (no change, no main display, no terminal
        // name) leave with break instead of nesting.
        do {
            if (!changed) {
                break;
            }
            MirrorDisplay displayImpl = DisplayManagerImpl.getInstance().getMainDisplay();
            if (displayImpl == null) {
                break;
            }
            String deviceId = ConnectionManagerImpl.getInstance().getTerminalNameById(displayImpl.getScreenId());
            if (deviceId == null) {
                break;
            }
            onSendMainSecurityMsg(deviceId, secure ? 1 : 0);
        } while (false);
    }

    /**
     * Mirrors the secure state into the show_ime_with_hard_keyboard setting while the keyboard is
     * shared, then lights the screen when entering secure mode on a peer that supports it.
     */
    public final void onSendMainSecurityMsg(String peerTerminalId, int secureEnterSecurityMode) {
        MirrorLogger.debug(TAG, "onSendMainSecurityMsg deviceId:"
                + peerTerminalId + ", secureState:" + secureEnterSecurityMode);

        boolean isPhoneShareKeyboard = HidKeyboardManager.isKeyboardShared();
        // Only values 1 and 0 touch the setting, and only when the keyboard is shared; otherwise
        // it is left as it is.
        if (secureEnterSecurityMode == 1 && isPhoneShareKeyboard) {
            Settings.Secure.putInt(Mirror.getApp().getContentResolver(),
                    "show_ime_with_hard_keyboard", 1);
        } else if (secureEnterSecurityMode == 0 && isPhoneShareKeyboard) {
            Settings.Secure.putInt(Mirror.getApp().getContentResolver(),
                    "show_ime_with_hard_keyboard", 0);
        }

        // 安全窗口打开，需要把屏幕点亮；距上次熄屏不足5秒时延后点亮
        if (secureEnterSecurityMode == 1 && isSecurityEnabledFor(peerTerminalId)) {
            // abs keeps the gap non-negative even if the clock moved backwards. Example: the
            // backlight went off 2000 ms ago, so the screen is lit after 6000 - 2000 = 4000 ms,
            // about 6 s after it went off.
            long offTime = Math.abs(System.currentTimeMillis() - InputController.getBacklightOffTime());
            if (offTime < 5 * 1000L) {
                Mirror.getApp().getMainHandler().postDelayed(() -> turnOnScreen(),
                        6 * 1000 - offTime);
                return;
            }
            turnOnScreen();
        }
    }

    /**
     * True at once for peers that support mirroring. Other peers need remote support and a known
     * remote status reporting version 10 or later; an unknown status gives false.
     */
    public final boolean isSecurityEnabledFor(String peerTerminalId) {
        if (FusionUtils.isSupportMirror(peerTerminalId)) {
            return true;
        }
        DeviceStatus2 ds = RemoteDeviceStatusManager.getInstance().getDeviceStatus(peerTerminalId);
        boolean deviceStatusReady = ds != null && ds.isVersion10OrLater();
        return FusionUtils.isSupportRemote(peerTerminalId) && deviceStatusReady;
    }

    /**
     * The 3000 ms timed acquire releases the lock on its own, so no release call is needed.
     */
    public void turnOnScreen() {
        MirrorLogger.debug(TAG, "turnOnScreen");
        screenWakeLock.acquire(3000);
        InputController.resetBacklightOffTime();
    }

    /**
     * Handles the system broadcasts registered by the start methods. Most branches send only when
     * some local-network, PC or share terminal is connected.
     */
    public class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MirrorLogger.debug(TAG, "onReceive action=" + (intent == null ? "<null intent>" : intent.getAction()));
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            // Evaluated fresh for each broadcast, so the sends follow the connections as they are
            // when the intent arrives.
            boolean soc =
                    ConnectionManagerImpl.getInstance().findAnyTerminal(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL.or(ConnectionManagerImpl.IS_PC_TERMINAL).or(ConnectionManagerImpl.IS_SHARE_TERMINAL)) != null;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (soc) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // A scale of 0 skips the update, which avoids division by zero. Example: level
                    // 57 and scale 100 give 57; level 3 and scale 4 give 75.
                    if (scale != 0) {
                        int percent = level * 100 / scale;
                        // Only an actual change is forwarded. The low-battery manager gets both
                        // the old and new percentage, along with the current keyguard state.
                        if (percent != batteryPercent) {
                            int oldValue = batteryPercent;
                            batteryPercent = percent;
                            sendBatteryPercent(batteryPercent);
                            sendSoftApInfoMessage(ConnectionManagerImpl.getInstance().findPcAccountTerminal());
                            LowBatteryManager.getInstance().onBatteryChanged(oldValue, batteryPercent, keyguardLocked);
                        }
                    }
                }
            } else {
                String volumeLogFormat = "Volume changed, type:%d, value:%d";
                // Screen off marks the state off, resets the backlight timer, reports
                // screenOff=true and sends lock state 1 to DeviceCtrlHandler.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    screenOn = false;
                    InputController.resetBacklightOffTime();
                    sendScreenStatus(true);
                    DeviceCtrlHandler.getInstance().sendLockState(1);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    screenOn = true;
                    InputController.resetBacklightOffTime();

                    sendScreenStatus(false);

                    // A shut-down scheduler rejects new tasks, so the state is checked first and a
                    // rejection from a shutdown racing this call is caught and logged.
                    if (!mScheduler.isShutdown() && !mScheduler.isTerminated()) {
                        try {
                            mScheduler.schedule(postSendScreenStatusRunnable, 1, TimeUnit.SECONDS);
                        } catch (RejectedExecutionException e) {
                            MirrorLogger.warn3(TAG, e.getMessage());
                        }
                    }
                    DeviceCtrlHandler.getInstance().sendLockState(0);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    // USER_PRESENT, connectivity, power-save and hang-up actions are registered
                    // only by startPhoneListener; pads never receive them.
                    if (soc) {
                        sendKeyguardStatus(false);
                    }

                    NotificationUtils.refreshNotifications();

                    // Trust components are told the device is unlocked even when no terminal is
                    // connected, unlike the keyguard status message above.
                    LocalTrustManager.getInstance().onKeyguardChanged(false);
                    MiTrustSdkHelper.getInstance().onKeyguardChanged(false);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (soc) {
                        sendPhoneNetState(NetworkUtils.getNetworkType(DeviceStatusManager.this.context));
                        sendSoftApInfoMessage(ConnectionManagerImpl.getInstance().findPcAccountTerminal());
                    }
                } else if ("miui.intent.action.POWER_SAVE_MODE_CHANGED".equals(action)) {
                    if (soc) {
                        LowBatteryManager.getInstance().onPowerSaveModeChanged(intent.getBooleanExtra("POWER_SAVE_MODE_OPEN", false));
                    }

                } else if (NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(action)) {
                    MirrorLogger.debug(TAG, "dnd mode changed.");
                    DeviceCtrlHandler.getInstance().sendDndState(NotificationUtils.getInterruptionFilter());
                } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                    int type = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                    int value = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                    MirrorLogger.debug(TAG, String.format(volumeLogFormat, new Object[]{type, value}));
                    // Only STREAM_MUSIC changes are forwarded; other stream types are just logged.
                    if (type == AudioManager.STREAM_MUSIC) {
                        DeviceCtrlHandler.getInstance().sendVolumeState(value);
                    }
                } else if ("miui.intent.action.HANG_UP_CHANGED".equals(action)) {
                    boolean hangUpEnable = intent.getBooleanExtra("hang_up_enable", false);
                    // Only when hang-up is disabled is the screen state re-read and resent.
                    if (!hangUpEnable) {
                        // 重新读取屏幕状态，有变化时重发
                        boolean oldValue = screenOn;
                        screenOn = DeviceUtils2.isScreenInteractive(powerManager);
                        if (screenOn != oldValue) {
                            MirrorLogger.info3(TAG, "update screen status after hangup, on: " + screenOn);
                            resendScreenStatus();
                        }
                    }
                    DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
                    if (displayManager != null) {
                        displayManager.refreshDisplayState();
                        // When hang-up becomes enabled while display 0 is an opened CarDisplay,
                        // playback is paused.
                        if (hangUpEnable) {
                            final MirrorDisplay displayInfo = displayManager.getDisplayMap().get(0);
                            if (displayInfo instanceof CarDisplay && displayInfo.isOpened()) {
                                MirrorLogger.info3(TAG, "try pause playback on hang up");
                                PlaybackPauser.getInstance().tryPausePlayback(null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to car-connection broadcasts, routing each by its soft_bus extra to the IDM or Lyra
     * handling.
     */
    public static class MisReceiver extends BroadcastReceiver {
        // 处理通过IDM连接的通知
        public static void handleIdmNotice(String idHash, String btMacHash,
                                           String connectType, String connectState) {
            MirrorLogger.info3(TAG, "receive mis notice, mis has connected with car by [IDM]"
                    + ", idHash=" + idHash
                    + ", btMacHash=" + btMacHash
                    + ", type=" + connectType
                    + ", state=" + connectState);

            // Only non-pad devices act, and only for the "adv" connect type. Disconnect tears down
            // the group of the terminal with that id hash; connect sets the connected flag before
            // notifying the connector.
            if (DeviceUtils2.isNotPad() && "adv".equals(connectType)) {
                if ("disconnected".equals(connectState)) {
                    ConnectionManagerImpl.getInstance().getMisConnector().onMisDisconnected();
                    Terminal target = Terminal.forId(idHash);
                    TerminalGroup group = ConnectionManagerImpl.getInstance().findGroupOf(target);
                    if (group != null) {
                        ConnectionManagerImpl.getInstance().exitGroupAndDisconnect(group);
                    }
                } else if ("connected".equals(connectState)) {
                    ConnectionManagerImpl.getInstance().getMisConnector().setMisConnected(true);
                    ConnectionManagerImpl.getInstance().getMisConnector().onMisConnected(idHash, btMacHash);
                }
            }
        }

        // 处理通过LYRA连接的通知
        public static void handleLyraNotice(String idHash, String connectType, String connectState) {
            MirrorLogger.info3(TAG, "receive mis notice, mis has connected with car by [LYRA]"
                    + ", idHash=" + idHash
                    + ", type=" + connectType
                    + ", state=" + connectState);

            // With the same non-pad and "adv" filter, the Lyra sender thread stops on disconnect,
            // and on connect it starts before the car connection is requested.
            if (DeviceUtils2.isNotPad() && "adv".equals(connectType)) {
                if ("disconnected".equals(connectState)) {
                    LyraMessageSender.getInstance().stopThread();
                } else if ("connected".equals(connectState)) {
                    LyraMessageSender.getInstance().startThread();
                    requestCarConnect(idHash);
                }
            }
        }

        /**
         * A return of -2 ends the current attempt through onConnectEnd and retries once, 150 ms
         * later, on a named task. The retry's result is not checked, so there is at most one
         * retry.
         */
        public static void requestCarConnect(String idHash) {
            if (-2 == ConnectHelper.getInstance().connectCarFromPhone(idHash)) {
                ConnectHelper.getInstance().onConnectEnd(idHash);
                Mirror.getApp().getMainHandler().postDelayed(
                        () -> Mirror.runNamedTask("phone-connect-car",
                                () -> ConnectHelper.getInstance().connectCarFromPhone(idHash)
                        ),
                        150);
            }
        }

        /**
         * Handles only the car-connect action, only while the connectivity service is enabled, and
         * skips broadcasts flagged send_by_mirror, such as those sent by broadcastMisConnected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.xiaomi.mis.intent.action.MIS_CAR_CONNECT".equals(action)
                    && SettingsUtils.isConnectivityServiceEnabled()
                    && !intent.getBooleanExtra("send_by_mirror", false)) {
                String idHash = intent.getStringExtra("id_hash");
                String btMacHash = intent.getStringExtra("bt_mac_hash");
                String connectType = intent.getStringExtra("connecttype");
                String connectState = intent.getStringExtra("connectstate");
                String softBus = intent.getStringExtra("soft_bus");
                MirrorLogger.debug("DeviceStatusManager", "MisReceiver onReceive action=" + action);
                if ("idm".equals(softBus)) {
                    handleIdmNotice(idHash, btMacHash, connectType, connectState);
                } else if ("lyra".equals(softBus)) {
                    handleLyraNotice(idHash, connectType, connectState);
                } else {
                    softBus = "idm";
                    handleIdmNotice(idHash, btMacHash, connectType, connectState);
                }
                // Only "adv" notices are reported, with the resolved soft bus as the enable_type.
                if ("adv".equals(connectType)) {
                    Map map = new HashMap<>();
                    map.put("enable_type", softBus);
                    ReportUtils.trackWithTip("broadcast_success", "758.34.0.1.36474", map);
                }
            }
        }

    }

    /**
     * Snapshot filled by getMisStatus from the provider bundle; the flags are true only for the
     * literal "connected".
     */
    public static class MisStatus {
        public boolean basicConnected;
        public boolean advConnected;
        public String idHash;
        public String btMacHash;
        public String softBusType;

        @Override
        public String toString() {
            return "MisStatus{" +
                    "advConnected=" + advConnected +
                    ", basicConnected=" + basicConnected +
                    ", idHash='" + idHash + '\'' +
                    ", btMacHash='" + btMacHash + '\'' +
                    ", soft_bus_type='" + softBusType + '\'' +
                    '}';
        }
    }

    /**
     * Resends the cached screen state without re-reading it, with screenOff set to !screenOn.
     */
    public void resendScreenStatus() {
        sendScreenStatus(!screenOn);
    }

    /**
     * Re-reads the lock state from KeyguardManager before sending, in contrast to
     * sendKeyguardStatus, which trusts its argument.
     */
    public void syncKeyguardStatus() {
        keyguardLocked = keyguardManager.isKeyguardLocked();
        MirrorLogger.info3(TAG, "sendKeyguardStatusMessage() mIsKeyguardLocked: "
                + keyguardLocked);
        sendKeyguardStatus(keyguardLocked);
    }

    /**
     * Type 16 message, sent from appOpActiveListener and checkRecordingApps.
     */
    public void sendScreenRecord(boolean isStart) {
        DeviceStatusMessage statusMsg = new DeviceStatusMessage();
        statusMsg.type = 16;
        statusMsg.screenRecord = isStart;
        FusionUtils.broadcastDeviceStatus(statusMsg, false);
    }

    public final void sendSecurityMsg(DeviceStatusMessage message, boolean reliable) {
        // Main-screen messages are suppressed during a call while the secure window is not
        // enabled. Example: screenId 0, callingState 1 and secureWinEnabled false cause an early
        // return, while screenId 2 under the same conditions is still sent.
        if (!secureWinEnabled && callingState == 1 && message.screenId == 0) {
            MirrorLogger.debug(TAG, "sendSecurityMsg return ");
            return;
        }
        // Recording the value for screenId 0 keeps sendMainSecurityMsgIfChanged comparing against
        // what was actually sent.
        if (message.screenId == 0) {
            lastNotifyMainSecure = message.securityEnter;
            MirrorLogger.debug(TAG, "sendSecurityMsg , mLastNotifyMainSecureState:" + lastNotifyMainSecure);
        }
        FusionUtils.broadcastDeviceStatus(message, reliable);
    }

    public final boolean isInCallingState() {
        return callingState == 1;
    }

    /**
     * Watches only the exact secure key "key_invisible_mode_state" (notifyForDescendants false);
     * changes reach sInvisibleModeObserver on the main handler.
     */
    public final void registerInvisibleModeObserver(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(
                Settings.Secure.getUriFor("key_invisible_mode_state"), false,
                sInvisibleModeObserver);
    }

    public final void unregisterInvisibleModeObserver(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.unregisterContentObserver(sInvisibleModeObserver);
    }

    /**
     * Called before the callback is registered and after it is unregistered, so a stale value
     * never survives a listener cycle.
     */
    public final void resetSecureWinEnabled() {
        secureWinEnabled = false;
    }

    /**
     * Clears the occluded flag on the car helper even when no listener was ever registered. The
     * listener object is kept for the next registration.
     */
    public final void unregisterOccludedListener() {
        statusHelper.setOccluded(false);
        if (occludedChangedListener == null) {
            return;
        }
        SystemUtils.unregisterOccludedChangedListener(occludedChangedListener);
    }

    /**
     * Creates the binder stub once and reuses it. Each change is sent to the share terminal and
     * stored on the car helper.
     */
    public final void registerOccludedListener() {
        if (occludedChangedListener == null) {
            occludedChangedListener = new IOccludedChangedListener.Stub() {
                @Override
                public void onOccludedChangedCallback(boolean value) {
                    MirrorLogger.info3(TAG, "onOccludedChangedCallback ,value = " + value);
                    sendAppOverLockScreen(value);
                    statusHelper.setOccluded(value);
                }
            };
        }
        SystemUtils.registerOccludedChangedListener(occludedChangedListener);
    }


    /**
     * Created in the constructor; it is never null once construction finishes.
     */
    public SecurityNotifyExecutor securityNotifyExecutor;

    /**
     * The flag maps to 1 or 0, and an unchanged value returns early. Example: from the initial -1,
     * setCallingState(false) stores 0 and starts the executor; a second false is ignored.
     */
    public void setCallingState(boolean isCallingState) {
        if (callingState == (isCallingState ? 1 : 0)) {
            MirrorLogger.debug(TAG, "setCallingState already in state = " + isCallingState);
            return;
        }
        callingState = isCallingState ? 1 : 0;
        securityNotifyExecutor.start();
    }

    /**
     * The pad variant registers fewer actions, no secure-window callback, observers or occluded
     * listener, and it starts the reflective op watch. The snapshot and listener steps after the
     * guarded block run on every call.
     */
    public void startPadListener() {
        MirrorLogger.debug(TAG, "startPadListener：");
        if (!receiversRegistered) {
            receiversRegistered = true;
            MirrorLogger.info3(TAG, "startPadListener register receivers");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            // Registered with no permission, a null handler and flag 2; the screen state is read
            // right after so screenOn matches reality.
            SdkCompatUtils.registerReceiverCompat(this.context, this.systemEventReceiver, intentFilter, null, (Handler) null, 2);
            screenOn = DeviceUtils2.isScreenInteractive(powerManager);
        }

        // Pads read the battery synchronously here, while startPhoneListener does it on a
        // background task.
        final BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            sendBatteryPercent(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        }

        sendScreenStatus(!screenOn);
        keyguardLocked = keyguardManager.isKeyguardLocked();
        sendKeyguardStatus(keyguardLocked);
        // Starts the op watch through the reflective handle, only when it was resolved;
        // stopListener ends it by listener.
        try {
            if (startWatchingActiveMethod != null) {
                startWatchingActiveMethod.invoke(appOpsManager,
                        new int[]{10042},
                        appOpActiveListener);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Removing any pending delayed disconnect means a lock that happened before this restart
        // cannot close a mirror that has just started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            keyguardManager.addKeyguardLockedStateListener(Mirror.getWorkExecutor(), keyguardLockedListener);
            Mirror.getApp().getMainHandler().removeCallbacks(delayDisconnectRunnable);
        }

        // Recreated only when shut down, so a repeated start keeps the existing scheduler and any
        // task already queued on it.
        if (mScheduler.isShutdown()) {
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Registers the full phone set of broadcasts, secure-window callback, invisible-mode observer
     * and occluded listener once, then sends a complete status snapshot on every call.
     */
    public void startPhoneListener() {
        MirrorLogger.debug(TAG, "startPhoneListener:");
        if (!receiversRegistered) {
            receiversRegistered = true;
            MirrorLogger.info3(TAG, "startPhoneListener register receivers");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("miui.intent.action.POWER_SAVE_MODE_CHANGED");
            intentFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            intentFilter.addAction("miui.intent.action.HANG_UP_CHANGED");
            SdkCompatUtils.registerReceiverCompat(this.context, this.systemEventReceiver, intentFilter, null, (Handler) null, 2);

            // The secure-window callback is registered only when a mirror manager exists, and
            // secureWinEnabled is cleared first so stale state is not reported.
            if (Mirror.getApp().getMirrorManager() != null) {
                resetSecureWinEnabled();
                Mirror.getApp().getMirrorManagerInterface()
                        .regSecureWinCallback(secureWinCallback);
            }

            registerInvisibleModeObserver(Mirror.getApp());
            registerOccludedListener();
            screenOn = DeviceUtils2.isScreenInteractive(powerManager);
        }

        // Battery is read on a named background task, so it may arrive after the messages sent
        // below.
        Mirror.runNamedTask("DSM-startListener", () -> {
            final BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                sendBatteryPercent(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            }
        });
        sendPhoneNetState(NetworkUtils.getNetworkType(context));
        // Used storage is total minus available at the moment of the call.
        sendUsedStorage(DeviceUtils2.getTotalStorage(context) - DeviceUtils2.getAvailableStorage(context));
        sendScreenStatus(!screenOn);

        // The lock state is read fresh and sent to peers, and also stored on the car helper.
        keyguardLocked = keyguardManager.isKeyguardLocked();
        sendKeyguardStatus(keyguardLocked);
        statusHelper.setKeyguard(keyguardLocked);

        sendP2pStatus();
        sendInvisibleMode();
        sendAccountHash(DeviceUtils2.getAccountId(context));

        // A reading of 0 is skipped, so no temperature message is sent until ThermalStateManager
        // has a value.
        int temperature = ThermalStateManager.getInstance().getTemperature();
        if (temperature != 0) {
            sendTemperature(temperature);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            keyguardManager.addKeyguardLockedStateListener(Mirror.getWorkExecutor(),
                    keyguardLockedListener);
            Mirror.getApp().getMainHandler().removeCallbacks(delayDisconnectRunnable);
        }

        if (mScheduler.isShutdown()) {
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Undoes both start methods. Each unregister step catches its own failure, so one error does
     * not leave later registrations in place.
     */
    public void stopListener() {
        MirrorLogger.info3(TAG, "stopListener");
        // Shut down first; later schedule attempts are rejected, which is why the screen-on branch
        // checks for shutdown and catches RejectedExecutionException.
        mScheduler.shutdown();

        // Receiver, observer, occluded-listener and secure-window cleanup happen only if a start
        // method registered them, and the flag is cleared last.
        if (receiversRegistered) {
            MirrorLogger.info3(TAG, "stopListener unregister receivers");
            try {
                context.unregisterReceiver(systemEventReceiver);
            } catch (Exception e) {
                MirrorLogger.error(TAG, "stopListener, unregisterReceiver error:" + e);
            }

            try {
                unregisterInvisibleModeObserver(Mirror.getApp());
            } catch (Exception e) {
                MirrorLogger.error(TAG, "unregisterInvisibleModeObserver error:" + e);
            }

            unregisterOccludedListener();

            if (Mirror.getApp().getMirrorManager() != null) {
                Mirror.getApp().getMirrorManagerInterface().unRegSecureWinCallback();
                resetSecureWinEnabled();
            }

            receiversRegistered = false;
        }

        // The keyguard listener is removed and the delayed disconnect cancelled regardless of
        // receiversRegistered, with removal errors only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                keyguardManager.removeKeyguardLockedStateListener(keyguardLockedListener);
            } catch (Exception e) {
                MirrorLogger.warn2(TAG, "removeKeyguardLockedStateListener error:", e);
            }
            Mirror.getApp().getMainHandler().removeCallbacks(delayDisconnectRunnable);
        }

        try {
            // The reflective watch started in start*Listener is ended by removing its listener.
            if (startWatchingActiveMethod != null) {
                appOpsManager.stopWatchingActive(appOpActiveListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 19 message sent through CarAdapter. When the camera is in use, the screen id comes from
     * the package; 0 is replaced by -1, and the default is kept if no DisplayManagerImpl exists.
     */
    public void sendCameraUsage(boolean usingCamera, String packageName) {
        DeviceStatusMessage message = new DeviceStatusMessage();
        message.type = 19;
        message.usingCamera = usingCamera;
        if (usingCamera) {
            final DisplayManagerImpl ins = DisplayManagerImpl.getInstance();
            if (ins != null) {
                final int screenId = ins.getScreenIdByPackageName(packageName);
                message.screenId = screenId;
                if (screenId == 0) {
                    message.screenId = -1;
                }
            }
        }
        CarAdapter.sendMessage(message, null, null);
    }

    /**
     * Seeds usingCameraApps with apps already using the camera before subscribing, so the listener
     * starts from the current state.
     */
    public void registerCameraActiveListener() {
        MirrorLogger.debug(TAG, "registerCameraActiveListener");
        initCameraActiveApps();
        cameraActiveListener = (op, uid, packageName, active) -> {
            MirrorLogger.debug(TAG, "onOpActiveChanged: " + op + ", uid:" + uid + ", packageName:" + packageName + ", active:" + active);
            ConcurrentSkipListSet usingApps = usingCameraApps;
            if (usingApps == null) {
                MirrorLogger.debug(TAG, "usingCameraApps is null.");
                return;
            }
            if (active) {
                usingApps.add(packageName);
                // Only the change from zero to one user sends true. Example: {} plus A gives size
                // 1 and sends; then adding B gives size 2 and sends nothing.
                if (usingApps.size() == 1) {
                    sendCameraUsage(true, packageName);
                    statusHelper.setUsingCamera(true);
                }
            } else {
                usingApps.remove(packageName);
                // False goes to peers at once, but the car helper is cleared only if the set is
                // still empty 1000 ms later. Example: A stops and B starts 500 ms later, so peers
                // see false then true while the helper stays true.
                if (usingApps.isEmpty()) {
                    sendCameraUsage(false, packageName);
                    // 延迟1秒，期间无应用重新使用摄像头才更新状态
                    Mirror.getApp().getMainHandler().postDelayed(() -> {
                        if (!isUsingCamera()) {
                            statusHelper.setUsingCamera(false);
                        }
                    }, 1000);
                }
            }
        };
        // Uses the public startWatchingActive overload with the camera op string and the work
        // executor; unregisterCameraActiveListener stops it with the same listener.
        appOpsManager.startWatchingActive(new String[]{AppOpsManager.OPSTR_CAMERA},
                Mirror.getWorkExecutor(), cameraActiveListener);
    }

    /**
     * Does nothing unless a listener exists. Setting the set to null makes later callbacks return
     * early and isUsingCamera report false.
     */
    public void unregisterCameraActiveListener() {
        MirrorLogger.debug(TAG, "unregisterCameraActiveListener");
        if (cameraActiveListener != null) {
            appOpsManager.stopWatchingActive(cameraActiveListener);
            cameraActiveListener = null;
            usingCameraApps = null;
        }
    }

    public final void initCameraActiveApps() {
        // A new set replaces any previous one on every call, even when the reflective handles are
        // missing.
        usingCameraApps = new ConcurrentSkipListSet<>();
        // All four reflective handles are required; if any is null the set stays empty and nothing
        // is sent.
        if (getPackagesForOpsMethod == null || getPackageNameMethod == null
                || getOpsMethod == null || isRunningMethod == null) {
            MirrorLogger.debug(TAG, "checkCameraActive reflect method is null");
            return;
        }
        try {
            Object object = getPackagesForOpsMethod.invoke(appOpsManager,
                    new Object[]{new int[]{AppOpsManager.OP_CAMERA}});
            if (object == null) {
                MirrorLogger.debug(TAG, "mGetPackagesForOpsMethod invoke is null");
                return;
            }

            List packageOpsList = (List) object;
            String packageName;
            boolean used;
            // A package counts as using the camera if any of its entries is running. Entries are
            // read through the cached handles, not through private fields.
            for (Object packageOps : packageOpsList) {
                packageName = (String) getPackageNameMethod.invoke(packageOps);
                List opEntryList = (List) getOpsMethod.invoke(packageOps);
                if (opEntryList == null) {
                    MirrorLogger.debug(TAG, "entryList is null");
                    continue;
                }
                used = false;
                for (Object opEntry : opEntryList) {
                    if ((boolean) isRunningMethod.invoke(opEntry)) {
                        used = true;
                        break;
                    }
                }
                if (used) {
                    usingCameraApps.add(packageName);
                    MirrorLogger.debug(TAG, "checkCameraActive running packageName = " + packageName);
                }
            }
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "checkCameraActive error: ", e);
        }

        // The set sorts by natural order, so first() is the alphabetically smallest package and it
        // decides the reported screen id.
        if (!usingCameraApps.isEmpty()) {
            sendCameraUsage(true, (String) usingCameraApps.first());
            statusHelper.setUsingCamera(true);
        }
    }

    /**
     * Batched runner created in the constructor. Each start() from setCallingState or
     * updateVirtualMainScreenSecure leads to runBatch, which re-evaluates and sends only changed
     * main-screen security.
     */
    public class SecurityNotifyExecutor extends BatchedTask {
        public SecurityNotifyExecutor(Handler handler) {
            super("SecurityNotifyTaskExecutor", handler);
        }

        @Override
        public void runBatch() {
            sendMainSecurityMsgIfChanged();
        }
    }
}
