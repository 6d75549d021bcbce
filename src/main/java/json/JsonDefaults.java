/*
 * Static helper whose only method, emptyJson, returns null instead of a JSONObject.
 */
package json;

import org.json.JSONObject;

public abstract class JsonDefaults {

    public static JSONObject emptyJson() {
        return null;
    }

}
