// Stand-in for the kit service's lock status listener (com.drariro.kit.lock.LockStatusListener).
package com.drariro.kit.lock;

public interface LockStatusListener {
    void onLockGranted(String resource, String tag, String holder, String bizId);
}
