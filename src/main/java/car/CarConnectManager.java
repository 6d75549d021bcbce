/*
 * Tracks a cast mode for each screen while a car is connected and re-checks it every 10 seconds.
 * onConnected builds the package classifier and mode decider and starts a "car-app-check"
 * HandlerThread. beginAppCheck seeds a screen and posts its first check, each check reposts
 * itself, and cancelAppCheck or onDisconnected ends the loop. A temperature reported before
 * connection is held and passed to the decider once it exists. Mode changes flow through
 * updateCastMode into the display's fps and bitrate limit and the display manager, and input
 * within the last 10 seconds marks a screen interactive.
 */
package car;

import app.cast.CastMode;
import app.cast.CastModeDecider;
import app.cast.CastModeParams;
import app.cast.CastModeUtils;
import app.cast.PackageClassifier;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirror.display.DisplayManagerImpl;
import mirror.display.DisplayUtils;
import mirror.display.MirrorDisplay;

/**
 * 车机连接状态管理
 */
public class CarConnectManager {

    private static final String TAG = "CarConnectManager";

    public static volatile CarConnectManager instance;

    /**
     * Keeps onConnected from building its objects twice; most entry points return early while it
     * is false.
     */
    public volatile boolean connected = false;
    public volatile int temperature = 0;// temperature applied before connected is synced to [appChecker] after connected
    /**
     * A key here means the screen is being checked: updateCastMode ignores absent screens and the
     * handler stops rescheduling once the key is gone.
     */
    public final Map<Integer, CastMode> castModes = new ConcurrentHashMap<>();
    /**
     * Wall-clock time in milliseconds of the last operation on each screen, written by
     * updateOperationTime and read by isInteractive.
     */
    public final Map<Integer, Long> lastOperationTimes = new ConcurrentHashMap<>();
    public CastModeDecider appChecker;
    public PackageClassifier modeResolver;
    public HandlerThread checkThread;
    /**
     * Messages use the screen id as both what and arg1, so removeMessages(screenId) cancels that
     * screen's pending check.
     */
    public Handler handler;

    /**
     * Double-checked locking on the volatile field, so concurrent first calls create a single
     * instance.
     */
    public static CarConnectManager getInstance() {
        if (instance == null) {
            synchronized (CarConnectManager.class) {
                if (instance == null) {
                    instance = new CarConnectManager();
                }
            }
        }
        return instance;
    }


