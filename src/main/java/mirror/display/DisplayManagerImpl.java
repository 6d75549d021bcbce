/*
 * Keeps the registry of mirror displays, keyed by screen id with 0 for the mirrored main screen,
 * and drives their life cycle for remote terminals. openDisplay reopens, destroys or creates a
 * MirrorDisplay and adds a new one to displayMap from its open callback, while the destroy and
 * remove calls take entries out again. Each display reports state changes to displayStateListener,
 * which calls initDisplayListener while countOpenScreens is positive and releaseDisplayListener
 * once it drops to zero. That pair, guarded by isDisplayListenerInited, sets up and undoes the
 * mirror delegate and the configuration, input, task stack and foreground listeners together. The
 * class also tracks virtual displays by screen and by task, routes audio through AudioManager2,
 * sends a refresh rate limit request to the system display service while local-only screens are
 * active and the phone screen is off, and forwards resize, cast mode, theme, state and background
 * requests to the matching display.
 */
package mirror.display;

import app.notification.ShareNotificationHelper;
import app.share2.ShareFileHelper;
import car.cast.EncryptPublicKeyManager;

import app.message3.DeviceStatusGenerator;
import app.permission.PermissionUtils;

import app.cast.CastMode;
import app.cast.CastModeParams;

import android.app.ActivityManager;
import android.app.TaskStackListener;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.VirtualDisplay;
import android.os.RemoteException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorDelegateImpl;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.InputStateManager;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.MirrorDisplayHelper;
import com.xiaomi.mirror.relay.PhoneSupportUtils;
import com.xiaomi.mirror.relay.HeadsetPlugReceiver;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirrorcontrol.MirrorControlSource;
import com.xiaomi.mirror.trust.LocalTrustManager;

import app.audio.AudioManager2;

import app.message3.LyraFeatures;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.WlanPublicKeyManager;

import app.audio2.AudioSyncManager;

import app.mirror.MirrorDndSettings;

import app.mirror.util.DeviceCompat;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DragDropUtils;
import app.mirror.util.FlipHelper;
import app.mirror.util.FusionUtils;
import app.mirror.util.MirrorUtils;
import app.mirror.util.NotificationUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.report.CarReportUtils;
import app.report.MiReportUtils;

import app.synergy4.CameraWarningDialog;
import app.synergy4.SubscreenImeHelper;

import car.CarConnectManager;
import car.CarIslandManager;

import car.config.CarCloudConfig;

import car.mode.CarModeManager;
import mirror.relay.AppleCastHelper;


import encoder.CodecConfig;

import control.input.InputController;

import cast.control.DeviceRegistry;

import drariro.setting.SettingHelper;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

public class DisplayManagerImpl implements DisplayController {
    private static final String TAG = "DisplayManagerImpl";
    /**
     * Screen id of the main, mirrored screen: openDisplay gives it to every mirror config,
     * allocateScreenId returns it for a main display, and several setters below refuse it or
     * require it.
     */
    private static final int MAIN_SCREEN_ID = 0;
    /**
     * Per-terminal screen limit read from DeviceCompat.getDeviceType(); openDisplay compares a
     * terminal's open screens with it, and canOpenMoreSubScreens keeps one of its slots for the
     * main screen.
     */
    public static final int MAX_SCREEN_COUNT = DeviceCompat.getDeviceType();
    /**
     * Upper bound of allocateFreeScreenId's scan and the width of allocateScreenId's search
     * window; with a limit of 3 it is 5, so allocateFreeScreenId picks sub screen ids from 1 to 5.
     */
    public static final int MAX_SCREEN_ID = MAX_SCREEN_COUNT+2;
    /**
     * Set by initDisplayListener from FusionUtils.isTrustedDevice for the terminal; while true,
     * the state listener stamps the last cast time and releaseDisplayListener sends the
     * privacy-off state and cancels bind and auth.
     */
    public boolean isPrivacyNotify;
    /**
     * Guards the shared registrations: initDisplayListener works only while this is false and then
     * sets it, releaseDisplayListener works only while it is true and clears it first, so repeated
     * calls of either do nothing.
     */
    public boolean isDisplayListenerInited = false;
    /**
     * Held when the task-display runnables are rescheduled and when subScreenRunnable is run
     * directly by the foreground listener or checkSubScreenTaskChanged, so those direct runs do
     * not overlap.
     */
    public final Object lock = new Object();

    public Context context;
    /**
     * Codec policy that answers the encode and decode capability checks and the encode level,
     * bitrate and frame rate getters below.
     */
    public CodecConfig policyHelper;
    public SystemDisplayHelper displayConfigHelper;
    /**
     * Group session reference taken for the leader terminal by initDisplayListener and released
     * and cleared by releaseDisplayListener; stays null when there was no leader terminal.
     */
    public AdvConnectionReference mirrorConnection;
    /**
     * Created, registered with the mirror manager and set as drag listener by initDisplayListener;
     * releaseDisplayListener destroys and unregisters it and sets it back to null.
     */
    public MirrorDelegateImpl mirrorDelegate;
    /**
     * Non-null only between registerHeadsetPlugReceiver and unregisterHeadsetPlugReceiver; both
     * methods synchronize on this object, so at most one receiver is registered.
     */
    public HeadsetPlugReceiver headsetPlugReceiver;
    public boolean inBackground = false;
    public AudioManager2 routeManager;
    public int lowResolutionWidth = 0;
    public int lowResolutionHeight = 0;
    /**
     * Time the last non-direct main screen opened, set in the open callback; closeDisplay sets it
     * back to 0 when that screen is closed.
     */
    public long lastMainScreenTime = 0;
    /**
     * Holds the terminal's screen and display sizes fed by updateDisplayMetrics;
     * resizeDisplayWithOptions asks it for the container size.
     */
    public final CarScreenInfo screenSizeHelper;
    /**
     * Set by openDisplay just before a main display is created so a second mirror request is
     * turned away meanwhile; this class only sets it, and setOpeningMain is how it goes back to
     * false.
     */
    public volatile boolean isMainDisplayOpening = false;
    /**
     * Screen id to display. openDisplay puts a new display here only from its open callback, and
     * the concurrent map lets the many scans below run while entries are added or removed,
     * including removal through entry iterators.
     */
    public final ConcurrentHashMap<Integer, MirrorDisplay> displayMap;
    /**
     * Sorted, thread-safe set of screen ids that callers mark as pending; this class only adds,
     * removes and reports whether it is empty.
     */
    public final ConcurrentSkipListSet<Integer> pendingScreenIds;
    public final Object listenerLock = new Object();
    /**
     * A plain ArrayList, so every access to it goes through listenerLock.
     */
    public final ArrayList<FlagCallback> listeners = new ArrayList<>();
    /**
     * Virtual displays keyed by screen id; onTaskRemoved and releaseAllVirtualDisplays release
     * what is stored here.
     */
    public final Map<Integer, VirtualDisplay> virtualDisplays = new ConcurrentHashMap<>();
    /**
     * Task id to virtual display id, written by putTaskDisplayMapping; onTaskRemoved uses it to
     * find and release the display a finished task ran on.
     */
    public final Map<Integer, Integer> taskVirtualDisplayIds = new ConcurrentHashMap<>();
    /**
     * Encode strategy whose scheduleUpdate runs when a display that is neither local-only nor a PC
     * device changes state, on state or background mode.
     */
    public final AdaptiveEncodeStrategy screenPolicy = new AdaptiveEncodeStrategy();
    public final MirrorSession mirrorSession;
    /**
     * Background mode a direct terminal asked for while it had no main display, recorded by
     * setDisplayBackgroundMode; null from getBackgroundMode means nothing was recorded.
     */
    public final Map<String, Boolean> backgroundModes = new ConcurrentHashMap<>();
    /**
     * True while the refresh rate limit sent to the display service is believed to be in force;
     * updateWirelessDisplayState flips it only when the service reports success.
     */
    public volatile boolean isDisplayStatePending = false;
    /**
     * Last id handed out by allocateScreenId and the base of its next search;
     * releaseDisplayListener resets it to 0.
     */
    public volatile int nextScreenId = 0;
    /**
     * Read by the state listener when the main screen reaches state 2, to report the start result,
     * and cleared to 0 once an end has been reported for state 4.
     */
    public AtomicInteger pendingCastMode = new AtomicInteger(0);
    /**
     * Binder of the system display service, looked up on first use by
     * setMultiDisplaysLowRefreshRate and then cached.
     */
    public IBinder displayService;
    /**
     * Token written into every refresh rate request; it is created once and reused, so each call
     * names the same binder to the service.
     */
    public Binder displayServiceToken;

