/*
 * Runs the share feature over the continuity channel layer from one shared instance. Outgoing
 * messages are encoded with the Lyra codec and sent as packets to a device's ChannelBinding.
 * Incoming share messages are answered, register the device or reset the share. Registered remote
 * callbacks are told which device the share is bound to, or null when it ends. Starting a share
 * opens Wi-Fi and then keeps a channel, and notifyMLinkCallbacks keeps or releases the device
 * channel to match. Exiting clears local state at once and disconnects devices shortly after.
 */
package app.sharing;

import app.share.SharePcController;
import app.share.ShareAnimView;
import app.share.ShareMirrorManager;
import app.share.ShareStatistics;
import app.share.ShareTarget;

import android.content.Context;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import app.statusbar.DeviceType;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelFeatureInfo;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.continuity.netbus.DeviceInfo;
import com.xiaomi.continuity.netbus.DeviceManager;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorShareCallback;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.RegisterDeviceRespMessage;
import com.xiaomi.mirror.message.ShareExitMessage;
import com.xiaomi.mirror.message.SharePCParseMessage;
import com.xiaomi.mirror.message.SharePCResponseMessage;
import com.xiaomi.mirror.message.ShareSwitchMessage;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.lyra2.ChannelBinding;
import app.lyra2.DeviceChannelManager.ChannelCallback;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.P2pUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.common.Logger2;
import app.common.WifiOpenController;

import app.lyra3.LyraManager;

import business.BaseBusiness;
import connect.service.PendingResult;

public class ShareLyraMessageProcessor extends ShareMessageProcessor {
    private static final String TAG = "ShareLyraMessageProcessor";
    /**
     * Eagerly created instance returned by getInstance; ShareStartCallback also calls back into
     * it, so the fields below are shared by every caller that goes through it.
     */
    public static final ShareLyraMessageProcessor INSTANCE = new ShareLyraMessageProcessor();
    /**
     * Remote callbacks keyed by caller tag; registering again with the same tag replaces the
     * earlier proxy.
     */
    public final HashMap<String, MirrorShareCallback> mLinkCallbacks = new HashMap<>();
    /**
     * Handle passed to keepChannel for keptDeviceId; the same object is handed back to
     * releaseChannel, so the two are set and cleared together under lock.
     */
    public ChannelCallback channelCallback;
    public String keptDeviceId;
    /**
     * Guards keptDeviceId and channelCallback in keepDeviceChannel and releaseDeviceChannel.
     */
    public final Object lock = new Object();
    /**
     * elapsedRealtime taken in switchToShareMode; 0 means no start is pending, which makes
     * reportShareStart report at most once per start.
     */
    public long shareStartTime;

    /**
     * Set after startShare's Wi-Fi step; a later null notification while it is set shows the WLAN
     * toast, and any notification to a live callback clears it.
     */
    public boolean waitingForDevice;

    /**
     * Created on a share request and nulled by dismissShareDialog, so the next request builds a
     * fresh view.
     */
    public ShareAnimView shareDialog;

    public static ShareLyraMessageProcessor getInstance() {
        return INSTANCE;
    }

    @Override
    public void sendBytes(String deviceId, int classType, byte[] buff) {
        sendPacket(deviceId, classType, buff, null);
    }

    @Override
    public void sendPacket(String deviceId, int classType, byte[] buff,
            PacketTransferProgressCallback callback) {
        // When the capability manager or the device binding is missing, nothing is sent and the
        // caller gets no signal.
        BaseBusiness client = Mirror.getApp().getCapabilityManager();
        if (client != null) {
            ChannelBinding device = client.getDevice(deviceId);
            if (device != null) {
                // getTarget returns null here, so this path has no send-failure callback, unlike
                // the switch message in switchToShareMode.
                OutgoingPacket packet = new OutgoingPacket() {
                    @Override
                    public MessageSendCallback getTarget() {
                        return null;
                    }

                    @Override
                    public Packet getPacket() {
                        return Packet.fromBytes(buff);
                    }

                    @Override
                    public PacketTransferProgressCallback getProgressCallback() {
                        // A caller-supplied callback takes precedence; otherwise transfer progress
                        // is only logged.
                        if (callback != null) {
                            return callback;
                        }
                        return new PacketTransferProgressCallback() {
                            @Override
                            public void onPacketTransferProgressUpdate(Packet packet,
                                    PacketTransferProgress progress) {
                                // 此次传输的状态
                                int state = progress.getTransferState();
                                // 此次传输的进度
                                long transferred = progress.getTransferredLength();
                                // 此次传输的数据长度
                                long total = progress.getTotalLength();
                                MirrorLogger.debug3(TAG, String.format(
                                        "onPacketTransferProgressUpdate state: %d, " +
                                                "progress: %d/%d", state, transferred, total));
                            }
                        };
                    }

                    @Override
                    public int getClassType() {
                        return classType;
                    }
                };
                device.sendPacket(packet);
            }
        }

    }

