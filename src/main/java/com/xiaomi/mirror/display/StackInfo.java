/*
 * Turns a platform stack-info object into a plain holder of stack id, task ids and names, top
 * activity, display, visibility and windowing mode by reading its fields through reflection. The
 * windowing mode is taken from the object's Configuration, through that Configuration's
 * windowConfiguration field. Every field is looked up by exact name on the runtime class.
 */
package com.xiaomi.mirror.display;

import android.annotation.SuppressLint;
import android.app.WindowConfiguration;
import android.content.ComponentName;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.Arrays;

public class StackInfo {
    /**
     * This is the name of the Configuration field that holds the WindowConfiguration.
     */
    public static String FIELD_WINDOW_CONFIGURATION = "windowConfiguration";
    public int stackId;
    public int[] taskIds;
    public String[] taskNames;
    public ComponentName topActivity;
    public int displayId;
    public boolean visible;
    public int windowingMode;

    public StackInfo(int stackId, int[] taskIds, String[] taskNames, ComponentName topActivity, int displayId,
                     boolean visible, int windowingMode) {
        this.stackId = stackId;
        this.taskIds = taskIds;
        this.taskNames = taskNames;
        this.topActivity = topActivity;
        this.displayId = displayId;
        this.visible = visible;
        this.windowingMode = windowingMode;
    }

    @SuppressLint("PrivateApi")
    public static StackInfo parse(Object stackInfo) {
        Class clazzSI = stackInfo.getClass();
        StackInfo result = null;
        try {
            Field configurationField = clazzSI.getDeclaredField("configuration");
            Configuration configuration = (Configuration) configurationField.get(stackInfo);
            Field windowConfiguration = Configuration.class.getDeclaredField(FIELD_WINDOW_CONFIGURATION);
            WindowConfiguration wc = (WindowConfiguration) windowConfiguration.get(configuration);
            // If windowConfiguration is null, the mode stays WINDOWING_MODE_UNDEFINED instead of
            // failing the parse.
            int windowingMode = WindowConfiguration.WINDOWING_MODE_UNDEFINED;
            if (wc != null) {
                windowingMode = wc.getWindowingMode();
            }
            // The fields are read in argument order, so one missing name stops the whole parse and
            // no partial result is kept.
            result = new StackInfo(
                    clazzSI.getDeclaredField("stackId").getInt(stackInfo),
                    (int[]) clazzSI.getDeclaredField("taskIds").get(stackInfo),
                    (String[]) clazzSI.getDeclaredField("taskNames").get(stackInfo),
                    (ComponentName) clazzSI.getDeclaredField("topActivity").get(stackInfo),
                    clazzSI.getDeclaredField("displayId").getInt(stackInfo),
                    clazzSI.getDeclaredField("visible").getBoolean(stackInfo),
                    windowingMode);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "StackInfo{" +
                "stackId=" + stackId +
                ", taskIds=" + Arrays.toString(taskIds) +
                ", taskNames=" + Arrays.toString(taskNames) +
                ", topActivity=" + topActivity +
                ", displayId=" + displayId +
                ", visible=" + visible +
                ", windowingMode=" + windowingMode +
                '}';
    }
}
