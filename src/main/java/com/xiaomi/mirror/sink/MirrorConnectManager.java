/*
 * Sets up and tears down sink-side connections to a source device through the single shared
 * instance returned by getManager. createConnect looks the device up in ConnectionManagerImpl. A
 * known terminal goes through an AdvConnectionReference; otherwise a LyraChannelCallback is
 * created on the work handler and asks the device's ChannelBinding to keep a channel. Results
 * reach the caller's SinkCallback as onCancelled, onClosed or onDismissed. closeConnectIfNeeded
 * releases the caller's channel on the work handler, then reports the device disconnected once no
 * mirrored screen or sub-screen activity remains.
 */
package com.xiaomi.mirror.sink;

import android.os.Handler;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.CallbackHolder;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.common.ExecutorUtils;
import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager;
import cast.control.DeviceRegistry;

public class MirrorConnectManager {
    private static final String LOG_TAG = "MirrorConnectManager";

    /**
     * Set on each createConnect: true when no terminal was found for the device and a Lyra channel
     * is requested instead.
     */
    private boolean needsNewChannel = false;
    private Terminal deviceInfo;

    // Lyra通道连接状态检测，方便关闭连接
    private List<LyraChannelCallback> channels = new ArrayList<>();
    /**
     * Every add, remove and scan of the channel list is posted to this handler, so the list is
     * only touched from its thread.
     */
    private Handler handler = ExecutorUtils.getWorkHandler();
    /**
     * A LyraChannelCallback calls this when its keep fails, its device has no binding or its
     * channel is released, so the entry leaves the list without a release call.
     */
    private ChannelReleaseListener releaseListener = new ChannelReleaseListener() {
        @Override
        public void onChannelReleased(LyraChannelCallback callback) {
            channels.remove(callback);
        }
    };

    /**
     * Holds the result of the last requestAdvConnection and is null when the group session lookup
     * returned none.
     */
    private AdvConnectionReference advConnection;

    public static MirrorConnectManager getManager() {
        return SingletonHolder.getInstance();
    }

    public void createConnect(String deviceId, SinkViewController.SinkCallback callback) {
        MirrorLogger.debug3(LOG_TAG, "createConnect deviceId:" + deviceId + " callback:" + callback);
        // Cleared first so a terminal from an earlier call is never reused; when
        // ConnectionManagerImpl has no instance, the device counts as unknown and takes the Lyra
        // channel path.
        deviceInfo = null;

        ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
        if (connectionManager != null) {
            deviceInfo = connectionManager.findTerminalById(deviceId);
        }
        needsNewChannel = deviceInfo == null;
        if (needsNewChannel) {
            createLyraChannel(deviceId, callback);
        } else {
            requestAdvConnection(callback);
        }
    }

    private void createLyraChannel(String deviceId, final SinkViewController.SinkCallback callback) {
        // The callback is built and added on the work handler, so keepChannel's synchronous
        // failure path, which removes the entry again, always runs after the add.
        handler.post(() -> {
            MirrorLogger.debug3(LOG_TAG, "createLyraChannel deviceId:" + deviceId);
            LyraChannelCallback channelCallback = new LyraChannelCallback(deviceId, callback, handler, releaseListener);
            channels.add(channelCallback);
            channelCallback.keepChannel();
        });
    }

    /**
     * Relies on deviceInfo set by createConnect. When no session is returned, the caller's
     * callback is never invoked; otherwise success maps to onCancelled and an error code to
     * onClosed.
     */
    private void requestAdvConnection(SinkViewController.SinkCallback callback) {
        MirrorLogger.debug3(LOG_TAG, "create AdvConnectionReference deviceId=" + deviceInfo.getId());
        advConnection = ConnectionManagerImpl.getInstance().getGroupSessionForAdv(deviceInfo);
        if (advConnection == null) {
            MirrorLogger.debug3(LOG_TAG, "requestAdvConnection null");
            return;
        }
        advConnection.attachCallback(new CallbackHolder.CodeListener() {
            @Override
            public void onError(int code) {
                MirrorLogger.debug3(LOG_TAG, "requestAdvConnection onFailure " + code);
                callback.onClosed();
            }

            @Override
            public void onSuccess() {
                MirrorLogger.debug3(LOG_TAG, "requestAdvConnection onSuccess");
                callback.onCancelled();
            }
        });
    }

    /**
     * 释放该回调对应的通道，并在没有投屏画面和副屏界面时断开设备连接
     *
     * @param callback 调用方的回调
     */
    public void closeConnectIfNeeded(String deviceId, SinkViewController.SinkCallback callback) {
        MirrorLogger.debug3(LOG_TAG, "closeConnectIfNeed start. callback:" + callback);
        // The removal runs later on the work handler, while the screen checks below run at once on
        // the calling thread. A null callback skips removal but still allows the disconnect.
        handler.post(() -> {
            if (callback != null) {
                findAndRemoveChannel(callback);
            }
        });

        if (!MirrorController.getInstance().hasNoScreenIds()) {
            MirrorLogger.debug3(LOG_TAG, "closeConnectIfNeed return, because of screen is not empty");
            return;
        }
        if (SinkViewController.getInstance().hasSubScreenActivities()) {
            MirrorLogger.debug3(LOG_TAG, "closeConnectIfNeed return, because of sub screen activity is exist");
            return;
        }
        MirrorController.getInstance().onDeviceDisconnected(deviceId);
    }

