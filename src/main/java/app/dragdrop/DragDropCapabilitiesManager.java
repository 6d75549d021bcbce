/*
 * Tracks what each connected peer device reports about itself and tells the current peer what this
 * device supports. On connect it records the device id, then sends it this device's capability
 * list and device info through FusionUtils. Incoming device info, desktop mode, product name and
 * drag feature version are stored per device id in one map, and the entry is removed on
 * disconnect. A settings observer on the desktop mode key resends the capability list whenever
 * that setting changes; start and unregisterObserver bracket that observation.
 */
package app.dragdrop;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.CapabilitiesMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.util.HashMap;
import java.util.Map;

import app.mirror.util.FusionUtils;
import app.mirror.util.DragDropUtils;
import app.mirror.util.SystemUtils;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

import org.json.JSONException;
import org.json.JSONObject;

public class DragDropCapabilitiesManager {
    /**
     * Built once with the manager; start registers it and unregisterObserver removes it, so the
     * same instance serves both calls.
     */
    public final DesktopModeObserver observer = new DesktopModeObserver();
    /**
     * Entries are created lazily by the getters and setters below and removed only by
     * removeDevice, so a device queried through getMirrorVersion or getProductName after
     * disconnect gets a fresh default entry.
     */
    public final Map<String, RemoteDeviceCapabilities> deviceCapabilities = new HashMap<>();
    /**
     * Peer set by the latest onDeviceConnected; every send and isCurrentDeviceInDesktopMode use
     * it.
     */
    public String deviceId;

    public static DragDropCapabilitiesManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public final void removeDevice(String deviceId) {
        this.deviceCapabilities.remove(deviceId);
    }

    /**
     * The desktop mode key is added only while that setting is on: enabled gives three
     * capabilities, disabled gives two, both under this app's package name.
     */
    public final Pair<String, String[]> buildCapabilityPair() {
        String[] capabilities = SystemUtils.isDesktopModeEnabled()
                ? new String[] {"app_drag_drop", "miui_dkt_mode", CapabilitiesMessage.CAPABILITY_PRODUCT_NAME}
                : new String[] {"app_drag_drop", CapabilitiesMessage.CAPABILITY_PRODUCT_NAME};
        return new Pair<>(Mirror.getApp().getPackageName(), capabilities);
    }

    /**
     * Unlike getDragFeatureVersion, an unknown device gets a default entry inserted, so the first
     * query returns -1 and leaves the device in the map.
     */
    public int getMirrorVersion(String deviceId) {
        RemoteDeviceCapabilities remoteCapability = this.deviceCapabilities.get(deviceId);
        if (remoteCapability == null) {
            remoteCapability = new RemoteDeviceCapabilities();
            this.deviceCapabilities.put(deviceId, remoteCapability);
        }
        return remoteCapability.mirrorVersion;
    }

    /**
     * Same lazy insertion as getMirrorVersion; an unknown device yields null until setProductName
     * runs.
     */
    public String getProductName(String deviceId) {
        RemoteDeviceCapabilities remoteCapability = this.deviceCapabilities.get(deviceId);
        if (remoteCapability == null) {
            remoteCapability = new RemoteDeviceCapabilities();
            this.deviceCapabilities.put(deviceId, remoteCapability);
        }
        return remoteCapability.productName;
    }

    /**
     * Reads without inserting; a missing device counts as version 0.
     */
    public int getDragFeatureVersion(String deviceId) {
        RemoteDeviceCapabilities remoteCapability = this.deviceCapabilities.get(deviceId);
        return remoteCapability == null ? 0 : remoteCapability.dragFeatureVersion;
    }

    public void start() {
        registerObserver();
    }

    public final void registerObserver() {
        ContentResolver contentResolver = Mirror.getApp().getContentResolver();
        contentResolver.registerContentObserver(
                Settings.System.getUriFor("miui_dkt_mode"),
                false,
                this.observer);
    }

