// Stand-in for the kit service's device-local lock provider (com.drariro.kit.lock.LockProviderFacade):
// one holder per lock id in this process; a request for a held lock asks the holder to yield.
package com.drariro.kit.lock;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LockProviderFacade {
    static final Map<String, DrariRoLock> HOLDERS = new HashMap<>();

    public static DrariRoLock requireLock(Context context, String lockId, String tag, DrariRoLockCallback callback) {
        return new DrariRoLock(lockId, tag, callback);
    }
}
