/*
 * Process-wide singleton holding per-key app details: package, icon bitmap, description and remote
 * device name, each in its own map under the same key. setAppIcon writes all four entries and then
 * notifies observers of the call URI built from the key. Getters return null for a key that was
 * never set. None of the maps are locked.
 */
package com.xiaomi.mirror.provider;

import android.graphics.Bitmap;

import com.xiaomi.mirror.Mirror;

import java.util.HashMap;

public class IconKeeper {
    public final HashMap<String, String> mPackageMap = new HashMap<>();

    public final HashMap<String, Bitmap> mBitmapMap = new HashMap<>();

    public final HashMap<String, String> mDescriptionMap = new HashMap<>();

    public final HashMap<String, String> mRemoteDeviceNameMap = new HashMap<>();

    public static IconKeeper getInstance() {
        return Holder.INSTANCE;
    }

    private IconKeeper() {

    }

    public Bitmap getBitmap(String key) {
        return mBitmapMap.get(key);
    }

    public String getDescription(String key) {
        return mDescriptionMap.get(key);
    }

    public String getPackage(String key) {
        return mPackageMap.get(key);
    }

    public String getRemoteDeviceName(String key) {
        return mRemoteDeviceNameMap.get(key);
    }

    public void setAppIcon(String key, String appPkg, Bitmap iconBitmap, String description, String remoteDeviceName) {
        mPackageMap.put(key, appPkg);
        mBitmapMap.put(key, iconBitmap);
        mDescriptionMap.put(key, description);
        mRemoteDeviceNameMap.put(key, remoteDeviceName);
        // Observers are notified only after all four maps hold the new values, so a re-read during
        // the change callback sees consistent data.
        Mirror.getInstance().getContentResolver().notifyChange(CallProvider.buildCallUri(key), null, 0);
    }

    /**
     * The holder class creates INSTANCE the first time getInstance touches it.
     */
    public static final class Holder {
        public static final IconKeeper INSTANCE = new IconKeeper();
    }
}
