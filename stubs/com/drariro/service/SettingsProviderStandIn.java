// Stand-in for the device settings provider of the OS vendor's service package com.drariro.service
// (authority com.drariro.settingsprovider). It keeps each feature's device list where readers find it,
// in Settings.Secure under the feature's name as {"featureItem":[{"miId":account,"deviceList":[...]}]}
// for the signed-in account, and tells observers of content://com.drariro.settingsprovider/deviceInfo
// what changed with /deviceInfo/<feature>/<method>?<the changed fields>.
package com.drariro.service;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import miui.accounts.ExtraAccountManager;

public class SettingsProviderStandIn extends ContentProvider {
    public static final String PACKAGE = "com.drariro.service";
    public static final String AUTHORITY = "com.drariro.settingsprovider";
    private static final Uri DEVICE_INFO_URI = Uri.parse("content://" + AUTHORITY + "/deviceInfo");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String feature, Bundle extras) {
        if (feature == null || extras == null) {
            return null;
        }
        try {
            JSONObject root = load(feature);
            JSONArray devices = deviceList(root);
            Uri.Builder change = DEVICE_INFO_URI.buildUpon().appendPath(feature).appendPath(method);
            if ("addDevice".equals(method)) {
                JSONObject device = new JSONObject(extras.getString("deviceInfo", "{}"));
                String deviceId = device.getString("deviceId");
                remove(devices, deviceId);
                devices.put(device);
                change.appendQueryParameter("deviceId", deviceId)
                        .appendQueryParameter("deviceType", String.valueOf(device.getInt("deviceType")))
                        .appendQueryParameter("deviceName", device.optString("deviceName"))
                        .appendQueryParameter("status", String.valueOf(device.getInt("status")));
            } else {
                String deviceId = extras.getString("deviceId");
                JSONObject device = find(devices, deviceId);
                if (device == null) {
                    return null;
                }
                change.appendQueryParameter("deviceId", deviceId);
                switch (method) {
                    case "updateDeviceName":
                        device.put("deviceName", extras.getString("deviceName"));
                        change.appendQueryParameter("deviceName", extras.getString("deviceName"));
                        break;
                    case "updateDevicestatus":
                        device.put("status", extras.getInt("status"));
                        change.appendQueryParameter("status", String.valueOf(extras.getInt("status")));
                        break;
                    case "updateDeviceUsedTime":
                        device.put("lastUsedTime", extras.getLong("lastUsedTime"));
                        change.appendQueryParameter("lastUsedTime", String.valueOf(extras.getLong("lastUsedTime")));
                        break;
                    default:
                        return null;
                }
            }
            Settings.Secure.putString(getContext().getContentResolver(), feature, root.toString());
            getContext().getContentResolver().notifyChange(change.build(), null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    private JSONObject load(String feature) throws JSONException {
        String json = Settings.Secure.getString(getContext().getContentResolver(), feature);
        return TextUtils.isEmpty(json) ? new JSONObject().put("featureItem", new JSONArray()) : new JSONObject(json);
    }

    /** The device list of the signed-in account ("" when none), made if missing. */
    private JSONArray deviceList(JSONObject root) throws JSONException {
        Account account = ExtraAccountManager.getXiaomiAccount(getContext());
        String miId = account == null ? "" : account.name;
        JSONArray items = root.getJSONArray("featureItem");
        for (int i = 0; i < items.length(); i++) {
            if (miId.equals(items.getJSONObject(i).optString("miId"))) {
                return items.getJSONObject(i).getJSONArray("deviceList");
            }
        }
        JSONArray devices = new JSONArray();
        items.put(new JSONObject().put("miId", miId).put("deviceList", devices));
        return devices;
    }

    private static JSONObject find(JSONArray devices, String deviceId) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceId").equals(deviceId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static void remove(JSONArray devices, String deviceId) throws JSONException {
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (devices.getJSONObject(i).getString("deviceId").equals(deviceId)) {
                devices.remove(i);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
