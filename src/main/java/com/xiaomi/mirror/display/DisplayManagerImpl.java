/*
 * Keeps the set of mirror and sub-screen displays for connected terminals in mDisplayMap, keyed by
 * screen id. It opens, reuses, closes and destroys them, and caps how many one terminal may hold
 * open. When a display reaches an open state, the Display.Listener calls initDisplayListener,
 * which registers the mirror delegate, the component, input, task-stack and foreground callbacks
 * and the do-not-disturb mode, and holds an advanced connection. The same listener releases all of
 * these once no display counts as open. Task and foreground events are collapsed into one runnable
 * on the main handler that refreshes TaskStackManager. The class also builds DisplayConfig values
 * from system metrics, links audio, exposes codec limits, and parks virtual displays until their
 * task is removed.
 */
package com.xiaomi.mirror.display;

import android.app.TaskStackListener;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.InputStateManager;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorDelegateImpl;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.audio.AudioManager;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.device.DeviceInfoHelper;
import com.xiaomi.mirror.encode.CodecConfig;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;
import com.xiaomi.mirror.settings.helper.DndModeHelper;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

public class DisplayManagerImpl implements DisplayManager {
    /**
     * Screen id 0 is the mirror screen: openDisplay always gives a mirror config this id. Sub
     * screens take ids from 1 up to MAX_SCREEN_COUNT.
     */
    public static final int DEFAULT_SCREEN_ID = 0;
    public static final int DEFAULT_DISPLAY_ID = 0;
    /**
     * Returned when no id exists. It is also passed to setOpenRemoteDeviceMirror to record that
     * the mirror screen is not open.
     */
    public static final int INVALID_ID = -1;
    public static final int DEFAULT_PORT = 7236;
    public static final String TAG = "DisplayManagerImpl";
    /**
     * Product device names, matched exactly against DeviceInfoHelper.getProductDevice(). A device
     * in this list gets the lower screen cap.
     */
    public static final ArrayList<String> DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM = new ArrayList<>();

    static {
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("mona");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("gauguin");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("gauguinpro");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("zijin");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("ziyi");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("redwood");
        DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.add("garnet");
    }

    /**
     * Evaluated once when the class is initialised. It must stay below the static block, because
     * static initialisers run in textual order. If it came first, the list would still be empty
     * and every device would get 3.
     */
    public static final int MAX_SCREEN_COUNT = isSupportMaxScreenNum() ? 3 : 2;
    /**
     * Set and cleared only by initDisplayListener and releaseDisplayListener. This makes both
     * methods idempotent, so the display state listener can call them on every state change.
     */
    public boolean mHasInitListener = false;
    /**
     * Guards the removeCallbacks-then-post pair used by the task-stack and foreground callbacks.
     * Two callbacks arriving together therefore leave exactly one pending run.
     */
    public final Object mSyncTaskChangedObj = new Object();
    public Context mContext;
    public SystemDisplayManager mSdm;
    public AudioManager mAm;
    public CodecConfig mCodecC;
    public MirrorDelegateImpl mMirrorDelegate;
    /**
     * Starts as PowerKeeperStateManager.isHighPowerState() and is updated by
     * mPowerKeeperStateObserver. Each change reconfigures every display.
     */
    public boolean mIsLowResolution = false;
    /**
     * set is remote device? High or low.
     */
    public boolean mIsRemoteLowResolution = false;
    /**
     * remote device screen info.
     */
    public int mRemoteWidth = 0;
    public int mRemoteHeight = 0;
    /**
     * openDisplay sets this before creating a new Display and returns early while it is true.
     * Within this class it is cleared only through updateDisplayOpenState.
     */
    public volatile boolean mDisplayIsOpening = false;

    /**
     * K: screen id; V: display
     */
    public final ConcurrentHashMap<Integer, Display> mDisplayMap = new ConcurrentHashMap<>();

    /**
     * Lock for mMirrorDisplayChangedListeners, which is a plain ArrayList.
     */
    public final Object mMirrorObject = new Object();
    /**
     * mirror display changed listeners
     */
    public final ArrayList<IMirrorDisplayChangedListener> mMirrorDisplayChangedListeners = new ArrayList<>();
    /**
     * Virtual displays kept alive until the task tied to them is removed. Keyed by display id;
     * onTaskRemoved or clearAllCacheTobeDelDisplay releases them.
     */
    public final Map<Integer, VirtualDisplay> mTobeRemoveVirtualDisplayMap = new ConcurrentHashMap<>();
    /**
     * Task id to display id. onTaskRemoved uses it to find the entry of
     * mTobeRemoveVirtualDisplayMap to release.
     */
    public final Map<Integer, Integer> mRemovedTaskIdMap = new ConcurrentHashMap<>();
    public final PowerKeeperStateObserver mPowerKeeperStateObserver = new PowerKeeperStateObserver();

