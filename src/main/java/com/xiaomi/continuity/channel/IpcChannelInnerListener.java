/*
 * Binder callback contract for channel events delivered to this process: creation, confirmation,
 * failure, release, feature changes, payloads, shared-memory payloads, socket port requests,
 * server registration status and a feature query. ChannelInnerListenerStub decodes each incoming
 * transaction by its code, reads the fields in a fixed order, and calls the matching abstract
 * method on the thread that delivered the transaction. ParcelHelper reads each optional Parcelable
 * field, which is preceded by an int presence flag. Every call code except the feature query
 * writes only an empty success header to the reply.
 */
package com.xiaomi.continuity.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.PayloadInfo;

/**
 * IpcChannelInnerListener
 *
 * <p/>
 */
public interface IpcChannelInnerListener extends IInterface {
    /**
     * Raw payload without PayloadInfo; decoded from transaction code 5.
     */
    void onReceivedPayload(int channelId, byte[] data, int pause);

    void onChannelCreatedV2(String deviceId, ServiceName serviceName, ChannelInfoV2 channelInfo);

    /**
     * The only method that returns data; its string goes back in the reply to code 8.
     */
    String getFeatures();

    /**
     * Payload that carries a PayloadInfo; decoded from transaction code 11.
     */
    void onPayloadReceived(
            int channelId, byte[] data, PayloadInfo payloadInfo, int pause);

    void onChannelCreated(String deviceId, ServiceName serviceName,
            ChannelInfo channelInfo);

    /**
     * Decoded from code 1, carrying the older ConfirmInfo; code 9 delivers ConfirmInfoV2 to
     * onChannelConfirmV2.
     */
    void onChannelConfirm(
            String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmData);

    void onChannelConfirmV2(
            String deviceId, ServiceName serviceName, int channelId, ConfirmInfoV2 confirmData);

    void onChannelCreateFailed(
            String deviceId, ServiceName serviceName, int channelId, int error);

    void onChannelFeatureChanged(
            String deviceId, int channelId, ChannelFeatureInfo featureInfo);

    void onChannelRelease(int channelId, int reason);

    void onReceivedSharedMemory(int channelId, ParcelFileDescriptor parcelableOrPfd,
            PayloadInfo payloadInfo, int pause);

    /**
     * onRequestSocketPort
     *
     * @param deviceId 远端设备
     * @param serviceName 服务名
     * @param port 端口信息
     */
    void onRequestSocketPort(String deviceId, ServiceName serviceName, int port);

    /**
     * onServerRegisterStatus
     *
     * @param serviceName 服务名
     * @param status 注册状态
     */
    void onServerRegisterStatus(ServiceName serviceName, int status);

    /**
     * ChannelInnerListenerStub
     * <p/>
     */
    abstract class ChannelInnerListenerStub extends Binder implements IpcChannelInnerListener {
        /**
         * Registers this object under the descriptor string, so a same-process queryLocalInterface
         * with that descriptor returns this object instead of a proxy. The string must match the
         * interface token the caller writes.
         */
        public ChannelInnerListenerStub() {
            this.attachInterface(this, "com.xiaomi.continuity.channel.IChannelInnerListener");
        }

