/*
 * Process-wide singleton that ties one ConnectionTask to a ConnectionLock request under the key
 * "IDM_DEVICE_ID". lock stores the task and requests the lock. The lock callbacks then release,
 * start or stop that task, track whether the lock is held, and keep the acquired request in
 * unlockCallback. unlock clears the task and resubmits that request on a named background task.
 */
package com.xiaomi.mirror.connection;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import app.lyra2.ConnectionLock;

public class P2pLockManager {
    /**
     * volatile so that the double-checked getInstance publishes a fully built instance.
     */
    public static volatile P2pLockManager instance;
    public ConnectionTask connection;
    /**
     * Static monitor held for every read or write of connection; the lock callbacks and unlock
     * share it.
     */
    public static final Object lockObject = new Object();
    /**
     * Set by onAcquired and cleared by onReleased; volatile so that isLocked sees writes made on
     * the callbacks' threads.
     */
    public volatile boolean locked = false;
    public ConnectionLock.LockRequest unlockCallback = null;

    public static Object getLockObject() {
        return lockObject;
    }

    public static ConnectionTask getConnection(P2pLockManager p2pLockManager) {
        return p2pLockManager.connection;
    }

    public static boolean setLocked(P2pLockManager p2pLockManager, boolean locked) {
        p2pLockManager.locked = locked;
        return locked;
    }

    public static ConnectionLock.LockRequest setUnlockCallback(P2pLockManager p2pLockManager, ConnectionLock.LockRequest request) {
        p2pLockManager.unlockCallback = request;
        return request;
    }

    public void unlock() {
        MirrorLogger.debug3("P2pLockBaseIDMConnect", "from IDM ADV unlock");
        // The work runs asynchronously, so unlock returns before connection is cleared.
        // unlockCallback is read outside lockObject, and resubmit is only called when a request
        // was recorded.
        Mirror.runNamedTask("idm-unlock", () -> {
            synchronized (lockObject) {
                this.connection = null;
            }
            ConnectionLock.LockRequest request = this.unlockCallback;
            if (request != null) {
                request.resubmit();
            }
        });
    }

    public static P2pLockManager getInstance() {
        if (instance == null) {
            synchronized (P2pLockManager.class) {
                if (instance == null) {
                    instance = new P2pLockManager();
                }
            }
        }
        return instance;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void lock(ConnectionTask connectionTask) {
        MirrorLogger.debug3("P2pLockBaseIDMConnect", "lock " + connectionTask);
        // A null task is ignored, and no lock is requested for it.
        if (connectionTask == null) {
            return;
        }
        synchronized (lockObject) {
            this.connection = connectionTask;
        }
        ConnectionLock.getInstance().requestLock("IDM_DEVICE_ID", new ConnectionLock.LockCallback() {
            @Override // app.lyra2.ConnectionLock.LockCallback
            public void onGranted() {
                synchronized (P2pLockManager.getLockObject()) {
                    if (P2pLockManager.getConnection(P2pLockManager.this) != null) {
                        P2pLockManager.getConnection(P2pLockManager.this).release();
                    }
                }
            }

            // Starts the stored task if it is still present, then records the lock as held and
            // keeps the request for unlock. Both of those fields are written outside lockObject.
            @Override // app.lyra2.ConnectionLock.LockCallback
            public void onAcquired(ConnectionLock.LockRequest request) {
                synchronized (P2pLockManager.getLockObject()) {
                    if (P2pLockManager.getConnection(P2pLockManager.this) != null) {
                        P2pLockManager.getConnection(P2pLockManager.this).start();
                    }
                }
                P2pLockManager.this.locked = true;
                P2pLockManager.this.unlockCallback = request;
            }

            @Override // app.lyra2.ConnectionLock.LockCallback
            public void onDenied() {
                synchronized (P2pLockManager.getLockObject()) {
                    if (P2pLockManager.getConnection(P2pLockManager.this) != null) {
                        P2pLockManager.getConnection(P2pLockManager.this).stop();
                    }
                }
            }

            @Override // app.lyra2.ConnectionLock.LockCallback
            public void onReleased() {
                P2pLockManager.this.locked = false;
            }
        });
    }
}
