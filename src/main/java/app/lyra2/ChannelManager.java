/*
 * Keeps an index of open channels, fed by onChannelCreated and onChannelReleased, under three
 * keys: medium type, device id as (medium type, channel) pairs, and channel id to the ChannelData
 * captured at creation. Each MediumListener registered with addListener is told once per device
 * when a channel whose medium matches its mask appears. It is told of removal when none of its
 * mask bits is left among the device's channels, and its set of announced device ids enforces the
 * once-only rule. ChannelBinding objects are kept per device, accepted only while the device has
 * channels. The maps are concurrent; only listener iteration and changes take the lock.
 */
package app.lyra2;

import networking.DeviceProperty;
import networking.TrustedDeviceManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelFeatureInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.common.ConfigUtils;
import app.common.Logger2;

public class ChannelManager {

    private static final String TAG = "ServiceChannelManager";

    /**
     * getMediumMask is a bit mask ANDed with each channel's medium type, so one listener can cover
     * several media: a mask of 160 (32 | 128) matches channels of medium 32 and 128, while a mask
     * of 0 matches nothing.
     */
    public interface MediumListener {
        int getMediumMask();
        void onDeviceAdded(String deviceId, int role, String localAddress, String remoteAddress);

        void onDeviceRemoved(String deviceId, int reason);
    }

    /**
     * Data related to a Channel.
     */
    public static class ChannelData {

        public final Channel channel;

        public final String deviceId;

        public final int channelId;

        public final String localAddress;

        public final String remoteAddress;

        public final int mediumType;

        public final int channelRole;

        public ChannelData(Channel channel, String deviceId, int channelId, String localAddress,
                           String remoteAddress, int mediumType, int channelRole) {
            this.channel = channel;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.localAddress = localAddress;
            this.remoteAddress = remoteAddress;
            this.mediumType = mediumType;
            this.channelRole = channelRole;
        }

        /**
         * Every value is read from the channel once, so the addresses are fixed at creation and
         * not refreshed. The medium type is 0 when the channel has no wireless status.
         */
        public static ChannelData create(Context context, Channel channel) {
            return new ChannelData(channel, channel.getDeviceId(), channel.getChannelId(),
                    getLocalAddress(context, channel),
                    getRemoteAddress(context, channel), getMediumType(channel),
                    channel.getChannelRole());
        }
    }

    /**
     * mapping the mediumType(WIFI P2P, Wlan, etc) to the channels.
     */
    public Map channelsByMedium;

    /**
     * map the device id to its (mediumType, channel) pairs.
     */
    public Map channelsByDevice;

    /**
     * mapping the channel id to its other properties (e.g. address).
     */
    public Map channelDataById;

    /**
     * Maps each listener to the device ids it has already been notified about.
     */
    public Map listenerSubscriptions;

    /**
     * Guards listenerSubscriptions and the plain HashSets stored in it; listener callbacks run
     * while it is held.
     */
    public final Object lock = new Object();

    /**
     * Device id to ChannelBinding; written by bindDevice, cleared by removeBinding and pruned in
     * onChannelReleased.
     */
    public ConcurrentHashMap bindingsByDevice;

    public Context context;

    public ChannelManager(Context context) {
        channelsByMedium = new ConcurrentHashMap();
        channelsByDevice = new ConcurrentHashMap();
        channelDataById = new ConcurrentHashMap();
        listenerSubscriptions = new ConcurrentHashMap();

        bindingsByDevice = new ConcurrentHashMap();

        this.context = context;
    }

    public static String getLocalAddress(Context context, Channel channel)
    {
        return resolveLocalAddress(context, channel);
    }

    public static String getRemoteAddress(Context context, Channel channel)
    {
        return resolveRemoteAddress(context, channel);
    }

    /**
     * Get the mediumType related to the specified channel.
     *
     * @param channel the specified channel
     * @return the mediumType
     */
    public static int getMediumType(Channel channel)
    {
        return readMediumType(channel);
    }

