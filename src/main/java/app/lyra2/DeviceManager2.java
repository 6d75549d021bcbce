/*
 * Tracks one ChannelBinding per remote device and routes channel and service events to it. A
 * binding sits in one of three places: devices while the device's service is online, extraDevices
 * when added through addExtraDiscoveredDevice, or the ChannelManager registry, which parks the
 * binding of an offline device so a later online event can reuse it. The service listener moves
 * bindings between devices and the registry under lock, starting or stopping their sessions. The
 * channel listener finds a binding by device id and forwards each channel callback to that
 * binding's own listener. Both listeners are handed out through getters for registration
 * elsewhere.
 */
package app.lyra2;

import networking.TrustedDeviceManager;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.common.Logger2;

import business.ServiceProvider;

public class DeviceManager2 {
    public Context context;
    /**
     * Online bindings keyed by device id; getDeviceById checks this map before extraDevices.
     */
    public ConcurrentHashMap<String, ChannelBinding> devices = new ConcurrentHashMap<>();
    /**
     * Bindings added by addExtraDiscoveredDevice; an entry is dropped when a channel of that
     * device is released.
     */
    public ConcurrentHashMap<String, ChannelBinding> extraDevices = new ConcurrentHashMap<>();
    /**
     * Guards moves between devices and the registry, so no other locked section sees a binding
     * halfway through a move.
     */
    public final Object lock = new Object();
    public ChannelListener channelListener;
    /**
     * Also the parking area for offline bindings through bindDevice, getBinding and removeBinding.
     */
    public ChannelManager registry;
    public ServiceProvider resolver;
    public LyraServiceManager.ServiceListener serviceListener;

