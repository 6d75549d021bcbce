/*
 * Acts as a one-shot signal: lockNotify sets the flag and wakes one thread blocked in lockWait,
 * which waits at most the given milliseconds. No method here clears the flag, so after the first
 * notify every lockWait returns at once.
 */
package com.xiaomi.mirror.resource;

public class BooleanLock {
    public volatile Boolean mLock = false;
    public static final long TIMEOUT_WAIT_P2P_MESSAGE = 3000;

    public void lockNotify() {
        if (!mLock) {
            synchronized (this) {
                if (!mLock) {
                    mLock = true;
                    notify();
                }
            }
        }
    }

    public void lockWait(long timeout) {
        if (!mLock) {
            synchronized (this) {
                // The flag is read again while holding the monitor, so a notify that lands between
                // the first check and wait is not missed.
                if (!mLock) {
                    try {
                        wait(timeout);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