    public static int readMediumType(Channel channel)
    {
        int mediumType;

        // The medium type comes only from the "wireless" status; without it the channel is filed
        // under medium 0, which no listener mask can match.
        ChannelFeatureInfo wirelessFeatureInfo = channel.getChannelStatus("wireless");
        if (wirelessFeatureInfo != null)
        {
            mediumType = wirelessFeatureInfo.getMediumType();
        }
        else
        {
            mediumType = 0;
        }

        return mediumType;
    }

    /**
     * Local address of the channel, falling back to the configured P2P address of the local device.
     */
    public static String resolveLocalAddress(Context context, Channel channel)
    {
        String address = null;

        if (channel != null)
        {
            try
            {
                // These members may be missing on older channel implementations.
                address = channel.getChannelInfo().getLocalAddress();
            }
            catch (NoSuchFieldError | NoSuchMethodError ex) {
                Logger2.warn(TAG, ex.getMessage());
            }
        }

        // An empty or missing channel address is replaced by the configured P2P address of the
        // local device; if the local device id is empty the result is null.
        if (TextUtils.isEmpty(address))
        {
            address = null;
            String deviceId = TrustedDeviceManager.getInstance(context).getLocalDevice().getDeviceId();
            if (!TextUtils.isEmpty(deviceId))
            {
                address = resolveAddressProperty(context, deviceId, DeviceProperty.PropP2PAddr);
            }

        }

        return address;
    }

    public static String resolveAddressProperty(Context context, String deviceId, DeviceProperty property)
    {
        // Looks the value up in the configuration by device id and the property's index.
        return ConfigUtils.getConfigValue(context, deviceId, property.getIndex());
    }

    /**
     * Address of the channel, falling back to the configured P2P address of the remote device.
     */
    public static String resolveRemoteAddress(Context context, Channel channel)
    {
        String address = null;
        if (channel != null)
        {
            address = channel.getChannelInfo().getAddress();
        }

        // Unlike resolveLocalAddress, the fallback here uses the channel's own device id rather
        // than the local device's.
        return TextUtils.isEmpty(address)
                ? resolveAddressProperty(context, channel.getDeviceId(), DeviceProperty.PropP2PAddr)
                : address;
    }

    /**
     * Binds the device only when it has at least one channel.
     */
    public void bindDevice(String deviceId, ChannelBinding binding)
    {
        // A device with no channel list or an empty one is not bound and nothing is reported, so
        // getBinding returns null for it until bindDevice is called again after a channel exists.
        CopyOnWriteArrayList list = (CopyOnWriteArrayList)channelsByDevice.get(deviceId);
        if (list != null && !list.isEmpty())
        {
            bindingsByDevice.put(deviceId, binding);
        }
    }

    /**
     * @return the first active channel, p2p first, then wlan.
     */
    public Channel findActiveChannel()
    {
        Channel channel;
        List channels;
        // Medium 32 is scanned before 128, and within each list the earliest-added active channel
        // wins. Inactive channels are only logged here, not removed; removal happens in
        // onChannelReleased.
        if ((channels = (List)channelsByMedium.get(32)) != null
                && channels.size() > 0)
        {
            for (Iterator iterator = channels.iterator(); iterator.hasNext(); )
            {
                if ((channel = (Channel)iterator.next()).isActive())
                {
                    return channel;
                }

                Logger2.error(TAG, "exist ".concat("p2p channel not removed! channelId:" + channel.getChannelId()));
            }
        }

        if ((channels = (List) channelsByMedium.get(128)) != null
                && channels.size() > 0)
        {
            for (Iterator iterator = channels.iterator(); iterator.hasNext(); )
            {
                if ((channel = (Channel)iterator.next()).isActive())
                {
                    return channel;
                }

                Logger2.error(TAG, "exist ".concat("wlan channel not removed! channelId:" + channel.getChannelId()));
            }
        }

        return null;
    }