    /**
     * Stops at the first entry whose callback is the same object as the target. Entries whose weak
     * callback is already cleared are released and dropped along the way, so one call can remove
     * several entries.
     */
    private void findAndRemoveChannel(SinkViewController.SinkCallback callback) {
        MirrorLogger.debug3(LOG_TAG, "findAndRemoveChannelCallback start. target:" + callback);
        Iterator<LyraChannelCallback> it = channels.iterator();
        while (it.hasNext()) {
            LyraChannelCallback value = it.next();
            SinkViewController.SinkCallback get = value.getCallback();
            if (get != null) {
                if (get == callback) {
                    MirrorLogger.debug3(LOG_TAG, "find target");
                    // The entry is removed even when releaseChannel finds no binding and returns
                    // early.
                    value.releaseChannel();
                    it.remove();
                    return;
                }
            } else {
                MirrorLogger.debug3(LOG_TAG, "find invalid callback");
                value.releaseChannel();
                it.remove();
            }
        }
        MirrorLogger.debug3(LOG_TAG, "findAndRemoveChannelCallback fail, not found target");
    }

    private static class SingletonHolder {
        private static MirrorConnectManager getInstance() {
            return instance;
        }

        private static final MirrorConnectManager instance = new MirrorConnectManager();
    }

    private MirrorConnectManager() {
    }

    private interface ChannelReleaseListener {
        void onChannelReleased(LyraChannelCallback callback);
    }

    /**
     * Holds the caller's SinkCallback weakly, so a list entry does not keep the caller alive. A
     * cleared reference turns each caller notification into a no-op, while the release listener
     * still runs.
     */
    private static class LyraChannelCallback implements DeviceChannelManager.ChannelCallback {
        private WeakReference<SinkViewController.SinkCallback> callbackRef;
        private String deviceId;
        private Handler handler;
        private ChannelReleaseListener releaseListener;

        public LyraChannelCallback(String deviceId, SinkViewController.SinkCallback callback, Handler handler, ChannelReleaseListener listener) {
            callbackRef = new WeakReference<>(callback);
            this.deviceId = deviceId;
            this.handler = handler;
            this.releaseListener = listener;
        }

        @Override
        public void onKeepSucceeded(Channel channel) {
            handler.post(() -> {
                MirrorLogger.debug3(LOG_TAG, "onChannelCreateSuccess");
                SinkViewController.SinkCallback data = callbackRef.get();
                if (data != null) {
                    data.onCancelled();
                }
            });
        }

        @Override
        public void onKeepFailed(int errCode, boolean isLyraErrorCode) {
            handler.post(() -> {
                MirrorLogger.debug3(LOG_TAG, "onChannelCreateFailed " + "errCode = " + errCode + " isLyraErrorCode:" + isLyraErrorCode);
                SinkViewController.SinkCallback data = callbackRef.get();
                if (data != null) {
                    data.onClosed();
                }
                releaseListener.onChannelReleased(LyraChannelCallback.this);
            });
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
            handler.post(() -> {
                MirrorLogger.debug3(LOG_TAG, "onChannelRelease reason = " + reason);
                SinkViewController.SinkCallback data = callbackRef.get();
                if (data != null) {
                    data.onDismissed(reason);
                }
                releaseListener.onChannelReleased(LyraChannelCallback.this);
            });
        }

        public SinkViewController.SinkCallback getCallback() {
            return callbackRef.get();
        }

        /**
         * Runs on the work handler from createLyraChannel. With no binding for the device, it
         * reports onClosed and removes itself at once, with no later callback.
         */
        public void keepChannel() {
            MirrorLogger.debug3(LOG_TAG, "keepChannel");
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding == null) {
                MirrorLogger.debug3(LOG_TAG, "keepChannel find device " + deviceId + " failed.");
                SinkViewController.SinkCallback data = callbackRef.get();
                if (data != null) {
                    data.onClosed();
                }
                releaseListener.onChannelReleased(this);
                return;
            }
            binding.keepChannel(LyraChannelCallback.this);
        }

        public void releaseChannel() {
            MirrorLogger.debug3(LOG_TAG, "releaseChannel");
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding == null) {
                MirrorLogger.debug3(LOG_TAG, "releaseChannel find device " + deviceId + " failed.");
                return;
            }
            binding.releaseChannel(this);
            // Clearing the reference makes any success or release notification that runs after
            // this skip the caller; with no binding, the reference is left as it was.
            callbackRef = new WeakReference<>(null);
        }
    }
}
