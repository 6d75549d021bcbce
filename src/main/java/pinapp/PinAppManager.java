/*
 * Keeps, per remote device, the set of apps that may be pinned, and keeps the local pinned-app
 * store in step with it. On a tablet, initDistData connects to a distributed data service and
 * subscribes deviceListener. Each pushed update or pulled sync result is parsed by updateFromPhone
 * into appsByDevice, and removeStaleApps then deletes that device's stored pins that are no longer
 * listed, broadcasting each removal. On a phone, initDistData instead hands the supported app ids
 * and package names to a content provider. The store methods go through PinAppDbHelper, and sync
 * filters incoming pins against appsByDevice.
 */
package pinapp;

import networking.TrustedDeviceManager;

import app.distdata.DistDataClient;
import app.distdata.DistDataManager;
import app.distdata.ServiceFlagHolder;
import app.distdata.SyncEntity;

import callback.listener.FallbackResultListener;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.mirror.util.DragDropUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.SettingsUtils;

import app.message3.LyraUtils;

import appinfo.AppCatalogEntry;

import app.support.AppSupportUtils;

import app.mirror.util.DeviceUtils2;

public class PinAppManager {

    private final static String TAG = "PinAppManager";

    /**
     * Content provider whose "COLLECT" method collectPhoneData calls with the supported app ids
     * and package names.
     */
    private final static String COLLECT_PROVIDER_URL = "content://com.xiaomi.dist.data.collector.pkgInfoProvider/data";

    /**
     * Lazily created by getInstance.
     */
    public static PinAppManager instance;

    /**
     * Main-looper handler, created in connectDataService and passed to the data service for sync
     * results and subscription events; null before the first connect.
     */
    public Handler handler;

    /**
     * True from the moment initDistData queues its task until that task body returns, so a second
     * call in that window only logs.
     */
    public volatile AtomicBoolean subscribeRunning = new AtomicBoolean(false);

    /**
     * Device id to (package name to record) for the apps each device reports as pinnable. A device
     * with no entry is not filtered by sync.
     */
    public final Map<String, Map<String, PinnedAppRecord>> appsByDevice = new HashMap<>();

    /**
     * Null until the getDataService callback delivers a non-null service. syncFromPhone and
     * registerDeathCallback return early while it is null.
     */
    public DistDataClient dataService;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized PinAppManager getInstance() {
        if (instance == null) {
            instance = new PinAppManager();
        }

        return instance;
    }

    /**
     * Subscribed in onPadSubscribe. onMessage pulls a full sync for the device, onList applies
     * pushed entities, and onCode does nothing.
     */
    public final FallbackResultListener deviceListener = new FallbackResultListener() {
        @Override
        public void onMessage(String deviceId) {
            MirrorLogger.info3(TAG, "onDeviceChanged deviceId " + deviceId);
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            syncFromPhone(deviceId);
        }

        @Override
        public void onList(String deviceId, List updatedEntities, List deletedEntities) {
            MirrorLogger.info3(TAG, "onSubscribe -> s " + deviceId + " updateEntities " + updatedEntities);
            // A null update list returns before the removal, so the cached entry stays as it was.
            if (TextUtils.isEmpty(deviceId) || updatedEntities == null) {
                return;
            }

            // This device's entry is dropped before the entities are applied. The listener's device
            // id is used for every entity, and the id carried by each entity is only logged.
            appsByDevice.remove(deviceId);

            updateEntities(deviceId, updatedEntities);
        }

        @Override
        public void onCode(int code, app.distdata.DistDataClient client) {
        }
    };

    /**
     * Entities with an empty value are skipped. If every value is empty, the device's entry stays
     * absent after onList removed it, and sync no longer filters that device.
     */
    public final void updateEntities(String deviceId, List updateEntities) {
        for (Iterator it = updateEntities.iterator(); it.hasNext(); ) {
            SyncEntity entity = (SyncEntity) it.next();
            String entityDeviceId = entity.getDeviceId();
            String key = entity.getKey();
            final String value = entity.getValue();
            MirrorLogger.info3(TAG, "updateEntities | deviceId " + entityDeviceId + " key " + key + " value " + value + " |");

            if (TextUtils.isEmpty(value)) {
                continue;
            }

            // The device id passed in is used here, not entityDeviceId from the entity.
            updateFromPhone(deviceId, value);
        }
    }