    public DeviceManager2(Context context, ServiceProvider resolver) {
        this.context = context;
        this.resolver = resolver;
        this.registry = new ChannelManager(context);
        this.channelListener = new ChannelListener() {
            @Override
            public void onChannelConfirm(String deviceId, ServiceName name, int channelId, ConfirmInfo confirmInfo) {
                Logger2.debug("DeviceManager", "onChannelConfirm for deviceId: " + deviceId + ", channelId: " + channelId);
                // Waits up to one second on this callback thread when the first lookup misses, so
                // a binding that onServiceOnline stores shortly after can still receive the
                // confirm.
                ChannelBinding deviceBinding = DeviceManager2.this.findDeviceWithRetry(deviceId);
                if (deviceBinding != null) {
                    Logger2.debug("DeviceManager", "Device found for onChannelConfirm, forwarding to device's channel listener.");
                    deviceBinding.getChannelListener().onChannelConfirm(deviceId, name, channelId, confirmInfo);
                    return;
                }
                Logger2.debug("DeviceManager", "onChannelConfirm device not found:" + deviceId);
                // With no binding found, the channel is answered here with code 3 and a null
                // payload instead of being forwarded.
                ChannelManagerProxy.getInstance(DeviceManager2.this.context).confirmChannelWithCode(channelId, 3, null);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName name, int channelId, int err) {
                Logger2.debug("DeviceManager", "onChannelCreateFailed");
                ChannelBinding device = DeviceManager2.this.getDeviceById(deviceId);
                if (device != null) {
                    device.getChannelListener().onChannelCreateFailed(deviceId, name, channelId, err);
                } else {
                    Logger2.debug("DeviceManager", "onChannelCreateFailed device not found:" + deviceId);
                }
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                Logger2.debug("DeviceManager", "onChannelCreateSuccess channelId:" + channel.getChannelId() + ",remoteChannelId:" + channel.getChannelInfo().getPeerChannelId());
                ChannelBinding device = DeviceManager2.this.getDeviceById(channel.getDeviceId());
                if (device != null) {
                    device.getChannelListener().onChannelCreateSuccess(channel);
                } else {
                    Logger2.debug("DeviceManager", "onChannelCreateSuccess device not found:" + channel.getDeviceId());
                }
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                Logger2.debug("DeviceManager", "onChannelReceive");
                ChannelBinding device = DeviceManager2.this.getDeviceById(channel.getDeviceId());
                if (device != null) {
                    device.getChannelListener().onChannelReceive(channel, packet);
                } else {
                    Logger2.debug("DeviceManager", "onChannelReceive device not found:" + channel.getDeviceId());
                }
            }

            @Override
            public void onChannelRelease(Channel channel, int reason) {
                String deviceId = channel.getDeviceId();
                Logger2.debug("DeviceManager", "onChannelRelease:" + deviceId);
                // Unlike the other callbacks, release also reaches a binding parked in the
                // registry, so an offline device still hears that its channel closed.
                ChannelBinding device = DeviceManager2.this.getDeviceOrRegistry(deviceId);
                if (device != null) {
                    device.getChannelListener().onChannelRelease(channel, reason);
                } else {
                    Logger2.debug("DeviceManager", "onChannelRelease device not found:" + deviceId);
                }
                // An extra device lives only until one of its channels is released; a later
                // addExtraDiscoveredDevice creates a fresh binding.
                if (DeviceManager2.this.extraDevices.containsKey(deviceId)) {
                    Logger2.debug("DeviceManager", "remove ExtraDiscoveredDevice onChannelRelease");
                    DeviceManager2.this.extraDevices.remove(deviceId);
                }
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress transferProgress) {
                Logger2.debug("DeviceManager", "onChannelTransferProgressUpdate");
                ChannelBinding device = DeviceManager2.this.getDeviceById(channel.getDeviceId());
                if (device != null) {
                    device.getChannelListener().onChannelTransferProgressUpdate(channel, packet, transferProgress);
                } else {
                    Logger2.debug("DeviceManager", "onChannelTransferProgressUpdate device not found:" + channel.getDeviceId());
                }
            }
        };
        this.serviceListener = new LyraServiceManager.ServiceListener() {
            @Override
            public void onServiceOnline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
                Logger2.debug("DeviceManager", "onServiceOnline " + trustedDeviceInfo.e() + ",name :" + trustedDeviceInfo.f() + ",type:" + trustedDeviceInfo.g());
                String deviceId = trustedDeviceInfo.e();
                ChannelBinding restoredDevice;
                // Restoring a parked binding happens wholly under lock: device and service info
                // are refreshed, the session restarts, and the binding moves from the registry
                // into devices, with no locked section in between seeing it in neither place.
                synchronized (DeviceManager2.this.lock) {
                    restoredDevice = DeviceManager2.this.registry.getBinding(deviceId);
                    if (restoredDevice != null) {
                        restoredDevice.setTrustedDevice(trustedDeviceInfo);
                        restoredDevice.setServiceInfo(businessServiceInfo);
                        restoredDevice.startSession();
                        DeviceManager2.this.devices.put(deviceId, restoredDevice);
                        DeviceManager2.this.registry.removeBinding(deviceId);
                        return;
                    }
                }
                // With no parked binding, a session descriptor is created from the device type and
                // service data. A null descriptor leaves the device out of devices, so its channel
                // events find no binding there.
                ServiceProvider.ChannelDescriptor channelDescriptor = DeviceManager2.this.resolver.createSession(trustedDeviceInfo.g(), businessServiceInfo.getServiceData());
                if (channelDescriptor != null) {
                    // Built outside the lock; only the insert is locked.
                    ChannelBinding newDevice = new ChannelBinding(DeviceManager2.this.context, deviceId, trustedDeviceInfo, businessServiceInfo, DeviceManager2.this.resolver, channelDescriptor, DeviceManager2.this.registry);
                    synchronized (DeviceManager2.this.lock) {
                        DeviceManager2.this.devices.put(trustedDeviceInfo.e(), newDevice);
                    }
                }
            }

            @Override
            public void onServiceOffline(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) {
                Logger2.debug("DeviceManager", "onServiceOffline " + trustedDeviceInfo.e());
                // The lookup falls back to extraDevices, so an extra device's binding can be
                // stopped and parked here too.
                ChannelBinding device = DeviceManager2.this.getDeviceById(trustedDeviceInfo.e());
                if (device != null) {
                    // The session stops before the lock is taken; parking and removal then happen
                    // together under it.
                    device.stopSession();
                }
                synchronized (DeviceManager2.this.lock) {
                    // Parks the binding so a later onServiceOnline for the same id reuses it
                    // instead of creating a new session.
                    DeviceManager2.this.registry.bindDevice(trustedDeviceInfo.e(), device);
                    DeviceManager2.this.devices.remove(trustedDeviceInfo.e());
                }
            }

            @Override
            public void onServiceChanged(BusinessServiceInfo businessServiceInfo, TrustedDeviceInfo trustedDeviceInfo) {
                String deviceId = trustedDeviceInfo.e();
                ChannelBinding binding = DeviceManager2.this.getDeviceById(deviceId);
                if (binding != null) {
                    binding.setServiceInfo(businessServiceInfo);
                }
            }

            @Override
            public void onDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
                String deviceId = trustedDeviceInfo.e();
                ChannelBinding binding = DeviceManager2.this.getDeviceById(deviceId);
                if (binding != null) {
                    binding.setTrustedDevice(trustedDeviceInfo);
                }
            }
        };
    }

    public boolean addExtraDiscoveredDevice(TrustedDeviceInfo trustedDeviceInfo) {
        String deviceId = trustedDeviceInfo.e();
        // Uses getSession, not createSession, so this fails when no descriptor exists for the
        // device type; an empty id fails too. An existing extra binding with the same id is
        // replaced, and the new one carries no service info.
        ServiceProvider.ChannelDescriptor channelDescriptor = this.resolver.getSession(trustedDeviceInfo.g());
        if (!TextUtils.isEmpty(deviceId) && channelDescriptor != null) {
            this.extraDevices.put(deviceId, new ChannelBinding(this.context, trustedDeviceInfo.e(), trustedDeviceInfo, null, this.resolver, channelDescriptor, this.registry));
            return true;
        }
        Logger2.debug("DeviceManager", "addExtraDiscoveredDevice failed. deviceId:" + deviceId);
        return false;
    }

    public void addMediumListener(ChannelManager.MediumListener mediumListener) {
        this.registry.addListener(mediumListener);
    }

    public void removeMediumListener(ChannelManager.MediumListener mediumListener) {
        this.registry.removeListener(mediumListener);
    }

    /**
     * Every online binding is parked, its session stopped and devices emptied under lock, so a
     * device coming online meanwhile is restored afterwards, not stopped or lost.
     */
    public void removeAllDevices() {
        synchronized (this.lock) {
            for (String deviceId : this.devices.keySet()) {
                this.registry.bindDevice(deviceId, this.devices.get(deviceId));
            }
            for (ChannelBinding binding : this.devices.values()) {
                binding.stopSession();
            }
            this.devices.clear();
        }
    }

    public void disconnectDevices() {
        // Iterates the concurrent map without the lock: bindings added or removed meanwhile may or
        // may not be visited, and no ConcurrentModificationException is thrown. Extra devices are
        // not disconnected.
        for (ChannelBinding binding : this.devices.values()) {
            binding.disconnect();
        }
    }

    public void disconnectDevicesP2pAndWlan() {
        for (ChannelBinding binding : this.devices.values()) {
            binding.disconnectP2pAndWlan();
        }
    }

    public void syncTrustedDevices() {
        List<TrustedDeviceInfo> trusts = TrustedDeviceManager.getInstance(this.context).getAllTrustedDevices();
        Set<String> allTrustedDeviceIds = new HashSet<>();
        // A null list is treated as empty, which parks every online device.
        if (trusts != null) {
            for (TrustedDeviceInfo trustedDevice : trusts) {
                allTrustedDeviceIds.add(trustedDevice.e());
            }
        }
        // Example: devices holds A and B and only A is trusted, so B is parked, removed and
        // collected, and its session stops after the lock is released. Removing during iteration
        // is allowed on this ConcurrentHashMap key view.
        Set<String> deviceIds = this.devices.keySet();
        List<ChannelBinding> offsetDevices = new ArrayList<>();
        synchronized (this.lock) {
            for (String deviceId : deviceIds) {
                if (!allTrustedDeviceIds.contains(deviceId)) {
                    ChannelBinding device = this.devices.get(deviceId);
                    this.registry.bindDevice(deviceId, device);
                    this.devices.remove(deviceId);
                    offsetDevices.add(device);
                }
            }
        }
        // Stopping happens after the lock is released, so service callbacks waiting on the lock
        // are not held up by it.
        for (ChannelBinding device2 : offsetDevices) {
            device2.stopSession();
        }
    }

    /**
     * Blocks the calling thread for up to 1000 ms when the first lookup misses. An interrupt ends
     * the wait early, and the second lookup still runs; the result is null if both lookups miss.
     */
    public final ChannelBinding findDeviceWithRetry(String deviceId) {
        ChannelBinding device = getDeviceById(deviceId);
        if (device == null) {
            Logger2.debug("DeviceManager", "Device " + deviceId + " not found initially,attempting retry after a short delay(" + 1000 + "ms).");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger2.warn("DeviceManager", "Thread interrupted while waiting to retry getting device " + deviceId);
            }
            device = getDeviceById(deviceId);
            if (device != null) {
                Logger2.debug("DeviceManager", "Device " + deviceId + " found after retry.");
            } else {
                Logger2.debug("DeviceManager", "Device " + deviceId + " still not found after retry.");
            }
        }
        return device;
    }

    public Channel getActiveChannel() {
        return this.registry.findActiveChannel();
    }

    public ChannelManager.ChannelData getChannelStatus() {
        return this.registry.getActiveChannelData();
    }

    public ChannelListener getChannelListener() {
        return this.channelListener;
    }

    /**
     * devices wins over extraDevices when both hold the same id.
     */
    public ChannelBinding getDeviceById(String deviceId) {
        ChannelBinding device = this.devices.get(deviceId);
        if (device == null) {
            return this.extraDevices.get(deviceId);
        }
        return device;
    }

    /**
     * Adds the registry's parked bindings as a last resort; onChannelRelease is its caller.
     */
    public final ChannelBinding getDeviceOrRegistry(String deviceId) {
        ChannelBinding channelBinding = getDeviceById(deviceId);
        if (channelBinding == null) {
            return this.registry.getBinding(deviceId);
        }
        return channelBinding;
    }

    public LyraServiceManager.ServiceListener getServiceListener() {
        return this.serviceListener;
    }

    public boolean isDeviceConnected(String deviceId) {
        return this.registry.hasP2pChannel(deviceId);
    }

    public boolean isDeviceOpen(String deviceId) {
        return this.registry.hasDirectLink(deviceId);
    }
}
