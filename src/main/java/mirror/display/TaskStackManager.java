/*
 * Keeps track of Android root tasks on display 0 and on the sub displays held in the shared
 * display map. It moves tasks between those displays, closes sub displays that have no tasks left,
 * and reports focus, create, hide and support changes to the connected terminal. Events such as an
 * activity binder change, an intent, a display change or a launch from the searcher query root
 * tasks through SystemUtils, where index 0 of a display's list is treated as its top task. After a
 * move, moveRootTaskAndRefresh re-evaluates the switch-support flag. checkAllRootTasksInDisplay
 * may re-post itself on the main handler until a recent start has aged past one second.
 */
package mirror.display;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import miui.os.Build;

import app.mirror.util.SystemUtils;
import app.mirror.util.DeviceUtils2;
import app.message3.DeviceStatusGenerator;
import app.mirror.util.FusionUtils;

import app.share2.ImeCursorPatchers;
import app.share2.ShareFileHelper;
import app.share2.WeChatPatcher;

import app.notification.ShareNotificationHelper;

import app.message3.DeviceStatus2;
import app.lyra3.LyraManager;
import app.message3.RemoteDeviceStatusManager;

import mirror.relay.AppleCastHelper;

import app.support.AppSupportUtils;

import session.SessionStore;

/**
 * Abstract base that owns the state shared by all callers (current package, support flag, display
 * map) plus the few checks that need no task queries; TaskStackManagerImpl supplies every task
 * operation.
 */
public abstract class TaskStackManager {

    /**
     * Set inside runAppFromSearcher's open callback to the launched package when isSetCurrent is
     * true and to null otherwise; clearCurrentPackageName nulls it again.
     */
    public String currentPackageName;

    /**
     * Last support value reported to the terminal of screen 0; checkSupportSwitchTaskToNewScreen
     * compares against it so a message goes out only when the value flips.
     */
    public boolean supportSwitchTaskToNewScreen = false;

    /**
     * Map returned by DisplayManagerImpl.getDisplayMap when this object is built, looked up by
     * screen id throughout (see moveRootTaskToDisplay and the getScreenIdByDisplay lookups).
     */
    public final ConcurrentHashMap<Integer, MirrorDisplay> displays =
            DisplayManagerImpl.getInstance().getDisplayMap();

    /**
     * Holder for the single TaskStackManagerImpl; the JVM builds INSTANCE during the holder's
     * class initialization, which runs once even with concurrent first callers.
     */
    public abstract static class TaskStackManagerHolder {

        public final static TaskStackManager INSTANCE = new TaskStackManagerImpl();

        public static TaskStackManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Entry point used by other code, including runAppFromSearcher's own callback, to reach the
     * singleton.
     */
    public static TaskStackManager get() {
        return TaskStackManagerHolder.getInstance();
    }

    public void clearCurrentPackageName() {
        this.currentPackageName = null;
    }

    /**
     * Counts opened displays in the map; getForegroundPackage returns null when this count is 0 or
     * has reached DisplayManagerImpl.MAX_SCREEN_COUNT.
     */
    public int countActiveDisplays() {
        int count = 0;
        for (MirrorDisplay display : displays.values()) {
            if (display != null && display.isOpened()) {
                count += 1;
            }
        }
        return count;
    }

    public String getCurrentPackageName() {
        return currentPackageName;
    }

    public abstract void checkTasksInSubDisplay(int screenId);

    public abstract void checkSupportSwitchTaskToNewScreen();

    public abstract String getCurrentTaskPackage(int displayId);

    public abstract int getDisplayIdForPackage(String packageName, int defDisplayId);

    public abstract boolean isSupportedPackage(String packageName);

    public abstract String getForegroundPackage();

    public abstract boolean isTaskMoveAllowed();

    /**
     * True as soon as one opened display has a getState() value other than 0; handleBinderChange
     * and handleDisplayChange return at once without it.
     */
    public boolean hasTaskDisplays() {
        for (MirrorDisplay display : displays.values()) {
            if (display.getState() != 0 && display.isOpened()) {
                return true;
            }
        }
        return false;
    }

    public abstract void moveMatchingTasks(
            ComponentName componentName, int displayId, int targetId, boolean localOnly);

    public abstract void moveCurrentTaskToMainDisplay(int screenId);

    public abstract void moveCurrentTaskToNewDisplay(int screenId);

    public abstract void handleBinderChange(android.os.IBinder binder, boolean isFromMainScreen);

    public abstract void scheduleIntentTask(android.content.Intent intent, boolean isFromMainScreen);

    public abstract void handleDisplayChange(int taskId, android.os.Bundle data, boolean isFromMainScreen);

    public abstract void runAppFromSearcher(String packageName, String appLabel, boolean isMainScreen, String terminalId, SizeCallback sizeCallback, boolean isSetCurrent);

    /**
     * Resets the support flag without sending anything, so the next check that finds support true
     * will report it again.
     */
    public void resetWhenMainScreenOpened() {
        MirrorLogger.debug3("TaskStackManager", "resetWhenMainScreenOpened()");
        this.supportSwitchTaskToNewScreen = false;
    }

    public abstract void refresh();

    public abstract void releaseAllStacksInDisplay(
            MirrorDisplay display, long startTime, int closeReason);

