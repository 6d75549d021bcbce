/*
 * Static helpers that reach Android framework and ROM system services, mostly through hidden APIs
 * reached by reflection, many of them resolved once when the class loads. Method and Field handles
 * are looked up in static initializers and left null when absent, so most wrappers catch the
 * failed invoke and fall back to a default such as null, -1, 0, false or an empty list. Task
 * queries run through getAllRootTasks and getAllRootTasksOnDisplay, which convert raw task infos
 * into RootTaskInfo; the package, top-activity and floating-window helpers then read the first
 * list entry or a task's first child task name. Moving a root task to another display can be
 * deferred and retried on the app's main handler. The rest covers screenshots by SDK level,
 * file-descriptor mode translation, audio playback fields and system settings and properties.
 */
package app.mirror.util;

import static android.app.WindowConfiguration.WINDOWING_MODE_FREEFORM;
import static android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
import static android.app.WindowConfiguration.WINDOWING_MODE_PINNED;
import static android.app.WindowConfiguration.WINDOWING_MODE_UNDEFINED;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
import static android.view.Display.DEFAULT_DISPLAY;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.IOccludedChangedListener;
import android.app.ITaskStackListener;
import android.app.PictureInPictureParams;
import android.app.TaskInfo;
import android.app.WindowConfiguration;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.xiaomi.mirror.IMirrorManager;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MirrorManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import miui.process.IForegroundInfoListener;
import miui.securityspace.XSpaceUserHandle;

import miuix.core.util.SystemProperties;

import mirror.display.DisplayManagerImpl;
import mirror.display.RootTaskInfo;

public abstract class SystemUtils {
    /**
     * Both handles come from getDeclaredMethod below, so each is null when ParcelFileDescriptor
     * does not declare that exact signature; fromFd relies on the resulting invoke failure being
     * caught.
     */
    public static final Method CREATE_SOCKET_PAIR = getDeclaredMethod(android.os.ParcelFileDescriptor.class, "createSocketPair", int.class);
    public static final Method FROM_FD_METHOD = getDeclaredMethod(android.os.ParcelFileDescriptor.class, "fromFd", FileDescriptor.class, android.os.Handler.class, android.os.ParcelFileDescriptor.OnCloseListener.class);
    /**
     * Set once by the static block that follows: SDK above 33 is always supported, SDK below 32
     * never, and only the levels in between consult the property, where an unset value reads as
     * the default 0 and fails the check.
     */
    public static boolean powerVersionSupported;