    /**
     * Looks only at the latest connected peer; false when none has connected yet or its entry is
     * gone.
     */
    public boolean isCurrentDeviceInDesktopMode() {
        RemoteDeviceCapabilities remoteDeviceCapabilities = this.deviceCapabilities.get(this.deviceId);
        return remoteDeviceCapabilities != null && remoteDeviceCapabilities.inDesktopMode;
    }

    public boolean supportsDragDrop(String deviceId) {
        // Example: a device never reported, or reported with version 0, gives 0 and so false;
        // version 2 gives true.
        return getDragFeatureVersion(deviceId) > 0;
    }

    public void onDeviceConnected(String deviceId) {
        MirrorLogger.debug3("DragDropCapabilitiesManager", "onDeviceConnected :" + deviceId);
        // Must be set before the two sends, which address this.deviceId.
        this.deviceId = deviceId;
        sendCapabilities();
        sendDeviceInfo();
    }

    public void onDeviceDisconnected(String deviceId) {
        MirrorLogger.debug3("DragDropCapabilitiesManager", "onDeviceDisconnected :" + deviceId);
        MirrorLogger.debug3("DragDropCapabilitiesManager", "clear device:" + deviceId + " info");
        // Only the map entry is dropped; this.deviceId keeps its value.
        removeDevice(deviceId);
    }

    public final void sendDeviceInfo() {
        FusionUtils.sendMessageByP2pWithChannel(SimpleEventMessage.generateDeviceInfoMessage(), this.deviceId, false);
    }

    public final void sendCapabilities() {
        // When screen mirroring is off nothing is sent, including resends triggered by the desktop
        // mode observer.
        if (!DragDropUtils.isScreenMirrorEnabled()) {
            MirrorLogger.debug3("DragDropCapabilitiesManager", "sendOS2Capabilities since device is not supported!");
            return;
        }
        Pair<String, String[]> buildCapabilityPair = buildCapabilityPair();
        FusionUtils.sendMessageByP2pWithChannel(CapabilitiesMessage.createMessage((String) buildCapabilityPair.first, (String[]) buildCapabilityPair.second), this.deviceId, false);
        MirrorLogger.debug3("DragDropCapabilitiesManager", "sendOS2Capabilities complete");
    }

