package app.mirror.util;

/** Told of each task moved to another display (SystemOsHelper.moveAppToDisplayWithCallback). */
public interface ThreeArgCallback {
    void accept(String packageName, int taskId, int displayId);
}
