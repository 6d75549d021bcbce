package com.xiaomi.continuity.channel;

import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.PayloadInfo;

import continuity.ConnectionListener;
import continuity.DeviceFeatures;

import java.util.Objects;
import java.util.Set;

/**
 * 走channel_inner相关通道，进行状态的传递
 *
 * <p/>
 */
public class ChannelInnerListenerForwarder extends IpcChannelInnerListener.ChannelInnerListenerStub
        implements ConnectionListener {
    /**
     * Not read anywhere in this class; the id of each event comes from the event's own arguments.
     */
    public final int channelId;
    public final ChannelInnerListener listener;
    /**
     * Device feature set, filled once in the constructor and turned into JSON by getFeatures on
     * every request.
     */
    public final Set features;

    /**
     * 构造函数
     *
     * @param channelId 通道id信息
     * @param listener listener对象
     */
    public ChannelInnerListenerForwarder(int channelId, ChannelInnerListener listener) {
        Objects.requireNonNull(listener, "invalid null lListener");

        this.channelId = channelId;
        this.listener = listener;
        // Fetched once per forwarder; getFeatures serializes this stored set and never calls
        // DeviceFeatures.getFeatures again.
        this.features = DeviceFeatures.getFeatures();
    }

    /**
     * registerServiceListener
     *
     * @param contManager contManager
     */
    public void registerServiceListener(ContinuityConnectionManager contManager) {
        // Pair every call with unregisterServiceListener on the same manager; both register and
        // remove this forwarder object itself.
        contManager.addServiceListener(this);
    }

    /**
     * unregisterServiceListener
     *
     * @param contManager contManager
     */
    public void unregisterServiceListener(ContinuityConnectionManager contManager) {
        contManager.removeServiceListener(this);
    }

    /**
     * onReceivedPayload
     *
     * @param channelId channelId
     * @param payload payload
     * @param pause pause
     */
    @Override
    public void onReceivedPayload(int channelId, byte[] payload, int pause) {
        // The older payload callback carries no PayloadInfo, so a default-constructed one is
        // passed; on this path the listener never receives a null info.
        PayloadInfo info = new PayloadInfo();
        listener.onReceived(channelId, payload, info, pause);
    }

    /**
     * Notifies an V2 version channel has been created
     *
     * @param deviceId The unique ID of a remote device
     * @param serviceName The service name this channel is associated with
     * @param channelInfo The result of the channel created
     */
    @Override
    public void onChannelCreatedV2(String deviceId, ServiceName serviceName, ChannelInfoV2
            channelInfo) {
        // The listener gets the very ChannelInfoV2 object that is wiped on the next line, and only
        // after this call has returned.
        listener.onChannelCreated(deviceId, serviceName, channelInfo);
        // Must stay after the listener call; a listener that keeps this object and reads its
        // transport key later reads it after WipeTransKey has run.
        channelInfo.WipeTransKey();
    }

    /**
     * getFeatures
     *
     * @return 特征串
     */
    @Override
    public String getFeatures() {
        // Answers transaction code 8 from the remote side; the JSON is rebuilt from the stored set
        // on each call.
        return DeviceFeatures.toJson(this.features);
    }

    /**
     * onPayloadReceived
     *
     * @param channelId channelId
     * @param payload payload
     * @param info info
     * @param pause pause
     */
    @Override
    public void onPayloadReceived(int channelId, byte[] payload, PayloadInfo info, int pause) {
        listener.onReceived(channelId, payload, info, pause);
    }

    /**
     * onBinderDied
     */
    @Override
    public void onBinderDied() {
        // Death of the remote service reaches the listener only as the fixed code 502, with no
        // channel id attached.
        listener.onException(502);
    }

    /**
     * Notifies a channel has been created
     *
     * @param deviceId The unique ID of a remote device
     * @param serviceName The service name this channel is associated with
     * @param channelInfo The result of the channel created
     */
    @Override
    public void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfo
            channelInfo) {
        // The legacy ChannelInfo is wrapped into a ChannelInfoV2, so the listener handles a single
        // type for both creation codes.
        listener.onChannelCreated(deviceId, serviceName, new ChannelInfoV2(channelInfo));
        // Runs after the listener has returned, on the legacy object the wrapper was built from.
        channelInfo.WipeTransKey();
    }

    /**
     * Notifies a channel created by remote device requires confirm
     *
     * @param deviceId The unique ID of a remote device
     * @param serviceName The service name this channel is associated with
     * @param channelId Channel id
     * @param confirmData confirm data
     */
    @Override
    public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId,
            ConfirmInfo confirmData) {
        // Legacy confirm data is wrapped the same way, so confirm codes 1 and 9 both end in one
        // listener method.
        listener.onChannelConfirm(deviceId, serviceName, channelId, new ConfirmInfoV2(confirmData));
    }

    /**
     * Notifies a channel created by remote device requires confirm
     *
     * @param deviceId The unique ID of a remote device
     * @param serviceName The service name this channel is associated with
     * @param channelId The unique ID identifies the channel instance
     * @param confirmData confirm data
     */
    @Override
    public void onChannelConfirmV2(String deviceId, ServiceName serviceName, int channelId,
            ConfirmInfoV2 confirmData) {
        listener.onChannelConfirm(deviceId, serviceName, channelId, confirmData);
    }

    /**
     * Notifies a channel created failed
     *
     * @param deviceId The unique ID of a remote device
     * @param serviceName The service name this channel is associated with
     * @param channelId the id of a channel
     * @param errorCode the error code of a channel
     */
    @Override
    public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId,
            int errorCode) {
        listener.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode);
    }

    /**
     * Notifies a channel feature changed
     *
     * <p/>
     *
     * @param deviceId The unique ID of a remote device
     * @param channelId The unique ID identifies the channel instance
     * @param featureInfo The changed feature info
     */
    @Override
    public void onChannelFeatureChanged(String deviceId, int channelId, ChannelFeatureInfo
            featureInfo) {
        listener.onChannelFeatureChanged(deviceId, channelId, featureInfo);
    }

    /**
     * Notifies a channel has been released
     *
     * <p/>
     *
     * @param channelId The unique ID identifies the channel instance
     * @param reason The reason of the release
     */
    @Override
    public void onChannelRelease(int channelId, int reason) {
        listener.onChannelRelease(channelId, reason);
    }

    /**
     * Notify payload received with file descriptor
     *
     * <p/>
     *
     * @param channelId The unique ID identifies the channel instance
     * @param fd The parcel file descriptor
     * @param info Payload info {@link PayloadInfo}
     * @param pause pause
     */
    @Override
    public void onReceivedSharedMemory(int channelId, ParcelFileDescriptor fd,
            PayloadInfo info, int pause) {
        listener.onReceivedSharedMemory(channelId, fd, info, pause);
    }

    /**
     * onRequestSocketPort
     *
     * @param deviceId deviceId
     * @param serviceName serviceName
     * @param socketServerPort socketServerPort
     */
    @Override
    public void onRequestSocketPort(String deviceId, ServiceName serviceName,
            int socketServerPort) {
        listener.onRequestSocketPort(deviceId, serviceName, socketServerPort);
    }

    /**
     * onServerRegisterStatus
     *
     * @param serviceName serviceName
     * @param status status
     */
    @Override
    public void onServerRegisterStatus(ServiceName serviceName, int status) {
        listener.onServerRegisterStatus(serviceName, status);
    }
}