    /**
     * Device info is JSON with integer keys os, android_version and mirror_version; optInt writes
     * 0 for a missing or non-numeric key, replacing the -1 default. Example: {"os":2} stores
     * osVersion 2, androidVersion 0, mirrorVersion 0, while the entry's drag version, desktop flag
     * and product name stay as they were.
     */
    public void parseDeviceInfo(String deviceId, String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            MirrorLogger.warn3("DragDropCapabilitiesManager", "DeviceInfoJson parse error.");
            jsonObject = null;
        }
        // Only reached after a parse failure, so malformed input leaves the map untouched.
        if (jsonObject == null) {
            return;
        }
        int osVersion = jsonObject.optInt("os");
        int androidVersion = jsonObject.optInt("android_version");
        int mirrorVersion = jsonObject.optInt("mirror_version");
        RemoteDeviceCapabilities remoteDeviceCapabilities = this.deviceCapabilities.get(deviceId);
        if (remoteDeviceCapabilities == null) {
            // A new entry is stored by the put below, after its fields are filled.
            remoteDeviceCapabilities = new RemoteDeviceCapabilities();
        }
        remoteDeviceCapabilities.osVersion = osVersion;
        remoteDeviceCapabilities.androidVersion = androidVersion;
        remoteDeviceCapabilities.mirrorVersion = mirrorVersion;
        this.deviceCapabilities.put(deviceId, remoteDeviceCapabilities);
    }

    public void setDesktopMode(boolean inDesktopMode, String deviceId) {
        MirrorLogger.debug3("DragDropCapabilitiesManager", "isDeviceInDesktop:" + inDesktopMode + ",deviceId:" + deviceId);
        RemoteDeviceCapabilities remoteDeviceCapabilities = this.deviceCapabilities.get(deviceId);
        if (remoteDeviceCapabilities == null) {
            remoteDeviceCapabilities = new RemoteDeviceCapabilities();
            this.deviceCapabilities.put(deviceId, remoteDeviceCapabilities);
        }
        remoteDeviceCapabilities.inDesktopMode = inDesktopMode;
        // The main screen of that device sends the shell its working info again (1 in desktop mode).
        MirrorDisplay mainDisplay = DisplayManagerImpl.getInstance().getMainDisplay();
        // TextUtils.equals compares by content and treats two nulls as equal; only a main display
        // keyed to this device is reopened.
        if (mainDisplay != null && TextUtils.equals(mainDisplay.getDeviceKey(), deviceId)) {
            mainDisplay.onOpened();
        }
    }

    public void setProductName(String productName, String deviceId) {
        MirrorLogger.debug3("DragDropCapabilitiesManager", "productName:" + productName + ",deviceId:" + deviceId);
        RemoteDeviceCapabilities remoteDeviceCapabilities = this.deviceCapabilities.get(deviceId);
        if (remoteDeviceCapabilities == null) {
            remoteDeviceCapabilities = new RemoteDeviceCapabilities();
            this.deviceCapabilities.put(deviceId, remoteDeviceCapabilities);
        }
        remoteDeviceCapabilities.productName = productName;
    }

    /**
     * Always stores the entry, new or existing; the log shows the old version, which is 0 for a
     * device not seen before.
     */
    public void setDragFeatureVersion(int version, String deviceId) {
        RemoteDeviceCapabilities remoteDeviceCapabilities = this.deviceCapabilities.get(deviceId);
        if (remoteDeviceCapabilities == null) {
            remoteDeviceCapabilities = new RemoteDeviceCapabilities();
        }
        MirrorLogger.debug3("DragDropCapabilitiesManager", "setSupportDragFeatureVersion oldVersion:" + remoteDeviceCapabilities.dragFeatureVersion + ",newVersion:" + version + ",from Device:" + deviceId);
        remoteDeviceCapabilities.dragFeatureVersion = version;
        this.deviceCapabilities.put(deviceId, remoteDeviceCapabilities);
    }

    public void unregisterObserver() {
        Mirror.getApp().getContentResolver().unregisterContentObserver(this.observer);
    }

    /**
     * Holder class: the JVM builds INSTANCE on first access, so the manager is created lazily and
     * once.
     */
    public abstract static class InstanceHolder {
        public static final DragDropCapabilitiesManager INSTANCE = new DragDropCapabilitiesManager();

        public static DragDropCapabilitiesManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Defaults describe a device that has reported nothing: versions -1, drag version 0, not in
     * desktop mode, no product name.
     */
    public static class RemoteDeviceCapabilities {
        public int androidVersion = -1;
        public int dragFeatureVersion = 0;
        public boolean inDesktopMode = false;
        public int mirrorVersion = -1;
        public int osVersion = -1;
        public String productName;

        @Override
        public String toString() {
            return "RemoteDeviceCapabilities{supportDragFeatureVersion=" + this.dragFeatureVersion + ", isInDeskTopMode=" + this.inDesktopMode + ", productName='" + this.productName + "', osVersion=" + this.osVersion + ", androidVersion=" + this.androidVersion + ", mirrorVersion=" + this.mirrorVersion + '}';
        }
    }

    // Resends the local capabilities whenever the desktop mode setting changes.
    public class DesktopModeObserver extends ContentObserver {
        public DesktopModeObserver() {
            // A null Handler means onChange is not posted to a looper and runs on the thread that
            // delivers the notification.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This value is only logged; sendCapabilities reads the setting again when it builds
            // the list.
            boolean isDesktopModeEnabled = SystemUtils.isDesktopModeEnabled();
            MirrorLogger.debug3("MiuiDestTopModeObserver", "isDesktopModeActive onChange:" + isDesktopModeEnabled);
            DragDropCapabilitiesManager.this.sendCapabilities();
        }
    }
}
