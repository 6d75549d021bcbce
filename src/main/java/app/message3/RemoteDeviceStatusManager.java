/*
 * Keeps the last status reported for each remote device and turns each new report into
 * notifications. updateRemoteDeviceStatus stores the report in statusMap and passes it, with the
 * previous one, to dispatchStatusChanges. That method calls one notify or on-changed method per
 * field. Those calls go out to StatusListener objects under lock, to per-device binder callbacks
 * under the callbacks monitor, and to the relay, desktop and trusted-device helpers. hasStatus and
 * getDeviceStatus read the stored reports. A null report clears the device's status and callback
 * and reports its car as disconnected.
 */
package app.message3;

import app.lyra3.LyraManager;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorDeviceStatusCallback;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.relay.MirrorDesktopHelper;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.lyra2.ChannelBinding;
import app.mirror.util.FusionUtils;
import app.mirror.util.MirrorUtils;
import app.subscreen.IconKeeper;
import cast.control.DeviceRegistry;

public class RemoteDeviceStatusManager {
    /**
     * Set once by getInstance with double-checked locking; volatile so other threads see a fully
     * built object.
     */
    public static volatile RemoteDeviceStatusManager instance;
    /**
     * Holds the latest report per device id. ConcurrentHashMap rejects null keys and values, which
     * is why putDeviceStatus turns a null status into a removal.
     */
    public final Map<String, DeviceStatus2> statusMap = new ConcurrentHashMap<>();
    /**
     * Guards listeners. Every notify method loops over them while holding this lock, so a
     * registration made during a notification waits until that loop ends.
     */
    public final Object lock = new Object();
    public final List<StatusListener> listeners = new ArrayList<>();
    /**
     * Holds one binder callback per device id. It is guarded by synchronizing on the map itself,
     * not on lock.
     */
    public final HashMap<String, RemoteCallbackHolder> callbacks = new HashMap<>();

    public static class RemoteCallbackHolder {
        public MirrorDeviceStatusCallback service;
        public IBinder.DeathRecipient deathRecipient;
    }

    public interface StatusListener {
        default void onStatusChanged(String deviceId, boolean hasHandoff) {
        }

        default void onDeviceConnectivityChanged(String deviceId, boolean connectivityInfo) {
        }

        default void onMultiUserChanged(String deviceId, boolean connectivityInfo) {
        }

        default void onRelayChanged(String deviceId, boolean connectivityInfo) {
        }
    }

    public static RemoteDeviceStatusManager getInstance() {
        if (instance == null) {
            synchronized (RemoteDeviceStatusManager.class) {
                if (instance == null) {
                    instance = new RemoteDeviceStatusManager();
                }
            }
        }
        return instance;
    }

    /**
     * Wraps the raw binder as a proxy and watches for its process dying. A later call with the
     * same id replaces the stored holder.
     */
    public void addStatusCallback(String deviceId, IBinder callback) {
        RemoteCallbackHolder holder = new RemoteCallbackHolder();
        holder.service = MirrorDeviceStatusCallback.Stub.asInterface(callback);
        holder.deathRecipient = () -> {
            MirrorLogger.debug3("RemoteDeviceStatusManager", "binderDied deviceId:" + deviceId);
            synchronized (callbacks) {
                // The two-argument remove deletes the entry only while it still maps to this
                // holder, so the death of an old binder does not drop a newer registration for the
                // same id.
                callbacks.remove(deviceId, holder);
            }
        };
        try {
            callback.linkToDeath(holder.deathRecipient, 0);
        } catch (RemoteException e) {
            // If linking fails, the holder is still stored below, just without cleanup on death.
            MirrorLogger.error2("RemoteDeviceStatusManager", "addDeviceStatusCallback", e);
        }
        synchronized (callbacks) {
            callbacks.put(deviceId, holder);
        }
    }

