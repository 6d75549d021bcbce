/*
 * Wraps the remote connection-manager binder, looked up under "continuity_connection", behind a
 * process-wide singleton that sends channel data, creates, confirms and releases channels, and
 * registers server-side channel listeners. Each remote call gets the binder through getService,
 * which looks it up again when it is missing or dead. Channel operations return an int status code
 * and fall back to a fixed error code when the binder is absent or a RemoteException occurs.
 * Optional calls are gated on a feature string fetched once from the service and cached. The
 * cached binder, the feature string and the map of server listeners are all reset whenever the
 * service reconnects or its binder dies.
 */
package com.xiaomi.continuity.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.utils.Log;

import continuity.ConnectionListener;
import continuity.ConnectionManagerInterface;
import continuity.ContinuityServiceManager;
import continuity.DeviceFeatures;
import connect.service.PendingResult;

import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Uses two locks: the instance monitor guards mService and mApiFeature, and the map's own monitor
 * guards mServerChannelListener. registerChannelListener takes the instance monitor, through
 * getApiFeature, while it already holds the map monitor. Code must never nest them the other way
 * round, or the two paths can deadlock.
 */
class ContinuityConnectionManager {
    private static final String TAG = "ContinuityConnection.Manager";

    /**
     * Created lazily by getInstance and kept for the life of the process; the constructor is given
     * the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static ContinuityConnectionManager sInstance = null;

    /**
     * Sent to the service as the caller identity when registering server listeners and when
     * creating channels.
     */
    private final String mPackageName;
    private final Context mContext;
    /**
     * One forwarder per registered server ServiceName; a second registration for the same name is
     * refused while an entry exists.
     */
    @GuardedBy("mServerChannelListener")
    private final HashMap<ServiceName, ChannelInnerListenerForwarder> mServerChannelListener = new HashMap<>();
    /**
     * May be null after a failed lookup, a reconnect, a binder death or unbindService; getService
     * refills it on demand.
     */
    @GuardedBy("ContinuityConnectionManager.this")
    private ConnectionManagerInterface mService;
    /**
     * Feature string returned by getSessionId; null means not fetched yet or the fetch failed, and
     * it is fetched again on the next check.
     */
    private String mApiFeature = null;

    private ContinuityConnectionManager(ConnectionManagerInterface systemService, Context context) {
        mService = systemService;
        mContext = context;
        mPackageName = mContext.getPackageName();
        // Warms the feature cache; if the service is unavailable here, the value stays null and is
        // retried later.
        getApiFeature();
        // Both callbacks drop the binder, the feature string and every server-listener entry, so
        // the next call re-fetches them from the new service instance. Each field is reset under
        // its own lock, and the two locks are taken one after the other, never nested.
        addServiceListener(new ConnectionListener() {
            @Override
            public void onConnected(ContinuityServiceManager manager) {
                synchronized (ContinuityConnectionManager.this) {
                    mService = null;
                    mApiFeature = null;
                }
                synchronized (mServerChannelListener) {
                    mServerChannelListener.clear();
                }
            }

            @Override
            public void onBinderDied() {
                Log.i(TAG, "onBinderDied.");
                synchronized (ContinuityConnectionManager.this) {
                    mService = null;
                    mApiFeature = null;
                }
                synchronized (mServerChannelListener) {
                    mServerChannelListener.clear();
                }
            }
        });
    }

    private RuntimeException getRuntimeException(RemoteException e) {
        return e.rethrowFromSystemServer();
    }

