/*
 * Callback contract for a device task: its start, a failure with exception and an optional boxed
 * error code, and timestamped progress.
 */
package app.callback;

public interface Listener {
    void onStart(String deviceId, String tag, String taskId);

    void onFailure(
            String deviceId, String tag, String taskId, long timestamp, Exception exception, Integer errorCode);

    void onProgress(
            String deviceId,
            String tag,
            String taskId,
            long timestamp,
            int errorCode,
            int currentProgress);
}
