/*
 * Builds and caches a map from package name to a semicolon-separated capability string. The app's
 * own entry comes from device checks, and each other entry comes from the metadata of a broadcast
 * receiver that answers the capability query action. The map is loaded once, lazily, under a lock
 * with a volatile flag. refresh clears that flag to force a full reload, then sends the whole map
 * in a handshake message. hasCapability and containsCapability only read a map or string and never
 * trigger loading.
 */
package app.synergy4;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.CapabilitiesMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import car.CarAdapter;

import app.message3.LyraUtils;
import app.mirror.util.DeviceUtils2;

public class CapabilityManager {
    /**
     * Keyed by package name. It is replaced as a whole by each load, and stays an empty map until
     * init has run.
     */
    public Map capabilities;
    /**
     * Volatile so that the unsynchronized check at the top of init sees a load finished on another
     * thread; the double check inside the lock stops two threads loading at once.
     */
    public volatile boolean initialized;
    public final Object lock;

    public static abstract class InstanceHolder {
        public static final CapabilityManager INSTANCE = new CapabilityManager();
        public static CapabilityManager getInstance() {
            return INSTANCE;
        }
    }

    public CapabilityManager() {
        this.lock = new Object();
        this.capabilities = new HashMap();
    }

    public static CapabilityManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Matches whole tokens only after splitting on ';': "nfc;yoga" contains "yoga" but not "yog".
     * A null or empty string gives false.
     */
    public static boolean containsCapability(String capabilities, String targetCapability) {
        if (!TextUtils.isEmpty(capabilities)) {
            String[] split = capabilities.split(";");
            if (split.length > 0) {
                for (String capability : split) {
                    if (TextUtils.equals(capability, targetCapability)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Own entries are added in a fixed order. If only the NFC check and yoga pass, the entry is
     * "nfc;yoga". As written, supportsYoga returns true, so the list is not empty unless a
     * subclass overrides it.
     */
    public void fillCapabilities(Context context, Map map) {
        ArrayList ownCapabilities = new ArrayList();
        if (DeviceUtils2.isSupportedPad()) {
            ownCapabilities.add("pad_mirror_encrypt");
        }
        if (!DeviceUtils2.isNfcUnsupported()) {
            ownCapabilities.add("nfc");
        }
        if (supportsYoga()) {
            ownCapabilities.add("yoga");
        }
        if (DeviceUtils2.isNotPad()) {
            ownCapabilities.add("mirror_switch");
        }
        if (ownCapabilities.isEmpty()) {
            return;
        }
        map.put(context.getPackageName(), String.join(";", ownCapabilities));
    }

    public Map getCapabilities() {
        init(Mirror.getApp());
        return this.capabilities;
    }

    /**
     * A null context is only logged. loadCapabilities then returns an empty map, and the flag is
     * still set, so later calls do not reload until refresh clears it.
     */
    public void init(Context context) {
        if (context == null) {
            MirrorLogger.error3("CapabilityManager", "init failed. Context is null");
        }
        if (this.initialized) {
            return;
        }
        synchronized (this.lock) {
            if (!this.initialized) {
                // The map is assigned before the volatile flag is written, so a thread that reads
                // the flag as true also sees the loaded map.
                this.capabilities = loadCapabilities(context);
                this.initialized = true;
                MirrorLogger.debug3("CapabilityManager", "init finished");
            }
        }
    }

    /**
     * Reads the current map without calling init, so before loading every query returns false.
     */
    public boolean hasCapability(String packageName, String targetCapability) {
        return containsCapability((String)this.capabilities.get(packageName), targetCapability);
    }

    public boolean supportsYoga() {
        return true;
    }

    /**
     * Own entries are filled first and receiver entries after them. A receiver in this app's own
     * package therefore overwrites the device-check entry, and with several receivers in one
     * package the last one wins. Receivers without metadata or with an empty string are skipped.
     */
    public final Map loadCapabilities(Context context) {
        HashMap loaded = new HashMap();
        if (context != null) {
            fillCapabilities(context, loaded);
            Intent intent = new Intent("com.xiaomi.mirror.action.QUERY_CAPABILITY");
            // Without GET_META_DATA, activityInfo.metaData is null and
            // no capabilities are read.
            List queryBroadcastReceivers = context.getApplicationContext().getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
            if (queryBroadcastReceivers != null) {
                Iterator it = queryBroadcastReceivers.iterator();
                while (it.hasNext()) {
                    ActivityInfo activityInfo = ((ResolveInfo) it.next()).activityInfo;
                    String packageName = activityInfo.packageName;
                    BaseBundle baseBundle = activityInfo.metaData;
                    String capability = null;
                    if (baseBundle != null) {
                        capability = baseBundle.getString("com.xiaomi.mirror.capability");
                    }
                    Log.e("CapabilityManager", "package:" + packageName + " capability:" + capability);
                    if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(capability)) {
                        loaded.put(packageName, capability);
                    }
                }
            }
        }
        return loaded;
    }

    /**
     * Only packages already in the map are refreshed. The whole map is reloaded and resent, and
     * the change hook fires only for com.drariro.service when its string differs.
     */
    public void refresh(String packageName) {
        if (this.capabilities.containsKey(packageName)) {
            MirrorLogger.debug3("CapabilityManager", "refresh capabilities of " + packageName);
            String oldCapabilities = (String) this.capabilities.get(packageName);
            // Clearing the flag makes init rebuild the entire map, not just this package's entry.
            this.initialized = false;
            init(Mirror.getApp());
            String newCapabilities = (String) this.capabilities.get(packageName);
            sendCapabilities();
            if ("com.drariro.service".equals(packageName) && !TextUtils.equals(oldCapabilities, newCapabilities)) {
                LyraUtils.onPhoneCapabilityChanged(oldCapabilities, newCapabilities);
            }
        }
    }

    /**
     * Sends the shared map itself, with the handshake flag set.
     */
    public void sendCapabilities() {
        CapabilitiesMessage capabilitiesMessage = new CapabilitiesMessage();
        capabilitiesMessage.capabilities = this.capabilities;
        capabilitiesMessage.isHandshake = true;
        CarAdapter.sendMessage(capabilitiesMessage, null, null);
    }
}
