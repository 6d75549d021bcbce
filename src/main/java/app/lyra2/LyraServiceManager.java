/*
 * Registers this app's business service with TrustedDeviceManager and tracks the remote devices
 * whose services pass a region check. It passes device and service events on to a DeviceManager2
 * and to any listeners added with addListener. The public lifecycle calls only post messages.
 * MessageHandler then handles them one at a time on the business thread's looper and steps a
 * three-state machine, so init, start, stop and uninit must be handled in that order or the
 * out-of-order message is dropped. Starting publishes the service info and registers the
 * device-service listener, plus a channel listener that forwards to DeviceManager2; stopping
 * undoes this and clears the device maps.
 */
package app.lyra2;

import networking.DeviceProperty;
import networking.DeviceServiceListener;
import networking.TrustedDeviceManager;

import business.ServiceProvider;

import app.common.ConfigUtils;
import app.common.ExecutorUtils;
import app.common.Logger2;
import app.context.PageCache;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.ServiceInfoOption;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miuix.core.util.SystemProperties;

public class LyraServiceManager {

    /**
     * Region verdicts keyed by device id, shared by every instance. Only isSameRegionCached writes
     * them, and only when service info is present. Nothing in this class removes an entry, so a
     * device's first cached verdict keeps being returned afterwards.
     */
    private final static HashMap regionCache = new HashMap();

    /**
     * Local build region, read lazily by getLocalSku and kept once it is non-empty.
     */
    private static String region;

    /**
     * Receives the events the notify methods pass on, after DeviceManager2's own listener has been
     * called. Listeners are called in the order they were added, while listenersLock is held.
     */
    public interface ServiceListener {
        /**
         * Called when a trusted device changes.
         */
        void onDeviceChanged(TrustedDeviceInfo device);

        /**
         * Called when the service of a device comes online.
         */
        void onServiceOnline(
                BusinessServiceInfo serviceInfo,
                TrustedDeviceInfo trustedDeviceInfo);

        /**
         * Called when the service of a device goes offline, with the reason.
         */
        void onServiceOffline(
                BusinessServiceInfo serviceInfo,
                TrustedDeviceInfo trustedDeviceInfo, int reason);

        /**
         * Called when the service of a device changes.
         */
        void onServiceChanged(
                BusinessServiceInfo serviceInfo,
                TrustedDeviceInfo trustedDeviceInfo);
    }

    /**
     * Supplies what this manager publishes. getServiceInfo is read on setup and on each refresh,
     * and getServerOptions when startManager registers the channel listener; the constructor takes
     * this from the settings' transfer manager.
     */
    public interface ServiceConfig {
        BusinessServiceInfo getServiceInfo();

        ServerChannelOptions getServerOptions();
    }

    /**
     * Decides which devices are stored and reported. getRegionConfig is handed to
     * TrustedDeviceManager when the service listener is added, and the default methods drop any
     * device whose region check fails.
     */
    public interface RegionFilter {
        networking.ServiceConfig getRegionConfig();

        /**
         * Service events carry service data, so this check honours the cross-region flag, and its
         * verdict is cached for the device.
         */
        default boolean ignoreServiceDevice(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo) {
            String deviceId = trustedDeviceInfo.e();
            if (!isSameRegionCached(serviceInfo, deviceId)) {
                Logger2.debug("LyraServiceManager", "ignoreServiceDevice not same region, ignore deviceId:" + deviceId);
                return true;
            }
            return false;
        }