    /**
     * Registered by initDisplayListener and unregistered by releaseDisplayListener, so
     * configuration changes reach the displays only while the shared registrations are up.
     */
    public ComponentCallbacks configChangeCallback = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration configuration) {
            MirrorLogger.debug3(TAG, "onConfigurationChanged(" + configuration + ")");
            DisplayManagerImpl.getInstance().refreshDisplays();
        }

        @Override
        public void onLowMemory() {
        }
    };

    public String topPackageName = null;

    /**
     * Registered and unregistered together with the other shared listeners; it schedules the task
     * display checks, tracks the package on top of display 0 and frees the virtual displays of
     * removed tasks.
     */
    public final TaskStackListener taskStackListener = new TaskStackListener() {
        @Override
        public void onActivityRequestedOrientationChanged(int taskId, int requestedOrientation) throws RemoteException {
            super.onActivityRequestedOrientationChanged(taskId, requestedOrientation);
            Log.d(TAG, "onActivityRequestedOrientationChanged: ");
        }

        @Override
        public void onTaskDisplayChanged(int taskId, int newDisplayId) {
            MirrorLogger.debug3(TAG, "onTaskDisplayChanged taskId = " + taskId + " newDisplayId = " + newDisplayId);
            for (MirrorDisplay mirrorDisplay : displayMap.values()) {
                // getState is compared with system display ids throughout this class; the first
                // display whose id equals the task's new display is marked active.
                if (mirrorDisplay.getState() == newDisplayId) {
                    mirrorDisplay.setActive(true);
                    break;
                }
            }
            // A move to display 0 runs the main screen check at once, any other move runs the sub
            // screen check after 1000 ms; removing the callbacks first means a burst of moves
            // leaves one pending run of each.
            synchronized (lock) {
                if (newDisplayId == 0) {
                    Mirror.getInstance().getMainHandler().removeCallbacks(mainScreenRunnable);
                    Mirror.getInstance().getMainHandler().post(mainScreenRunnable);
                } else {
                    Mirror.getInstance().getMainHandler().removeCallbacks(subScreenRunnable);
                    Mirror.getInstance().getMainHandler().postDelayed(subScreenRunnable, 1000L);
                }
            }
        }

        @Override
        public void onTaskMovedToFront(ActivityManager.RunningTaskInfo taskInfo) throws RemoteException {
            Log.d(TAG, "onTaskMovedToFront: " + taskInfo);
            super.onTaskMovedToFront(taskInfo);
            // Tasks coming forward on display 0 set topPackageName; when the same package comes
            // forward on another display it is cleared, so openDisplay's app check gets null until
            // another display 0 task comes forward.
            if (taskInfo != null && taskInfo.baseActivity != null) {
                if (SystemUtils.getDisplayId(taskInfo) == 0) {
                    topPackageName = taskInfo.baseActivity.getPackageName();
                    return;
                }
                if (TextUtils.equals(topPackageName, taskInfo.baseActivity.getPackageName())) {
                    topPackageName = null;
                }
            }
        }

        @Override
        public void onTaskRemoved(int taskId) {
            MirrorLogger.debug3(TAG, "remove task " + taskId);
            // The task list refresh is posted to the main handler, while the virtual display
            // cleanup below runs on the calling thread.
            Mirror.getInstance().getMainHandler().post(() -> TaskStackManager.get().refresh());
            // Tasks without a mapping give -1 and are skipped. The mapping and the stored display
            // are removed before the display is released, so lookups stop returning a display that
            // is being torn down.
            int virtualDisplayId = DisplayManagerImpl.getInstance().getVirtualDisplayIdByTask(taskId);
            if (virtualDisplayId != -1) {
                MirrorLogger.debug3(TAG, "remove task virtual display id:" + virtualDisplayId);
                DisplayManagerImpl.getInstance().removeTaskDisplayMapping(taskId);
                VirtualDisplay virtualDisplay = DisplayManagerImpl.getInstance().getVirtualDisplay(virtualDisplayId);
                if (virtualDisplay != null) {
                    MirrorLogger.debug3(TAG, "remove task really release virtual display");
                    DisplayManagerImpl.getInstance().removeVirtualDisplay(virtualDisplayId);
                    DisplayManagerImpl.releaseVirtualDisplay(virtualDisplay);
                }
                MirrorLogger.debug3(TAG, "remove task virtualDisplay end");
            }
        }

        @Override
        public void onTaskStackChanged() throws RemoteException {
            super.onTaskStackChanged();
            Log.d(TAG, "onTaskStackChanged: ");
        }
    };

    /**
     * Both runnables are the same TaskDisplayChangedRunnable type told apart by their label; the
     * task stack listener posts them, and the foreground listener and checkSubScreenTaskChanged
     * run the sub screen one directly.
     */
    public final Runnable mainScreenRunnable = new TaskDisplayChangedRunnable("mMainScreenOnTaskDisplayChangedRunnable");
    public final Runnable subScreenRunnable = new TaskDisplayChangedRunnable("mSubScreenOnTaskDisplayChangedRunnable");

    /**
     * Each foreground app change runs the sub screen check at once on the calling thread, under
     * lock, instead of posting it.
     */
    public final IForegroundInfoListener.Stub foregroundInfoListener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
            MirrorLogger.debug3(TAG, "onForegroundInfoChanged");
            synchronized (lock) {
                subScreenRunnable.run();
            }
        }
    };

    /**
     * Passed to each display that openDisplay creates, to receive its state changes; it brings up
     * or tears down the shared registrations, reports start and stop results, and updates car
     * mode, headset tracking and encode policy.
     */
    public final MirrorDisplay.StateListener displayStateListener = new MirrorDisplay.StateListener() {
        @Override
        public void onStateChanged(MirrorDisplay display, int state) {
            // Counts displays in rotation mode 1 or 2 across the whole map, not only the display
            // that changed; while any is counted the shared registrations stay up.
            int openCount = countOpenScreens();
            MirrorLogger.debug3(TAG, "DetectMirror onDisplayStateChanged state:" + state + " openCount:" + openCount);
            if (openCount > 0) {
                initDisplayListener(display.getScreenId(), display.getDeviceKey());
                // On state 2 a remote-capable terminal gets the display-on event, the session is
                // told the display came up, and a trusted terminal's last cast time is stamped.
                if (state == 2) {
                    if (FusionUtils.isSupportRemote(display.getDeviceKey())) {
                        sendDisplayOnEvent(display.getDeviceKey());
                    }
                    mirrorSession.onDisplayTurnedOn();
                    mirrorSession.onDisplayStateUpdated();
                    if (isPrivacyNotify) {
                        SettingHelper.getInstance().updateLastCastTime(display.getDeviceKey(), System.currentTimeMillis());
                    }
                }
            } else {
                // No display is counted any more, so the shared registrations are undone; the call
                // does nothing if they were never set up.
                releaseDisplayListener(display.getDeviceKey(), state);
            }
            // The refresh rate limit is re-evaluated after every state change, since the number of
            // active local-only screens may have changed.
            updateWirelessDisplayState();
            if (display.isLocalOnly()) {
                CarModeManager.getInstance().updateForDevice(display, null);
            }
            if (state == 2 || state == 3) {
                if (state == 2) {
                    CarModeManager.getInstance().updateForDevice(display, null);
                } else {
                    CarModeManager.getInstance().updateForDevice(display, null);
                }
                // Displays without a device key skip the task refresh, the result reports and the
                // broadcast. For the main screen, state 2 reports result 0 and the start result
                // and, for remote video, starts headset tracking; state 3 reports -1 and stops it.
                if (display.getDeviceKey() != null) {
                    TaskStackManager.get().refresh();
                    if (display.getScreenId() == MAIN_SCREEN_ID) {
                        if (state == 2) {
                            RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(display.getDeviceKey(), 0);
                            MirrorDisplayHelper.getInstance().reportStartResult(pendingCastMode.get());
                            if (display.isRemoteVideo()) {
                                registerHeadsetPlugReceiver();
                            }
                        } else {
                            RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(display.getDeviceKey(), -1);
                            if (display.isRemoteVideo()) {
                                unregisterHeadsetPlugReceiver();
                            }
                        }
                    }
                    MirrorUtils.sendMirrorDevicesBroadcastWithInfo(context, display.getDeviceKey(), display.getDeviceName(), 1);
                }
                // Displays that are neither local-only nor PC go through the encode strategy;
                // local-only and PC displays update the detect-mirror state instead.
                if (!display.isLocalOnly() && !display.isPcDevice()) {
                    screenPolicy.scheduleUpdate();
                } else {
                    DetectMirrorState.getInstance().onActiveDisplayChanged();
                }
                // A local-only mirrored display sets the router's main screen flag from
                // isPendingStart, then opens the island on state 2 and closes it on state 3.
                if (display.isLocalOnly() && display.getConfig().isMirror()) {
                    mirrorSession.getMirrorRouter().setMainScreenActive(display.isPendingStart());
                    if (state == 2) {
                        CarIslandManager.getInstance().openIsland(Mirror.getInstance(), display.getDeviceKey());
                    } else {
                        CarIslandManager.getInstance().closeIsland();
                    }
                }
            }
            // The report gets whether the display's getState is 0; clearing pendingCastMode stops
            // a later state 4 from reporting the end again.
            if (pendingCastMode.get() != 0 && state == 4) {
                MiReportUtils.reportEndDisplay(System.currentTimeMillis(), display.getState() == 0);
                pendingCastMode.set(0);
            }
        }
    };

    /**
     * Only builds helpers and collections; nothing is registered with the system until a display
     * opens and initDisplayListener runs.
     */
    public DisplayManagerImpl(Context context) {
        displayMap = new ConcurrentHashMap<>();
        pendingScreenIds = new ConcurrentSkipListSet<>();
        screenSizeHelper = new CarScreenInfo();
        this.context = context;
        this.displayConfigHelper = new SystemDisplayHelper(context);
        this.routeManager = new AudioManager2();
        this.policyHelper = new CodecConfig(context);
        this.mirrorSession = new MirrorSession(context);
    }

    /**
     * The single instance lives in Mirror as its session manager; the listener callbacks reach it
     * through here.
     */
    public static DisplayManagerImpl getInstance() {
        return Mirror.getInstance().getSessionManager();
    }

    /**
     * Releases the surface before the display itself; a null argument does nothing.
     */
    public static void releaseVirtualDisplay(VirtualDisplay virtualDisplay) {
        if (null != virtualDisplay) {
            if (virtualDisplay.getSurface() != null) {
                virtualDisplay.getSurface().release();
            }
            MirrorLogger.debug3(TAG, "really release virtualDisplay:"+virtualDisplay.getDisplay().getDisplayId());
            virtualDisplay.release();
        }
    }

    /**
     * Returns true whenever a display exists for the id, even when destroy reports false; only a
     * true destroy removes the entry and tells SubscreenImeHelper.
     */
    public boolean destroyDisplayWithError(int screenId) {
        MirrorLogger.debug3(TAG, "destroyDisplayWithError " + screenId);
        MirrorDisplay display = displayMap.get(screenId);
        if (display == null) {
            MirrorLogger.warn3(TAG, "screenId#" + screenId + " not found");
            return false;
        }
        if (display.destroy()) {
            displayMap.remove(Integer.valueOf(screenId));
            SubscreenImeHelper.onDisplayDestroyed(display);
        }
        return true;
    }

    /**
     * This and the other encode and decode capability checks forward to CodecConfig.
     */
    public boolean isHdrEncodeAllowed() {
        return this.policyHelper.isHdrEncodeAllowed();
    }

    public void updateDisplayRoute(MirrorDisplay display) {
        // Unlinks the display's source from audio routing; updateDisplayRouteLocal is the linking
        // counterpart, and both pass whether the display mirrors.
        this.routeManager.unlink(display.getMirrorSource(), display.getConfig().isMirror());
    }

    public boolean isP3EncodeAllowed() {
        return this.policyHelper.isP3EncodeAllowed();
    }

    @Override
    public boolean canOpenMoreSubScreens() {
        // With a limit of 3, a sub screen may be added while fewer than 2 are open, which leaves
        // the remaining slot to the main screen.
        return countSubScreens() < MAX_SCREEN_COUNT - 1;
    }

    public int countActiveScreens() {
        int count = 0;
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            // Counts only local-only displays in rotation mode 1 or 2 that are not in background
            // mode; updateWirelessDisplayState asks for the refresh rate limit only when this is
            // positive.
            if ((mirrorDisplay.getRotationMode() == 1 || mirrorDisplay.getRotationMode() == 2) && !mirrorDisplay.getConfig().isBackgroundMode() && mirrorDisplay.isLocalOnly()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean isMainScreenActive() {
        MirrorDisplay display = this.displayMap.get(MAIN_SCREEN_ID);
        // True only when a main display exists and reports isPendingStart.
        return display != null && display.isPendingStart();
    }

    public List getDisplayIds() {
        List<Integer> displayIds = new ArrayList<>();
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            // Collects every display's getState value, in map iteration order.
            displayIds.add(Integer.valueOf(mirrorDisplay.getState()));
        }
        return displayIds;
    }

    @Override
    public boolean canOpenMoreScreens() {
        // The answer is DragDropUtils.shouldBlockDrop for the current sub screen count and 1;
        // openDisplay requires it only for requests that do not mirror.
        return DragDropUtils.shouldBlockDrop(countSubScreens(), 1);
    }

    @Override
    public List getGroupedDisplayIds() {
        List<Integer> displayIds = new ArrayList<>();
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            // Only displays whose config is full screen contribute their id.
            if (mirrorDisplay.getConfig().isFullScreen()) {
                displayIds.add(Integer.valueOf(mirrorDisplay.getState()));
            }
        }
        return displayIds;
    }

    @Override
    public boolean isInBackground() {
        return this.inBackground;
    }

    public AudioManager2 getRouteManager() {
        return this.routeManager;
    }

    public boolean isDisplayReady(String terminalId, int screenId) {
        // Negative ids are rejected; a display counts as ready only if it belongs to the same
        // terminal and is opened or still opening, which lets openDisplay reuse a main screen that
        // is on its way up.
        if (screenId < MAIN_SCREEN_ID) {
            MirrorLogger.error3(TAG, "invalid id: " + screenId);
            return false;
        }
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            return false;
        }
        if (TextUtils.equals(terminalId, display.getDeviceKey())) {
            return display.isOpened() || display.isOpening();
        }
        return false;
    }

    public final int allocateScreenId(boolean isMainDisplay) {
        // Main displays always get 0. For others the search starts just above nextScreenId: with
        // nextScreenId 3 and a window of 5, ids 4 to 8 are tried in order and the first without a
        // display is kept as the new base; if all five are taken, the next try, 9, exceeds 8 and
        // -1 is returned.
        if (isMainDisplay) {
            return MAIN_SCREEN_ID;
        }
        // Restarting from 0 before the base gets within one window of Integer.MAX_VALUE keeps
        // screenId and nextScreenId + MAX_SCREEN_ID from overflowing.
        if (this.nextScreenId >= Integer.MAX_VALUE - MAX_SCREEN_ID) {
            this.nextScreenId = MAIN_SCREEN_ID;
        }
        int screenId = this.nextScreenId;
        do {
            screenId++;
            if (screenId > this.nextScreenId + MAX_SCREEN_ID) {
                return -1;
            }
        } while (this.displayMap.get(screenId) != null);
        this.nextScreenId = screenId;
        return screenId;
    }

    public boolean isPendingScreenIdsEmpty() {
        return this.pendingScreenIds.isEmpty();
    }

    public final int allocateFreeScreenId(int skipId) {
        int i;
        // Returns the lowest id from 1 to MAX_SCREEN_ID that has no display and is not skipId;
        // openDisplay passes the id of a display it just destroyed so the new one gets another id.
        // With 1 and 2 taken and skipId 3 the result is 4; -1 when every candidate is taken. For
        // skipId -1 both loops run the same scan.
        if (-1 == skipId) {
            for (int screenId = 1; screenId <= MAX_SCREEN_ID; screenId++) {
                if (this.displayMap.get(screenId) == null) {
                    return screenId;
                }
            }
        }
        for (i = 1; i <= MAX_SCREEN_ID; i++) {
            if (this.displayMap.get(i) == null && i != skipId) {
                return i;
            }
        }
        return -1;
    }

    public boolean isDisplayValid(int screenId) {
        // The argument is matched against each display's system Display id rather than the map
        // key; 0 counts as valid without a lookup, and an unmatched id gives false.
        if (screenId == MAIN_SCREEN_ID) {
            return true;
        }
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            Display supplySystemDisplay = mirrorDisplay.getDisplay();
            if (supplySystemDisplay != null && supplySystemDisplay.getDisplayId() == screenId) {
                return supplySystemDisplay.isValid();
            }
        }
        return false;
    }

    public CarScreenInfo getScreenStateHelper() {
        return this.screenSizeHelper;
    }

    public void notifyListeners(boolean isCasting) {
        // Callbacks run while listenerLock is held and the plain list is being iterated, so a
        // callback must not add or remove listeners, or the iterator throws
        // ConcurrentModificationException.
        synchronized (this.listenerLock) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((FlagCallback) it.next()).onCastingChanged(isCasting);
            }
        }
    }

    @Override
    public String getTopPackageName() {
        return topPackageName;
    }

    public void updateTopActivity(int displayId, ComponentName topActivity) {
        // No filtering happens here: each display is given the display id and top activity, with
        // false as the last argument.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            mirrorDisplay.onActivityChanged(displayId, topActivity, false);
        }
    }

    public String getTerminalIdByDisplay(int displayId) {
        // The first display whose getState equals the id wins; null when none does.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (displayId == mirrorDisplay.getState()) {
                return mirrorDisplay.getDeviceKey();
            }
        }
        return null;
    }

    public void onCastModeChange(int screenId, CastMode castMode, boolean isForeground) {
        // The cast mode and foreground flag go to the display's onSessionUpdate; an unknown screen
        // is only logged.
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            MirrorLogger.warn3(TAG, "onCastModeChange current display is not exist. screenId=" + screenId);
        } else {
            display.onSessionUpdate(castMode, isForeground);
        }
    }

    public Boolean getBackgroundMode(String terminalId) {
        return this.backgroundModes.get(terminalId);
    }

    /**
     * Runs on every configuration change while the listeners are registered. It calls
     * onConfigurationChanged on every display, not only the affected one.
     */
    public void refreshDisplays() {
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            mirrorDisplay.onConfigurationChanged();
        }
    }

    public MirrorDisplay findDisplayById(int displayId) {
        // Matches on getState; findDisplayByDisplayId below matches on the system Display's id
        // instead.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (mirrorDisplay.getState() == displayId) {
                return mirrorDisplay;
            }
        }
        return null;
    }

    public void refreshDisplayState() {
        updateWirelessDisplayState();
    }

    public MirrorDisplay findDisplayByDisplayId(int displayId) {
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            Display supplySystemDisplay = mirrorDisplay.getDisplay();
            if (supplySystemDisplay != null && supplySystemDisplay.getDisplayId() == displayId) {
                return mirrorDisplay;
            }
        }
        return null;
    }

    public void destroyTerminalDisplays(String deviceId) {
        // Alias of destroyAllOnTerminal.
        destroyAllOnTerminal(deviceId);
    }

    public DisplayConfig getDisplayConfig(String terminalId, int screenId) {
        // The lookup is by screen id only; the terminal argument is not consulted, and null comes
        // back when the screen has no display.
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            return null;
        }
        return display.getConfig();
    }

    public void openDisplay(DisplayConfig config, String terminalId, String sourceId, DisplayHost.OpenCallback packageUtil) {
        AdvConnectionReference advConnectionReference;
        MirrorLogger.info3(TAG, "openDisplay device: " + terminalId);
        // A non-trusted terminal is looked up and a group session reference is held for the whole
        // call; every return path below and the catch release it, so a new return needs a release
        // before it. A trusted terminal leaves terminal null, so the messages below go out with a
        // null terminal.
        boolean isTrusted = FusionUtils.isTrustedDevice(terminalId);
        Terminal terminal = null;
        if (!isTrusted) {
            terminal = ConnectionManagerImpl.getInstance().findTerminalById(terminalId);
            advConnectionReference = ConnectionManagerImpl.getInstance().getGroupSessionForLocal(terminal);
        } else {
            advConnectionReference = null;
        }
        try {
            // A mirror request while this terminal's main screen is opened or opening sends a
            // focus message and hands the existing main display to the callback instead of
            // creating one.
            if (config.isMirror() && isDisplayReady(terminalId, MAIN_SCREEN_ID)) {
                MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnFocusMsg(0), terminal, null);
                if (packageUtil != null) {
                    packageUtil.onOpen(this.displayMap.get(MAIN_SCREEN_ID));
                }
                if (advConnectionReference != null) {
                    MirrorLogger.debug3(TAG, "release referece");
                    advConnectionReference.release();
                    return;
                }
                return;
            }
            // Direct devices skip all limits. Others need fewer than MAX_SCREEN_COUNT open screens
            // for the terminal and, unless mirroring, room for a sub screen and a true
            // canOpenMoreScreens; with a limit of 3, a terminal that already has 3 open screens
            // gets the max warning.
            boolean isDirect = FusionUtils.isDirectDevice(terminalId);
            if (isDirect || (getOpenDisplayCount(terminalId) < MAX_SCREEN_COUNT && (canOpenMoreSubScreens() || config.isMirror()) && (canOpenMoreScreens() || config.isMirror()))) {
                // When reuse is ruled out, any active display found below is destroyed and its
                // screen id remembered, so allocateFreeScreenId skips it.
                boolean cannotReuse = isDirect || (isTrusted && FusionUtils.isSupportMirror(terminalId));
                MirrorLogger.debug3(TAG, "cannot reuse display: " + cannotReuse);
                int originScreenId = -1;
                Iterator<Map.Entry<Integer, MirrorDisplay>> entries = this.displayMap.entrySet().iterator();
                while (true) {
                    // Stopped or null entries are dropped through the iterator. Among active2
                    // displays, a mismatch in mirror kind or a local-only display is destroyed and
                    // the scan goes on; the first compatible one is reopened with the new config
                    // and ends the call.
                    if (entries.hasNext()) {
                        MirrorDisplay display = entries.next().getValue();
                        if (display != null && !display.isStopped()) {
                            if (display.isActive2()) {
                                if (cannotReuse) {
                                    originScreenId = display.getScreenId();
                                    MirrorLogger.debug3(TAG, "try to destroy display, screedId=" + originScreenId);
                                    display.destroy();
                                    entries.remove();
                                } else if (display.getConfig().isMirror() != config.isMirror() || display.isLocalOnly()) {
                                    display.destroy();
                                    entries.remove();
                                    MirrorLogger.warn3(TAG, "destroy display to save memory, " + display.getScreenId());
                                } else {
                                    display.setConfig(config);
                                    // A successful reopen takes the new source id and sets up the
                                    // shared registrations for this terminal; a failed one is
                                    // destroyed and removed, and no new display is created in its
                                    // place.
                                    if (display.reopen(packageUtil, terminalId)) {
                                        display.updateSourceId(sourceId);
                                        initDisplayListener(display.getScreenId(), terminalId);
                                        MirrorLogger.debug3(TAG, "reopen success, " + display.getScreenId());
                                    } else {
                                        display.destroy();
                                        entries.remove();
                                        MirrorLogger.warn3(TAG, "reopen success fail, " + display.getScreenId());
                                    }
                                    if (advConnectionReference != null) {
                                        MirrorLogger.debug3(TAG, "release referece");
                                        advConnectionReference.release();
                                        return;
                                    }
                                    return;
                                }
                            }
                        } else {
                            entries.remove();
                        }
                    } else {
                        MirrorLogger.debug3("DisplayManagerImpl", "openDisplay-> mDisplayMap:" + this.displayMap.size() + " getOpenDisplayCount:" + getOpenDisplayCount(terminalId));
                        // Direct devices take allocateScreenId, which gives 0 for a mirror and the
                        // rolling id otherwise; other terminals take 0 for a mirror and, for a sub
                        // screen, the lowest free id, skipping one just destroyed.
                        int screenId = isDirect ? allocateScreenId(config.isMirror()) : config.isMirror() ? MAIN_SCREEN_ID : allocateFreeScreenId(originScreenId);
                        MirrorLogger.debug3(TAG, "target screenId = " + screenId);
                        // Only a sub screen allocation can fail here; -1 sends the max warning to
                        // the terminal and shows a toast.
                        if (screenId < 0) {
                            MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateSupportMaxWarningMsg(MAX_SCREEN_COUNT), terminal, null);
                            ToastUtils.showToastResId(R.string.screen_action_processor_toast);
                            MirrorLogger.warn3(TAG, "screen count is up to MAX_SCREEN_COUNT");
                            if (advConnectionReference != null) {
                                MirrorLogger.debug3(TAG, "release referece");
                                advConnectionReference.release();
                                return;
                            }
                            return;
                        }
                        if (config.isMirror()) {
                            // Only one main display may be in the middle of opening; a second
                            // mirror request returns while the flag is set.
                            if (this.isMainDisplayOpening) {
                                MirrorLogger.debug3(TAG, "main Display is opening.");
                                if (advConnectionReference != null) {
                                    MirrorLogger.debug3(TAG, "release referece");
                                    advConnectionReference.release();
                                    return;
                                }
                                return;
                            }
                            this.isMainDisplayOpening = true;
                        }
                        if (isDirect && !config.isBackgroundMode() && config.isMirror()) {
                            CameraWarningDialog.getInstance().showDialog(Terminal.forId(terminalId).getDisplayType(), Mirror.getInstance());
                        }
                        // The display is created with the route manager's audio channel and the
                        // shared state listener, so its state changes reach displayStateListener.
                        MirrorDisplay newDisplay = ScreenFactory.createScreen(terminalId, screenId, config, sourceId, this.routeManager.getChannel(), this.displayStateListener);
                        // A terminal on the cast helper's device list takes its terminal id as
                        // source id; otherwise a terminal that can build a WLAN channel gets the
                        // WLAN public key. On a pad, an Android pad car's key is set afterwards
                        // and replaces any key set just before.
                        if (AppleCastHelper.containsDevice(terminalId)) {
                            newDisplay.updateSourceId(terminalId);
                        } else if (LyraUtils.canBuildWlanChannel(terminalId)) {
                            newDisplay.setKeyBytes(WlanPublicKeyManager.getInstance().getPublicKeyBytes());
                        }
                        if (DeviceUtils2.isPad() && LyraUtils.isAndroidPadCarById(terminalId)) {
                            newDisplay.setKeyBytes(EncryptPublicKeyManager.getInstance().getKeyBytes());
                        }
                        MirrorDisplay openedDisplay = newDisplay;
                        int openScreenId = screenId;
                        // The callback runs once the display has opened; openDisplay puts a new
                        // display into displayMap only here, so lookups do not see one that is
                        // still opening.
                        newDisplay.open(mirrorDisplay -> {
                            int openedScreenId = mirrorDisplay.getScreenId();
                            // The app check uses the request's source id, falling back to the top
                            // package seen on display 0 when none was given.
                            CarConnectManager.getInstance().beginAppCheck(openedScreenId,
                                    TextUtils.isEmpty(sourceId) ? getTopPackageName() : sourceId, true);
                            if (openedScreenId == MAIN_SCREEN_ID) {
                                // An entry already under the main id is destroyed before put
                                // replaces it, so the older main display is not left running
                                // without a map entry.
                                MirrorDisplay duplicateDisplay = this.displayMap.get(openedScreenId);
                                if (duplicateDisplay != null) {
                                    MirrorLogger.debug3(TAG, "destroy duplicate main display.");
                                    duplicateDisplay.destroy();
                                }
                            }
                            this.displayMap.put(openedScreenId, mirrorDisplay);
                            SubscreenImeHelper.onDisplayCreated(openedDisplay);
                            // Sets up the shared registrations for this terminal on the first open
                            // display; later calls do nothing while they are up.
                            initDisplayListener(openScreenId, terminalId);
                            if (packageUtil != null) {
                                packageUtil.onOpen(mirrorDisplay);
                                if (openScreenId == MAIN_SCREEN_ID) {
                                    TaskStackManager.get().resetWhenMainScreenOpened();
                                }
                            }
                            // A share notification or shared file waiting for this device's app screen
                            // opens on it; TaskStackManager tells both when the display is released.
                            ShareNotificationHelper.handleDisplayResumed(terminalId, sourceId, mirrorDisplay);
                            ShareFileHelper.handleDisplayResumed(terminalId, sourceId, mirrorDisplay);
                            // The display stays if the terminal is direct with car desktop
                            // support, it is a sub screen, the terminal is not trusted, or desktop
                            // mirroring is supported; otherwise, for example a trusted non-direct
                            // terminal's main screen without desktop mirroring, it is closed and
                            // its entry removed right after opening.
                            if (isDirect && DeviceUtils2.isCarDesktopSupported() || openedScreenId != MAIN_SCREEN_ID || !isTrusted
                                    || LyraFeatures.isMirrorDesktopSupported()) {
                                // The flip guide appears for a mirroring display of a
                                // remote-capable terminal whose stored flip value is 0, and only
                                // when remote flip is supported.
                                if (LyraFeatures.isRemoteFlipSupported() && FusionUtils.isSupportRemote(terminalId)
                                        && mirrorDisplay.getConfig().isMirror() && FlipHelper.getIntValue(terminalId) == 0) {
                                    FlipHelper.showFlipGuide();
                                }
                            } else {
                                MirrorLogger.info3(TAG, "close display by !isSupportMirrorDesktop");
                                mirrorDisplay.close();
                                this.displayMap.remove(Integer.valueOf(openedScreenId));
                            }
                            MiReportUtils.reportScreenId(openScreenId);
                            // A non-direct main screen resets the thermal state and stamps
                            // lastMainScreenTime; closeDisplay undoes both for the same case.
                            if (!isDirect && openedScreenId == MAIN_SCREEN_ID) {
                                ThermalStateManager.getInstance().reset();
                                this.lastMainScreenTime = System.currentTimeMillis();
                            }
                            if (isDirect) {
                                CarReportUtils.reportFunctionEnabledWithApp(config, sourceId, openScreenId, terminalId);
                            }
                            if (openedScreenId == MAIN_SCREEN_ID) {
                                mirrorSession.onMainDisplayReady();
                            }
                        }, terminalId);
                        // The session reference is released as soon as open has been called,
                        // without waiting for the callback.
                        if (advConnectionReference != null) {
                            MirrorLogger.debug3(TAG, "release referece");
                            advConnectionReference.release();
                            return;
                        }
                        return;
                    }
                }
            } else {
                showMaxScreenWarning(terminalId);
                MirrorLogger.warn3(TAG, "screen count is up to MAX_SCREEN_COUNT");
                if (advConnectionReference != null) {
                    MirrorLogger.debug3(TAG, "release referece");
                    advConnectionReference.release();
                    return;
                }
                return;
            }
        } catch (Throwable th) {
            if (advConnectionReference != null) {
                MirrorLogger.debug3(TAG, "release referece");
                advConnectionReference.release();
            }
            throw th;
        }
    }

    public int getDisplayIdByScreen(int screenId) {
        // Returns the display's getState value, or -1 with a warning when the screen has no
        // display.
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display != null) {
            return display.getState();
        }
        MirrorLogger.warn3(TAG, "getDisplayId current display is not exist. screenId=" + screenId);
        return -1;
    }

    public void putBackgroundMode(String terminalId, boolean isBackgroundMode) {
        this.backgroundModes.put(terminalId, Boolean.valueOf(isBackgroundMode));
    }

    public ConcurrentHashMap<Integer, MirrorDisplay> getDisplayMap() {
        return this.displayMap;
    }

    public final void updateTaskState(int screenId, int state) {
        // State 2 reports the active display change before the source change and state 1 after it;
        // other states only report the source change.
        if (state == 2) {
            DetectMirrorState.getInstance().onActiveDisplayChanged();
        }
        DetectMirrorState.getInstance().onMirrorSourceChanged(false, screenId, state);
        if (state == 1) {
            DetectMirrorState.getInstance().onActiveDisplayChanged();
        }
    }

    public Collection<MirrorDisplay> getDisplays() {
        return this.displayMap.values();
    }

    public synchronized void registerHeadsetPlugReceiver() {
        // Registers once; the callback sends main screen audio to the sink only when no headset is
        // connected, judged by PhoneSupportUtils rather than by the callback's own arguments.
        if (this.headsetPlugReceiver == null) {
            MirrorLogger.info3("DisplayManagerImpl", "registerHeadsetPlugReceiver");
            HeadsetPlugReceiver receiver = new HeadsetPlugReceiver((isHeadsetConnected, isBluetoothHeadset) -> {
                MirrorLogger.info3(TAG, "onHeadsetPlug, isPlug " + isHeadsetConnected + " , isBluetoothHeadset " + isBluetoothHeadset);
                updateMirrorAudioState(!PhoneSupportUtils.isAnyHeadsetConnected());
            });
            this.headsetPlugReceiver = receiver;
            receiver.register(Mirror.getInstance());
        }
    }

    public boolean isSharingActive() {
        // Asks the thermal state manager whether casting is in progress.
        return ThermalStateManager.getInstance().isInCasting();
    }

    public final void releaseDisplayListener(String terminalId, int displayState) {
        // The flag is cleared before anything else, so a second call returns at once; nextScreenId
        // goes back to 0, so allocateScreenId restarts its search from 1.
        MirrorLogger.debug3(TAG, "releaseDisplayListener " + terminalId + "," + displayState + "," + this.isDisplayListenerInited);
        if (!this.isDisplayListenerInited) {
            return;
        }
        this.isDisplayListenerInited = false;
        MirrorLogger.debug3(TAG, "releaseDisplayListener");
        this.nextScreenId = MAIN_SCREEN_ID;
        // A direct terminal turns the relaunch blacklist off; others drop the mirroring flag, lock
        // the screen if the device is not interactive, and turn the screen controller off after
        // 200 ms.
        if (FusionUtils.isDirectDevice(terminalId)) {
            SystemUtils.enableCarMirrorRelaunchBlackList(false, new ArrayList<>(), 0);
        } else {
            Mirror.getMainService().getDeviceStatusManager().getSecondaryHelper().setMirroring(false);
            if (!Mirror.getInstance().getPowerManager().isInteractive()) {
                MirrorLogger.debug3(TAG, "display close , trigger lock screen!!");
                // NoSuchMethodError is caught so a system interface without notifyLockScreen does
                // not stop the rest of the teardown.
                try {
                    Mirror.getInstance().getMirrorManagerInterface().notifyLockScreen();
                } catch (NoSuchMethodError e) {
                    MirrorLogger.error3(TAG, e.toString());
                }
            }
            Mirror.runOnMainThreadDelayed(() -> {
                mirrorSession.getScreenController().setScreenOn(false);
            }, 200L);
        }
        // The delegate is destroyed before it is unregistered; an IllegalStateException from
        // unregistering is logged and the drag listener is still cleared.
        if (this.mirrorDelegate != null) {
            this.mirrorDelegate.destroy();
            try {
                Mirror.getInstance().getMirrorManager().unregisterMirrorDelegate();
            } catch (IllegalStateException e2) {
                MirrorLogger.warn2(TAG, "unregisterMirrorDelegate", e2);
            }
            Mirror.getInstance().setDragListener(null);
            this.mirrorDelegate = null;
        }
        // These undo, one by one, the configuration callback, the Do Not Disturb mode, the
        // accept-input callback and the two system listeners set up by initDisplayListener.
        Mirror.getInstance().unregisterComponentCallbacks(this.configChangeCallback);
        MirrorDndSettings.clearDndMode(Mirror.getInstance());
        Mirror.getInstance().getMirrorManagerInterface().unRegAcceptInputCallback();
        SystemUtils.unregisterTaskStackListener(this.taskStackListener);
        SystemUtils.unregisterForegroundInfoListener(this.foregroundInfoListener);
        // The privacy-off state and the bind and auth cancel run only for a trusted terminal; a
        // failure to send the state is logged and teardown continues.
        if (this.isPrivacyNotify) {
            try {
                PermissionUtils.sendPrivacyState(terminalId, false);
            } catch (Exception e3) {
                MirrorLogger.warn3(TAG, "fail onScreenPrivacyNotify");
            }
        }
        NotificationUtils.cancelScreenRecordWarningNotification();
        if (this.mirrorConnection != null) {
            this.mirrorConnection.release();
            this.mirrorConnection = null;
        }
        if (this.isPrivacyNotify) {
            LocalTrustManager.getInstance().cancelBindAndAuth(terminalId);
        }
        // Also stops headset tracking, which the state listener may have started for remote video.
        unregisterHeadsetPlugReceiver();
    }

    public String getRemoteTerminalId() {
        // Null unless LyraManager exists, is initialized and has a device registry.
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            DeviceRegistry deviceRegistry = lyraManager.getDeviceRegistry();
            if (deviceRegistry != null) {
                return deviceRegistry.getRemoteId();
            }
        }
        return null;
    }

    public MirrorDisplay getMainDisplay() {
        return this.displayMap.get(MAIN_SCREEN_ID);
    }

    public void removeBackgroundMode(String terminalId) {
        this.backgroundModes.remove(terminalId);
    }

    public MirrorDelegateImpl getMirrorDelegate() {
        return this.mirrorDelegate;
    }

    public void removeListener(FlagCallback listener) {
        synchronized (this.listenerLock) {
            this.listeners.remove(listener);
        }
    }

    public int countOpenScreens() {
        // Counts displays in rotation mode 1 or 2 on every terminal; the state listener keeps the
        // shared registrations up while this is positive.
        int count = 0;
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            int rotationMode = mirrorDisplay.getRotationMode();
            if (rotationMode == 2 || rotationMode == 1) {
                count++;
            }
        }
        return count;
    }

    public void removePendingScreenId(int screenId) {
        this.pendingScreenIds.remove(screenId);
    }

    public int getOpenDisplayCount(String terminalId) {
        // Goes from the terminal's display ids (getState values) to screen ids and then to
        // displays, counting those in rotation mode 1 or 2; an id with no matching display maps to
        // -1 and is not counted.
        List<Integer> displayIds = getInstance().getDisplayIdsByTerminal(terminalId, -1);
        int count = 0;
        for (int i = 0; i < displayIds.size(); i++) {
            int screenId = getInstance().getScreenIdByDisplay(displayIds.get(i));
            MirrorDisplay display = this.displayMap.get(screenId);
            if (display != null) {
                int rotationMode = display.getRotationMode();
                if (rotationMode == 2 || rotationMode == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    public void removeVirtualDisplay(int screenId) {
        this.virtualDisplays.remove(Integer.valueOf(screenId));
    }

    public ArrayList<String> getFlaggedAppNames(String terminalId) {
        ArrayList<String> appNames = new ArrayList<>();
        // Turns the flagged source ids into app labels; empty ids and apps unknown to
        // ThirdAppManager are skipped.
        for (String sourceId : getFlaggedSourceIds(terminalId)) {
            if (TextUtils.isEmpty(sourceId)) {
                continue;
            }
            ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(sourceId);
            if (appInfo == null) {
                continue;
            }
            appNames.add(String.valueOf(appInfo.label));
        }
        return appNames;
    }

    public void removeTaskDisplayMapping(int taskId) {
        this.taskVirtualDisplayIds.remove(Integer.valueOf(taskId));
    }

    public ArrayList<String> getFlaggedSourceIds(String terminalId) {
        ArrayList<String> sourceIds = new ArrayList<>();
        // Picks opened, non-mirror displays of the terminal whose activity mode is 9, in map
        // order.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (!mirrorDisplay.isOpened() || !TextUtils.equals(terminalId, mirrorDisplay.getDeviceKey())
                    || mirrorDisplay.getConfig().isMirror() || mirrorDisplay.getConfig().getActivityMode() != 9) {
                continue;
            }
            sourceIds.add(mirrorDisplay.getSourceId());
        }
        return sourceIds;
    }

    public void resizeDisplay(int screenId, int width, int height, int density) {
        // Keeps the current frame rate and orientation by passing 0 and -1, sets the activity mode
        // to 0, and rounds the size down to multiples of 16 unless the display scales itself.
        resizeDisplayWithOptions(screenId, width, height, density, 0, false, -1, 0, false);
    }

    public int countRemoteScreens() {
        // Counts displays with non-zero getState in rotation mode 1 or 2 whose terminal passes
        // isSupportMirror or isSupportRemote, or that show remote video.
        int count = 0;
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            int rotationMode = mirrorDisplay.getRotationMode();
            boolean isSupportMirror = FusionUtils.isSupportMirror(mirrorDisplay.getDeviceKey());
            boolean isSupportRemote = FusionUtils.isSupportRemote(mirrorDisplay.getDeviceKey());
            if (mirrorDisplay.getState() != 0 && (rotationMode == 2 || rotationMode == 1)
                    && (isSupportMirror || isSupportRemote || mirrorDisplay.isRemoteVideo())) {
                count++;
            }
        }
        return count;
    }

    /** An app screen's resize: the mode is not kept, and the frame rate stays as it is. */
    public void resizeDisplay(int screenId, int width, int height, int mode, int density, boolean force,
            int orientation, int flags, boolean keepExactSize) {
        resizeDisplayWithOptions(screenId, width, height, density, 0, force, orientation, flags, keepExactSize);
    }

    public void resizeDisplayWithOptions(int screenId, int width, int height, int density, int frameRate, boolean force,
            int orientation, int flags, boolean keepExactSize) {
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            return;
        }
        // The container size is resolved from the size as requested, before any adjustment or
        // rounding below.
        Size screenSize = this.screenSizeHelper.resolveSize(width, height, density);
        // Scaled displays pick their own size and ignore keepExactSize; other displays are rounded
        // down unless keepExactSize is set, so 1083x2400 becomes 1072x2400.
        if (display instanceof ScaledMirrorDisplay) {
            Size adjustedSize = ((ScaledMirrorDisplay) display).adjustSize(width, height, density);
            width = adjustedSize.getWidth();
            height = adjustedSize.getHeight();
        } else if (!keepExactSize) {
            // round down to a multiple of 16
            width &= 0x7ffffff0;
            height &= 0x7ffffff0;
        }
        // The flags argument replaces the config's activity mode and the container size comes from
        // the terminal's screen info; the new config is stored before checkResize is called with
        // force.
        MirrorLogger.info3(TAG, "resize screen " + screenId + " to " + width + "x" + height);
        // A frame rate of zero or less keeps the display's current rate, and so does a negative
        // orientation (resizeDisplay passes -1).
        display.setConfig(display.getConfig().toBuilder().setWidth(width).setHeight(height)
                .setFps(frameRate <= 0 ? display.getConfig().getFps() : frameRate)
                .setContainerWidth(screenSize.getWidth()).setContainerHeight(screenSize.getHeight())
                .setDensity(density).setOrientation(orientation < 0 ? display.getConfig().getOrientation() : orientation)
                .setActivityMode(flags).build());
        display.checkResize(force);
    }

    public String getLyraRemoteDeviceId() {
        return getRemoteDeviceId();
    }

    public void switchMainCastMode(int castMode, int option, CastModeParams params, boolean animate) {
        // Acts only on the main screen; with no main display the call is logged and dropped.
        MirrorDisplay display = this.displayMap.get(MAIN_SCREEN_ID);
        if (display == null) {
            MirrorLogger.debug3(TAG, "display is null.");
            return;
        }
        CastModeSwitcher.switchCastMode(display, castMode, option, params, animate);
    }

    public void updateDisplayParams(int width, int height, CastModeParams params, boolean animate) {
        // Also main-screen only; the cast mode passed on is params.ordinal() with option 0, and
        // width and height are only logged.
        MirrorDisplay display = this.displayMap.get(MAIN_SCREEN_ID);
        if (display == null) {
            MirrorLogger.debug3(TAG, "display is null.");
            return;
        }
        MirrorLogger.debug3(TAG, "updateDisplayParams " + width + "x" + height);
        CastModeSwitcher.switchCastMode(display, params.ordinal(), 0, params, animate);
    }

    public String getRemoteDeviceId() {
        // Null unless LyraManager is initialized and has a connected device.
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            RemoteDevice remoteDevice = lyraManager.getConnectedDevice();
            if (remoteDevice == null) {
                return null;
            }
            return remoteDevice.getId();
        }
        return null;
    }

    public void sendDisplayOnEvent(String terminalId) {
        // Event 29 with an empty string value; the state listener sends it when a remote-capable
        // terminal's display reaches state 2.
        SimpleEventMessage message = new SimpleEventMessage();
        message.event = 29;
        message.strValue = "";
        FusionUtils.sendMessage(message, terminalId);
    }

    /**
     * 1 when the main screen of the terminal is mirrored, 2 when only its sub screens are open, 3
     * for both and 0 for none (the same roles the sink side reports). A null terminal counts every
     * terminal.
     */
    public int getDisplayModeByTerminal(String terminalId) {
        boolean main = false;
        boolean sub = false;
        for (MirrorDisplay display : this.displayMap.values()) {
            if (!display.isOpened() || (terminalId != null && !TextUtils.equals(terminalId, display.getDeviceKey()))) {
                continue;
            }
            if (display.getConfig().isMirror()) {
                main = true;
            } else {
                sub = true;
            }
        }
        // For example, a terminal with an open mirror display and one open sub display gives 1 | 2
        // = 3.
        return (main ? 1 : 0) | (sub ? 2 : 0);
    }

    public int getMirrorState() {
        // Combines the displays of every terminal, so 3 means some terminal mirrors and some
        // terminal has a sub screen open.
        return getDisplayModeByTerminal(null);
    }

    /**
     * The task's activity asked for another orientation: the display showing the task re-lays
     * itself out for it.
     */
    public void onRequestedOrientationChanged(int taskId, ComponentName topActivity) {
        int displayId = getVirtualDisplayIdByTask(taskId);
        // Tasks without a recorded virtual display are ignored; otherwise each display whose
        // getState equals that id receives the task id and top activity.
        if (displayId == -1) {
            return;
        }
        for (MirrorDisplay display : this.displayMap.values()) {
            if (display.getState() == displayId) {
                display.onActivityChanged(taskId, topActivity, false);
            }
        }
    }

    public int getVirtualDisplayIdByTask(int taskId) {
        // -1 means no virtual display is recorded for the task.
        if (this.taskVirtualDisplayIds.containsKey(taskId)) {
            return this.taskVirtualDisplayIds.get(taskId);
        }
        return -1;
    }

    public void showMaxScreenWarning(String terminalId) {
        // Sends the screen limit to the terminal over its P2P channel and shows the same toast
        // openDisplay uses.
        FusionUtils.sendMessageByP2pWithChannel(ScreenConfigurationChangedMessage.generateSupportMaxWarningMsg(MAX_SCREEN_COUNT), terminalId, false);
        ToastUtils.showToastResId(R.string.screen_action_processor_toast);
    }

    public int getScreenIdByDisplay(int displayId) {
        // The first display whose getState matches gives its screen id; -1 when none does.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (mirrorDisplay.getState() == displayId) {
                return mirrorDisplay.getScreenId();
            }
        }
        return -1;
    }

    /**
     * The audio codec a route asks for (the encode type, bitrate, sample rate, channel count and
     * sample format a display reported) goes to the route manager's encoder.
     */
    public void updateScreenConfig(int encType, int encBitrate, int sampleRate, int channels, int sampleFormat) {
        // configureCodec takes the values in another order: type, sample format, channels, sample
        // rate, then bitrate.
        this.routeManager.configureCodec(encType, sampleFormat, channels, sampleRate, encBitrate);
    }

    public void updateAudioRoute(int routeId, int sourceType, int sinkType, int streamType, int flags) {
        // The five values go to configureCodec in the positions they were received.
        this.routeManager.configureCodec(routeId, sourceType, sinkType, streamType, flags);
    }

    public int getScreenIdByPackageName(String packageName) {
        // A display matches when its source id equals the package or, for a display with non-zero
        // getState, when its top activity comes from that package; the first match wins, and 0,
        // the main screen id, comes back when none does.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (TextUtils.equals(mirrorDisplay.getSourceId(), packageName)) {
                return mirrorDisplay.getScreenId();
            }
            if (mirrorDisplay.getState() != 0) {
                ComponentName topActivity = SystemUtils.getTopActivity(mirrorDisplay.getState());
                if (topActivity != null && TextUtils.equals(topActivity.getPackageName(), packageName)) {
                    MirrorLogger.debug3(TAG, "getScreenIdByPackageName topActivity: " + topActivity);
                    return mirrorDisplay.getScreenId();
                }
            }
        }
        return 0;
    }

    public void setDisplayBackgroundMode(int screenId, boolean backgroundMode, String sourceId, String terminalId) {
        // Only the main screen's background mode can change. With no main display yet, a direct
        // terminal's choice is recorded in backgroundModes and nothing else happens.
        if (screenId != MAIN_SCREEN_ID) {
            MirrorLogger.warn3(TAG, "setDisplayBackgroundMode can only change mirror's background mode");
            return;
        }
        MirrorDisplay display = this.displayMap.get(screenId);
        boolean isDirect = FusionUtils.isDirectDevice(terminalId);
        if (display == null) {
            if (isDirect) {
                putBackgroundMode(terminalId, backgroundMode);
            }
            MirrorLogger.warn3(TAG, "setDisplayBackgroundMode current display is not exist. screenId=" + screenId);
            return;
        }
        MirrorLogger.debug3(TAG, "DetectMirror setDisplayBackgroundMode screenId:" + screenId + " backgroundMode:"
                + display.getConfig().isBackgroundMode() + "->" + backgroundMode
                + " iscar:" + display.isLocalOnly() + " ispad:" + display.isPcDevice());
        // An unchanged mode does nothing. Otherwise audio is disabled in background and enabled in
        // foreground, and the new mode and source id go to setHdrMode.
        if (display.getConfig().isBackgroundMode() != backgroundMode) {
            display.setAudioEnabled(!backgroundMode);
            display.setHdrMode(backgroundMode, sourceId);
            // Displays that are neither local-only nor PC reschedule the encode strategy; others
            // report task state 1 for background and 2 for foreground, and a local-only display
            // coming to the foreground shows the camera warning.
            if (!display.isLocalOnly() && !display.isPcDevice()) {
                this.screenPolicy.scheduleUpdate();
            } else {
                updateTaskState(screenId, backgroundMode ? 1 : 2);
                if (display.isLocalOnly() && !backgroundMode) {
                    CameraWarningDialog.getInstance().showDialog(Terminal.forId(terminalId).getDisplayType(), Mirror.getInstance());
                }
            }
            updateWirelessDisplayState();
            // For a direct terminal car mode gets the foreground flag; entering background closes
            // the island and returns, leaving it opens the island.
            if (isDirect) {
                CarModeManager.getInstance().updateForDevice(display, !backgroundMode);
                if (backgroundMode) {
                    CarIslandManager.getInstance().closeIsland();
                    return;
                }
                CarIslandManager.getInstance().openIsland(Mirror.getInstance(), terminalId);
            }
        }
    }

    public int getOpenDisplayMask(String terminalId) {
        // Unlike getDisplayModeByTerminal, the main screen here is a display whose getState is 0,
        // and displays with activity mode 9 never count as sub screens, so a terminal whose only
        // open display is such a display gives 0.
        boolean hasMainScreen = false;
        boolean hasSubScreen = false;
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (!mirrorDisplay.isOpened() || !TextUtils.equals(terminalId, mirrorDisplay.getDeviceKey())) {
                continue;
            }
            if (mirrorDisplay.getState() == 0) {
                hasMainScreen = true;
                continue;
            }
            if (mirrorDisplay.getConfig().getActivityMode() != 9) {
                hasSubScreen = true;
            }
        }
        if (hasMainScreen && hasSubScreen) {
            return 3;
        }
        if (hasSubScreen) {
            return 2;
        }
        if (hasMainScreen) {
            return 1;
        }
        return 0;
    }

    public void setDisplayState(int screenId, boolean isOn) {
        // Only sub screens can be switched; the main screen and unknown ids are logged and
        // ignored.
        if (screenId == MAIN_SCREEN_ID) {
            MirrorLogger.warn3(TAG, "can't change mirror's display state");
            return;
        }
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            MirrorLogger.warn3(TAG, "setDisplayState current display is not exist. screenId=" + screenId);
            return;
        }
        MirrorLogger.debug3(TAG, "DetectMirror setDisplayState screenId:" + screenId + " isOn:" + isOn
                + " iscar:" + display.isLocalOnly() + " ispad:" + display.isPcDevice());
        // Audio follows the on state; then either the encode strategy or the task state (1 when
        // off, 2 when on) is updated, and car mode learns the new state for local-only displays.
        display.setAudioEnabled(isOn);
        if (!display.isLocalOnly() && !display.isPcDevice()) {
            this.screenPolicy.scheduleUpdate();
        } else {
            updateTaskState(screenId, !isOn ? 1 : 2);
        }
        updateWirelessDisplayState();
        if (display.isLocalOnly()) {
            CarModeManager.getInstance().updateForDevice(display, isOn);
        }
    }

    public String getAppNameByTerminal(String terminalId) {
        // The identity comes from getTerminalIdentity; null when it is empty or the app is unknown
        // to ThirdAppManager.
        String sourceId = getTerminalIdentity(terminalId);
        if (TextUtils.isEmpty(sourceId)) {
            return null;
        }
        ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(sourceId);
        if (appInfo == null) {
            return null;
        }
        return String.valueOf(appInfo.label);
    }

    public void setDisplayTheme(int screenId, int theme) {
        // The main screen and unknown ids are logged and ignored; a theme equal to the current one
        // is skipped, any other goes to setConfigLevel.
        if (screenId == MAIN_SCREEN_ID) {
            MirrorLogger.warn3(TAG, "setDisplayTheme currently not support main screen");
            return;
        }
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            MirrorLogger.warn3(TAG, "setDisplayTheme current display is not exist. screenId=" + screenId);
            return;
        }
        if (display.getConfig().getTheme() == theme) {
            return;
        }
        display.setConfigLevel(theme);
    }

    public MirrorDisplay getSubDisplay() {
        // The first display with non-zero getState in map order, whether opened or not; null when
        // there is none.
        for (MirrorDisplay display : this.displayMap.values()) {
            if (display.getState() != 0) {
                return display;
            }
        }
        return null;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public int countSubScreens() {
        // Counts opened displays whose getState is not 0.
        int count = 0;
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (!mirrorDisplay.isOpened() || mirrorDisplay.getState() == 0) {
            } else {
                count++;
            }
        }
        return count;
    }

    public void setMediaStreamState(MirrorControlSource source, boolean streamAvailable, boolean isLocalDisplay) {
        MirrorLogger.debug3(TAG, "setMediaStreamState display size: " + this.displayMap.size());
        // Sources are compared by identity, and only the first matching display is updated.
        Iterator it = this.displayMap.values().iterator();
        while (it.hasNext()) {
            MirrorDisplay mirrorDisplay = (MirrorDisplay) it.next();
            if (mirrorDisplay.getMirrorSource() == source) {
                mirrorDisplay.setMediaStreamState(streamAvailable, isLocalDisplay);
                return;
            }
        }
    }

    public String getTerminalIdentity(String terminalId) {
        // The first opened, non-mirror display of the terminal whose activity mode is not 9
        // answers: remote video displays with their source name, others with their source id.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (mirrorDisplay.isOpened() && TextUtils.equals(terminalId, mirrorDisplay.getDeviceKey()) && !mirrorDisplay.getConfig().isMirror() && mirrorDisplay.getConfig().getActivityMode() != 9) {
                if (mirrorDisplay.isRemoteVideo()) {
                    return mirrorDisplay.getSourceName();
                }
                return mirrorDisplay.getSourceId();
            }
        }
        return null;
    }

    public final boolean setMultiDisplaysLowRefreshRate(boolean isLowRefreshRate) {
        // The service binder is looked up once and cached; if the lookup finds nothing it stays
        // null, the call returns false and the next call looks again.
        if (this.displayService == null) {
            this.displayService = ServiceManager.getService("display");
        }
        boolean isSucceed = false;
        IBinder iBinder = this.displayService;
        if (iBinder != null) {
            if (this.displayServiceToken == null) {
                this.displayServiceToken = new Binder();
            }
            // The request carries the interface token, the reused token binder and the flag; the
            // reply is checked for an exception and only a result of 1 counts as success. Any
            // exception is logged and gives false, and both parcels are recycled either way.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("android.hardware.display.IDisplayManager");
            data.writeStrongBinder(this.displayServiceToken);
            data.writeBoolean(isLowRefreshRate);
            try {
                // vendor-specific transaction of the display service
                iBinder.transact(16777204, data, reply, 0);
                reply.readException();
                int result = reply.readInt();
                if (result == 1) {
                    isSucceed = true;
                }
                MirrorLogger.info3(TAG, "setMultiDisplaysLowRefreshRate limit:" + isLowRefreshRate + " result:" + result);
            } catch (Exception e) {
                MirrorLogger.error2(TAG, "Failed to set multi-displays refresh rate limit", e);
            } finally {
                data.recycle();
                reply.recycle();
            }
            return isSucceed;
        }
        return false;
    }

    public Display getSystemDisplay(int screenId) {
        // Null with a warning when the screen has no display.
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display != null) {
            return display.getDisplay();
        }
        MirrorLogger.warn3(TAG, "getSystemDisplay current display is not exist. screenId=" + screenId);
        return null;
    }

    public void putTaskDisplayMapping(int taskId, int displayId) {
        // Read back by getVirtualDisplayIdByTask, which onTaskRemoved and
        // onRequestedOrientationChanged use.
        this.taskVirtualDisplayIds.put(Integer.valueOf(taskId), Integer.valueOf(displayId));
    }

    public SystemDisplayHelper getDisplayConfigHelper() {
        return this.displayConfigHelper;
    }

    public void putVirtualDisplay(int screenId, VirtualDisplay virtualDisplay) {
        this.virtualDisplays.put(Integer.valueOf(screenId), virtualDisplay);
    }

    public List getDisplayIdsByTerminal(String terminalId, int screenId) {
        // A negative screenId collects every display of the terminal, otherwise only the display
        // with that screen id; for example -1 on a terminal with a main and one sub display
        // returns both display ids.
        List<Integer> displayIds = new ArrayList<>();
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (TextUtils.equals(terminalId, mirrorDisplay.getDeviceKey())) {
                if (screenId >= 0 && mirrorDisplay.getScreenId() == screenId) {
                    displayIds.add(Integer.valueOf(mirrorDisplay.getState()));
                } else if (screenId < 0) {
                    displayIds.add(Integer.valueOf(mirrorDisplay.getState()));
                }
            }
        }
        return displayIds;
    }

    public void destroyAllDisplays() {
        // Destroys every display, then empties the map in one step.
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            mirrorDisplay.destroy();
        }
        this.displayMap.clear();
    }

    public String getTerminalIdByScreen(int screenId) {
        // Null with a warning when the screen has no display.
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display != null) {
            return display.getDeviceKey();
        }
        MirrorLogger.warn3(TAG, "getTerminalId current display is not exist. screenId=" + screenId);
        return null;
    }

    public synchronized void unregisterHeadsetPlugReceiver() {
        // Does nothing when no receiver is registered.
        if (this.headsetPlugReceiver != null) {
            MirrorLogger.info3(TAG, "unregisterHeadsetPlugReceiver");
            this.headsetPlugReceiver.unregister(Mirror.getInstance());
            this.headsetPlugReceiver = null;
        }
    }

    public void addListener(FlagCallback listener) {
        // Guarded by listenerLock, like removeListener and notifyListeners.
        synchronized (this.listenerLock) {
            this.listeners.add(listener);
        }
    }

    public VirtualDisplay getVirtualDisplay(int screenId) {
        // Null when nothing is stored for the screen.
        if (this.virtualDisplays.containsKey(Integer.valueOf(screenId))) {
            return this.virtualDisplays.get(Integer.valueOf(screenId));
        }
        return null;
    }

    public void setOpeningMain(boolean isMainDisplayOpening) {
        this.isMainDisplayOpening = isMainDisplayOpening;
    }

    public void addPendingScreenId(int screenId) {
        this.pendingScreenIds.add(screenId);
    }

    public int getEncodeLevel() {
        return this.policyHelper.getEncodeLevel();
    }

    public void updateMirrorAudioState(boolean needPlayAudio) {
        // Acts on the main display only, and drops the update while that display is being
        // destroyed; linking or unlinking it as a mirror route is followed by releaseAudioPending
        // either way.
        MirrorLogger.debug3(TAG, "updateMirrorAudioState need audio to sink " + needPlayAudio);
        MirrorDisplay mainDisplay = getMainDisplay();
        if (mainDisplay != null) {
            if (mainDisplay.destroying) {
                MirrorLogger.debug3(TAG, "destroy right now,cancel updateState:" + needPlayAudio);
                return;
            }
            if (needPlayAudio) {
                this.routeManager.link(mainDisplay.getMirrorSource(), true);
            } else {
                this.routeManager.unlink(mainDisplay.getMirrorSource(), true);
            }
            mainDisplay.releaseAudioPending();
        }
    }

    public void updateDisplayRouteLocal(MirrorDisplay display) {
        // Links the display's source, passing whether it mirrors.
        this.routeManager.link(display.getMirrorSource(), display.getConfig().isMirror());
    }

    public int getEncodeBitrate() {
        return this.policyHelper.getEncodeBitrate();
    }

    public void updateWirelessDisplayState() {
        // The limit is asked for only when some local-only screen is active and the phone screen
        // is off, and lifted otherwise. The pending flag follows the service's answer: a failed
        // request leaves it false and a failed lift leaves it true, so the next call tries again;
        // a flag that already matches sends nothing.
        if (countActiveScreens() <= 0 || DeviceUtils2.isScreenOn(this.context)) {
            if (this.isDisplayStatePending) {
                this.isDisplayStatePending = !setMultiDisplaysLowRefreshRate(false);
            }
        } else if (!this.isDisplayStatePending) {
            this.isDisplayStatePending = setMultiDisplaysLowRefreshRate(true);
        }
    }

    public void checkSubScreenTaskChanged() {
        // Runs the sub screen check at once on the caller's thread while holding lock.
        MirrorLogger.debug3(TAG, "checkSubScreenTaskChanged");
        synchronized (this.lock) {
            this.subScreenRunnable.run();
        }
    }

    public int getEncodeFrameRate() {
        return this.policyHelper.getEncodeFrameRate();
    }

    public void updateDisplayMetrics(String carPackageName, int screenWidth, int screenHeight, int displayWidth, int displayHeight, int orientation) {
        // Only a direct terminal with a non-zero screen size updates the screen info, combined
        // with the phone's default display width, height and density.
        if (screenWidth != 0 && screenHeight != 0 && FusionUtils.isDirectDevice(carPackageName)) {
            DisplayMetrics defaultDisplayMetrics = this.displayConfigHelper.getDisplayMetrics();
            screenSizeHelper.updateScreenInfo(screenWidth, screenHeight, displayWidth, displayHeight,
                    orientation, defaultDisplayMetrics.widthPixels, defaultDisplayMetrics.heightPixels,
                    defaultDisplayMetrics.densityDpi);
        }
    }

    public void releaseAllVirtualDisplays() {
        // Releases every stored virtual display, then clears both the screen map and the task map,
        // including task mappings whose displays are already gone.
        if (!this.virtualDisplays.isEmpty()) {
            for (VirtualDisplay virtualDisplay : this.virtualDisplays.values()) {
                releaseVirtualDisplay(virtualDisplay);
            }
        }
        this.taskVirtualDisplayIds.clear();
        this.virtualDisplays.clear();
    }

    public final void initDisplayListener(int screenId, String sourceId) {
        // Needs a mirror manager and the flag clear. Without a leader terminal, LyraManager must
        // be initialized and the source must be its connected device or known to LyraUtils;
        // otherwise it returns with the flag still clear, so a later state change tries again.
        if (Mirror.getInstance().getMirrorManager() != null && !this.isDisplayListenerInited) {
            Terminal leaderTerminal = ConnectionManagerImpl.getInstance().findLeaderTerminal();
            MirrorLogger.info3(TAG, "getAdvancedTerminal terminal = " + leaderTerminal);
            LyraManager lyraManager = LyraManager.getInstance();
            if (leaderTerminal == null) {
                if (lyraManager == null || !lyraManager.isInitialized()) {
                    MirrorLogger.warn3(TAG, "initDisplayListener return, lyraManager is not inited.");
                    return;
                }
                boolean isConnected = LyraUtils.isDeviceKnown(sourceId);
                RemoteDevice remoteDevice = lyraManager.getConnectedDevice();
                if ((remoteDevice == null || !TextUtils.equals(remoteDevice.getId(), sourceId)) && !isConnected) {
                    MirrorLogger.warn3(TAG, "initDisplayListener return, lyra terminal is null.");
                    return;
                }
            }
            MirrorLogger.debug3(TAG, "initDisplayListener");
            // The flag is set before the registrations, so repeated calls return at once.
            this.isDisplayListenerInited = true;
            this.isPrivacyNotify = FusionUtils.isTrustedDevice(sourceId);
            boolean isDirectDevice = FusionUtils.isDirectDevice(sourceId);
            // Synergy runs while a non-direct terminal mirrors; a car's runs with its car session.
            if (!isDirectDevice) {
                Mirror.getMainService().getDeviceStatusManager().getSecondaryHelper().setMirroring(true);
            }
            this.mirrorDelegate = new MirrorDelegateImpl(Mirror.getMainService());
            try {
                Mirror.getInstance().getMirrorManager().registerMirrorDelegate(this.mirrorDelegate, Mirror.getInstance().getPackageName());
            } catch (IllegalStateException e) {
                MirrorLogger.warn2(TAG, "registerMirrorDelegate", e);
            }
            Mirror.getInstance().setDragListener(this.mirrorDelegate);
            // A pad turns the screen controller on unless the terminal is direct; a phone does the
            // same for non-direct terminals and, for direct ones, sets the router's main screen
            // flag instead.
            if (DeviceUtils2.isPad()) {
                if (!isDirectDevice) {
                    mirrorSession.getScreenController().setScreenOn(true);
                }
            } else if (isDirectDevice) {
                mirrorSession.getMirrorRouter().setMainScreenActive(isMainScreenActive());
            } else {
                mirrorSession.getScreenController().setScreenOn(true);
            }
            if (screenId == MAIN_SCREEN_ID) {
                InputController.resetBacklightOffTime();
            }
            // A direct terminal turns on the relaunch blacklist with the cloud exclusion list and
            // the value 1280.
            if (isDirectDevice) {
                SystemUtils.enableCarMirrorRelaunchBlackList(true, CarCloudConfig.getInstance().getExcludeRelaunchList(),
                        1280);
            }
            try {
                // Input method state 1 goes to pad-car and input-capable terminals, and for the
                // main screen also to known terminals that are remote-capable or authorized; every
                // other case gets 0. Catching NoSuchMethodError lets setup go on when the system
                // interface lacks the method.
                if ((leaderTerminal != null && leaderTerminal.isPadCar())
                        || LyraUtils.isAndroidPadCarById(sourceId)
                        || FusionUtils.isSupportInput(sourceId)) {
                    MirrorLogger.info3(TAG, "setMirrorInputMethodState:1");
                    Mirror.getInstance().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getInstance(), 1);
                } else if (screenId == MAIN_SCREEN_ID) {
                    if ((FusionUtils.isSupportRemote(sourceId) || FusionUtils.isPeerAuthorized(sourceId))
                            && LyraUtils.isDeviceKnown(sourceId)) {
                        MirrorLogger.info3(TAG, "setMirrorInputMethodState:1");
                        Mirror.getInstance().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getInstance(), 1);
                    } else {
                        MirrorLogger.info3(TAG, "setMirrorInputMethodState:0");
                        Mirror.getInstance().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getInstance(), 0);
                    }
                } else {
                    MirrorLogger.info3(TAG, "setMirrorInputMethodState:0");
                    Mirror.getInstance().getMirrorManagerInterface().setMirrorInputMethodState(Mirror.getInstance(), 0);
                }
            } catch (NoSuchMethodError e2) {
                MirrorLogger.error3(TAG, e2.toString());
            }
            // From here on, each registration is undone by releaseDisplayListener.
            Mirror.getInstance().registerComponentCallbacks(this.configChangeCallback);
            MirrorDndSettings.setDndMode(Mirror.getInstance(), SharedPreferencesUtils.isDndModeAuto(Mirror.getInstance()));
            MirrorLogger.debug3(TAG, "regAcceptInputCallback");
            // When the system reports input acceptance, input is aimed at the reported display id
            // and the inputting flag follows whether the status equals 1.
            Mirror.getInstance().getMirrorManagerInterface().regAcceptInputCallback((accepted, newDisplayId) -> {
                MirrorLogger.debug3("DisplayManagerImpl", "onAcceptInputStatus acceptStatus=" + accepted + ", displayId=" + newDisplayId);
                InputController.getInstance().setDisplayId(newDisplayId);
                InputStateManager.getInstance().setInputting(accepted == 1);
                InputStateManager.getInstance().sendInputState(newDisplayId);
            });
            SystemUtils.registerTaskStackListener(this.taskStackListener);
            SystemUtils.registerForegroundInfoListener(this.foregroundInfoListener);
            // Without a leader terminal no group session is held, and mirrorConnection stays null.
            if (leaderTerminal != null) {
                this.mirrorConnection = ConnectionManagerImpl.getInstance().getGroupSessionForLocal(leaderTerminal);
            }
            // The privacy-on state is sent only when supported and the terminal is trusted; a
            // failure is logged and setup goes on.
            if (PermissionUtils.isPrivacyNotifySupported() && this.isPrivacyNotify) {
                try {
                    PermissionUtils.sendPrivacyState(sourceId, true);
                } catch (Exception e3) {
                    MirrorLogger.warn3(TAG, "fail onScreenPrivacyNotify");
                }
            }
            // Remote- or input-capable terminals get the Wi-Fi channel check, against the leader
            // terminal when there is one and otherwise synced by source id.
            if (FusionUtils.isSupportRemote(sourceId) || FusionUtils.isSupportInput(sourceId)) {
                WifiMccManager wifiMccManager = WifiMccManager.getInstance(Mirror.getInstance());
                if (leaderTerminal != null) {
                    wifiMccManager.checkAndNotify(leaderTerminal);
                } else {
                    wifiMccManager.syncChannelInfo(sourceId);
                }
            }
        }
    }

    public void sendScreenshot(Terminal terminal) {
        // Captures the default display at its real size and rotation; the bitmap is recycled once
        // the message has been built from it and before sending, and a null capture is still
        // passed to generateScreenshotMsg.
        WindowManager windowManager = Mirror.getInstance().getWindowManager();
        Point point = new Point();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getRealSize(point);
        Bitmap captureScreenshot = SystemUtils.captureScreenshot(point.x, point.y, defaultDisplay.getRotation());
        ScreenConfigurationChangedMessage generateScreenshotMsg = ScreenConfigurationChangedMessage.generateScreenshotMsg(captureScreenshot);
        if (captureScreenshot != null && !captureScreenshot.isRecycled()) {
            captureScreenshot.recycle();
        }
        MessageManagerImpl.get().send(generateScreenshotMsg, terminal, null);
    }

    public void closeMainDisplays(String terminalId) {
        // Closes the entry under key 0, if any, for the given terminal; closeDisplay refuses it
        // when it belongs to another terminal.
        for (Integer displayId : this.displayMap.keySet()) {
            if (displayId == 0) {
                closeDisplay(terminalId, displayId);
            }
        }
    }

    public boolean isHevcDecodeAllowed() {
        return this.policyHelper.isHevcDecodeAllowed();
    }

    public boolean closeDisplay(String terminalId, int displayId) {
        // The text extract notification is cancelled for a cast-helper device before any check.
        // Negative ids and a terminal mismatch give false, and a missing main display also reports
        // -1 to the relay helper.
        if (AppleCastHelper.containsDevice(terminalId)) {
            NotificationUtils.cancelTextExtractNotification(Mirror.getInstance());
        }
        if (displayId < MAIN_SCREEN_ID) {
            MirrorLogger.error3(TAG, "invalid id: " + displayId);
            return false;
        }
        MirrorDisplay display = this.displayMap.get(displayId);
        if (display == null) {
            MirrorLogger.error3(TAG, "screenId#" + displayId + " not found");
            if (displayId == MAIN_SCREEN_ID) {
                RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(terminalId, -1);
            }
            return false;
        }
        if (!TextUtils.equals(terminalId, display.getDeviceKey())) {
            return false;
        }
        // A non-direct main screen resets the thermal state and lastMainScreenTime; the result is
        // close()'s, and the entry stays in displayMap.
        if (!FusionUtils.isDirectDevice(terminalId) && displayId == 0) {
            ThermalStateManager.getInstance().reset();
            this.lastMainScreenTime = 0;
        }
        return display.close();
    }

    public boolean isHdrDecodeAllowed() {
        return this.policyHelper.isHdrDecodeAllowed();
    }

    public void destroyAllOnTerminal(String terminalId) {
        // Each entry that destroyDisplay says can go is removed through the iterator, while
        // displays of other terminals stay; when the map ends up empty, clearing the route filter
        // is posted to the main handler.
        MirrorLogger.debug3(TAG, "destroyAllOnTerminal " + terminalId);
        Iterator it = this.displayMap.entrySet().iterator();
        while (it.hasNext()) {
            if (destroyDisplay(terminalId, ((Integer) ((Map.Entry) it.next()).getKey()).intValue())) {
                it.remove();
            }
        }
        if (this.displayMap.size() == 0) {
            Mirror.getInstance().getMainHandler().post(() -> {
                AudioManager2.RouteFilter routeFilter = routeManager.createRouteFilter();
                if (routeFilter != null) {
                    routeFilter.clearTypes().matches();
                }
            });
        }
    }

    public boolean isP3DecodeAllowed() {
        return this.policyHelper.isP3DecodeAllowed();
    }

    public boolean destroyDisplay(String deviceKey, int screenId) {
        // True tells the caller the entry can be dropped: for a negative id, a missing display, or
        // a display of this terminal, which is destroyed; a null key matches any terminal. False
        // only for a display owned by another terminal. The map itself is not changed here.
        if (screenId < MAIN_SCREEN_ID) {
            MirrorLogger.error3(TAG, "invalid id: " + screenId);
            return true;
        }
        MirrorDisplay display = this.displayMap.get(screenId);
        if (display == null) {
            MirrorLogger.error3(TAG, "screenId#" + screenId + " not found");
            if (screenId == MAIN_SCREEN_ID) {
                RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultByDevice(deviceKey, -1);
            }
            return true;
        } else if (deviceKey == null || deviceKey.equals(display.getDeviceKey())) {
            SubscreenImeHelper.onDisplayDestroyed(display);
            display.destroy();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isDisplayActive(int displayId) {
        for (MirrorDisplay mirrorDisplay : this.displayMap.values()) {
            if (mirrorDisplay.getState() == displayId) {
                return mirrorDisplay.isOpened();
            }
        }
        return false;
    }

    public void removeDisplay(String terminalId, int screenId) {
        DeviceStatusGenerator.isDesktopMirrorReady();
        // The display id is read before the display is destroyed and removed, since the lookup
        // gives -1 afterwards; a sub screen then sends AudioSyncManager message 8 with it.
        int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId);
        if (destroyDisplay(terminalId, screenId)) {
            this.displayMap.remove(Integer.valueOf(screenId));
        }
        if (screenId != MAIN_SCREEN_ID) {
            AudioSyncManager.getInstance().dispatchMessage(8, displayId, null, -1);
        }
        // Once no sub screen is open, a non-direct terminal drops the sub audio links.
        if (countSubScreens() == 0 && !FusionUtils.isDirectDevice(terminalId)) {
            this.routeManager.clearSubLinks();
        }
    }

    public boolean isHevcEncodeAllowed() {
        return this.policyHelper.isHevcEncodeAllowed();
    }
}