    static {
        // SDK 32 and 33 need the MIUI power version property to be at least 1
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            powerVersionSupported = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                && SystemProperties.getInt("persist.sys.miui.power.version", 0) >= 1) {
            powerVersionSupported = true;
        } else {
            powerVersionSupported = false;
        }
    }

    /**
     * Each handle is null when the running framework lacks that name and parameter list; the
     * wrappers below catch the exception that invoking a null handle raises.
     */
    public static final Method SET_LAUNCH_TASK_ID_METHOD = getDeclaredMethod(android.app.ActivityOptions.class, "setLaunchTaskId", int.class);
    public static final Method REGISTER_TASK_STACK_LISTENER_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "registerTaskStackListener", android.app.ITaskStackListener.class);
    public static final Method UNREGISTER_TASK_STACK_LISTENER_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "unregisterTaskStackListener", android.app.ITaskStackListener.class);
    public static final Method IS_IN_SPLITSCREEN_MODE_METHOD = getDeclaredMethod(android.app.ActivityManager.class, "isInSplitScreenWindowingMode");
    public static final Method START_ACTIVITY_FROM_RECENT_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "startActivityFromRecents", int.class, Bundle.class);
    public static final Method GET_ALL_ROOT_TASK_INFOS_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "getAllRootTaskInfos");
    public static final Method GET_ALL_ROOT_TASK_INFOS_ON_DISPLAY_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "getAllRootTaskInfosOnDisplay", int.class);
    public static final Method MOVE_ROOT_TASK_TO_DISPLAY_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "moveRootTaskToDisplay", int.class, int.class);
    public static final Method MOVE_ROOT_TASK_TO_DISPLAY_TO_BOTTOM_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "moveRootTaskToDisplayToBottom", int.class, int.class);
    public static final Method REMOVE_TASK_METHOD = getDeclaredMethod(android.app.IActivityTaskManager.class, "removeTask", int.class);
    public static final Method MY_USER_ID_METHOD = getDeclaredMethod(UserHandle.class, "myUserId");
    public static final Method GET_USER_ID_METHOD = getDeclaredMethod(UserHandle.class, "getUserId", int.class);
    /**
     * Its presence is the whole support test: isNightModeSupported returns whether it resolved,
     * and setThemeMode returns -1 before trying when it did not.
     */
    public static final Method SET_NIGHTMODE_METHOD = getDeclaredMethod(IActivityTaskManager.class,
            "setMirrorNightModeActivated", int.class, boolean.class);
    public static final Method OBTAIN_DRAG_PERMISSIONS_METHOD =
            getDeclaredMethod(DragAndDropPermissions.class, "obtain", DragEvent.class);
    public static final Method TAKE_TRANSIENT_METHOD =
            getDeclaredMethod(DragAndDropPermissions.class, "takeTransient");

    /**
     * Read and rewritten by setNoMoveAnimation; null when LayoutParams declares no privateFlags,
     * in which case that method only prints the exception.
     */
    public static final Field PRIVATE_FLAGS_FIELD =
            getDeclaredField(WindowManager.LayoutParams.class, "privateFlags");
    /**
     * Declared on TaskInfo, so these fields also read ActivityManager.RunningTaskInfo instances,
     * which extend TaskInfo; isAppTopAndInXSpace reads both, and getDisplayId falls back to the
     * default display when DISPLAY_ID_FIELD is null.
     */
    public static final Field USER_ID_FIELD =
            getDeclaredField(TaskInfo.class, "userId");
    public static final Field DISPLAY_ID_FIELD =
            getDeclaredField(TaskInfo.class, "displayId");
    /**
     * Taken from LayoutParams when it declares the constant, otherwise the literal fallback given
     * here; setNoMoveAnimation ORs whichever value results into privateFlags.
     */
    public static final int NO_MOVE_ANIMATION = getStaticInteger(
            WindowManager.LayoutParams.class, "PRIVATE_FLAG_NO_MOVE_ANIMATION", 0x00000040);
    /**
     * True only when the class loads, exposes a public static int field of that name and the field
     * equals 1; a missing class or field reads as 0 and yields false.
     */
    public static final boolean carPhoneConnectDisplaySupported =
            getStaticInteger("android.view.WindowlessWindowLayout", "CAR_PHONE_CONNECT_DISPLAY_FLAG", 0) == 1;

    public static final boolean sdkAtLeast32 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2;
    /**
     * The input method service's refresh transaction is a ROM feature; it is asked for only on OS
     * version 2 and later, the gate the other ROM-only calls here use.
     */
    public static final boolean SUPPORT_IME_REFRESH = getOsVersionCode() >= 2;
    public static final boolean sSdkAtLeast34 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    public static final boolean sdkAtLeast35 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    public static final boolean sSdkAtLeast36 = Build.VERSION.SDK_INT >= 36;

    public static final Method GET_INTERNAL_DISPLAY_TOKEN_METHOD;
    public static final Constructor DISPLAY_CAPTURE_ARGS_BUILDER_CONSTRUCTOR;
    public static final Method SET_SIZE_METHOD;
    public static final Method BUILD_METHOD;
    public static final Method CAPTURE_DISPLAY_METHOD;
    public static final Method AS_BITMAP_METHOD;
    public static final Method SCREENSHOT_METHOD;
    public static final Method UNAVAILABLE_SCREENSHOT_METHOD = null;

    static {
        Method getInternalDisplayTokenMethod = null;
        Constructor displayCaptureArgsBuilderConstructor = null;
        Method setSizeMethod = null;
        Method buildMethod = null;
        Method captureDisplayMethod = null;
        Method asBitmapMethod = null;
        Method screenshotMethod = null;
        // One try covers every lookup, so the first failure stops the rest and leaves them null;
        // the SDK 31-and-later chain can therefore be only partly resolved, and captureScreenshot
        // then fails on the first null handle inside its own catch.
        try {
            Class<?> surfaceControlClass = Class.forName("android.view.SurfaceControl");
            // Below SDK 31 only the old screenshot(Rect, int, int, int) is looked up; from 31 on
            // only the display-capture builder chain is, so at most one of the two groups is
            // non-null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                screenshotMethod = surfaceControlClass.getMethod("screenshot", Rect.class, int.class, int.class, int.class);
            } else {
                getInternalDisplayTokenMethod = surfaceControlClass.getMethod("getInternalDisplayToken");
                Class<?> displayCaptureArgsBuilderClass =
                        Class.forName("android.view.SurfaceControl$DisplayCaptureArgs$Builder");
                displayCaptureArgsBuilderConstructor = displayCaptureArgsBuilderClass.getConstructor(IBinder.class);
                setSizeMethod = displayCaptureArgsBuilderClass.getMethod("setSize", int.class, int.class);
                buildMethod = displayCaptureArgsBuilderClass.getMethod("build");
                captureDisplayMethod = surfaceControlClass.getMethod("captureDisplay",
                        Class.forName("android.view.SurfaceControl$DisplayCaptureArgs"));
                asBitmapMethod = Class.forName("android.view.SurfaceControl$ScreenshotHardwareBuffer")
                        .getMethod("asBitmap");
            }
        } catch (Throwable ignored) {
        }
        // Assigned after the try because final statics must be set exactly once on every path; the
        // locals let a failed lookup still leave null in each handle.
        GET_INTERNAL_DISPLAY_TOKEN_METHOD = getInternalDisplayTokenMethod;
        DISPLAY_CAPTURE_ARGS_BUILDER_CONSTRUCTOR = displayCaptureArgsBuilderConstructor;
        SET_SIZE_METHOD = setSizeMethod;
        BUILD_METHOD = buildMethod;
        CAPTURE_DISPLAY_METHOD = captureDisplayMethod;
        AS_BITMAP_METHOD = asBitmapMethod;
        SCREENSHOT_METHOD = screenshotMethod;
    }

    /**
     * Looked up with getMethod, which finds public members including inherited ones; a missing
     * method leaves null and the audio wrappers below turn the failed invoke into -1.
     */
    public static final Method getClientPidMethod = getMethod(AudioPlaybackConfiguration.class, "getClientPid");
    public static final Method getClientUidMethod = getMethod(AudioPlaybackConfiguration.class, "getClientUid");
    public static final Method isActiveMethod = getMethod(AudioPlaybackConfiguration.class, "isActive");
    public static final Method getPlayerStateMethod = getMethod(AudioPlaybackConfiguration.class, "getPlayerState");

    /**
     * getOsVersionCode yields -1 when the property is missing or not an integer, so both version
     * checks read false on such builds.
     */
    public static boolean isVersionAtLeast2() {
        return getOsVersionCode() >= 2;
    }

    public static boolean isVersionAtLeast3() {
        return getOsVersionCode() >= 3;
    }

    /**
     * The second argument goes to checkSignatures as a package name and is compared with the fixed
     * package; any result other than SIGNATURE_MATCH, including an unknown package, gives false.
     */
    public static boolean isMirrorSignature(Context context, String signature) {
        int result = context.getPackageManager().checkSignatures("com.xiaomi.mirror", signature);
        return result == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Invokes the hidden ParcelFileDescriptor.fromFd reflectively; an IOException thrown by that
     * method arrives wrapped in InvocationTargetException and is unwrapped so callers see the
     * original, while every other failure, a null handle included, ends in a null return.
     */
    public static ParcelFileDescriptor fromFd(FileDescriptor fd, Handler handler,
                                       android.os.ParcelFileDescriptor.OnCloseListener listener)
            throws IOException {
        try {
            return (ParcelFileDescriptor) FROM_FD_METHOD.invoke(null, fd, handler, listener);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof InvocationTargetException && e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
        }
        return null;
    }

    /**
     * Looks up the window service binder on every call without caching it here, so each wrapper
     * below starts from a new lookup.
     */
    public static IWindowManager getWindowManager() {
        return IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
    }

    public static IActivityTaskManager getActivityTaskManager() {
        return ActivityTaskManager.getService();
    }

    public static String getOsVersionName() {
        return SystemProperties.get("ro.mi.os.version.name");
    }

    /**
     * Example: a property of "2" parses to 2; an empty, absent or non-numeric value makes parseInt
     * throw and the method returns -1, which the version gates in this class treat as below 2.
     */
    public static int getOsVersionCode() {
        String versionCode = SystemProperties.get("ro.mi.os.version.code");
        try {
            return Integer.parseInt(versionCode);
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getOsDebugVersionCode() {
        return SystemProperties.get("ro.mi.os.debug.version.code");
    }

    /**
     * Any exception while fetching the service, including a null app from Mirror.getApp(), is
     * swallowed and reported as disabled.
     */
    public static boolean isTouchExplorationEnabled() {
        boolean enable = false;
        try {
            AccessibilityManager manager =
                    (AccessibilityManager) Mirror.getApp().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager != null && manager.isTouchExplorationEnabled()) {
                enable = true;
            }
        } catch (Exception e) {
        }
        return enable;
    }

    /**
     * Not wrapped in a try, so a failure from ActivityClient propagates to the caller.
     */
    public static int getTaskForActivity(IBinder binder, boolean isRootTask) {
        return ActivityClient.getInstance().getTaskForActivity(binder, isRootTask);
    }

    /**
     * Both listener calls go through reflective handles; a missing method or a remote failure is
     * swallowed silently, so callers get no signal that registration did not happen.
     */
    public static void registerTaskStackListener(ITaskStackListener listener) {
        try {
            REGISTER_TASK_STACK_LISTENER_METHOD.invoke(getActivityTaskManager(), listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * A shared uid maps to several packages; only the first is returned, and null when the uid has
     * none.
     */
    public static String getPackageNameByUid(PackageManager pm, int uid) {
        String[] packages = pm.getPackagesForUid(uid);
        return packages != null && packages.length > 0 ? packages[0] : null;
    }

    public static void unregisterTaskStackListener(ITaskStackListener listener) {
        try {
            UNREGISTER_TASK_STACK_LISTENER_METHOD.invoke(getActivityTaskManager(), listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Entries that RootTaskInfo.fromTaskInfo rejects with null are dropped; any failure, such as a
     * null handle or a null list from the service, is logged and yields an empty list, so callers
     * never receive null.
     */
    public static List<RootTaskInfo> getAllRootTasks() {
        try {
            List list = (List) GET_ALL_ROOT_TASK_INFOS_METHOD.invoke(getActivityTaskManager());
            List<RootTaskInfo> rootTaskInfos = new ArrayList<>();
            for (Object v : list) {
                RootTaskInfo taskInfo = RootTaskInfo.fromTaskInfo(v);
                if (taskInfo != null) {
                    rootTaskInfos.add(taskInfo);
                }
            }
            return rootTaskInfos;
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getAllRootTaskInfos error", e);
            return new ArrayList<>();
        }
    }

    /**
     * Same conversion as getAllRootTasks but limited to one display and skipping null raw entries
     * before conversion; the list keeps the service's order, and the top-activity helpers below
     * read index 0 as the top task.
     */
    public static List<RootTaskInfo> getAllRootTasksOnDisplay(int displayId) {
        try {
            List list = (List) GET_ALL_ROOT_TASK_INFOS_ON_DISPLAY_METHOD.invoke(getActivityTaskManager(), displayId);
            List<RootTaskInfo> rootTaskInfos = new ArrayList<>();
            for (Object v : list) {
                if (v == null) {
                    continue;
                }
                RootTaskInfo taskInfo = RootTaskInfo.fromTaskInfo(v);
                if (taskInfo != null) {
                    rootTaskInfos.add(taskInfo);
                }
            }
            return rootTaskInfos;
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getAllRootTaskInfosOnDisplay error, displayId=" + displayId, e);
            return new ArrayList<>();
        }
    }

    /**
     * Falls back to user 0 when the hidden myUserId cannot be invoked.
     */
    public static int getCurrentUserId() {
        int userId = 0;
        try {
            userId = (int) MY_USER_ID_METHOD.invoke(null);
        } catch (Exception e) {
        }
        return userId;
    }

    /**
     * UserHandle.getUserId divides the uid by the per-user range, so uid 1010123 gives user 10;
     * uids of 0 or below short-circuit to 0, as does any reflective failure.
     */
    public static int getUserIdFromUid(int uid) {
        if (uid <= 0) return 0;
        try {
            return (int) GET_USER_ID_METHOD.invoke(null, uid);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 when the package manager reports no such package.
     */
    public static int getPackageUid(PackageManager pm, String packageName) {
        int uid = -1;
        try {
            uid = pm.getPackageUid(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            //ignored exception
        }
        return uid;
    }

    /**
     * Returns the first root task on the display whose first child task name belongs to the
     * package, or -1; tasks of any user with that package match, unlike getAppTaskIdsOfUser.
     */
    public static int getAppTaskId(int displayId, String packageName) {
        List list = getAllRootTasksOnDisplay(displayId);
        for (int i = 0; i < list.size(); i++) {
            RootTaskInfo taskInfo = (RootTaskInfo) list.get(i);
            if (isTaskOfPackage(taskInfo, packageName)) {
                return taskInfo.taskId;
            }
        }
        MirrorLogger.warn3("SystemUtils", "getAppTaskId fail!");
        return -1;
    }

    /**
     * Collects every matching root task id in list order; no match gives an empty array, never
     * null.
     */
    public static int[] getTaskIds(int displayId, String packageName) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        ArrayList<Integer> taskIds = new ArrayList<>();
        for (RootTaskInfo taskInfo : taskInfos) {
            if (SystemUtils.isTaskOfPackage(taskInfo, packageName)) {
                taskIds.add(taskInfo.taskId);
            }
        }
        return taskIds.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Adds the user filter on top of the package match; a root task must satisfy both to be
     * included, and the result is empty rather than null when none does.
     */
    public static int[] getAppTaskIdsOfUser(int displayId, int userId, String packageName) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        ArrayList<Integer> taskIds = new ArrayList<>();
        for (RootTaskInfo taskInfo : taskInfos) {
            if (SystemUtils.isTaskOfPackage(taskInfo, packageName) && SystemUtils.isTaskOfUser(taskInfo, userId)) {
                taskIds.add(taskInfo.taskId);
            }
        }
        return taskIds.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Moves a root task to a display, with checks for non-default displays: the task must exist
     * with a top activity and not be in split or freeform mode, otherwise nothing moves. When
     * getTransitionReadyState is not true the move happens at once; when it is, the call
     * reschedules itself with a growing delay until the move runs, the retry cap is hit or the
     * display goes away.
     */
    public static void moveRootTaskToDisplayChecked(int taskId, int displayId, int retry) {
        // The default display skips every check and moves at once.
        if (displayId == DEFAULT_DISPLAY) {
            SystemUtils.moveRootTaskToDisplay(taskId, displayId);
            return;
        }
        // Searched across all displays, so the task is found wherever it currently is; the lookup
        // repeats on every retry, which lets a task that has since vanished or entered split mode
        // stop the chain.
        RootTaskInfo taskInfo = ((List<RootTaskInfo>) getAllRootTasks()).stream()
                .filter(rootTaskInfo -> rootTaskInfo != null && rootTaskInfo.taskId == taskId)
                .findFirst().orElse(null);
        if (taskInfo == null || taskInfo.topActivity == null) {
            MirrorLogger.warn3("SystemUtils", "moveRootTaskToDisplayChecked invalid task, return");
            return;
        }
        if (isSplitOrFreeform(taskInfo)) {
            MirrorLogger.warn3("SystemUtils", "moveRootTaskToDisplayChecked split screen or freeform, return");
            return;
        }
        // isTransitionReady also reports false when the window-manager method is missing, so on
        // such builds this path always moves immediately.
        if (!isTransitionReady()) {
            SystemUtils.moveRootTaskToDisplay(taskId, displayId);
            return;
        }

        // Each retry r waits 50 * (r + 1) ms, so delays run 50, 100, ..., 700 ms over retries 0 to
        // 13, about 5.25 s in total, and the call with retry 14 gives up without moving.
        if (retry >= 14) {
            MirrorLogger.warn3("SystemUtils",  "moveRootTaskToDisplayChecked return");
            return;
        }
        MirrorLogger.warn3("SystemUtils",  "moveRootTaskToDisplayChecked retry later");
        // The display can be released while waiting, so its validity is rechecked before
        // recursing; a closed display ends the chain.
        Mirror.getApp().getMainHandler().postDelayed(() -> {
            if (!DisplayManagerImpl.getInstance().isDisplayValid(displayId)) {
                MirrorLogger.info3("SystemUtils", "moveRootTaskToDisplayChecked display closed, return");
                return;
            }
            moveRootTaskToDisplayChecked(taskId, displayId, retry + 1);
        }, 50 * (retry + 1));
    }

    /**
     * checkWait selects the checked, possibly deferred path starting at retry 0; otherwise the
     * move is attempted at once with errors ignored.
     */
    public static void moveRootTaskToDisplayCompat(int taskId, int displayId, boolean checkWait) {
        MirrorLogger.debug3("SystemUtils", "moveRootTaskToDisplayCompat: " + taskId + " " + displayId + " " + checkWait);
        if (checkWait) {
            moveRootTaskToDisplayChecked(taskId, displayId, 0);
        } else {
            moveRootTaskToDisplay(taskId, displayId);
        }
    }

    /**
     * getRunningTasks(1) yields at most the single most recent task visible to the caller, and the
     * component counts as running on top when it is either that task's top or its base activity.
     */
    public static boolean isComponentRunningTop(Context context, ComponentName component) {
        List<ActivityManager.RunningTaskInfo> taskInfoList =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfoList) {
            if (component.equals(runningTaskInfo.topActivity) ||
                    component.equals(runningTaskInfo.baseActivity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports false both when the hidden method is missing and when invoking it fails.
     */
    public static boolean isInSplitScreenMode() {
        try {
            if (IS_IN_SPLITSCREEN_MODE_METHOD != null) {
                return (boolean) IS_IN_SPLITSCREEN_MODE_METHOD.invoke(null);
            }
        } catch (Exception e) {
            // ignored exception
        }
        return false;
    }

    /**
     * Return codes: 0 when the framework call returns true, -2 when it returns false, -1 when the
     * method is missing or the call throws.
     */
    public static int setThemeMode(int displayId, boolean darkMode) {
        if (SET_NIGHTMODE_METHOD == null) {
            MirrorLogger.info3("SystemUtils", "setTheme not support");
            return -1;
        }
        try {
            boolean result = (boolean) SET_NIGHTMODE_METHOD.invoke(
                    SystemUtils.getActivityTaskManager(), displayId, darkMode);
            MirrorLogger.info3("SystemUtils", "setTheme " + displayId + ", dark: " + darkMode +
                    ", success: " + result);
            if (result) {
                return 0;
            }
            return -2;
        } catch (Exception e) {
            MirrorLogger.info2("SystemUtils", "setTheme ", e);
            return -1;
        }
    }

    /**
     * Only these four constants count; sensor, unspecified and other non-fixed orientation values
     * are neither portrait nor landscape here.
     */
    public static boolean isPortraitOrientation(int orientation) {
        return orientation == SCREEN_ORIENTATION_PORTRAIT
                || orientation == SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    /**
     * The four landscape variants; isSupportLandscape relies on this, so an activity declaring a
     * sensor or unspecified orientation is reported as not supporting landscape.
     */
    public static boolean isLandscapeOrientation(int orientation) {
        return orientation == SCREEN_ORIENTATION_LANDSCAPE
                || orientation == SCREEN_ORIENTATION_USER_LANDSCAPE
                || orientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * Falls back to DEFAULT_DISPLAY when the field handle is null or the read fails.
     */
    public static int getDisplayId(TaskInfo task) {
        try {
            return DISPLAY_ID_FIELD == null ? DEFAULT_DISPLAY : (int) DISPLAY_ID_FIELD.get(task);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            return DEFAULT_DISPLAY;
        }
    }

    /**
     * A root task without child task names never matches a user, even when its userId equals the
     * one asked for.
     */
    public static boolean isTaskOfUser(RootTaskInfo info, int userId) {
        return info != null && info.childTaskNames != null && info.childTaskNames.length != 0 && info.userId == userId;
    }

    /**
     * Only the first child task name is consulted; it is a flattened component such as
     * "com.example/.Main" and is matched by its package prefix.
     */
    public static boolean isTaskOfPackage(RootTaskInfo info, String packageName) {
        if (info != null && info.childTaskNames != null && info.childTaskNames.length != 0) {
            return isComponentOfPackage(info.childTaskNames[0], packageName);
        }
        return false;
    }

    /**
     * Example: "com.example/.Main" has its '/' at index 11, so the prefix "com.example" is
     * compared with packageName; a string without '/' returns false, and TextUtils.equals treats a
     * null packageName as unequal to any prefix.
     */
    public static boolean isComponentOfPackage(String componentName, String packageName) {
        int index = componentName.indexOf('/');
        if (index < 0) {
            return false;
        }
        return TextUtils.equals(componentName.substring(0, index), packageName);
    }

    /**
     * NoSuchMethodError is caught alongside Exception because the IWindowManager methods are
     * linked directly and may be absent on the running framework; failures are only logged.
     */
    public static void unregisterRotationWatcher(IRotationWatcher watcher) {
        try {
            getWindowManager().removeRotationWatcher(watcher);
        } catch (Exception | NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "unregisterRotationWatcher, ", e);
        }
    }

    public static void registerRotationWatcher(IRotationWatcher watcher, int displayId) {
        try {
            getWindowManager().watchRotation(watcher, displayId);
        } catch (Exception | NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "registerRotationWatcher, ", e);
        }
    }

    /**
     * Invoked by name through ReflectionUtils with both booleans passed as given; errors are
     * logged and swallowed.
     */
    public static void updateRotation(boolean alwaysSendConfiguration, boolean forceRelayout) {
        try {
            ReflectionUtils.invokeMethodOnObject(getWindowManager(), "updateRotation", new Class[]{boolean.class, boolean.class}, alwaysSendConfiguration, forceRelayout);
        } catch (Exception | NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "updateRotation, ", e);
        }
    }

    /**
     * Checks only the default display's top task against a fixed package name; no top task gives
     * false.
     */
    public static boolean isCameraTopActivity() {
        ComponentName top = SystemUtils.getTopActivity(DEFAULT_DISPLAY);
        return top != null ? TextUtils.equals(top.getPackageName(), "com.android.camera") : false;
    }

    /** The package of the top activity on the display, or null. */
    public static String getTopPackage(int displayId) {
        ComponentName top = getTopActivity(displayId);
        return top == null ? null : top.getPackageName();
    }

    /**
     * Element 0 of the display's root tasks is taken as the top; an empty list returns null
     * quietly, while a null first entry is logged.
     */
    public static ComponentName getTopActivity(int displayId) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        if (taskInfos.isEmpty()) return null;
        RootTaskInfo info = taskInfos.get(0);
        if (info != null) {
            return info.topActivity;
        }
        MirrorLogger.warn3("SystemUtils", "getTopActivity fail!");
        return null;
    }

    /**
     * Only when the top root task is pinned or freeform does it return its picture-in-picture
     * params; any other mode yields null.
     */
    public static PictureInPictureParams getTopPictureInPictureParams(int displayId) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        if (taskInfos.isEmpty()) return null;
        RootTaskInfo info = taskInfos.get(0);
        if (isFloatingWindowingMode(info.windowingMode)) {
            return info.pictureInPictureParams;
        }
        return null;
    }

    /**
     * Walks from the top and returns the first root task that is neither pinned nor freeform, so
     * freeform windows are skipped as well as picture-in-picture.
     */
    public static ComponentName getTopNonPipActivity(int displayId) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        for (RootTaskInfo info : taskInfos) {
            if (!isFloatingWindowingMode(info.windowingMode)) {
                return info.topActivity;
            }
        }
        MirrorLogger.warn3("SystemUtils", "getTopActivity fail!");
        return null;
    }

    /**
     * Pinned and freeform both count as floating; every other mode, including undefined, does not.
     */
    public static boolean isFloatingWindowingMode(int windowingMode) {
        return windowingMode == WINDOWING_MODE_PINNED || windowingMode == WINDOWING_MODE_FREEFORM;
    }

    /**
     * Matches the id against each root task and then its child task ids, returning the root's top
     * activity in either case, so a child id resolves to the activity on top of its whole root.
     */
    public static ComponentName getComponentByTaskId(int taskId) {
        List<RootTaskInfo> taskInfos = getAllRootTasks();
        for (RootTaskInfo info : taskInfos) {
            if (taskId == info.taskId) {
                return info.topActivity;
            }
            if (info.childTaskIds != null) {
                for (int childTaskId : info.childTaskIds) {
                    if (taskId == childTaskId) {
                        return info.topActivity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike getComponentByTaskId, only root task ids on the given display match; a child task id
     * logs and returns null.
     */
    public static ComponentName getTaskTopActivity(int displayId, int taskId) {
        List<RootTaskInfo> tasks = getAllRootTasksOnDisplay(displayId);
        for (int i = 0; i < tasks.size(); i++) {
            RootTaskInfo info = tasks.get(i);
            if (info != null && info.taskId == taskId) {
                return info.topActivity;
            }
        }
        MirrorLogger.warn3("SystemUtils", "getTaskTopActivity fail!");
        return null;
    }

    /**
     * Same root-or-child search as getComponentByTaskId but returns the root task's base activity.
     */
    public static ComponentName getRootComponentForTask(int taskId) {
        List<RootTaskInfo> taskInfos = getAllRootTasks();
        for (RootTaskInfo info : taskInfos) {
            if (taskId == info.taskId) {
                return info.baseActivity;
            }
            if (info.childTaskIds != null) {
                for (int childTaskId : info.childTaskIds) {
                    if (taskId == childTaskId) {
                        return info.baseActivity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * False for an empty display or a null top entry.
     */
    public static boolean isTopTaskFloating(int displayId) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        if (taskInfos.isEmpty()) return false;
        RootTaskInfo info = taskInfos.get(0);
        return info != null && SystemUtils.isFloatingWindowingMode(info.windowingMode);
    }

    /**
     * The list and transaction value are forwarded unchanged to the window manager; only
     * NoSuchMethodError is caught here.
     */
    public static void enableCarMirrorRelaunchBlackList(boolean enable, List blackList, int transaction) {
        try {
            ReflectionUtils.invokeMethodOnObject(getWindowManager(), "enableCarMirrorRelaunchBlackList", new Class[]{boolean.class, List.class, int.class}, enable, blackList, transaction);
        } catch (NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "enableCarMirrorRelaunchBlackList, ", e);
        }
    }

    /**
     * Returns null when the window manager call throws or the method is absent; the caught error
     * is logged.
     */
    public static Bitmap snapshotTaskForRecents(int taskId) {
        Bitmap thumbnail = null;
        try {
            thumbnail = SystemUtils.getWindowManager().snapshotTaskForRecents(taskId);
        } catch (Exception | NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "updateRotation, ", e);
        }
        return thumbnail;
    }

    /**
     * Fetches the task snapshot with the boolean argument false and reads its orientation by name;
     * any failure prints the trace and returns 1.
     */
    public static int getTaskSnapshotOrientation(int taskId) {
        try {
            IActivityTaskManager manager = getActivityTaskManager();
            Object snapshot = ReflectionUtils.invokeMethodOnObject(manager, "getTaskSnapshot",
                    new Class[]{int.class, boolean.class}, taskId, Boolean.FALSE);
            return (int) ReflectionUtils.invokeTypedMethod(snapshot, int.class, "getOrientation", null);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * False when the manager service is unavailable or the method is missing on its interface.
     */
    public static boolean isModelSupported(Context context) {
        IMirrorManager mirrorManager = (IMirrorManager) MirrorManager.get(context);
        if (mirrorManager == null) {
            MirrorLogger.error3("SystemUtils", "isModelSupport, mirrorManager is null ");
            return false;
        }
        boolean supported = false;
        try {
            supported = mirrorManager.isModelSupport();
        } catch (NoSuchMethodError noSuchMethod) {
            noSuchMethod.printStackTrace();
        }
        return supported;
    }

    /**
     * Passes the Activity as a Context to getWindowingMode, so an unreadable configuration counts
     * as not freeform.
     */
    public static boolean isFreeformWindow(Activity activity) {
        return getWindowingMode(activity) == WINDOWING_MODE_FREEFORM;
    }

    /**
     * Looks at the two most recent running tasks and returns true for the first whose base
     * activity belongs to the package and that either runs as user 999 or, for an app
     * XSpaceUserHandle reports in its space, sits on a display other than 0.
     */
    public static boolean isAppTopAndInXSpace(String packageName) {
        ActivityManager activityManager = Mirror.getApp().getActivityManager();
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(2);
        if (runningTasks == null || runningTasks.isEmpty()) {
            MirrorLogger.error3("SystemUtils", "appIsTopAndXSpace: runningTasks is empty ");
            return false;
        }

        boolean xSpaceApp = XSpaceUserHandle.isAppInXSpace(Mirror.getApp(), packageName);
        try {
            for (int i = 0; i < runningTasks.size(); i++) {
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(i);
                // Both fields are read reflectively; a null handle or failed read throws, is
                // logged, and the method falls through to false.
                int userId = (int) USER_ID_FIELD.get(runningTaskInfo);
                int displayId = (int) DISPLAY_ID_FIELD.get(runningTaskInfo);
                if ((userId == 999 || (displayId != 0 && xSpaceApp))
                        && TextUtils.equals(packageName,
                        runningTaskInfo.baseActivity.getPackageName())) {
                    MirrorLogger.debug3("SystemUtils",
                            "appIsTopAndXSpace: package " + packageName + ", result true");
                    return true;
                }
            }
        } catch (Exception e) {
            MirrorLogger.error3("SystemUtils", e.getMessage());
        }
        MirrorLogger.error3("SystemUtils",
                "appIsTopAndXSpace: package " + packageName + ", result false");
        return false;
    }

    /**
     * Searches root tasks on every display; a matching one must also be visible.
     */
    public static boolean hasVisibleAppTask(String packageName) {
        List<RootTaskInfo> list = getAllRootTasks();
        for (RootTaskInfo taskInfo : list) {
            if (isTaskOfPackage(taskInfo, packageName) && taskInfo.visible
                    && taskInfo.childTaskNames != null && taskInfo.childTaskNames.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only child task ids are searched, so a root task id itself does not match; the first root
     * containing the id decides, returning true only when it is pinned or freeform and visible.
     */
    public static boolean isTaskOverlayOnDisplay(int taskId, int displayId) {
        List<RootTaskInfo> taskInfos = getAllRootTasksOnDisplay(displayId);
        for (int i = 0; i < taskInfos.size(); i++) {
            RootTaskInfo taskInfo = taskInfos.get(i);
            if (taskInfo == null || taskInfo.childTaskIds == null) continue;
            for (int id : taskInfo.childTaskIds) {
                if (id == taskId) {
                    int windowingMode = taskInfo.windowingMode;
                    return (windowingMode == WINDOWING_MODE_PINNED ||
                            windowingMode == WINDOWING_MODE_FREEFORM)
                            && taskInfo.visible;
                }
            }
        }
        MirrorLogger.warn3("SystemUtils", "isTaskOverlay fail!");
        return false;
    }

    /**
     * Split is taken from the parentIsSoScRoot flag; info must not be null.
     */
    public static boolean isSplitOrFreeform(RootTaskInfo info) {
        return info.parentIsSoScRoot || info.windowingMode == WINDOWING_MODE_FREEFORM;
    }

    /**
     * Reads the hidden windowConfiguration field of the context's Configuration; a null resources
     * object, null configuration or failed reflection returns WINDOWING_MODE_UNDEFINED.
     */
    public static int getWindowingMode(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            MirrorLogger.debug3("SystemUtils", "getWindowMode: resources is null");
            return WINDOWING_MODE_UNDEFINED;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            MirrorLogger.debug3("SystemUtils", "getWindowMode: configuration is null");
            return WINDOWING_MODE_UNDEFINED;
        }

        int windowingMode = WINDOWING_MODE_UNDEFINED;
        try {
            WindowConfiguration windowConfiguration =
                    (WindowConfiguration) Configuration.class.getDeclaredField("windowConfiguration").get(configuration);
            if (windowConfiguration != null) {
                windowingMode = windowConfiguration.getWindowingMode();
            }
            MirrorLogger.debug3("SystemUtils",
                    "getWindowMode: isFullScreenWindowMode: windowConfiguration = " + windowConfiguration);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            MirrorLogger.debug3("SystemUtils", "getWindowMode: to get windowingMode failed,e=" + e);
        }
        return windowingMode;
    }

    /**
     * Failures, including a null handle, are swallowed, so the caller cannot tell whether the task
     * moved.
     */
    public static void moveRootTaskToDisplay(int taskId, int displayId) {
        try {
            MOVE_ROOT_TASK_TO_DISPLAY_METHOD.invoke(getActivityTaskManager(), taskId, displayId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports whether the hidden moveRootTaskToDisplayToBottom method resolved at class load.
     */
    public static boolean isMoveRootTaskToDisplaySupported() {
        return MOVE_ROOT_TASK_TO_DISPLAY_TO_BOTTOM_METHOD != null;
    }

    public static void moveRootTaskToDisplayToBottom(int taskId, int displayId) {
        try {
            MOVE_ROOT_TASK_TO_DISPLAY_TO_BOTTOM_METHOD.invoke(getActivityTaskManager(), taskId, displayId);
        } catch (Exception ignored) {
        }
    }

    public static boolean isDesktopModeProperty() {
        return SystemProperties.getBoolean("ro.config.miui_desktop_mode_enabled", false);
    }

    /**
     * Both the read-only property and the system setting must agree; a missing setting counts as
     * disabled, and any non-zero value as enabled.
     */
    public static boolean isDesktopModeEnabled() {
        if (!isDesktopModeProperty()) {
            return false;
        }
        int uiMode = 0;
        try {
            uiMode = Settings.System.getInt(Mirror.getApp().getContentResolver(),
                    "miui_dkt_mode");
        } catch (Settings.SettingNotFoundException e) {
            MirrorLogger.debug3("SystemUtils", "Failed to read MIUI_DESKTOP_MODE settings " + e);
            return false;
        }
        return uiMode != 0;
    }

    public static boolean isNightModeSupported() {
        return SET_NIGHTMODE_METHOD != null;
    }

    /**
     * Boolean.TRUE.equals turns a null or non-Boolean result into false, as does a missing method.
     */
    public static boolean isTransitionReady() {
        try {
            return Boolean.TRUE.equals(ReflectionUtils.invokeMethodOnObject(getWindowManager(), "getTransitionReadyState", null));
        } catch (NoSuchMethodError e) {
            MirrorLogger.error2("SystemUtils", "getTransitionReadyState, ", e);
        }
        return false;
    }

    /**
     * Errors are ignored; the caller gets no signal whether the task was removed.
     */
    public static void removeTask(int taskId) {
        try {
            REMOVE_TASK_METHOD.invoke(getActivityTaskManager(), taskId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the manifest orientation; a null component, missing activity or any other error gives
     * false, and only the four fixed landscape values give true.
     */
    public static boolean isSupportLandscape(Context context, ComponentName componentName) {
        if (componentName == null) {
            MirrorLogger.info3("SystemUtils",
                    "incoming activity is null, not support landscape by default");
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo ai = packageManager.getActivityInfo(componentName,
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                MirrorLogger.debug3("SystemUtils", "isSupportLandscape-> screenOrientation:"
                        + ai.screenOrientation + ", configChanges:"
                        + ai.configChanges + " " + componentName);
                return isLandscapeOrientation(ai.screenOrientation);
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
            MirrorLogger.error3("SystemUtils",
                    "Error occurred while determine top activity is support "
                            + "Landscape mode"+ th.toString());
            return false;
        }
        return false;
    }

    /**
     * True only for an unspecified orientation combined with all three of keyboardHidden,
     * orientation and screenLayout in configChanges; missing any one bit returns false.
     */
    public static boolean handlesOrientationChanges(ActivityInfo activityInfo) {
        return activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
                (activityInfo.configChanges & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0 &&
                (activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0 &&
                (activityInfo.configChanges & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0;
    }

    /**
     * Null for a null component or any lookup failure, so callers need not catch.
     */
    public static ActivityInfo getActivityInfo(Context context, ComponentName componentName) {
        if (componentName == null) {
            MirrorLogger.info3("SystemUtils", "getActivityInfo incoming activity is null");
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ActivityInfo ai = packageManager.getActivityInfo(componentName,
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                return ai;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks from the top, skipping invisible, nameless and floating root tasks; the first
     * remaining task decides. Example: "com.example/.Main" unflattens to package "com.example".
     */
    public static String getMirrorForegroundPackageName(int displayId) {
        List<RootTaskInfo> tasks = getAllRootTasksOnDisplay(displayId);
        for (int i = 0; i < tasks.size(); i++) {
            RootTaskInfo info = tasks.get(i);
            if (info != null && info.visible && info.childTaskNames != null && info.childTaskNames.length > 0) {
                if (info.windowingMode == WINDOWING_MODE_FREEFORM || info.windowingMode == WINDOWING_MODE_PINNED) {
                    continue;
                }
                ComponentName componentName = ComponentName.unflattenFromString(info.childTaskNames[0]);
                if (componentName != null) {
                    return componentName.getPackageName();
                }
                // A name that does not unflatten ends the search instead of trying later tasks.
                break;
            }
        }
        MirrorLogger.warn3("SystemUtils", "getMirrorForegroundPackageName fail!");
        return null;
    }

    /**
     * When setLaunchTaskId is missing or fails, the bundle still comes back, just without a launch
     * task id.
     */
    public static Bundle makeLaunchOptions(int taskId) {
        ActivityOptions options = ActivityOptions.makeBasic();
        try {
            SET_LAUNCH_TASK_ID_METHOD.invoke(options, taskId);
        } catch (Exception ignored) {
        }
        return options.toBundle();
    }

    /**
     * The audio wrappers share one pattern: invoke the hidden getter and, if the handle is null or
     * the call fails, log and return -1.
     */
    public static int getAudioPlaybackClientUid(AudioPlaybackConfiguration configuration) {
        try {
            return (int) getClientUidMethod.invoke(configuration);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getAudioPlaybackClientUid: ", e);
        }
        return -1;
    }

    /**
     * Passes no move flags and has no error handling, so exceptions from the service reach the
     * caller.
     */
    public static void moveTaskToFront(Context context, int taskId) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(taskId, 0);
    }

    public static int getAudioPlaybackClientPid(AudioPlaybackConfiguration configuration) {
        try {
            return (int) getClientPidMethod.invoke(configuration);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getAudioPlaybackClientPid: ", e);
        }
        return -1;
    }

    public static int getAudioPlaybackPlayerState(AudioPlaybackConfiguration configuration) {
        try {
            return (int) getPlayerStateMethod.invoke(configuration);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getAudioPlaybackPlayerState: ", e);
        }
        return -1;
    }

    /**
     * Existing private flags are kept: with privateFlags 0x10 and a flag value of 0x40 the result
     * is 0x50. Errors are only printed.
     */
    public static void setNoMoveAnimation(WindowManager.LayoutParams params) {
        try {
            PRIVATE_FLAGS_FIELD.set(params, PRIVATE_FLAGS_FIELD.getInt(params) | NO_MOVE_ANIMATION);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolved with getMethod on the decor view's runtime class at each call; if that class has no
     * such public method, the call is skipped and logged at info level.
     */
    public static void setMiShadow(View decor, int radius, float alphaTop, float alphaBottom, float alphaLeft, float alphaRight) {
        Method setMiShadow;
        try {
            setMiShadow = decor.getClass().getMethod("setMiShadow",
                    int.class, float.class, float.class, float.class, float.class);
            setMiShadow.invoke(decor, radius, alphaTop, alphaBottom, alphaLeft, alphaRight);
        } catch (Exception e) {
            MirrorLogger.info3("SystemUtils", "setMiShadow failed");
        }
    }

    /**
     * Invoked by name on the SurfaceView; any failure only prints the exception.
     */
    public static void setCornerRadius(SurfaceView view, float radius) {
        try {
            ReflectionUtils.invokeMethodOnObject(view, "setCornerRadius", new Class[]{float.class}, radius);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses getDeclaredField, so the constant must be declared on clazz itself; any failure,
     * including a non-static or non-int field, returns defaultValue.
     */
    private static int getStaticInteger(Class<?> clazz, String fieldName, int defaultValue) {
        try {
            return clazz.getDeclaredField(fieldName).getInt(null);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Loads the class by name and uses getField, which also finds inherited public fields; a
     * missing class counts as a failure and returns defaultValue.
     */
    private static int getStaticInteger(String className, String fieldName, int defaultValue) {
        try {
            return Class.forName(className).getField(fieldName).getInt(null);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns null instead of throwing, so static initializers can resolve optional APIs without
     * aborting class loading; only methods declared directly on clazz are found.
     */
    private static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * Public methods, inherited ones included; null when absent.
     */
    private static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException ignored) {
        }
        return null;
    }

    /**
     * Same null-on-absence contract for fields declared directly on clazz.
     */
    private static Field getDeclaredField(Class<?> clazz, String fieldName) {
        try {
            return clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException ignored) {
        }
        return null;
    }

    /**
     * Both occluded-listener calls are resolved by name on each call and any exception is only
     * logged.
     */
    public static void registerOccludedChangedListener(IOccludedChangedListener listener) {
        try {
            ReflectionUtils.invokeMethodOnObject(getActivityTaskManager(),
                    "registerOccludedChangedListener", new Class[]{IOccludedChangedListener.class},
                    listener);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "registerOccludedChangedListener: ", e);
        }
    }

    public static void unregisterOccludedChangedListener(IOccludedChangedListener listener) {
        try {
            ReflectionUtils.invokeMethodOnObject(getActivityTaskManager(),
                    "unRegisterOccludedChangedListener",
                    new Class[]{IOccludedChangedListener.class}, listener);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "unRegisterOccludedChangedListener: ", e);
        }
    }

    /**
     * Calls a static method on a class loaded by name; only ClassNotFoundException is handled in
     * this method.
     */
    public static void registerForegroundInfoListener(IForegroundInfoListener listener) {
        try {
            ReflectionUtils.invokeStaticMethod(
                    Class.forName("miui.process.ProcessManager"),
                    "registerForegroundInfoListener",
                    new Class[]{IForegroundInfoListener.class},
                    listener);
        } catch (ClassNotFoundException e) {
            MirrorLogger.error2("SystemUtils", "registerForegroundInfoListener: ", e);
        }
    }

    public static void unregisterForegroundInfoListener(IForegroundInfoListener listener) {
        try {
            ReflectionUtils.invokeStaticMethod(
                    Class.forName("miui.process.ProcessManager"),
                    "unregisterForegroundInfoListener",
                    new Class[]{IForegroundInfoListener.class},
                    listener);
        } catch (ClassNotFoundException e) {
            MirrorLogger.error2("SystemUtils", "unregisterForegroundInfoListener: ", e);
        }
    }

    /**
     * Null when the hidden static factory is missing or fails.
     */
    public static DragAndDropPermissions obtainDragPermissions(DragEvent event) {
        DragAndDropPermissions dragAndDropPermissions = null;
        try {
            dragAndDropPermissions = (DragAndDropPermissions) OBTAIN_DRAG_PERMISSIONS_METHOD.invoke(null, event);
        } catch (Exception ignored) {
        }
        return dragAndDropPermissions;
    }

    /**
     * False when the handle is null, the call fails or it returns false.
     */
    public static boolean takeTransientPermissions(DragAndDropPermissions permission) {
        boolean success = false;
        try {
            success = (boolean) TAKE_TRANSIENT_METHOD.invoke(permission);
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * getIdentifier returns 0 for a missing resource, so the height falls back to 0.
     */
    public static int getNavigationBarHeight(Context context) {
        int navResId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (navResId > 0) {
            height = context.getResources().getDimensionPixelSize(navResId);
        }
        return height;
    }

    /**
     * Resolves the settings getter on each call and makes it accessible; any reflection failure
     * prints and returns false.
     */
    public static boolean getForceFsgNavBar(ContentResolver cr) {
        try {
            Class<?> c = Class.forName("android.provider.MiuiSettings$Global");
            Method method = c.getDeclaredMethod("getBoolean", ContentResolver.class, String.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, cr, "force_fsg_nav_bar");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same reflection as getWindowingMode, but a failure reads as not fullscreen instead of
     * undefined.
     */
    public static boolean isFullScreenWindowMode(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            MirrorLogger.debug3("SystemUtils", "resources is null");
            return false;
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            MirrorLogger.debug3("SystemUtils", "configuration is null");
            return false;
        }

        int windowingMode = WINDOWING_MODE_UNDEFINED;
        try {
            WindowConfiguration windowConfiguration =
                    (WindowConfiguration) Configuration.class.getDeclaredField("windowConfiguration").get(configuration);
            if (windowConfiguration != null) {
                windowingMode = windowConfiguration.getWindowingMode();
            }
            MirrorLogger.debug3("SystemUtils",
                    "isFullScreenWindowMode: windowConfiguration = " + windowConfiguration);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            MirrorLogger.debug3("SystemUtils", "to get windowingMode failed,e=" + e);
            return false;
        }

        return windowingMode == WINDOWING_MODE_FULLSCREEN;
    }

    /**
     * From SDK 31 the chain is internal display token, capture-args builder with the requested
     * size, build, captureDisplay, then asBitmap; rotation is only used on the older path. Any
     * throwable, including a null handle from a failed static lookup, is logged and null returned.
     */
    public static Bitmap captureScreenshot(int width, int height, int rotation) {
        MirrorLogger.debug3("SystemUtils", "getScreenShot " + width + "/" + height + ", rotation=" + rotation);
        Bitmap bitmap = null;
        try {
            Object screenshotHardwareBuffer;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Object displayToken = GET_INTERNAL_DISPLAY_TOKEN_METHOD.invoke(null);
                Object displayCaptureArgsBuilder = DISPLAY_CAPTURE_ARGS_BUILDER_CONSTRUCTOR.newInstance(displayToken);

                SET_SIZE_METHOD.invoke(displayCaptureArgsBuilder, width, height);

                Object displayCaptureArgs = BUILD_METHOD.invoke(displayCaptureArgsBuilder);

                Object screenShot = CAPTURE_DISPLAY_METHOD.invoke(null, displayCaptureArgs);

                screenshotHardwareBuffer = AS_BITMAP_METHOD.invoke(screenShot);
            } else {
                // The empty Rect and the rotation go straight to the pre-31 screenshot call.
                screenshotHardwareBuffer = SCREENSHOT_METHOD.invoke(null, new Rect(), width, height, rotation);
            }
            // Only a Bitmap result is kept; anything else leaves null.
            if (screenshotHardwareBuffer instanceof Bitmap) {
                bitmap = (Bitmap) screenshotHardwareBuffer;
            }
        } catch (Throwable throwable) {
            MirrorLogger.error3("SystemUtils", "catch getScreenShot error: " + throwable.getMessage());
        }
        MirrorLogger.info3("SystemUtils", "getScreenShot: " + bitmap);
        return bitmap;
    }

    /**
     * Returns the first package of the first process with that pid, or an empty string when none
     * matches or the list is null.
     */
    public static String getProcessPackageName(Context context, int pid) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) {
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                String[] pkgList = processInfo.pkgList;
                if (pkgList.length > 0) {
                    return pkgList[0];
                }
            }
        }
        return "";
    }

    /**
     * Empty string, not null, when the app object is missing or the uid has no packages, unlike
     * getPackageNameByUid, which returns null when there are none.
     */
    public static String getAppPackageNameByUid(int uid) {
        if (Mirror.getApp() == null) {
            return "";
        }
        String[] packages = Mirror.getApp().getPackageManager().getPackagesForUid(uid);
        if (packages != null && packages.length != 0) {
            return packages[0];
        }
        return "";
    }

    /**
     * REORDER_TO_FRONT brings an existing home activity forward rather than stacking a new one,
     * and NEW_TASK lets a non-activity context start it.
     */
    public static void startHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    /**
     * Collects launcher activities of the package across every profile returned by the user
     * manager; the list is empty, never null, when a manager is unavailable.
     */
    public static List getLauncherActivityList(Context context, String packageName) {
        List list = new ArrayList<>();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        if (userManager != null && launcherApps != null) {
            for (UserHandle handle : userManager.getUserProfiles()) {
                list.addAll(launcherApps.getActivityList(packageName, handle));
            }
            return list;
        }
        MirrorLogger.error3("SystemUtils", "getLauncherApps,mUserManager or mLauncherApps is null");
        return list;
    }

    /**
     * Always asks about user 0 regardless of the caller's user; any failure returns -2.
     */
    public static int getLockCredentialType(Context context) {
        try {
            Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
            Object lockPatternUtils = lockPatternUtilsClass.getConstructor(Context.class).newInstance(context);
            return (int) lockPatternUtilsClass.getMethod("getCredentialTypeForUser", int.class)
                    .invoke(lockPatternUtils, 0);
        } catch (Exception e) {
            MirrorLogger.error2("SystemUtils", "getLockSettingsType error", e);
            return -2;
        }
    }

    public static void closeFd(FileDescriptor fd) throws IOException {
        try {
            // Only the errno message carries over into the IOException.
            Os.close(fd);
        } catch (ErrnoException e) {
            // ErrnoException is rethrown as an IOException.
            throw sneakyThrow(new IOException(e.getMessage()));
        }
    }

    // Converts ParcelFileDescriptor mode bits into open(2) flags
    public static int translateModeToOpenFlags(int mode) {
        // Read-write is tested first because its bit pattern contains both the read-only and
        // write-only bits; testing write-only first would turn read-write into O_WRONLY. Example:
        // MODE_READ_WRITE | MODE_CREATE | MODE_TRUNCATE becomes O_RDWR | O_CREAT | O_TRUNC, and a
        // mode with none of the access bits throws.
        int flags;
        if ((mode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE) {
            flags = OsConstants.O_RDWR;
        } else if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) == ParcelFileDescriptor.MODE_WRITE_ONLY) {
            flags = OsConstants.O_WRONLY;
        } else if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) == ParcelFileDescriptor.MODE_READ_ONLY) {
            flags = OsConstants.O_RDONLY;
        } else {
            throw new IllegalArgumentException("Bad mode: " + mode);
        }
        if ((mode & ParcelFileDescriptor.MODE_CREATE) == ParcelFileDescriptor.MODE_CREATE) {
            flags |= OsConstants.O_CREAT;
        }
        if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) == ParcelFileDescriptor.MODE_TRUNCATE) {
            flags |= OsConstants.O_TRUNC;
        }
        if ((mode & ParcelFileDescriptor.MODE_APPEND) == ParcelFileDescriptor.MODE_APPEND) {
            return OsConstants.O_APPEND | flags;
        }
        return flags;
    }

    public static FileDescriptor openFileDescriptor(File file, int mode) throws FileNotFoundException {
        // O_CLOEXEC keeps the descriptor from being inherited across exec.
        int flags = translateModeToOpenFlags(mode) | OsConstants.O_CLOEXEC;
        // Base permissions are owner and group rwx (0770); the world bits add S_IROTH and S_IWOTH,
        // so mode bits 1 and 2 both set give 0776, and the process umask still applies. These
        // permissions matter only when O_CREAT creates the file.
        int permissions = OsConstants.S_IRWXU | OsConstants.S_IRWXG;
        // world readable bit
        if ((mode & 1) != 0) {
            permissions |= OsConstants.S_IROTH;
        }
        // world writeable bit
        if ((mode & 2) != 0) {
            permissions |= OsConstants.S_IWOTH;
        }
        String path = file.getPath();
        try {
            // An errno failure becomes FileNotFoundException carrying only the message.
            return Os.open(path, flags, permissions);
        } catch (ErrnoException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Always throws; T is inferred as an unchecked type at the call site, so the checked
        // exception escapes without a throws clause, and the declared RuntimeException return only
        // lets callers write throw before the call.
        throw (T) thrown;
    }

    /**
     * Home, recents, assistant and dream tasks; standard and undefined types are not special.
     */
    public static boolean isSpecialActivityType(int activityType) {
        // Any value other than undefined and standard counts as special, including activity types
        // with no named constant.
        return activityType != android.app.WindowConfiguration.ACTIVITY_TYPE_UNDEFINED
                && activityType != android.app.WindowConfiguration.ACTIVITY_TYPE_STANDARD;
    }
}
