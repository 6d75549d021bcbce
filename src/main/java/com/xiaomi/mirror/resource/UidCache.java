/*
 * Caches package names per uid in a lazily created singleton, asking the package manager only on a
 * miss.
 */
package com.xiaomi.mirror.resource;

import android.util.SparseArray;

import com.xiaomi.mirror.Mirror;

public class UidCache {

    public final SparseArray<String> mUidName;

    public static String getUidName(int uid) {
        String name = Holder.INSTANCE.mUidName.get(uid);
        // A null name is stored but still reads as a miss, so it is asked for again next time.
        if (name == null) {
            name = Mirror.getInstance().getPackageManager().getNameForUid(uid);
            Holder.INSTANCE.mUidName.put(uid, name);
        }
        return name;
    }

    private UidCache() {
        mUidName = new SparseArray<>();
    }

    public static final class Holder {
        public static final UidCache INSTANCE = new UidCache();
    }
}