    /**
     * Null is ignored, but duplicates are kept, so a listener added twice is called twice per
     * event.
     */
    public void registerListener(StatusListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    public DeviceStatus2 getDeviceStatus(String deviceId) {
        // An empty or null id returns null without reaching the map, whose get throws on a null
        // key.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }
        return statusMap.get(deviceId);
    }

    /**
     * For an unknown device, types 4 to 6 read false and every other type reads true.
     * Mirror-capable devices answer through isNotifiable and the rest through getStatusFlag.
     * Example: type 1 on a mirror device with handOffStatus false still returns true.
     */
    public boolean hasStatus(String deviceId, int type) {
        if (deviceId == null) {
            MirrorLogger.warn3("RemoteDeviceStatusManager", "get remote status, deviceId is null");
            return false;
        }
        DeviceStatus2 deviceStatus = statusMap.get(deviceId);
        if (deviceStatus == null) {
            // Without a known status, only types 4, 5 and 6 count as off
            return (4 == type || 5 == type || 6 == type) ? false : true;
        } else if (FusionUtils.isSupportMirror(deviceId)) {
            return isNotifiable(type, deviceStatus);
        } else {
            return getStatusFlag(type, deviceStatus);
        }
    }

    /**
     * Type 0 to 6 selects one field, for example 2 is desktopStatus and 5 is keyguardOpenStatus. Any other
     * value is false.
     */
    public final boolean getStatusFlag(int type, DeviceStatus2 deviceStatus) {
        return switch (type) {
            case 0 -> deviceStatus.connectivityService;
            case 1 -> deviceStatus.handOffStatus;
            case 2 -> deviceStatus.desktopStatus;
            case 3 -> deviceStatus.multiUserStatus;
            case 4 -> deviceStatus.screenFoldStatus;
            case 5 -> deviceStatus.keyguardOpenStatus;
            case 6 -> deviceStatus.supportWlanChannel;
            default -> false;
        };
    }

    /**
     * Only type 6 reads the status (supportWlanChannel); every other type returns true whatever
     * the fields hold.
     */
    public final boolean isNotifiable(int type, DeviceStatus2 deviceStatus) {
        if (6 == type) {
            return deviceStatus.supportWlanChannel;
        }
        return true;
    }

    /**
     * The device list is rebuilt last, after the disabled set has been changed, so it reflects the
     * new car state.
     */
    public final void onCarConnectedChanged(String deviceId, boolean carConnected) {
        MirrorLogger.debug3("RemoteDeviceStatusManager", "carConnectedChanged.deviceId: " + deviceId + " and carConnected is:" + carConnected);
        RelayAppRemoteHelper.getInstance().refreshAppIcon(deviceId);
        if (carConnected) {
            MirrorDesktopHelper.getInstance().addDisabledDevice(deviceId);
        } else {
            MirrorDesktopHelper.getInstance().removeDisabledDevice(deviceId);
        }
        MirrorUtils.sendMirrorDevicesBroadcast(Mirror.getApp(), deviceId, 1);
        IconKeeper.notifyDockIconUpdate();
        IconKeeper.notifyDisableRelayIcon();
        MirrorDesktopHelper.getInstance().updateDeviceList();
    }

    /**
     * Does nothing unless LyraManager and its cast server exist. The trusted device is looked up
     * on the cast server first, then through the DeviceRegistry channel binding. If neither has
     * it, the change is only logged.
     */
    public final void onConnectivityChanged(String deviceId, boolean connectivityServiceStatus) {
        MirrorLogger.debug3("RemoteDeviceStatusManager", "connectivity service changed.deviceId: " + deviceId + " and connectivityServiceStatus is:" + connectivityServiceStatus);
        if (LyraManager.getInstance() != null && LyraManager.getInstance().getCastServer() != null) {
            TrustedDeviceInfo trustedDeviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
            if (trustedDeviceInfo == null) {
                ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
                if (binding != null) {
                    trustedDeviceInfo = binding.getTrustedDevice();
                }
            }
            if (trustedDeviceInfo != null) {
                LyraUtils.setDeviceOnline(trustedDeviceInfo, connectivityServiceStatus);
            }
        }
    }

    /**
     * Listeners hear first. Then the binder callback stored under the same id gets
     * onDeviceStatusChanged with code 2, the index getStatusFlag maps to desktopStatus.
     */
    public final void notifyDeviceStatus(String deviceId, boolean hasHandoff) {
        synchronized (lock) {
            for (StatusListener listener : listeners) {
                listener.onStatusChanged(deviceId, hasHandoff);
            }
        }
        try {
            synchronized (callbacks) {
                for (var entry : callbacks.entrySet()) {
                    var saveDeviceId = entry.getKey();
                    // Keys are unique, so at most one callback fires, though every entry is
                    // logged.
                    if (saveDeviceId.equals(deviceId)) {
                        entry.getValue().service.onDeviceStatusChanged(2, hasHandoff);
                    }
                    MirrorLogger.debug3("RemoteDeviceStatusManager",
                            "onRemoteDeviceStatus callback deviceId:" + deviceId + " saveDeviceId: " + saveDeviceId);
                }
            }
        } catch (Exception e) {
            // A RemoteException from a dead callback lands here and is only logged.
            MirrorLogger.error3("RemoteDeviceStatusManager", "onRemoteDeviceStatus callback error:" + e);
        }
    }

    public final void notifyDeviceConnectivity(String deviceId, boolean connectivityInfo) {
        synchronized (lock) {
            for (StatusListener listener : listeners) {
                listener.onDeviceConnectivityChanged(deviceId, connectivityInfo);
            }
            // A false value also stops any relay for the device, while the lock is still held.
            if (!connectivityInfo) {
                RelayAppRemoteHelper.getInstance().stopRelayFor(deviceId);
            }
        }
    }

    /**
     * Uses the same fallback lookup as onConnectivityChanged, but sets the online flag from
     * multiUserStatus. Listeners are called even when LyraManager is absent.
     */
    public final void notifyMultiUserStatus(String deviceId, boolean multiUserStatus) {
        MirrorLogger.debug3("RemoteDeviceStatusManager", "multi user changed.deviceId: " + deviceId + " and multiUserStatus is:" + multiUserStatus);
        synchronized (lock) {
            for (StatusListener listener : listeners) {
                listener.onMultiUserChanged(deviceId, multiUserStatus);
            }
        }
        if (LyraManager.getInstance() == null || LyraManager.getInstance().getCastServer() == null) {
            return;
        }
        TrustedDeviceInfo trustedDeviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
        if (trustedDeviceInfo == null) {
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding != null) {
                trustedDeviceInfo = binding.getTrustedDevice();
            }
        }
        if (trustedDeviceInfo != null) {
            LyraUtils.setDeviceOnline(trustedDeviceInfo, multiUserStatus);
        }
    }

