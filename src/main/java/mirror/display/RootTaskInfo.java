/*
 * Captures a snapshot of a root task from an Android TaskInfo object, reading members the public
 * API does not expose through reflection. fromTaskInfo gathers every value and returns null if any
 * required lookup or invocation fails. parentIsSoScRoot alone is optional and defaults to false.
 * The reflected member names are held in mutable static strings, so lookups follow whatever those
 * strings contain at call time.
 */
package mirror.display;

import android.app.PictureInPictureParams;
import android.app.TaskInfo;
import android.content.ComponentName;

import java.util.Arrays;

/**
 * A plain mutable holder whose fields are all public.
 */
public class RootTaskInfo {

    public int taskId;
    public int displayId;
    public int windowingMode;
    public int[] childTaskIds;
    public String[] childTaskNames;
    public ComponentName topActivity;
    public ComponentName baseActivity;
    public boolean visible;
    public PictureInPictureParams pictureInPictureParams;
    public boolean parentIsSoScRoot;

    public int userId;
    /** The activity type of the task (standard, home, recents...), from TaskInfo.getActivityType(). */
    public int activityType;

    /**
     * Names used by fromTaskInfo for reflective lookups.
     */
    public static String displayIdField = "displayId";
    public static String windowingModeMethod = "getWindowingMode";
    public static String pictureInPictureParamsMethod = "getPictureInPictureParams";
    public static String parentIsSoScRootField = "parentIsSoScRoot";

    /**
     * Stores the arrays by reference. activityType is not a parameter, so it stays 0 unless set
     * afterwards, as fromTaskInfo does.
     */
    public RootTaskInfo(int taskId, int displayId, int windowingMode, int[] childTaskIds, String[] childTaskNames,
        ComponentName topActivity, ComponentName baseActivity, boolean visible,
            PictureInPictureParams pictureInPictureParams, boolean parentIsSoScRoot, int userId) {
        this.taskId = taskId;
        this.displayId = displayId;
        this.windowingMode = windowingMode;
        this.childTaskIds = childTaskIds;
        this.childTaskNames = childTaskNames;
        this.topActivity = topActivity;
        this.baseActivity = baseActivity;
        this.visible = visible;
        this.pictureInPictureParams = pictureInPictureParams;
        this.parentIsSoScRoot = parentIsSoScRoot;
        this.userId = userId;
    }

    public static RootTaskInfo fromTaskInfo(Object o) {
        Class clazz = o.getClass();
        // The cast sits outside the try, so a non-TaskInfo argument throws instead of yielding
        // null.
        TaskInfo taskInfo = (TaskInfo) o;
        RootTaskInfo rootTaskInfo = null;
        try {
            // displayId, userId, the windowing mode and the picture-in-picture params are looked
            // up on TaskInfo.class. The child ids, child names and visible are looked up on the
            // runtime class. getDeclaredField does not search superclasses, so those three must be
            // declared on the concrete class itself.
            int displayId = TaskInfo.class.getDeclaredField(displayIdField).getInt(o);
            int userId = TaskInfo.class.getDeclaredField("userId").getInt(o);

            int windowingMode = (int) TaskInfo.class.getDeclaredMethod(windowingModeMethod).invoke(o);
            int[] childTaskIds = (int[]) clazz.getDeclaredField("childTaskIds").get(o);
            String[] childTaskNames = (String[]) clazz.getDeclaredField("childTaskNames").get(o);
            boolean visible = clazz.getDeclaredField("visible").getBoolean(o);
            PictureInPictureParams pictureInPictureParams =
                    (PictureInPictureParams) TaskInfo.class.getDeclaredMethod(pictureInPictureParamsMethod).invoke(o);
            boolean parentIsSoScRoot = false;
            // A missing or unreadable field leaves the value false instead of failing the whole
            // snapshot.
            try {
                parentIsSoScRoot = TaskInfo.class.getDeclaredField(parentIsSoScRootField).getBoolean(o);
            } catch (Exception ignore) {
            }
            rootTaskInfo = new RootTaskInfo(taskInfo.taskId, displayId, windowingMode, childTaskIds, childTaskNames,
                    taskInfo.topActivity, taskInfo.baseActivity, visible, pictureInPictureParams,
                    parentIsSoScRoot, userId);
            rootTaskInfo.activityType = taskInfo.getActivityType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootTaskInfo;
    }

    @Override
    public String toString() {
        // userId, activityType and pictureInPictureParams are left out of the text.
        return "RootTaskInfo{" +
                "taskId=" + taskId +
                ", displayId=" + displayId +
                ", windowingMode=" + windowingMode +
                ", childTaskIds=" + Arrays.toString(childTaskIds) +
                ", childTaskNames=" + Arrays.toString(childTaskNames) +
                ", topActivity=" + topActivity +
                ", baseActivity=" + baseActivity +
                ", visible=" + visible +
                ", parentIsSoScRoot=" + parentIsSoScRoot +
                '}';
    }
}
