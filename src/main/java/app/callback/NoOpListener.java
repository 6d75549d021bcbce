/*
 * Listener whose three callbacks ignore their arguments; ListenerRegistry holds one as its
 * starting value, so events reported before a real listener is set are dropped.
 */
package app.callback;

public class NoOpListener implements Listener {
    public NoOpListener() {
    }

    @Override
    public void onStart(String deviceId, String tag, String taskId) {
    }

    @Override
    public void onFailure(String deviceId, String tag, String taskId, long timestamp, Exception exception, Integer errorCode) {
    }

    @Override
    public void onProgress(String deviceId, String tag, String taskId, long timestamp, int errorCode, int currentProgress) {
    }
}