        /**
         * Device updates have no service info, so the check runs without region conversion and
         * does not fill the cache. It still reuses a verdict that an earlier service event cached
         * for the same device.
         */
        default boolean ignoreDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
            String deviceId = trustedDeviceInfo.e();
            if (!isSameRegionCached(null, deviceId)) {
                Logger2.debug("LyraServiceManager", "ignoreDeviceChanged not same region, ignore deviceId:" + deviceId);
                return true;
            }
            return false;
        }
    }


    /**
     * Reads the PropBuildRegion property of the remote device through ConfigUtils. Null is
     * returned only when no context or no TrustedDeviceManager is available, and checkRegion then
     * treats the device as a different region.
     */
    private static String getRemoteSku(String deviceId) {
        final int propBuildRegion = DeviceProperty.PropBuildRegion.getIndex();
        Context context = PageCache.getInstance().obtainContext(null);
        if (context == null) {
            return null;
        }
        TrustedDeviceManager trustedDeviceManager = TrustedDeviceManager.getInstance(context);
        if (trustedDeviceManager == null) {
            return null;
        }

        // region property of the remote device
        String region = ConfigUtils.getConfigValue(context, deviceId, propBuildRegion);
        if (TextUtils.isEmpty(region)) {
            region = "cn"; // no region reported defaults to cn
        }
        return region;
    }

    /**
     * Answers from regionCache when it holds the device; otherwise it runs checkRegion, converting
     * regions when the service data sets the cross-region bit. Example: a first service event for
     * device A with the bit set, local "in" and remote "eu", caches true. A later device update
     * for A then reads that true, although an unconverted check would give false.
     */
    private static boolean isSameRegionCached(BusinessServiceInfo serviceInfo, String deviceId) {
        boolean same;
        if (regionCache.containsKey(deviceId)) {
            same = (boolean) regionCache.get(deviceId);
        } else {
            boolean supportCrossRegion = supportsCrossRegion(serviceInfo);
            same = checkRegion(deviceId, supportCrossRegion);
            if (serviceInfo != null) {
                regionCache.put(deviceId, same);
            }
        }
        return same;
    }


    /**
     * Strict comparison of the raw region strings, without the cache.
     */
    public static boolean isSameRegion(String deviceId) {
        return checkRegion(deviceId, false);
    }

    /**
     * judge support cross region:
     * bit 0 of the second byte of the service data
     *
     * @return supportCrossRegion
     */
    private static boolean supportsCrossRegion(BusinessServiceInfo serviceInfo) {
        Logger2.info("LyraServiceManager", "serviceInfo=" + serviceInfo);
        if (serviceInfo != null) {
            byte flags;
            byte[] serviceData = serviceInfo.getServiceData();
            // Null info, null data or data shorter than two bytes gives false. BitSet.valueOf
            // counts bits from the least significant bit of each byte, so bit 0 is the low bit: a
            // second byte of 0x03 gives true and 0x02 gives false.
            if (serviceData != null && serviceData.length >= 2) {
                flags = serviceData[1];
                BitSet bitSet = BitSet.valueOf(new byte[]{flags});
                if (bitSet != null) {
                    Logger2.info("LyraServiceManager", "bitSet.get(0)=" + bitSet.get(0));
                    return bitSet.get(0);
                }
            }
        }
        return false;
    }

    /**
     * Returns false at once when the remote region cannot be read. With needConvert, both sides
     * collapse to "cn" or "not_cn", so any two non-cn regions match. For example, local "in"
     * against remote "eu" is true when converted and false when not, while "cn" against "in" is
     * false either way.
     */
    private static boolean checkRegion(String deviceId, boolean needConvert) {
        Logger2.debug("LyraServiceManager", "isSameRegion deviceId:" + deviceId + " needConvert:" + needConvert);
        String remoteRegion = getRemoteSku(deviceId);
        if (remoteRegion == null) {
            Logger2.debug("LyraServiceManager", "remoteSku is null");
            return false;
        }

        String localRegion = getLocalSku();
        if (needConvert) {
            localRegion = normalizeRegion(localRegion);
            remoteRegion = normalizeRegion(remoteRegion);
        }
        Logger2.debug("LyraServiceManager", "localSku:" + localRegion + " remoteSku:" + remoteRegion);
        return TextUtils.equals(localRegion, remoteRegion);
    }

    /**
     * Any value other than exactly "cn", including null or empty, becomes "not_cn".
     */
    private static String normalizeRegion(String region) {
        if (!TextUtils.equals(region, "cn")) {
            region = "not_cn"; //Non-cn defaults to the same region
        }
        return region;
    }

    /**
     * The same comparison with conversion, ignoring both the service-data bit and the cache.
     */
    public static boolean isSameRegionConverted(String deviceId) {
        return checkRegion(deviceId, true);
    }

    /**
     * An empty result is not kept: region stays empty and the property is read again on the next
     * call.
     */
    private static String getLocalSku() {
        if (TextUtils.isEmpty(region)) {
            region = SystemProperties.get("ro.miui.build.region");
        }
        return region;
    }


    // The context used to manage resources.
    private Context context;

    // Provider for device settings and configurations.
    private ServiceProvider settings;

    // Interface for managing device-related operations.
    private DeviceManager2 deviceManager;

    // Callback interface for handling service listener events.
    private DeviceServiceListener serviceListener;

    // Runnable that defines actions to perform upon death recipient triggers.
    private Runnable deathRecipient;

    // Callback interface for handling runtime startup events from the Lyra runtime.
    private LyraRuntimeStartReceiver.StartCallback lyraCallback;

    // Handler for managing message processing in the class. Used to respond to various state changes.
    private Handler handler;

    // Strategy interface for filtering regions.
    private RegionFilter regionFilter;

    // Provider for service configurations, such as service info and server options.
    private ServiceConfig provider;

    // Information about the business service to be managed.
    private BusinessServiceInfo serviceInfo;

    // Set when the last start failed, so that the next Lyra online event starts again.
    private boolean running;

    // Map to store available devices, indexed by their unique identifiers.
    private Map<String, TrustedDeviceInfo> devices = new ConcurrentHashMap<>();

    // Service info of each device, indexed by device id.
    private Map<String, BusinessServiceInfo> serviceInfos = new ConcurrentHashMap<>();
    // Lock object used to synchronize access to the devices map.
    private final Object devicesLock = new Object();

    // List to hold service listeners that react to events.
    private List<ServiceListener> listeners = new ArrayList<>();

    // Lock object for synchronizing access to the listeners list.
    private final Object listenersLock = new Object();

    // Current state of the manager (UNINITIALIZED, INITIALIZED, RUNNING).
    private State state = State.UNINITIALIZED;

    // Lifecycle states of the manager.
    private enum State {
        UNINITIALIZED,
        INITIALIZED,
        RUNNING
    }

    /**
     * Constructor for LyraServiceManager.
     * This constructor initializes the manager with a given context and service provider.
     * It also sets up the necessary components including the device manager, message handler,
     * region filter, and Lyra callback.
     *
     * @param context  The context used for accessing resources and services throughout the lifecycle.
     * @param settings The service provider that contains configurations and services required
     *                 for this manager, such as the transfer manager and device manager.
     */
    public LyraServiceManager(Context context, ServiceProvider settings) {
        // The constructor only wires up its collaborators and the handler. Nothing is registered
        // with TrustedDeviceManager or the channel layer until the init and start messages are
        // handled.
        this.context = context;
        this.settings = settings;

        // Retrieve the service configuration provider (transfer manager) from the settings.
        this.provider = settings.getTransferManager();

        // Take the region filter from the device manager of the settings.
        this.regionFilter = settings.getDeviceManager();

        // Initialize the DeviceManager2 with the current context and settings.
        this.deviceManager = new DeviceManager2(context, settings);

        // Create a message handler that will process messages related to lifecycle events.
        this.handler = new MessageHandler();

        // Define a callback to handle Lyra runtime events, sending a message to the handler(MSG_LYRA_ONLINE) to indicate online status.
        this.lyraCallback = () -> handler.sendEmptyMessage(MSG_LYRA_ONLINE);
    }

    /**
     * lyraCallback posts MSG_LYRA_ONLINE and the death callback posts MSG_RESTART. Each public
     * lifecycle method posts one of the others, with no payload.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_UNINIT = 3;
    private static final int MSG_UPDATE_SERVICE = 4;
    private static final int MSG_RESTART = 5;
    private static final int MSG_LYRA_ONLINE = 6;

    // Message Handler
    private class MessageHandler extends Handler {
        /**
         * Bound to the business thread's looper, so every state change and every setup, start,
         * stop and teardown step runs on that single thread, in posting order.
         */
        public MessageHandler() {
            super(ExecutorUtils.getBusinessThread().getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks for its required state first and returns with no effect when it
            // does not match. Messages are not deferred, so a start handled before init is simply
            // lost. INIT moves UNINITIALIZED to INITIALIZED, START moves INITIALIZED to RUNNING,
            // STOP goes back to INITIALIZED and UNINIT back to UNINITIALIZED.
            int what = msg.what;
            Logger2.debug("LyraServiceManager", "handleMessage:" + what);
            switch (what) {
                case MSG_INIT: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.UNINITIALIZED) {
                        Logger2.debug("LyraServiceManager", "handle MSG_INIT but state is :" + state);
                        return;
                    }
                    setupManager();
                    LyraServiceManager.this.state = State.INITIALIZED;
                    break;
                }
                case MSG_START: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.INITIALIZED) {
                        Logger2.debug("LyraServiceManager", "handle MSG_START but state is :" + state);
                        return;
                    }
                    // The state becomes RUNNING even when startManager fails, so stop and restart
                    // still apply. The failure is kept in running so that the next MSG_LYRA_ONLINE
                    // retries the start.
                    boolean success = startManager();
                    running = !success;
                    LyraServiceManager.this.state = State.RUNNING;
                    break;
                }
                case MSG_STOP: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.RUNNING) {
                        Logger2.debug("LyraServiceManager", "handle MSG_STOP but state is :" + state);
                        return;
                    }
                    stopManager();
                    LyraServiceManager.this.state = State.INITIALIZED;
                    break;
                }
                case MSG_UNINIT: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.INITIALIZED) {
                        Logger2.debug("LyraServiceManager", "handle MSG_UNINIT but state is :" + state);
                        return;
                    }
                    teardownManager();
                    LyraServiceManager.this.state = State.UNINITIALIZED;
                    break;
                }
                case MSG_UPDATE_SERVICE: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.RUNNING) {
                        Logger2.debug("LyraServiceManager", "handle MSG_UPDATE_SERVICE but state is :" + state);
                        return;
                    }
                    refreshServiceInfo();
                    break;
                }
                case MSG_RESTART: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.RUNNING) {
                        Logger2.debug("LyraServiceManager", "handle MSG_RESTART but state is :" + state);
                        return;
                    }
                    // Posted by the death callback. The full stop removes the listeners and clears
                    // the devices before starting over, and the state stays RUNNING whatever the
                    // result.
                    stopManager();
                    boolean success = startManager();
                    running = !success;
                    break;
                }
                case MSG_LYRA_ONLINE: {
                    State state = LyraServiceManager.this.state;
                    if (state != State.RUNNING) {
                        Logger2.debug("LyraServiceManager", "handle MSG_LYRA_ONLINE but state is :" + state);
                        return;
                    }
                    // Only a failed start is retried; after a successful start this message
                    // changes nothing.
                    if (running) {
                        // the last start failed, start again now that Lyra is online
                        boolean success = startManager();
                        running = !success;
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    // Method to set up the manager
    private void setupManager() {
        Logger2.debug("LyraServiceManager", "Initializing LyraServiceManager");

        // Retrieve the service info
        if (provider != null) {
            // serviceInfo stays null without a provider, and startManager then skips publishing,
            // the death callback and channel registration.
            serviceInfo = provider.getServiceInfo();
            Logger2.debug("LyraServiceManager", "Service info retrieved: " + serviceInfo);
        }

        // Without a region filter no service listener is built, so startManager registers none and
        // no device is ever stored or reported.
        if (regionFilter != null) {
            serviceListener = new DeviceServiceListener() {
                @Override
                public void onDeviceUpdated(TrustedDeviceInfo trustedDeviceInfo) {

                    Logger2.debug("LyraServiceManager", "onDeviceChanged");
                    if (regionFilter.ignoreDeviceChanged(trustedDeviceInfo)) {
                        return;
                    }
                    // Maps are keyed by e(), the same value the region checks take as the device
                    // id.
                    devices.put(trustedDeviceInfo.e(), trustedDeviceInfo);

                    notifyDeviceChanged(trustedDeviceInfo);
                    Logger2.debug("LyraServiceManager", "Device changed notification: " + trustedDeviceInfo);
                }

                @Override
                public void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo) {

                    Logger2.debug("LyraServiceManager", "onServiceOnline, id:" + trustedDeviceInfo.e()
                            + ", name:" + trustedDeviceInfo.f());

                    // A device that fails the region check is neither stored nor reported.
                    if (regionFilter.ignoreServiceDevice(serviceInfo, trustedDeviceInfo)) {
                        return;
                    }
                    devices.put(trustedDeviceInfo.e(), trustedDeviceInfo);
                    serviceInfos.put(trustedDeviceInfo.e(), serviceInfo);

                    notifyServiceOnline(serviceInfo, trustedDeviceInfo);
                    Logger2.debug("LyraServiceManager", "Service online notification: " + serviceInfo + ", " + trustedDeviceInfo);
                }

                @Override
                public void onServiceUpdated(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) {
                    Logger2.debug("LyraServiceManager", "onServiceOffline, id:" + trustedDeviceInfo.e()
                            + ", name:" + trustedDeviceInfo.f());

                    if (regionFilter.ignoreServiceDevice(serviceInfo, trustedDeviceInfo)) {
                        return;
                    }
                    // The device is dropped from both maps and reported offline with the given
                    // reason.
                    devices.remove(trustedDeviceInfo.e());
                    serviceInfos.remove(trustedDeviceInfo.e());
                    notifyServiceOffline(serviceInfo, trustedDeviceInfo, reason);
                    Logger2.debug("LyraServiceManager", "Service offline notification: " + serviceInfo + ", " + trustedDeviceInfo + ", reason: " + reason);
                }

                @Override
                public void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo) {
                    Logger2.debug("LyraServiceManager", "onServiceChanged, id:" + trustedDeviceInfo.e()
                            + ", name:" + trustedDeviceInfo.f());
                    if (regionFilter.ignoreServiceDevice(serviceInfo, trustedDeviceInfo)) {
                        return;
                    }
                    // The entry is refreshed in both maps and reported as changed.
                    devices.put(trustedDeviceInfo.e(), trustedDeviceInfo);
                    serviceInfos.put(trustedDeviceInfo.e(), serviceInfo);
                    notifyServiceChanged(serviceInfo, trustedDeviceInfo);
                    Logger2.debug("LyraServiceManager", "Service changed notification: " + serviceInfo + ", " + trustedDeviceInfo);
                }
            };
        }


        // Set up the death recipient
        deathRecipient = new Runnable() {
            @Override
            public void run() {
                Logger2.error("LyraServiceManager", "Lyra death, restart");
                // Posting, rather than restarting inline, keeps the restart on the handler thread
                // and behind any queued lifecycle messages; it only has an effect while RUNNING.
                handler.sendEmptyMessage(MSG_RESTART);
            }
        };

        // Add the Lyra callback to the receiver
        LyraRuntimeStartReceiver.getInstance().registerCallback(lyraCallback);
    }

    /**
     * DeviceManager2's listener is notified first, then the added listeners in order;
     * listenersLock keeps addListener calls from other threads out during the loop. The other
     * three notify methods use the same order.
     */
    private void notifyDeviceChanged(TrustedDeviceInfo trustedDeviceInfo) {
        Logger2.debug("LyraServiceManager", "Notifying device change: " + trustedDeviceInfo);
        deviceManager.getServiceListener().onDeviceChanged(trustedDeviceInfo);
        synchronized (listenersLock) {
            for (ServiceListener listener : listeners) {
                listener.onDeviceChanged(trustedDeviceInfo);
            }
        }
    }

    private void notifyServiceChanged(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo) {
        Logger2.debug("LyraServiceManager", "Notifying service change: " + serviceInfo + ", " + trustedDeviceInfo);
        deviceManager.getServiceListener().onServiceChanged(serviceInfo, trustedDeviceInfo);
        synchronized (listenersLock) {
            for (ServiceListener listener : listeners) {
                listener.onServiceChanged(serviceInfo, trustedDeviceInfo);
            }
        }
    }

    private void notifyServiceOffline(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo, int reason) {
        Logger2.debug("LyraServiceManager", "Notifying service offline: " + serviceInfo + ", " + trustedDeviceInfo + ", reason: " + reason);
        deviceManager.getServiceListener().onServiceOffline(serviceInfo, trustedDeviceInfo, reason);
        synchronized (listenersLock) {
            for (ServiceListener listener : listeners) {
                listener.onServiceOffline(serviceInfo, trustedDeviceInfo, reason);
            }
        }
    }

    private void notifyServiceOnline(BusinessServiceInfo serviceInfo, TrustedDeviceInfo trustedDeviceInfo) {
        Logger2.debug("LyraServiceManager", "Notifying service online: " + serviceInfo + ", " + trustedDeviceInfo);
        deviceManager.getServiceListener().onServiceOnline(serviceInfo, trustedDeviceInfo);
        synchronized (listenersLock) {
            for (ServiceListener listener : listeners) {
                listener.onServiceOnline(serviceInfo, trustedDeviceInfo);
            }
        }
    }

    /**
     * Returns at once; setup happens later on the handler thread, and only if the manager is
     * uninitialized.
     */
    public void init() {
        Logger2.debug("LyraServiceManager", "init");
        handler.sendEmptyMessage(MSG_INIT);
    }


    /**
     * Runs on the caller's thread, outside the handler, and does not change the state.
     */
    public void resetDeviceManager() {
        if (null != deviceManager) {
            deviceManager.syncTrustedDevices();
        }
    }

    /**
     * Listeners can only be added. The list keeps duplicates, so adding the same listener twice
     * delivers each event to it twice.
     */
    public void addListener(ServiceListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    /**
     * Has an effect only once init has been handled. Posting init and then start from one thread
     * is enough, because the handler keeps their order.
     */
    public void start() {
        Logger2.debug("LyraServiceManager", "start");
        handler.sendEmptyMessage(MSG_START);
    }

    // Method to start the manager
    private boolean startManager() {
        Logger2.debug("LyraServiceManager", "Starting LyraServiceManager");

        // Publishing tries the call with cloud sync twice and falls back to the plain call if both
        // throw. A non-zero return from whichever call completes counts as failure.
        if (serviceInfo != null) {
            ServiceInfoOption serviceInfoOption = new ServiceInfoOption();
            serviceInfoOption.setSyncCloud(true);
            boolean err;
            try {
                err = TrustedDeviceManager.getInstance(context).addServiceInfoWithOption(serviceInfo, serviceInfoOption) != 0;
            } catch (Exception e) {
                Logger2.error("LyraServiceManager", "Starting LyraServiceManager addServiceInfo with option failed: " + e);
                try {
                    err = TrustedDeviceManager.getInstance(context).addServiceInfoWithOption(serviceInfo, serviceInfoOption) != 0;
                } catch (Exception e2) {
                    Logger2.error("LyraServiceManager", "Starting LyraServiceManager addServiceInfo with option failed again: " + e2);
                    err = TrustedDeviceManager.getInstance(context).addServiceInfo(serviceInfo) != 0;
                }
            }
            // A failed publish returns before the death callback, service listener or channel
            // listener is registered, so the retry repeats the whole sequence.
            if (err) {
                Logger2.debug("LyraServiceManager", "add ServiceInfo fail. " + serviceInfo);
                return false;
            }
            TrustedDeviceManager.getInstance(context).registerDeathCallback(deathRecipient);
            Logger2.debug("LyraServiceManager", "Added service info: " + serviceInfo);
        }

        // serviceListener is non-null only when regionFilter is non-null, so getRegionConfig is
        // never called on null here.
        if (serviceListener != null) {
            TrustedDeviceManager.getInstance(context).addServiceListener(regionFilter.getRegionConfig(), serviceListener);
            Logger2.debug("LyraServiceManager", "Added service listener");
        }

        // Without service info there is no name to register channels under, so the start counts as
        // successful with at most the service listener registered.
        if (serviceInfo == null) {
            return true;
        }
        // Channels are registered under the service's package and service names; stopManager
        // builds the same pair to unregister.
        ServiceName channelNodeName = new ServiceName(serviceInfo.getPackageName(), serviceInfo.getServiceName());
        // Each channel callback is logged and passed unchanged to DeviceManager2's channel
        // listener, on the worker executor rather than on the handler thread.
        ChannelManagerProxy.getInstance(context).registerChannelListener(channelNodeName,
                provider.getServerOptions(), new ChannelListener() {
                    @Override
                    public void onChannelConfirm(String channelNodeId, ServiceName channelNodeName, int err, ConfirmInfo confirmInfo) {
                        Logger2.debug("LyraServiceManager", "Channel confirmation: " + channelNodeId + ", " + channelNodeName + ", " + confirmInfo);
                        deviceManager.getChannelListener().onChannelConfirm(channelNodeId, channelNodeName, err, confirmInfo);
                    }

                    @Override
                    public void onChannelCreateFailed(String channelNodeId, ServiceName channelNodeName, int err, int reason) {
                        Logger2.debug("LyraServiceManager", "Channel creation failed: " + channelNodeId + ", " + channelNodeName + ", reason: " + reason);
                        deviceManager.getChannelListener().onChannelCreateFailed(channelNodeId, channelNodeName, err, reason);
                    }

                    @Override
                    public void onChannelCreateSuccess(Channel channel) {
                        Logger2.debug("LyraServiceManager", "Channel creation success: " + channel);
                        deviceManager.getChannelListener().onChannelCreateSuccess(channel);
                    }

                    @Override
                    public void onChannelReceive(Channel channel, Packet packet) {
                        Logger2.debug("LyraServiceManager", "Channel received data: " + channel + ", " + packet);
                        deviceManager.getChannelListener().onChannelReceive(channel, packet);
                    }

                    @Override
                    public void onChannelRelease(Channel channel, int reason) {
                        Logger2.debug("LyraServiceManager", "Channel release: " + channel + ", reason: " + reason);
                        deviceManager.getChannelListener().onChannelRelease(channel, reason);
                    }

                    @Override
                    public void onChannelTransferProgressUpdate(Channel channel, Packet packet,
                                                                PacketTransferProgress progress) {
                        Logger2.debug("LyraServiceManager", "Channel received data progress: " + channel + ", " + packet);
                        deviceManager.getChannelListener().onChannelTransferProgressUpdate(channel, packet, progress);
                    }
                }, ExecutorUtils.getWorkerExecutor());
        return true;
    }

    /**
     * Only posts, like start; it takes effect only while RUNNING.
     */
    public void stop() {
        Logger2.debug("LyraServiceManager", "stop");
        handler.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Undoes the registrations of startManager, then empties DeviceManager2 and both local maps,
     * so getDeviceSnapshots returns no device from before the stop.
     */
    private void stopManager() {
        Logger2.debug("LyraServiceManager", "Stopping LyraServiceManager");

        if (serviceListener != null) {
            TrustedDeviceManager.getInstance(context).unregisterDeathCallback(deathRecipient);
            TrustedDeviceManager.getInstance(context).removeServiceListener(serviceListener);
            Logger2.debug("LyraServiceManager", "Removed service listener");
        }

        if (serviceInfo != null) {
            TrustedDeviceManager.getInstance(context).removeServiceInfo(serviceInfo);
            ChannelManagerProxy.getInstance(context).unregisterChannelListener(
                    new ServiceName(serviceInfo.getPackageName(), serviceInfo.getServiceName()));
            Logger2.debug("LyraServiceManager", "Removed service info: " + serviceInfo);
        }

        Logger2.debug("LyraServiceManager", "Unregistered service change listener");
        deviceManager.removeAllDevices();
        devices.clear();
        serviceInfos.clear();
        Logger2.debug("LyraServiceManager", "Cleared device manager");

    }

    /**
     * Takes effect only from INITIALIZED, so stop must be handled first.
     */
    public void uninit() {
        Logger2.debug("LyraServiceManager", "unInit");
        handler.sendEmptyMessage(MSG_UNINIT);
    }

    /**
     * Clearing these lets the next init rebuild the listener and death callback and read the
     * service info again. The lyraCallback instance removed here is the same one setup registered.
     */
    private void teardownManager() {
        Logger2.debug("LyraServiceManager", "Uninitializing LyraServiceManager");
        serviceListener = null;
        serviceInfo = null;
        deathRecipient = null;
        LyraRuntimeStartReceiver.getInstance().unRegisterCallback(lyraCallback);
    }

    /**
     * Takes effect only while RUNNING, and asks the provider for its current service info.
     */
    public void updateServiceInfo() {
        Logger2.debug("LyraServiceManager", "updateServiceInfo");
        handler.sendEmptyMessage(MSG_UPDATE_SERVICE);
    }

    /**
     * Replaces serviceInfo with the provider's current value and republishes it in the same try,
     * retry and fallback order as startManager. The return code is not checked here, and no
     * listener is registered again.
     */
    private void refreshServiceInfo() {
        if (provider != null) {
            serviceInfo = provider.getServiceInfo();
            ServiceInfoOption serviceInfoOption = new ServiceInfoOption();
            serviceInfoOption.setSyncCloud(true);
            try {
                TrustedDeviceManager.getInstance(context).addServiceInfoWithOption(serviceInfo, serviceInfoOption);
            } catch (Exception e) {
                Logger2.error("LyraServiceManager", "updateServiceInfoImpl addServiceInfo with option failed: " + e);
                try {
                    TrustedDeviceManager.getInstance(context).addServiceInfoWithOption(serviceInfo, serviceInfoOption);
                } catch (Exception e2) {
                    Logger2.error("LyraServiceManager", "updateServiceInfoImpl addServiceInfo with option failed again: " + e2);
                    TrustedDeviceManager.getInstance(context).addServiceInfo(serviceInfo);
                }
            }
        }
    }

    /**
     * Delegates on the caller's thread without going through the handler;
     * disconnectDevicesP2pAndWlan does the same.
     */
    public void disconnectDevices() {
        if (deviceManager != null) {
            deviceManager.disconnectDevices();
        }
    }

    public void disconnectDevicesP2pAndWlan() {
        if (deviceManager != null) {
            deviceManager.disconnectDevicesP2pAndWlan();
        }
    }

    /**
     * Builds a new list on each call, so later device events do not change it, though each
     * snapshot refers to the same TrustedDeviceInfo held in the map.
     */
    public List<DeviceSnapshot> getDeviceSnapshots() {
        List<DeviceSnapshot> list = new ArrayList<>();
        synchronized (devicesLock) {
            for (TrustedDeviceInfo trustedDeviceInfo : devices.values()) {
                DeviceSnapshot device = new DeviceSnapshot();
                device.deviceId = trustedDeviceInfo.e();
                // type comes from g(), and deviceId from e(), the value the device map is keyed
                // by.
                device.type = trustedDeviceInfo.g();
                device.device = trustedDeviceInfo;
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Plain holder: device has no setter and is filled only by getDeviceSnapshots in the enclosing
     * class.
     */
    public static class DeviceSnapshot {
        public int type;
        public String deviceId;
        private TrustedDeviceInfo device;

        public TrustedDeviceInfo getDevice() {
            return device;
        }
    }

    /**
     * Returns the same DeviceManager2 instance that receives every event this manager passes on.
     */
    public DeviceManager2 getDeviceManager() {
        return deviceManager;
    }
}
