/*
 * Tracks running RensaFen tasks by task type. newTask first keeps an advanced connection to the
 * terminal and creates a task only if that succeeds. The task receives a callback that removes its
 * map entry and releases the connection reference. shutdown stops and removes every task still
 * tracked. The map is not locked.
 */
package com.xiaomi.mirror.rensafen;

import android.util.SparseArray;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

public class RensaFenTaskManager {
    public final SparseArray<RensaFenTask> mTaskMap = new SparseArray<>();

    public void newTask(Terminal terminal, int taskType, int executorType, int operation) {
        AdvConnectionReference reference = ConnectionManagerImpl.get().keepAdvConnection((TerminalImpl) terminal);
        if (reference != null) {
            // put overwrites any earlier entry for the same taskType in the map.
            mTaskMap.put(taskType, new RensaFenTask(terminal, taskType, executorType, operation,
                    () -> {
                        mTaskMap.remove(taskType);
                        reference.release();
                    }
            ));
        }
    }

    public void shutdown() {
        // Walks from the end so that removeAt does not shift entries that have not been visited
        // yet.
        for (int i = mTaskMap.size() - 1; i >= 0; i--) {
            RensaFenTask task = mTaskMap.valueAt(i);
            task.shutdown(true);
            mTaskMap.removeAt(i);
        }
    }
}