    /**
     * Registered in initDisplayListener and unregistered in releaseDisplayListener. It therefore
     * forwards configuration changes to displays only while listeners are active.
     */
    public ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            Logs.d(TAG, "onConfigurationChanged(" + newConfig + ")");
            DisplayManagerImpl.get().onConfigurationChanged();
        }

        @Override
        public void onLowMemory() {
        }
    };


    public AdvConnectionReference mAdvConnectionReference;

    public final TaskStackListener mTaskStackListener = new TaskStackListener() {
        @Override
        public void onTaskDisplayChanged(int taskId, int newDisplayId) {
            Logs.d(TAG, "onTaskDisplayChanged taskId = " + taskId + " newDisplayId = " + newDisplayId);
            // Every change cancels any pending run before scheduling a new one. A task landing on
            // the default display refreshes at once. A move elsewhere waits 1000 ms, so a burst of
            // moves collapses into a single refresh.
            synchronized (mSyncTaskChangedObj) {
                Mirror.getInstance().getMainHandler().removeCallbacks(mOnTaskDisplayChangedRunnable);
                if (newDisplayId == DEFAULT_DISPLAY_ID) {
                    Mirror.getInstance().getMainHandler().post(mOnTaskDisplayChangedRunnable);
                } else {
                    Mirror.getInstance().getMainHandler().postDelayed(mOnTaskDisplayChangedRunnable, 1000);
                }
            }
        }

        @Override
        public void onTaskRemoved(int taskId) {
            // The sub-display check is posted to the main thread. The virtual-display cleanup
            // below runs on the calling thread.
            Logs.d(TAG, "remove task " + taskId);
            // Handle on the main thread
            Mirror.getInstance().getMainHandler().post(() -> TaskStackManager.getInstance().checkTasksInSubDisplay(taskId));

            // INVALID_ID means the task had no parked virtual display. Both map entries are
            // removed before release, so a repeated callback for the same task finds nothing and
            // does not release twice.
            int displayId = DisplayManagerImpl.get().getRemovedDisplayIdByTaskId(taskId);
            if (displayId != INVALID_ID) {
                Logs.d(TAG, "remove task virtual display id:" + displayId);
                DisplayManagerImpl.get().removedTaskId(taskId);
                VirtualDisplay virtualDisplay = DisplayManagerImpl.get().getToBeDelDisplay(displayId);
                if (virtualDisplay != null) {
                    Logs.d(TAG, "remove task really release virtual display");
                    DisplayManagerImpl.get().removeVirtualDisplayByDisplayId(displayId);
                    releaseToBeDelDisplay(virtualDisplay);
                }
                Logs.d(TAG, "remove task virtualDisplay end");
            }
        }
    };

    /**
     * Shared by the task-stack and foreground callbacks. Because both post this same instance,
     * removeCallbacks can drop a pending run from either source.
     */
    public Runnable mOnTaskDisplayChangedRunnable = new Runnable() {
        @Override
        public void run() {
            Logs.d(TAG, "mOnTaskDisplayChangedRunnable");
            TaskStackManager.getInstance().onTaskStackChanged();
            TaskStackManager.getInstance().checkTasksInSubDisplay(DEFAULT_DISPLAY_ID);
        }
    };

    /**
     * Foreground changes always refresh immediately, with no 1000 ms wait. Any pending delayed run
     * is cancelled first.
     */
    public final IForegroundInfoListener.Stub mAppObserver = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
            Logs.d(TAG, "onForegroundInfoChanged");
            synchronized (mSyncTaskChangedObj) {
                Mirror.getInstance().getMainHandler().removeCallbacks(mOnTaskDisplayChangedRunnable);
                Mirror.getInstance().getMainHandler().post(mOnTaskDisplayChangedRunnable);
            }
        }
    };

    public final Display.Listener mDisplayListener = new Display.Listener() {

        @Override
        public void onDisplayStateChanged(Display display, int state) {
            // Re-evaluated on every state change of any display. One display in state 1 or 2 keeps
            // the listeners registered, and none left releases them. Both calls are no-ops when
            // already in the target state.
            if (getOpenDisplayCount() > 0) {
                initDisplayListener();
            } else {
                releaseDisplayListener();
            }
            // Only for the mirror screen with a terminal attached. STATE_ON records mirror slot 0
            // and STATE_DOZE records INVALID_ID, and either one broadcasts. Every other state
            // leaves the relay record and broadcast untouched.
            if ((state == android.view.Display.STATE_ON || state == android.view.Display.STATE_DOZE)
                    && display.getScreenId() == 0 && display.getTerminal() != null) {
                if (state == android.view.Display.STATE_ON) {
                    RelayAppLocalHelper.getInstance()
                            .setOpenRemoteDeviceMirror(display.getTerminal(), 0);
                } else {
                    RelayAppLocalHelper.getInstance()
                            .setOpenRemoteDeviceMirror(display.getTerminal(), INVALID_ID);
                }
                MainService.sendMirrorDevicesBroadcast(mContext, (TerminalImpl) display.getTerminal(), 1);
            }
        }

    };

    /**
     * Registers the power observer that shutdown unregisters. The initial low-resolution flag is
     * read only after registering.
     */
    public DisplayManagerImpl(Context context) {
        mContext = context;
        mSdm = new SystemDisplayManager(context);
        mAm = new AudioManager();
        mCodecC = new CodecConfig(context);
        PowerKeeperStateManager.getInstance().register(mPowerKeeperStateObserver);
        mIsLowResolution = PowerKeeperStateManager.getInstance().isHighPowerState();
    }

    /**
     * Casts the instance held by Mirror. A ClassCastException results if it holds a different
     * DisplayManager implementation.
     */
    public static DisplayManagerImpl get() {
        return (DisplayManagerImpl) Mirror.getInstance().D();
    }

    /**
     * Returns the lowest free slot from 1 to MAX_SCREEN_COUNT; slot 0 is never returned. For
     * example, with MAX_SCREEN_COUNT 3 and screens 1 and 3 in the map, the result is 2. With all
     * three taken, the result is INVALID_ID.
     */
    private int getAvailableSubScreenId() {
        for (int i = 1; i <= MAX_SCREEN_COUNT; i++) {
            if (mDisplayMap.get(i) == null) {
                return i;
            }
        }
        return INVALID_ID;
    }


    private void initDisplayListener() {
        // These early returns leave mHasInitListener false, so the next state change or open
        // retries the whole registration.
        if (Mirror.getInstance().getMirrorManager() == null) {
            return;
        }
        if (mHasInitListener) {
            return;
        }

        TerminalImpl connectedTerminal = ConnectionManagerImpl.get().getAdvancedTerminal();
        if (connectedTerminal == null) {
            Logs.w(TAG, "initDisplayListener return, terminal is null.");
            return;
        }

        Logs.d(TAG, "initDisplayListener");
        // Set before any registration so that re-entrant calls during setup return at the guard
        // above.
        mHasInitListener = true;

        mMirrorDelegate = new MirrorDelegateImpl(Mirror.getService());
        Mirror.getInstance().getMirrorManager().registerMirrorDelegate(mMirrorDelegate, Mirror.getInstance().getPackageName());
        Mirror.getInstance().setDragMessageHandler(mMirrorDelegate);
        Mirror.getInstance().getIMirrorManager().beginSynergy(Mirror.getInstance());
        Mirror.getInstance().registerComponentCallbacks(mComponentCallbacks);
        boolean isAuto = SharedPreferencesUtils.isDndModeAuto(Mirror.getInstance());
        DndModeHelper.enableDndMode(Mirror.getInstance(), isAuto);
        // An input state of 1 means inputting; any other value means not inputting. The new state
        // is sent straight on through InputStateManager.
        Mirror.getInstance().getIMirrorManager().regAcceptInputCallback((acceptInputState, originDisplayId) -> {
            Logs.d(TAG, "onAcceptInputStatus acceptStatus=" + acceptInputState + ", displayId=" + originDisplayId);
            InputStateManager.getInstance().setInputting(acceptInputState == 1);
            InputStateManager.getInstance().sendInputState();
        });

        // Register more listener to listen task stack changed
        SystemUtils.registerTaskStackListener(mTaskStackListener);
        SystemUtils.registerForegroundInfoListener(mAppObserver);

        // keep advanced connection.
        mAdvConnectionReference = ConnectionManagerImpl.get().keepAdvConnection(connectedTerminal);
        if (connectedTerminal.isPad()) {
            ConnectionManagerImpl.get().getMccManager().check(connectedTerminal);
        }
    }

    /**
     * True unless the product device is in DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM. It decides whether
     * MAX_SCREEN_COUNT is 3 or 2.
     */
    public static boolean isSupportMaxScreenNum() {
        return !DEVICES_NOT_SUPPORT_MAX_SCREEN_NUM.contains(DeviceInfoHelper.getProductDevice());
    }

    private void releaseDisplayListener() {
        if (!mHasInitListener) {
            return;
        }

        mHasInitListener = false;
        Logs.d(TAG, "releaseDisplayListener");
        // The delegate exists only if initDisplayListener got past its early returns. Teardown of
        // the delegate is skipped otherwise.
        if (mMirrorDelegate != null) {
            mMirrorDelegate.destroy();
            Mirror.getInstance().getMirrorManager().unregisterMirrorDelegate();
            Mirror.getInstance().setDragMessageHandler(null);
            mMirrorDelegate = null;
        }

        Mirror.getInstance().getIMirrorManager().endSynergy(Mirror.getInstance());
        Mirror.getInstance().unregisterComponentCallbacks(mComponentCallbacks);
        DndModeHelper.resetDndMode(Mirror.getInstance());
        Mirror.getInstance().getIMirrorManager().unRegAcceptInputCallback();
        // Reset task stack listener
        SystemUtils.unregisterTaskStackListener(mTaskStackListener);
        SystemUtils.unregisterForegroundInfoListener(mAppObserver);

        // release advanced connection reference.
        if (mAdvConnectionReference != null) {
            mAdvConnectionReference.release();
            mAdvConnectionReference = null;
        }
    }

    /**
     * Holds a temporary advanced connection for the call and releases it in finally on every
     * return path. A mirror request for an already open screen 0 is answered with that display.
     * Otherwise the per-terminal cap is checked, and idle displays are reused or destroyed. Only
     * then is a new Display created, and it is added to the map in its open callback.
     */
    @Override
    public void openDisplay(DisplayConfig config, Terminal terminal, IDisplay.DisplayCallBack callback) {
        AdvConnectionReference ref = ConnectionManagerImpl.get().keepAdvConnection((TerminalImpl) terminal);
        try {
            int screenId;
            // When screen 0 is already open for this terminal, a focus message is resent and the
            // existing display is handed to the callback. Nothing is opened, and the cap check is
            // skipped.
            if (config.isMirror() && isScreenOpen(terminal, DEFAULT_SCREEN_ID)) {
                screenId = DEFAULT_SCREEN_ID;

                ScreenConfigurationChangedMessage onFocusMsg =
                        ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId);
                MessageManagerImpl.get().send(onFocusMsg, terminal, null);
                if (null != callback) {
                    callback.onDisplayReady(mDisplayMap.get(DEFAULT_SCREEN_ID));

                    Mirror.getInstance().getMainHandler().postDelayed(() -> {
                        TaskStackManager.getInstance().checkSupportSwitchTaskToNewScreen();
                    }, 1000);
                }
                return;
            }
            int openDisplayCount = getOpenDisplayCountByTerminal(terminal);
            // Counts only this terminal's displays in state 1 or 2. Idle displays and other
            // terminals' displays do not use up its quota.
            if (openDisplayCount >= MAX_SCREEN_COUNT) {
                sendSupportMaxWarningMsg(terminal);
                Logs.w(TAG, "screen count is up to MAX_SCREEN_COUNT");
                return;
            }

            //destroy mirror screen to releave memory
            Iterator<Map.Entry<Integer, Display>> iterator = mDisplayMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Display> mObj = iterator.next();
                Display display = mObj.getValue();
                if (display == null || display.isDisable()) {
                    iterator.remove();
                    continue;
                }
                if (display.isIdle()) {
                    if (display.getConfig().isMirror() == config.isMirror()) {
                        display.setConfig(config);
                        if (display.reopen(callback, terminal)) {
                            initDisplayListener();
                            Mirror.getInstance().getMainHandler().postDelayed(() -> {
                                TaskStackManager.getInstance().checkSupportSwitchTaskToNewScreen();
                            }, 1000);
                            Logs.d(TAG, "reopen success, " + display.getScreenId());
                        } else {
                            display.destroy();
                            iterator.remove();
                            Logs.w(TAG, "reopen success fail, " + display.getScreenId());
                        }
                        return;
                    }

                    display.destroy();
                    iterator.remove();
                    Logs.w(TAG, "destroy display to save memory, " + display.getScreenId());
                }
            }

            Logs.d(TAG, "openDisplay-> mDisplayMap:" + mDisplayMap.size()
                    + " getOpenDisplayCount:" + getOpenDisplayCountByTerminal(terminal));

            // A mirror request always targets screen 0. A sub-screen request takes the lowest free
            // slot, or INVALID_ID when all slots are taken, which sends the limit warning below.
            if (config.isMirror()) {
                screenId = DEFAULT_SCREEN_ID;
            } else {
                screenId = getAvailableSubScreenId();
            }
            if (screenId < 0) {
                ScreenConfigurationChangedMessage onFocusMsg =
                        ScreenConfigurationChangedMessage.generateSupportMaxWarningMsg(MAX_SCREEN_COUNT);
                MessageManagerImpl.get().send(onFocusMsg, terminal, null);
                ToastUtils.showLong(R.string.screen_num_over_limit);
                Logs.w(TAG, "screen count is up to MAX_SCREEN_COUNT");
                return;
            }

            if (CallRelayService.getInstance().isCallRelaying()) {
                CallRelayService.getInstance().toastInCallRelaying(terminal);
                return;
            }

            // Allows one new display to be created at a time. The flag is set here and must be
            // cleared through updateDisplayOpenState, or every later open that needs a new display
            // returns at this check.
            if (mDisplayIsOpening) {
                Logs.d(TAG, "Display is opening.");
                return;
            }
            mDisplayIsOpening = true;
            Display display = new Display(screenId, config, mDisplayListener);
            // The display enters mDisplayMap only when open succeeds, under the screen id reported
            // by the created display. Until then its slot still looks free, and mDisplayIsOpening
            // covers that gap.
            display.open(created -> {
                mDisplayMap.put(created.getScreenId(), (Display) created);
                initDisplayListener();
                if (null != callback) {
                    callback.onDisplayReady(created);

                    Mirror.getInstance().getMainHandler().postDelayed(() -> {
                        TaskStackManager.getInstance().checkSupportSwitchTaskToNewScreen();
                    }, 1000);
                }
            }, terminal);
        } finally {
            if (ref != null) {
                Logs.d(TAG, "release referece");
                ref.release();
            }
        }
    }

    /**
     * Returns false for a negative id, an unknown screen, or a screen owned by another terminal. A
     * null terminal skips the ownership check. When screen 0 is missing, the remote mirror is
     * still marked closed. The entry stays in mDisplayMap after close().
     */
    @Override
    public boolean closeDisplay(Terminal terminal, int screenId) {
        if (screenId < 0) {
            Logs.e(TAG, "invalid id: " + screenId);
            return false;
        }
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            Logs.e(TAG, "screenId#" + screenId + " not found");
            if (screenId == DEFAULT_SCREEN_ID) {
                RelayAppLocalHelper.getInstance().setOpenRemoteDeviceMirror(terminal, INVALID_ID);
            }
            return false;
        }

        if (terminal != null && !terminal.equals(display.getTerminal())) {
            return false;
        }

        return display.close();
    }


    @Override
    public DisplayConfig getDisplayConfig(Terminal terminal, int screenId) {
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            return null;
        }
        return display.getConfig();
    }

    /**
     * Same lookup and ownership rules as closeDisplay. The result comes from Display.isOpen().
     */
    public boolean isScreenOpen(Terminal terminal, int screenId) {
        if (screenId < 0) {
            Logs.e(TAG, "invalid id: " + screenId);
            return false;
        }
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            return false;
        }

        if (terminal != null && !terminal.equals(display.getTerminal())) {
            return false;
        }

        return display.isOpen();
    }

    /**
     * Destroys and forgets every display and stops power-state updates. The listeners registered
     * by initDisplayListener are not released here.
     */
    @Override
    public void shutdown() {
        for (Display display : mDisplayMap.values()) {
            display.destroy();
        }
        mDisplayMap.clear();
        PowerKeeperStateManager.getInstance().unregister(mPowerKeeperStateObserver);
    }

    public void updateRemoteDeviceScreenInfo(TerminalImpl terminal, int displayId, int width, int height) {
    }

    /**
     * Applies closeDisplay's id and ownership checks, but calls destroy() instead of close(). The
     * entry is left in mDisplayMap for the caller to remove.
     */
    public void destroyDisplay(Terminal terminal, int screenId) {
        if (screenId < 0) {
            Logs.e(TAG, "invalid id: " + screenId);
            return;
        }
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            Logs.e(TAG, "screenId#" + screenId + " not found");
            if (screenId == DEFAULT_SCREEN_ID) {
                RelayAppLocalHelper.getInstance().setOpenRemoteDeviceMirror(terminal, INVALID_ID);
            }
            return;
        }

        if (terminal != null && !terminal.equals(display.getTerminal())) {
            return;
        }

        display.destroy();
    }

    /**
     * The entry is removed even when destroyDisplay returned early because another terminal owns
     * the screen.
     */
    public void destroyDisplayAndRemove(Terminal terminal, int screenId) {
        destroyDisplay(terminal, screenId);
        mDisplayMap.remove(screenId);
    }

    public void resize(int screenId, int width, int height) {
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            return;
        }
        DisplayConfig config = display.getConfig();
        // Example: a width of 1085 becomes 1072, the largest multiple of 16 not above it. A
        // negative value first loses its sign bit, so -5 becomes 2147483632.
        DisplayConfig newConfig = config.toBuilder()
                // Drop the sign bit and align width and height down to a multiple of 16.
                .setWidth((width & 0x7FFFFFFF) & 0xFFFFFFF0)
                .setHeight((height & 0x7FFFFFFF) & 0xFFFFFFF0)
                .build();

        // The new config is stored first, so that invalidate() works from the aligned size.
        display.setConfig(newConfig);
        display.invalidate();
    }

    /**
     * Full screen if the system full-screen setting is on or the device is in PC mode.
     */
    public boolean fullScreenMode() {
        return SystemUtils.isFullScreenMode(mContext.getContentResolver())
                || DeviceUtils.isOnPcMode(Mirror.getInstance());
    }

    /**
     * Returns the display id of the first display found whose display id is non-zero, or 0 when
     * there is none or the map is empty. With several sub screens, which one is returned depends
     * on the unspecified iteration order.
     */
    public int getSubScreenDisplayId() {
        int subDisplayId = DEFAULT_DISPLAY_ID;
        for (Display display : mDisplayMap.values()) {
            subDisplayId = display.getDisplayId();
            if (subDisplayId != DEFAULT_DISPLAY_ID) {
                break;
            }
        }

        return subDisplayId;
    }

    /**
     * A negative screenId collects every display id of the terminal. A non-negative one collects
     * only that screen's id. The terminal must not be null, since equals is called on it.
     */
    public List<Integer> getTerminalDisplayId(Terminal terminal, int screenId) {
        List<Integer> ids = new ArrayList<>();

        for (Display display : mDisplayMap.values()) {
            if (!terminal.equals(display.getTerminal())) {
                continue;
            }
            if (screenId >= 0 && display.getScreenId() == screenId) {
                ids.add(display.getDisplayId());
            } else if (screenId < 0) {
                ids.add(display.getDisplayId());
            }
        }

        return ids;
    }

    /**
     * Returns -1 when the screen id has no display.
     */
    public int getDisplayId(int screenId) {
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            Logs.w(TAG, "current display is not exist. screenId=" + screenId);
            return -1;
        }

        return display.getDisplayId();
    }

    /**
     * Reverse lookup by linear scan. It returns the first matching screen id, or -1.
     */
    public int getScreenId(int displayId) {
        for (Display temp : mDisplayMap.values()) {
            if (temp.getDisplayId() == displayId) {
                return temp.getScreenId();
            }
        }

        return -1;
    }


    /**
     * False both for an unknown display id and for a known but closed display.
     */
    public boolean isDisplayOpen(int displayId) {
        for (Display temp : mDisplayMap.values()) {
            if (temp.getDisplayId() == displayId) {
                return temp.isOpen();
            }
        }
        return false;
    }

    /**
     * Counts displays of all terminals in state 1 or 2. mDisplayListener uses this total to decide
     * whether the listeners stay registered.
     */
    public int getOpenDisplayCount() {
        int openCount = 0;
        for (Display display : mDisplayMap.values()) {
            int displayState = display.getState();
            if (displayState == 2 || displayState == 1) {
                openCount++;
            }
        }

        return openCount;
    }

    /**
     * Walks this terminal's display ids and maps each back to its screen id. A display id that
     * getScreenId cannot resolve gives -1, which is never a map key, so it is skipped.
     */
    public int getOpenDisplayCountByTerminal(Terminal terminal) {
        int openCount = 0;
        List<Integer> ids = get().getTerminalDisplayId(terminal, -1);
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            Display display = mDisplayMap.get(get().getScreenId(id));
            if (display != null) {
                int displayState = display.getState();
                if (displayState == 2 || displayState == 1) {
                    openCount++;
                }
            }
        }

        return openCount;
    }

    /**
     * The only way in this class to clear mDisplayIsOpening after openDisplay sets it.
     */
    public void updateDisplayOpenState(boolean isOpen) {
        mDisplayIsOpening = isOpen;
    }

    public void notifyMirrorDisplayChanged(boolean mirror) {
        // Listeners run while the lock is held. A listener that adds or removes listeners from
        // inside onDisplayChanged modifies the ArrayList during iteration.
        synchronized (mMirrorObject) {
            for (IMirrorDisplayChangedListener listener : mMirrorDisplayChangedListeners) {
                listener.onDisplayChanged(mirror);
            }
        }
    }

    /**
     * Each display is destroyed and removed from mDisplayMap, whoever owns it.
     * destroyAllOnTerminal holds the details.
     */
    public void onTerminalLost(Terminal terminal) {
        destroyAllOnTerminal(terminal);
    }

    /**
     * Called from the component callbacks and from the power observer, and fans out to every
     * display.
     */
    public void onConfigurationChanged() {
        for (Display display : mDisplayMap.values()) {
            display.onConfigurationChanged();
        }
    }

    /**
     * Matches the device's current metrics and orientation at 60 fps with audio. The mirror flag
     * is set so openDisplay targets screen 0, and full-screen mode is read at build time.
     */
    public DisplayConfig buildMirrorDisplayConfig(TerminalImpl terminal) {
        DisplayMetrics dm = mSdm.getSystemDisplayMetrics();
        int orientation = mSdm.getSystemDisplayOrientation();
        DisplayConfig config = new DisplayConfig.Builder()
                .setWidth(dm.widthPixels)
                .setHeight(dm.heightPixels)
                .setDensity(dm.densityDpi)
                .setOrientation(orientation)
                .setFps(60)
                .setHasAudio(true)
                .setOutScreen(DeviceUtils.isOutScreen(Mirror.getInstance()))
                .setFullScreen(fullScreenMode())
                .setMirror(true)
                .setIsPad(terminal.isPad())
                .build();
        return config;
    }

    /**
     * Uses the current metrics unchanged. The mirror flag is not set, so openDisplay treats it as
     * a sub screen, and app icon updates follow terminal.isPad().
     */
    public DisplayConfig buildSubMirrorDisplayConfigOnPad(TerminalImpl terminal) {
        DisplayMetrics dm = mSdm.getSystemDisplayMetrics();
        int orientation = mSdm.getSystemDisplayOrientation();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        DisplayConfig config = new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setDensity(dm.densityDpi)
                .setOrientation(orientation)
                .setFps(60)
                .setOutScreen(DeviceUtils.isOutScreen(Mirror.getInstance()))
                .setHasAudio(true)
                .setUpdateAppIcon(terminal.isPad())
                .build();
        return config;
    }

    public DisplayConfig buildSubMirrorDisplayConfig(TerminalImpl terminal, boolean swapWH, boolean isPortrait) {
        DisplayMetrics dm = mSdm.getSystemDisplayMetrics();
        int orientation = mSdm.getSystemDisplayOrientation();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: metrics of 2400x1080 in landscape with swapWH true become 1080x2400 with
        // portrait orientation. isPortrait swaps whatever the current orientation is.
        if ((swapWH && orientation == Configuration.ORIENTATION_LANDSCAPE) || isPortrait) {
            int temp = width;
            width = dm.heightPixels;
            height = temp;
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        DisplayConfig config = new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setDensity(dm.densityDpi)
                .setOrientation(orientation)
                .setFps(60)
                .setOutScreen(DeviceUtils.isOutScreen(Mirror.getInstance()))
                .setHasAudio(true)
                .setUpdateAppIcon(terminal.isPad())
                .build();
        return config;
    }

    /**
     * Sizes come from SubScreenCompat, not from the system metrics. Landscape puts the long side
     * in the width, and portrait puts it in the height.
     */
    public DisplayConfig buildPadMirrorDisplayConfig(boolean landscape) {
        SubScreenCompat compat = SubScreenCompat.getInstance(mContext);
        int w;
        int h;
        int orientation;
        if (landscape) {
            w = compat.longSize;
            h = compat.shortSize;
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            w = compat.shortSize;
            h = compat.longSize;
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        int density = compat.density;
        return new DisplayConfig.Builder()
                .setWidth(w)
                .setHeight(h)
                .setDensity(density)
                .setOrientation(orientation)
                .setFps(60)
                .setOutScreen(DeviceUtils.isOutScreen(Mirror.getInstance()))
                .setHasAudio(true)
                .setUpdateAppIcon(true)
                .build();
    }

    public AudioManager getAudioManager() {
        return mAm;
    }

    /**
     * Links the display's mirror control to audio. The config's mirror flag tells AudioManager
     * which link this is.
     */
    public void attachAudioManager(@NonNull Display mirrorDisplay) {
        mAm.link(mirrorDisplay.getMirrorControl(), mirrorDisplay.getConfig().isMirror());
    }

    /**
     * Unlinks by mirror flag only, so the call does not depend on the display's control still
     * existing.
     */
    public void detachAudioManager(@NonNull Display mirrorDisplay) {
        mAm.unlink(mirrorDisplay.getConfig().isMirror());
    }

    /**
     * Enabling links only if screen 0 exists and otherwise does nothing. Disabling always unlinks
     * the mirror side.
     */
    public void updateMirrorAudioState(boolean enabled) {
        if (enabled) {
            Display display = mDisplayMap.get(DEFAULT_SCREEN_ID);
            if (display != null) {
                mAm.link(display.getMirrorControl(), true);
            }
        } else {
            mAm.unlink(true);
        }
    }

    public SystemDisplayManager getSystemDisplayManager() {
        return mSdm;
    }

    /**
     * Includes every display in the map, whatever its state or terminal.
     */
    public List<Integer> getAllDisplayId() {
        List<Integer> displayIds = new ArrayList<>();
        for (Display display : mDisplayMap.values()) {
            displayIds.add(display.getDisplayId());
        }
        return displayIds;
    }

    /**
     * Filters on the private flag of each display's config.
     */
    public List<Integer> getAllPrivateDisplayId() {
        List<Integer> displayIds = new ArrayList<>();
        for (Display display : mDisplayMap.values()) {
            if (display.getConfig().isPrivate()) {
                displayIds.add(display.getDisplayId());
            }
        }
        return displayIds;
    }

    /**
     * This and the following codec getters delegate to CodecConfig, which was built with the
     * context in the constructor.
     */
    public int getVideoEncoderMaxFps() {
        return mCodecC.getVideoEncoderMaxFps();
    }

    public int getVideoDecoderMaxFps() {
        return mCodecC.getVideoDecoderMaxFps();
    }

    public int getVideoEncoderMaxBitrate() {
        return mCodecC.getVideoEncoderMaxBitrate();
    }

    public int getVideoDecoderMaxBitrate() {
        return mCodecC.getVideoDecoderMaxBitrate();
    }

    public boolean isEncoderSupportsH265() {
        return mCodecC.isEncoderSupportsH265();
    }

    public boolean isDecoderSupportsH265() {
        return mCodecC.isDecoderSupportsH265();
    }

    public boolean isEncoderSupportsP3() {
        return mCodecC.isEncoderSupportsP3();
    }

    public boolean isDecoderSupportsP3() {
        return mCodecC.isDecoderSupportsP3();
    }

    public void setAudioEncodeConfig(int sampleRate, int chs, int bitRate, int audioCodec, int outBufSize) {
        mAm.setAudioEncodeConfig(sampleRate, chs, bitRate, audioCodec, outBufSize);
    }

    /**
     * Guarded by mMirrorObject, so additions never overlap a notification loop.
     */
    public void addMirrorDisplayChangedLister(IMirrorDisplayChangedListener listener) {
        synchronized (mMirrorObject) {
            mMirrorDisplayChangedListeners.add(listener);
        }
    }

    public void removeMirrorDisplayChangedLister(IMirrorDisplayChangedListener listener) {
        synchronized (mMirrorObject) {
            mMirrorDisplayChangedListeners.remove(listener);
        }
    }

    /**
     * Returns INVALID_ID when the task has no recorded display, so onTaskRemoved can skip the
     * cleanup.
     */
    public int getRemovedDisplayIdByTaskId(int taskId) {
        if (mRemovedTaskIdMap.containsKey(taskId)) {
            return mRemovedTaskIdMap.get(taskId);
        }
        return INVALID_ID;
    }

    public VirtualDisplay getToBeDelDisplay(int displayId) {
        if (mTobeRemoveVirtualDisplayMap.containsKey(displayId)) {
            return mTobeRemoveVirtualDisplayMap.get(displayId);
        }
        return null;
    }

    /**
     * Paired with setToBeDelDisplay. When the task is later removed, onTaskRemoved finds the
     * display id here and releases the parked display.
     */
    public void setRemovedTaskIdWithDisplayId(int taskId, int displayId) {
        mRemovedTaskIdMap.put(taskId, displayId);
    }

    /**
     * A second display stored under the same id replaces the first without releasing it.
     */
    public void setToBeDelDisplay(int displayId, VirtualDisplay virtualDisplay) {
        mTobeRemoveVirtualDisplayMap.put(displayId, virtualDisplay);
    }

    public void removeVirtualDisplayByDisplayId(int displayId) {
        mTobeRemoveVirtualDisplayMap.remove(displayId);
    }

    public void removedTaskId(int taskId) {
        mRemovedTaskIdMap.remove(taskId);
    }

    /**
     * Releases every parked virtual display, then clears both maps. Pending task ids can no longer
     * trigger a release after this.
     */
    public void clearAllCacheTobeDelDisplay() {
        if (!mTobeRemoveVirtualDisplayMap.isEmpty()) {
            for (VirtualDisplay display : mTobeRemoveVirtualDisplayMap.values()) {
                releaseToBeDelDisplay(display);
            }
        }
        mRemovedTaskIdMap.clear();
        mTobeRemoveVirtualDisplayMap.clear();
    }

    /**
     * Null-safe. The surface is released before the virtual display itself.
     */
    public static void releaseToBeDelDisplay(VirtualDisplay virtualDisplay) {
        if (virtualDisplay != null) {
            if (virtualDisplay.getSurface() != null) {
                virtualDisplay.getSurface().release();
            }
            virtualDisplay.release();
        }
    }

    /**
     * Returns the live map, not a copy, so callers that modify it change this manager's state.
     */
    public ConcurrentHashMap<Integer, Display> getDisplayMap() {
        return mDisplayMap;
    }

    public boolean getIsLowResolution() {
        return mIsLowResolution;
    }

    public MirrorDelegateImpl getMirrorDelegate() {
        return mMirrorDelegate;
    }

    /**
     * Warns the remote terminal with the cap value and shows a local toast.
     */
    public void sendSupportMaxWarningMsg(Terminal terminal) {
        ScreenConfigurationChangedMessage onFocusMsg =
                ScreenConfigurationChangedMessage.generateSupportMaxWarningMsg(MAX_SCREEN_COUNT);
        MessageManagerImpl.get().send(onFocusMsg, terminal, null);
        ToastUtils.showLong(R.string.screen_num_over_limit);
    }

    /**
     * Returns null when the screen id has no display.
     */
    public android.view.Display getSystemDisplay(int screenId) {
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            Logs.w(TAG, "current display is not exist. screenId=" + screenId);
            return null;
        }

        return display.getSystemDisplay();
    }

    /**
     * Returns null when the screen id has no display. The cast fails if the display holds another
     * Terminal type.
     */
    public TerminalImpl getTerminal(int screenId) {
        Display display = mDisplayMap.get(screenId);
        if (display == null) {
            Logs.w(TAG, "current display is not exist. screenId=" + screenId);
            return null;
        }

        return (TerminalImpl) display.getTerminal();
    }

    public void destroyAllOnTerminal(Terminal terminal) {
        // Every entry is removed from the map, including those destroyDisplay skipped because
        // another terminal owns them.
        for (Map.Entry<Integer, Display> entry : mDisplayMap.entrySet()) {
            int screenId = entry.getKey();
            destroyDisplay(terminal, screenId);
            mDisplayMap.remove(screenId);
        }
        // Once no display remains, the routecast state is cleared on the main thread. The updater
        // may be null.
        if (mDisplayMap.size() == 0) {
            // Clear routecast manager
            Mirror.getInstance().getMainHandler().post(() -> {
                AudioManager.RoutecastUpdater routecastUpdater = mAm.getRoutecastUpdater();
                if (routecastUpdater != null) {
                    routecastUpdater.clear().apply();
                }
            });
        }
    }

    /**
     * Closes the main screen of the given terminal.
     */
    public void closeAllMainScreenOnTerminal(Terminal terminal) {
        // Only key 0 is acted on, so this closes at most one display. The entry stays in the map.
        for (Map.Entry<Integer, Display> entry : mDisplayMap.entrySet()) {
            int screenId = entry.getKey();
            if (screenId == DisplayManagerImpl.DEFAULT_SCREEN_ID) {
                closeDisplay(terminal, screenId);
            }
        }
    }

    /**
     * destroy display and remove it from mDisplayMap.
     */
    public void destroyDisplayWithError(int displayId) {
        // The argument is used as a key of mDisplayMap, which is keyed by screen id.
        Logs.d(TAG, "destroyDisplayWithError " + displayId);
        Display display = mDisplayMap.get(displayId);
        if (display == null) {
            Logs.w(TAG, "screenId#" + displayId + " not found");
            return;
        }
        display.destroy();
        mDisplayMap.remove(displayId);
    }

    /**
     * observe the power keeper state.
     */
    public class PowerKeeperStateObserver implements PowerKeeperStateManager.PowerKeeperStateObserver {

        private PowerKeeperStateObserver() {
        }

        /**
         * Does nothing when the value is unchanged. Otherwise it stores the new value and
         * reconfigures every display.
         */
        @Override
        @MainThread
        public void onStateChange(boolean isHighPowerState) {
            if (mIsLowResolution != isHighPowerState) {
                mIsLowResolution = isHighPowerState;
                DisplayManagerImpl.this.onConfigurationChanged();
            }
        }
    }

    /**
     * Stores the flag only; nothing in this class reads it except isRemoteLowResolution.
     */
    public void setIsRemoteLowResolution(boolean isRemoteLowResolution) {
        mIsRemoteLowResolution = isRemoteLowResolution;
    }

    public boolean isRemoteLowResolution() {
        return mIsRemoteLowResolution;
    }
}
