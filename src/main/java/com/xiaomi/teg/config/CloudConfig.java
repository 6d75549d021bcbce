/*
 * Static entry point for module configuration. init builds a one-thread background executor, a
 * main-thread handler and an observer list, loads all module data off the main thread and
 * schedules the first update check. Getters read the map that RuleManager produced and fall back
 * to the caller's default. Checks run on the main looper: once the stored interval has passed and
 * network access is enabled, data is fetched in the background if connected; if not, a
 * connectivity receiver waits for a connection and triggers a new check. A successful fetch that
 * changed data reloads the map and notifies each observer on the main thread.
 */
package com.xiaomi.teg.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.teg.config.data.ModuleData;
import com.xiaomi.teg.config.data.RuleManager;
import com.xiaomi.teg.config.util.DeviceUtil;
import com.xiaomi.teg.config.util.Logger;
import com.xiaomi.teg.config.util.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class CloudConfig {
    /**
     * The only message the handler acts on; updateIfNeeded removes queued copies before scheduling
     * the next one, so repeated triggers do not pile up.
     */
    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * At most one thread, created on demand and dropped after 60 s idle; tasks wait in an
     * unbounded queue and run one at a time in submission order.
     */
    private static Executor sBgExecutor;
    /**
     * Set first and never cleared, so a second init does nothing, even when given different
     * extraData.
     */
    private static boolean sHasInit = false;
    private static Handler sMainThreadHandler;
    private static HashMap<String, ModuleData> sModuleDatas;
    private static BroadcastReceiver sNetworkReceiver;
    private static ArrayList<ConfigObserver> sObservers;

    public interface ConfigObserver {
        public void onChanged();
    }

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, String extraData) {
        if (!sHasInit) {
            sHasInit = true;
            GlobalHolder.init(context, extraData);
            Prefs.init();
            sBgExecutor =
                new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
            sObservers = new ArrayList<ConfigObserver>();
            sMainThreadHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_CHECK_UPDATE:
                            updateIfNeeded();
                            break;
                        default:
                            break;
                    }
                }
            };
            // Empty until the background load swaps in RuleManager's map, so getters called before
            // then return their defaults.
            sModuleDatas = new HashMap<String, ModuleData>(1);
            sBgExecutor.execute(new Runnable() {
                public void run() {
                    loadConfigData();
                }
            });
            // The first check comes 3000 ms after init, once the load task is already queued.
            sMainThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, 3000L);
            return;
        }
    }

    private static void checkInit() {
        if (!sHasInit) {
            throw new IllegalArgumentException("Config sdk must init first!");
        }
    }

    /**
     * A missing module returns the default silently; a missing or wrongly typed key raises
     * JSONException, which is logged before the same default is returned. The other typed getters
     * below follow the same path.
     */
    public static boolean getBoolean(String moduleName, String key, boolean defaultValue) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            try {
                return data.ruleMap.getBoolean(key);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Returns a shallow clone of allRules so callers cannot change the stored list; null when the
     * module or its list is missing.
     */
    public static List<String> getDataLists(String moduleName) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            ArrayList<String> rules = data.allRules;
            if (rules != null) {
                return (ArrayList<String>) rules.clone();
            }
        }
        return null;
    }

    public static double getDouble(String moduleName, String key, double defaultValue) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            try {
                return data.ruleMap.getDouble(key);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
            }
        }
        return defaultValue;
    }

    public static int getInt(String moduleName, String key, int defaultValue) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            try {
                return data.ruleMap.getInt(key);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
            }
        }
        return defaultValue;
    }

    public static long getLong(String moduleName, String key, long defaultValue) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            try {
                return data.ruleMap.getLong(key);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
            }
        }
        return defaultValue;
    }

    public static String getString(String moduleName, String key, String defaultValue) {
        checkInit();
        ModuleData data = sModuleDatas.get(moduleName);
        if (data != null) {
            try {
                return data.ruleMap.getString(key);
            } catch (JSONException e) {
                Logger.e(e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Runs on the background executor: it replaces the map reference first and only then posts the
     * observer calls, so observers see the new data.
     */
    private static void loadConfigData() {
        sModuleDatas = RuleManager.getInstance().getAllModuleData();
        sMainThreadHandler.post(new Runnable() {
            public void run() {
                synchronized (CloudConfig.sObservers) {
                    // Walks from the end under the list lock; since the lock is reentrant, an
                    // observer may unregister itself in onChanged, and the removal only shifts
                    // entries already visited.
                    int i = CloudConfig.sObservers.size() - 1;
                    while (i >= 0) {
                        CloudConfig.sObservers.get(i).onChanged();
                        i--;
                    }
                }
            }
        });
    }

    /**
     * Registers only while sNetworkReceiver is null; the field is cleared when the receiver
     * unregisters itself.
     */
    private static void registerNetReceiver() {
        if (sNetworkReceiver == null) {
            Context appContext = GlobalHolder.getContext();
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            sNetworkReceiver = new BroadcastReceiver() {
                // onReceive runs on the main thread, so the connectivity test and the unregister
                // move to the background executor.
                public void onReceive(final Context context, Intent intent) {
                    final BroadcastReceiver receiver = this;
                    sBgExecutor.execute(new Runnable() {
                        public void run() {
                            if (DeviceUtil.isNetworkConnected()) {
                                try {
                                    // Swallowed because a second broadcast can queue another task
                                    // that tries to unregister a receiver already removed.
                                    context.unregisterReceiver(receiver);
                                } catch (IllegalArgumentException e) {
                                }
                                // Clears the field only if it still holds this receiver, so a
                                // newer registration is kept.
                                if (sNetworkReceiver == receiver) {
                                    sNetworkReceiver = null;
                                }
                                sMainThreadHandler.sendEmptyMessage(MSG_CHECK_UPDATE);
                            }
                        }
                    });
                }
            };
            appContext.registerReceiver(sNetworkReceiver, filter);
        }
    }

    /**
     * Ignores null and duplicates; observers are held strongly until unregistered.
     */
    public static void registerObserver(ConfigObserver observer) {
        checkInit();
        if (observer != null) {
            synchronized (sObservers) {
                if (!sObservers.contains(observer)) {
                    sObservers.add(observer);
                }
            }
        }
    }

    public static void setIsInternationalVersion(boolean isInternationalVersion) {
        boolean international = false;
        checkInit();
        // On MIUI the call is ignored and the stored flag is left as it was.
        if (!DeviceUtil.isMiui()) {
            if (isInternationalVersion) {
                international = true;
            }
            Prefs.setIsInternationalVersion(international);
        }
    }

    /**
     * Enabling triggers an immediate check; disabling only stores the flag, and later checks skip
     * fetching but keep rescheduling.
     */
    public static void setNetworkAccessEnabled(boolean isEnabled) {
        checkInit();
        Prefs.setNetworkAccessEnabled(isEnabled);
        if (isEnabled) {
            sMainThreadHandler.sendEmptyMessage(MSG_CHECK_UPDATE);
        }
    }

    public static void setStagingModeEnabled(boolean isEnabled) {
        checkInit();
        Prefs.setStagingModeEnabled(isEnabled);
        Logger.setDebugEnable(isEnabled);
    }

    public static void setUpdateInterval(int minutes) {
        checkInit();
        Logger.i("set update interval " + minutes);
        // Values outside 15 to 1440 minutes are logged and ignored (10 changes nothing); a valid
        // value triggers a check against the new interval.
        if (minutes >= 15 && minutes <= 1440) {
            Prefs.setUpdateIntervalInMinutes(minutes);
            sMainThreadHandler.sendEmptyMessage(MSG_CHECK_UPDATE);
        }
    }

    public static void unregisterObserver(ConfigObserver observer) {
        checkInit();
        if (observer != null) {
            synchronized (sObservers) {
                sObservers.remove(observer);
            }
        }
    }

    /**
     * Fetches at once, without checking the interval, the network-access flag or connectivity.
     */
    public static void updateData() {
        checkInit();
        updateDataFromServer();
    }

    private static void updateDataFromServer() {
        sBgExecutor.execute(new Runnable() {
            public void run() {
                ConfigDataUpdater.UpdateResult updateResult = ConfigDataUpdater.update();
                // The update time is saved on any success, changed or not, so a failed fetch
                // leaves the clock as it was and the next check tries again.
                if (updateResult.success) {
                    Prefs.setLastUpdateTime(System.currentTimeMillis());
                    if (updateResult.dataChanged) {
                        loadConfigData();
                    }
                }
            }
        });
    }

    private static void updateIfNeeded() {
        sMainThreadHandler.removeMessages(MSG_CHECK_UPDATE);
        long lastUpdateTime = Prefs.getLastUpdateTime();
        long intervalInMillis = ((Prefs.getUpdateIntervalInMinutes() * 60) * 1000L);
        long now = System.currentTimeMillis();
        if (Logger.isEnable()) {
            Logger.i("check: lastUpdate " + lastUpdateTime + " current " + now + " interval "
                    + intervalInMillis);
        }
        // With a 60 minute interval, a check 30 minutes after the last update takes the else
        // branch and waits the remaining 30; a check at 61 minutes is due.
        if ((now - lastUpdateTime) > intervalInMillis) {
            if (Prefs.isNetworkAccessEnabled()) {
                if (DeviceUtil.isNetworkConnected()) {
                    updateDataFromServer();
                } else {
                    registerNetReceiver();
                }
            }
            // Schedules a full interval even when fetching was skipped or is waiting for network;
            // the background fetch is not awaited.
            sMainThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, intervalInMillis);
        } else {
            sMainThreadHandler.sendEmptyMessageDelayed(MSG_CHECK_UPDATE,
                    (lastUpdateTime + intervalInMillis) - now);
        }
    }
}
