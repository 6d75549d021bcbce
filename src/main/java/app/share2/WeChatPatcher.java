/*
 * Works around display problems of one hard-coded package and two of its activities as its tasks
 * move between the mirrored display and the default display. Several methods switch its tasks to
 * multi-window with full-display bounds or back to fullscreen through TaskWindowingModeHelper, or
 * set ActivityOptions the same way. markDisplayChange and resetWeChatIncorrectPage share the
 * static pending and marked fields: the first records a transition to state 0, the second later
 * sends one back key if a listed activity is on top.
 */
package app.share2;

import static android.view.Display.DEFAULT_DISPLAY;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;

import control.input.KeyTapper;

import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;

import mirror.display.DisplayConfig;
import mirror.display.MirrorDisplay;
import mirror.display.RootTaskInfo;

public abstract class WeChatPatcher {
    private static final String TAG = "WeChatPatcher";
    private static final int WINDOWING_MODE_MULTI_WINDOW = 6;

    /**
     * Activity class names matched by isPatchedActivity, compared exactly and case-sensitively.
     */
    public static final ArrayList<String> patchedActivities = new ArrayList<>();

    static {
        patchedActivities.add("com.tencent.mm.ui.mvvm.MvvmContactListUI");
        patchedActivities.add("com.tencent.mm.ui.tools.ShareImgUI");
    }

    /**
     * Set by markDisplayChange and consumed by resetWeChatIncorrectPage; markedDisplayId holds the
     * task id given to markDisplayChange.
     */
    public static boolean pendingDisplayChange = false;
    public static int markedDisplayId = -1;
    public static int markedDisplayState = 0;

    /**
     * No-op for other packages; for the target package the task switches to multi-window with
     * whole-display bounds and the result is logged.
     */
    public static void applyDoubleTitlebarFix(String pPackageName, int pTaskId, int pDisplayId) {
        MirrorLogger.info3(TAG, "applyDoubleTitlebarFix: " + pPackageName + " " + pTaskId + " " + pDisplayId);
        if (isWeChatPackage(pPackageName)) {
            MirrorLogger.info3(TAG, "applyDoubleTitlebarFix: " + pPackageName + " " + pTaskId + " " + pDisplayId + " result=" + TaskWindowingModeHelper.setTaskToMultiWindow(getAppContext(), pTaskId, pDisplayId));
        }
    }

    /**
     * When the task's top activity is a listed activity of the target package, moves the task to
     * the bottom of the default display where supported and then removes it.
     */
    public static void applyHotfix(RootTaskInfo task) {
        if (isWeChatTargetActivity(task.topActivity)) {
            MirrorLogger.debug3(TAG, "Applying hotfix for WeChat on display: " + task.displayId);
            if (SystemUtils.isMoveRootTaskToDisplaySupported()) {
                SystemUtils.moveRootTaskToDisplayToBottom(task.taskId, DEFAULT_DISPLAY);
            }
            SystemUtils.removeTask(task.taskId);
        }
    }

    /**
     * 设置 activity option 中的 Bounds 和 WindowingMode
     */
    public static void applyLaunchOptionsFix(String pPackageName, ActivityOptions activityOptions, MirrorDisplay display) {
        if (!isWeChatPackage(pPackageName)) {
            return;
        }
        if (activityOptions == null || display == null) {
            MirrorLogger.warn3(TAG, "applyLaunchOptionsFix failed. activityOptions=" + activityOptions + " display=" + display);
            return;
        }
        DisplayConfig displayConfig = display.getConfig();
        if (displayConfig == null) {
            MirrorLogger.warn3(TAG, "applyLaunchOptionsFix failed. displayConfig is null");
            return;
        }
        // Bounds come from the display config's real size; a 1920 by 1080 config gives Rect(0, 0,
        // 1920, 1080).
        activityOptions.setLaunchBounds(new Rect(0, 0, displayConfig.getRealWidth(), displayConfig.getRealHeight()));
        setLaunchWindowingMode(activityOptions, WINDOWING_MODE_MULTI_WINDOW);
    }