    public final void notifyRelayStatus(String deviceId, boolean relayInfo) {
        synchronized (lock) {
            for (StatusListener listener : listeners) {
                listener.onRelayChanged(deviceId, relayInfo);
            }
        }
        RelayAppRemoteHelper.getInstance().updateRelayStatus(deviceId, relayInfo);
    }

    /**
     * With an old status, only changed fields are sent, in this fixed order. For example, if only
     * desktopStatus goes from false to true, the only call is notifyDeviceStatus(id, true). On the first
     * report, every listed field is sent except keyguardOpenStatus, and car state only when true.
     */
    public final void dispatchStatusChanges(String deviceId, DeviceStatus2 newStatus, DeviceStatus2 oldStatus) {
        if (oldStatus != null) {
            // Pairing: handOffStatus goes to notifyDeviceConnectivity, desktopStatus to
            // notifyDeviceStatus, keyguardOpenStatus to notifyRelayStatus, connectivityService to
            // onConnectivityChanged, multiUserStatus to notifyMultiUserStatus, and carConnected to
            // onCarConnectedChanged. newStatus must be non-null.
            if (oldStatus.handOffStatus != newStatus.handOffStatus) {
                notifyDeviceConnectivity(deviceId, newStatus.handOffStatus);
            }
            if (oldStatus.desktopStatus != newStatus.desktopStatus) {
                notifyDeviceStatus(deviceId, newStatus.desktopStatus);
            }
            if (oldStatus.keyguardOpenStatus != newStatus.keyguardOpenStatus) {
                notifyRelayStatus(deviceId, newStatus.keyguardOpenStatus);
            }
            if (oldStatus.connectivityService != newStatus.connectivityService) {
                onConnectivityChanged(deviceId, newStatus.connectivityService);
            }
            if (oldStatus.multiUserStatus != newStatus.multiUserStatus) {
                notifyMultiUserStatus(deviceId, newStatus.multiUserStatus);
            }
            if (oldStatus.carConnected != newStatus.carConnected) {
                onCarConnectedChanged(deviceId, newStatus.carConnected);
                return;
            }
            // Both branches return, so with an old status the first-report calls below never run.
            return;
        }
        notifyDeviceConnectivity(deviceId, newStatus.handOffStatus);
        notifyDeviceStatus(deviceId, newStatus.desktopStatus);
        onConnectivityChanged(deviceId, newStatus.connectivityService);
        notifyMultiUserStatus(deviceId, newStatus.multiUserStatus);
        // A first report with carConnected false sends no car event, so no desktop or icon refresh
        // happens for it.
        if (newStatus.carConnected) {
            onCarConnectedChanged(deviceId, true);
        }
    }

