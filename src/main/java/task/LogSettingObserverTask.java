package task;

import com.xiaomi.continuity.netbus.utils.Log;

/**
 * Reads the log level setting and tells the observer, on the thread that runs it.
 */
public class LogSettingObserverTask implements Runnable {
    private final Log.LogSettingObserver observer;

    public LogSettingObserverTask(Log.LogSettingObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        Log.notifyLogLevel(observer);
    }
}
