/*
 * Memoizes package names by UID in one process-wide instance held by Holder. PackageManager is
 * asked at most once for each UID that has a name.
 */
package app.remote;

import android.util.SparseArray;

import com.xiaomi.mirror.Mirror;

// UID 到包名的缓存
public class UidNameCache {
    public final SparseArray<String> cache = new SparseArray<>();

    public UidNameCache() {
    }

    // 通过UID获取PackageName
    public static String getPackageNameForUid(int uid) {
        String appName = Holder.getInstance().cache.get(uid);
        // A null name from PackageManager is stored, but it reads back as a miss, so that UID is
        // looked up again each time.
        if (appName == null) {
            appName = Mirror.getApp().getPackageManager().getNameForUid(uid);
            Holder.getInstance().cache.put(uid, appName);
        }
        return appName;
    }

    public abstract static class Holder {
        public static final UidNameCache instance = new UidNameCache();

        public static UidNameCache getInstance() {
            return Holder.instance;
        }
    }
}
