/*
 * Singleton string map whose set notifies observers of the call URI built from the key, the same
 * URI IconKeeper uses for that key. get returns null for keys that were never set.
 */
package com.xiaomi.mirror.provider;

import com.xiaomi.mirror.Mirror;

import java.util.HashMap;

public class KVKeeper {
    public final HashMap<String, String> mMap = new HashMap<>();

    public static KVKeeper getInstance() {
        return KVKeeper.Holder.INSTANCE;
    }

    private KVKeeper() {

    }

    public String get(String key) {
        return mMap.get(key);
    }

    public void set(String key, String value) {
        mMap.put(key, value);
        Mirror.getInstance().getContentResolver().notifyChange(CallProvider.buildCallUri(key), null, 0);
    }

    public static final class Holder {
        public static final KVKeeper INSTANCE = new KVKeeper();
    }
}