    /**
     * Removes the holder under the map's monitor and unlinks its death recipient. Empty or null
     * ids are ignored.
     */
    public void removeStatusCallback(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            synchronized (callbacks) {
                var holder = callbacks.remove(deviceId);
                if (holder != null) {
                    holder.service.asBinder().unlinkToDeath(holder.deathRecipient, 0);
                }
            }
        }
    }

    /**
     * Stores or clears the status without notifying anyone, unlike updateRemoteDeviceStatus.
     */
    public void putDeviceStatus(String deviceId, DeviceStatus2 deviceStatus) {
        if (deviceStatus == null) {
            statusMap.remove(deviceId);
            return;
        }
        statusMap.put(deviceId, deviceStatus);
    }

    public final boolean isConnectedDevice(String deviceId) {
        RemoteDevice connectedDevice = app.lyra3.LyraManager.getInstance().getConnectedDevice();
        if (connectedDevice == null) {
            return false;
        }
        // Reaches this point only when a connected device exists, so a null deviceId returns false
        // unless that device's id is also null.
        return TextUtils.equals(deviceId, connectedDevice.getId());
    }

    public void updateRemoteDeviceStatus(String deviceId, DeviceStatus2 deviceStatus) {
        MirrorLogger.debug3("RemoteDeviceStatusManager", "updateRemoteDeviceStatus deviceId=" + deviceId + ",deviceStatus=" + deviceStatus);
        // Read before the write below so dispatchStatusChanges can compare against it.
        DeviceStatus2 oldStatus = statusMap.get(deviceId);
        MirrorLogger.debug3("RemoteDeviceStatusManager", "old device status:" + oldStatus);
        // A null report drops the status and the callback, then runs the car-disconnected path
        // even if carConnected was never true.
        if (deviceStatus == null) {
            statusMap.remove(deviceId);
            RemoteCallbackHolder holder;
            synchronized (callbacks) {
                holder = callbacks.remove(deviceId);
            }
            if (holder != null) {
                holder.service.asBinder().unlinkToDeath(holder.deathRecipient, 0);
            }
            onCarConnectedChanged(deviceId, false);
            return;
        }
        // The report is stored before the car check. A car pad that is not connected still has its
        // stored value updated, so once it connects, only changes from that stored value are sent.
        statusMap.put(deviceId, deviceStatus);
        if (LyraUtils.isAndroidPadCarById(deviceId)) {
            if (isConnectedDevice(deviceId)) {
                dispatchStatusChanges(deviceId, deviceStatus, oldStatus);
            } else {
                MirrorLogger.info3("RemoteDeviceStatusManager",
                        "deviceId:" + deviceId + " is car and not connected, do not need notify status");
            }
        } else {
            dispatchStatusChanges(deviceId, deviceStatus, oldStatus);
        }
    }
}