    /**
     * Concrete manager with all task logic; task ids, display ids and screen ids are distinct
     * values, and DisplayManagerImpl converts between screen and display ids.
     */
    public static class TaskStackManagerImpl extends TaskStackManager {

        /**
         * Holds only the most recently posted recheck runnable from any screen; cancelling is done
         * through pendingCheckTasks, keyed by screen id.
         */
        public Runnable pendingCheckTask;

        public final ConcurrentHashMap<Integer, Runnable> pendingCheckTasks =
                new ConcurrentHashMap<>();

        public TaskStackManagerImpl() {}

        @Override
        public void checkSupportSwitchTaskToNewScreen() {
            // A null package (no opened display, the screen limit reached, a restricted device or
            // an excluded windowing mode) makes isSupportedPackage return false.
            String packageName = getForegroundPackage();
            boolean isSupport = isSupportedPackage(packageName);
            MirrorLogger.debug3("TaskStackManager",
                    "checkSupportSwitchTaskToNewScreen\uff1a maxScreenCount = " + DisplayManagerImpl.MAX_SCREEN_COUNT
                            + ", packageName = " + packageName
                            + ", isSupport = " + isSupport
                            + ", mSupportSwitchTaskToNewScreen = " + supportSwitchTaskToNewScreen);
            // Example: flag false and the foreground package supported gives one message with
            // true; a second call with the same result sends nothing.
            if (supportSwitchTaskToNewScreen != isSupport) {
                supportSwitchTaskToNewScreen = isSupport;
                // The message goes only to the terminal of screen 0, not to every connected
                // terminal.
                FusionUtils.sendMessageByP2pWithChannel(
                        ScreenConfigurationChangedMessage.generateSupportSwitchTaskToNewScreen(isSupport),
                        DisplayManagerImpl.getInstance().getTerminalIdByScreen(0), false);
            }
        }

        @Override
        public void checkTasksInSubDisplay(int screenId) {
            // Every display in the map is checked with inCreate true, so a display that meets the
            // 20-second ready test in checkAllRootTasksInDisplay can be destroyed here.
            MirrorLogger.debug3("TaskStackManager", "checkTasksInSubDisplay " + displays.size());
            for (MirrorDisplay display : displays.values()) {
                checkAllRootTasksInDisplay(display, true);
            }
        }

        @Override
        public String getCurrentTaskPackage(int displayId) {
            // Returns an empty string rather than null when the display has no root task or the
            // top one has no top activity.
            RootTaskInfo rootTaskInfo = getTopRootTask(displayId);
            if (rootTaskInfo!=null && rootTaskInfo.topActivity != null) {
                return rootTaskInfo.topActivity.getPackageName();
            } else {
                MirrorLogger.debug3("TaskStackManager", "currentTaskPackageIs " );
                return "";
            }
        }

        @Override
        public int getDisplayIdForPackage(String packageName, int defDisplayId) {
            // Scans root tasks on all displays and returns the first whose first child name
            // contains the package as a substring; an empty or null package, or no match, yields
            // defDisplayId.
            if (!TextUtils.isEmpty(packageName)) {
                List<RootTaskInfo> rootTaskInfos = SystemUtils.getAllRootTasks();
                for (RootTaskInfo info : rootTaskInfos) {
                    if (info.childTaskNames != null && info.childTaskNames.length > 0 &&
                            info.childTaskNames[0].contains(packageName)) {
                        return info.displayId;
                    }
                }
            }
            return defDisplayId;
        }

        @Override
        public boolean isSupportedPackage(String packageName) {
            // Chooses among three support tests. With a connected terminal whose status is known,
            // supportExtra selects the version-aware check and otherwise SessionStore decides.
            // With no known status, extended mode plus ready connectivity selects the
            // version-aware check. Every other case, including no connection, uses
            // isSupportSubScreen.
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            boolean isSupport;
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                Terminal terminal = lyraManager.getConnectedDevice();
                if (terminal != null) {
                    // The status is fetched here only to test for null and fetched again on the
                    // next line for use.
                    if (RemoteDeviceStatusManager.getInstance().getDeviceStatus(terminal.getId()) != null) {
                        DeviceStatus2 remoteDeviceStatus = RemoteDeviceStatusManager
                                .getInstance().getDeviceStatus(terminal.getId());
                        MirrorLogger.debug3(
                                "TaskStackManager",
                                "getSupportFlag: remoteDeviceStatus = " + remoteDeviceStatus);
                        if (remoteDeviceStatus != null && remoteDeviceStatus.supportExtra) {
                            isSupport =  AppSupportUtils.isSupportSubScreenWithVersion(packageName);
                        } else {
                            isSupport =  SessionStore.getInstance().isSupported(packageName);
                        }
                    } else {
                        if (terminal.isExtendedMode() && DeviceStatusGenerator.isConnectivityReady()) {
                            isSupport =  AppSupportUtils.isSupportSubScreenWithVersion(packageName);
                        } else {
                            isSupport =  AppSupportUtils.isSupportSubScreen(packageName);
                        }
                    }
                } else {
                    isSupport =  AppSupportUtils.isSupportSubScreen(packageName);
                }
            } else {
                isSupport =  AppSupportUtils.isSupportSubScreen(packageName);
            }
            return isSupport;
        }

