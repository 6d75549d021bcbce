/*
 * Wraps hidden Android framework calls behind static helpers that fall back to a default value
 * when a call is missing or fails. A static initializer looks up hidden methods and fields once by
 * reflection, storing null for any it can't find. The helpers invoke those handles and turn
 * failures into values such as -1, 0, null or false, or a dropped action. The IS_S flag steers the
 * task helpers between the older stack API and the root-task API, and ActivityClient on S and
 * later. Other helpers check package, orientation and foreground state, and open files with POSIX
 * flags.
 */
package com.xiaomi.mirror.utils;

import android.annotation.SuppressLint;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.ITaskStackListener;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.IRotationWatcher;
import android.view.IWindowManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.IMirrorManager;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.display.RootTaskInfo;
import com.xiaomi.mirror.display.StackInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import miui.process.IForegroundInfoListener;

import miuix.core.util.SystemProperties;

@SuppressLint({"BlockedPrivateApi", "SoonBlockedPrivateApi"})
public class SystemUtils {

    public static final String TAG = "SystemUtils";
    // IS_S picks the task API: below it, stacks and the activity task manager are queried; at or
    // above it, root tasks and ActivityClient are queried.
    public static final boolean IS_S = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public static final boolean IS_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    // Each Method and Field handle below is null when the running platform does not declare the
    // member, so every use sits inside a try block whose catch returns the helper's default.
    public static final Method ParcelFileDescriptor_fromFd;
    public static final Method ParcelFileDescriptor_createSocketPair;

    public static final Method ActivityOptions_setLaunchTaskId;

    public static final Method IActivityTaskManager_getAllStackInfos;
    public static final Method IActivityTaskManager_getAllStackInfosOnDisplay;
    public static final Method IActivityTaskManager_moveStackToDisplay;
    public static final Method IActivityTaskManager_removeStack;
    public static final Method IActivityTaskManager_restartActivityProcessIfVisible;

    public static final Method IActivityTaskManager_registerTaskStackListener;
    public static final Method IActivityTaskManager_unregisterTaskStackListener;

    public static final Method IActivityTaskManager_getActivityDisplayId;

    public static final Method IActivityManager_isInSplitScreenWindowingMode;

    public static final Method IActivityTaskManager_getTaskForActivity;

    public static final Method IActivityTaskManager_isInSplitScreenWindowingMode;

    public static final Method IActivityTaskManager_startActivityFromRecents;

    public static final Method IActivityTaskManager_getAllRootTaskInfos;
    public static final Method IActivityTaskManager_getAllRootTaskInfosOnDisplay;
    public static final Method IActivityTaskManager_moveRootTaskToDisplay;

    public static final Method IActivityTaskManager_removeTask;

    public static final Method UserHandle_myUserId;
    public static final Method UserHandle_getUserId;

    public static final Method DragAndDropPermissions_obtain;
    public static final Method DragAndDropPermissions_takeTransient;

    // Read and written with getInt and set in setFlagNoMoveAnimation, so the existing private
    // flags on a LayoutParams are kept while the no-move-animation bit is added.
    public static final Field WindowManager_LayoutParams_privateFlags;
    public static final int WindowManager_LayoutParams_PRIVATE_FLAG_NO_MOVE_ANIMATION;

    // Settings key that isFullScreenMode passes to the settings getBoolean call it looks up by
    // reflection.
    public static final String FORCE_FSG_NAV_BAR = "force_fsg_nav_bar";

