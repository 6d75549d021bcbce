package com.xiaomi.mirror.relay;

import android.provider.Settings;
import com.xiaomi.mirror.Mirror;

/**
 * The relay's key/value states that other apps read through CallProvider "get"
 * (mirror_call_relay_active, miui_plus_mirror_call_active, mirror_relay_icon_visible). They live in
 * Settings.Global, where Mirror.onCreate resets mirror_call_relay_active, so both writers share
 * one store.
 */
public final class SettingsStore {
    private static final SettingsStore INSTANCE = new SettingsStore();

    private SettingsStore() {
    }

    public static SettingsStore getInstance() {
        return INSTANCE;
    }

    public void putValue(String key, String value) {
        Settings.Global.putString(Mirror.getApp().getContentResolver(), key, value);
    }

    public String getValue(String key) {
        return Settings.Global.getString(Mirror.getApp().getContentResolver(), key);
    }
}
