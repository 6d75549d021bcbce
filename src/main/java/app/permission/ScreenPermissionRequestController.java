/*
 * Runs at most one screen permission request at a time, for a single device, on the work handler.
 * requestPermission answers at once when the provider already reports a grant; otherwise it
 * records the device and callback, keeps the device channel open and launches
 * CheckPermissionActivity. onPermissionResult later reports the outcome for that device, releases
 * the channel unless the device supports screen permission prompts, and clears the pending
 * request. Both methods change state only inside runOnHandler.
 */
package app.permission;

import cast.control.DeviceRegistry;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.activity.PermissionDataInfo;

import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager;

import app.common.ExecutorUtils;

import app.message3.DeviceStatus2;
import app.message3.RemoteDeviceStatusManager;

public class ScreenPermissionRequestController {
    /**
     * callback and requestDeviceId describe the pending request and are cleared together once its
     * result arrives.
     */
    public RequestCallback callback;
    public String requestDeviceId;
    public Handler handler;
    /**
     * Shared by keepChannel and releaseDeviceChannel; it is created lazily and set to null on
     * release, so the next keep creates a new one.
     */
    public DeviceChannelManager.ChannelCallback channelListener;

    private ScreenPermissionRequestController() {
        handler = ExecutorUtils.getWorkHandler();
    }

    /**
     * The instance is created when SingletonHolder is first initialized, which the JVM does only
     * once.
     */
    public abstract static class SingletonHolder {
        public static final ScreenPermissionRequestController instance = new ScreenPermissionRequestController();

        public static ScreenPermissionRequestController getInstance() {
            return instance;
        }
    }

    public static ScreenPermissionRequestController getInstance() {
        return ScreenPermissionRequestController.SingletonHolder.getInstance();
    }

    public void requestPermission(final String deviceId, final String appName, final RequestCallback callback) {
        if (deviceId == null || callback == null) {
            MirrorLogger.error3("ScreenPermissionRequestController", "request invalid. deviceId:" + deviceId + " callback:" + callback);
            return;
        }
        MirrorLogger.debug3("ScreenPermissionRequestController", "request permission");
        runOnHandler(() -> {
            int result = PermissionUtils.getPermissionState(deviceId);
            // A granted state skips all bookkeeping, so a request pending for another device is
            // left untouched.
            if (PermissionUtils.isPermissionGranted(result)) {
                MirrorLogger.debug3("ScreenPermissionRequestController", "has permission:" + result);
                callback.onSuccess(result);
                return;
            }
            if (!TextUtils.isEmpty(requestDeviceId)) {
                // Same device already pending: the old callback is cancelled and replaced, and the
                // activity is not started again.
                if (TextUtils.equals(deviceId, requestDeviceId)) {
                    MirrorLogger.debug3("ScreenPermissionRequestController", "new request");
                    this.callback.onCancel();
                    this.callback = callback;
                    return;
                }
                // Different device pending: its request fails with code 1 and its channel is
                // released before the new device takes over.
                MirrorLogger.debug3("ScreenPermissionRequestController", "another deviceId");
                this.callback.onFailed(1);
                releaseDeviceChannel(requestDeviceId);
            }
            requestDeviceId = deviceId;
            this.callback = callback;
            PermissionDataInfo data = new PermissionDataInfo.Builder()
                    .setDeviceId(requestDeviceId)
                    .setAppName(appName)
                    .setCurrentPermissionState(result)
                    .build();
            // The flag is set before launch so PermissionRequestState.closeActivity can later
            // close this activity.
            PermissionRequestState.markRequesting();
            MirrorLogger.debug3("ScreenPermissionRequestController", "start permission activity");
            keepChannel(deviceId);
            Mirror.getApp().startActivity(PermissionUtils.createPermissionIntent(data));
        });
    }

    public final void keepChannel(String deviceId) {
        // Nothing is kept when the registry has no binding for the device; the listener only logs
        // channel events.
        ChannelBinding device = DeviceRegistry.getChannelBinding(deviceId);
        if (device != null) {
            if (channelListener == null) {
                channelListener = new DeviceChannelManager.ChannelCallback() {
                    @Override
                    public void onKeepFailed(int errCode, boolean isTimeout) {
                        MirrorLogger.debug3("ScreenPermissionRequestController", "keep channel, onChannelFailed");
                    }

                    @Override
                    public void onKeepSucceeded(Channel channel) {
                        MirrorLogger.debug3("ScreenPermissionRequestController", "keep channel, onChannelCreated");
                    }

                    @Override
                    public void onChannelRelease(Channel channel, int reason) {
                        MirrorLogger.debug3("ScreenPermissionRequestController", "keep channel, onChannelRelease");
                    }
                };
            }
            MirrorLogger.debug3("ScreenPermissionRequestController", "keepChannel by ScreenPermissionRequestController. deviceId:" + deviceId);
            device.keepChannel(channelListener);
        }
    }

    public void onPermissionResult(String deviceId, int result) {
        runOnHandler(() -> {
            // Results for any other device, or when no request is pending, are ignored.
            if (TextUtils.equals(deviceId, requestDeviceId)) {
                if (PermissionUtils.isPermissionGranted(result)) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(result);
                }
                DeviceStatus2 status = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
                // A missing status also releases the channel; only devices reporting prompt
                // support keep it.
                if (status == null || !status.supportScreenPermissionPrompt) {
                    releaseDeviceChannel(deviceId);
                }
                requestDeviceId = null;
                callback = null;
            }
        });
    }

    public final void runOnHandler(Runnable runnable) {
        // Runs inline on the handler's own looper and otherwise posts, so work from other threads
        // runs later, in posting order.
        if (handler.getLooper() != Looper.myLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public final void releaseDeviceChannel(String deviceId) {
        MirrorLogger.debug3("ScreenPermissionRequestController", "releaseDeviceChannel by ScreenPermissionRequestController. deviceId:" + deviceId);
        // The release is skipped when no listener exists, and the listener is dropped even when
        // the device has no binding.
        if (channelListener != null) {
            ChannelBinding device = DeviceRegistry.getChannelBinding(deviceId);
            if (device != null) {
                MirrorLogger.debug3("ScreenPermissionRequestController", "call device.releaseChannel. deviceId:" + deviceId);
                device.releaseChannel(channelListener);
            }
            channelListener = null;
        }
    }

    /**
     * onCancel fires when a newer request for the same device replaces the pending one, and
     * onFailed gets either the provider state or 1 when another device takes over.
     */
    public interface RequestCallback {
        void onCancel();

        void onSuccess(int result);

        void onFailed(int result);
    }
}
