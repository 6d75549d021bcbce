/*
 * Base class for one business feature. It wraps an optional LyraServiceManager built from the
 * ServiceProvider that a subclass supplies, and exposes device, channel and listener operations
 * that delegate to that manager and its DeviceManager2. When either manager is missing, the
 * delegating methods return null, false or an empty list, or do nothing. A LifecycleState field
 * gates init, start, stop and destroy, so the state moves one step at a time between
 * UNINITIALIZED, INITED and STARTED. A call made in the wrong state is logged and ignored.
 */
package business;

import android.content.Context;
import android.text.TextUtils;

import app.common.Logger2;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import app.lyra2.ChannelBinding;
import app.lyra2.ChannelManager;
import app.lyra2.DeviceManager2;
import app.lyra2.LyraServiceManager;

public abstract class BaseBusiness {

    /**
     * Lifecycle stages shared by init, start, stop and destroy; each of those methods accepts
     * exactly one source state.
     */
    public enum LifecycleState {
        UNINITIALIZED, // 未初始化
        INITED, // 初始化完毕
        STARTED; // 已经开始

        /**
         * Builds a new array on every call, in declaration order, so a caller may change it
         * without affecting anyone else.
         */
        public static LifecycleState[] allStates() {
            return new LifecycleState[]{
                    UNINITIALIZED,
                    INITED,
                    STARTED};
        }
    }

    /**
     * Holds the application context rather than the context given to the constructor, so this
     * object does not keep an Activity or Service alive.
     */
    public Context context;
    /**
     * Null when createServiceProvider returned null; every delegating method below tests for that
     * before using it.
     */
    public LyraServiceManager serviceManager;
    public ServiceProvider serviceProvider;

    /**
     * Changed only by init, start, stop and destroy, and also read by updateServiceInfo. It is
     * updated before the service manager is called, so an exception from the manager leaves the
     * new state in place.
     */
    public LifecycleState state = LifecycleState.UNINITIALIZED;

    public BaseBusiness(Context context) {
        this.context = context.getApplicationContext();

        // createServiceProvider runs from this superclass constructor, so a subclass
        // implementation sees its own fields before their initializers have run.
        serviceProvider = createServiceProvider(this.context);
        if (serviceProvider != null) {
            serviceManager = new LyraServiceManager(this.context, serviceProvider);
        }
    }

    public abstract String getName();

    public abstract ServiceProvider createServiceProvider(Context context);
    /**
     * Returns the device manager's result. It returns false without adding anything when either
     * the service manager or its device manager is missing, and logs which one was absent.
     */
    public boolean addExtraDiscoveredDevice(TrustedDeviceInfo deviceInfo) {
        boolean result = false;
        if (null != serviceManager) {
            DeviceManager2 deviceManager = serviceManager.getDeviceManager();
            if (null != deviceManager) {
                Logger2.debug("BaseBusiness", "addExtraDiscoveredDevice");
                result = deviceManager.addExtraDiscoveredDevice(deviceInfo);
            } else {
                Logger2.debug("BaseBusiness", "addExtraDiscoveredDevice but deviceManager is null");
            }
        } else {
            Logger2.debug("BaseBusiness", "addExtraDiscoveredDevice but mServiceManager is null");
        }
        return result;
    }

    public final void disconnectDevices() {
        if (serviceManager != null) {
            serviceManager.disconnectDevices();
        }
    }

    /**
     * Stops the device bindings before the channel is closed (LyraUtils.resetChannelAndNotify).
     */
    public final void prepareDisconnect() {
        if (serviceManager != null) {
            serviceManager.disconnectDevicesP2pAndWlan();
        }
    }

    public final void disconnectDevicesP2pAndWlan() {
        if (serviceManager != null) {
            serviceManager.disconnectDevicesP2pAndWlan();
        }
    }