    /**
     * Get the first active and available channel, consider p2p first, then wlan.
     * @return the active channel with data, can
     *         be null.
     */
    public ChannelData getActiveChannelData()
    {
        ChannelData activeChannelData = null;
        Channel activeChannel = findActiveChannel();
        if (activeChannel != null)
        {
            int channelId = activeChannel.getChannelId();
            Logger2.debug(TAG, "getActiveChannelData channelId:" + channelId);
            // The id is boxed to the same Integer key onChannelCreated stored, so the active
            // channel maps back to its ChannelData.
            activeChannelData = (ChannelData)channelDataById.get(channelId);
        }

        return activeChannelData;
    }

    public ChannelBinding getBinding(String deviceId) {
        return (ChannelBinding) bindingsByDevice.get(deviceId);
    }

    /**
     * @return true if the device has a channel of medium type 2.
     */
    public boolean hasP2pChannel(String deviceId)
    {
        // Only an exact medium value of 2 counts; values are compared, not masked.
        CopyOnWriteArrayList channels;
        if ((channels = (CopyOnWriteArrayList)channelsByDevice.get(deviceId)) != null)
        {
            for (int i = 0; i < channels.size(); i++)
            {
                if (((Integer)((Pair)channels.get(i)).first).intValue() == 2)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the device has direct channel(s).
     */
    public boolean hasDirectLink(String deviceId)
    {
        CopyOnWriteArrayList channels;
        if ((channels = (CopyOnWriteArrayList)channelsByDevice.get(deviceId)) != null)
        {
            for (int i = 0; i < channels.size(); i++)
            {
                // True as soon as any pair carries medium 32, 16384 or 128; other media, including
                // 0, do not count.
                if (((Integer)((Pair)channels.get(i)).first).intValue() == 32
                        || ((Integer)((Pair)channels.get(i)).first).intValue() == 16384
                        || ((Integer)((Pair)channels.get(i)).first).intValue() == 128)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void onChannelCreated(ChannelData channelData)
    {
        Logger2.debug(TAG, "onChannelCreated deviceId:" + channelData.deviceId + " channel:" + channelData.channelId);

        int mediumType = channelData.mediumType;
        // Appending per medium keeps creation order, which sets the first-match choice in
        // findActiveChannel.
        CopyOnWriteArrayList channels = (CopyOnWriteArrayList)channelsByMedium.get(Integer.valueOf(mediumType));
        if (channels == null)
        {
            channels = new CopyOnWriteArrayList();
            channelsByMedium.put(Integer.valueOf(mediumType), channels);
        }

        channels.add(channelData.channel);

        // devices
        String deviceId = channelData.deviceId;
        CopyOnWriteArrayList devices = (CopyOnWriteArrayList)channelsByDevice.get(deviceId);
        if (devices == null)
        {
            devices = new CopyOnWriteArrayList();
            channelsByDevice.put(deviceId, devices);
        }

        // The same Channel object goes into both lists; onChannelReleased finds it here by
        // reference.
        devices.add(new Pair(Integer.valueOf(mediumType), channelData.channel));

        Logger2.debug(TAG, "onChannelCreated deviceId:" + deviceId + " mediumType:" + mediumType);

        // maps
        channelDataById.put(channelData.channelId, channelData);

        // listener
        synchronized (lock)
        {
            Logger2.debug(TAG, "notifylisteners mapsize: " + listenerSubscriptions.size());
            for (Iterator iterator = listenerSubscriptions.keySet().iterator(); iterator.hasNext(); )
            {
                MediumListener listener = (MediumListener)iterator.next();
                Logger2.debug(TAG, "listener mediumType: " + listener.getMediumMask());
                // Example: a listener with mask 160 and a channel of medium 128 gives 160 & 128 =
                // 128, so it is notified; with medium 2 the result is 0 and it is skipped. Because
                // of the device set, a second channel for an already announced device adds no
                // callback.
                if ((listener.getMediumMask() & mediumType) > 0)
                {
                    Set<String> devicesSet = (Set<String>)listenerSubscriptions.get(listener);
                    if (!devicesSet.contains(deviceId))
                    {
                        Logger2.debug(TAG, "not contain");
                        devicesSet.add(deviceId);
                        listener.onDeviceAdded(deviceId, channelData.channelRole, channelData.localAddress, channelData.remoteAddress);
                    }
                    else
                    {
                        Logger2.debug(TAG, "contain");
                    }
                }
            }
        }

    }

    public void onChannelReleased(Channel channel, String deviceId, int channelId, int reason)
    {
        Logger2.debug(TAG, "onChannelRelease deviceId:" + deviceId + " channel:" + channelId + ", reason = " + reason);

        // Remove the channel from the first medium list that holds it.
        for (Iterator iterator = channelsByMedium.values().iterator(); iterator.hasNext(); )
        {
            List channels;
            if ((channels = (List)iterator.next()) == null || channels.isEmpty())
            {
                continue;
            }

            // A CopyOnWriteArrayList is searched with indexOf, which uses equals; any other List
            // falls back to remove(Object). Either way the loop stops after the first list that
            // held the channel.
            if (channels instanceof CopyOnWriteArrayList)
            {
                CopyOnWriteArrayList channelsArray = (CopyOnWriteArrayList)channels;
                int channelIndex = channelsArray.indexOf(channel);
                if (channelIndex < 0 || channelIndex >= channelsArray.size())
                {
                    continue;
                }

                channelsArray.remove(channelIndex);
                break;
            }

            if (!channels.remove(channel))
            {
                continue;
            }

            break;
        }

        // devices
        int remainingMediumTypes = 0;
        CopyOnWriteArrayList list;
        if ((list = (CopyOnWriteArrayList)channelsByDevice.get(deviceId)) != null)
        {
            int found = -1;
            // Scans the whole list: the released channel is matched by reference and the medium
            // types of all other pairs are ORed together. Example: pairs (32, p) and (128, w) with
            // p released give remainingMediumTypes = 128, and p's pair is removed.
            for (int i = 0; i < list.size(); i++)
            {
                Pair pair = (Pair)list.get(i);
                if (channel == pair.second)
                {
                    found = i;
                }
                else
                {
                    remainingMediumTypes |= ((Integer)pair.first).intValue();
                }
            }

            if (found >= 0)
            {
                list.remove(found);
            }

            // The binding is dropped when no nonzero medium remains. A device with no list at all
            // keeps its binding, but remainingMediumTypes stays 0.
            if (remainingMediumTypes == 0)
            {
                bindingsByDevice.remove(deviceId);
            }
        }

        // maps
        channelDataById.remove(channelId);

        // listener
        synchronized (lock)
        {
            for (Iterator iterator = listenerSubscriptions.keySet().iterator(); iterator.hasNext(); )
            {
                MediumListener listener = (MediumListener)iterator.next();
                // A listener loses the device only when none of its mask bits remain: with 128
                // left, mask 32 gives 32 & 128 = 0 and gets onDeviceRemoved, while mask 160 keeps
                // the device. Only listeners that had been told of the device are called.
                if ((listener.getMediumMask() & remainingMediumTypes) == 0)
                {
                    Set<String> devicesSet = (Set<String>)listenerSubscriptions.get(listener);
                    if (devicesSet.contains(deviceId))
                    {
                        devicesSet.remove(deviceId);
                        listener.onDeviceRemoved(deviceId, reason);
                    }
                }
            }
        }

    }

    /**
     * Registering the same listener again replaces its set with an empty one, so it will be told
     * of devices again on their next channel. Devices already connected are not announced on
     * registration.
     */
    public void addListener(MediumListener listener)
    {
        synchronized (lock)
        {
            listenerSubscriptions.put(listener, new HashSet());
        }
    }

    /**
     * Unlike onChannelReleased, this removes the binding whatever channels remain.
     */
    public void removeBinding(String deviceId) {
        bindingsByDevice.remove(deviceId);
    }

    public void removeListener(MediumListener listener)
    {
        // Taking the lock makes removal wait for a notification loop in progress to finish.
        synchronized (lock)
        {
            listenerSubscriptions.remove(listener);
        }
    }
}
