/*
 * Tracks the system's task stacks (root tasks on the newer API) against the displays held in
 * mDisplayMap. It moves, removes and focuses those stacks as apps are started, sent back or
 * released, and closes a secondary display once nothing worth showing is left on it. getInstance
 * hands out one implementation chosen by SystemUtils.IS_S: TaskStackManagerApi30 reads StackInfo
 * records and TaskStackManagerApi31 reads RootTaskInfo records, both with the same flow. A recents
 * launch looks its task up, then a schedule step either sends a focus message or moves the task to
 * display 0, and a per-display check follows. Moves made through the private move helpers, and
 * closes made by that check, end in checkSupportSwitchTaskToNewScreen, which keeps the shared
 * mSupportSwitchTaskToNewScreen flag and tells screen 0's terminal only when the flag flips.
 */
package com.xiaomi.mirror.display;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.settings.micloud.MiCloudUtils;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SystemUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Base of the two API-specific implementations; holds the display map and the switch-support flag
 * that both subclasses read and write, plus two helpers that only count or test open displays.
 */
public abstract class TaskStackManager {
    public static final String TAG = "TaskStackManager";
    /**
     * Looked up by screen id throughout: callers pass a screen id directly, or convert a display
     * id first with DisplayManagerImpl.getScreenId. It is read from DisplayManagerImpl once, when
     * the singleton is constructed.
     */
    public final ConcurrentHashMap<Integer, Display> mDisplayMap = DisplayManagerImpl.get().getDisplayMap();
    /**
     * Last switch-support value sent to screen 0, compared in checkSupportSwitchTaskToNewScreen so
     * that a message goes out only when it changes; it starts false, so a first computed result of
     * false sends nothing.
     */
    public boolean mSupportSwitchTaskToNewScreen = false;

    /**
     * Lazy-holder idiom: the JVM initialises Holder, and so builds INSTANCE, on the first
     * getInstance call, and class initialisation guarantees this runs once even with concurrent
     * callers.
     */
    public static final class Holder {
        /**
         * The Api31 subclass when SystemUtils.IS_S is true, otherwise the Api30 one; both
         * constructors are private, so this is the only place either is created.
         */
        public static final TaskStackManager INSTANCE = SystemUtils.IS_S ?
                new TaskStackManagerApi31() : new TaskStackManagerApi30();
    }

    public static TaskStackManager getInstance() {
        return TaskStackManager.Holder.INSTANCE;
    }

    public abstract void checkSupportSwitchTaskToNewScreen();
    public abstract void onTaskStackChanged();
    public abstract void releaseAllStacksInDisplay(Display display, long waitTime);
    public abstract void checkTasksInSubDisplay(int taskId);

    public abstract void notifyMoveTaskToBack(IBinder token, boolean nonRoot);
    public abstract void notifyStartActivityFromRecent(int persistentId, Bundle options, boolean startMainScreen);
    public abstract void notifyStartActivityFromLauncher(Intent intent, boolean startMainScreen);
    public abstract void notifyStartActivityFromSearcher(String packageName, String appLabel, boolean isMainScreen,
                                                  Terminal terminal, IStartActivityCallback callback);

    public abstract int getPackageDisplayId(String packageName, int defaultDisplayId);
    public abstract ComponentName getStackOwnerComponent(ComponentName componentName, int displayId);
    public abstract boolean isInSplitScreenWindowingMode();

    public abstract void moveCurrentTaskToNewDisplay(int screenId);
    public abstract void moveActivityToDisplay(ComponentName componentName,int fromDisplayId, int toDisplayId);

    /**
     * Counts displays whose isOpen is true, display 0 included; checkSupportSwitchTaskToNewScreen
     * tests the result against zero and against DisplayManagerImpl.MAX_SCREEN_COUNT.
     */
    public int getDisplayOpeningCount() {
        int openDisplayCount = 0;
        for (Display display : mDisplayMap.values()) {
            if (display != null && display.isOpen()) {
                openDisplayCount++;
            }
        }
        return openDisplayCount;
    }

