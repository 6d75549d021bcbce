// Stand-in for the connection service's channel binder (continuity.ConnectionManagerInterface), with the
// calls the SDK makes. The service behind it is LoopbackConnectionService.
package continuity;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelConfirmOptions;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ClientChannelOptionsV2;
import com.xiaomi.continuity.channel.IpcChannelInnerListener;
import com.xiaomi.continuity.channel.IpcSendResultCallback;
import com.xiaomi.continuity.channel.ReturnValueWrapper;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.channel.ServerChannelOptionsV2;
import com.xiaomi.continuity.netbus.LinkAddress;

public interface ConnectionManagerInterface extends IInterface {
    String DESCRIPTOR = "com.xiaomi.continuity.IConnectionManager";

    String getSessionId() throws RemoteException;

    int registerServerChannel(String packageName, ServiceName serviceName, ServerChannelOptions options, IpcChannelInnerListener listener) throws RemoteException;

    int registerServerChannelV2(String packageName, ServiceName serviceName, ServerChannelOptionsV2 options, IpcChannelInnerListener listener) throws RemoteException;

    int unregisterService(ServiceName serviceName) throws RemoteException;

    int connectChannelWithId(String packageName, String deviceId, ServiceName serviceName, ClientChannelOptions options, IpcChannelInnerListener listener) throws RemoteException;

    int connectChannelWithIdV2(String packageName, String deviceId, ServiceName serviceName, ClientChannelOptionsV2 options, IpcChannelInnerListener listener) throws RemoteException;

    int connectChannel(String packageName, LinkAddress address, ServiceName serviceName, ClientChannelOptions options, IpcChannelInnerListener listener) throws RemoteException;

    int connectChannelV2(String packageName, LinkAddress address, ServiceName serviceName, ClientChannelOptionsV2 options, IpcChannelInnerListener listener) throws RemoteException;

    void confirmChannel(int channelId, int result, ChannelConfirmOptions options) throws RemoteException;

    void reportChannelError(int channelId, int error, byte[] userData) throws RemoteException;

    void closeChannel(int channelId, int error) throws RemoteException;

    void releaseChannel(int channelId) throws RemoteException;

    int sendChannelData(int channelId, byte[] data, Bundle extras, IpcSendResultCallback callback) throws RemoteException;

    int sendFileChannel(int channelId, ParcelFileDescriptor data, Bundle extras, IpcSendResultCallback callback) throws RemoteException;

    void setChannelState(int channelId, int port) throws RemoteException;

    void setServiceState(ServiceName serviceName, int status) throws RemoteException;

    int queryChannel(int channelId, Bundle query, Bundle result) throws RemoteException;

    int sendRequest(int channelId, Bundle request) throws RemoteException;

    Bundle getChannelInfo(int channelId, int infoType) throws RemoteException;

    ReturnValueWrapper callRemoteMethod(String deviceId, Bundle request) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this overrides no onTransact, so a transaction that arrives
     * through the binder reaches none of these methods; only in-process callers that hold the
     * object can call them.
     */
    abstract class Stub extends Binder implements ConnectionManagerInterface {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ConnectionManagerInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder from another process in a proxy; this
            // returns null for any binder that is not a local ConnectionManagerInterface.
            return local instanceof ConnectionManagerInterface ? (ConnectionManagerInterface) local : null;
        }
    }
}
