/*
 * Collects, for each package that declares one, a capability string taken from the meta-data of
 * broadcast receivers that answer the query action. The host package is always listed as "nfc".
 * The result is computed once under a double-checked lock and cached; getCapabilities triggers
 * that first load with the Mirror instance as context and then returns the cached map.
 */
package com.xiaomi.mirror.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapabilityManager {
    public static final String TAG = "CapabilityManager";
    public static final String ACTION_QUERY_CAPABILITY = "com.xiaomi.mirror.action.QUERY_CAPABILITY";
    public static final String KEY_META_DATA_MIRROR_CAPABILITY = "com.xiaomi.mirror.capability";

    /**
     * volatile so that the unlocked first check in init sees the write made inside the lock.
     */
    public volatile boolean mInited;
    /**
     * init replaces this map as a whole; this class never edits it in place.
     */
    public Map<String, String> mCapabilitiesCache = new HashMap<>();

    public final Object mMutex = new Object();

    /**
     * The JVM creates the instance the first time getInstance touches this holder class, and class
     * initialization runs only once even across threads.
     */
    public static class HOLDER {
        public static final CapabilityManager sInstance = new CapabilityManager();
    }

    public static CapabilityManager getInstance() {
        return HOLDER.sInstance;
    }

    private CapabilityManager() {

    }

    private Map<String, String> queryCapabilities(Context context) {
        Map<String, String> capabilities = new HashMap<>();
        if (context == null) {
            return capabilities;
        }
        // A receiver in the host package that carries the meta-data key later replaces this "nfc"
        // entry, since put overwrites.
        capabilities.put(context.getPackageName(), "nfc");
        Intent intent = new Intent(ACTION_QUERY_CAPABILITY);

        List<ResolveInfo> resolveInfoList = context.getApplicationContext().getPackageManager()
                .queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        if (resolveInfoList == null) {
            return capabilities;
        }
        for (ResolveInfo info : resolveInfoList) {
            String packageName = info.activityInfo.packageName;
            String capability = null;
            if (info.activityInfo.metaData != null) {
                // GET_META_DATA in the query is what makes metaData available here; without it the
                // bundle is not filled.
                capability = info.activityInfo.metaData.getString(KEY_META_DATA_MIRROR_CAPABILITY);
            }
            Log.e(TAG, "package:" + packageName + " capability:" + capability);
            // Receivers with no package or no capability value are still logged above, but they
            // are left out of the map.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(capability)) {
                continue;
            }
            capabilities.put(packageName, capability);
        }
        return capabilities;
    }

    public Map<String, String> getCapabilities() {
        init(Mirror.getInstance());
        // Returns the cached map itself, not a copy.
        return mCapabilitiesCache;
    }

    public void init(Context context) {
        // A null context is only logged. init still runs, queryCapabilities returns an empty map
        // and mInited becomes true, so later calls keep that empty result.
        if (context == null) {
            Logs.e(TAG, "init failed. Context is null");
        }
        if (!mInited) {
            synchronized (mMutex) {
                if (!mInited) {
                    mCapabilitiesCache = queryCapabilities(context);
                    mInited = true;
                    Logs.d(TAG, "init finished");
                }
            }
        }
    }

    private boolean isCacheVaild() {
        return false;
    }
}