    static {
        // One variable is reused for each lookup, and each try sets it either to the found method
        // or to null before the matching final field is assigned, so every final field is assigned
        // exactly once.
        Method method;
        try {
            method = ParcelFileDescriptor.class
                    .getDeclaredMethod("fromFd", FileDescriptor.class, Handler.class,
                            ParcelFileDescriptor.OnCloseListener.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        ParcelFileDescriptor_fromFd = method;

        try {
            method = ParcelFileDescriptor.class.getDeclaredMethod("createSocketPair", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        ParcelFileDescriptor_createSocketPair = method;

        try {
            method = ActivityOptions.class.getDeclaredMethod("setLaunchTaskId", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        ActivityOptions_setLaunchTaskId = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("getAllStackInfos");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getAllStackInfos = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("getAllStackInfosOnDisplay", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getAllStackInfosOnDisplay = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("moveStackToDisplay", int.class, int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_moveStackToDisplay = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("removeStack", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_removeStack = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("restartActivityProcessIfVisible",
                    IBinder.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_restartActivityProcessIfVisible = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod(
                    "registerTaskStackListener", ITaskStackListener.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_registerTaskStackListener = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod(
                    "unregisterTaskStackListener", ITaskStackListener.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_unregisterTaskStackListener = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("getActivityDisplayId", IBinder.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getActivityDisplayId = method;

        try {
            method = ActivityManager.class.getDeclaredMethod("isInSplitScreenWindowingMode");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityManager_isInSplitScreenWindowingMode = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod(
                    "getTaskForActivity", IBinder.class, boolean.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getTaskForActivity = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod(
                    "isInSplitScreenWindowingMode");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_isInSplitScreenWindowingMode = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod(
                    "startActivityFromRecents", int.class, Bundle.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_startActivityFromRecents = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("getAllRootTaskInfos");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getAllRootTaskInfos = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("getAllRootTaskInfosOnDisplay", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_getAllRootTaskInfosOnDisplay = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("moveRootTaskToDisplay", int.class, int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_moveRootTaskToDisplay = method;

        try {
            method = IActivityTaskManager.class.getDeclaredMethod("removeTask", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        IActivityTaskManager_removeTask = method;

        try {
            method = UserHandle.class.getDeclaredMethod("myUserId");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        UserHandle_myUserId = method;

        try {
            method = UserHandle.class.getDeclaredMethod("getUserId", int.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        UserHandle_getUserId = method;

        try {
            method = DragAndDropPermissions.class.getDeclaredMethod("obtain", DragEvent.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        DragAndDropPermissions_obtain = method;

        try {
            method = DragAndDropPermissions.class.getDeclaredMethod("takeTransient");
        } catch (NoSuchMethodException e) {
            method = null;
        }
        DragAndDropPermissions_takeTransient = method;

        Field flags;
        try {
            flags = WindowManager.LayoutParams.class.getDeclaredField("privateFlags");
        } catch (NoSuchFieldException e) {
            flags = null;
        }
        WindowManager_LayoutParams_privateFlags = flags;

        // When the constant can't be read, for any exception, 0x40 is used instead, so this value
        // is never left unset even when the privateFlags field itself is null.
        int flag;
        try {
            flag = WindowManager.LayoutParams.class.getDeclaredField("PRIVATE_FLAG_NO_MOVE_ANIMATION").getInt(null);
        } catch (Exception e) {
            flag = 0x40;
        }
        WindowManager_LayoutParams_PRIVATE_FLAG_NO_MOVE_ANIMATION = flag;
    }

    // Closes the descriptor at the POSIX level and rethrows an ErrnoException as an IOException
    // that keeps only the message, so callers need to handle just one checked exception type.
    public static void close(FileDescriptor fd) throws IOException {
        try {
            Os.close(fd);
        } catch (ErrnoException e) {
            throw new IOException(e.getMessage());
        }
    }

    // Builds a ParcelFileDescriptor around a raw descriptor, whose close is reported to
    // onCloseListener on the given handler's thread. I/O failures reach the caller: either
    // directly, or unwrapped from the InvocationTargetException that reflection wraps around a
    // failure inside the target.
    public static ParcelFileDescriptor convertFdToParcelFd(FileDescriptor fd, Handler handler, ParcelFileDescriptor.OnCloseListener onCloseListener) throws IOException {
        try {
            // Returns null when fromFd is unavailable on this platform or the reflective call
            // fails other than with an I/O error.
            return (ParcelFileDescriptor) ParcelFileDescriptor_fromFd.invoke(null, fd, handler, onCloseListener);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            // A reflective call wraps the target's own exception, so the cause is checked to pass
            // a real IOException up unchanged instead of returning null.
            if (e instanceof InvocationTargetException && e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            return null;
        }
    }

    // Uses a basic ActivityOptions and tries to set the launch task id on it. If the method handle
    // is missing or fails, the exception is swallowed and the bundle carries no task id, so the
    // launch then goes ahead without targeting that task.
    public static Bundle createLaunchTaskIdOptions(int taskId) {
        ActivityOptions options = ActivityOptions.makeBasic();
        try {
            ActivityOptions_setLaunchTaskId.invoke(options, taskId);
        } catch (Exception e) {
        }
        return options.toBundle();
    }

    // Same error handling as convertFdToParcelFd: a wrapped IOException is rethrown, and any other
    // failure, such as a missing method handle, returns null instead of an array.
    public static ParcelFileDescriptor[] createSocketPair(int type) throws IOException {
        try {
            return (ParcelFileDescriptor[]) ParcelFileDescriptor_createSocketPair.invoke(null, type);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof InvocationTargetException && e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            return null;
        }
    }

    // Below S the display id comes through the reflective activity task manager, and -1 is
    // returned if that fails. On S and later ActivityClient answers directly, and its result is
    // returned with no fallback.
    public static int getActivityDisplayId(IBinder activityToken) {
        if (!IS_S) {
            try {
                return (int) IActivityTaskManager_getActivityDisplayId.invoke(getActivityTaskManager(), activityToken);
            } catch (Exception e) {
            }
        } else {
            return ActivityClient.getInstance().getDisplayId(activityToken);
        }
        return -1;
    }

    // Takes a task snapshot through the activity task manager without the low-resolution option
    // and reads its orientation. Any failure is printed and the starting value 1 is returned.
    public static int getActivityOrientation(int taskId) {
        int orientation = 1;
        try {
            Object taskSnapshot = ReflectUtil.callObjectMethod(getActivityTaskManager(), "getTaskSnapshot",
                    new Class[] { int.class, boolean.class }, taskId, false);
            orientation = ReflectUtil.callObjectMethod(taskSnapshot, int.class, "getOrientation", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orientation;
    }

    public static IActivityTaskManager getActivityTaskManager() {
        return ActivityTaskManager.getService();
    }

    // Each raw entry the service returns goes through RootTaskInfo.parse, and entries it can't
    // parse (null) are left out. Any exception, including one from a missing method handle,
    // becomes an AssertionError. Because that is an Error, catch (Exception) blocks do not absorb
    // it, so it reaches callers such as getAppTaskId.
    public static List<RootTaskInfo> getAllRootTaskInfos() {
        try {
            List<Object> list = (List<Object>) IActivityTaskManager_getAllRootTaskInfos.invoke(getActivityTaskManager());
            List<RootTaskInfo> rootTaskInfos = new ArrayList<>();
            for (Object info : list) {
                RootTaskInfo rootTaskInfo = RootTaskInfo.parse(info);
                if (rootTaskInfo != null) {
                    rootTaskInfos.add(rootTaskInfo);
                }
            }
            return rootTaskInfos;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Same parsing and AssertionError handling as getAllRootTaskInfos, but only for root tasks on
    // the given display.
    public static List<RootTaskInfo> getAllRootTaskInfosOnDisplay(int displayId) {
        try {
             List<Object> list = (List<Object>) IActivityTaskManager_getAllRootTaskInfosOnDisplay.invoke(
                    getActivityTaskManager(), displayId);
            List<RootTaskInfo> rootTaskInfos = new ArrayList<>();
            for (Object info : list) {
                RootTaskInfo rootTaskInfo = RootTaskInfo.parse(info);
                if (rootTaskInfo != null) {
                    rootTaskInfos.add(rootTaskInfo);
                }
            }
            return rootTaskInfos;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Stack counterpart of getAllRootTaskInfos, used below S: unparseable entries are dropped and
    // any failure becomes an AssertionError.
    public static List<StackInfo> getAllStackInfos() {
        try {
            List<Object> list = (List<Object>) IActivityTaskManager_getAllStackInfos.invoke(getActivityTaskManager());
            List<StackInfo> stackInfos = new ArrayList<>();
            for (Object object : list) {
                StackInfo StackInfo = com.xiaomi.mirror.display.StackInfo.parse(object);
                if (StackInfo != null) {
                    stackInfos.add(StackInfo);
                }
            }
            return stackInfos;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Display-limited stack listing used by the pre-S branches of getAppTaskId,
    // getForegroundPackageName, getTaskTopActivity and getTopActivity.
    public static List<StackInfo> getAllStackInfosOnDisplay(int displayId) {
        try {
            List<Object> list = (List<Object>) IActivityTaskManager_getAllStackInfosOnDisplay
                    .invoke(getActivityTaskManager(), displayId);
            List<StackInfo> stackInfos = new ArrayList<>();
            for (Object object : list) {
                StackInfo StackInfo = com.xiaomi.mirror.display.StackInfo.parse(object);
                if (StackInfo != null) {
                    stackInfos.add(StackInfo);
                }
            }
            return stackInfos;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Returns null after printing the trace when the package is not installed.
    public static Drawable getAppIcon(PackageManager packageManager, String pkgName) {
        Drawable icon = null;
        try {
            icon = packageManager.getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    // Returns the id of the first entry on the display whose task name starts with pkgName. Below
    // S it checks the last name in taskNames and returns taskIds[0]; on S and later it checks
    // childTaskNames[0] and returns the root taskId. Entries with no names are skipped, and -1
    // means no match.
    public static int getAppTaskId(int displayId, String pkgName) {
        if (!IS_S) {
            List<StackInfo> StackInfos = getAllStackInfosOnDisplay(displayId);
            for (int i = 0; i < StackInfos.size(); i++) {
                StackInfo stackInfo = StackInfos.get(i);
                // The length check comes before the array index, so an entry with an empty name
                // array is skipped instead of throwing.
                if (stackInfo != null && stackInfo.taskNames.length > 0 &&
                        stackInfo.taskNames[stackInfo.taskNames.length - 1].startsWith(pkgName)) {
                    return stackInfo.taskIds[0];
                }
            }
        } else {
            List<RootTaskInfo> rootTaskInfos = getAllRootTaskInfosOnDisplay(displayId);
            for (int i = 0; i < rootTaskInfos.size(); i++) {
                RootTaskInfo rootTaskInfo = rootTaskInfos.get(i);
                if (rootTaskInfo != null && rootTaskInfo.childTaskNames.length > 0 &&
                        rootTaskInfo.childTaskNames[0].startsWith(pkgName)) {
                    return rootTaskInfo.taskId;
                }
            }
        }
        Log.w(TAG, "getAppTaskId fail!");
        return -1;
    }

    // The 0 flags ask for no extra match options, and -1 stands for a package that is not
    // installed.
    public static int getAppUid(PackageManager packageManager, String pkgName) {
        try {
            return packageManager.getPackageUid(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    // Walks the display's entries in the order the service lists them and stops at the first
    // visible, non-freeform entry that has a name. That entry's flattened component gives the
    // package. Below S the last task name is used, and on S and later the first child name.
    public static String getForegroundPackageName(int displayId) {
        if (!IS_S) {
            List<StackInfo> StackInfos = getAllStackInfosOnDisplay(displayId);
            for (int i = 0; i < StackInfos.size(); i++) {
                StackInfo stackInfo = StackInfos.get(i);
                // 5: freeform windowing mode
                if (stackInfo != null && stackInfo.visible &&
                        stackInfo.taskNames.length > 0 &&
                        stackInfo.windowingMode != 5) {
                    ComponentName componentName = ComponentName.unflattenFromString(
                            stackInfo.taskNames[stackInfo.taskNames.length - 1]);
                    // If the first qualifying name can't be parsed as a component, the loop stops
                    // instead of trying later entries, so the method logs and returns null.
                    if (componentName != null) {
                        return componentName.getPackageName();
                    } else {
                        break;
                    }
                }
            }
        } else {
            List<RootTaskInfo> rootTaskInfos = getAllRootTaskInfosOnDisplay(displayId);
            for (int i = 0; i < rootTaskInfos.size(); i++) {
                RootTaskInfo rootTaskInfo = rootTaskInfos.get(i);
                if (rootTaskInfo != null && rootTaskInfo.visible &&
                        rootTaskInfo.childTaskNames.length > 0 &&
                        rootTaskInfo.windowingMode != 5) {
                    ComponentName componentName = ComponentName.unflattenFromString(
                            rootTaskInfo.childTaskNames[0]);
                    if (componentName != null) {
                        return componentName.getPackageName();
                    } else {
                        break;
                    }
                }
            }
        }
        Log.w(TAG, "getMirrorForegroundPackageName fail!");
        return null;
    }

    // Returns every activity that answers MAIN with the LAUNCHER category, as resolved by this
    // package manager with no extra flags. The Context overload collects launcher activities
    // across all user profiles instead.
    public static List<ResolveInfo> getLauncherApps(PackageManager packageManager) {
        Intent main = new Intent();
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setAction(Intent.ACTION_MAIN);
        return packageManager.queryIntentActivities(main, 0);
    }

    // Below S the reflective call returns -1 on any failure. On S and later ActivityClient answers
    // directly, with the same onlyRoot meaning passed through.
    public static int getTaskForActivity(IBinder activityToken, boolean onlyRoot) {
        if (!IS_S) {
            try {
                return (int) IActivityTaskManager_getTaskForActivity.invoke(
                        getActivityTaskManager(), activityToken, onlyRoot);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return ActivityClient.getInstance().getTaskForActivity(activityToken, onlyRoot);
        }
    }

    // Finds the entry on the display whose task id equals taskId and returns its top activity.
    // Below S only the first id in each stack's taskIds is compared, so a task deeper in a stack
    // does not match. Null means not found.
    public static ComponentName getTaskTopActivity(int displayId, int taskId) {
        if (!IS_S) {
            List<StackInfo> StackInfos = getAllStackInfosOnDisplay(displayId);
            for (int i = 0; i < StackInfos.size(); i++) {
                StackInfo stackInfo = StackInfos.get(i);
                if (stackInfo != null && stackInfo.taskIds[0] == taskId) {
                    return stackInfo.topActivity;
                }
            }
        } else {
            List<RootTaskInfo> rootTaskInfos = getAllRootTaskInfosOnDisplay(displayId);
            for (int i = 0; i < rootTaskInfos.size(); i++) {
                RootTaskInfo rootTaskInfo = rootTaskInfos.get(i);
                if (rootTaskInfo != null && rootTaskInfo.taskId == taskId) {
                    return rootTaskInfo.topActivity;
                }
            }
        }
        Log.w(TAG, "getTaskTopActivity fail!");
        return null;
    }

    // Returns the top activity of whichever entry the service lists first for the display, which
    // can itself be null, and logs only when the list is empty.
    public static ComponentName getTopActivity(int displayId) {
        if (!IS_S) {
            // Only the first entry is ever examined; a display with none yields null.
            List<StackInfo> stackInfos = getAllStackInfosOnDisplay(displayId);
            StackInfo stackInfo = stackInfos.isEmpty() ? null : stackInfos.get(0);
            if (stackInfo != null) {
                return stackInfo.topActivity;
            }
        } else {
            List<RootTaskInfo> rootTaskInfos = getAllRootTaskInfosOnDisplay(displayId);
            RootTaskInfo rootTaskInfo = rootTaskInfos.isEmpty() ? null : rootTaskInfos.get(0);
            if (rootTaskInfo != null) {
                return rootTaskInfo.topActivity;
            }
        }
        Log.w(TAG, "getTopActivity fail!");
        return null;
    }

    // Uids of zero or below give user 0 without a reflective call. Otherwise the hidden
    // UserHandle.getUserId divides by the per-user uid range, so uid 1010123 gives user 10. If the
    // handle is missing, the fallback is 0.
    public static int getUserId(int uid) {
        if (uid <= 0) {
            return 0;
        }
        try {
            return (int) UserHandle_getUserId.invoke(null, uid);
        } catch (Exception e) {
        }
        return 0;
    }

    // Gets the window manager binder by name from ServiceManager and wraps it in its interface;
    // used here for rotation watching.
    public static IWindowManager getWindowManager() {
        return IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
    }

    // Only the single most recent running task is fetched. A component counts as foreground if it
    // is that task's top activity or its base activity.
    public static boolean isActivityForeground(Context context, ComponentName componentName) {
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : runningTasks) {
            if (componentName.equals(info.topActivity) || componentName.equals(info.baseActivity)) {
                return true;
            }
        }
        return false;
    }

    // The first process whose uid equals this app's uid decides the answer: true only when its
    // importance is exactly IMPORTANCE_FOREGROUND. A null process list or no matching uid gives
    // false.
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.uid == context.getApplicationInfo().uid) {
                return appProcess.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // Only the four landscape constants count; sensor, full-sensor, unspecified and portrait
    // values all return false.
    public static boolean isFixedOrientationLandscape(int orientation) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    // Loads a settings class by name and reads the FORCE_FSG_NAV_BAR boolean through its
    // getBoolean. Any of the four listed reflection failures is printed and reported as false.
    public static boolean isFullScreenMode(ContentResolver resolver) {
        try {
            Class miuiSettingsGlobal = Class.forName("android.provider.MiuiSettings$Global");
            Method getBooleanMethod = miuiSettingsGlobal.getDeclaredMethod("getBoolean", ContentResolver.class, String.class);
            getBooleanMethod.setAccessible(true);
            return (boolean) getBooleanMethod.invoke(null, resolver, FORCE_FSG_NAV_BAR);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Uses the task-manager variant of the split-screen query; a missing handle or any invoke
    // failure reports false.
    public static boolean isInSplitScreenWindowingMode30() {
        if (IActivityTaskManager_isInSplitScreenWindowingMode == null) {
            return false;
        }
        try {
            return (boolean) IActivityTaskManager_isInSplitScreenWindowingMode
                    .invoke(getActivityTaskManager());
        } catch (Exception e) {
            return false;
        }
    }

    // Uses the handle looked up on ActivityManager and invokes it with no receiver. A missing
    // handle or any invoke failure reports false.
    public static boolean isInSplitScreenWindowingMode31() {
        if (IActivityManager_isInSplitScreenWindowingMode == null) {
            return false;
        }
        try {
            return (boolean) IActivityManager_isInSplitScreenWindowingMode
                    .invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    // A null manager is logged and reported as false. NoSuchMethodError is caught so that a
    // manager without isModelSupport is also reported as false.
    public static boolean isModelSupport(Context context) {
        IMirrorManager mirrorManager = (IMirrorManager) MirrorManager.get(context);
        if (mirrorManager == null) {
            Log.e(TAG, "isModelSupport, mirrorManager is null ");
            return false;
        }

        try {
            return mirrorManager.isModelSupport();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        return false;
    }

    // Reads the activity's manifest info and defers to isFixedOrientationLandscape. An unknown
    // component is printed and reported as false, as is a null info.
    public static boolean isSupportLandscape(Context context, ComponentName activityComponent) {
        try {
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(
                    activityComponent, PackageManager.GET_META_DATA);
            if (activityInfo != null) {
                Logs.d(TAG, "isSupportLandscape"
                        + "-> screenOrientation:" + activityInfo.screenOrientation
                        + ", configChanges:" + activityInfo.configChanges + " " + activityComponent);
                return SystemUtils.isFixedOrientationLandscape(activityInfo.screenOrientation);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    // True only when the system property equals "linear" exactly; a missing or different value
    // gives false.
    public static boolean isSupportLinearMotorVibrate() {
        return "linear".equals(SystemProperties.get("sys.haptic.motor"));
    }

    // Requires an unspecified orientation and all three config change bits. For example,
    // configChanges of ORIENTATION | SCREEN_LAYOUT without KEYBOARD_HIDDEN fails the mask test and
    // returns false.
    public static boolean isSupportScreenLayout(ActivityInfo activityInfo) {
        int supportRotation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        int supportConfigChanges = ActivityInfo.CONFIG_KEYBOARD_HIDDEN
                | ActivityInfo.CONFIG_ORIENTATION
                | ActivityInfo.CONFIG_SCREEN_LAYOUT;
        if (activityInfo.screenOrientation == supportRotation
                && (activityInfo.configChanges & supportConfigChanges)
                == supportConfigChanges) {
            return true;
        }
        return false;
    }

    // Any Throwable from the lookup leaves pkgInfo null, so an unknown package is reported as not
    // a system app; FLAG_SYSTEM must be set in the application flags.
    public static boolean isSystemApp(Context context, String rpkgName) {
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(rpkgName, 0);
        } catch (Throwable t) {
            Log.w(TAG, "isSystemApp, get package info error, " + rpkgName);
        }
        if (pkgInfo != null && (pkgInfo.applicationInfo.flags
                & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
            return true;
        }
        return false;
    }

    /**
     * 签名是否相同判定
     */
    public static boolean isSystemSignatureApp(Context context, String rpkgName) {
        // Compares the named package's signatures with those of the package literal here; only
        // SIGNATURE_MATCH gives true, and every other result, including an unknown package, gives
        // false.
        int matchSignatures = context.getPackageManager().checkSignatures("com.xiaomi.mirror", rpkgName);
        return matchSignatures == PackageManager.SIGNATURE_MATCH;
    }

    // Root-task move for S and later; a missing handle or a failed call is silently ignored, so
    // callers get no signal that the move did not happen.
    public static void moveRootTaskToDisplay(int taskId, int displayId) {
        try {
            IActivityTaskManager_moveRootTaskToDisplay.invoke(
                    getActivityTaskManager(), taskId, displayId);
        } catch (Exception e) {
        }
    }
    // Stack move for releases below S; failures are silently ignored like moveRootTaskToDisplay.
    public static void moveStackToDisplay(int stackId, int displayId) {
        try {
            IActivityTaskManager_moveStackToDisplay.invoke(
                    getActivityTaskManager(), stackId, displayId);
        } catch (Exception e) {
        }
    }

    // The same id is passed as a stack id below S and as a root task id on S and later.
    public static void moveStackToDisplayCompat(int stackId, int displayId) {
        if (!IS_S) {
            moveStackToDisplay(stackId, displayId);
        } else {
            moveRootTaskToDisplay(stackId, displayId);
        }
    }

    // Only the three most recent running tasks are searched. If taskId is not among them, nothing
    // is moved and nothing is logged.
    public static void moveTaskToFront(Context context, int taskId) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos =
                am.getRunningTasks(3);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {
            if (taskInfo.taskId == taskId) {
                Log.d(TAG, "moveActivityToFront-> " + taskId);
                am.moveTaskToFront(taskId, 0);
                return;
            }
        }
    }

    // Falls back to user 0 when the hidden method is unavailable or fails.
    public static int myUserId() {
        try {
            return (int) UserHandle_myUserId.invoke(null);
        } catch (Exception e) {
        }
        return 0;
    }

    // Returns null when the hidden factory is missing or throws, so callers must null-check before
    // takePermission.
    public static DragAndDropPermissions obtainDragAndDropPermissions(DragEvent event) {
        try {
            return (DragAndDropPermissions) DragAndDropPermissions_obtain.invoke(null, event);
        } catch (Exception e) {
        }
        return null;
    }

    // Translates the mode into open flags and adds O_CLOEXEC from Q onward. Permissions start at
    // owner and group read-write-execute (0770), and the world flags add other-read or
    // other-write. For example, MODE_WORLD_READABLE gives 0774. The open is subject to the process
    // umask.
    public static FileDescriptor open(File file, int mode) throws FileNotFoundException {
        final int posixFlags = translateModePfdToPosix(mode)
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? OsConstants.O_CLOEXEC : 0);
        int posixPerms = OsConstants.S_IRWXU | OsConstants.S_IRWXG;
        if ((mode & ParcelFileDescriptor.MODE_WORLD_READABLE) != 0) {
            posixPerms |= OsConstants.S_IROTH;
        }
        if ((mode & ParcelFileDescriptor.MODE_WORLD_WRITEABLE) != 0) {
            posixPerms |= OsConstants.S_IWOTH;
        }
        String filePath = file.getPath();
        try {
            return Os.open(filePath, posixFlags, posixPerms);
        } catch (ErrnoException e) {
            // The errno detail survives only as the exception message.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    // Looks up the process manager class by name and registers the listener through ReflectUtil;
    // only a missing class is caught and logged here.
    public static void registerForegroundInfoListener(IForegroundInfoListener listener) {
        try {
            Class<?> processManager = Class.forName("miui.process.ProcessManager");
            ReflectUtil.callStaticObjectMethod(processManager, "registerForegroundInfoListener",
                    new Class[]{IForegroundInfoListener.class}, listener);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "registerForegroundInfoListener: ", e);
        }
    }

    // Any failure, including a remote exception from the window manager, is logged rather than
    // thrown.
    public static void registerRotationWatcher(IRotationWatcher rotationWatcher, int displayId) {
        try {
            getWindowManager().watchRotation(rotationWatcher, displayId);
        } catch (Exception e) {
            Log.e(TAG, "registerRotationWatcher, ", e);
        }
    }

    // Registration is silently skipped when the handle is missing or the call fails;
    // unregisterTaskStackListener mirrors it.
    public static void registerTaskStackListener(ITaskStackListener listener) {
        try {
            IActivityTaskManager_registerTaskStackListener.invoke(
                    getActivityTaskManager(), listener);
        } catch (Exception e) {
        }
    }

    // Pre-S stack removal; a missing handle or a failed call is ignored without logging.
    public static void removeStack(int stackId) {
        try {
            IActivityTaskManager_removeStack.invoke(
                    getActivityTaskManager(), stackId);
        } catch (Exception e) {
        }
    }

    // A missing handle or a failed call is ignored without logging.
    public static void removeTask(int taskId) {
        try {
            IActivityTaskManager_removeTask.invoke(
                    getActivityTaskManager(), taskId);
        } catch (Exception e) {
        }
    }

    // Does nothing on S and later; below S a missing handle or a failed call is ignored.
    public static void restartActivityProcessIfVisible(IBinder activityToken) {
        if (!IS_S) {
            try {
                IActivityTaskManager_restartActivityProcessIfVisible.invoke(
                        getActivityTaskManager(), activityToken);
            } catch (Exception e) {
            }
        }
    }

    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, and REORDER_TO_FRONT
    // brings an existing home activity forward instead of stacking a new one.
    public static void resumeLauncher(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launcher.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(launcher);
    }

    // Does a read-modify-write so flags already set on the params are kept. If the privateFlags
    // handle is null or access fails, the trace is printed and the params are left as they were.
    public static void setFlagNoMoveAnimation(WindowManager.LayoutParams layoutParams) {
        try {
            WindowManager_LayoutParams_privateFlags.set(layoutParams,
                    WindowManager_LayoutParams_privateFlags.getInt(layoutParams)
                            | WindowManager_LayoutParams_PRIVATE_FLAG_NO_MOVE_ANIMATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns whatever the service reports for the launch, or -1 when the handle is missing or the
    // call throws.
    public static int startActivityFromRecents(int taskId, Bundle options) {
        try {
            return (int) IActivityTaskManager_startActivityFromRecents.invoke(
                    getActivityTaskManager(), taskId, options);
        } catch (Exception e) {
        }
        return -1;
    }

    // Returns false when the hidden call is missing or throws; otherwise returns the service's
    // boolean result.
    public static boolean takePermission(@NonNull DragAndDropPermissions dragAndDropPermissions) {
        try {
            return (boolean) DragAndDropPermissions_takeTransient.invoke(dragAndDropPermissions);
        } catch (Exception e) {
        }
        return false;
    }

    // Read-write is tested first because its bits contain both the read-only and write-only bits,
    // so testing write-only first would turn read-write into O_WRONLY. A mode with none of the
    // three access bits throws. For example, MODE_READ_WRITE | MODE_CREATE gives O_RDWR | O_CREAT.
    public static int translateModePfdToPosix(int mode) {
        int res = 0;
        if ((mode & ParcelFileDescriptor.MODE_READ_WRITE)
                == ParcelFileDescriptor.MODE_READ_WRITE) {
            res = OsConstants.O_RDWR;
        } else if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY)
                == ParcelFileDescriptor.MODE_WRITE_ONLY) {
            res = OsConstants.O_WRONLY;
        } else if ((mode & ParcelFileDescriptor.MODE_READ_ONLY)
                == ParcelFileDescriptor.MODE_READ_ONLY) {
            res = OsConstants.O_RDONLY;
        } else {
            throw new IllegalArgumentException("Bad mode: " + mode);
        }
        // Create, truncate and append are each added on top of the access flag on their own, so
        // any mix of them may be set.
        if ((mode & ParcelFileDescriptor.MODE_CREATE)
                == ParcelFileDescriptor.MODE_CREATE) {
            res |= OsConstants.O_CREAT;
        }
        if ((mode & ParcelFileDescriptor.MODE_TRUNCATE)
                == ParcelFileDescriptor.MODE_TRUNCATE) {
            res |= OsConstants.O_TRUNC;
        }
        if ((mode & ParcelFileDescriptor.MODE_APPEND)
                == ParcelFileDescriptor.MODE_APPEND) {
            res |= OsConstants.O_APPEND;
        }
        return res;
    }

    // Mirror of registerForegroundInfoListener: only a missing class is caught and logged.
    public static void unregisterForegroundInfoListener(IForegroundInfoListener listener) {
        try {
            Class<?> processManager = Class.forName("miui.process.ProcessManager");
            ReflectUtil.callStaticObjectMethod(processManager, "unregisterForegroundInfoListener",
                    new Class[]{IForegroundInfoListener.class}, listener);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "unregisterForegroundInfoListener: ", e);
        }
    }

    // A missing handle or a failed call is ignored, like registration.
    public static void unregisterTaskStackListener(ITaskStackListener listener) {
        try {
            IActivityTaskManager_unregisterTaskStackListener.invoke(
                    getActivityTaskManager(), listener);
        } catch (Exception e) {
        }
    }

    // Gathers launcher activities for every profile of the current user; passing null as the
    // package asks for all packages. An empty list is returned when either system service is null.
    public static List<LauncherActivityInfo> getLauncherApps(Context context) {
        List<LauncherActivityInfo> launcherAppList = new ArrayList<>();
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final LauncherApps launcherApps = (LauncherApps) context.getSystemService(
                Context.LAUNCHER_APPS_SERVICE);

        if (userManager == null || launcherApps == null) {
            Logs.e(TAG, "getLauncherApps,mUserManager or mLauncherApps is null");
            return launcherAppList;
        }
        // Results are appended profile by profile, so the same package can appear once per
        // profile.
        for (UserHandle userHandle : userManager.getUserProfiles()) {
            launcherAppList.addAll(launcherApps.getActivityList(null, userHandle));
        }
        return launcherAppList;
    }
}
