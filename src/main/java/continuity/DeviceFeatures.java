/*
 * Describes which protocol features this device supports and exchanges feature lists as JSON of
 * the form {"version": ..., "features": [...]}. getFeatures builds the local set lazily under the
 * class lock, and toJson serialises a set. parseFeatures reads a peer's JSON, and supportsFeature
 * uses it to test for a single feature.
 */
package continuity;

import android.util.ArraySet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceFeatures {

    public static Set features;

    public static final Set listeners = new CopyOnWriteArraySet();

    /**
     * Built on the first call and returned afterwards as the same mutable HashSet; because
     * features is a public field, a set assigned there directly is returned as is.
     */
    public static Set getFeatures() {
        synchronized (DeviceFeatures.class) {
            Set set = features;
            if (set != null) {
                return set;
            }
            HashSet hashSet = new HashSet();
            features = hashSet;
            hashSet.add("device.DEVICE_INFO_V2");
            features.add("channel.CONFIRM_WITH_USER_DATA");
            features.add("channel.NOTIFY_SERVER_CONNECTED");
            features.add("channel.NOTIFY_QOS_STATUS_CHANGED");
            features.add("message.MESSAGE_DST_DEVICE_IDS");
            features.add("message.MESSAGE_LINK_DATA");
            features.add("miwear");
            features.add("channel.RECEIVE_WITH_PAYLOAD_INFO");
            features.add("channel.SUPPORT_SHARE_MEMORY");
            features.add("channel.RT_SUPPORT_QOS_DECISION");
            features.add("channel.CHANNEL_SUPPORT_REMOTE_CONNECTION");
            features.add("channel.SDK_SUPPORT_USER_SECURITY_KEY");
            features.add("channel.SUPPORT_WIFI_AWARE_CONNECTION_V2");
            features.add("channel.SUPPORT_TCP_TUNNEL");
            features.add("network.SUPPORT_OFFLINE_SERVICE_QUERY");
            features.add("network.SERVICE_INFO_V2");
            return features;
        }
    }

    /**
     * False for null, empty or malformed JSON and when the "features" key is absent; for example
     * '{"features":["miwear"]}' supports "miwear".
     */
    public static boolean supportsFeature(String featuresJson, String feature) {
        Set set = parseFeatures(featuresJson).features;
        boolean supported;
        if (set != null && set.contains(feature)) {
            supported = true;
        } else {
            supported = false;
        }
        return supported;
    }

    public static String toJson(Set set) {
        JSONObject json = new JSONObject();
        try {
            // In org.json, putting null removes the key, so the output carries only "features",
            // for example {"features":["miwear"]}.
            json.put("version", null);
            json.put("features", (new JSONArray(set)));
        } catch (JSONException exception) {
            // On failure the exception is printed and whatever was built so far is still returned.
            exception.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Never returns null. A null or empty string gives a FeatureInfo with both fields null. With
     * malformed JSON, whatever was read before the exception is kept, so features may hold only
     * the entries before a bad one.
     */
    public static FeatureInfo parseFeatures(String json) {
        FeatureInfo featureInfo = new FeatureInfo();
        if (json == null) {
            return featureInfo;
        }
        if (json.isEmpty()) {
            return featureInfo;
        }
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("version")) {
                featureInfo.version = object.getString("version");
            }
            if (object.has("features")) {
                featureInfo.features = new ArraySet();
                JSONArray array = object.getJSONArray("features");
                for (int i = 0; i < array.length(); i++) {
                    featureInfo.features.add(array.getString(i));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return featureInfo;
    }


    /**
     * features stays null when the key is missing and is an empty set when the array is empty, so
     * callers can tell the two apart.
     */
    public static class FeatureInfo {
        public String version;
        public Set features;
    }
}
