/*
 * Manages per-device switch settings for the cast and unlock features, using a settings data
 * controller when the device supports it and legacy switch settings in some reads when it does
 * not. A lazily created singleton checks support once, at construction. Every call that returns a
 * SettingCallResult reports NOT_SUPPORTED first when unsupported; the add and update calls then
 * queue their controller work on a serial executor and report SUCCESS right away.
 * queryDeviceSwitch reads a device's stored state and seeds one when none exists. Switch listeners
 * are kept per feature, and one shared controller listener lives from the first registration until
 * both lists are empty.
 */
package drariro.setting;

import device.settings.DeviceChangeListener;
import device.settings.DeviceInfo2;
import device.settings.SettingDataController;

import android.content.Context;
import android.text.TextUtils;

import app.common.DeviceUtils2;
import app.common.ExecutorUtils;
import app.common.Logger2;
import app.common.SettingsUtils;
import app.context.PageCache;

import drariro.setting.SettingFeature.FeatureType;
import drariro.setting.SettingFeature.SwitchState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingHelper {
    private static final String TAG = "SettingHelper";
    
    /**
     * Assigned only inside the synchronized block of getInstance; volatile so other threads see a
     * fully built instance.
     */
    public static volatile SettingHelper instance;

    /**
     * Fixed at construction. When false, most calls return early or fall back to the legacy switch
     * settings.
     */
    public final boolean supported;
    /**
     * Copy-on-write lists, so the controller callback can iterate them while another thread adds
     * or removes a listener.
     */
    public final CopyOnWriteArrayList<SwitchListener> castListeners = new CopyOnWriteArrayList<SwitchListener>();
    public final CopyOnWriteArrayList<SwitchListener> unlockListeners = new CopyOnWriteArrayList<SwitchListener>();

    /**
     * The one controller listener shared by both features; null whenever none is registered.
     */
    public DeviceChangeListener listener;

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops two threads from both constructing it.
     */
    public static SettingHelper getInstance() {
        if (instance == null) {
            synchronized (SettingHelper.class) {
                if (instance == null) {
                    instance = new SettingHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the support check with a context from PageCache and initialises the controller only
     * when support is confirmed.
     */
    public SettingHelper() {
        Logger2.debug(TAG, "SettingHelper init");
        Context context = PageCache.getInstance().obtainContext(null);
        supported = SettingDataController.isSupportSettingsProvider(context);
        Logger2.debug(TAG, "SettingHelper init mIsSupport:" + supported);
        if (supported)
            SettingDataController.getInstance().init(context);
    }

    /**
     * Returns SUCCESS as soon as the add is queued, so the result does not show whether the store
     * accepted the record.
     */
    public final SettingCallResult addDeviceInfo(final FeatureType businessId, final DeviceInfo2 deviceInfo) {
        Logger2.debug(TAG, "addDevice businessId:" + businessId + " info:" + deviceInfo + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }
        // Serial execution keeps adds and updates in the order they were issued. The feature key
        // is resolved inside the task, so businessId must not be null or toKey throws there.
        ExecutorUtils.executeSerially("addDevice", new Runnable() {
            @Override
            public void run() {
                String featureName = SettingFeature.toKey(businessId);
                Logger2.debug(TAG, "addDevice featureName:" + featureName + " info:" + deviceInfo);
                SettingDataController.getInstance().addDeviceByFeature(featureName, deviceInfo);
            }
        });
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }

    /**
     * Builds a record from the info with the given status and the current time as last used,
     * copies any extras in as properties, then hands the record to addDeviceInfo. It does not
     * check support itself; addDeviceInfo does.
     */
    public final void addDeviceWithInfo(final FeatureType businessId, final SettingDeviceInfo settingDeviceInfo, final int status) {
        Logger2.debug(TAG, "addDeviceByInfo businessId:" + businessId + " settingDeviceInfo:" + settingDeviceInfo + " status:" + status);

        DeviceInfo2.DeviceInfoBuilder deviceInfoBuilder = new DeviceInfo2.DeviceInfoBuilder();
        deviceInfoBuilder.setDeviceId(settingDeviceInfo.getDeviceId())
                .setDeviceType(settingDeviceInfo.getDeviceType())
                .setDeviceName(settingDeviceInfo.getDeviceName())
                .setStatus(status)
                .setLastUsedTime(System.currentTimeMillis());
        DeviceInfo2 deviceInfo = deviceInfoBuilder.build();
        if (settingDeviceInfo.hasExtras()) {
            Map extras = settingDeviceInfo.getExtras();
            // Extras entries must be strings: the map is raw, and this unchecked cast means other
            // types throw ClassCastException when read.
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) extras.entrySet()) {
                deviceInfo.setDeviceProperty(entry.getKey(), entry.getValue());
            }
        }
        addDeviceInfo(businessId, deviceInfo);
    }

    /**
     * UNLOCK starts at DEFAULT (code 0); every other feature, CAST included, starts at ON (code
     * 1).
     */
    public SwitchState defaultSwitchState(FeatureType businessId) {
        return businessId == FeatureType.UNLOCK ? SwitchState.DEFAULT : SwitchState.ON;
    }

    /**
     * Returns the live list for CAST or UNLOCK, so a caller that removes from it changes the
     * registered set; any other value, null included, gets a new empty list.
     */
    public final List listenersByFeature(FeatureType businessId) {
        Logger2.debug(TAG, "getListenerByBusiness businessId:" + businessId + " mIsSupport:" + supported);
        ArrayList<SwitchListener> listeners = new ArrayList<SwitchListener>();
        if (businessId == FeatureType.CAST) {
            return castListeners;
        } else if (businessId == FeatureType.UNLOCK) {
            return unlockListeners;
        }
        return listeners;
    }

    public String getDesktopModeSettingSwitchKey() {
        Logger2.debug(TAG, "getSettingMirrorSwitchKey mIsSupport: " + supported);
        if (supported) {
            return "pref_key_share_launcher_switch";
        }
        return "pref_key_mirror_switch";
    }

    /**
     * When supported, defers to isDesktopSwitchOn. Otherwise it reads the legacy secure int and
     * treats a missing value as 1, so the switch counts as on by default.
     */
    public boolean isDesktopModeSwitchOn() {
        Logger2.debug(TAG, "getSettingMirrorSwitchStatus mIsSupport: " + supported);
        if (supported) {
            return isDesktopSwitchOn();
        }
        Context context = PageCache.getInstance().obtainContext(null);
        return SettingsUtils.getSecureInt(context, "pref_key_mirror_switch", 1) == 1;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Prefers the launcher share switch; when that reads back null, the answer comes from the
     * legacy switches.
     */
    public boolean isDesktopSwitchOn() {
        Boolean newSwitch = SettingsUtils.getLauncherShareSwitch();
        Logger2.debug(TAG, "queryDesktopMainSwitch newSwitch:" + newSwitch + " mIsSupport:" + supported);
        if (newSwitch == null) {
            boolean originDesktopSwitch = SettingsUtils.isMirrorEnabled();
            boolean originCarSwitch = SettingsUtils.isConnectCarEnabled();
            boolean isPad = DeviceUtils2.isTabletDevice();
            Logger2.debug(TAG, "queryDesktopMainSwitch originDesktopSwitch:" + originDesktopSwitch
                    + " originCarSwitch:" + originCarSwitch
                    + " isPad:" + isPad);
            // On a tablet only the mirror switch counts; elsewhere either mirror or car being on
            // is enough. For example, mirror off and car on returns true on a phone and false on a
            // tablet.
            if (isPad) {
                return originDesktopSwitch;
            } else {
                return originDesktopSwitch || originCarSwitch;
            }
        }
        return newSwitch;
    }

    /**
     * This reads the desktop switch before the support check, so unsupported devices still get the
     * real desktop value paired with the feature's default state.
     */
    public SettingSwitchResult queryDeviceSwitch(final FeatureType businessId, final SettingDeviceInfo settingDeviceInfo) {
        Logger2.debug(TAG, "queryDeviceSwitchAndCheckAddDevice businessId:" + businessId
                + " settingDeviceInfo:" + settingDeviceInfo + " mIsSupport:" + supported);
        boolean desktopSwitch = isDesktopSwitchOn();
        SwitchState defaultSwitch = defaultSwitchState(businessId);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingSwitchResult(desktopSwitch, defaultSwitch);
        }
        if (businessId == FeatureType.CAST) {
            // The lookup runs on the calling thread, while any add below is only queued on the
            // serial executor.
            DeviceInfo2 queryInfo = SettingDataController.getInstance().getDeviceByFeature("share_launcher", settingDeviceInfo.getDeviceId());
            Logger2.debug(TAG, "queryDeviceSwitchAndCheckAddDevice CAST queryInfo:" + queryInfo + " newSwitch:" + desktopSwitch);
            // With no stored record, the state comes from the legacy switch for this device type
            // and is stored only when the desktop switch is on.
            if (queryInfo == null) {
                boolean originSwitch;
                // device type 8 uses the car switch
                if (settingDeviceInfo.getDeviceType() == 8) {
                    originSwitch = SettingsUtils.isConnectCarEnabled();
                } else {
                    originSwitch = SettingsUtils.isMirrorEnabled();
                }
                Logger2.debug(TAG, "queryDeviceSwitchAndCheckAddDevice originSwitch:" + originSwitch + " newSwitch:" + desktopSwitch);
                // With desktop on, the legacy value picks the stored state, and legacy on stores
                // ON (code 1). With desktop off nothing is stored, and the result is false with
                // the feature default.
                if (!originSwitch && desktopSwitch) {
                    // 如果用户老数据为false，新数据为true，给老设备设置OFF状态，这样状态一直保持不动
                    SwitchState switchState = SwitchState.OFF;
                    addDeviceWithInfo(businessId, settingDeviceInfo, switchState.getCode());
                    return new SettingSwitchResult(true, switchState);
                } else {
                    if (desktopSwitch) {
                        SwitchState switchState = SwitchState.ON;
                        addDeviceWithInfo(businessId, settingDeviceInfo, switchState.getCode());
                        return new SettingSwitchResult(true, switchState);
                    } else {
                        return new SettingSwitchResult(false, defaultSwitch);
                    }
                }
            }
            // A stored record wins: its int status is mapped back through fromCode, unlisted codes
            // become UNKNOWN, and the current desktop flag is reported with it.
            return new SettingSwitchResult(desktopSwitch, SwitchState.fromCode(queryInfo.getStatus()));
        } else if (businessId == FeatureType.UNLOCK) {
            DeviceInfo2 queryInfo = SettingDataController.getInstance().getDeviceByFeature("share_unlock", settingDeviceInfo.getDeviceId());
            Logger2.debug(TAG, "queryDeviceSwitchAndCheckAddDevice UNLOCK queryInfo:" + queryInfo + " newSwitch:" + desktopSwitch);
            // For UNLOCK the legacy switches play no part: a missing record is stored as DEFAULT
            // whatever the desktop switch says.
            if (queryInfo == null) {
                addDeviceWithInfo(businessId, settingDeviceInfo, defaultSwitch.getCode());
                return new SettingSwitchResult(desktopSwitch, defaultSwitch);
            }
            return new SettingSwitchResult(desktopSwitch, SwitchState.fromCode(queryInfo.getStatus()));
        }
        // Reached only for a null businessId, since FeatureType has just the two values.
        return new SettingSwitchResult(false, SwitchState.UNKNOWN);
    }

    /**
     * Synchronized with unregisterSwitchListener, so creating, registering and clearing the shared
     * controller listener cannot interleave.
     */
    public synchronized SettingCallResult registerSwitchListener(final FeatureType businessId, final SwitchListener listener) {
        Logger2.debug(TAG, "registerDeviceSwitchChangedListener businessId:"
                + businessId + " listener:" + listener + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }

        // Created and registered with the controller only on the first registration of either
        // feature; later calls only add to the lists.
        if (this.listener == null) {
            this.listener = new DeviceChangeListener() {

                // Only status changes reach the switch listeners; this and the other non-status
                // callbacks just log.
                @Override
                public void onDeviceNameUpdated(String featureName, String deviceId, String deviceName) {
                    Logger2.debug(TAG, "onDeviceNameChanged feature:" + featureName
                            + " deviceId:" + deviceId + " deviceName:" + deviceName);
                }

                @Override
                public void onDeviceStatusUpdated(String featureName, String deviceId, int status) {
                    Logger2.debug(TAG, "onDeviceStatusChanged feature:" + featureName + " deviceId:" + deviceId + " state:" + status);
                    // Routes by feature key. An unknown key maps to null and then to a fresh empty
                    // list, so no listener is notified.
                    List<SwitchListener> listeners = listenersByFeature(SettingFeature.fromKey(featureName));
                    // Iterates over a snapshot of the copy-on-write list, so a listener may
                    // unregister itself from inside onSwitchChanged.
                    for (SwitchListener listener : listeners) {
                        listener.onSwitchChanged(SettingFeature.fromKey(featureName), deviceId, status);
                    }
                }

                @Override
                public void onDeviceAdded(String featureName, DeviceInfo2 deviceInfo) {
                    Logger2.debug(TAG, "onDeviceInfoAdded feature:" + featureName
                            + " deviceInfo:" + deviceInfo);
                }

                @Override
                public void onDeviceUsedTimeUpdated(String featureName, String deviceId, long lastUsedTime) {
                    Logger2.debug(TAG, "onDeviceLastUsedTimeChanged feature:" + featureName
                            + " deviceId:" + deviceId + " lastUsedTime:" + lastUsedTime);
                }

                @Override
                public void onDeviceDeleted(String featureName, String deviceId) {
                    Logger2.debug(TAG, "onDeviceInfoDeleted feature:" + featureName
                            + " deviceId:" + deviceId);
                }

            };
            // 注册监听
            Logger2.debug(TAG, "registerListener");
            SettingDataController.getInstance().registerListener(this.listener);
        }

        // A listener already in the list is not added again; a null businessId matches neither
        // branch.
        if (businessId == FeatureType.CAST && !castListeners.contains(listener)) {
            castListeners.add(listener);
        } else if (businessId == FeatureType.UNLOCK && !unlockListeners.contains(listener)) {
            unlockListeners.add(listener);
        }
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }

    public synchronized SettingCallResult unregisterSwitchListener(final FeatureType businessId, final SwitchListener listener) {
        Logger2.debug(TAG, "unregisterDeviceSwitchChangedListener businessId:" + businessId + " listener:" + listener + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }

        // Removes from the live list returned for this feature; for a null businessId the removal
        // only touches a throwaway list.
        List listeners = listenersByFeature(businessId);
        listeners.remove(listener);
        // Once both lists are empty, the controller listener is unregistered and nulled, so the
        // next registration creates and registers a fresh one.
        if (castListeners.isEmpty() && unlockListeners.isEmpty()) {
            // 注销监听
            Logger2.debug(TAG, "unregisterListener");
            SettingDataController.getInstance().unregisterListener(this.listener);
            this.listener = null;
        }
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }

    /**
     * Queues the same rename under both feature keys, so the cast record and the unlock record
     * keep one name; info is read only when the task runs.
     */
    public SettingCallResult updateDeviceName(final SettingDeviceInfo info) {
        Logger2.debug(TAG, "updateDeviceName info:" + info + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }

        ExecutorUtils.executeSerially("updateDeviceInfo", new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "updateDeviceInfo info:" + info);
                SettingDataController.getInstance().updateDeviceByFeature("share_launcher", info.getDeviceId(), info.getDeviceName());
                SettingDataController.getInstance().updateDeviceByFeature("share_unlock", info.getDeviceId(), info.getDeviceName());
            }
        });
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }

    /**
     * The only method here that rejects an empty or null device id, returning INVALID_PARAM before
     * anything is queued.
     */
    public SettingCallResult updateLastCastTime(final String deviceId, final long lastCastTime) {
        Logger2.debug(TAG, "updateLastCastTime deviceId:" + deviceId + " lastCastTime:" + lastCastTime + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }

        if (TextUtils.isEmpty(deviceId)) {
            Logger2.error(TAG, "deviceId is empty!");
            return new SettingCallResult(SettingCallResult.INVALID_PARAM);
        }
        ExecutorUtils.executeSerially("updateLastCastTime", new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "updateLastCastTime deviceId:" + deviceId
                        + " lastCastTime:" + lastCastTime);
                SettingDataController.getInstance().updateDeviceUsedTimeByFeature("share_launcher", deviceId, lastCastTime);
                SettingDataController.getInstance().updateDeviceUsedTimeByFeature("share_unlock", deviceId, lastCastTime);
            }
        });
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }

    /**
     * switchStatus is stored as given. Stored statuses are read back through SwitchState.fromCode,
     * so a value outside its codes later reads as UNKNOWN.
     */
    public SettingCallResult updateSwitch(final FeatureType businessId, final String deviceId, final int switchStatus) {
        Logger2.debug(TAG, "updateSwitch businessId:" + businessId + " deviceId:" + deviceId + " switchStatus:" + switchStatus + " mIsSupport:" + supported);
        if (!supported) {
            Logger2.warn(TAG, "drariro not support setting!");
            return new SettingCallResult(SettingCallResult.NOT_SUPPORTED);
        }
        
        ExecutorUtils.executeSerially("updateSwitch", new Runnable() {
            @Override
            public void run() {
                String featureName = SettingFeature.toKey(businessId);
                Logger2.debug(TAG, "updateSwitch featureName:" + featureName
                        + " deviceId:" + deviceId + " switchStatus:" + switchStatus);
                SettingDataController.getInstance().updateDeviceStatusByFeature(featureName, deviceId, switchStatus);
            }
        });
        return new SettingCallResult(SettingCallResult.SUCCESS);
    }
}
