/*
 * Converts between string maps, JSON objects and joined strings. The join, toJson and query
 * directions drop null or empty names and values instead of failing on them.
 */
package app.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MapUtils {
    /**
     * A null list gives an empty string. Null or empty items are skipped and the delimiter goes
     * only between kept items, so [a, "", b] with ";" gives "a;b".
     */
    public static String join(List<String> values, String delimiter) {
        if (values == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            if(isFirst) {
                isFirst = false;
            } else {
                sb.append(delimiter);
            }

            sb.append(value);
        }
        return sb.toString();
    }
    /**
     * A null map gives null. Each list is joined with ";", and an entry is left out when its name
     * or joined value is empty; for example x → [""] is dropped.
     */
    public static JSONObject toJson(Map<String, List<String>> params) throws JSONException {
        if (params == null) {
            return null;
        }

        JSONObject json = new JSONObject();

        for (Map.Entry<String, List<String>> en : params.entrySet()) {
            String name = en.getKey();
            String value = join(en.getValue(), ";");

            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                continue;
            }

            json.put(name, value);
        }

        return json;
    }
    /**
     * Pairs are written as name=value joined by &, in the map's iteration order, with names and
     * values appended as given. Example: {a=1, b=""} gives "a=1".
     */
    public static String toQueryString(Map<String, String> params) {
        if (params == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (Map.Entry<String, String> en : params.entrySet()) {
            String name = en.getKey();
            String value = en.getValue();

            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                continue;
            }

            if (isFirst) {
                isFirst = false;
            } else {
                sb.append("&");
            }

            sb.append(name).append("=").append(value);
        }

        return sb.toString();
    }
    /**
     * Null gives null. Each value is read with getString into a HashMap, so key order is not kept.
     */
    public static Map<String, String> fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        Iterator<String> names = json.keys();
        Map<String, String> map = new HashMap<String, String>();

        while (names.hasNext()) {
            String name = names.next();
            String value = json.getString(name);

            map.put(name, value);
        }

        return map;
    }
}
