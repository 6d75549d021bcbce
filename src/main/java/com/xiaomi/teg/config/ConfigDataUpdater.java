/*
 * Pulls rule updates from a remote config service and applies them to the local rule store.
 * update() posts the locally saved max version plus shared base params (package, channel, app
 * version, device info JSON) to the update endpoint, parses the JSON reply, and splits the rules
 * by status into deletions and saves that go to RuleManager in one call. Only when that call
 * reports success is the server's max version saved in Prefs and a summary of the applied rules
 * posted to the analytic endpoint. Both endpoints take their host from the Prefs staging flag on
 * each request, and GlobalHolder.init must have run first because its context is used directly.
 */
package com.xiaomi.teg.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.teg.config.data.RuleData;
import com.xiaomi.teg.config.data.RuleManager;
import com.xiaomi.teg.config.util.DeviceUtil;
import com.xiaomi.teg.config.util.HttpUtil;
import com.xiaomi.teg.config.util.Logger;
import com.xiaomi.teg.config.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDataUpdater {
    private static final String DOMESTIC_HOST = "https://config-service.example/";
    private static final String STAGING_HOST = "http://staging.config-service.example/";

    private static final String UPDATE_API_PATH = "cloud/app/getData";
    private static final String ANALYTIC_API_PATH = "cloud/app/uploadData";

    /**
     * Guards the one-time PackageManager lookup; it is set before the lookup, so a lookup that
     * throws is not repeated and the version fields keep their defaults of 0 and null.
     */
    private static boolean sAppInfoInited = false;
    private static int sAppVersionCode;
    private static String sAppVersionName;

    /**
     * success is true when the local data was already current or new rules were stored;
     * dataChanged is true only in the second case.
     */
    public static class UpdateResult {
        public boolean success = false;
        public boolean dataChanged = false;
    }

    /**
     * channel, versionName and deviceInfo are added only when non-empty, while appVersion is
     * always sent, as "0" if the package lookup failed.
     */
    private static Map<String, String> getBaseParams() {
        Map<String, String> baseParams = new HashMap<String, String>(6);
        Context context = GlobalHolder.getContext();
        final String packageName = context.getPackageName();
        baseParams.put("packageName", packageName);
        String channel = GlobalHolder.getChannel();
        if (!TextUtils.isEmpty(channel)) {
            baseParams.put("channel", channel);
        }
        if (!sAppInfoInited) {
            sAppInfoInited = true;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                sAppVersionCode = packageInfo.versionCode;
                sAppVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        baseParams.put("appVersion", String.valueOf(sAppVersionCode));
        if (!TextUtils.isEmpty(sAppVersionName)) {
            baseParams.put("versionName", sAppVersionName);
        }
        String info = getDeviceInfo();
        if (!TextUtils.isEmpty(info)) {
            baseParams.put("deviceInfo", info);
        }
        return baseParams;
    }

    /**
     * Two fields, bv and t, are added only when a DeviceUtil check passes; if a put throws, the
     * fields added before it are still returned.
     */
    private static String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("ihash", DeviceUtil.getOAID());
            deviceInfo.put("uid", DeviceUtil.getInstanceId());
            deviceInfo.put("d", Build.DEVICE);
            deviceInfo.put("r", DeviceUtil.getRegion());
            deviceInfo.put("l", DeviceUtil.getLanguage());
            deviceInfo.put("v", DeviceUtil.getOSBuild());
            if (DeviceUtil.isMiui()) {
                deviceInfo.put("bv", DeviceUtil.getMIUIVersion());
                deviceInfo.put("t", DeviceUtil.getMiuiRomType());
            }
            deviceInfo.put("av", DeviceUtil.getOSVersion());
            deviceInfo.put("p", DeviceUtil.getPlatformName());
        } catch (JSONException e) {
        }
        return deviceInfo.toString();
    }

    /**
     * Read on every URL build, so switching staging mode affects the next request.
     */
    private static String getHost() {
        if (Prefs.isStagingModeEnabled()) {
            return STAGING_HOST;
        }
        return DOMESTIC_HOST;
    }

    /**
     * Each rule becomes an object with s, d, m and v taken from status, id, module and version,
     * and content is never sent; a rule whose put throws is left out instead of aborting the list.
     */
    private static Map<String, String> getParamsForAnalytic(ArrayList<RuleData> ruleDatas) {
        Map<String, String> params = getBaseParams();
        JSONArray ruleArray = new JSONArray();
        for (RuleData ruleData : ruleDatas) {
            JSONObject ruleObj = new JSONObject();
            try {
                ruleObj.put("s", ruleData.status);
                ruleObj.put("d", ruleData.id);
                ruleObj.put("m", ruleData.module);
                ruleObj.put("v", ruleData.version);
                ruleArray.put(ruleObj);
            } catch (JSONException e) {
            }
        }
        params.put("ar", ruleArray.toString());
        return params;
    }

    /**
     * The server is sent the locally saved max version to compare against its own.
     */
    private static Map<String, String> getParamsForUpdate(long version) {
        Map<String, String> params = getBaseParams();
        params.put("version", String.valueOf(version));
        return params;
    }

    private static String getUrlForAnalytic() {
        return getHost() + ANALYTIC_API_PATH;
    }

    private static String getUrlForUpdate() {
        return getHost() + UPDATE_API_PATH;
    }

    /**
     * A network failure here is only logged and does not change the UpdateResult already filled in
     * by update().
     */
    private static void sendAnalyticToServer(ArrayList<RuleData> ruleDatas) {
        try {
            HttpUtil.doPost(getUrlForAnalytic(), getParamsForAnalytic(ruleDatas));
        } catch (IOException e) {
            Logger.d("send analytic back to server failed with " + e.getMessage());
        }
    }

    /**
     * success stays false on a null response, a non-200 code, an empty usable rule list, a failed
     * store write, or any IOException or JSONException.
     */
    public static UpdateResult update() {
        final long localMaxVersion = Prefs.getLocalMaxVersion();
        Logger.i("update with local version " + localMaxVersion);
        final UpdateResult result = new UpdateResult();
        try {
            String jsonUrl = getUrlForUpdate();
            String response = HttpUtil.doPost(jsonUrl, getParamsForUpdate(localMaxVersion));
            if (response == null) {
                return result;
            }
            Logger.i(response);
            JSONObject root = new JSONObject(response);
            // A missing code field throws JSONException and ends up as a failed update.
            int code = root.getInt("code");
            if (code != 200) {
                Logger.e("update failed, error code " + code);
                return result;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                return result;
            }
            // Only equality is checked, so any different server version, higher or lower, goes on
            // to apply rules: local 5 and server 7 applies the list, local 7 and server 7 returns
            // success with no change.
            final long maxVersion = data.getLong("maxVersion");
            // check if need update
            if (localMaxVersion == maxVersion) {
                Logger.i("data is up to date");
                result.success = true;
                return result;
            }

            ArrayList<RuleData> rulesToDelete = new ArrayList<RuleData>();
            ArrayList<RuleData> rulesToSave = new ArrayList<RuleData>();
            JSONArray rules = data.getJSONArray("rules");
            int lenRules = rules.length();
            for (int i = 0; i < lenRules; i++) {
                // Status 0 becomes a delete without content, status 1 a save that requires a
                // content field, and any other status is skipped; entries with status 0, 1 and 2
                // yield one delete, one save and nothing.
                JSONObject ruleObj = (JSONObject) rules.get(i);
                final int status = ruleObj.getInt("status");
                final long ruleId = ruleObj.getLong("ruleId");
                final long ruleVersion = ruleObj.getLong("version");
                final String ruleModule = ruleObj.getString("moduleKey");
                if (status == 0) {
                    // to delete
                    rulesToDelete.add(new RuleData(status, ruleId, ruleVersion, ruleModule, null));
                } else if (status == 1) {
                    // to save
                    final String ruleContent = ruleObj.getString("content");
                    rulesToSave.add(new RuleData(status, ruleId, ruleVersion, ruleModule, ruleContent));
                }
            }
            // The max version is not advanced here, so the next update asks again from the same
            // local version.
            if (rulesToDelete.size() == 0 && rulesToSave.size() == 0) {
                // empty data
                return result;
            }

            // Deletes and saves are applied in one transaction, so either all of them are stored
            // or none are.
            boolean updated = RuleManager.getInstance().updateRules(rulesToDelete, rulesToSave);

            if (updated) {
                // The version is stored only after the rules were committed; if the write failed,
                // the next update re-requests from the old version.
                Prefs.setLocalMaxVersion(maxVersion);
                Logger.i("save max version " + maxVersion);
                result.success = true;
                result.dataChanged = true;
                // The report lists saved rules first, then deleted ones.
                ArrayList<RuleData> analyticList = new ArrayList<RuleData>(rulesToSave);
                analyticList.addAll(rulesToDelete);

                sendAnalyticToServer(analyticList);
            }
        } catch (IOException e) {
            Logger.e("update failed with " + e.getMessage());
        } catch (JSONException e) {
            Logger.e("update failed with " + e.getMessage());
        }
        return result;
    }
}
