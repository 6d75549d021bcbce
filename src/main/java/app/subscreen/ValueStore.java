/*
 * Process-wide string store built on first getInstance. putValue saves a value and then fires
 * notifyChange on the call URI built from its key, so observers of that URI can read the value
 * back with getValue.
 */
package app.subscreen;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.provider.CallProvider;

import java.util.HashMap;

public class ValueStore {
    public final HashMap<String, String> values = new HashMap<>();

    public ValueStore() {

    }

    public static ValueStore getInstance() {
        return ValueStore.ValueStoreHolder.getInstance();
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void putValue(String key, String value) {
        values.put(key, value);
        Mirror.getApp().getContentResolver().notifyChange(CallProvider.buildCallUri(key), null, 0);
    }

    public abstract static class ValueStoreHolder {
        public static final ValueStore INSTANCE = new ValueStore();

        public static ValueStore getInstance() {
            return INSTANCE;
        }
    }
}
