package app.json;

import com.google.gson.Gson;

/**
 * Turns JSON text into objects and back with Gson.
 */
public class GsonParser {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
