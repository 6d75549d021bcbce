// Stand-in for the connection service SDK's log-level hand-off (task.LogSettingObserverTask): tells one
// observer the current log level from the settings, on the thread that runs it.
package task;

import com.xiaomi.continuity.netbus.utils.Log;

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