        @Override
        public String getForegroundPackage() {
            int displayCount = countActiveDisplays();
            // No opened display, or every allowed screen already in use, means no task can be
            // switched to a new screen, so no package is reported.
            if (displayCount == 0 || displayCount >= DisplayManagerImpl.MAX_SCREEN_COUNT) {
                return null;
            }
            if (DeviceUtils2.isRestrictedDevice()) {
                return null;
            }
            // Only display 0's top root task counts, and windowing modes 5, 100, 3 and 4 are
            // excluded, so such a task reports no package.
            RootTaskInfo info = getTopRootTask(0);
            if (info != null
                    && info.topActivity != null
                    && info.windowingMode != 5
                    && info.windowingMode != 100
                    && info.windowingMode != 3
                    && info.windowingMode != 4) {
                return info.topActivity.getPackageName();
            }
            return null;
        }

        @Override
        public boolean isTaskMoveAllowed() {
            // Delegates to SystemUtils; nothing here caches the answer.
            return SystemUtils.isMoveRootTaskToDisplaySupported();
        }

        @Override
        public void moveMatchingTasks(ComponentName matchComponent, int displayId, int targetId,
                boolean isLocalOnly) {
            // A null component moves nothing. Each root task on displayId that is not already on
            // targetId moves when its first child name contains the flattened component or its top
            // activity equals the component, so several tasks can move in one call.
            if (matchComponent != null) {
                for (RootTaskInfo task : SystemUtils.getAllRootTasksOnDisplay(displayId)) {
                    if (task.displayId != targetId && task.childTaskNames != null && task.childTaskNames.length > 0) {
                        if (task.childTaskNames[0].contains(matchComponent.flattenToString())
                            || matchComponent.equals(task.topActivity)) {
                            SystemUtils.moveRootTaskToDisplayCompat(task.taskId, targetId, isLocalOnly);
                        }
                    }
                }
            }
        }

        @Override
        public void moveCurrentTaskToMainDisplay(int screenId) {
            // Screen 0 is ignored because its tasks are already on the main display; other screens
            // are turned into a display id first.
            if (screenId != 0) {
                int displayId = DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId);
                // A negative display id means the screen has no display, so nothing is moved.
                if (displayId < 0) {
                    MirrorLogger.debug3("TaskStackManager",
                            "moveCurrentTaskToMainDisplay displayId=" + displayId);
                    return;
                }

                List<RootTaskInfo> rootTaskInfos = SystemUtils.getAllRootTasksOnDisplay(displayId);
                // Walks from the end of the list toward index 0, which getTopRootTask treats as
                // the top, so the top task is moved last.
                for (int i = rootTaskInfos.size() - 1; i >= 0; i--) {
                    RootTaskInfo rootTaskInfo = rootTaskInfos.get(i);
                    MirrorLogger
                            .debug3("TaskStackManager", "moveCurrentTaskToMainDisplay success. current task id=" + rootTaskInfo.taskId);
                    // DisplayHelper is told about each task before it is moved.
                    DisplayHelper.onTaskMovedToMain(rootTaskInfo);
                    // Screen 0 maps to display 0 in moveRootTaskToDisplay, and each move re-runs
                    // the support check.
                    moveRootTaskToDisplay(rootTaskInfo.taskId, 0);
                }
            }
        }

        @Override
        public void moveCurrentTaskToNewDisplay(int displayId) {
            MirrorLogger.debug3("TaskStackManager", "moveCurrentTaskToNewDisplay " + displayId);
            // Only the first root task on display 0 whose windowing mode is neither 5 nor 100 is
            // moved; the break stops after that one.
            List<RootTaskInfo> rootTaskInfos = SystemUtils.getAllRootTasksOnDisplay(0);
            for (RootTaskInfo rootTaskInfo : rootTaskInfos) {
                if (rootTaskInfo.windowingMode != 5 && rootTaskInfo.windowingMode != 100) {
                    MirrorLogger.debug3("TaskStackManager",
                            "ScreenActionMessage SWITCH_TASK_TO_NEW_SCREEN success. current task"
                                    + " id=" + rootTaskInfo.taskId);
                    // The argument is passed as a screen id, so moveRootTaskToDisplay looks it up
                    // in the display map and gives up if no display is found.
                    moveRootTaskToDisplay(rootTaskInfo.taskId, displayId);
                    break;
                }
            }
        }

