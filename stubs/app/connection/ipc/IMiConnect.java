// Stand-in for the IDM connection service binder (app.connection.ipc.IMiConnect, the service
// com.xiaomi.mi_connect_service/.MiConnectService), with the obfuscated method names the client uses:
// z1 register client, C start discovery, y0 stop discovery, A1 connect service, g2 disconnect service,
// Y0 request, c2 set event callback, M1 accept connection, G0 unregister client, J0 event response.
// Parameters are the serialized IPC messages. The service behind it is MiConnectServiceStandIn.
package app.connection.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiConnect extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mi_connect_service.IMiConnect";

    int getVersion() throws RemoteException;

    byte[] getDeviceInfo(String clientId) throws RemoteException;

    String z1(String clientId, byte[] registerClient, IdmClientCallback callback) throws RemoteException;

    void C(String clientId, byte[] startDiscovery) throws RemoteException;

    void y0(String clientId, byte[] stopDiscovery) throws RemoteException;

    void A1(String clientId, byte[] connParam) throws RemoteException;

    void g2(String clientId, byte[] disconnect) throws RemoteException;

    byte[] Y0(String clientId, byte[] request) throws RemoteException;

    int c2(String clientId, byte[] setEventCallback) throws RemoteException;

    void M1(String clientId, byte[] acceptConnection) throws RemoteException;

    void G0(String clientId) throws RemoteException;

    int J0(String clientId, byte[] eventResponse) throws RemoteException;

    int notifyEvent(String clientId, byte[] event) throws RemoteException;

    int createConnection(String clientId, byte[] connParam, ConnectionCallback callback) throws RemoteException;

    int destroyConnection(String clientId, byte[] connParam) throws RemoteException;

    int registerIdmServer(String clientId, byte[] param, IdmServiceProcCallback callback) throws RemoteException;

    void unregisterIdmServer(String clientId) throws RemoteException;

    String registerService(String clientId, byte[] param) throws RemoteException;

    void updateService(String clientId, String serviceId, byte[] param) throws RemoteException;

    void acceptInvitation(String clientId, byte[] param) throws RemoteException;

    void sendConnectServiceResponse(String clientId, byte[] param) throws RemoteException;

    void sendSubscribeEventResult(String clientId, byte[] result) throws RemoteException;

    void sendResponse(String clientId, byte[] response) throws RemoteException;

    /** What a client gets while no service is bound: every call does nothing and answers empty. */
    class DefaultImpl implements IMiConnect {
        /**
         * Answers -1, whereas a generated AIDL DefaultImpl answers 0 from every int-returning
         * method; the same difference holds for c2, J0 and the other int calls below.
         */
        @Override public int getVersion() { return -1; }
        @Override public byte[] getDeviceInfo(String clientId) { return null; }
        @Override public String z1(String clientId, byte[] registerClient, IdmClientCallback callback) { return null; }
        @Override public void C(String clientId, byte[] startDiscovery) { }
        @Override public void y0(String clientId, byte[] stopDiscovery) { }
        @Override public void A1(String clientId, byte[] connParam) { }
        @Override public void g2(String clientId, byte[] disconnect) { }
        @Override public byte[] Y0(String clientId, byte[] request) { return null; }
        @Override public int c2(String clientId, byte[] setEventCallback) { return -1; }
        @Override public void M1(String clientId, byte[] acceptConnection) { }
        @Override public void G0(String clientId) { }
        @Override public int J0(String clientId, byte[] eventResponse) { return -1; }
        @Override public int notifyEvent(String clientId, byte[] event) { return -1; }
        @Override public int createConnection(String clientId, byte[] connParam, ConnectionCallback callback) { return -1; }
        @Override public int destroyConnection(String clientId, byte[] connParam) { return -1; }
        @Override public int registerIdmServer(String clientId, byte[] param, IdmServiceProcCallback callback) { return -1; }
        @Override public void unregisterIdmServer(String clientId) { }
        @Override public String registerService(String clientId, byte[] param) { return null; }
        @Override public void updateService(String clientId, String serviceId, byte[] param) { }
        @Override public void acceptInvitation(String clientId, byte[] param) { }
        @Override public void sendConnectServiceResponse(String clientId, byte[] param) { }
        @Override public void sendSubscribeEventResult(String clientId, byte[] result) { }
        @Override public void sendResponse(String clientId, byte[] response) { }
        @Override public IBinder asBinder() { return null; }
    }

    /**
     * Has no onTransact and no Proxy, so a call arriving as a transaction from another process
     * reaches none of these methods, unlike a generated AIDL Stub.
     */
    abstract class Stub extends Binder implements IMiConnect {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Only a binder living in this process gives an interface; a remote binder gives null
         * here, where generated AIDL code would return a proxy for it.
         */
        public static IMiConnect asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMiConnect ? (IMiConnect) local : null;
        }
    }
}