    public static Context getAppContext() {
        return Mirror.getApp().getApplicationContext();
    }

    public static boolean isWeChatTargetActivity(final ComponentName pComponentName) {
        if (pComponentName == null) {
            return false;
        }
        return isWeChatPackage(pComponentName.getPackageName())
                && isPatchedActivity(pComponentName.getClassName());
    }

    public static boolean isPatchedActivity(final String pClassName) {
        return patchedActivities.contains(pClassName);
    }

    public static boolean isWeChatComponent(ComponentName componentName) {
        if (componentName == null) {
            return false;
        }
        return isWeChatPackage(componentName.getPackageName());
    }

    public static boolean isWeChatPackage(final String pPackageName) {
        return "com.tencent.mm".equals(pPackageName);
    }

    /**
     * 记录微信任务的 display 状态切换，供 resetWeChatIncorrectPage 使用
     */
    public static void markDisplayChange(final int pDisplayState, final int pTaskId) {
        final ComponentName componentName = SystemUtils.getComponentByTaskId(pTaskId);
        if (componentName == null) {
            return;
        }
        if (!"com.tencent.mm".equalsIgnoreCase(componentName.getPackageName())) {
            return;
        }
        // Tasks whose root is one of the listed activities are left unmarked.
        if (isWeChatTargetActivity(SystemUtils.getRootComponentForTask(pTaskId))) {
            return;
        }
        MirrorLogger.info3(TAG, "markWeChatDisplayChangedIfNeed: " + componentName + " " + pTaskId + " " + pDisplayState);
        // Pending only on a transition from a nonzero state to 0: states 2 then 0 set it, while 0
        // then 0 or 0 then 2 clear it.
        pendingDisplayChange = markedDisplayState != 0 && pDisplayState == 0;
        markedDisplayState = pDisplayState;
        markedDisplayId = pTaskId;
    }

    public static void resetDoubleTitlebarFix(String pPackageName, int pTaskId, int pDisplayId) {
        if (isWeChatPackage(pPackageName)) {
            MirrorLogger.info3(TAG, "resetDoubleTitlebarFix: " + pTaskId + " " + pDisplayId + " result=" + TaskWindowingModeHelper.setTaskToFullscreen(getAppContext(), pTaskId, pDisplayId));
        }
    }

    public static void resetTaskDoubleTitlebarFix(final RootTaskInfo pTaskInfo) {
        if (pTaskInfo == null) {
            return;
        }
        final ComponentName componentName = pTaskInfo.topActivity;
        if (isWeChatComponent(componentName)) {
            final boolean result = TaskWindowingModeHelper.setTaskToFullscreen(getAppContext(), pTaskInfo.taskId, pTaskInfo.displayId);
            MirrorLogger.info3(TAG, "resetDoubleTitlebarFix: " + pTaskInfo + " result=" + result);
        }
    }

    /**
     * 重置错误微信页面
     */
    public static void resetWeChatIncorrectPage() {
        // Acts once per marked change: the flag is cleared as soon as a top activity is found,
        // even when it is not a listed one; when none is found the flag stays for a later call.
        if (!pendingDisplayChange) return;
        final ComponentName topActivity = SystemUtils.getTaskTopActivity(DEFAULT_DISPLAY, markedDisplayId);
        if (topActivity == null) return;
        pendingDisplayChange = false;
        if (isWeChatTargetActivity(topActivity)) {
            MirrorLogger.info3(TAG, "resetWeChatIncorrectPage: " + topActivity);
            // A single back key tap leaves the listed activity that is on top.
            KeyTapper.sendKeyTap(android.view.KeyEvent.KEYCODE_BACK, 0);
        }
    }

    /**
     * Invoked reflectively on any object; a null options object is ignored.
     */
    public static void setLaunchWindowingMode(Object activityOptions, int windowingMode) {
        if (activityOptions == null) return;
        ReflectionUtils.invokeMethodOnObject(activityOptions, "setLaunchWindowingMode", new Class[]{int.class}, windowingMode);
    }
}
