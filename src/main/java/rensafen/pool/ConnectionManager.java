/*
 * Keeps transfer tasks keyed by pool index and tears them down. addPool registers a RensaFenTask
 * only when a group session exists for the terminal, and gives the task a callback that removes
 * its entry and releases that session. cancelAllTasks shuts down every task held in
 * rensafenSender.pools. cleanDragFiles clears the cache under the task name clean_drag_files via
 * Mirror.runNamedTask.
 */
package rensafen.pool;

import android.os.Environment;
import android.util.SparseArray;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.rensafen.RensaFenTask;

import java.io.File;

import app.mirror.util.CacheDirUtils;

public class ConnectionManager {
    /**
     * Maps pool index to its RensaFenTask; calling addPool again with the same index replaces the
     * earlier entry.
     */
    public final SparseArray pools = new SparseArray();

    public static void cleanDragFiles() {
        Mirror.runNamedTask("clean_drag_files", () -> {
            MirrorLogger.debug3("RensaFenTaskManager", "clean_drag_files");
            try {
                File dir = Environment.getExternalStorageDirectory();
                // The cache is cleared only when external storage resolves and exists; any
                // exception is swallowed, so the task ends quietly.
                if (dir != null && dir.exists()) {
                    CacheDirUtils.clearCache(1);
                }
            } catch (Exception e) {
            }
        });
    }

    public void addPool(RemoteDevice terminal, int index, int maxDownstreamBandwidth, int maxUpstreamBandwidth) {
        AdvConnectionReference connection = ConnectionManagerImpl.getInstance().getGroupSessionForLocal((Terminal) terminal);
        if (connection != null) {
            pools.put(index,
                new RensaFenTask((Terminal) terminal, index, maxDownstreamBandwidth, maxUpstreamBandwidth, () -> {
                    // This callback drops the entry for this index and releases the session
                    // obtained above.
                    pools.remove(index);
                    connection.release();
                }));
        }
    }

    /** The advanced link is gone: every running transfer is cancelled. */
    public static void cancelAllTasks() {
        // The loop walks a clone, so entries removed during shutdown do not shift indices while it
        // iterates.
        SparseArray running = ConnectionManagerImpl.getInstance().rensafenSender.pools.clone();
        for (int i = 0; i < running.size(); i++) {
            ((RensaFenTask) running.valueAt(i)).shutdown(true);
        }
    }
}
