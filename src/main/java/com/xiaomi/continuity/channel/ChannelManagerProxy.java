/*
 * Front door for channel operations. Each call checks its arguments, converts older option types
 * to their V2 forms where needed, logs, and forwards to an NChannelManager or to the shared
 * ContinuityConnectionManager. getInstance builds one process-wide instance lazily. The
 * constructor stores the connection manager in a static field, which getApiFeature and
 * getChannelInfoExt read. The constructor also registers a connection listener whose binder-death
 * callback schedules notifyTask on the main looper after 100 ms. That task posts every Runnable in
 * listeners back onto the main thread.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.utils.Log;

import continuity.ConnectionListener;
import connect.service.ServiceConstants;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * 转接类，底层作为对外接口
 *
 * <p/>
 */
public class ChannelManagerProxy {
    private static final String TAG = "ContinuityChannel.Manager";

    /**
     * Static, so each constructor run replaces it. Instance methods that read it use whichever
     * manager was stored last, not necessarily the one given to this object.
     */
    public static ContinuityConnectionManager connectionManager;
    /**
     * Built with the application context derived from the constructor argument, not with the
     * argument itself.
     */
    public final NChannelManager channelManager;
    /**
     * Bound to the main looper, so the delayed death notification and each posted listener run on
     * the main thread, whichever thread reported the binder death.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write list: notifyBinderDied iterates a snapshot, so adding or removing entries
     * while it loops cannot throw ConcurrentModificationException.
     */
    public final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * One shared Runnable instance, which lets removeCallbacks in the death handler find and
     * cancel an earlier pending post of the same task.
     */
    public final Runnable notifyTask = () -> {
        notifyBinderDied();
    };
    /**
     * Set lazily by getInstance under the class lock. Later calls return this same object even
     * when they pass a different context.
     */
    public static ChannelManagerProxy instance;

    /**
     * 构造函数
     *
     * @param context context
     * @param connMgr connMgr
     */
    public ChannelManagerProxy(@NonNull Context context, @NonNull ContinuityConnectionManager connMgr) {
        // Both checks run before any field is set, so a null argument fails without touching the
        // static connectionManager.
        Objects.requireNonNull(context);
        Objects.requireNonNull(connMgr);

        connectionManager = connMgr;
        channelManager = new NChannelManager(context.getApplicationContext(), connMgr);

        // The anonymous listener keeps a reference to this proxy through ChannelManagerProxy.this
        // for as long as connMgr holds the listener.
        connMgr.addServiceListener(new ConnectionListener() {
            @Override
            public void onBinderDied() {
                Log.i(TAG, "onBinderDied.");
                // Cancelling before reposting collapses deaths that arrive close together. For
                // deaths at 0 ms and 60 ms, the first pending task is removed and only one
                // notification runs, at 160 ms.
                getHandler(ChannelManagerProxy.this).removeCallbacks(getNotifyTask(ChannelManagerProxy.this));
                getHandler(ChannelManagerProxy.this).postDelayed(getNotifyTask(ChannelManagerProxy.this), 100L);
            }
        });
    }

    /**
     * Static accessor the anonymous listener uses to reach this proxy's shared task; getHandler
     * does the same for the handler.
     */
    public static Runnable getNotifyTask(ChannelManagerProxy proxy) {
        return proxy.notifyTask;
    }

    public static Handler getHandler(ChannelManagerProxy proxy) {
        return proxy.mainHandler;
    }

    /**
     * getInstance
     *
     * @param context context信息
     * @return {@link ChannelManagerProxy}
     */
    public static synchronized ChannelManagerProxy getInstance(Context context) {
        // The method is synchronized on the class, so concurrent first calls build only one proxy
        // and one NChannelManager.
        if (instance == null) {
            ContinuityConnectionManager connMgr = ContinuityConnectionManager.getInstance(context);
            instance = new ChannelManagerProxy(context, connMgr);
        }

        return instance;
    }

    /**
     * Synchronized on this proxy. Each entry is posted rather than run here, so entries run later
     * on the main thread in list order; an empty list only produces the log line.
     */
    public final synchronized void notifyBinderDied() {
        Log.d(TAG, "binderDied need notify app.size=" + listeners.size());
        for (Runnable listener : listeners) {
            mainHandler.post(listener);
        }
    }

    /**
     * 确认相关事务
     *
     * @param channelId channelId
     * @param result result
     * @return 结果
     */
    public int confirmChannel(int channelId, int result) {
        // A plain confirmation passes a null input code; confirmChannelWithCode is the same call
        // with a code supplied.
        return channelManager.confirmChannel(channelId, result, null);
    }

