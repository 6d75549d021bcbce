/*
 * Keeps report parameters in memory, grouped by tip, in one store shared through a lazily created
 * singleton. Each tip maps to its own synchronized key/value map: add creates that map on first
 * use and later adds or replaces keys, get returns the live map or null, and remove drops a tip
 * together with all its keys.
 */
package com.xiaomi.mirror.report;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportParamsStore {


    public static final String PARAMS_START_TIME = "startTime";
    public static final String PARAMS_SEND_TIME = "sendTime";
    public static final String PARAMS_PRIOR_APP_PACKAGE = "priorAppPackage";
    public static final String PARAMS_TERMINAL = "terminal";
    public static final String PARAMS_RECEIVE_TIME = "receiveTime";
    public static final String TIP_RELAY_DOCK_EXPOSE = "758.9.1.1.23564";

    /**
     * Volatile so the double-checked lock in getInstance does not publish a partly built store.
     */
    public static volatile ReportParamsStore sInstance;
    public Map<String, Map<String, Object>> mCacheMap = new ConcurrentHashMap<>();


    public static ReportParamsStore getInstance() {
        if (sInstance == null) {
            synchronized (ReportParamsStore.class) {
                if (sInstance == null) {
                    sInstance = new ReportParamsStore();
                }
            }
        }
        return sInstance;
    }


    /**
     * Synchronized so that two first adds for one tip cannot each create a map and lose the
     * other's entry. Example: add(t,"a",1) then add(t,"b",2) leaves one map {a=1, b=2}.
     */
    public synchronized void add(String tip, String key, Object values) {
        if (mCacheMap.get(tip) == null) {
            Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());
            map.put(key, values);
            mCacheMap.put(tip, map);
        } else {
            mCacheMap.get(tip).put(key, values);
        }
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show up in the cache.
     */
    public Map get(String tip) {
        return mCacheMap.get(tip);
    }


    public void remove(String tip) {
        mCacheMap.remove(tip);
    }


}