    /**
     * True as soon as one open display has a display id other than 0, which this class treats as
     * the main display; an open main display on its own gives false. The notify methods use this
     * to return early when no secondary display is open.
     */
    public boolean isSubDisplaysOpening() {
        for (Display display : mDisplayMap.values()) {
            if (display.getDisplayId() != 0 && display.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implementation for releases where SystemUtils.IS_S is false, working on StackInfo records
     * that are moved and removed by stackId.
     */
    public static class TaskStackManagerApi30 extends TaskStackManager {

        private TaskStackManagerApi30() {
        }

        /**
         * Returns the first visible stack in the order SystemUtils lists them for the display, or
         * null when none is visible or the list is empty; in this class it is only asked about
         * display 0.
         */
        private StackInfo getForegroundAppStack(int displayId) {
            List<StackInfo> allStacks = SystemUtils.getAllStackInfosOnDisplay(displayId);
            for (int i=0; i<allStacks.size(); i++) {
                StackInfo info = allStacks.get(i);
                if (info != null && info.visible) {
                    return info;
                }
            }
            return null;
        }

        /**
         * Finds the first stack whose base task name (taskNames[0]) contains packageName, lies on
         * a display DisplayManagerImpl lists, and, when excludePrivateDisplay is set, is not on
         * one of its private displays. The test is a substring match, so a base name of
         * "a.bc/.Main" also matches packageName "a.b".
         */
        public static StackInfo getStackInfo(String packageName, boolean excludePrivateDisplay) {
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            // Stays null when private displays are not excluded; the null test below then lets
            // every listed display through.
            List<Integer> privateDisplayList = null;
            if (excludePrivateDisplay) {
                privateDisplayList = DisplayManagerImpl.get().getAllPrivateDisplayId();
            }
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (StackInfo stackInfo : SystemUtils.getAllStackInfos()) {
                if (stackInfo.taskNames != null && stackInfo.taskNames.length > 0 &&
                        stackInfo.taskNames[0].contains(packageName)) {
                    if (allDisplayId.contains(stackInfo.displayId)) {
                        if (privateDisplayList == null || !privateDisplayList.contains(stackInfo.displayId)) {
                            return stackInfo;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Same display filters as the package lookup, but matches when taskId is one of the
         * stack's taskIds; a stack with no task names is skipped even if it holds the id.
         */
        public static StackInfo getStackInfo(int taskId, boolean excludePrivateDisplay) {
            List<Integer> privateDisplayList = null;
            if (excludePrivateDisplay) {
                privateDisplayList = DisplayManagerImpl.get().getAllPrivateDisplayId();
            }
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (StackInfo stackInfo : SystemUtils.getAllStackInfos()) {
                if (stackInfo.taskNames != null && stackInfo.taskNames.length > 0) {
                    if (allDisplayId.contains(stackInfo.displayId)) {
                        if (privateDisplayList == null || !privateDisplayList.contains(stackInfo.displayId)) {
                            for (int i=0; i<stackInfo.taskIds.length; i++) {
                                if (taskId == stackInfo.taskIds[i]) {
                                    return stackInfo;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Screen id 0 targets display 0 directly; any other screen id must be in mDisplayMap,
         * which turns it into a system display id, so screen 2 mapped to a display with id 15
         * moves the stack to display 15.
         */
        private void moveStackToDisplay(int taskId, int screenId) {
            int targetDisplayId = 0;
            if (screenId != 0) {
                Display display = mDisplayMap.get(screenId);
                if (display == null) {
                    Logs.w(TAG, "current display is not exist. screenId=" + screenId);
                    // An unknown screen leaves the stack where it is and also skips the support
                    // recheck below.
                    return;
                }
                targetDisplayId = display.getDisplayId();
            }
            SystemUtils.moveStackToDisplayCompat(taskId, targetDisplayId);
            // Recomputed after the move because the foreground stack on display 0, which decides
            // the flag, may now be a different one.
            checkSupportSwitchTaskToNewScreen();
        }

        /**
         * Handles the launch of an app that already sits on a secondary display. When isMainScreen
         * is set and the app is top of an open display, only a focus message for that screen is
         * sent. In every other case the stack is pulled back to display 0 and its old display is
         * rechecked, which closes it if nothing is left. A null stackInfo, or one on display 0,
         * does nothing.
         */
        private void scheduleSubDisplayActivity(StackInfo stackInfo, boolean isMainScreen) {
            int displayId = stackInfo != null ? stackInfo.displayId : -1;
            Logs.d(TAG, "schedule SubDisplay, info=" + stackInfo + ", displayId=" + displayId);

            if (displayId != -1 && displayId != 0) {
                // Package of the stack's base activity, parsed from its flattened component name;
                // it is compared with the package of the display's first stack below.
                String packageName = ComponentName.unflattenFromString(stackInfo.taskNames[0]).getPackageName();
                List<StackInfo> stackInfos = SystemUtils.getAllStackInfosOnDisplay(displayId);
                // No stacks on the display means there is nothing to focus or move, so the display
                // is left untouched.
                if (stackInfos.isEmpty()) {
                    return;
                }
                // Index 0 is treated as the top of the display.
                StackInfo topStackInfo = stackInfos.get(0);
                boolean isRunForeground = topStackInfo != null && packageName != null && packageName.equals(ComponentName.unflattenFromString(topStackInfo.taskNames[0]).getPackageName());
                boolean isOpen = DisplayManagerImpl.get().isDisplayOpen(displayId);
                Logs.d(TAG, "schedule SubDisplay, isRunForeground=" + isRunForeground + ", isOpen=" + isOpen);
                if (isMainScreen && isRunForeground && isOpen) {
                    int screenId = DisplayManagerImpl.get().getScreenId(displayId);
                    // The focus message goes to the terminal of the screen showing the app, and
                    // the stack is not moved.
                    MessageManagerImpl.get().send(
                            ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId),
                            ConnectionManagerImpl.get().safeGetScreenTerminal(
                                    DisplayManagerImpl.get().getScreenId(stackInfo.displayId)),null);
                } else {
                    // The stackId is passed on, not a task id; screen id 0 targets display 0.
                    moveStackToDisplay(stackInfo.stackId, 0);
                    // The recheck runs after the move so that it sees the old display without this
                    // stack.
                    checkAllStacksInDisplay(mDisplayMap.get(
                            DisplayManagerImpl.get().getScreenId(stackInfo.displayId)));
                }
            }
        }

        /**
         * Decides whether a secondary display stays open. Null displays, display 0 and displays
         * already closed are left alone.
         */
        public void checkAllStacksInDisplay(Display display) {
            if (display == null || display.getDisplayId() == 0) {
                return;
            }
            if (!display.isOpen()) {
                return;
            }

            // Keeps stacks that hold more than one task, have a top activity, or are visible; a
            // hidden single-task stack with no top activity counts as nothing to show.
            List<StackInfo> stackInfoList = SystemUtils.getAllStackInfosOnDisplay(
                    display.getDisplayId())
                    .stream()
                    .filter(stackInfo -> stackInfo.taskIds.length > 1 ||
                            stackInfo.topActivity != null || stackInfo.visible)
                    .collect(Collectors.toList());
            // With nothing left the display is closed and the support flag recomputed, since the
            // open-display count it depends on may have changed.
            if (stackInfoList.isEmpty()) {
                Logs.i(TAG, "checkAllStacksInDisplay-> stack is empty, close display!");
                display.close();
                checkSupportSwitchTaskToNewScreen();
            } else {
                // Otherwise the display is told the uid of the package that owns the first kept
                // stack, taken from that stack's base activity name.
                display.onForegroundUidChanged(SystemUtils.getAppUid(Mirror.getInstance()
                        .getPackageManager(), ComponentName.unflattenFromString(
                        stackInfoList.get(0).taskNames[0]).getPackageName()));
            }
        }


        @Override
        public void checkSupportSwitchTaskToNewScreen() {
            Logs.i(TAG, "checkSupportSwitchTaskToNewScreen");
            int displayOpeningCount = getDisplayOpeningCount();
            boolean support = false;
            // Zero open displays, the limit already reached, or PC mode leave support false
            // without the stacks being read.
            if (displayOpeningCount != 0 && displayOpeningCount < DisplayManagerImpl.MAX_SCREEN_COUNT &&
                    !DeviceUtils.isOnPcMode(Mirror.getInstance())) {
                StackInfo info = getForegroundAppStack(0);
                if (info != null && info.topActivity != null &&
                        info.windowingMode != 5 && info.windowingMode != 100 && info.windowingMode != 3 && info.windowingMode != 4) {
                    if (MiCloudUtils.isSupportSubScreenOld(info.topActivity.getPackageName())) {
                        support = true;
                    }
                }
            }
            // Sent only on change and only to screen 0's terminal, so repeated task-stack events
            // with the same result send no messages.
            if (mSupportSwitchTaskToNewScreen != support) {
                mSupportSwitchTaskToNewScreen = support;
                MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateSupportSwitchTaskToNewScreen(support), ConnectionManagerImpl.get().safeGetScreenTerminal(0), null);
            }
        }

        @Override
        public void checkTasksInSubDisplay(int screenId) {
            for (Display display : mDisplayMap.values()) {
                checkAllStacksInDisplay(display);
            }
        }

        @Override
        public int getPackageDisplayId(String packageName, int defaultDisplayId) {
            if (TextUtils.isEmpty(packageName)) {
                return defaultDisplayId;
            }
            for (StackInfo stackInfo : SystemUtils.getAllStackInfos()) {
                if (stackInfo.taskNames != null && stackInfo.taskNames.length > 0 &&
                        stackInfo.taskNames[0].contains(packageName)) {
                    return stackInfo.displayId;
                }
            }
            return defaultDisplayId;
        }

        @Override
        public ComponentName getStackOwnerComponent(ComponentName componentName, int displayId) {
            if (componentName == null || TextUtils.isEmpty(componentName.getPackageName())) {
                return null;
            }
            List<StackInfo> allStacks = SystemUtils.getAllStackInfosOnDisplay(displayId);
            for (StackInfo stackInfo : allStacks) {
                if (stackInfo.taskNames != null && stackInfo.taskNames.length > 0) {
                    ComponentName baseActivityComponent = ComponentName.unflattenFromString(stackInfo.taskNames[0]);
                    // Skips the stack unless the base or the top activity matches; a null
                    // component on either side never matches.
                    if ((baseActivityComponent == null || !baseActivityComponent.equals(componentName))
                            && (stackInfo.topActivity == null || !stackInfo.topActivity.equals(componentName))) {
                        continue;
                    }
                    return baseActivityComponent;
                }
            }
            return null;
        }

        @Override
        public boolean isInSplitScreenWindowingMode() {
            return SystemUtils.isInSplitScreenWindowingMode30();
        }

        @Override
        public void moveActivityToDisplay(ComponentName componentName, int fromDisplayId, int toDisplayId) {
            if (componentName == null) {
                return;
            }
            List<StackInfo> allStacks = SystemUtils.getAllStackInfosOnDisplay(fromDisplayId);
            for (StackInfo stack : allStacks) {
                if (stack.displayId == toDisplayId) {
                    continue;
                }
                if (stack.taskNames != null && stack.taskNames.length > 0) {
                    // The contains test works on the flattened "package/class" form, so the base
                    // task name must include that whole string.
                    if (stack.taskNames[0].contains(componentName.flattenToString())
                            || componentName.equals(stack.topActivity)) {
                        SystemUtils.moveStackToDisplayCompat(stack.stackId, toDisplayId);
                    }
                }
            }
        }

        @Override
        public void moveCurrentTaskToNewDisplay(int screenId) {
            List<StackInfo> allStacks = SystemUtils.getAllStackInfosOnDisplay(0);
            for (StackInfo stack : allStacks) {
                if (stack.windowingMode != 5 &&
                        stack.windowingMode != 100) {
                    Logs.d(TAG, "ScreenActionMessage SWITCH_TASK_TO_NEW_SCREEN success. current stack id=" + stack.stackId);
                    moveStackToDisplay(stack.stackId, screenId);
                    break;
                }
            }
        }

        @Override
        public void notifyMoveTaskToBack(IBinder iBinder, boolean isNonRoot) {
            if (!isSubDisplaysOpening()) {
                return;
            }

            int taskId = SystemUtils.getTaskForActivity(iBinder, false);
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (StackInfo stackInfo : SystemUtils.getAllStackInfos()) {
                if (stackInfo.displayId != 0 &&
                        allDisplayId.contains(stackInfo.displayId) && stackInfo.taskIds != null) {
                    for (int i=0; i<stackInfo.taskIds.length; i++) {
                        // The length test means a stack holding tasks 7 and 9 is never removed
                        // here, even when task 7 is the one sent back.
                        if (taskId == stackInfo.taskIds[i] && stackInfo.taskIds.length == 1) {
                            SystemUtils.removeStack(stackInfo.stackId);
                            checkAllStacksInDisplay(mDisplayMap.get(
                                    DisplayManagerImpl.get().getScreenId(stackInfo.displayId)));
                            // Only the first matching stack is handled.
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void notifyStartActivityFromRecent(int persistentId, Bundle options, boolean startMainScreen) {
            if (!isSubDisplaysOpening()) {
                return;
            }

            StackInfo stackInfo = getStackInfo(persistentId, true);
            scheduleSubDisplayActivity(stackInfo, startMainScreen);
        }

        @Override
        public void notifyStartActivityFromLauncher(Intent intent, boolean startMainScreen) {
            if (!isSubDisplaysOpening()) {
                return;
            }

            String packageName = null;
            if (intent != null && intent.getComponent() != null) {
                packageName = intent.getComponent().getPackageName();
            }
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            StackInfo stackInfo = getStackInfo(packageName, true);
            scheduleSubDisplayActivity(stackInfo, startMainScreen);
        }

        @Override
        public void notifyStartActivityFromSearcher(String packageName, String appLabel, boolean isMainScreen,
                                             Terminal terminal, IStartActivityCallback callback) {
            Intent intent = Mirror.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null for a package with no launcher activity; that
            // is reported back to the terminal as a failed run.
            if (intent == null) {
                MessageManagerImpl.get().sendRunAppFailMessage(terminal, packageName);
                return;
            }
            if (!TextUtils.isEmpty(appLabel)) {
                // A label picks a specific launcher component of the package by way of
                // ThirdAppManager; with no label the default launch component is kept.
                intent.setComponent(ThirdAppManager.getInstance().getComponentNameByLabel(packageName, appLabel));
            } else {
                Logs.e(TAG, "appLabel is empty:" + appLabel);
            }
            // -1 marks an app with no stack on a listed, non-private display; both state checks
            // are then skipped and the last branch runs.
            int displayId = -1;
            boolean isOpen = false;
            boolean isRunForeground = false;

            StackInfo stackInfo = getStackInfo(packageName, true);
            if (stackInfo != null) {
                displayId = stackInfo.displayId;
            }

            if (displayId != -1) {
                isOpen = DisplayManagerImpl.get().isDisplayOpen(displayId);
                List<StackInfo> stackInfos = SystemUtils.getAllStackInfosOnDisplay(displayId);
                if (stackInfos.size() > 0) {
                    StackInfo topStackInfo = stackInfos.get(0);
                    // Top means index 0 of the display's stacks, compared by package name with
                    // TextUtils.equals.
                    isRunForeground = topStackInfo != null ?
                            TextUtils.equals(packageName,
                                    ComponentName.unflattenFromString(topStackInfo.taskNames[0]).getPackageName()) : false;
                }
            }
            Logs.d(TAG, "FromSearcher, packageName=" + packageName + " isMainScreen=" + isMainScreen +
                    ", displayId=" + displayId + ", isOpen=" + isOpen + ", isRunForeground=" + isRunForeground);
            // Branch order matters: an app that is top of an open display is focused even on
            // display 0, so the next branch only sees display 0 when isDisplayOpen returned false
            // for it.
            if (isRunForeground && isOpen) {
                int screenId = DisplayManagerImpl.get().getScreenId(displayId);
                MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId), ConnectionManagerImpl.get().safeGetScreenTerminal(screenId), null);
            } else if (isRunForeground && displayId == 0) {
                // Only a main mirror display is opened and announced with a create message; the
                // intent is not started, because the app is already in front.
                DisplayManagerImpl.get().openDisplay(
                        DisplayManagerImpl.get().buildMirrorDisplayConfig((TerminalImpl) terminal),
                        terminal,
                        display -> MessageManagerImpl.get().send(ScreenConfigurationChangedMessage
                                .generateOnCreateMsg(display.getScreenId(), display.getPort(), display.getConfig(),
                                        5), terminal, null));
            } else {
                // Packages that fail isSupportSubScreenOld, and every package while in PC mode,
                // are forced onto the main mirror config whatever the caller asked for.
                if (!MiCloudUtils.isSupportSubScreenOld(packageName) || DeviceUtils.isOnPcMode(Mirror.getInstance())) {
                    Logs.d(TAG, "FromSearcher, reset isMainScreen=true, packageName=" + packageName);
                    isMainScreen = true;
                }
                // The casts here and in the branch above require terminal to be a TerminalImpl;
                // any other Terminal fails with ClassCastException.
                DisplayConfig screenConfig = isMainScreen ?
                        DisplayManagerImpl.get().buildMirrorDisplayConfig((TerminalImpl) terminal)
                        : DisplayManagerImpl.get().buildSubMirrorDisplayConfig(
                                (TerminalImpl) terminal, true, false);
                // A separate variable is needed because displayId is reassigned above and so
                // cannot be captured by the lambda; it still holds the display found before the
                // launch, or -1.
                int schedulerDisplayId = displayId;
                // The create message, the start and the callback all run in the open callback with
                // the new display, so the activity is started only once that display exists.
                DisplayManagerImpl.get().openDisplay(screenConfig, terminal, display -> {
                    MessageManagerImpl.get().send(
                            ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                    display.getScreenId(), display.getPort(),
                                    display.getConfig(), 5),
                            terminal, null);
                    // The launch display is the new display's system display id, not its screen
                    // id.
                    ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(
                            display.getDisplayId());
                    Mirror.getInstance().startActivity(intent, options.toBundle());

                    if (callback != null) {
                        // The task id is looked up on the display found before the launch, not on
                        // the new one, and that same pre-launch display id is what the callback
                        // reports.
                        callback.onActivityStarted(SystemUtils.getAppTaskId(schedulerDisplayId,
                                        packageName), schedulerDisplayId);
                    }
                });
            }
        }

        @Override
        public void onTaskStackChanged() {
            checkSupportSwitchTaskToNewScreen();
        }

        @Override
        public void releaseAllStacksInDisplay(Display display, long waitTime) {
            if (display.getDisplayId() != 0) {
                DeviceStatusMessage deviceStatusMessage = new DeviceStatusMessage();
                deviceStatusMessage.type = 4;
                deviceStatusMessage.screenId = display.getScreenId();
                deviceStatusMessage.securityEnter = false;
                MessageManagerImpl.get().sendDeviceStatusMessage(deviceStatusMessage);

                List<StackInfo> allStackInfos = SystemUtils.getAllStackInfosOnDisplay(display.getDisplayId());
                for (StackInfo stackInfo : allStackInfos) {
                    if (stackInfo != null && stackInfo.taskNames[0] != null) {
                        Logs.d(TAG, "remove stack " + stackInfo.stackId);
                        SystemUtils.removeStack(stackInfo.stackId);
                    }
                }
            }
            MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnHideMsg(display.getScreenId()),
                    ConnectionManagerImpl.get().safeGetScreenTerminal(display.getScreenId()),null);
        }
    }

    /**
     * Implementation used when SystemUtils.IS_S is true; it keeps the Api30 flow but reads
     * RootTaskInfo records addressed by taskId, with childTaskNames and childTaskIds in place of
     * taskNames and taskIds.
     */
    public static class TaskStackManagerApi31 extends TaskStackManager {

        private TaskStackManagerApi31() {
        }

        /**
         * Takes the first root task listed for the display as the foreground one, without the
         * visibility test the Api30 version applies.
         */
        private RootTaskInfo getForegroundAppStack(int displayId) {
            List<RootTaskInfo> allStacks = SystemUtils.getAllRootTaskInfosOnDisplay(displayId);
            final int index = 0;
            RootTaskInfo info = allStacks.get(index);
            if (info != null) {
                return info;
            }
            return null;
        }

        /**
         * Same display filters and substring match as the Api30 getStackInfo, applied to the first
         * child task name.
         */
        public static RootTaskInfo getRootTaskInfo(String packageName, boolean excludePrivateDisplay) {
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            List<Integer> privateDisplayList = null;
            if (excludePrivateDisplay) {
                privateDisplayList = DisplayManagerImpl.get().getAllPrivateDisplayId();
            }
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (RootTaskInfo stackInfo : SystemUtils.getAllRootTaskInfos()) {
                if (stackInfo.childTaskNames != null && stackInfo.childTaskNames.length > 0 &&
                        stackInfo.childTaskNames[0].contains(packageName)) {
                    if (allDisplayId.contains(stackInfo.displayId)) {
                        if (privateDisplayList == null || !privateDisplayList.contains(stackInfo.displayId)) {
                            return stackInfo;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Matches taskId against the root's childTaskIds, not against the root's own taskId.
         */
        public static RootTaskInfo getRootTaskInfo(int taskId, boolean excludePrivateDisplay) {
            List<Integer> privateDisplayList = null;
            if (excludePrivateDisplay) {
                privateDisplayList = DisplayManagerImpl.get().getAllPrivateDisplayId();
            }
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (RootTaskInfo stackInfo : SystemUtils.getAllRootTaskInfos()) {
                if (stackInfo.childTaskNames != null && stackInfo.childTaskNames.length > 0) {
                    if (allDisplayId.contains(stackInfo.displayId)) {
                        if (privateDisplayList == null || !privateDisplayList.contains(stackInfo.displayId)) {
                            for (int i=0; i < stackInfo.childTaskIds.length; i++) {
                                if (taskId == stackInfo.childTaskIds[i]) {
                                    return stackInfo;
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Same screen-to-display mapping as the Api30 helper; the root task's id is handed to
         * SystemUtils.moveStackToDisplayCompat.
         */
        private void moveRootTaskToDisplay(int taskId, int screenId) {
            int targetDisplayId = 0;
            if (screenId != 0) {
                Display display = mDisplayMap.get(screenId);
                if (display == null) {
                    Logs.w(TAG, "current display is not exist. screenId=" + screenId);
                    return;
                }
                targetDisplayId = display.getDisplayId();
            }
            SystemUtils.moveStackToDisplayCompat(taskId, targetDisplayId);
            checkSupportSwitchTaskToNewScreen();
        }

        /**
         * Same decision as the Api30 scheduler: focus when the main screen is wanted and the app
         * is already top of an open display, otherwise move the root task to display 0 and recheck
         * the display it came from.
         */
        private void scheduleSubDisplayActivity(RootTaskInfo taskInfo, boolean isMainScreen) {
            int displayId = taskInfo != null ? taskInfo.displayId : -1;
            Logs.d(TAG, "schedule SubDisplay, info=" + taskInfo + ", displayId=" + displayId);

            if (displayId != -1 && displayId != 0) {
                String packageName = ComponentName.unflattenFromString(taskInfo.childTaskNames[0]).getPackageName();
                List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTaskInfosOnDisplay(displayId);
                if (taskInfos.isEmpty()) {
                    return;
                }
                RootTaskInfo topTaskInfo = taskInfos.get(0);
                boolean isRunForeground = topTaskInfo != null && packageName != null && packageName.equals(ComponentName.unflattenFromString(topTaskInfo.childTaskNames[0]).getPackageName());
                boolean isOpen = DisplayManagerImpl.get().isDisplayOpen(displayId);
                Logs.d(TAG, "schedule SubDisplay, isRunForeground=" + isRunForeground + ", isOpen=" + isOpen);
                if (isMainScreen && isRunForeground && isOpen) {
                    int screenId = DisplayManagerImpl.get().getScreenId(displayId);
                    MessageManagerImpl.get().send(
                            ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId),
                            ConnectionManagerImpl.get().safeGetScreenTerminal(
                                    DisplayManagerImpl.get().getScreenId(taskInfo.displayId)),null);
                } else {
                    moveRootTaskToDisplay(taskInfo.taskId, 0);
                    checkAllRootTasksInDisplay(mDisplayMap.get(
                            DisplayManagerImpl.get().getScreenId(taskInfo.displayId)));
                }
            }
        }

        /**
         * Same keep-or-close rule as checkAllStacksInDisplay, counting childTaskIds instead of
         * taskIds.
         */
        public void checkAllRootTasksInDisplay(Display display) {
            Logs.d(TAG, "checkAllRootTasksInDisplay display " + display);
            if (display == null || display.getDisplayId() == 0) {
                return;
            }
            if (!display.isOpen()) {
                return;
            }

            List<RootTaskInfo> taskInfoList = SystemUtils.getAllRootTaskInfosOnDisplay(
                    display.getDisplayId())
                    .stream()
                    .filter(taskInfo -> taskInfo.childTaskIds.length > 1 ||
                            taskInfo.topActivity != null || taskInfo.visible)
                    .collect(Collectors.toList());
            if (taskInfoList.isEmpty()) {
                // The new Throwable records the call stack at the moment of closing and is handed
                // to the log call with the message.
                Logs.d(TAG, "checkAllRootTasksInDisplay-> stack is empty, close display!", new Throwable());
                display.close();
                checkSupportSwitchTaskToNewScreen();
            } else {
                Logs.d(TAG, "checkAllRootTasksInDisplay not empty");
                // The uid comes from the top activity's package of the first kept task, where the
                // Api30 version uses the base task name.
                display.onForegroundUidChanged(SystemUtils.getAppUid(Mirror.getInstance()
                        .getPackageManager(), taskInfoList.get(0).topActivity.getPackageName()));
            }
        }

        @Override
        public void checkSupportSwitchTaskToNewScreen() {
            int displayOpeningCount = getDisplayOpeningCount();
            boolean support = false;
            final int FREE_FORM = 5;
            final int PIN_MODE = 100;

            if (displayOpeningCount != 0 && displayOpeningCount < DisplayManagerImpl.MAX_SCREEN_COUNT &&
                    !DeviceUtils.isOnPcMode(Mirror.getInstance())) {
                RootTaskInfo foregroundTaskInfo = getForegroundAppStack(0);
                if (foregroundTaskInfo != null && foregroundTaskInfo.topActivity != null
                        && foregroundTaskInfo.windowingMode != FREE_FORM
                        && foregroundTaskInfo.windowingMode != PIN_MODE
                        && foregroundTaskInfo.windowingMode != 3
                        && foregroundTaskInfo.windowingMode != 4) {
                    if (MiCloudUtils.isSupportSubScreenOld(
                            foregroundTaskInfo.topActivity.getPackageName())) {
                        support = true;
                    }
                }
            }
            if (mSupportSwitchTaskToNewScreen != support) {
                mSupportSwitchTaskToNewScreen = support;
                MessageManagerImpl.get().send(ScreenConfigurationChangedMessage
                        .generateSupportSwitchTaskToNewScreen(support),
                    ConnectionManagerImpl.get().safeGetScreenTerminal(0),
                        null);
            }
        }

        @Override
        public void checkTasksInSubDisplay(int screenId) {
            Logs.d(TAG, "checkTasksInSubDisplay " + mDisplayMap.size());
            for (Display display : mDisplayMap.values()) {
                checkAllRootTasksInDisplay(display);
            }
        }

        @Override
        public int getPackageDisplayId(String packageName, int defaultDisplayId) {
            if (TextUtils.isEmpty(packageName)) {
                return defaultDisplayId;
            }
            for (RootTaskInfo taskInfo : SystemUtils.getAllRootTaskInfos()) {
                if (taskInfo.childTaskNames != null && taskInfo.childTaskNames.length > 0 &&
                        taskInfo.childTaskNames[0].contains(packageName)) {
                    return taskInfo.displayId;
                }
            }
            return defaultDisplayId;
        }

        @Override
        public ComponentName getStackOwnerComponent(ComponentName componentName, int displayId) {
            if (componentName == null || TextUtils.isEmpty(componentName.getPackageName())) {
                return null;
            }
            List<RootTaskInfo> allTasks = SystemUtils.getAllRootTaskInfosOnDisplay(displayId);
            for (RootTaskInfo stackInfo : allTasks) {
                if (stackInfo.childTaskNames != null && stackInfo.childTaskNames.length > 0) {
                    ComponentName baseActivityComponent = ComponentName.unflattenFromString(stackInfo.childTaskNames[0]);
                    if ((baseActivityComponent == null || !baseActivityComponent.equals(componentName))
                            && (stackInfo.topActivity == null || !stackInfo.topActivity.equals(componentName))) {
                        continue;
                    }
                    return baseActivityComponent;
                }
            }
            return null;
        }

        @Override
        public boolean isInSplitScreenWindowingMode() {
            return SystemUtils.isInSplitScreenWindowingMode31();
        }

        @Override
        public void moveActivityToDisplay(ComponentName componentName, int fromDisplayId, int toDisplayId) {
            if (componentName == null) {
                return;
            }
            List<RootTaskInfo> allTasks = SystemUtils.getAllRootTaskInfosOnDisplay(fromDisplayId);
            for (RootTaskInfo task : allTasks) {
                if (task.displayId == toDisplayId) {
                    continue;
                }
                if (task.childTaskNames != null && task.childTaskNames.length > 0) {
                    if (task.childTaskNames[0].contains(componentName.flattenToString())
                            || componentName.equals(task.topActivity)) {
                        SystemUtils.moveStackToDisplayCompat(task.taskId, toDisplayId);
                    }
                }
            }
        }

        @Override
        public void moveCurrentTaskToNewDisplay(int screenId) {
            List<RootTaskInfo> allTasks = SystemUtils.getAllRootTaskInfosOnDisplay(0);
            for (RootTaskInfo task : allTasks) {
                final int freeFormMode = 5;
                final int pinMode = 100;
                if (task.windowingMode != freeFormMode && task.windowingMode != pinMode) {
                    Logs.d(TAG, "ScreenActionMessage SWITCH_TASK_TO_NEW_SCREEN success. current task id=" + task.taskId);
                    moveRootTaskToDisplay(task.taskId, screenId);
                    break;
                }
            }
        }

        @Override
        public void notifyMoveTaskToBack(IBinder iBinder, boolean isNonRoot) {
            if (!isSubDisplaysOpening()) {
                return;
            }
            int taskId = SystemUtils.getTaskForActivity(iBinder, false);
            List<Integer> allDisplayId = DisplayManagerImpl.get().getAllDisplayId();
            for (RootTaskInfo stackInfo : SystemUtils.getAllRootTaskInfos()) {
                if (stackInfo.displayId != 0 &&
                        allDisplayId.contains(stackInfo.displayId) && stackInfo.childTaskIds != null) {
                    for (int i=0; i<stackInfo.childTaskIds.length; i++) {
                        if (taskId == stackInfo.childTaskIds[i] && stackInfo.childTaskIds.length == 1) {
                            SystemUtils.removeTask(stackInfo.taskId);
                            checkAllRootTasksInDisplay(mDisplayMap.get(
                                    DisplayManagerImpl.get().getScreenId(stackInfo.displayId)));
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void notifyStartActivityFromRecent(int persistentId, Bundle options, boolean startMainScreen) {
            if (!isSubDisplaysOpening()) {
                return;
            }

            RootTaskInfo taskInfo = getRootTaskInfo(persistentId, true);
            scheduleSubDisplayActivity(taskInfo, startMainScreen);
        }

        @Override
        public void notifyStartActivityFromLauncher(Intent intent, boolean startMainScreen) {
        }

        @Override
        public void notifyStartActivityFromSearcher(String packageName, String appLabel, boolean isMainScreen,
                                             Terminal terminal, IStartActivityCallback callback) {
            Intent intent = Mirror.getInstance().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                MessageManagerImpl.get().sendRunAppFailMessage(terminal, packageName);
                return;
            }
            if (!TextUtils.isEmpty(appLabel)) {
                intent.setComponent(ThirdAppManager.getInstance().getComponentNameByLabel(packageName, appLabel));
            } else {
                Logs.e(TAG, "appLabel is empty:" + appLabel);
            }
            int displayId = -1;
            boolean isOpen = false;
            boolean isRunForeground = false;

            RootTaskInfo taskInfo = getRootTaskInfo(packageName, true);
            if (taskInfo != null) {
                displayId = taskInfo.displayId;
            }

            if (displayId != -1) {
                isOpen = DisplayManagerImpl.get().isDisplayOpen(displayId);
                List<RootTaskInfo> taskInfos = SystemUtils.getAllRootTaskInfosOnDisplay(displayId);
                if (taskInfos.size() > 0) {
                    RootTaskInfo topTaskInfo = taskInfos.get(0);
                    isRunForeground = topTaskInfo != null ?
                            TextUtils.equals(packageName,
                                    ComponentName.unflattenFromString(topTaskInfo.childTaskNames[0]).getPackageName()) : false;
                }
            }
            Logs.d(TAG, "FromSearcher, packageName=" + packageName + " isMainScreen=" + isMainScreen +
                    ", displayId=" + displayId + ", isOpen=" + isOpen + ", isRunForeground=" + isRunForeground);
            if (isRunForeground && isOpen) {
                int screenId = DisplayManagerImpl.get().getScreenId(displayId);
                MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnFocusMsg(screenId),
                        ConnectionManagerImpl.get().safeGetScreenTerminal(screenId), null);
            } else if (isRunForeground && displayId == 0) {
                DisplayManagerImpl.get().openDisplay(
                        DisplayManagerImpl.get().buildMirrorDisplayConfig((TerminalImpl) terminal),
                        terminal,
                        display -> MessageManagerImpl.get().send(ScreenConfigurationChangedMessage
                                .generateOnCreateMsg(display.getScreenId(), display.getPort(), display.getConfig(),
                                        5), terminal, null));
            } else {
                if (!MiCloudUtils.isSupportSubScreenOld(packageName) || DeviceUtils.isOnPcMode(Mirror.getInstance())) {
                    Logs.d(TAG, "FromSearcher, reset isMainScreen=true, packageName=" + packageName);
                    isMainScreen = true;
                }
                DisplayConfig screenConfig = isMainScreen ?
                        DisplayManagerImpl.get().buildMirrorDisplayConfig((TerminalImpl) terminal)
                        : DisplayManagerImpl.get().buildSubMirrorDisplayConfig(
                                (TerminalImpl) terminal, true, false);
                int schedulerDisplayId = displayId;
                DisplayManagerImpl.get().openDisplay(screenConfig, terminal, display -> {
                    MessageManagerImpl.get().send(
                            ScreenConfigurationChangedMessage.generateOnCreateMsg(
                                    display.getScreenId(), display.getPort(),
                                    display.getConfig(), 5),
                            terminal, null);
                    ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(
                            display.getDisplayId());
                    Mirror.getInstance().startActivity(intent, options.toBundle());

                    if (callback != null) {
                        callback.onActivityStarted(SystemUtils.getAppTaskId(schedulerDisplayId,
                                        packageName), schedulerDisplayId);
                    }
                });
            }
        }

        @Override
        public void onTaskStackChanged() {
            checkSupportSwitchTaskToNewScreen();
        }

        @Override
        public void releaseAllStacksInDisplay(Display display, long waitTime) {
            if (display.getDisplayId() != 0) {
                DeviceStatusMessage deviceStatusMessage = new DeviceStatusMessage();
                deviceStatusMessage.type = 4;
                deviceStatusMessage.screenId = display.getScreenId();
                deviceStatusMessage.securityEnter = false;
                MessageManagerImpl.get().sendDeviceStatusMessage(deviceStatusMessage);

                List<RootTaskInfo> allTaskInfos = SystemUtils.getAllRootTaskInfosOnDisplay(display.getDisplayId());
                for (RootTaskInfo taskInfo : allTaskInfos) {
                    if (taskInfo != null && taskInfo.childTaskNames[0] != null) {
                        Logs.d(TAG, "remove task " + taskInfo.taskId);
                        DisplayManagerImpl.get().setRemovedTaskIdWithDisplayId(taskInfo.taskId, taskInfo.displayId);
                        SystemUtils.removeTask(taskInfo.taskId);
                    }
                }
            }
            MessageManagerImpl.get().send(ScreenConfigurationChangedMessage.generateOnHideMsg(display.getScreenId()),
                    ConnectionManagerImpl.get().safeGetScreenTerminal(display.getScreenId()),null);
        }

    }
}