    @Override
    public void sendMessage(String deviceId, Message msg) {
        // Starts at -1 so the error log still has a value if getClassType itself throws.
        int classType = -1;
        try {
            byte[] buff = null;
            classType = msg.getClassType();
            MirrorLogger.debug3(TAG, String.format(Locale.getDefault(),
                    "sending...deviceId:%s, classType:%d, msg:%s", deviceId,
                    classType, msg));
            try {
                // An encode failure is logged and leaves buff null, so nothing is sent; any other
                // exception is caught below and never reaches the caller.
                buff = LyraManager.getInstance().getMessageCodec().encodeMsg(msg);
            } catch (MessageConvert.EncodeException e) {
                MirrorLogger.warn2(TAG, "encode failed", e);
            }
            if (buff != null) {
                sendBytes(deviceId, classType, buff);
            }
        } catch (Exception e) {
            MirrorLogger.error3(TAG, "sendMessage error, classType:" + classType + ", " + e);
        }
    }

    /**
     * 和MiLink通信的回调
     */
    public void setShareCallback(String tag, IBinder binder) {
        MirrorLogger.debug3(TAG, "setMLinkCallback, tag:" + tag + ", callback:" + binder);
        // The binder is wrapped as a proxy; its liveness is checked only when callbacks are
        // notified.
        mLinkCallbacks.put(tag, MirrorShareCallback.Stub.asInterface(binder));
    }

    public final void startShare(String deviceId) {
        // The lambda keeps a channel with a ShareStartCallback, whose failure path reports the
        // failed start and exits the share.
        int result = WifiOpenController.getInstance().openWifiWithLock(-1, () -> {
            BaseBusiness client = Mirror.getApp().getCapabilityManager();
            if (client != null) {
                ChannelBinding device = client.getDevice(deviceId);
                if (device != null) {
                    MirrorLogger.debug3(TAG, "keepChannel by ShareLyra. deviceId:" + deviceId);
                    ShareStartCallback channelCallback = new ShareStartCallback(this);
                    device.keepChannel(channelCallback);
                } else {
                    Logger2.debug(TAG, "startShare but device is null");
                }
            }
            // Set even when the manager or device binding is missing, so a following null
            // notification still shows the toast.
            waitingForDevice = true;
            return 0;
        });
        // A -1 result notifies callbacks with null, which also restores speed settings and
        // releases any kept channel.
        if (result == -1) {
            notifyMLinkCallbacks(null);
        }
    }

    @Override
    public void switchToShareMode(String deviceId) {
        // Recorded first so that both the send-failure path here and the startShare failure path
        // can compute the connect time.
        shareStartTime = SystemClock.elapsedRealtime();
        // 如果当前在SinkActivity，先关闭
        SinkPCController.getInstance().finishActivity();
        BaseBusiness client = Mirror.getApp().getCapabilityManager();
        if (client != null) {
            Channel channel = client.getChannel();
            // Only a channel already bound to this device gets the switch message directly;
            // TextUtils.equals also treats two nulls as equal.
            if (channel != null && TextUtils.equals(deviceId, channel.getDeviceId())) {
                ShareSwitchMessage switchMessage = MessageFactory.obtain(
                        ShareSwitchMessage.class);
                try {
                    byte[] buffer = LyraManager.getInstance().getMessageCodec().encodeMsg(switchMessage);
                    if (buffer != null) {
                        ChannelBinding device = client.getDevice(deviceId);
                        OutgoingPacket outgoingPacket = new OutgoingPacket() {
                            @Override
                            public MessageSendCallback getTarget() {
                                return new MessageSendCallback() {
                                    @Override
                                    public void onSendFailed(int errorCode) {
                                        MirrorLogger.error3(TAG,
                                                "sendMessage switch to shareMode onSendFailed. errorCode:"
                                                        + errorCode);
                                        // Reports the failed start with the send error code and
                                        // clears shareStartTime, so no second report for this
                                        // start is made.
                                        reportShareStart(false, false, errorCode);
                                    }
                                };
                            }

                            @Override
                            public Packet getPacket() {
                                return Packet.fromBytes(buffer);
                            }

                            @Override
                            public PacketTransferProgressCallback getProgressCallback() {
                                return new PacketTransferProgressCallback() {
                                    @Override
                                    public void onPacketTransferProgressUpdate(Packet packet,
                                            PacketTransferProgress progress) {
                                        MirrorLogger.debug3(TAG, "onPacketTransferProgressUpdate");
                                        // States 2 and 3 are only logged here; the failure
                                        // statistic comes from onSendFailed.
                                        if (progress.getTransferState() == 3
                                                || progress.getTransferState() == 2) {
                                            MirrorLogger.error3(TAG, "sendMessage " +
                                                    "switch to shareMode sendMessage fail.");
                                        }
                                    }
                                };
                            }

                            @Override
                            public int getClassType() {
                                return switchMessage.getClassType();
                            }
                        };
                        device.sendPacket(outgoingPacket);
                    }
                } catch (MessageConvert.EncodeException e) {
                    // 编码失败时不发送切换消息
                }
            } else {
                // No current channel, or a channel to another device: a new share is started
                // through the Wi-Fi and keep-channel path.
                startShare(deviceId);
            }
        }
    }