        @Override
        public void handleBinderChange(IBinder binder, boolean isFromMainScreen) {
            if (!hasTaskDisplays()) {
                return;
            }
            // Task id of the activity behind the binder; it is compared with child task ids below.
            int taskId = SystemUtils.getTaskForActivity(binder, false);
            List<Integer> displayIds =
                    DisplayManagerImpl.getInstance().getDisplayIds();
            List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasks();
            for (RootTaskInfo info : taskInfos) {
                // Only root tasks on known non-zero displays with child ids are considered.
                if (info.displayId != 0 && displayIds.contains(info.displayId) && info.childTaskIds != null) {
                    for (int index = 0; index < info.childTaskIds.length; index++) {
                        // Matches only a root task whose single child is this task. Example: root
                        // task 42 on display 3 with childTaskIds {57} and a binder mapping to 57
                        // removes task 42, then checks the screen of display 3, which may close it
                        // as empty.
                        if (taskId == info.childTaskIds[index] && info.childTaskIds.length == 1) {
                            SystemUtils.removeTask(info.taskId);
                            checkAllRootTasksInDisplay(
                                    displays.get(DisplayManagerImpl.getInstance().getScreenIdByDisplay(info.displayId)), false);
                            // Stops after the first removal; other root tasks are not examined.
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void scheduleIntentTask(Intent intent, boolean isFromMainScreen) {
            // Only an intent with an explicit component gives a package; anything else ends the
            // call.
            String packageName =
                    (intent != null && intent.getComponent() != null) ? intent.getComponent()
                            .getPackageName() : null;
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            MirrorDisplay display = null;
            // The target display is the first one whose getSourceId equals the package; with none,
            // nothing is scheduled.
            for (MirrorDisplay item : displays.values()) {
                if (Objects.equals(packageName, item.getSourceId())) {
                    display = item;
                    break;
                }
            }
            if (display == null) {
                return;
            }
            final MirrorDisplay foundDisplay = display;
            // Both branches wait 200 ms and then move the package's tasks to display 0; they
            // differ only in the localOnly flag, which is true for the switch case and false for
            // the remote case.
            if (FusionUtils.isSupportSwitch(foundDisplay.getDeviceKey())) {
                Mirror.getInstance().getMainHandler().postDelayed(
                        () -> {
                            // getState is read again when the runnable runs, so a display that
                            // reports -1 by then is skipped.
                            int displayId = foundDisplay.getState();
                            if (displayId != -1) {
                                //从子屏切换到主屏的时候
                                int[] taskIds =
                                        SystemUtils.getTaskIds(displayId, packageName);
                                MirrorLogger.info3("TaskStackManager", "call moveRootTaskToDisplay?"
                                        + " taskIds.length: " + taskIds.length + ", displayId: " + displayId);
                                // Walks task ids from last to first and refreshes the support flag
                                // after each move.
                                for (int i = taskIds.length - 1; i >= 0; i--) {
                                    moveRootTaskAndRefresh(taskIds[i], 0, true);
                                }
                            } else {
                                MirrorLogger.info3("TaskStackManager", "display has been destroyed");
                            }
                        }, 200);
            } else if (FusionUtils.isSupportRemote(foundDisplay.getDeviceKey())) {
                Mirror.getInstance().getMainHandler().postDelayed(
                        () -> {
                            // Same re-read as in the switch branch, so a display that reports -1
                            // after the delay is left alone.
                            int displayId = foundDisplay.getState();
                            if (displayId != -1) {
                                int[] taskIds =
                                        SystemUtils.getTaskIds(displayId, packageName);
                                MirrorLogger.info3("TaskStackManager", "call moveRootTaskToDisplay?"
                                        + " taskIds.length: " + taskIds.length + ", displayId: " + displayId);
                                for (int i = taskIds.length - 1; i >= 0; i--) {
                                    // Moves with localOnly false, unlike the switch branch.
                                    moveRootTaskAndRefresh(taskIds[i], 0, false);
                                }
                            } else {
                                MirrorLogger.info3("TaskStackManager", "display has been destroyed");
                            }
                        }, 200);
            }
        }

        @Override
        public void handleDisplayChange(int screenId, Bundle data, boolean isFromMainScreen) {
            // Does nothing unless some opened display has a non-zero state.
            if (!hasTaskDisplays()) {
                return;
            }

            // The first argument is searched as a child task id, skipping tasks on grouped
            // displays, and the result (possibly null) decides the scheduling.
            RootTaskInfo tmpRootTaskInfo = findRootTaskById(screenId, true);
            scheduleSubDisplay(tmpRootTaskInfo, isFromMainScreen);
        }

        @Override
        public void runAppFromSearcher(
                String packageName, String appLabel, boolean isMainScreen, String terminalId,
                SizeCallback sizeCallback, boolean isSetCurrent) {
            // Without a launch intent the terminal gets a run-app-fail message and no display is
            // opened.
            PackageManager packageManager = Mirror.getInstance().getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                FusionUtils.sendMessage(
                        SimpleEventMessage.generateRunAppFailMessage(packageName), terminalId);
                return;
            }
            int displayId = -1;
            // Finds an existing root task of the package on a known, non-grouped display;
            // displayId stays -1 when there is none.
            RootTaskInfo checkRootTaskInfo = findRootTaskByPackage(packageName, true);

            boolean isDisplayOpen = false;
            boolean isPackageRunForeground = false;
            boolean isAppRunForeground = false;
            if (checkRootTaskInfo != null) {
                displayId = checkRootTaskInfo.displayId;
            }

            // For an existing task, isPackageRunForeground is true when the display's top root
            // task has this package in its first child name; isAppRunForeground copies that value.
            if (displayId != -1) {
                isDisplayOpen = DisplayManagerImpl.getInstance().isDisplayActive(displayId);
                List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasksOnDisplay(displayId);
                if (taskInfos.size() > 0) {
                    RootTaskInfo topFocusActivity = taskInfos.get(0);
                    if (topFocusActivity != null && topFocusActivity.childTaskNames != null) {
                        isPackageRunForeground = TextUtils.equals(packageName,
                                ComponentName.unflattenFromString(topFocusActivity.childTaskNames[0])
                                        .getPackageName());
                    }
                }
                isAppRunForeground = isPackageRunForeground;
            } else if (!isMainScreen) {
                List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasksOnDisplay(0);
                if (taskInfos.size() > 0) {
                    RootTaskInfo topFocusActivity = taskInfos.get(0);
                    if (topFocusActivity != null && topFocusActivity.childTaskNames != null) {
                        isAppRunForeground = TextUtils.equals(packageName,
                                ComponentName.unflattenFromString(topFocusActivity.childTaskNames[0])
                                        .getPackageName());
                    }
                }
            }

            MirrorLogger.debug3("TaskStackManager", "FromSearcher, packageName=" + packageName
                    + " isMainScreen=" + isMainScreen
                    + ", displayId=" + displayId
                    + ", isOpen=" + isDisplayOpen
                    + ", isRunForeground=" + isPackageRunForeground
                    + ", isAppRunForeground=" + isAppRunForeground);

            // The package is already on top of an active display, so only a focus message for that
            // screen is sent and no display opens.
            if (isPackageRunForeground && isDisplayOpen) {
                int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
                FusionUtils.sendMessage(
                        ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId),
                        DisplayManagerImpl.getInstance().getTerminalIdByScreen(screenId));
                return;
            } else if (isMainScreen && isPackageRunForeground && displayId == 0) {
                DisplayManagerImpl.getInstance().openDisplay(
                        DisplayHelper.buildMirrorConfig(terminalId, false).build(), terminalId, packageName,
                        display -> FusionUtils.sendMessage(
                                ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                        terminalId,
                                        display.getScreenId(),
                                        display.getPort(),
                                        display.getConfig(),
                                        5
                                ),
                                terminalId));
                return;
            }

            // A package without sub-screen support, or a restricted device, is forced into the
            // mirror configuration whatever the caller asked.
            if (!AppSupportUtils.isSupportSubScreen(packageName) || DeviceUtils2
                    .isRestrictedDevice()) {
                isMainScreen = true;
                MirrorLogger.debug3("TaskStackManager", "FromSearcher, reset isMainScreen=true"
                        + ", packageName=" + packageName);
            }

            // Mirror config for the main screen; otherwise tablets get the fallback config and
            // other devices the default config.
            DisplayConfig displayConfig;
            if (isMainScreen) {
                displayConfig = DisplayHelper.buildMirrorConfig(terminalId, false).build();
            } else {
                if (Build.IS_TABLET) {
                    displayConfig = DisplayHelper.buildFallbackConfig(terminalId).build();
                } else {
                    displayConfig = DisplayHelper.buildDefaultConfig(terminalId, true, false).build();
                }
            }

            // Effectively final copies so the open callback lambda can capture them.
            boolean finalIsAppRunForeground = isAppRunForeground;
            final int finalDisplayId = displayId;
            // Runs after the display exists: it notifies the terminal, records the current
            // package, then either moves the running task or starts the launch intent on the new
            // display.
            DisplayManagerImpl.getInstance().openDisplay(displayConfig, terminalId, packageName, display -> {
                        // An empty package gets the plain create message with type 5; any other
                        // package gets the search-app message that carries it.
                        if (TextUtils.isEmpty(packageName)) {
                            FusionUtils.sendMessage(
                                    ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                            terminalId,
                                            display.getScreenId(),
                                            display.getPort(),
                                            display.getConfig(),
                                            5),
                                    terminalId);
                        } else {
                            FusionUtils.sendMessage(
                                    ScreenConfigurationChangedMessage.generateSearchAppMsg(
                                            terminalId,
                                            display.getScreenId(),
                                            display.getPort(),
                                            display.getConfig(),
                                            packageName),
                                    terminalId);
                        }

                        ActivityOptions options = ActivityOptions.makeBasic();
                        // The launch is aimed at the display id taken from the new display's
                        // getState.
                        options.setLaunchDisplayId(display.getState());
                        // Set before the launch, so it holds even when the start then fails.
                        currentPackageName = isSetCurrent ? packageName : null;
                        try {
                            // A package already on top of display 0 is moved with its existing
                            // task rather than started again.
                            if (finalIsAppRunForeground) {
                                TaskStackManager.get().moveCurrentTaskToNewDisplay(display.getScreenId());
                            } else {
                                Mirror.getInstance()
                                        .startActivity(launchIntent, options.toBundle());
                            }
                            // The size callback fires only after the move or start returned
                            // without an exception.
                            if (sizeCallback != null) {
                                sizeCallback.onSizeChanged(display.getConfig().getWidth(), display.getConfig().getHeight());
                            }
                        } catch (ActivityNotFoundException e) {
                            MirrorLogger.warn2("TaskStackManager",
                                    "ActivityNotFoundException", e);
                            // A launch that finds no activity closes the display that was just
                            // opened.
                            display.close();
                        }
                    }
            );
        }

        @Override
        public void refresh() {
            // Refreshing only re-evaluates the support flag.
            checkSupportSwitchTaskToNewScreen();
        }

        @Override
        public void releaseAllStacksInDisplay(
                final MirrorDisplay display, long startTime, int closeReason) {
            // Task cleanup runs only for a positive display value; the hide message and helper
            // cleanup after the loop run in every case.
            int targetDisplayId = display.getState();
            MirrorLogger.info3(
                    "TaskStackManager",
                    "releaseAllStacksInDisplay for : targetDisplayId" + " 【" + targetDisplayId + "】");
            if (targetDisplayId > 0) {
                // Status message type 4 for this screen with securityEnter false, broadcast before
                // any task is touched.
                DeviceStatusMessage screenStatusMessage = new DeviceStatusMessage();
                screenStatusMessage.type = 4;
                screenStatusMessage.screenId = display.getScreenId();
                screenStatusMessage.securityEnter = false;
                FusionUtils.broadcastDeviceStatus(screenStatusMessage, false);
                List<RootTaskInfo> rootTaskInfos = SystemUtils.getAllRootTasksOnDisplay(targetDisplayId);
                MirrorLogger
                        .debug3("TaskStackManager", "releaseAllStacksInDisplay rootTaskInfos: " + rootTaskInfos);
                for (RootTaskInfo rootTaskInfo : rootTaskInfos) {
                    if (rootTaskInfo != null && rootTaskInfo.childTaskNames != null
                            && rootTaskInfo.childTaskNames.length > 0
                            && rootTaskInfo.childTaskNames[0] != null) {
                        if (rootTaskInfo.baseActivity != null) {
                            // A task whose base activity belongs to DisplayManagerImpl's top
                            // package is left where it is.
                            if (rootTaskInfo.baseActivity.getPackageName()
                                    .equals(DisplayManagerImpl.getInstance().getTopPackageName())) {
                                MirrorLogger.debug3("TaskStackManager",
                                        "activity package equals " + true
                                );
                                continue;
                            }
                        }

                        MirrorLogger.debug3("TaskStackManager", "remove task " + rootTaskInfo.taskId);
                        // The task-to-display mapping is recorded before the keep, move or remove
                        // choice, so it is stored even for tasks that stay.
                        DisplayManagerImpl.getInstance().putTaskDisplayMapping(rootTaskInfo.taskId, rootTaskInfo.displayId);
                        // A task kept by either share helper is neither moved nor removed.
                        if (ShareNotificationHelper.keepsTask(display, rootTaskInfo)
                                || ShareFileHelper.keepsTask(display, rootTaskInfo)) {
                            // the task is kept
                        } else if (AppleCastHelper.containsDevice(display.getDeviceKey())) {
                            // Tasks on a display whose device key the cast helper contains go back
                            // to display 0, through the checked variant when direct moves are not
                            // supported.
                            if (SystemUtils.isMoveRootTaskToDisplaySupported()) {
                                SystemUtils.moveRootTaskToDisplay(rootTaskInfo.taskId, 0);
                            } else {
                                SystemUtils.moveRootTaskToDisplayChecked(
                                        rootTaskInfo.taskId, 0, 0);
                            }
                        } else {
                            // Any other task is removed outright.
                            SystemUtils.removeTask(rootTaskInfo.taskId);
                        }
                    } else {
                        MirrorLogger
                                .debug3("TaskStackManager",
                                        "rootTaskInfo is null or rootTaskInfo.childTaskNames[0] is null");
                    }
                }
            }

            // Sent with the close reason to the terminal of this screen, even when no task was
            // handled.
            FusionUtils.sendMessageByP2pWithChannel(
                    ScreenConfigurationChangedMessage.generateOnHideMsg(
                            display.getScreenId(),
                            display.getSourceId(),
                            closeReason),
                    DisplayManagerImpl.getInstance().getTerminalIdByScreen(display.getScreenId()), false);
            com.xiaomi.mirror.connection.WifiMccManager.getInstance(Mirror.getInstance())
                    .dismissDialogs();
            // Share helpers and the IME cursor patchers drop their per-display state after the
            // tasks are handled.
            ShareNotificationHelper.onDisplayReleased(display);
            ShareFileHelper.onDisplayReleased(display);
            ImeCursorPatchers.remove(display);
        }

        /**
         * Checks the root tasks of a sub display; closes the display when it has none left,
         * or checks again later if an activity was started less than a second ago.
         */
        public void checkAllRootTasksInDisplay(MirrorDisplay subDisplay, boolean inCreate) {
            MirrorLogger
                    .debug3("TaskStackManager", "checkAllRootTasksInDisplay display " + subDisplay);
            // A missing display or one whose state is 0 is never checked or closed.
            if ((subDisplay == null) || (subDisplay.getState() == 0)) {
                return;
            }

            long startActivityTime =
                    RelayAppLocalHelper.getInstance().getLastOpenTime(subDisplay.getState());
            MirrorLogger.debug3("TaskStackManager",
                    "checkAllRootTasksInDisplay  startActivityTime " + startActivityTime);
            // A last-open time of exactly 1 ends the check with no close and no recheck.
            if (startActivityTime == 1L) {
                return;
            }

            final MirrorDisplay display = subDisplay;
            // During a create check, a ready display whose start time is at least 20000 ms from
            // now in either direction is destroyed. Example: started 25 s ago gives 25000, so it
            // is destroyed.
            if (inCreate
                    && display.isReady()
                    && Math.abs(display.getStartTime() - System.currentTimeMillis()) >= 20000l) {
                MirrorLogger.debug3("TaskStackManager", "display onReady fail");
                display.destroy();
                return;
            }

            if (display.isOpened()) {
                // A local-only display that is not yet active is left alone, and no recheck is
                // posted for it.
                if (display.isLocalOnly() && !display.isActive2()) {
                    MirrorLogger
                            .info3("TaskStackManager",
                                    "checkAllRootTasksInDisplay " + "display task not" + " ready");
                    return;
                }
                // Keeps root tasks that have more than one child, a top activity or visibility, so
                // empty shells do not keep the display open.
                List<RootTaskInfo> filterList = SystemUtils
                        .getAllRootTasksOnDisplay(display.getState())
                        .stream()
                        .filter(
                                rootTaskInfo ->
                                        (rootTaskInfo.childTaskIds != null
                                                && rootTaskInfo.childTaskIds.length > 1)
                                                || rootTaskInfo.topActivity != null
                                                || rootTaskInfo.visible)
                        .collect(Collectors.toList());
                if (!filterList.isEmpty()) {
                    MirrorLogger
                            .debug3("TaskStackManager",
                                    "checkAllRootTasksInDisplay not" + " empty");
                    // The first kept task names the foreground package: its top activity if
                    // present, otherwise its base activity; with neither, the check stops.
                    RootTaskInfo tmpRootTaskInfo = filterList.get(0);
                    String packageName = null;
                    if (tmpRootTaskInfo.topActivity != null) {
                        packageName =
                                tmpRootTaskInfo.topActivity.getPackageName();
                    }else{
                        if (tmpRootTaskInfo.baseActivity == null) {
                            MirrorLogger.error3("TaskStackManager",
                                    "can not get packageName.");
                            return;
                        }
                        packageName =
                                tmpRootTaskInfo.baseActivity.getPackageName();
                    }
                    // The package uid is passed as the app group to onForegroundChanged along with
                    // the package.
                    int appGroup =
                            SystemUtils.getPackageUid(
                                    Mirror.getInstance().getPackageManager(),
                                    packageName);
                    display.onForegroundChanged(appGroup, packageName);
                    return;
                }
                MirrorLogger.debug3("TaskStackManager",
                        "checkAllRootTasksInDisplay->" + " stack is " + "empty, close "
                                + "display!");

                // With no tasks left the display closes with reason 1, unless an activity started
                // under a second ago, in which case a recheck is posted instead.
                if (!postponeDisplayCheck(startActivityTime, display, inCreate)) {
                    display.closeDisplay(1);
                }
            }
        }

        /**
         * Find TopRootTask (the first info of the RootTaskInfo list of the given display)
         */
        public final RootTaskInfo getTopRootTask(int screenId) {
            // Callers pass display ids here, for example 0 from getForegroundPackage; an empty
            // list yields null.
            List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasksOnDisplay(screenId);
            if (!taskInfos.isEmpty()) {
                return taskInfos.get(0);
            } else {
                return null;
            }
        }

        public final boolean postponeDisplayCheck(long startActivityTime,
                final MirrorDisplay display, boolean inCreate) {
            // Only one delayed recheck per screen is pending at a time; an earlier one for the same
            // screen is cancelled before the new one is posted. The delay is 1000 ms plus the age
            // of the last start. For example, an activity started 300 ms ago gives a recheck in
            // 1300 ms. A start time in the future gives a negative duration, which also postpones,
            // and Math.abs keeps the delay positive.
            long duration = System.currentTimeMillis() - startActivityTime;
            if (duration < 1000) {
                MirrorLogger.debug3("TaskStackManager", "duration: " + duration);
                Runnable previousCheckTask = pendingCheckTasks.get(display.getScreenId());
                if (previousCheckTask != null) {
                    Mirror.getInstance().getMainHandler().removeCallbacks(previousCheckTask);
                }
                // The recheck uses the same inCreate value, so rechecks keep being posted while
                // starts stay under one second old.
                pendingCheckTask =
                        () -> TaskStackManagerImpl.this
                                .checkAllRootTasksInDisplay(display, inCreate);
                pendingCheckTasks.put(display.getScreenId(), pendingCheckTask);
                Mirror.getInstance().getMainHandler()
                        .postDelayed(pendingCheckTask, 1000 + Math.abs(duration));
                return true;
            } else {
                return false;
            }
        }

        public final void moveRootTaskToDisplay(int taskId, int screenId) {
            int targetDisplay;
            boolean localOnly = false;
            // A non-zero screen must be in the map, or the move is dropped with a warning; its
            // getState value becomes the target and its localOnly flag is used.
            if (screenId != 0) {
                MirrorDisplay mirrorDisplay = displays.get(screenId);
                if (mirrorDisplay == null) {
                    MirrorLogger.warn3("TaskStackManager",
                            "moveRootTaskToDisplay current display is not exist. "
                                    + "screenId=" + screenId);
                    return;
                }
                targetDisplay = mirrorDisplay.getState();
                localOnly = mirrorDisplay.isLocalOnly();
            } else {
                // Screen 0 always targets display 0; localOnly comes from the map entry for screen
                // 0 when there is one and is false otherwise.
                MirrorDisplay mirrorDisplay = displays.get(screenId);
                if (mirrorDisplay != null) {
                    localOnly = mirrorDisplay.isLocalOnly();
                }
                targetDisplay = 0;
            }
            moveRootTaskAndRefresh(taskId, targetDisplay, localOnly);
        }

        /**
         * Every move re-evaluates the support flag, because the top task on display 0 may have
         * changed.
         */
        public final void moveRootTaskAndRefresh(int taskId, int targetDisplay, boolean localOnly) {
            SystemUtils.moveRootTaskToDisplayCompat(taskId, targetDisplay, localOnly);
            checkSupportSwitchTaskToNewScreen();
        }

        public final void scheduleSubDisplay(RootTaskInfo tmpRootTaskInfo, boolean isFromMainScreen) {
            // A null task or one on display 0 leaves displayId at -1 or 0, and nothing is
            // scheduled.
            int displayId = -1;
            if (tmpRootTaskInfo != null) {
                displayId = tmpRootTaskInfo.displayId;
            }
            MirrorLogger
                    .debug3("TaskStackManager", "schedule SubDisplay, info=" + tmpRootTaskInfo + ", displayId=" + displayId);

            if (displayId == -1 || displayId == 0) {
                return;
            }

            // Both patch calls run before the focus-or-move decision; the second needs a top
            // activity.
            WeChatPatcher.applyHotfix(tmpRootTaskInfo);
            if (tmpRootTaskInfo.topActivity != null) {
                WeChatPatcher.applyDoubleTitlebarFix(tmpRootTaskInfo.topActivity.getPackageName(), tmpRootTaskInfo.taskId, 0);
            }
            String packageName = null;
            // The package comes from the first child name; it stays null when there are no names,
            // which makes isRunForeground false.
            if (tmpRootTaskInfo.childTaskNames != null) {
                packageName =
                        ComponentName.unflattenFromString(tmpRootTaskInfo.childTaskNames[0])
                                .getPackageName();
            }
            List<RootTaskInfo> taskInfos = SystemUtils
                    .getAllRootTasksOnDisplay(displayId);
            if (!taskInfos.isEmpty()) {
                // The task counts as foreground when the top root task of the same display has the
                // same package in its first child name.
                RootTaskInfo top = taskInfos.get(0);
                boolean isRunForeground =
                        top != null && packageName != null && top.childTaskNames != null
                                && packageName.equals(
                                        ComponentName.unflattenFromString(
                                                        top.childTaskNames[0])
                                                .getPackageName());
                boolean isOpen =
                        DisplayManagerImpl.getInstance().isDisplayActive(displayId);
                MirrorLogger.debug3("TaskStackManager",
                        "schedule SubDisplay, isRunForeground=" + isRunForeground
                                + ", isOpen=" + isOpen);

                // run on focus case;
                if (isFromMainScreen && isRunForeground && isOpen) {
                    FusionUtils.sendMessage(
                            ScreenConfigurationChangedMessage.generateOnFocusMsg(DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId)),
                            DisplayManagerImpl.getInstance().getTerminalIdByScreen(DisplayManagerImpl.getInstance().getScreenIdByDisplay(tmpRootTaskInfo.displayId)));
                } else {
                    // The move is skipped only when both the extra support is ready and
                    // the package was switched to this sub screen by the peer.
                    if (!DeviceStatusGenerator.isConnectivityReady() || !SessionStore.getInstance().isSwitchTaskPackage(packageName)) {
                        moveRootTaskToDisplay(tmpRootTaskInfo.taskId, 0);
                    }
                    // After a possible move back, the sub display is checked without the create
                    // timeout, which closes it if it is now empty.
                    checkAllRootTasksInDisplay(displays.get(DisplayManagerImpl.getInstance().getScreenIdByDisplay(tmpRootTaskInfo.displayId)), false);
                }
            }
        }

