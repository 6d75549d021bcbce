/*
 * Holds the device-info provider URI and a helper that picks one account's device list out of a
 * device-info JSON document.
 */
package device.settings;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogPrinter;

public abstract class DbHelper {

    private static final String TAG = "DbHelper";

    public static final Uri DEVICE_INFO_URI =
            Uri.parse("content://com.drariro.settingsprovider/deviceInfo");

    /**
     * Returns the "deviceList" of the first "featureItem" entry whose "miId" equals accountId. It
     * returns null if no entry matches or if that key is absent or not an array. Any JSON error
     * aborts the whole scan and returns null; for example, an earlier entry without "miId" hides
     * later matches.
     */
    public static JSONArray findDeviceList(JSONObject deviceInfoObject, String accountId) {
        try {
            JSONArray featureItemArray = deviceInfoObject.getJSONArray("featureItem");
            for (int i = 0; i < featureItemArray.length(); i++) {
                JSONObject featureItemObject = featureItemArray.getJSONObject(i);
                String miId = featureItemObject.getString("miId");
                if (TextUtils.equals(miId, accountId)) {
                    return featureItemObject.optJSONArray("deviceList");
                }
            }
        } catch (JSONException e) {
            LogPrinter.errorWithThrowable(TAG, "Failed to get device by account: " + e.getMessage(), e);
        }
        return null;
    }
}