    /**
     * Each checkApiFeature helper asks DeviceFeatures whether the cached feature string advertises
     * one capability key. The first call after a reset can make a binder call through
     * getApiFeature, and every call takes the instance monitor.
     */
    private boolean checkApiFeatureChannelNoneEnhance() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_NONE_ENHANCE");
    }

    private boolean checkApiFeatureWifiAwareChannel() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_WIFI_AWARE_CONNECTION_V2");
    }

    private boolean checkApiFeatureChannelOptions() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.CHANNEL_SET_CHANNEL_OPTIONS");
    }

    private boolean checkApiFeatureTcpTunnel() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_TCP_TUNNEL");
    }

    private boolean checkApiFeatureUdpTunnel() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_UDP_TUNNEL");
    }

    private boolean checkApiFeatureUserData() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.CONFIRM_WITH_USER_DATA");
    }

    private boolean checkApiFeatureSharedMemoryChannel() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_SHARE_MEMORY");
    }

    private boolean checkApiFeatureQosDecision() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.RT_SUPPORT_QOS_DECISION");
    }

    private boolean checkApiFeatureSupportServerOptions() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SUPPORT_SERVER_OPTIONS");
    }

    private boolean checkApiFeatureStatusChanged() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.NOTIFY_QOS_STATUS_CHANGED");
    }

    private boolean checkApiFeatureSupportSdkNegotiation() {
        return DeviceFeatures.supportsFeature(getApiFeature(), "channel.SDK_SUPPORT_NEGOTIATION");
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    @Nullable
    public static synchronized ContinuityConnectionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContinuityConnectionManager(getSystemService(context), context.getApplicationContext());
        }
        return sInstance;
    }

    // Re-fetches the binder when it is missing or no longer alive.
    @NonNull
    private synchronized ConnectionManagerInterface getService() {
        // The alive and ping checks catch a dead remote process even while the cached proxy object
        // is non-null. Ping costs one extra binder round trip on each call.
        if (mService == null || !mService.asBinder().isBinderAlive() || !mService.asBinder().pingBinder()) {
            mService = getSystemService(mContext);
        }
        // The lookup can still fail, so every caller must null-check the result despite the
        // annotation.
        if (mService == null) {
            Log.e(TAG, "get Service binder fail");
        }
        return mService;
    }

    @Nullable
    private static ConnectionManagerInterface getSystemService(Context context) {
        // Returns null when ContinuityServiceManager has no binder registered under that name;
        // otherwise the binder is wrapped in the generated proxy.
        IBinder binder = ContinuityServiceManager.getInstance(context).getService("continuity_connection");
        if (binder != null) {
            return ConnectionManagerInterface.Stub.asInterface(binder);
        } else {
            Log.e(TAG, "getSystemService fail");
            return null;
        }
    }

    /**
     * Returns the service's own result. It returns 3 both when no binder is available and when the
     * binder call throws, so callers cannot tell those cases apart.
     */
    public int send(int channelId, @NonNull byte[] data, @Nullable Bundle extras,
            @NonNull SendResultCallback callback, @NonNull Executor executor) {
        Objects.requireNonNull(data, "data must not be null");
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                // The adapter pairs the callback with the executor so that send results are
                // delivered through the caller's executor.
                return service.sendChannelData(channelId, data, extras, new SendResultCallbackAdapter(callback, executor));
            } else {
                Log.e(TAG, "Cannot send data because service not bind.");
                return 3;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "send:", e);
        }
        return 3;
    }

    /**
     * Same flow as send, but hands a file descriptor to sendFileChannel instead of a byte array;
     * failure codes are identical (3).
     */
    public int sendSharedMemory(int channelId, @NonNull ParcelFileDescriptor data, @Nullable Bundle extras,
            @NonNull SendResultCallback callback, @NonNull Executor executor) {
                Objects.requireNonNull(data, "data must not be null");
        Objects.requireNonNull(callback);
        Objects.requireNonNull(executor);
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                return service.sendFileChannel(channelId, data, extras, new SendResultCallbackAdapter(callback, executor));
            } else {
                Log.e(TAG, "Cannot sendSharedMemory data because service not bind.");
                return 3;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "send:", e);
        }
        return 3;

    }

    /**
     * Returns a PendingResult at once and does the binder work on callbackExecutor. The result
     * fails with 3001000 if there is no binder or a RemoteException occurs, with -4 if the runtime
     * lacks the QoS decision feature, and with the service's code on any nonzero reply.
     */
    public PendingResult chooseBizBestMedium(@NonNull String receiverId, @NonNull ChannelBundleWriter writer, @NonNull Executor callbackExecutor) {
        Objects.requireNonNull(receiverId, "deviceId must not be null");
        PendingResult result = new PendingResult();
        // The service lookup and the feature check both run on the executor thread, so the caller
        // is not blocked by them unless the executor runs tasks inline.
        callbackExecutor.execute(() -> {
            try {
                ConnectionManagerInterface service = getService();
                if (service == null) {
                    Log.e(TAG, "service not bind.");
                    result.fail(3001000, "fail");
                    return;
                }
                if (!checkApiFeatureQosDecision()) {
                    Log.e(TAG, "not support qos decision");
                    result.fail(-4, "fail");
                    return;
                }
                Bundle extra = new Bundle();
                // The method name is written into the same bundle, and callRemoteMethod receives
                // it alongside the writer's arguments.
                writer.write(extra, "chooseBizBestMedium");
                ReturnValueWrapper wrapper = service.callRemoteMethod(receiverId, extra);
                // On code 0 the result carries the value stored under "key_medium_type"; any other
                // code is passed through as the failure code.
                if (wrapper.getCode() == 0) {
                    result.succeed(wrapper.get("key_medium_type"));
                } else {
                    result.fail(wrapper.getCode(), "fail");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "chooseBizBestMedium:", e);
                result.fail(3001000, "fail");
            }
        });
        return result;
    }
    /**
     * Returns 0 as soon as releaseChannel returns without throwing; the service's own outcome is
     * not inspected.
     */
    public int destroyChannel(int channelId) {
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                service.releaseChannel(channelId);
                return 0;
            } else {
                Log.e(TAG, "Cannot destroy channel because service not bind.");
                return 1101000;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "destroyChannel:", e);
        }
        return 1101000;
    }

    /**
     * Reports failure by setting the channel state to 0. The success path sends the port in the
     * same slot, so 0 never means a valid port.
     */
    public void notifyChannelServerCreateFailed(int channelId) {
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                service.setChannelState(channelId, 0);
            } else {
                Log.e(TAG, "Cannot notify channel created failed because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerCreateFailed:", e);
        }
    }


    /**
     * Ports outside 1..65535 are turned into a failure report. For example, port 0 or 70000 is
     * logged and then sent as state 0 through notifyChannelServerCreateFailed; port 8080 is sent
     * as state 8080.
     */
    public void notifyChannelServerCreated(int channelId, int port) {
        if (port <= 0 || port > 65535) {
            Log.e(TAG, "invalid port = " + port);
            notifyChannelServerCreateFailed(channelId);
            return;
        }
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                service.setChannelState(channelId, port);
            } else {
                Log.e(TAG, "Cannot notify channel created success because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerCreated:", e);
        }
    }

    public void notifyChannelServerConnected(@NonNull ServiceName serviceName, int status) {
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                // On runtimes without this feature the call does nothing, silently and without a
                // return code.
                if (DeviceFeatures.supportsFeature(getApiFeature(), "channel.NOTIFY_SERVER_CONNECTED")) {
                    service.setServiceState(serviceName, status);
                }
            } else {
                Log.e(TAG, "Cannot notify channel connected success because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "notifyChannelServerConnected:", e);
        }
    }

    /**
     * Fills ret through queryChannel and returns its code. This getter is gated on the same
     * CHANNEL_SET_CHANNEL_OPTIONS feature as SetChannelOptions.
     */
    public int GetChannelOptions(int channelId, @NonNull Bundle queryArgs, Bundle ret) {
        ConnectionManagerInterface service = getService();
        // The binder is fetched before this check, so even an unsupported call can trigger a
        // service lookup; the unsupported case returns -4.
        if (!checkApiFeatureChannelOptions()) {
            Log.e(TAG, "Runtime not supported, setchanneloptions feature is not available");
            return -4;
        }
        try {
            if (service != null) {
                return service.queryChannel(channelId, queryArgs, ret);
            } else {
                Log.e(TAG, "service not bind.");
                return 1101000;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "GetConnectionOptions:", e);
        }
        return 1101000;
    }

    /**
     * Forwards the bundle to sendRequest. It returns -4 without a binder call when the options
     * feature is missing, and 1101000 when there is no binder or the call throws.
     */
    public int SetChannelOptions(int channelId, @NonNull Bundle in) {
        Objects.requireNonNull(in, "extras must not be null");
        ConnectionManagerInterface service = getService();
        if (!checkApiFeatureChannelOptions()) {
            Log.e(TAG, "Runtime not supported, setchanneloptions feature is not available");
            return -4;
        }
        try {
            if (service != null) {
                return service.sendRequest(channelId, in);
            } else {
                Log.e(TAG, "service not bind.");
                return 1101000;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "SetConnectionOptions:", e);
        }
        return 1101000;
    }

    /**
     * Picks one of three remote calls by feature, newest first. With SDK negotiation, the full
     * options go to confirmChannel. With user data only, just options.getUserData() goes to
     * reportChannelError. Otherwise closeChannel receives only the error.
     */
    public int confirmChannel(int channelId, int error, @NonNull ChannelConfirmOptions options) {
        ConnectionManagerInterface service = getService();
        try {
            if (service != null) {
                if (checkApiFeatureSupportSdkNegotiation()) {
                    service.confirmChannel(channelId, error, options);
                } else if (checkApiFeatureUserData()) {
                    service.reportChannelError(channelId, error, options.getUserData());
                } else {
                    service.closeChannel(channelId, error);
                }
                // Any of the three branches counts as success once the binder call returns,
                // whatever the remote side did.
                return 0;
            } else {
                Log.e(TAG, "Cannot confirm channel because service not bind.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "confirmChannel:", e);
        }
        return 1101000;
    }

    /**
     * Returns the service's registration code, 1101000 for no binder or a RemoteException, and
     * 1000000 for a RuntimeException such as a duplicate registration. The map lock is held across
     * the whole binder call.
     */
    public int registerChannelListener(@NonNull ServiceName serviceName, @NonNull ServerChannelOptionsV2 options,
            @NonNull ChannelInnerListener listener, @NonNull Executor executor) {
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(options, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        try {
            ConnectionManagerInterface service = getService();
            if (service != null) {
                synchronized (mServerChannelListener) {
                    // A duplicate name throws here; the outer catch turns it into 1000000, and the
                    // existing entry is left untouched.
                    if (mServerChannelListener.get(serviceName) != null) {
                        throw new RuntimeException("already register");
                    }
                    ChannelInnerListenerForwarder forwarder = new ChannelInnerListenerForwarder(options.getTrustLevel(), listener);
                    // The forwarder is registered for service events and stored in the map before
                    // the remote call, so events during registration already find it.
                    forwarder.registerServiceListener(this);
                    mServerChannelListener.put(serviceName, forwarder);
                    // Starts as a failure code so that the finally block rolls back if the binder
                    // call throws before assigning ret.
                    int ret = 1101000;

                    try {
                        // Runtimes with server-options support get the V2 options directly; older
                        // ones get them converted by toServerChannelOptions.
                        if (checkApiFeatureSupportServerOptions()) {
                            ret = service.registerServerChannelV2(mPackageName, serviceName, options, forwarder);
                        } else {
                            ret = service.registerServerChannel(mPackageName, serviceName, options.toServerChannelOptions(), forwarder);
                        }
                    } finally {
                        // Any nonzero result removes the map entry and the service-event
                        // registration again, so a failed attempt can be retried with the same
                        // name.
                        if (ret != 0) {
                            mServerChannelListener.remove(serviceName);
                            forwarder.unregisterServiceListener(this);
                        }
                    }
                    return ret;
                }
            } else {
                return 1101000;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "RuntimeException registerChannelListener:", e);
            return 1000000;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException registerChannelListener:", e);
            return 1101000;
        }
    }

    /**
     * Returns 1103000 if the name was never registered, 1101000 if there is no binder or a
     * RemoteException occurs, and otherwise the service's result.
     */
    public int unregisterChannelListener(@NonNull ServiceName serviceName) {
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        try {
            ChannelInnerListenerForwarder forwarder;
            synchronized (mServerChannelListener) {
                // The local entry and the service-event registration are removed before the remote
                // call, so they are gone even when the remote unregister fails.
                forwarder = mServerChannelListener.remove(serviceName);
            }
            if (forwarder != null) {
                forwarder.unregisterServiceListener(this);
            } else {
                Log.e(TAG, "Cannot unregister channel listener because it is never registered.");
                return 1103000;
            }
            ConnectionManagerInterface service = getService();
            if (service != null) {
                return service.unregisterService(serviceName);
            } else {
                Log.e(TAG, "Cannot unregister channel listener because service not bind.");
                return 1101000;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterChannelListener:", e);
        }
        return 1101000;
    }

    /**
     * Client-side channel creation to a device id; executor is null-checked here but not passed
     * on. It returns the service's result, -4 when a required feature is missing, and -3 when
     * there is no binder or the call throws.
     */
    public int createChannel(@NonNull String receiverId, @NonNull ServiceName serviceName,
            @NonNull ClientChannelOptionsV2 options, @NonNull ChannelInnerListener listener,
            @NonNull Executor executor) {
        Objects.requireNonNull(receiverId, "deviceId must not be null");
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(options, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        // This forwarder is one-shot: it detaches itself from service events on binder death, on
        // create failure and on release, so a finished channel leaves no listener behind.
        ChannelInnerListenerForwarder forwarder = new ChannelInnerListenerForwarder(options.getTrustLevel(), listener) {
            @Override
            public void onBinderDied() {
                super.onBinderDied();
                unregisterServiceListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                super.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode);
                unregisterServiceListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelRelease(int channelId, int errorCode) {
                super.onChannelRelease(channelId, errorCode);
                unregisterServiceListener(ContinuityConnectionManager.this);
            }
        };
        int ret;
        try {
            // Registered before the binder call so that a binder death during creation still
            // reaches the forwarder.
            forwarder.registerServiceListener(this);
            ConnectionManagerInterface service = getService();
            if (service != null) {
                String useRemoteName = mPackageName;
                // Only system or updated system apps may use a custom package name.
                if (options.getPackageName() != null && !options.getPackageName().isEmpty()) {
                    ApplicationInfo applicationInfo = mContext.getApplicationInfo();
                    // Either flag bit is enough. A normal app has neither bit set, so it keeps its
                    // own package name and no error is raised.
                    if (applicationInfo != null && (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        useRemoteName = options.getPackageName();
                        Log.i(TAG, "current packageName:" + mPackageName + ", use custom packageName:" + useRemoteName);
                    }
                }
                // The feature gates are checked in order, and the first failing one returns -4
                // without a remote call. Medium 4096 needs the Wi-Fi Aware feature. Medium 0 with
                // any of the five listed optional keys needs the none-enhance feature. A TCP
                // tunnel profile needs the TCP tunnel feature. For example, medium 0 with
                // CHANNEL_OPTIONAL_USE_REMOTE on a runtime without none-enhance yields -4.
                if (options.getConnectMediumType() == 4096
                        && !checkApiFeatureWifiAwareChannel()) {
                    Log.e(TAG, "createChannel: wifi aware channel not support");
                    ret = -4;
                } else if (options.getConnectMediumType() == 0 &&
                        (options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_BIZ_PROF_BANDWIDTH_LEVEL")
                                || options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_BIZ_ALLOW_MEDIUM_TYPES")
                                || options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_BIZ_FORBIDDEN_MEDIUM_TYPES")
                                || options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_BIZ_FORBIDDEN_CREATE_BT_APPLE")
                                || options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_USE_REMOTE"))
                        && !checkApiFeatureChannelNoneEnhance()) {
                    Log.e(TAG, "channel none Enhance not supported");
                    ret = -4;
                } else if (options.getOptionalValues().containsKey("CHANNEL_OPTIONAL_TCP_TUNNEL_PROFILE")
                        && !checkApiFeatureTcpTunnel()) {
                    Log.e(TAG, "tcp tunnel not supported");
                    ret = -4;
                } else if (checkApiFeatureUserData()) {
                    ret = service.connectChannelWithIdV2(useRemoteName, receiverId, serviceName, options, forwarder);
                } else {
                    ret = service.connectChannelWithId(useRemoteName, receiverId, serviceName,
                            options.toClientChannelOptions(), forwarder);
                }
            } else {
                ret = -3;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "createChannel:", e);
            ret = -3;
        }
        // Only negative results undo the listener registration; zero and positive results keep the
        // forwarder attached until one of its own callbacks detaches it.
        if (ret < 0) {
            forwarder.unregisterServiceListener(this);
        }
        return ret;
    }

    /**
     * Same flow as the device-id variant, but it addresses the peer by LinkAddress. It always uses
     * the app's own package name and applies only the medium 4096 feature gate.
     */
    public int createChannel(@NonNull LinkAddress linkAddress, @NonNull ServiceName serviceName,
            @NonNull ClientChannelOptionsV2 options, @NonNull ChannelInnerListener listener,
            @NonNull Executor executor) {
        Objects.requireNonNull(linkAddress, "deviceId must not be null");
        Objects.requireNonNull(serviceName, "serviceName must not be null");
        Objects.requireNonNull(options, "options must not be null");
        Objects.requireNonNull(listener, "listener must not be null");
        Objects.requireNonNull(executor, "executor must not be null");
        ChannelInnerListenerForwarder forwarder = new ChannelInnerListenerForwarder(options.getTrustLevel(), listener) {
            @Override
            public void onBinderDied() {
                super.onBinderDied();
                unregisterServiceListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                super.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode);
                unregisterServiceListener(ContinuityConnectionManager.this);
            }

            @Override
            public void onChannelRelease(int channelId, int errorCode) {
                super.onChannelRelease(channelId, errorCode);
                unregisterServiceListener(ContinuityConnectionManager.this);
            }
        };
        int ret;
        try {
            forwarder.registerServiceListener(this);
            ConnectionManagerInterface service = getService();
            if (service != null) {
                // Medium 4096 is refused with -4 when the Wi-Fi Aware feature is missing; other
                // medium types go straight to the remote call.
                if (options.getConnectMediumType() == 4096
                        && !checkApiFeatureWifiAwareChannel()) {
                    Log.e(TAG, "createChannel: wifi aware channel not support");
                    ret = -4;
                } else if (checkApiFeatureUserData()) {
                    ret = service.connectChannelV2(mPackageName, linkAddress, serviceName, options, forwarder);
                } else {
                    ret = service.connectChannel(mPackageName, linkAddress, serviceName,
                            options.toClientChannelOptions(), forwarder);
                }
            } else {
                ret = -3;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "createChannel:", e);
            ret = -3;
        }
        if (ret < 0) {
            forwarder.unregisterServiceListener(this);
        }
        return ret;
    }

    /**
     * Delegates to the shared ContinuityServiceManager for this context; the constructor uses it
     * to learn about reconnects and binder deaths.
     */
    public void addServiceListener(@NonNull ConnectionListener listener) {
        ContinuityServiceManager.getInstance(mContext).addListener(listener);
    }

    public void removeServiceListener(@NonNull ConnectionListener listener) {
        ContinuityServiceManager.getInstance(mContext).removeListener(listener);
    }

    /**
     * Removes the binder from ContinuityServiceManager and clears mService. The feature cache and
     * the server-listener map are left as they are, and the next call that uses getService looks
     * the binder up again.
     */
    public void unbindService() {
        // This null check is made without the lock; only the assignment below is synchronized.
        if (mService != null) {
            Log.i(TAG, "unbind Connection Service");
            ContinuityServiceManager.getInstance(mContext).removeService("continuity_connection");
            synchronized (this) {
                mService = null;
            }
        }
    }

    /**
     * Returns the service's bundle unchanged. When there is no binder or the call throws, it
     * returns a new bundle whose "result" entry is 1101000.
     */
    public Bundle getChannelInfoExt(int linkID, int infoType) {
        ConnectionManagerInterface service = getService();
        if (service != null) {
            try {
                return service.getChannelInfo(linkID, infoType);
            } catch (RemoteException e) {
                Log.e(TAG, "getChannelInfoExt:", e);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("result", 1101000);
        return bundle;
    }

    /**
     * Lazily fills mApiFeature from getSessionId under the instance lock; getService is also
     * synchronized on this instance, so the re-entry is allowed.
     */
    public synchronized String getApiFeature() {
        if (mApiFeature == null) {
            ConnectionManagerInterface service = getService();
            if (service != null) {
                try {
                    // On a RemoteException the cache stays null and the method returns null, so
                    // every feature check made meanwhile sees no features.
                    mApiFeature = service.getSessionId();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return mApiFeature;
    }
}