        /**
         * asBinder
         *
         * @return binder
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * onTransact
         *
         * @param code 代号
         * @param data 入参
         * @param reply 响应
         * @param flags 标志
         * @return 结果
         * @throws RemoteException 异常
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user call codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION fall outside this range and skip the check. A token with a
            // different descriptor makes enforceInterface throw before any field is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.xiaomi.continuity.channel.IChannelInnerListener");
            }
            // Each case must read fields in exactly the order the sender wrote them; reading a
            // string where an int was written shifts every later field. Codes 1 to 13 are fixed to
            // specific methods, and the sender must use the same numbering.
            switch (code) {
                case 1:
                    // Field order for code 1: device id, optional ServiceName, channel id,
                    // optional ConfirmInfo.
                    String confirmDeviceId = data.readString();
                    ServiceName confirmServiceName = ParcelHelper.readNullableParcelable(data,
                            ServiceName.CREATOR);
                    int confirmChannelId = data.readInt();
                    ConfirmInfo confirmData = ParcelHelper.readNullableParcelable(data, ConfirmInfo.CREATOR);
                    this.onChannelConfirm(confirmDeviceId, confirmServiceName, confirmChannelId, confirmData);
                    // The empty success header tells the caller's reply reading that no exception
                    // occurred; no other reply data follows.
                    reply.writeNoException();
                    return true;
                case 2:
                    String deviceId = data.readString();
                    ServiceName serviceName = ParcelHelper.readNullableParcelable(data, ServiceName.CREATOR);
                    ChannelInfo channelInfo = ParcelHelper.readNullableParcelable(data,
                            ChannelInfo.CREATOR);
                    this.onChannelCreated(deviceId, serviceName, channelInfo);
                    reply.writeNoException();
                    return true;
                case 3:
                    String failedDeviceId = data.readString();
                    ServiceName failedServiceName = ParcelHelper.readNullableParcelable(data, ServiceName.CREATOR);
                    int failedChannelId = data.readInt();
                    int error = data.readInt();
                    this.onChannelCreateFailed(failedDeviceId, failedServiceName, failedChannelId, error);
                    reply.writeNoException();
                    return true;
                case 4:
                    int releasedChannelId = data.readInt();
                    int reason = data.readInt();
                    this.onChannelRelease(releasedChannelId, reason);
                    reply.writeNoException();
                    return true;
                case 5:
                    int payloadChannelId = data.readInt();
                    // Reads a length-prefixed byte array. A length of -1 yields null, which is
                    // passed on unchanged.
                    byte[] payload = data.createByteArray();
                    int pause = data.readInt();
                    this.onReceivedPayload(payloadChannelId, payload, pause);
                    reply.writeNoException();
                    return true;
                case 6:
                    ServiceName registeredServiceName = ParcelHelper.readNullableParcelable(data, ServiceName.CREATOR);
                    int status = data.readInt();
                    this.onServerRegisterStatus(registeredServiceName, status);
                    reply.writeNoException();
                    return true;
                case 7:
                    // Fields arrive as device id, service name, then port.
                    String portDeviceId = data.readString();
                    ServiceName portServiceName = ParcelHelper.readNullableParcelable(data, ServiceName.CREATOR);
                    int port = data.readInt();
                    this.onRequestSocketPort(portDeviceId, portServiceName, port);
                    reply.writeNoException();
                    return true;
                case 8:
                    // The method runs first; if it throws, neither the header nor the string is
                    // written.
                    String features = this.getFeatures();
                    reply.writeNoException();
                    reply.writeString(features);
                    return true;
                case 9:
                    String confirmV2DeviceId = data.readString();
                    ServiceName confirmV2ServiceName = ParcelHelper.readNullableParcelable(data,
                            ServiceName.CREATOR);
                    int confirmV2ChannelId = data.readInt();
                    ConfirmInfoV2 confirmDataV2 = ParcelHelper.readNullableParcelable(data,
                            ConfirmInfoV2.CREATOR);
                    this.onChannelConfirmV2(confirmV2DeviceId, confirmV2ServiceName, confirmV2ChannelId, confirmDataV2);
                    reply.writeNoException();
                    return true;
                case 10:
                    // Code 10 carries no service name: device id, channel id, then an optional
                    // ChannelFeatureInfo.
                    String featureDeviceId = data.readString();
                    int featureChannelId = data.readInt();
                    ChannelFeatureInfo featureInfo = ParcelHelper.readNullableParcelable(data, ChannelFeatureInfo.CREATOR);
                    this.onChannelFeatureChanged(featureDeviceId, featureChannelId, featureInfo);
                    reply.writeNoException();
                    return true;
                case 11:
                    int receivedChannelId = data.readInt();
                    byte[] receivedData = data.createByteArray();
                    // Unlike code 5, a PayloadInfo sits between the byte array and the pause int.
                    PayloadInfo payloadInfo = ParcelHelper.readNullableParcelable(data, PayloadInfo.CREATOR);
                    int receivedPause = data.readInt();
                    this.onPayloadReceived(receivedChannelId, receivedData, payloadInfo, receivedPause);
                    reply.writeNoException();
                    return true;
                case 12:
                    int memoryChannelId = data.readInt();
                    // The file descriptor arrives as an optional Parcelable like the other objects
                    // and is null when its presence flag is 0.
                    ParcelFileDescriptor parcelableOrPfd = ParcelHelper.readNullableParcelable(data, ParcelFileDescriptor.CREATOR);
                    PayloadInfo memoryPayloadInfo = ParcelHelper.readNullableParcelable(data, PayloadInfo.CREATOR);
                    int memoryPause = data.readInt();
                    this.onReceivedSharedMemory(memoryChannelId, parcelableOrPfd, memoryPayloadInfo, memoryPause);
                    reply.writeNoException();
                    return true;
                case 13:
                    String createdDeviceId = data.readString();
                    ServiceName createdServiceName = ParcelHelper.readNullableParcelable(data, ServiceName.CREATOR);
                    // The V2 creation notice carries ChannelInfoV2 directly, where code 2 carries
                    // the older ChannelInfo.
                    ChannelInfoV2 channelInfoV2 = ParcelHelper.readNullableParcelable(data, ChannelInfoV2.CREATOR);
                    this.onChannelCreatedV2(createdDeviceId, createdServiceName, channelInfoV2);
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query with the bare descriptor string and no exception
                // header.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.xiaomi.continuity.channel.IChannelInnerListener");
                    return true;
                default:
                    // Unhandled codes go to Binder's own handling, which returns false for codes
                    // it does not recognize.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * ParcelHelper
     * <p/>
     */
    abstract class ParcelHelper {
        /**
         * readParcelable
         *
         * @param in 入参
         * @param creator 创建者
         * @param <T> T
         * @return 结果
         */
        public static <T extends Parcelable> T readParcelable(Parcel in,
                                                              Parcelable.Creator<T> creator) {
            // A presence flag precedes each optional object. A 0 means null and consumes only that
            // int. Any other value, such as 1, means the creator reads the object's fields next.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        /**
         * readNullableParcelable
         *
         * @param parcel 包
         * @param creator 创建者
         * @param <T> T
         * @return 结果
         */
        public static <T extends Parcelable> T
                                    readNullableParcelable(Parcel parcel,
                                                           Parcelable.Creator<T> creator) {
            // Behaves exactly like readParcelable; every case in onTransact calls this name.
            return readParcelable(parcel, creator);
        }
    }
}