    /**
     * Returns null for an empty id, a missing capability manager or an unknown device.
     */
    public final ChannelBinding getDeviceChannel(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            BaseBusiness client = Mirror.getApp().getCapabilityManager();
            if (client != null) {
                return client.getDevice(deviceId);
            }
        }
        return null;
    }


    @Override
    public void exitShare(boolean fromPc, boolean removeTask) {
        // Never destroys the capability service; only exitShareInternal callers can ask for that.
        exitShareInternal(fromPc, removeTask, false);
    }

    /**
     * With removeTask false only the local reset runs: no exit message, no disconnect.
     */
    public void exitShareInternal(boolean fromPc, boolean removeTask, boolean destroyService) {
        if (removeTask) {
            final LyraManager lyra = LyraManager.getInstance();
            if (fromPc) {
                ShareExitMessage exitMessage = MessageFactory.obtain(ShareExitMessage.class);
                // Has to come before resetShare, because getShareDeviceId returns null once share
                // mode is turned off.
                sendMessage(getShareDeviceId(), exitMessage);
            }
            // Runs 50 ms later, after resetShare has already returned, so the devices are
            // disconnected after local state is cleared.
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                if (lyra != null) {
                    BaseBusiness capabilityManager = Mirror.getApp().getCapabilityManager();
                    if (capabilityManager != null) {
                        capabilityManager.disconnectDevices();
                    }
                    // Stop and destroy run only on request, after the devices have been
                    // disconnected.
                    if (destroyService && capabilityManager != null) {
                        capabilityManager.stop();
                        capabilityManager.destroy();
                    }
                }
                if (fromPc) {
                    SinkPCController.getInstance().finishActivity();
                }
            }, 50);
        }
        resetShare();
    }

    public void resetShare() {
        // Steps run in order: close the socket, reset the controller, notify callbacks with null
        // (which releases the kept channel and restores speed), then leave share mode.
        closeSocketConnection();
        SharePcController.getInstance().resetShare();
        notifyMLinkCallbacks(null);
        SharePcController.getInstance().setShareMode(false);
    }

    /**
     * 通知和MiLink的callback，可能是来自分享设备的多个callback
     */
    public final void notifyMLinkCallbacks(String deviceId) {
        // Each entry is tried separately and exceptions are caught per entry, so one failing or
        // dead callback does not stop the others. Example: two live callbacks, deviceId null,
        // waitingForDevice true: the toast shows once because the flag is cleared after the first,
        // and both get onShare(null).
        for (Map.Entry<String, MirrorShareCallback> entry : mLinkCallbacks.entrySet()) {
            try {
                if (entry != null && entry.getValue() != null
                        && entry.getValue().asBinder().isBinderAlive()) {
                    if ((deviceId == null) && waitingForDevice) {
                        ToastUtils.showLongToastResId(R.string.share_not_support_wlan);
                    }
                    waitingForDevice = false;
                    entry.getValue().onShare(deviceId);
                    MirrorLogger.debug3(TAG,
                            "drariro callback deviceId:" + deviceId + ", tag:" + entry.getKey());
                } else {
                    // Dead or missing binders are kept in the map and only logged, so they are
                    // skipped again on later notifications.
                    MirrorLogger.warn3(TAG, "drariro callback:" + (entry == null ? null : entry.getValue()));
                }
            } catch (Exception e) {
                MirrorLogger.error3(TAG, "drariro callback error:" + e);
            }
        }
        // The channel state follows the notification: null restores speed and releases the kept
        // channel, a device id raises speed and keeps that device's channel.
        if (deviceId == null) {
            restoreSettingSpeed();
            releaseDeviceChannel();
        } else {
            initSettingSpeed();
            keepDeviceChannel(deviceId);
        }
    }

    public final void keepDeviceChannel(String deviceId) {
        synchronized (lock) {
            // An empty id returns early and leaves any channel already kept in place.
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            // The previous kept channel is released first, so at most one device channel is held
            // by this path at a time.
            releaseKeptChannel();
            keptDeviceId = deviceId;
            // A no-op callback whose only role is to be the handle for the matching release.
            channelCallback = new ChannelCallback() {
                @Override
                public void onKeepSucceeded(Channel channel) {
                }

                @Override
                public void onKeepFailed(int errorCode, boolean pending) {
                }

                @Override
                public void onChannelRelease(Channel channel, int errorCode) {
                }
            };
            MirrorLogger.debug3(TAG, "keepChannel by " + TAG + ". deviceId:" + keptDeviceId);
            keepChannel(keptDeviceId, channelCallback);
        }
    }

    public final void keepChannel(String deviceId, ChannelCallback channelCallback) {
        // Nothing happens when the device has no binding.
        ChannelBinding device = getDeviceChannel(deviceId);
        if (device != null) {
            device.keepChannel(channelCallback);
        }
    }

    public final void releaseDeviceChannel() {
        synchronized (lock) {
            releaseKeptChannel();
        }
    }

    /**
     * Callers must hold lock; this does nothing when no channel is kept.
     */
    public final void releaseKeptChannel() {
        if (!TextUtils.isEmpty(keptDeviceId)) {
            MirrorLogger.debug3(TAG,
                    "releaseChannel by " + TAG + ". deviceId:" + keptDeviceId);
            releaseChannel(keptDeviceId, channelCallback);
            keptDeviceId = null;
            channelCallback = null;
        }
    }

    public final void dismissShareDialog() {
        // Reached from the 5 second delayed post and on the registration response; whichever runs
        // second finds the dialog already null and only logs.
        if (shareDialog != null) {
            shareDialog.playSlideInThenDismiss();
        } else {
            MirrorLogger.debug3(TAG, "need share request message first!");
        }
        shareDialog = null;
    }

    public final void releaseChannel(String deviceId, ChannelCallback channelCallback) {
        ChannelBinding device = getDeviceChannel(deviceId);
        if (device != null) {
            device.releaseChannel(channelCallback);
        }
    }

    public String getShareDeviceId() {
        // Returns a device id only while share mode is on and the capability channel is active;
        // otherwise null.
        if (!SharePcController.getInstance().isShareMode()) {
            return null;
        }
        BaseBusiness client = Mirror.getApp().getCapabilityManager();
        if (client == null) {
            return null;
        }
        Channel channel = client.getChannel();
        String deviceIdResp = null;
        if (channel != null && channel.isActive()) {
            deviceIdResp = channel.getDeviceId();
        }
        return deviceIdResp;
    }

    public void reportShareStart(boolean result, boolean p2pTimeout, int errorCode) {
        // One-shot per start. Example: started at 10000 ms and reported at 12500 ms gives a cost
        // of 2500 ms, after which shareStartTime is 0 and a second call returns early.
        final long shareStartTime = this.shareStartTime;
        if (shareStartTime == 0) {
            return;
        }
        this.shareStartTime = 0;
        final long costTime = SystemClock.elapsedRealtime() - shareStartTime;
        ShareStatistics.reportConnectResult(result, costTime, p2pTimeout, errorCode);
    }

    @Override
    public void handleShareMessage(Channel channel, SharePCParseMessage message) {
        // Messages are ignored below the required SDK level or on unsupported devices, before any
        // peer state is touched.
        if (!SystemUtils.sdkAtLeast32) {
            return;
        }

        if (!DeviceUtils2.isSupported) {
            return;
        }
        // The peer's protocol and channel are set before the base handler runs, so it sees this
        // channel as the peer.
        this.peer.protocol = Protocol.LYRA;
        this.peer.channel = channel;

        super.handlePcMessage(message);

        SharePc.PadShare padShare = message.getShare();
        // Exactly one branch runs per message, chosen by which share field is set.
        if (padShare.hasShareRequest()) {
            // Any open sink activity is closed before the request is answered.
            SinkPCController.getInstance().finishActivity();
            SharePCResponseMessage responseMessage = MessageFactory.obtain(
                    SharePCResponseMessage.class);
            LyraManager lyraManager = LyraManager.getInstance();
            // The rejection is answered and the method returns before mMousePosition is updated.
            if (!P2pUtils.isP2pAvailable()) {
                responseMessage.createShareResponse(false,
                        SharePc.ShareResponse.Result.P2P_NOT_AVAILABLE);
                lyraManager.sendMessage(channel, responseMessage);
                MirrorLogger.warn3(TAG, "share rejected, P2P is not available!");
                return;
            }
            // Stores the enum number of the pad position from the request; it also decides where a
            // newly created dialog animates from.
            mMousePosition = padShare.getShareRequest().getPadPosition().getNumber();
            MirrorLogger.debug3(TAG, "share position:" + mMousePosition);
            responseMessage.createShareResponse(true, SharePc.ShareResponse.Result.SUCCESS);
            lyraManager.sendMessage(channel, responseMessage);

            // 检查是否为wlan
            ChannelFeatureInfo info = channel.getChannelStatus("wireless");
            // Without wireless status information no dialog is shown.
            if (info != null) {
                int mediumType = info.getMediumType();
                MirrorLogger.debug3(TAG, "mediumType:" + mediumType);
                // Any medium type other than 32 shows the slide animation.
                if (mediumType != 32) {
                    // An existing dialog is reused, so a repeated request replays the same view
                    // with the position it was created with.
                    if (shareDialog == null) {
                        Context appContext = Mirror.getApp().getApplicationContext();
                        Context context = new ContextThemeWrapper(appContext,
                                R.style.MaterialAlertDialogTheme);
                        shareDialog = new ShareAnimView(context, mMousePosition);
                    }
                    shareDialog.playSlideOut();
                    // Dismissal is scheduled 5000 ms later; a registration response arriving first
                    // dismisses it earlier.
                    Mirror.getApp().getMainHandler()
                            .postDelayed(this::dismissShareDialog, 5000);
                }
            }
        } else if (padShare.hasShareResponse()) {
            SharePc.ShareResponse shareResponse = padShare.getShareResponse();
            SharePc.ShareResponse.Result result = shareResponse.getResult();
            final int r = result.getNumber();
        } else if (padShare.hasResgisterDeviceResponse()) {
            // The reply uses a fixed result code 0 and wallpaper flag true whatever the request
            // contained.
            SharePc.RegisterDeviceResponse resgisterDeviceResponse =
                    padShare.getResgisterDeviceResponse();
            RegisterDeviceRespMessage registerDeviceRespMessage = MessageFactory.obtain(
                    RegisterDeviceRespMessage.class);
            final int resultCode = 0;
            final boolean isSetWallpaper = true;
            registerDeviceRespMessage.createRegisterDeviceResp(resultCode, isSetWallpaper);
            LyraManager lyraManager = LyraManager.getInstance();
            lyraManager.sendMessage(channel, registerDeviceRespMessage);
            // The device query is asynchronous; the callbacks notified and the dialog dismissal
            // below run before its result arrives.
            DeviceManager.getInstance(Mirror.getApp().getApplicationContext())
                    .queryDeviceInfo(channel.getDeviceId())
                    .setSuccessListener(new PendingResult.SuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            onDeviceInfo((DeviceInfo) o);
                        }

                        public void onDeviceInfo(DeviceInfo info) {
                            // Posted to the main handler so the pending drop is handled on the
                            // main thread.
                            Mirror.getApp().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // File-style fields carry device data here: fileName holds the
                                    // device id, fileUrl the device name and filePath a fixed
                                    // marker.
                                    ShareTarget target = new ShareTarget();
                                    target.fileName = channel.getDeviceId();
                                    target.fileSize = 4;
                                    target.mimeType = DeviceType.nameOf(4);
                                    target.filePath = "share_lyra_status_bar";
                                    target.fileUrl = info.getDeviceName();
                                    SharePcController.getInstance().handlePendingDrop(target, 1);
                                }
                            });
                        }
                    });
            // Binding callbacks to this device also keeps its channel and raises speed settings
            // through notifyMLinkCallbacks.
            notifyMLinkCallbacks(channel.getDeviceId());
            dismissShareDialog();
        } else if (padShare.hasShareExit()) {
            // An exit from the peer only resets local state; no exit message is sent back and
            // devices are not disconnected.
            resetShare();
        } else if (padShare.hasInterruptControl()) {
            setShareListenerByFlag(2);
        } else if (padShare.hasMouseCursorControl()) {
            SharePc.MouseCursorControl control = padShare.getMouseCursorControl();
            final boolean show = control.getShow();
            // Only hiding the cursor is handled; a request to show it is logged as an error.
            if (!show) {
                ShareMirrorManager.getInstance().hideCursor();
                return;
            }
            MirrorLogger.error3(TAG, "not support show cursor!");
        }
    }

}