    /**
     * Builds the sync callback bound to one device id. Code 0 with an empty value leaves the
     * cached entry unchanged. Any other code drops the entry, with the same effect on sync as a
     * missing device.
     */
    private DistDataClient.ISyncCallback onSyncResult(String deviceId) {
        return (code, msg, value) -> {
            MirrorLogger.info3(TAG, "syncFromPhone onResult code " + code + " msg " + msg + " value " + value);

            if (code == 0) {

                if (!TextUtils.isEmpty(value)) {
                    updateFromPhone(deviceId, value);
                }

            } else {
                appsByDevice.remove(deviceId);
                MirrorLogger.error3(TAG, "syncFromPhone sync fail code  " + code);
            }
        };
    }

    /**
     * Asks the data service to pull this device's data. The result reaches onSyncResult through
     * handler.
     */
    public final void syncFromPhone(String deviceId) {
        if (dataService == null) {
            MirrorLogger.warn3(TAG, "syncFromPhone mDbService = null");
            return;
        }

        // device sync
        dataService.sync(deviceId, 1, handler, onSyncResult(deviceId));
    }

    /**
     * value is a JSON object whose keys are decimal app ids and whose values are objects with an
     * optional "VER" string. For example, {"12":{"VER":"3"}} looks up id 12 and, if a catalog
     * entry exists, stores a record under that entry's package name. Ids with no catalog entry are
     * dropped. A key that is not a decimal integer throws NumberFormatException, which this catch
     * does not handle.
     */
    public final void updateFromPhone(String deviceId, String value) {
        try {
            // Only the entry of the device being parsed is rebuilt, so other devices keep their
            // app sets. Calls for the same device id replace each other, and only the last
            // non-empty value survives for it.
            appsByDevice.remove(deviceId);

            // Always a new empty map here, since the entry was just removed.
            Map<String, PinnedAppRecord> deviceApps = appsByDevice.computeIfAbsent(deviceId, k -> new HashMap<>());

            JSONObject priorObject = new JSONObject(value);
            Iterator<String> iterator = priorObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // A member that is not a JSON object throws JSONException. The catch then drops
                // the whole entry, including records already added.
                JSONObject proObject = priorObject.getJSONObject(key);
                String ver = proObject.optString("VER");

                int iKey = Integer.parseInt(key);
                AppCatalogEntry catalogEntry = LyraUtils.getAppInfo(iKey);
                if (catalogEntry != null) {
                    PinnedAppRecord record = new PinnedAppRecord(key, catalogEntry.getPackageName(), ver);
                    // Keyed by package name, so two ids that resolve to one package leave a single
                    // record, and which one is kept depends on the key order of JSONObject.
                    deviceApps.put(record.getPackageName(), record);
                }
            }

            MirrorLogger.info3(TAG, "updateFromPhone result size " + deviceApps.size());
            // Runs even when deviceApps is empty, which then removes every stored pin of this
            // device.
            removeStaleApps(deviceId, deviceApps);
        } catch (JSONException e) {
            // On a parse failure removeStaleApps is skipped, so stored pins stay and sync stops
            // filtering this device.
            appsByDevice.remove(deviceId);
            MirrorLogger.error3(TAG, "updateFromPhone JSONException " + e);
        }
    }

    /**
     * Compares every stored pin against validApps, but only pins of deviceId are eligible for
     * removal. Each removed pin sends a change broadcast with action 2 that only holders of the
     * given permission receive.
     */
    public final synchronized void removeStaleApps(String deviceId, Map<String, PinnedAppRecord> validApps) {
        for (PinAppInfo entity : (List<PinAppInfo>) getAll(Mirror.getApp())) {
            String entityDeviceId = entity.getDeviceId();
            String packageName = entity.getPackageName();
            MirrorLogger.info3(TAG, "checkPinApp | contains info " + validApps.containsKey(packageName) + " | info detail | " + entity + " |");
            if (TextUtils.equals(entityDeviceId, deviceId) && !validApps.containsKey(packageName)) {
                remove(Mirror.getApp(), entity);
                Intent intent = new Intent("miui.intent.action.PIN_APP_CHANGED");
                intent.putExtra("extra_pin_app_change_action", 2);
                intent.putExtra("extra_pin_app_change_device_id", deviceId);
                intent.putExtra("extra_pin_app_change_app_package_name", entity.getPackageName());
                Mirror.getApp().sendBroadcast(intent, "com.xiaomi.mirror.permission.MIRROR_PIN_APP_CHANGED");
            }
        }
    }

    public void initDistData() {
        // compareAndSet lets only one setup task be queued or running at a time.
        if (subscribeRunning.compareAndSet(false, true)) {
            Mirror.runNamedTask("phoneCollectOrPadSubscribe", () -> {
                // phone
                if (DeviceUtils2.isNotPad() && DragDropUtils.isScreenMirrorEnabled()) {
                    collectPhoneData();
                }

                // pad
                if (DeviceUtils2.isPad() && DragDropUtils.isScreenMirrorEnabled()) {
                    connectDataService();
                }

                // Cleared once the task body returns, so a later initDistData, for example from
                // initTask, can start a new round.
                subscribeRunning.set(false);
            });
        } else {
            MirrorLogger.info3(TAG, "other task is running");
        }
    }

    /**
     * Starts setup once for each service of the device named "DistDatabaseService". A failure is
     * logged and the loop moves on to the next service.
     */
    public void onDeviceInit(TrustedDeviceInfo deviceInfo) {
        MirrorLogger.info3(TAG, "init deviceInfo " + deviceInfo);
        List<BusinessServiceInfo> serviceList = TrustedDeviceManager.getInstance(Mirror.getApp()).listDevicesByName(deviceInfo.e());

        if (serviceList == null || serviceList.isEmpty()) {
            MirrorLogger.info4(TAG, "serviceList is null or empty and deviceInfo is " + deviceInfo);
            return;
        }

        for (BusinessServiceInfo deviceService : serviceList) {
            if (TextUtils.equals(deviceService.getServiceName(), "DistDatabaseService")) {
                try {
                    initDistData();

                    if (DeviceUtils2.isPad()) {
                        // The boot time is the wall clock minus elapsedRealtime. For example, a
                        // clock of 1,000,000 ms with 400,000 ms since boot logs a boot time of
                        // 600,000 ms.
                        MirrorLogger.info4(TAG, "init SETTING_KEY_MIRROR_INIT_TIME " + new Date(System.currentTimeMillis()) + " BOOT_COMPLETED " + new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime()));
                        SettingsUtils.putSecureLong(Mirror.getApp(), "mirror_pin_data_initialization_completed_time", new Date().getTime());
                    }
                } catch (Exception e) {
                    MirrorLogger.error3(TAG, "initDistData Exception -> " + e);
                }
            }
        }
    }

    /**
     * Each call replaces handler with a new main-looper handler. A null service in the callback
     * leaves dataService as it was and skips subscription.
     */
    public final void connectDataService() {
        handler = new Handler(Looper.getMainLooper());
        ServiceFlagHolder serviceFlagHolder = new ServiceFlagHolder();
        serviceFlagHolder.setFlag(true);

        try {
            DistDataManager.getInstance(Mirror.getApp()).getDataService("YOUR_DIST_DATA_APP_ID", serviceFlagHolder, handler, (code, service) -> {
                MirrorLogger.info3(TAG, "initDataService -> code " + code + " dbService " + service);

                if (service == null) {
                    MirrorLogger.warn3(TAG, "getDataService dbService = null");
                    return;
                }

                dataService = service;
                onPadSubscribe();
            });
        } catch (Exception e) {
            // Failures are only logged at debug level, and dataService stays as it was.
            MirrorLogger.debug2(TAG, "getDataService", e);
        }
    }

    /**
     * Builds two parallel lists in which index i of ID belongs to index i of PACKAGE_NAME. For
     * example, the set [a, "", b], where a has id 7 and b has id 0, sends ID [7] and PACKAGE_NAME
     * [a]. Packages with no catalog entry are skipped silently.
     */
    public void collectPhoneData() {
        ContentResolver resolver = Mirror.getApp().getContentResolver();
        Uri uri = Uri.parse(COLLECT_PROVIDER_URL);
        Bundle extraBundle = new Bundle();

        Iterable<String> supportedAppSet = AppSupportUtils.getDefaultSupportedAppSet();

        ArrayList<Integer> idList = new ArrayList<>();
        ArrayList<String> packageList = new ArrayList<>();
        supportedAppSet.forEach(packageName -> {
            if (!TextUtils.isEmpty(packageName)) {
                AppCatalogEntry catalogEntry = LyraUtils.getAppInfoById(packageName);
                if (catalogEntry != null) {
                    int id = catalogEntry.getId();
                    if (id != 0) {
                        idList.add(id);
                        packageList.add(packageName);
                    } else {
                        MirrorLogger.info4(TAG, "No need to add id " + id + " packageName " + packageName);
                    }
                }
            }
        });

        extraBundle.putIntegerArrayList("ID", idList);
        extraBundle.putStringArrayList("PACKAGE_NAME", packageList);

        try {
            // The returned Bundle is only logged, and any exception from the call is caught below.
            Bundle out = resolver.call(uri, "COLLECT", null, extraBundle);
            MirrorLogger.info3(TAG, "collect -> idList size " + idList.size() + ", packageList size " + packageList.size() + ", result " + out);
        } catch (Exception e) {
            MirrorLogger.warn2(TAG, "onPhoneCollect", e);
        }
    }

    /**
     * Only reached from the connect callback after dataService was set. The callback is registered
     * even if subscribe threw.
     */
    public final void onPadSubscribe() {
        MirrorLogger.info3(TAG, "onPadSubscribe");
        try {
            dataService.subscribe(handler, this.deviceListener);
        } catch (Exception e) {
            MirrorLogger.error3(TAG, "onPadSubscribe" + e);
        }

        // Hands initTask to the service, so that callback reruns initDistData.
        registerDeathCallback(initTask);
    }

    /**
     * Method reference bound to this instance and passed to registerDeathCallback.
     */
    public final Runnable initTask = this::initDistData;

    public final void registerDeathCallback(Runnable runnable) {
        if (dataService == null) {
            MirrorLogger.warn3(TAG, "registerDeathCallback mDbService = null");
            return;
        }

        dataService.setCallback(runnable);
    }

    /**
     * Only packages accepted by isSupportSubScreen are stored. The store size is read and logged
     * before and after the insert, and no broadcast is sent on add.
     */
    public void add(Context context, PinAppInfo info) {
        MirrorLogger.info3(TAG, "addPinnedApp start deviceId: " + info.getDeviceId() + ",packageName:" + info.getPackageName());
        if (!AppSupportUtils.isSupportSubScreen(info.getPackageName())) {
            MirrorLogger.info3(TAG, "addPinnedApp " + info + " failed , it is not in the whitelist");
            return;
        }
        MirrorLogger.info3(TAG, "addPinnedApp start" + PinAppDbHelper.getInstance(context).getPinnedApps().size());
        try {
            PinAppDbHelper dbHelper = PinAppDbHelper.getInstance(context);
            dbHelper.addPinApp(info);
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "addPinnedApp Exception ", e);
        }
        MirrorLogger.info3(TAG, "addPinnedApp end" + PinAppDbHelper.getInstance(context).getPinnedApps().size());
    }

    /**
     * Removes the first stored pin that matches both ids and broadcasts action 2. When nothing
     * matches, nothing is removed or sent.
     */
    public void removePinApp(Context context, String deviceId, String packageName) {
        MirrorLogger.info3(TAG, "removePinApp start deviceId: " + deviceId + ",packageName:" + packageName);
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(packageName)) {
            MirrorLogger.error3(TAG, "removePinApp by deviceId&packageName error");
            return;
        }
        // getAll yields an empty list on failure, so the loop then finds nothing.
        List<PinAppInfo> pinApps = getAll(context);
        PinAppInfo targeInfo = null;
        for (PinAppInfo info : pinApps) {
            if (deviceId.equals(info.getDeviceId()) && packageName.equals(info.getPackageName())) {
                targeInfo = info;
                break;
            }
        }
        if (targeInfo != null) {
            remove(context, targeInfo);
            Intent intent = new Intent("miui.intent.action.PIN_APP_CHANGED");
            intent.putExtra("extra_pin_app_change_action", 2);
            intent.putExtra("extra_pin_app_change_device_id", deviceId);
            intent.putExtra("extra_pin_app_change_app_package_name", packageName);
            Mirror.getApp().sendBroadcast(intent, "com.xiaomi.mirror.permission.MIRROR_PIN_APP_CHANGED");
            MirrorLogger.info3(TAG, "remove PinApp from db and notify home removePinApp!");
        }
        MirrorLogger.info3(TAG, "removePinApp end");
    }

    /**
     * Store errors are logged and swallowed, so callers cannot tell whether the removal happened.
     */
    public void remove(Context context, PinAppInfo info) {
        try {
            PinAppDbHelper dbHelper = PinAppDbHelper.getInstance(context);
            dbHelper.removePinApp(info);
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "removePinApp Exception ", e);
        }
    }

    /**
     * Sends one action-2 broadcast per stored pin, each carrying that pin's own device id and
     * package.
     */
    public void clearPinnedApps(Context context) {
        MirrorLogger.info3(TAG, "clearPinnedApps start");
        List<PinAppInfo> pinApps = getAll(context);
        for (PinAppInfo info : pinApps) {
            remove(context, info);
            Intent intent = new Intent("miui.intent.action.PIN_APP_CHANGED");
            intent.putExtra("extra_pin_app_change_action", 2);
            intent.putExtra("extra_pin_app_change_device_id", info.getDeviceId());
            intent.putExtra("extra_pin_app_change_app_package_name", info.getPackageName());
            Mirror.getApp().sendBroadcast(intent, "com.xiaomi.mirror.permission.MIRROR_PIN_APP_CHANGED");
        }
        MirrorLogger.info3(TAG, "clearPinnedApps end");
    }

    /**
     * The broadcast is sent when the main message queue next becomes idle, not during this call.
     */
    public void sendInitBroadcast() {
        MirrorLogger.info3(TAG, "sendInitBroadcast");
        Looper.getMainLooper().getQueue().addIdleHandler(this::sendInitBroadcastInternal);
    }

    private boolean sendInitBroadcastInternal() {
        MirrorLogger.info3(TAG, "send Init broadcast");
        Intent intent = new Intent("miui.intent.action.PIN_APP_CHANGED");
        intent.putExtra("extra_pin_app_change_action", 3);
        Mirror.getApp().sendBroadcast(intent, "com.xiaomi.mirror.permission.MIRROR_PIN_APP_CHANGED");
        // Returning false removes the idle handler, so each sendInitBroadcast sends exactly one
        // action-3 broadcast, which carries no device or package extras.
        return false;
    }

    /**
     * Raw list of PinAppInfo from the store, or an empty list if the read throws.
     */
    public List getAll(Context context) {
        try {
            PinAppDbHelper dbHelper = PinAppDbHelper.getInstance(context);
            return dbHelper.getPinnedApps();
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "getPinnedApps Exception ", e);
        }
        return new ArrayList<PinAppInfo>();
    }

    /**
     * Filters the caller's list in place before handing it to the store. With appsByDevice
     * {"d1":{p1}}, the pins (d1,p1), (d1,p2) and (d2,p3) become (d1,p1) and (d2,p3), since d2 has
     * no entry and is not filtered.
     */
    public void sync(Context context, List<PinAppInfo> pinApps) {
        MirrorLogger.info3(TAG, "syncPinApp start");
        for (final Iterator<PinAppInfo> iterator = pinApps.iterator(); iterator.hasNext(); ) {
            PinAppInfo info = iterator.next();
            String deviceId = info.getDeviceId();

            Map<String, PinnedAppRecord> supportedApps = appsByDevice.get(deviceId);
            if (supportedApps != null && !supportedApps.containsKey(info.getPackageName())) {
                // Iterator removal needs a list that supports remove, because the caller's own
                // list is changed.
                iterator.remove();
                MirrorLogger.info3(TAG, "syncPinApp " + info + " failed , it is not in the whitelist");
            }
        }
        try {
            PinAppDbHelper dbHelper = PinAppDbHelper.getInstance(context);
            // Receives only the pins that survived the filter; store errors are logged.
            dbHelper.syncPinApps(pinApps);
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "syncPinApp Exception ", e);
        }
    }
}