        /**
         * When filtering, tasks on grouped display ids are skipped, not kept. Returns the first
         * root task on a known display whose child ids include taskId, or null.
         */
        public static RootTaskInfo findRootTaskById(int taskId, boolean filterEnabledDisplay) {
            List<Integer> enabledDisplays = null;
            if (filterEnabledDisplay) {
                enabledDisplays = DisplayManagerImpl.getInstance()
                        .getGroupedDisplayIds();
            }
            List<Integer> displayIds =
                    DisplayManagerImpl.getInstance().getDisplayIds();
            List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasks();
            for (RootTaskInfo task : taskInfos) {
                if (task.childTaskNames != null
                        && task.childTaskNames.length > 0 && displayIds.contains(task.displayId)
                        && (enabledDisplays==null||!enabledDisplays.contains(task.displayId))) {
                    for (int index = 0; index < task.childTaskIds.length; index++) {
                        if (taskId == task.childTaskIds[index]) {
                            return task;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Empty or null package gives null; otherwise, with the same grouped-display filter,
         * returns the first root task whose first child name contains the package as a substring.
         */
        public static RootTaskInfo findRootTaskByPackage(String packageName, boolean filterEnabledDisplay) {
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            List<Integer> enabledDisplays = null;
            if (filterEnabledDisplay) {
                enabledDisplays = DisplayManagerImpl.getInstance()
                        .getGroupedDisplayIds();
            }
            List<Integer> displayIds =
                    DisplayManagerImpl.getInstance().getDisplayIds();
            List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTasks();
            for (RootTaskInfo task : taskInfos) {
                if (task.childTaskNames != null
                        && task.childTaskNames.length > 0
                        && task.childTaskNames[0].contains(packageName) && displayIds.contains(task.displayId)
                        && (enabledDisplays==null||!enabledDisplays.contains(task.displayId))) {
                    return task;
                }
            }
            return null;
        }

    }
}