    public void onConnected() {
        // The Throwable only adds the caller's stack trace to the log.
        MirrorLogger.debug2(TAG, "connected:" + connected, new Throwable());
        if (connected) {
            return;
        }
        connected = true;

        // init instances
        modeResolver = new PackageClassifier();
        appChecker = new CastModeDecider(modeResolver);

        checkThread = new HandlerThread("car-app-check");
        checkThread.start();

        // sync temperature
        if (temperature != 0) {
            appChecker.onTemperatureChanged(temperature);
            temperature = 0;
        }
        // 构建前台应用检测上下文
        handler = new Handler(checkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int screenId = msg.arg1;
                // 连接校验
                if (!hasConnection(CarConnectManager.this)) {
                    MirrorLogger.info3(TAG, "disconnected.");
                    return;
                }
                // 消息校验，受 ScreenId 生命周期影响
                if (msg.what != screenId) {
                    MirrorLogger.debug3(TAG, "error msg:" + msg.what + ",screenId:" + screenId);
                    return;
                }
                // 生命周期校验
                if (!getCastModes(CarConnectManager.this).containsKey(screenId)) {
                    MirrorLogger.debug3(TAG, "screen:" + screenId + " has closed.");
                    return;
                }
                String packageName = (String) msg.obj;
                long now = System.currentTimeMillis();
                CastMode oldMode = getCastModes(CarConnectManager.this).get(screenId);
                // For screen 0 the current running package from the relay helper replaces the one
                // in the message, or "" when there is none.
                if(screenId == 0){
                    String main = RelayAppLocalHelper.getInstance().getRunAppPkg();
                    packageName = TextUtils.isEmpty(main) ? "" : main;
                }
                boolean isInteractive = isInteractive(screenId, now);
                // With no decider the old mode is kept, so no update follows.
                CastMode newMode = getAppChecker(CarConnectManager.this) != null ?
                        getAppChecker(CarConnectManager.this).getCastMode(screenId, packageName, isInteractive) : oldMode;
                // Compared by reference; the display is updated only when the decider returns a
                // different mode.
                if (newMode != oldMode) {
                    updateCastMode(screenId, newMode, isInteractive);
                }
                MirrorLogger.debug3(TAG, "check:" + screenId + ", newMode:" + newMode + ", interactive:" + isInteractive);
                // schedule next
                Message next = Message.obtain();
                next.copyFrom(msg);
                if(screenId == 0) {
                    msg.obj = packageName;
                }
                getHandler(CarConnectManager.this).sendMessageDelayed(next, 10000);
            }
        };
    }

    /**
     * Clears all per-screen state, so any check still queued stops at the castModes check, and
     * quitting the thread drops its queued messages.
     */
    public void onDisconnected() {
        MirrorLogger.debug3(TAG, "disconnected");
        connected = false;
        castModes.clear();
        lastOperationTimes.clear();
        // release resources
        modeResolver = null;
        if (checkThread != null) {
            checkThread.quit();
        }
    }

    /**
     * 重新指定检测app
     */
    public void updateAppCheck(int screenId, boolean isForeground, String packageName, boolean screenOn) {
        if (screenOn) {
            if(isForeground){
                packageName = RelayAppLocalHelper.getInstance().getRunAppPkg();
            }
            beginAppCheck(screenId, packageName == null ? "" : packageName, getInstance().isInteractive(screenId, System.currentTimeMillis()));
        } else {
            // stop check
            cancelAppCheck(screenId);
        }
    }

    /**
     * 开始检测指定屏幕的应用类型
     */
    public void beginAppCheck(int screenId, String packageName, boolean isInteractive) {
        MirrorLogger.debug3(TAG, "beginAppCheck: isConnected:" + connected);
        if (!connected) {
            return;
        }
        // Removes any pending check for the screen first, so restarting does not run two loops for
        // it.
        handler.removeMessages(screenId);
        CastMode castMode = appChecker.beginModeDeciding(screenId, packageName, isInteractive);
        // A null mode from the decider leaves the screen unregistered and no check is posted.
        if (castMode == null) {
            MirrorLogger.warn3(TAG, "castMode is null");
            return;
        }
        // Must be stored before updateCastMode, which ignores screens missing from this map.
        castModes.put(screenId, castMode);
        Message msg = Message.obtain();
        msg.what = screenId;
        msg.arg1 = screenId;
        msg.obj = packageName == null ? "" : packageName;
        handler.sendMessageDelayed(msg, 10000);
        flushPendingTemperature();
        // The first update always passes false for interactive, whatever the caller gave.
        updateCastMode(screenId, castMode, false);
        MirrorLogger.debug3(TAG, "beginAppCheck, screenId:" + screenId + ", pkgName:" + packageName + ", interactive:" + isInteractive + ", castMode:" + castMode);
    }

    /**
     * 取消对指定屏幕的检测
     */
    public void cancelAppCheck(int screenId) {
        if (!connected) {
            return;
        }
        MirrorLogger.debug3(TAG, "cancelAppCheck, screenId:" + screenId);
        // Drops the screen from the map, removes its queued check and tells the decider, in that
        // order; each step is skipped when its target is empty or null.
        if (!castModes.isEmpty()) {
            castModes.remove(screenId);
        }
        if (handler != null) {
            handler.removeMessages(screenId);
        }
        if (appChecker != null) {
            appChecker.cancelModeDeciding(screenId);
        }
    }

    /**
     * Applies a held temperature only once a decider exists, then clears it so it is not applied
     * again.
     */
    public final void flushPendingTemperature() {
        if (this.temperature != 0 && appChecker != null) {
            appChecker.onTemperatureChanged(temperature);
            this.temperature = 0;
        }
    }

    /**
     * Returns null for a screen that is not being checked.
     */
    public CastMode getCastMode(int screenId) {
        if (castModes.containsKey(screenId)) {
            return castModes.get(screenId);
        }
        return null;
    }

    /**
     * 用来计算指定应用的投屏类型及码率，如果还未连接，会自动初始化
     */
    public CastMode resolveCastMode(int screenId, String packageName, boolean isInteractive) {
        if (!connected) {
            onConnected();
        }
        if (appChecker != null) {
            String main = packageName;
            if (TextUtils.isEmpty(packageName) && screenId == 0) {
                main = RelayAppLocalHelper.getInstance().getRunAppPkg();
            }
            return appChecker.getCastMode(screenId, main, isInteractive);
        }
        return null;
    }

    /**
     * 计算指定应用的投屏类型及码率，如果还未连接，会自动初始化
     */
    public CastMode getCastModeByPackage(String packageName) {
        MirrorLogger.debug3(TAG, "getCastMode:" + packageName);
        if (!connected) {
            onConnected();
        }
        if (modeResolver == null) {
            return null;
        }
        CastMode castMode = modeResolver.getCastModeForPackage(packageName, true);
        MirrorLogger.debug3(TAG, " cast mode is " + castMode);

        return castMode;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Example: last operation at 1000 ms and now at 8000 gives a gap of 7000 < 10000, so true; at
     * 12000 the gap is 11000, so false. Math.abs also counts a stored time slightly after now.
     */
    public boolean isInteractive(int screenId, long now) {
        Long lastTime = lastOperationTimes.get(screenId);
        if (lastTime == null) {
            return false;
        }
        return Math.abs(lastTime - now) < 10000;
    }

    public boolean hasMultiScreen() {
        return DisplayUtils.countActiveScreens() > 1;
    }

    /**
     * While disconnected the value is held for onConnected or beginAppCheck; while connected it
     * goes straight to the decider, and is not kept when the decider is null.
     */
    public void updateTemperature(int temperature) {
        MirrorLogger.debug3(TAG, "temperature:" + temperature);
        if (!this.connected) {
            this.temperature = temperature;
        } else if (appChecker != null) {
            appChecker.onTemperatureChanged(temperature);
        }
    }

    /**
     * Screens not in castModes are ignored. The fps and bitrate limit is applied to the screen's
     * display when it is in the display map. Screen 0 then updates the main display's size and
     * params, and other screens notify the display manager of the mode change.
     */
    public void updateCastMode(int screenId, CastMode castMode, boolean isInteractive) {
        if (!castModes.containsKey(screenId)) {
            return;
        }
        CastModeParams params = CastModeUtils.resolveParams(castMode);
        MirrorDisplay mirrorDisplay = DisplayManagerImpl.getInstance().getDisplayMap().get(screenId);
        if (mirrorDisplay != null) {
            mirrorDisplay.updateCastModeLimit(params.fps, params.bitrate);
        }
        castModes.put(screenId, castMode);
        MirrorLogger.debug3(TAG, "updateCastMode, screenId:" + screenId + ", castMode:" + castMode);
        if (screenId == 0) {
            DisplayManagerImpl.getInstance().updateDisplayParams(params.width, params.height, params, isInteractive);
            return;
        }
        DisplayManagerImpl.getInstance().onCastModeChange(screenId, castMode, isInteractive);
    }

    public void updateOperationTime(int screenId) {
        if(!connected) {
            return;
        }
        MirrorLogger.debug3(TAG, "updateOperationTime:" + System.currentTimeMillis());
        // Ignored while disconnected, so a screen cannot look interactive before connecting.
        lastOperationTimes.put(screenId, System.currentTimeMillis());
    }

    /**
     * Static accessors that let the anonymous handler read the enclosing instance's fields.
     */
    public static boolean hasConnection(CarConnectManager manager) {
        return manager.connected;
    }

    public static Map<Integer, CastMode> getCastModes(CarConnectManager manager) {
        return manager.castModes;
    }

    public static CastModeDecider getAppChecker(CarConnectManager manager) {
        return manager.appChecker;
    }

    public static Handler getHandler(CarConnectManager manager) {
        return manager.handler;
    }

}
