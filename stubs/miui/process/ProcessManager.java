// Stand-in for the OS vendor framework's process service (miui.process.ProcessManager): keeps the
// current foreground app and the registered listeners; setForegroundInfo (called by a run or a test
// when the foreground app changes) tells every listener.
package miui.process;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ProcessManager {
    private static final List<IForegroundInfoListener> LISTENERS = new ArrayList<>();
    private static ForegroundInfo current = new ForegroundInfo();

    public static void registerForegroundInfoListener(IForegroundInfoListener listener) {
        synchronized (LISTENERS) {
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
    }

    public static void unregisterForegroundInfoListener(IForegroundInfoListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    /** The foreground app changed: records it and tells every listener. */
    public static void setForegroundInfo(String packageName, int uid, int displayId) {
        ForegroundInfo info = new ForegroundInfo();
        info.mForegroundPackageName = packageName;
        info.mForegroundUid = uid;
        info.mForegroundDisplayId = displayId;
        info.mLastForegroundPackageName = current.mForegroundPackageName;
        List<IForegroundInfoListener> listeners;
        synchronized (LISTENERS) {
            current = info;
            listeners = new ArrayList<>(LISTENERS);
        }
        for (IForegroundInfoListener l : listeners) {
            try {
                l.onForegroundInfoChanged(info);
            } catch (RemoteException e) {
                unregisterForegroundInfoListener(l);
            }
        }
    }
}