    /**
     * Null when either manager is missing; otherwise it is whatever the device manager reports as
     * its active channel.
     */
    public final Channel getChannel() {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                return manager.getActiveChannel();
            }
        }
        return null;
    }

    public final ChannelManager.ChannelData getChannelOptions() {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                return manager.getChannelStatus();
            }
        }
        return null;
    }

    public final ChannelBinding getDevice(String deviceId) {
        // TextUtils.isEmpty covers both null and empty ids, so neither reaches the device manager.
        if (TextUtils.isEmpty(deviceId)) {
            return null;
        }

        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                return manager.getDeviceById(deviceId);
            }
        }
        return null;
    }

    /**
     * Raw list whose elements getTrustedDevices treats as LyraServiceManager.DeviceSnapshot; it is
     * a new empty list when there is no service manager.
     */
    public final List getDevices() {
        if (serviceManager == null) {
            return new ArrayList<>();
        }
        return serviceManager.getDeviceSnapshots();
    }

    /**
     * The trusted devices behind getDevices' snapshots.
     */
    public final List<TrustedDeviceInfo> getTrustedDevices() {
        List<TrustedDeviceInfo> channels = new ArrayList<>();
        for (Object snapshot : getDevices()) {
            // Each element is cast to DeviceSnapshot, so an element of any other type throws
            // ClassCastException; with no service manager the result is empty.
            channels.add(((LyraServiceManager.DeviceSnapshot) snapshot).getDevice());
        }
        return channels;
    }

    /**
     * Drops the devices that are no longer trusted, so the next read sees the current ones.
     */
    public final void refreshDevices() {
        if (serviceManager != null && serviceManager.getDeviceManager() != null) {
            serviceManager.getDeviceManager().syncTrustedDevices();
        }
    }

    /**
     * Only UNINITIALIZED moves to INITED; a second init, or one after start, is logged and returns
     * without touching the service manager.
     */
    public final void init() {
        Logger2.debug(this.getName(), "init");
        if (this.state != LifecycleState.UNINITIALIZED) {
            Logger2.debug(this.getName(), "init but state is " + state);
            return;
        }
        this.state = LifecycleState.INITED;

        if (serviceManager != null) {
            serviceManager.init();
        }
    }

    /**
     * False both when the device is not connected and when no service or device manager exists.
     */
    public boolean isConnected(String deviceId) {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                return manager.isDeviceConnected(deviceId);
            }
        }
        return false;
    }

    /**
     * Answers from the device manager's isDeviceOpen, and is false when either manager is missing.
     */
    public boolean isTrusted(String deviceId) {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                return manager.isDeviceOpen(deviceId);
            }
        }
        return false;
    }

    public final void refreshServices() {
        if (serviceManager != null) {
            serviceManager.resetDeviceManager();
        }
    }

    /**
     * Attaches the listener to the device manager present at call time; when none exists the
     * listener is dropped without any log or error.
     */
    public final void registerListener(ChannelManager.MediumListener channelListener) {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                manager.addMediumListener(channelListener);
            }
        }
    }

    public final void addServiceListener(LyraServiceManager.ServiceListener serviceListener) {
        if (serviceManager != null) {
            serviceManager.addListener(serviceListener);
        }
    }

    /**
     * Requires INITED. For example, calling start right after construction logs the state and
     * leaves it UNINITIALIZED, so init must come first.
     */
    public final void start() {
        Logger2.debug(this.getName(), "start");
        if (this.state != LifecycleState.INITED) {
            Logger2.debug(this.getName(), "init but state is " + state);
            return;
        }
        this.state = LifecycleState.STARTED;

        if (serviceManager != null) {
            serviceManager.start();
        }
    }

    /**
     * Only STARTED returns to INITED, so calling stop before start is logged and ignored.
     */
    public final void stop() {
        Logger2.debug(this.getName(), "stop");
        if (this.state != LifecycleState.STARTED) {
            Logger2.debug(this.getName(), "init but state is " + state);
            return;
        }
        this.state = LifecycleState.INITED;

        if (serviceManager != null) {
            serviceManager.stop();
        }
    }

    /**
     * Requires INITED, not STARTED. A started business must be stopped first; otherwise destroy is
     * ignored and the service manager stays initialised.
     */
    public final void destroy() {
        Logger2.debug(this.getName(), "destroy");
        if (this.state != LifecycleState.INITED) {
            Logger2.debug(this.getName(), "init but state is " + state);
            return;
        }
        this.state = LifecycleState.UNINITIALIZED;

        if (serviceManager != null) {
            serviceManager.uninit();
        }
    }

    /**
     * Removes the listener from the device manager present now, and does nothing when that manager
     * is missing.
     */
    public final void unregisterListener(ChannelManager.MediumListener channelListener) {
        if (serviceManager != null) {
            DeviceManager2 manager = serviceManager.getDeviceManager();
            if (manager != null) {
                manager.removeMediumListener(channelListener);
            }
        }
    }

    /**
     * The update is passed on only in STARTED; unlike the lifecycle methods, it leaves state
     * unchanged.
     */
    public final void updateServiceInfo() {
        Logger2.debug(this.getName(), "updateServiceInfo");
        if (this.state != LifecycleState.STARTED) {
            Logger2.debug(this.getName(), "updateServiceInfo but state is " + state);
            return;
        }

        if (serviceManager != null) {
            serviceManager.updateServiceInfo();
        }
    }
}
