/*
 * Connects app code to the device-info content provider in both directions. Writes go out as
 * ContentResolver.call on DEVICE_INFO_URI, carrying a method name, the feature as the argument and
 * a Bundle. A lock object in deviceLocks serializes these calls per device id. Reads are passed on
 * to SettingDataManager. Changes come back through a ContentObserver on the main looper, and
 * dispatchChange parses the feature and action from the notified URI path and calls every
 * registered DeviceChangeListener. init sets the context and the manager, so it must run before
 * any read or write.
 */
package device.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogPrinter;

public class SettingDataController {
    private static final String TAG = "SettingDataController";
    /**
     * Guards singleton creation, init, listener registration and the empty-listener check in
     * dispatchChange.
     */
    private final static Object LOCK = new Object();
    /**
     * Maps each device id to a lock object, created on first use and never removed here. Writes
     * for the same device therefore run one at a time, while writes for different devices can
     * overlap.
     */
    private final static ConcurrentHashMap deviceLocks = new ConcurrentHashMap<String, Object>();
    private Context context;
    /**
     * Copy-on-write lets the handle methods loop over a snapshot while listeners are added or
     * removed concurrently.
     */
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<DeviceChangeListener>();
    private SettingDataManager manager;
    /**
     * volatile so a thread that skips the lock in getInstance still sees a fully constructed
     * instance.
     */
    private volatile static SettingDataController controller;
    // observes changes to the device info provider
    private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only notifications not flagged as self-caused are dispatched. They run on the main
            // thread because the observer's Handler uses the main looper.
            if (!selfChange) {
                LogPrinter.info(TAG, "onChange: " + uri.toString());
                SettingDataController.this.dispatchChange(uri);
            }
        }
    };

    public static SettingDataController getInstance() {
        if (controller == null) {
            synchronized (LOCK) {
                // The second null check inside LOCK stops two threads that both passed the first
                // check from creating two instances.
                if (controller == null) {
                    controller = new SettingDataController();
                }
            }
        }
        return controller;
    }

    /**
     * Reads a boolean flag from the service package's manifest meta-data. It returns false when
     * the package is not installed, has no meta-data, or lacks the flag.
     */
    public static boolean isSupportSettingsProvider(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            "com.drariro.service",
                            PackageManager.GET_META_DATA
                    );
            boolean isSupportedProvider =  applicationInfo.metaData != null
                    && applicationInfo.metaData.getBoolean("is_support_settingsProvider", false);
            LogPrinter.info(TAG, "isSupportSetting， isSupportProvider："+isSupportedProvider);
            return isSupportedProvider;
        } catch (PackageManager.NameNotFoundException e) {
            LogPrinter.errorWithThrowable(TAG, "isSupportSetting", e);
            return false;
        }
    }

    /**
     * deviceId must not be null, because ConcurrentHashMap rejects null keys in computeIfAbsent.
     */
    public void addDeviceByFeature(String feature, DeviceInfo2 deviceInfo) {
        String deviceId = deviceInfo.getDeviceId();
        Object deviceLock = deviceLocks.computeIfAbsent(deviceId, k -> new Object());
        synchronized (deviceLock) {
            LogPrinter.info(TAG, "addDeviceByFeature");
            JSONObject jsonObject = new JSONObject();
            // If a put fails, the error is only logged and the partly filled object is still sent.
            // A null properties value leaves "extra" out, which matches the has("extra") check in
            // SettingDataManager.
            try {
                jsonObject.put("deviceId", deviceInfo.getDeviceId());
                jsonObject.put("deviceType", deviceInfo.getDeviceType());
                jsonObject.put("deviceName", deviceInfo.getDeviceName());
                jsonObject.put("status", deviceInfo.getStatus());
                jsonObject.put("lastUsedTime", deviceInfo.getLastUsedTime());
                jsonObject.put("extra", deviceInfo.getDeviceProperties());
            } catch (JSONException e) {
                LogPrinter.error(TAG, "addDeviceByFeature: " + e.getMessage());
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceInfo", jsonObject.toString());
            // Provider failures are logged and swallowed, so the caller gets no error signal.
            try {
                context.getContentResolver().call(DbHelper.DEVICE_INFO_URI, "addDevice", feature, bundle);
            } catch (Exception e) {
                LogPrinter.error("SettingDataController", "addDeviceByFeature: provider is fail" + e.getMessage());
            }
        }
    }

    /**
     * Each call re-reads and re-parses the stored device list, because the manager keeps no cache.
     */
    public DeviceInfo2 getDeviceByFeature(String feature, String deviceId) {
        LogPrinter.info(TAG, "getDeviceByFeature");
        return manager.getDeviceByFeature(feature, deviceId);
    }

    /**
     * The query must contain integer deviceType and status; otherwise NullPointerException or
     * NumberFormatException escapes through dispatchChange. lastUsedTime and properties are not
     * read from the URI, so they stay 0 and null.
     */
    private void handleAddDevice(String feature, Uri uri) {
        LogPrinter.info(TAG, "handleAddDevice: " + uri.toString());
        DeviceInfo2 deviceInfo = new DeviceInfo2.DeviceInfoBuilder()
                .setDeviceId(uri.getQueryParameter("deviceId"))
                .setDeviceType(Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("deviceType"))))
                .setDeviceName(uri.getQueryParameter("deviceName"))
                .setStatus(Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("status"))))
                .build();
        for (DeviceChangeListener listener : listeners) {
            listener.onDeviceAdded(feature, deviceInfo);
        }
    }

    private void handleDeleteDevice(String feature, Uri uri) {
        LogPrinter.info(TAG, "handleDeleteDevice: " + uri.toString());
        for (DeviceChangeListener listener : listeners) {
            // deviceId is passed as is and is null when the query lacks it.
            listener.onDeviceDeleted(feature, uri.getQueryParameter("deviceId"));
        }
    }

    private void handleUpdateDevice(String feature, Uri uri) {
        LogPrinter.info(TAG, "handleUpdateDevice: " + uri.toString());
        for (DeviceChangeListener listener : listeners) {
            listener.onDeviceNameUpdated(feature,
                    uri.getQueryParameter("deviceId"),
                    uri.getQueryParameter("deviceName"));
        }
    }

    private void handleUpdateDeviceStatus(String feature, Uri uri) {
        LogPrinter.info(TAG, "handleUpdateDeviceStatus: " + uri.toString());
        for (DeviceChangeListener listener : listeners) {
            // status is required and must parse as an int, as in handleAddDevice.
            listener.onDeviceStatusUpdated(feature, uri.getQueryParameter("deviceId"),
                    Integer.parseInt(Objects.requireNonNull(uri.getQueryParameter("status"))));
        }
    }

    private void handleUpdateDeviceUsedTime(String feature, Uri uri) {
        LogPrinter.info(TAG, "handleUpdateDeviceUsedTime: " + uri.toString());
        for (DeviceChangeListener listener : listeners) {
            // lastUsedTime is required and parsed as a long, since it is a timestamp.
            listener.onDeviceUsedTimeUpdated(feature, uri.getQueryParameter("deviceId"),
                    Long.parseLong(Objects.requireNonNull(uri.getQueryParameter("lastUsedTime"))));
        }
    }

    public void init(Context context) {
        synchronized (LOCK) {
            LogPrinter.info(TAG, "init");
            this.context = context;
            // The first creation of the manager also registers AccountUtil with this context.
            this.manager = SettingDataManager.getInstance(this.context);
            try {
                // With notifyForDescendants set to true, changes on child URIs such as
                // .../deviceInfo/feature/addDevice?deviceId=... also reach the observer.
                this.context.getContentResolver()
                        .registerContentObserver(DbHelper.DEVICE_INFO_URI, true, observer);
            } catch (Exception e) {
                LogPrinter.error("SettingDataController", "init: registerContentObserver is fail" + e.getMessage());
            }
        }
    }

    /**
     * For example, the path "/deviceInfo/sample/addDevice" splits into ["", "deviceInfo",
     * "sample", "addDevice"], giving the feature "sample" and the method "addDevice". A path with
     * fewer than four segments throws ArrayIndexOutOfBoundsException.
     */
    public void dispatchChange(Uri uri) {
        String path = uri.getPath();
        // the path example:
        // path1 : /deviceInfo/feature/addDevice;
        // path2 : /deviceInfo/feature/deleteDevice;
        // path3 : /deviceInfo/feature/updateDeviceName;
        // path4 : /deviceInfo/feature/updateDevicestatus;
        // path5 : /deviceInfo/feature/updateDeviceUsedTime;
        if (path == null) {
            return;
        }
        // Returning early when nobody listens also skips the strict parsing in the handlers.
        synchronized (LOCK) {
            // only had listener will callback
            if (listeners.isEmpty()) {
                return;
            }
        }
        String[] paths = path.split("/");
        // paths[0] is empty, paths[1] is "deviceInfo"
        String feature = paths[2];
        String method = paths[3];
        // Matching is case-sensitive; "updateDevicestatus", with a lowercase s, is the same string
        // that updateDeviceStatusByFeature sends.
        switch (method) {
            case "addDevice":
                handleAddDevice(feature, uri);
                break;
            case "deleteDevice":
                handleDeleteDevice(feature, uri);
                break;
            case "updateDeviceName":
                handleUpdateDevice(feature, uri);
                break;
            case "updateDevicestatus":
                handleUpdateDeviceStatus(feature, uri);
                break;
            case "updateDeviceUsedTime":
                handleUpdateDeviceUsedTime(feature, uri);
                break;
            default:
                LogPrinter.error(TAG, "Unsupported method: " + method);
                break;
        }
    }

    public void registerListener(DeviceChangeListener listener) {
        synchronized (LOCK) {
            LogPrinter.info(TAG, "registerListener");
            // Duplicates are found with equals, so each listener receives at most one callback per
            // change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            } else {
                LogPrinter.info("SettingDataController", "registerListener: callback already registered");
            }
        }
    }

    public void unregisterListener(DeviceChangeListener listener) {
        synchronized (LOCK) {
            LogPrinter.info(TAG, "unregisterListener");
            // Removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }
    }

    public void updateDeviceByFeature(String feature, String deviceId, String deviceName) {
        // Uses the same per-device lock as the add and other update calls, so writes to one device
        // never interleave.
        Object deviceLock = deviceLocks.computeIfAbsent(deviceId, k -> new Object());
        synchronized (deviceLock) {
            LogPrinter.info(TAG, "updateDeviceByFeature");
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("deviceName", deviceName);
            try {
                // As in addDeviceByFeature, provider errors are logged and not rethrown.
                context.getContentResolver().call(DbHelper.DEVICE_INFO_URI, "updateDeviceName", feature, bundle);
            } catch (Exception e) {
               LogPrinter.error("SettingDataController", "updateDeviceByFeature: provider is fail" + e.getMessage());
            }
        }
    }

    public void updateDeviceStatusByFeature(String feature, String deviceId, int status) {
        Object deviceLock = deviceLocks.computeIfAbsent(deviceId, k -> new Object());
        synchronized (deviceLock) {
            LogPrinter.info(TAG, "updateDeviceStatusByFeature");
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            // The status is sent as an int under "status"; the notification that follows is parsed
            // by handleUpdateDeviceStatus.
            bundle.putInt("status", status);
            try {
                context.getContentResolver().call(DbHelper.DEVICE_INFO_URI, "updateDevicestatus", feature, bundle);
            } catch (Exception e) {
                LogPrinter.error("SettingDataController", "updateDeviceStatusByFeature: provider is fail" + e.getMessage());
            }
        }
    }

    public void updateDeviceUsedTimeByFeature(String feature, String deviceId, long lastUsedTime) {
        Object deviceLock = deviceLocks.computeIfAbsent(deviceId, k -> new Object());
        synchronized (deviceLock) {
            LogPrinter.info(TAG, "updateDeviceUsedTimeByFeature");
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            // The timestamp is sent as a long under "lastUsedTime", the same key that
            // handleUpdateDeviceUsedTime reads back.
            bundle.putLong("lastUsedTime", lastUsedTime);
            try {
                context.getContentResolver().call(DbHelper.DEVICE_INFO_URI, "updateDeviceUsedTime", feature, bundle);
            } catch (Exception e) {
                LogPrinter.error("SettingDataController", "updateDeviceUsedTimeByFeature: provider is fail" + e.getMessage());
            }
        }
    }

}
