// Stand-in for the kit service's lock handle (com.drariro.kit.lock.DrariRoLock): request, yield and
// release one lock id; grants, denials and revocations go to the callbacks, grants also to the weak
// status listeners of every handle on the same lock.
package com.drariro.kit.lock;

import java.util.ArrayList;
import java.util.List;

public class DrariRoLock {
    private static final List<DrariRoLock> HANDLES = new ArrayList<>();

    private final String lockId;
    private final String tag;
    private final DrariRoLockCallback callback;
    private LockStatusListener statusListener;

    DrariRoLock(String lockId, String tag, DrariRoLockCallback callback) {
        this.lockId = lockId;
        this.tag = tag;
        this.callback = callback;
        synchronized (LockProviderFacade.HOLDERS) {
            HANDLES.add(this);
        }
    }

    public int requestLock() {
        return requestLock(0);
    }

    public int requestLock(long timeoutMs) {
        DrariRoLock holder;
        synchronized (LockProviderFacade.HOLDERS) {
            holder = LockProviderFacade.HOLDERS.get(lockId);
            if (holder == null || holder == this) {
                LockProviderFacade.HOLDERS.put(lockId, this);
                holder = null;
            }
        }
        if (holder == null) {
            granted();
            return 0;
        }
        if (holder.callback.onAcceptUnlock(lockId, tag, holder.tag)) {
            holder.callback.onBeforeLockRevoke(lockId, holder.tag);
            synchronized (LockProviderFacade.HOLDERS) {
                LockProviderFacade.HOLDERS.put(lockId, this);
            }
            holder.callback.onLockRevoked(lockId, holder.tag);
            granted();
        } else {
            callback.onRequestLockDenied(lockId, tag);
        }
        return 0;
    }

    private void granted() {
        callback.onLockGranted(lockId, tag);
        List<DrariRoLock> handles;
        synchronized (LockProviderFacade.HOLDERS) {
            handles = new ArrayList<>(HANDLES);
        }
        for (DrariRoLock h : handles) {
            if (h.lockId.equals(lockId) && h.statusListener != null) {
                h.statusListener.onLockGranted(lockId, tag, tag, tag);
            }
        }
    }

    public int requestUnlock() {
        synchronized (LockProviderFacade.HOLDERS) {
            if (LockProviderFacade.HOLDERS.get(lockId) == this) {
                LockProviderFacade.HOLDERS.remove(lockId);
            }
        }
        return 0;
    }

    public int release() {
        requestUnlock();
        synchronized (LockProviderFacade.HOLDERS) {
            HANDLES.remove(this);
        }
        return 0;
    }

    public LockHolder getCurrentLockHolder() {
        synchronized (LockProviderFacade.HOLDERS) {
            DrariRoLock holder = LockProviderFacade.HOLDERS.get(lockId);
            return holder == null ? LockHolder.NONE : new LockHolder(holder.tag);
        }
    }

    public void setWeakLockStatusListener(LockStatusListener listener) {
        statusListener = listener;
    }

    public void cleanLockStatusListener() {
        statusListener = null;
    }
}
