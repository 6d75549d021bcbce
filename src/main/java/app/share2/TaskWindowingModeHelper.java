/*
 * Switches one task into a windowing mode whose bounds cover its whole display, using hidden
 * framework APIs reached through reflection. setTaskWindowingMode reads the display's real size,
 * gets the ActivityTaskManager service, finds the task's record on that display with
 * findTaskRecord, and applies a WindowContainerTransaction that sets mode and bounds together. The
 * fullscreen and multi-window wrappers only choose the mode value, and every failure path returns
 * false.
 */
package app.share2;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.xiaomi.mirror.MirrorLogger;

import java.util.List;

import app.mirror.util.ReflectionUtils;

public abstract class TaskWindowingModeHelper {
    private static final String TAG = "TaskWindowingModeHelper";
    /**
     * Passed as the int mode argument of WindowContainerTransaction.setWindowingMode.
     */
    private static final int WINDOWING_MODE_FULLSCREEN = 1;
    private static final int WINDOWING_MODE_MULTI_WINDOW = 6;

    /**
     * Calls getTasks with 200, false, false and the display id, then returns the first entry whose
     * taskId field equals pTaskId. Null entries and entries whose taskId is not an Integer are
     * skipped; a null list or no match gives null.
     */
    public static Object findTaskRecord(@javax.annotation.Nonnull final Object pAtms, final int pTaskId, final int pDisplayId) {
        List<Object> tasks = (List<Object>) ReflectionUtils.invokeMethodOnObject(pAtms, "getTasks", new Class[]{int.class, boolean.class, boolean.class, int.class}, 200, false, false, pDisplayId);
        if (tasks == null) {
            return null;
        }
        for (Object task : tasks) {
            if (task == null) {
                continue;
            }
            final Object fieldValue = ReflectionUtils.getFieldValue(task, "taskId");
            if (fieldValue instanceof Integer && ((Integer) fieldValue) == pTaskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Uses real metrics, which do not subtract system decoration, so the rect spans the whole
     * display from the origin; a 1080 by 2400 display gives Rect(0, 0, 1080, 2400). Null when the
     * service or display is missing.
     */
    public static Rect getDisplayBounds(final Context pContext, final int pDisplayId) {
        DisplayManager displayManager = (DisplayManager) pContext.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return null;
        }
        Display display = displayManager.getDisplay(pDisplayId);
        if (display == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean setTaskToFullscreen(@javax.annotation.Nonnull Context pContext, final int pTaskId, final int pDisplayId) {
        return setTaskWindowingMode(pContext, pTaskId, pDisplayId, WINDOWING_MODE_FULLSCREEN);
    }

    public static boolean setTaskToMultiWindow(@javax.annotation.Nonnull Context pContext, final int pTaskId, final int pDisplayId) {
        return setTaskWindowingMode(pContext, pTaskId, pDisplayId, WINDOWING_MODE_MULTI_WINDOW);
    }

    /**
     * Any throwable from the reflective calls is caught and logged, so callers only ever see false
     * on failure.
     */
    public static boolean setTaskWindowingMode(@javax.annotation.Nonnull Context pContext, final int pTaskId, final int pDisplayId, final int pWindowingMode) {
        try {
            final Rect displayBounds = getDisplayBounds(pContext, pDisplayId);
            if (displayBounds == null) {
                MirrorLogger.warn3(TAG, "Display not found. displayId=" + pDisplayId);
                return false;
            }
            Class activityTaskManager = ReflectionUtils.loadClass("android.app.ActivityTaskManager");
            Object atms = ReflectionUtils.invokeStaticMethod(activityTaskManager, "getService", null);
            if (atms == null) {
                MirrorLogger.warn3(TAG, "ActivityTaskManager.getService() failed");
                return false;
            }
            final Object taskRecord = findTaskRecord(atms, pTaskId, pDisplayId);
            if (taskRecord == null) {
                MirrorLogger.warn3(TAG, "Task not found. taskId=" + pTaskId + " displayId=" + pDisplayId);
                return false;
            }
            Object token = ReflectionUtils.getFieldValue(taskRecord, "token");
            if (token == null) {
                MirrorLogger.warn3(TAG, "Task token is null. taskId=" + pTaskId);
                return false;
            }
            Class windowContainerTransactionClass = ReflectionUtils.loadClass("android.window.WindowContainerTransaction");
            Object wct = ReflectionUtils.createInstance(windowContainerTransactionClass);
            Class windowContainerTokenClass = ReflectionUtils.loadClass("android.window.WindowContainerToken");
            // Mode and bounds are queued on the same transaction and take effect together when
            // applyTransaction runs below.
            ReflectionUtils.invokeMethodOnObject(wct, "setWindowingMode", new Class[]{windowContainerTokenClass, int.class}, token, pWindowingMode);
            ReflectionUtils.invokeMethodOnObject(wct, "setBounds", new Class[]{windowContainerTokenClass, Rect.class}, token, displayBounds);
            Object wcController = ReflectionUtils.invokeMethodOnObject(atms, "getWindowOrganizerController", null);
            if (wcController == null) {
                MirrorLogger.warn3(TAG, "getWindowOrganizerController failed");
                return false;
            }
            ReflectionUtils.invokeMethodOnObject(wcController, "applyTransaction", new Class[]{windowContainerTransactionClass}, wct);
            MirrorLogger.info3(TAG, "Set to " + pWindowingMode + " full-display ok. taskId=" + pTaskId + " displayId=" + pDisplayId + " bounds=" + displayBounds);
            return true;
        } catch (final Throwable t) {
            MirrorLogger.error2(TAG,"setTaskToWindowingMode failed", t);
            return false;
        }
    }
}
