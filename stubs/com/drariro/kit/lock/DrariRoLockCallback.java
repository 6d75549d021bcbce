// Stand-in for the kit service's lock callback (com.drariro.kit.lock.DrariRoLockCallback).
package com.drariro.kit.lock;

public interface DrariRoLockCallback {
    void onRequestLockDenied(String lockId, String tag);

    void onLockGranted(String lockId, String tag);

    void onLockRevoked(String lockId, String tag);

    default void onBeforeLockRevoke(String lockId, String tag) {
    }

    /** The holder is asked to yield to a requester: true lets it go. */
    boolean onAcceptUnlock(String lockId, String requesterTag, String holderTag);
}