    /**
     * 带输入码确认相关事务
     *
     * @param channelId channelId
     * @param result result
     * @param inputCode inputCode
     * @return 结果
     */
    public int confirmChannelWithCode(int channelId, int result, String inputCode) {
        return channelManager.confirmChannel(channelId, result, inputCode);
    }

    /**
     * 创建通道
     *
     * @param deviceId deviceId
     * @param serviceName serviceName
     * @param options options
     * @param listener listener
     * @param executor executor
     * @return 结果
     */
    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options,
            ChannelListener listener, Executor executor) {
        // All five arguments are checked up front, so a null fails here before anything is logged
        // or converted.
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        Log.i(TAG, "createChannel by device ID, version:" + ServiceConstants.getVersionName());
        // Wraps the V1 options in the V2 type, so createChannel and createChannelV2 reach the same
        // NChannelManager method.
        ClientChannelOptionsV2 options2 = new ClientChannelOptionsV2(options);

        return channelManager.createChannel(deviceId, serviceName, options2, listener, executor);
    }

    /**
     * 创建通道
     * @param linkAddress linkAddress
     * @param serviceName serviceName
     * @param channelOptions channelOptions
     * @param listener listener
     * @param executor executor
     * @return 通道的id号
     */
    public int createChannelByAddress(@NonNull LinkAddress linkAddress,
        @NonNull ServiceName serviceName, @NonNull ClientChannelOptionsV2 channelOptions,
        @NonNull ChannelListener listener, @NonNull Executor executor) {
        Objects.requireNonNull(linkAddress);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(channelOptions);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);
        Log.i(TAG, "createChannelV2 by address, version:" + ServiceConstants.getVersionName());
        // Targets a link address instead of a device id and uses a separate NChannelManager entry
        // point, createChannel2.
        return channelManager.createChannel2(linkAddress, serviceName, channelOptions, listener,
            executor);
    }

    /**
     * 创建通道
     *
     * @param deviceId deviceId
     * @param serviceName serviceName
     * @param options options
     * @param listener listener
     * @param executor executor
     * @return 结果
     */
    public int createChannelV2(String deviceId, ServiceName serviceName,
            ClientChannelOptionsV2 options, ChannelListener listener, Executor executor) {
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        Log.i(TAG, "createChannelV2 by device ID, version:" + ServiceConstants.getVersionName());

        // The options are already V2 and are passed through without wrapping.
        return channelManager.createChannel(deviceId, serviceName, options, listener, executor);
    }

    /**
     * 停止通道
     *
     * @param channelId channelId
     * @return 结果
     */
    public int destroyChannel(int channelId) {
        // No argument check here; the id goes to NChannelManager as given.
        return channelManager.destroyChannel(channelId);
    }

    /**
     * ApiFeature
     *
     * @return api功能点
     */
    public String getApiFeature() {
        // Reads the static connectionManager, not a manager captured for this particular proxy.
        return connectionManager.getApiFeature();
    }

    /**
     * getChannelInfoExt
     *
     * @param channelId channelId
     * @param extInfoType extInfoType
     * @return getChannelInfoExt
     */
    public Bundle getChannelInfoExt(int channelId, int extInfoType) {
        return connectionManager.getChannelInfoExt(channelId, extInfoType);
    }

    /**
     * 注册相关层级的通道
     *
     * @param serviceName serviceName
     * @param options options
     * @param listener listener
     * @param executor executor
     * @return 结果
     */
    public int registerChannelListener(@NonNull ServiceName serviceName,
            @NonNull ServerChannelOptions options, @NonNull ChannelListener listener,
            @NonNull Executor executor) {
        Objects.requireNonNull(serviceName);
        Objects.requireNonNull(options);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        // Converted before logging, but the log line reads the trust level from the original V1
        // options.
        ServerChannelOptionsV2 optionsV2 = new ServerChannelOptionsV2(options);
        Log.i(TAG, "registerChannelListener, serviceName: " + serviceName.toMergeString()
                + ", trustLevel:" + options.getTrustLevel()
                + ", listener:" + listener.getClass().getSimpleName()
                + ", version:" + ServiceConstants.getVersionName());

        return channelManager.registerChannelListener(serviceName, optionsV2, listener, executor);
    }

    /**
     * 取消通道监听
     *
     * @param serviceName serviceName
     * @return 结果
     */
    public int unregisterChannelListener(@NonNull ServiceName serviceName) {
        Objects.requireNonNull(serviceName);
        Log.i(TAG, "unregisterChannelListener, serviceName: " + serviceName +
                ", version:" + ServiceConstants.getVersionName());

        // Only the service name selects which registration is removed. The options, listener and
        // executor given at registration are not needed.
        return channelManager.unregisterChannelListener(serviceName);
    }
}
