/*
 * Turns a platform root-task object into a plain holder of its task id, display, windowing mode,
 * child tasks, activities and visibility, so callers need no reflection. parse reads the public
 * TaskInfo fields directly. It reads displayId and the windowing mode from TaskInfo through
 * reflection, and the child and visibility fields from the object's own runtime class.
 */
package com.xiaomi.mirror.display;

import android.annotation.SuppressLint;
import android.app.TaskInfo;
import android.content.ComponentName;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class RootTaskInfo {
    /**
     * displayId is looked up as a declared field of TaskInfo, and getWindowingMode as a declared
     * method of TaskInfo.
     */
    public static String FIELD_DISPLAY_ID = "displayId";
    public static String FIELD_GET_WINDOWING_MODE = "getWindowingMode";

    public int taskId;
    public int displayId;
    public int windowingMode;
    public int[] childTaskIds;
    public String[] childTaskNames;
    public ComponentName topActivity;
    public ComponentName baseActivity;
    public boolean visible;

    public RootTaskInfo(int taskId, int displayId, int windowingMode, int[] childTaskIds, String[] childTaskNames,
                        ComponentName topActivity, ComponentName baseActivity, boolean visible) {
        this.taskId = taskId;
        this.displayId = displayId;
        this.windowingMode = windowingMode;
        this.childTaskIds = childTaskIds;
        this.childTaskNames = childTaskNames;
        this.topActivity = topActivity;
        this.baseActivity = baseActivity;
        this.visible = visible;
    }


    @SuppressLint("PrivateApi")
    public static RootTaskInfo parse(Object rootTaskInfo) {
        RootTaskInfo result = null;
        // getDeclaredField on the runtime class finds only fields declared on that exact class,
        // not ones it inherits.
        Class clazzRTI = rootTaskInfo.getClass();
        TaskInfo taskInfo = (TaskInfo) rootTaskInfo;
        try {
            Field displayIdField = TaskInfo.class.getDeclaredField(FIELD_DISPLAY_ID);
            Method FIELD_WINDOWING_MODE = TaskInfo.class.getDeclaredMethod(FIELD_GET_WINDOWING_MODE);
            // setAccessible is never called, so every member must already be accessible. An access
            // error, a missing member or a null windowing mode being unboxed is caught below, and
            // parse then returns null.
            result = new RootTaskInfo(taskInfo.taskId,
                    displayIdField.getInt(taskInfo),
                    (Integer) FIELD_WINDOWING_MODE.invoke(taskInfo),
                    (int[]) clazzRTI.getDeclaredField("childTaskIds").get(rootTaskInfo),
                    (String[]) clazzRTI.getDeclaredField("childTaskNames").get(rootTaskInfo),
                    taskInfo.topActivity,
                    taskInfo.baseActivity,
                    clazzRTI.getDeclaredField("visible").getBoolean(rootTaskInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "RootTaskInfo{" +
                "taskId=" + taskId +
                ", displayId=" + displayId +
                ", windowingMode=" + windowingMode +
                ", childTaskIds=" + Arrays.toString(childTaskIds) +
                ", childTaskNames=" + Arrays.toString(childTaskNames) +
                ", topActivity=" + topActivity +
                ", baseActivity=" + baseActivity +
                ", visible=" + visible +
                '}';
    }
}
