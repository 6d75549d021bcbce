/*
 * Reads one feature's device list from a Settings.Secure string that holds a JSON document,
 * keeping only the current account's devices. Constructing it runs init, which registers the
 * AccountUtil singleton with the context and gets TrustedDeviceManager. getDevicesByFeature passes
 * the account name cached in AccountUtil to DbHelper.findDeviceList and turns each entry into a
 * DeviceInfo2. getDeviceByFeature searches that list by id. Nothing is cached, so every lookup
 * re-reads the setting.
 */
package device.settings;

import networking.TrustedDeviceManager;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogPrinter;

public class SettingDataManager {
    private TrustedDeviceManager featureSettings;
    private static SettingDataManager manager;
    private Context context;
    private AccountUtil accountUtil;

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static SettingDataManager getInstance(Context context) {
        if (manager == null) {
            manager = new SettingDataManager(context);
        }
        return manager;
    }

    /**
     * A linear scan that returns null when the list is empty or no id matches.
     */
    public DeviceInfo2 getDeviceByFeature(String feature, String deviceId) {
        LogPrinter.info("SettingDataManager", "getDeviceByFeature: deviceId:" + deviceId);
        List<DeviceInfo2> deviceInfos = getDevicesByFeature(feature);
        for (DeviceInfo2 deviceInfo : deviceInfos) {
            if (deviceInfo.getDeviceId().equals(deviceId)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Never returns null: the list is empty when the setting is missing, the account has no entry,
     * or parsing fails at once. A bad entry stops the loop, but earlier devices are kept; if the
     * third entry lacks "status", the first two are returned.
     */
    public List getDevicesByFeature(String feature) {
        List<DeviceInfo2> deviceInfos = new ArrayList<>();
        String deviceInfoJson = Settings.Secure.getString(context.getContentResolver(), feature);
        if (deviceInfoJson == null) {
            LogPrinter.warn("SettingDataManager", "getDevicesByFeature: data is null");
            return deviceInfos;
        }
        try {
            JSONObject jsonObject = new JSONObject(deviceInfoJson);
            // The account name comes from AccountUtil's cache, so this returns nothing until an
            // account is loaded there.
            JSONArray jsonArray = DbHelper.findDeviceList(jsonObject, accountUtil.getAccountNameValue());
            if (jsonArray != null) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject deviceInfoObject = jsonArray.getJSONObject(j);
                    DeviceInfo2 deviceInfo = new DeviceInfo2.DeviceInfoBuilder()
                            .setDeviceId(deviceInfoObject.getString("deviceId"))
                            .setDeviceName(deviceInfoObject.getString("deviceName"))
                            .setDeviceType(deviceInfoObject.getInt("deviceType"))
                            .setStatus(deviceInfoObject.getInt("status"))
                            .setLastUsedTime(deviceInfoObject.getLong("lastUsedTime"))
                            .setDeviceProperties(deviceInfoObject.has("extra") ? deviceInfoObject.getString("extra") : null)
                            .build();
                    LogPrinter.info("SettingDataManager", "getDevicesByFeature: device is" + deviceInfo);
                    deviceInfos.add(deviceInfo);
                }
            }
        } catch (JSONException e) {
            LogPrinter.error("SettingDataManager", "getDevicesByFeature: " + e.getMessage());
        }
        return deviceInfos;
    }


    public void init() {
        this.accountUtil = AccountUtil.getInstance();
        // Registering here starts the account loading and broadcast tracking that
        // getDevicesByFeature depends on.
        this.accountUtil.register(context);
        this.featureSettings = TrustedDeviceManager.getInstance(context);
    }

    /**
     * The constructor is public, and each direct construction runs init again, re-registering
     * AccountUtil with this context.
     */
    public SettingDataManager(Context context) {
        this.context = context;
        init();
    }
}
