/*
 * Keeps the list of trusted terminals in a lazily created singleton. The constructor loads the
 * list from a string stored through EncryptUtils under "trusted_terminal", and confirm and remove
 * write it back. An entry is trusted once its key is non-null, and pending while it waits for
 * confirmation without a key. addTerminal creates a pending entry, requestReconfirm stages a
 * newKey, and confirmTerminal promotes that key. Only entries with a key, and only their exposed
 * fields, are saved, so pending entries and staged keys exist only in memory.
 */
package com.xiaomi.mirror.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.mirror.util.EncryptUtils;

public class TrustedTerminalManager {
    public static volatile TrustedTerminalManager instance;
    public ArrayList terminals;

    public static class TrustedTerminal {
        @Expose
        String id;
        @Expose
        String key;
        @Expose
        String name;
        @Expose
        long lastUpdateTime;
        /**
         * Both fields are excluded from JSON in both directions, so an entry rebuilt by load has
         * toBeConfirm false and newKey null.
         */
        @Expose(deserialize = false, serialize = false)
        boolean toBeConfirm = false;
        @Expose(deserialize = false, serialize = false)
        String newKey;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Valid means a key is present and the name is non-empty; an entry can be valid while
         * still waiting for reconfirmation.
         */
        public boolean isValid() {
            return key != null && !TextUtils.isEmpty(name);
        }

        @Override
        public String toString() {
            return "TrustedTerminal{" + "id='" + id + '\'' + ", key='" + key + '\'' + ", name='" + name + '\'' + ", lastUpdateTime=" + lastUpdateTime + ", toBeConfirm=" + toBeConfirm + ", newKey='" + newKey + '\'' + '}';
        }
    }

    public static TrustedTerminalManager getInstance() {
        // Double-checked locking on the volatile field creates a single instance, and its
        // constructor loads the saved entries.
        if (instance == null) {
            synchronized (TrustedTerminalManager.class) {
                if (instance == null) {
                    instance = new TrustedTerminalManager();
                }
            }
        }
        return instance;
    }

    public TrustedTerminalManager() {
        terminals = new ArrayList();
        load();
    }

    public void addTerminal(String id, String name) {
        // An id that is already trusted or pending is ignored, so a second request for the same
        // terminal does not add a duplicate.
        if (isTrusted(id) || isPending(id)) {
            return;
        }
        TrustedTerminal trustedTerminal = new TrustedTerminal();
        trustedTerminal.id = id;
        trustedTerminal.name = name;
        trustedTerminal.toBeConfirm = true;
        // New entries go to the front with no key, so they count as pending but not trusted, and
        // save skips them.
        terminals.add(0, trustedTerminal);
    }

    public void confirmTerminal(String id) {
        if (terminals == null || TextUtils.isEmpty(id)) {
            return;
        }
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            // The loop does not stop at the first match, so every pending entry with this id is
            // confirmed and save runs once per match. Example: addTerminal("A", "n"), then
            // requestReconfirm("A", "k"), then confirmTerminal("A") leaves key k, toBeConfirm
            // false and a fresh timestamp, and A is now trusted. Without a staged newKey the key
            // stays as it was, so an entry that never had a key is still not trusted afterward.
            if (id.equals(trustedTerminal.id) && trustedTerminal.toBeConfirm) {
                trustedTerminal.toBeConfirm = false;
                if (trustedTerminal.newKey != null) {
                    trustedTerminal.key = trustedTerminal.newKey;
                    trustedTerminal.newKey = null;
                }
                trustedTerminal.lastUpdateTime = System.currentTimeMillis();
                save();
                MirrorLogger.debug3("TrustedTerminalManager", "confirmTrustedTerminal success " + id);
            }
        }
    }

    public final void load() {
        String json = EncryptUtils.getAesString(Mirror.getApp(), "trusted_terminal");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            List list = (List) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, new TypeToken<List<TrustedTerminal>>() {
            }.getType());
            // An empty or unparsable store leaves the current list untouched; a parse error is
            // only logged.
            if (list != null && list.size() > 0) {
                terminals.clear();
                terminals.addAll(list);
            }
        } catch (Exception e) {
            MirrorLogger.error2("TrustedTerminalManager", "parse trusted error", e);
        }
    }

    public ArrayList getTerminals() {
        return terminals;
    }

    public boolean isPending(String id) {
        if (terminals == null || TextUtils.isEmpty(id)) {
            return false;
        }
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            // Pending requires a missing key, so a trusted entry under reconfirmation is not
            // reported as pending.
            if (id.equals(trustedTerminal.id) && trustedTerminal.key == null && trustedTerminal.toBeConfirm) {
                return true;
            }
        }
        return false;
    }

    public boolean isTrusted(String id) {
        if (terminals == null || TextUtils.isEmpty(id)) {
            return false;
        }
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            if (id.equals(trustedTerminal.id) && trustedTerminal.key != null) {
                return true;
            }
        }
        return false;
    }

    public void removeTerminal(String id) {
        if (terminals == null || TextUtils.isEmpty(id)) {
            return;
        }
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            if (id.equals(trustedTerminal.id) && trustedTerminal.key != null) {
                // The removal goes through the list while iterating, and the method returns right
                // away, so the iterator is never advanced again. Only the first match with a key
                // is removed, and entries without a key are never removed here.
                terminals.remove(trustedTerminal);
                save();
                MirrorLogger.debug3("TrustedTerminalManager", "removeTrustedTerminal success " + id);
                return;
            }
        }
    }

    public final void save() {
        ArrayList trustedTerminals = new ArrayList();
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            // Entries without a key are left out of the saved copy, so they exist only in memory.
            if (trustedTerminal.key != null) {
                trustedTerminals.add(trustedTerminal);
            }
        }
        EncryptUtils.putAesString(Mirror.getApp(), "trusted_terminal", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(trustedTerminals));
    }

    public void requestReconfirm(String id, String newKey) {
        if (terminals == null || TextUtils.isEmpty(id)) {
            return;
        }
        Iterator it = terminals.iterator();
        while (it.hasNext()) {
            TrustedTerminal trustedTerminal = (TrustedTerminal) it.next();
            // Every entry with this id is marked, whether trusted or not. Its current key stays in
            // use until confirmTerminal swaps in newKey.
            if (id.equals(trustedTerminal.id)) {
                trustedTerminal.toBeConfirm = true;
                trustedTerminal.newKey = newKey;
            }
        }
    }
}
