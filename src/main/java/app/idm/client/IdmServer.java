/*
 * Acts as the server side of a client linked to a remote device-interconnection service over
 * Android binder IPC. It registers local IdmService objects, sends their events, answers
 * connection requests and builds the protobuf parameters for each remote call. Registered services
 * live in a map keyed by service id; ServiceCallback reads and rewrites that map when the remote
 * side reports advertising results, id changes or requests. Events that expect a reply wait in
 * pendingEvents, keyed by request id, until ServiceCallback completes them. Most remote calls
 * first check isServiceAlive and turn a RemoteException into a log entry plus -1 or a failure
 * code.
 */
package app.idm.client;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.idm.compat.proto.IPCParam;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import access.AccessType;
import access.TimeoutCache;
import app.connection.ipc.ConnectionCallback;
import app.connection.ipc.IdmServiceProcCallback;
import app.idm.client.IdmService.Event;
import app.idm.client.IdmService.EventHandler;
import app.idm.code.AdvertisingStatus;
import app.idm.code.ConnectStatus;
import app.idm.code.EventCode;
import app.idm.code.OobCode;
import app.idm.exception.IdmException;
import app.idm.exception.ProcessingException;
import app.idm.param.ConnParam;
import app.log2.Logger2;
import app.task.RecvTask;

/**
 * MiConnect 代理Service端Server类
 */

public final class IdmServer extends MiConnectClient {

    /**
     * Package-private so RecvTaskCallback and ServiceCallback log under the same tag as this
     * class.
     */
    static final String LOG_TAG = "IDMServer";

    /**
     * Installed on each service by registerServiceV1 and registerServiceV2, so every event a
     * registered service raises passes through this server.
     */
    public final EventHandler eventHandler = new EventHandler() {

        @Override
        public RecvTask invoke(Event event, String clientId, boolean isNeedReply) throws IdmException {
            // An empty id counts the same as null, so a broadcast returns null and never waits for
            // a reply, even when isNeedReply is true.
            if (clientId == null || clientId.isEmpty()) { // broadCast
                broadcastEvent(event);
                return null;
            } else {
                return eventRequest(event, clientId, isNeedReply);
            }
        }
    };

    /**
     * Map of registered services
     */
    public final Map<String, IdmService> services = new ConcurrentHashMap<>();

    /**
     * Maps a request id made by buildEvent to the event awaiting its reply. eventRequest adds an
     * entry before sending, and purgeFinishedEvents removes it once the reply task is done.
     */
    public final ConcurrentHashMap<String, PendingEvent> pendingEvents = new ConcurrentHashMap<>();

    /**
     * Holds reply tasks keyed by a transfer ack. With AccessType.CREATED an entry expires 5
     * seconds after it was created, not after its last access, and the listener then fails its
     * task with the SDK timeout result. ServiceCallback removes the entry by ack when the remote
     * side answers.
     */
    public final TimeoutCache<String, RecvTask> timeoutCache = TimeoutCache.<String, RecvTask>newBuilder()
            .setAccessType(AccessType.CREATED)
            .setTimeout(5L, TimeUnit.SECONDS)
            .setTimeoutListener((key, value) -> {
                value.fail(OobCode.OOB_ERR_SDK_TIMEOUT.toResult());
            })
            .build();

    // IPC callback for receiving request and status messages from MiConnect Service
    public final IdmServiceProcCallback ipcCallback;

    public IdmServer(Context context, String clientId, ServiceListener netUtils) {
        // Passes the application context rather than the given one, so the server does not keep an
        // Activity or other short-lived context alive.
        super(context.getApplicationContext(), clientId, netUtils);
        // The callback keeps a reference back to this server to reach its maps and handler;
        // registerIdm hands it to the remote side.
        ipcCallback = new ServiceCallback(this);
    }

    /**
     * Key for in-progress block receipts in aliveMap. For example, client "c1" and block 7 give
     * "c1:7", so every fragment of that block finds the same task.
     */
    String buildBlockKey(String clientId, int blockId) {
        return clientId + ":" + blockId;
    }

    public final void broadcastEvent(Event eventInfo) throws IdmException {
        Logger2.verbose(LOG_TAG, "Id[" + getClientId()
                + "]: broadcastEvent: "
                + " event[" + eventInfo + "]");
        // Class types 1 through 15 are refused, while 0, negatives and 16 or more pass. For
        // example, status 5 throws, and 0 or 16 go through.
        if (eventInfo.getStatus() > 0 && eventInfo.getStatus() < 16) {
            Logger2.error(LOG_TAG, "Id[" + getClientId()
                    + "]: event.classType=[" + eventInfo.getStatus() + "], classType value < 16");
            throw new IdmException(EventCode.EVENT_ERR_CLASSTYPE_INVALID);
        }
        // For broadCast event, clientId is unset.
        IDMServiceProto.IDMEvent eventProto = buildEvent(eventInfo, null, false);
        // Starts as the sending-failed code, so a RemoteException, which leaves it unchanged, ends
        // in the exception below.
        int code = EventCode.EVENT_ERR_REQUEST_SENDING_FAILED.getCode();
        try {
            code = getService().notifyEvent(getClientId(), buildIpcEvent(eventProto).toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
        }
        // Any code below the success code counts as failure. The caller only gets the generic
        // sending-failed error, not the remote code.
        if (code < EventCode.EVENT_SUCCESS.getCode()) {
            throw new IdmException(EventCode.EVENT_ERR_REQUEST_SENDING_FAILED);
        }
    }

    /**
     * A request id is generated only for a targeted event that needs a reply. A null target gives
     * empty client and request ids. Target "c1" without a reply gives an empty request id. Target
     * "c1" with a reply gets a fresh nextId(), which the response later matches in pendingEvents.
     */
    public final IDMServiceProto.IDMEvent buildEvent(Event eventInfo, String targetClientId, boolean isNeedReply) {
        return IDMServiceProto.IDMEvent.newBuilder()
                .setClientId(targetClientId == null ? "" : targetClientId) // For broadCast, clientId is unset.
                .setEid(eventInfo.getEventId())
                .setRequestId(targetClientId == null ? "" : isNeedReply ? nextId() : "")
                .setClassType(eventInfo.getStatus())
                .setServiceId(eventInfo.getServiceId())
                .setPayload(ByteString.copyFrom(eventInfo.encode()))
                .build();
    }

    public final IPCParam.Event buildIpcEvent(IDMServiceProto.IDMEvent serviceEventProto) {
        return IPCParam.Event.newBuilder()
                .setIdmEvent(serviceEventProto)
                .build();
    }

    /**
     * Runs the service callback on the handler's thread instead of the caller's, for example a
     * binder thread in ServiceCallback.
     */
    public final void postStatus(IdmService service, AdvertisingStatus status) {
        handler.post(() -> service.onAdvertisingResult(status));
    }

    /**
     * Removing while iterating is allowed because ConcurrentHashMap iterators are weakly
     * consistent and never throw ConcurrentModificationException.
     */
    public final void purgeFinishedEvents() {
        for (Map.Entry<String, PendingEvent> entry : pendingEvents.entrySet()) {
            if (entry.getValue().reply.isDone()) {
                pendingEvents.remove(entry.getKey());
            }
        }
    }

    /*
     * 以下为具体方法的实现
     */

    /**
     * 初始化连接
     *
     * @param connParam 创建连接的参数
     * @param listener  初始化连接的结果回调
     * @return 错误码，0代表成功，<0代表失败
     */
    public int createConnection(ConnParam connParam, ConnectionListener listener) {
        // Returns -1 when the remote service is not alive, connParam is null or the call throws;
        // otherwise it returns the remote code.
        Logger2.info(LOG_TAG, "createConnection");
        if (isServiceAlive()) {
            try {
                // The adapter is created per call, so each connection reports status, messages and
                // reset to its own listener.
                ConnectionCallbackAdapter adapter = new ConnectionCallbackAdapter(listener);

                IPCParam.SetConnParam setConnParam = buildSetConnParam(connParam);
                if (setConnParam == null) return -1;

                return getService().createConnection(getClientId(), setConnParam.toByteArray(), adapter);
            } catch (RemoteException e) {
                Logger2.logThrowable(LOG_TAG, "createConnection failed", e);
            }
        }
        Logger2.info(LOG_TAG, "!serviceAvailable");
        return -1;
    }

    public int createConnectionByQrCode(String qrCode, ConnectionListener listener) {
        Logger2.info(LOG_TAG, "createWifiConfigConnectionByQRCode");
        // fromQrCode yields null for a code it cannot turn into parameters, and that ends here
        // with -1 before any remote call.
        ConnParam connParam = ConnParam.fromQrCode(qrCode);
        if (connParam == null) {
            Logger2.info(LOG_TAG, "connParam == null");
            return -1;
        }
        return createConnection(connParam, listener);
    }

    public int destroyConnection(ConnParam connParam) {
        Logger2.info(LOG_TAG, "destroyConnection");
        // Has the same failure rules as createConnection: -1 if not alive, if connParam is null or
        // on a RemoteException.
        if (isServiceAlive()) {
            try {
                IPCParam.SetConnParam setConnParam = buildSetConnParam(connParam);
                if (setConnParam == null) return -1;
                return getService().destroyConnection(getClientId(), setConnParam.toByteArray());
            } catch (RemoteException e) {
                Logger2.logThrowable(LOG_TAG, "destroyConnection failed", e);
            }
        }
        Logger2.info(LOG_TAG, "!serviceAvailable");
        return -1;
    }

    /**
     * Disconnect clientId with the specified connLevel for a service specified with serviceId.
     *
     * @param serviceId the serviceId of the service
     * @param clientId  the id for requesting disconnect.
     * @param connLevel the connection level.
     */
    public void disconnectClient(String serviceId, String clientId, int connLevel) {
        // Null ids throw NullPointerException here. Empty ids pass and are turned into an
        // illegal-parameter status by sendServiceStatusResponse.
        Objects.requireNonNull(serviceId, "serviceId is not allowed to be null here");
        Objects.requireNonNull(clientId, "clientId is not allowed to be null here");
        Logger2.verbose(LOG_TAG, "Id[" + getClientId()
                + "]: disconnectClient: "
                + " serviceId[" + serviceId + "]"
                + " clientId[" + clientId + "]"
                + " connLevel[" + connLevel + "]");

        sendServiceStatusResponse(ConnectStatus.CONN_STAT_DISCONNECT.getCode(), clientId, serviceId, connLevel);
    }

    public final RecvTask eventRequest(Event event, String clientId, boolean isNeedReply) throws IdmException {
        Logger2.verbose(LOG_TAG, "Id[" + getClientId()
                + "]: eventRequest: "
                + " event[" + event + "]"
                + " clientId[" + clientId + "]"
                + " isNeedReply[" + isNeedReply + "]");

        // Targeted events need a remote version of at least 9; broadcastEvent has no such check.
        if (getServerVersion() < 9) {
            throw new IdmException(EventCode.EVENT_ERR_LOCAL_MC_VERSION_TOO_LOW);
        }

        if (event.getStatus() > 0 && event.getStatus() < 16) {
            Logger2.error(LOG_TAG, "Id[" + getClientId()
                    + "]: event.classType=[" + event.getStatus() + "], classType value < 16");
            throw new IdmException(EventCode.EVENT_ERR_CLASSTYPE_INVALID);
        }

        IDMServiceProto.IDMEvent eventProto = buildEvent(event, clientId, isNeedReply);

        // The pending entry is stored before sending, so a response that arrives at once still
        // finds it by request id.
        if (isNeedReply) {
            String requestId = eventProto.getRequestId();
            PendingEvent pendingEvent = new PendingEvent(eventProto, event);
            pendingEvents.put(requestId, pendingEvent);
            int code = sendEvent(eventProto);
            // On a failed send, the reply task is failed with the remote code and purged. The
            // caller sees the failure through the returned task, not through an exception.
            if (code < EventCode.EVENT_SUCCESS.getCode()) {
                pendingEvent.reply.fail(new IdmException(code));
                purgeFinishedEvents();
            }
            return pendingEvent.reply;
        } else {
            Logger2.debug(LOG_TAG, "eventRequest: this event request does not required a reply");
            // The send result is not checked and null is returned, so a failed event that needs no
            // reply is not reported to the caller.
            sendEvent(eventProto);
            return null;
        }
    }

    public final IPCParam.SetConnParam buildSetConnParam(ConnParam connParam) {
        // A null connParam yields null, which createConnection and destroyConnection turn into -1.
        if (connParam == null) return null;
        return IPCParam.SetConnParam.newBuilder()
                .setConnParam(connParam.toProto())
                .build();
    }

    /**
     * Register the mi connect server.
     */
    public int registerIdm() {
        Logger2.debug(LOG_TAG, "Id[" + getClientId() + "]: registerIDM");
        // Hands ipcCallback to the remote side so its later callbacks reach ServiceCallback.
        // Returns -1 when not alive or on a RemoteException; otherwise it returns the remote code.
        if (!isServiceAlive()) return -1;
        IPCParam.RegisterIDMServer serverParam = IPCParam.RegisterIDMServer.newBuilder()
                .setSdkVersion(3001953)
                .build();
        try {
            return getService().registerIdmServer(getClientId(), serverParam.toByteArray(), ipcCallback);
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Register an idm service
     *
     * @param builder mi connect service param
     * @return error code
     */
    public int registerService(RsParamBuilder builder) {
        Objects.requireNonNull(builder);
        // App data over 256 bytes is refused before any version check. For example, 257 bytes
        // returns -1 and 256 bytes passes.
        int size = builder.service.getAppData().length;
        if (size > 256) {
            Logger2.error(LOG_TAG, "The appData length is %d bytes, which is larger than limit of %d bytes", size, 256);
            return -1;
        }

        // 判定逻辑
        if (getServerVersion() < 10) {
            // Versions below 10 take the path that returns the remote-assigned id. Version 10 and
            // above always return 0 here, because registerServiceV2 reports problems only through
            // onAdvertisingResult or the log.
            return registerServiceV1(builder);
        } else {
            registerServiceV2(builder);
            return 0;
        }
    }

    /**
     * Stores the service under its current id before the remote call. Once the remote side returns
     * a new id, the service is renamed and stored again under that id, so both ids map to it. If
     * the remote side is not alive or no id comes back, -1 is returned and the service keeps only
     * its old-id entry, without the event handler.
     */
    public final int registerServiceV1(RsParamBuilder builder) {
        Logger2.verbose(LOG_TAG, "Id[" + getClientId() + "]: registerServiceV1:  registerServiceParamBuilder["
                + builder.toString() + "]");
        IPCParam.RegisterService.Builder registerServiceParamProtoBuilder = IPCParam.RegisterService.newBuilder();
        IdmService idmService = builder.service;

        // Copy the IDMService bean to a protobuf object.
        IDMServiceProto.IDMService idmServiceProto = IDMServiceProto.IDMService.newBuilder(builder.service.toProto())
                .setTag("o")
                .build();

        // Store idmService under its old serviceId

        String oldServiceId = idmService.getServiceId();
        services.put(oldServiceId, idmService);

        registerServiceParamProtoBuilder
                .setServiceProto(idmServiceProto)
                .setDiscType(builder.discType)
                .setCommType(builder.commType)
                .setServiceSecurityType(builder.securityType);

        String intentStr = builder.intentStr;
        String intentType = builder.intentType;

        // The intent fields are sent only when both are non-empty; one without the other is
        // dropped.
        if (!TextUtils.isEmpty(intentStr) && !TextUtils.isEmpty(intentType)) {
            registerServiceParamProtoBuilder
                    .setIntentStr(intentStr)
                    .setIntentType(intentType);
        }


        if (!isServiceAlive()) {
            idmService.onAdvertisingResult(AdvertisingStatus.ADV_ERR_SERVICE_NOT_AVAILABLE);
            return -1;
        }

        // Stays empty when the call throws, and the empty check below treats that as failure.
        String newServiceId = "";
        try {
            newServiceId = getService().registerService(getClientId(),
                    registerServiceParamProtoBuilder.build().toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
        }

        if (TextUtils.isEmpty(newServiceId)) {
            Logger2.error(LOG_TAG, "Id[" + getClientId() + "]: registerServiceV1: returned serviceId is empty,"
                    + " register service failed");
            return -1;
        } else {
            Logger2.error(LOG_TAG, "Id[" + getClientId() + "]: registerServiceV1:"
                    + " oldServiceId[" + oldServiceId + "]"
                    + ", new serviceId return, set new serviceId[" + newServiceId + "]");
            // From here on the service carries the remote-assigned id, which the map entry below
            // uses as its key.
            idmService.setServiceId(newServiceId);
        }
        // Route the service's events through this server.
        idmService.setCallback(eventHandler);
        services.put(idmService.getServiceId(), idmService);
        return 0;
    }

    /**
     * Unlike registerServiceV1, the service keeps its own id. It is added to the map before the
     * remote call, and the remote return value is ignored.
     */
    public final void registerServiceV2(RsParamBuilder builder) {
        Logger2.verbose(LOG_TAG, "Id[" + getClientId() + "]: registerServiceV2: "
                + "\nregisterServiceParamBuilder[" + builder + "]");

        IdmService idmService = builder.service;

        if (!validateService(idmService)) {
            Logger2.error(LOG_TAG, "Id[" + getClientId() + "]: registerServiceV2: validate service failed");
            return;
        }

        // 配置适配
        if (builder.securityType == 2 && getServerVersion() < 14) {
            // Security type 2 needs a remote version of at least 14. Older versions are reported
            // through the advertising callback, and nothing is registered.
            Logger2.error(LOG_TAG, "MiConnect Version too low to offline verify account, version=" + getServerVersion());
            idmService.onAdvertisingResult(AdvertisingStatus.ADV_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT);
            return;
        }

        // Unlike registerServiceV1, the proto is sent without its tag being overridden.
        IDMServiceProto.IDMService idmServiceProto = idmService.toProto();

        IPCParam.RegisterService.Builder registerServiceParamProtoBuilder = IPCParam.RegisterService.newBuilder();
        registerServiceParamProtoBuilder
                .setServiceProto(idmServiceProto)
                .setDiscType(builder.discType)
                .setCommType(builder.commType)
                .setServiceSecurityType(builder.securityType)
                .setAppParam(builder.appParam.toAppParam())
                .setPrivateData(ByteString.copyFrom(builder.privateData));

        String intentStr = builder.intentStr;

        // Only the intent string is sent here; intentType is not used on this path.
        if (!TextUtils.isEmpty(intentStr)) {
            registerServiceParamProtoBuilder
                    .setIntentStr(intentStr);
        }

        if (!isServiceAlive()) {
            idmService.onAdvertisingResult(AdvertisingStatus.ADV_ERR_SERVICE_NOT_AVAILABLE);
            return;
        }

        // Route the service's events through this server.
        idmService.setCallback(eventHandler);
        // The handler and map entry are set before the remote call, so callbacks for this id that
        // arrive during registration can find the service.
        services.put(idmService.getServiceId(), idmService);
        try {
            // If the call throws, the service stays in the map with the handler set, and only the
            // log shows the failure.
            getService().registerService(getClientId(), registerServiceParamProtoBuilder.build().toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Reject a connection request for a service specified with serviceId.
     *
     * @param serviceId the serviceId of the service
     * @param clientId  the clientId of the client
     * @param connLevel the connection level
     */
    public void rejectConnection(String serviceId, String clientId, int connLevel) {
        // Follows the same null rules as disconnectClient, but sends the locally-rejected status.
        Objects.requireNonNull(serviceId, "serviceId is not allowed to be null here");
        Objects.requireNonNull(clientId, "clientId is not allowed to be null here");
        Logger2.verbose(LOG_TAG, "Id[" + getClientId() + "]: rejectConnection: "
                + " serviceId[" + serviceId + "]"
                + " clientId[" + clientId + "]"
                + " connLevel[" + connLevel + "]");

        sendServiceStatusResponse(ConnectStatus.CONN_STAT_LOCAL_REJECTED.getCode(), clientId, serviceId, connLevel);
    }

    /**
     * Returns the remote code, or the sending-failed code if the call throws. It does not check
     * isServiceAlive first.
     */
    public final int sendEvent(IDMServiceProto.IDMEvent eventProto) {
        IPCParam.Event ipcEvent = IPCParam.Event.newBuilder()
                .setIdmEvent(eventProto)
                .build();
        int code = EventCode.EVENT_ERR_REQUEST_SENDING_FAILED.getCode();
        try {
            code = getService().notifyEvent(getClientId(), ipcEvent.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
        }
        return code;
    }

    public final void sendServiceStatusResponse(int status, String clientId,
                                                String serviceId, int connLevel) {
        Logger2.debug(LOG_TAG, "sendServiceStatusResponse");
        // Bad input does not stop the send. An empty id, or a service id not in the map, replaces
        // the caller's status with an error status, and that status is still sent.
        if (clientId == null || clientId.isEmpty()
                || serviceId == null || serviceId.isEmpty()) {
            Logger2.debug(LOG_TAG, "clientId and serviceId are required. ClientId = " + clientId + " serviceId = " + serviceId);
            status = ConnectStatus.CONN_STAT_ERR_ILLEGAL_PARAMETER.getCode();
        } else {
            IdmService idmService = services.get(serviceId);
            if (idmService == null) {
                Logger2.debug(LOG_TAG, "Service is not registered : ServiceId = " + serviceId);
                status = ConnectStatus.CONN_STAT_ERR_SERVICE_NOT_FOUND.getCode();
            }
        }

        IDMServiceProto.IDMConnectServiceResponse.Builder connectServiceResponseBuilder =
                IDMServiceProto.IDMConnectServiceResponse.newBuilder()
                        .setStatus(status)
                        .setClientId(clientId)
                        .setServiceId(serviceId)
                        .setConnLevel(connLevel);

        // When the remote side is not alive, the response is logged and dropped.
        if (isServiceAlive()) {
            try {
                IPCParam.ConnectServiceResponse connectServiceResponseParamProto =
                        IPCParam.ConnectServiceResponse.newBuilder()
                                .setIdmConnectServiceResponse(connectServiceResponseBuilder.build())
                                .build();
                getService().sendConnectServiceResponse(getClientId(),
                        connectServiceResponseParamProto.toByteArray());
            } catch (RemoteException e) {
                Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
            }
        } else {
            Logger2.error(LOG_TAG, "sendServiceStatusResponse, service unavailable");
        }
    }

    public final void completeEvent(PendingEvent pendingEvent, byte[] replyBytes) throws ProcessingException {
        // decode turns the reply bytes into the event's result. A ProcessingException from it
        // propagates, so ServiceCallback can fail the reply instead.
        pendingEvent.reply.succeed(pendingEvent.eventInfo.decode(replyBytes));
    }

    /**
     * 更新 service 的信息
     *
     * @param builder usParamBuilder
     * @return error code
     */
    public int updateService(UsParamBuilder builder) {
        Objects.requireNonNull(builder);
        int size = builder.service.getAppData().length;
        // The size check reads the service's own app data, which UsParamBuilder.setAppData has
        // already replaced, so an update over 256 bytes is refused before anything is sent.
        if (size > 256) {
            Logger2.error(LOG_TAG, "The appData length is %d bytes, which is larger than limit of %d bytes", size, 256);
            return -1;
        }

        IdmService service = builder.service;
        String servId = service.getServiceId();

        // Availability is checked before the version. Both failures are reported through
        // onAdvertisingResult as well as the -1 return.
        if (!isServiceAlive()) {
            service.onAdvertisingResult(AdvertisingStatus.ADV_ERR_SERVICE_NOT_AVAILABLE);
            return -1;
        }

        if (getServerVersion() < 14) {
            Logger2.error(LOG_TAG, "MiConnect Version too low to update service: serviceApi=" + getServerVersion());
            service.onAdvertisingResult(AdvertisingStatus.ADV_ERR_NOT_SUPPORT_UPDATE_SERVICE);
            return -1;
        }

        // With no new app data, an empty byte array is sent alongside the updateAppData flag.
        // getBytes() uses the platform default charset.
        String appDataStr = builder.appDataString == null ? "" : builder.appDataString;

        IPCParam.UpdateServiceParam updateServiceProto = IPCParam.UpdateServiceParam.newBuilder()
                .setAppData(ByteString.copyFrom(appDataStr.getBytes()))
                .setAdvMode(builder.advMode)
                .setDiscType(builder.discType)
                .setCommType(builder.commType)
                .setUpdateStrategy(builder.updateStrategy)
                .setUpdateAppData(builder.updateAppData)
                .setUpdateType(builder.updateType)
                .setAdvModeScreenOff(builder.advModeScreenOff)
                .build();

        try {
            // The service id travels as its own argument; the update message does not contain it.
            getService().updateService(getClientId(), servId, updateServiceProto.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
            return -1;
        }

        return 0;
    }

    /**
     * A null or empty id fails, and the service itself is told through onAdvertisingResult.
     */
    public final boolean validateService(IdmService service) {
        String serviceId = service.getServiceId();
        if (serviceId == null || serviceId.isEmpty()) {
            service.onAdvertisingResult(AdvertisingStatus.ADV_ERR_SERVICE_ID_EMPTY);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        Logger2.debug(LOG_TAG, "Id[" + getClientId() + "]: doDestroy");
        // Unregisters from the remote side only when it is alive, then clears both local maps in
        // either case before the base class's onDestroy.
        if (isServiceAlive()) {
            try {
                getService().unregisterIdmServer(getClientId());
            } catch (RemoteException e) {
                Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
            }
        }
        // clear cache
        this.services.clear();
        this.pendingEvents.clear();
        super.onDestroy();
    }

    @Override
    public byte[] getIdHash() {
        return super.getIdHash();
    }

    /**
     * accept the connection, using the connection level provided by the mi connect client.
     */
    public void acceptConnection(String serviceId, String clientId, int connLevel) {
        Objects.requireNonNull(serviceId, "serviceId is not allowed to be null here");
        Objects.requireNonNull(clientId, "clientId is not allowed to be null here");
        Logger2.verbose(LOG_TAG, "Id[" + getClientId()
                + "]: acceptConnection: "
                + " serviceId[" + serviceId + "]"
                + " clientId[" + clientId + "]"
                + " connLevel[" + connLevel + "]");

        // ServiceCallback also calls this to accept a to-be-confirmed connection that the service
        // did not handle.
        sendServiceStatusResponse(ConnectStatus.CONN_STAT_CONNECTED.getCode(), clientId, serviceId, connLevel);
    }

    /**
     * Accept invitation with inviteStr
     *
     * @param serviceId service id
     * @param inviteStr invite
     */
    public void acceptInvitation(String serviceId, String inviteStr) {
        Logger2.verbose(LOG_TAG, "Id[" + getClientId()
                + "]: acceptInvitation: "
                + " serviceId[" + serviceId + "]"
                + " inviteStr[" + inviteStr + "]");
        // When the remote side is not alive, nothing is sent and the caller is not told.
        if (isServiceAlive()) {
            try {
                IPCParam.AcceptInvitation acceptInvitationParam = IPCParam.AcceptInvitation
                        .newBuilder()
                        .setServiceId(serviceId)
                        .setInviteStr(inviteStr)
                        .build();
                getService().acceptInvitation(getClientId(), acceptInvitationParam.toByteArray());
            } catch (RemoteException e) {
                Logger2.logThrowable(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Pairs the sent proto, whose client id is checked against the response, with the event that
     * decodes the reply and the task the caller waits on.
     */
    public static class PendingEvent {
        public IDMServiceProto.IDMEvent event;
        public Event eventInfo;
        public RecvTask reply;

        public PendingEvent(IDMServiceProto.IDMEvent pb, Event pi) {
            event = pb;
            eventInfo = pi;
            reply = new RecvTask();
        }
    }

    /**
     * Parameters for registerService. intentStr, intentType and securityType have no setters and
     * are set through their public fields.
     */
    public static final class RsParamBuilder {
        public IdmService service;
        public String intentStr;
        public String intentType;
        public int discType;
        public int commType;
        public int securityType;
        public byte[] privateData;
        public AppParam appParam;

        public RsParamBuilder(IdmService idmService) {
            // A null service throws here, so registerService can rely on builder.service without a
            // check.
            Objects.requireNonNull(idmService);
            this.service = idmService;
            this.intentStr = null;
            this.intentType = null;
            // These defaults are sent when no setter is called. The intent strings stay null,
            // which registration treats as absent. privateData starts empty because
            // registerServiceV2 copies it with ByteString.copyFrom.
            this.discType = 195;
            this.commType = 8;
            this.securityType = 0;
            this.privateData = new byte[0];
            this.appParam = new AppParam();
        }

        /**
         * Writes directly into the service, not the builder, so the app data changes on the
         * service even if registration never happens.
         */
        public RsParamBuilder setAppData(byte[] appData) {
            service.setAppData(appData);
            return this;
        }

        public RsParamBuilder setDiscType(int discType) {
            this.discType = discType;
            return this;
        }

        public RsParamBuilder setCommType(int commType) {
            this.commType = commType;
            return this;
        }

        public RsParamBuilder setAppParam(AppParam appParam) {
            this.appParam = appParam;
            return this;
        }

        public RsParamBuilder setPrivateData(byte[] bytes) {
            this.privateData = bytes;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("RSParamBuilder{");
            // Logs the service in its encoded proto form.
            sb.append("\nidmService[").append(service.toProto()).append("]");
            sb.append("\nintentStr[\"").append(intentStr).append("\"]");
            sb.append("\nintentType[\"").append(intentType).append("\"]");
            sb.append("\ndiscType[").append(discType).append("]");
            sb.append("\ncommType[").append(commType).append("]");
            sb.append("\nserviceSecurityType[").append(securityType).append("]");
            sb.append("\nprivateData[").append(Arrays.toString(privateData)).append("]");
            sb.append("\nAppParam[").append(appParam).append("]");
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Parameters for updateService. Unlike RsParamBuilder, the constructor does not null-check the
     * service.
     */
    public static final class UsParamBuilder {
        public IdmService service;
        public String appDataString;
        public int commType;
        public int discType;
        public int advMode;
        public int advModeScreenOff;
        public int updateStrategy;
        public boolean updateAppData;
        public int updateType;

        public UsParamBuilder(IdmService service) {
            this.service = service;
            this.appDataString = null;
            // updateService sends these defaults unchanged unless a setter or field assignment
            // changes them.
            this.discType = -1;
            this.commType = 8;
            this.advMode = 0;
            this.updateStrategy = 0;
            this.updateAppData = false;
            this.updateType = 0;
            this.advModeScreenOff = 0;
        }

        public UsParamBuilder setAdvModeScreenOff(int advModeScreenOff) {
            this.advModeScreenOff = advModeScreenOff;
            return this;
        }

        /**
         * Updates three things together: the string sent in the update, the service's own app data
         * bytes, and the flag marking app data as changed. A null string throws
         * NullPointerException.
         */
        public UsParamBuilder setAppData(String appData) {
            this.appDataString = appData;
            this.service.setAppData(appData.getBytes()); // 更新 service 内的 appData
            this.updateAppData = true;
            return this;
        }

        public UsParamBuilder setDiscType(int discType) {
            this.discType = discType;
            return this;
        }

        public UsParamBuilder setUpdateType(int updateType) {
            this.updateType = updateType;
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("USParamBuilder{\n");
            sb.append("IDMService[").append(service.toProto()).append("]\n");
            sb.append("discType[").append(discType).append("]\n");
            sb.append("commType[").append(commType).append("]\n");
            sb.append("advMode[").append(advMode).append("]\n");
            sb.append("advModeScreenOff[").append(advModeScreenOff).append("]\n");
            sb.append("updateStrategy[").append(updateStrategy).append("]\n");
            sb.append("updateAppData[").append(updateAppData).append("]\n");
            sb.append("updateType[").append(updateType).append("]}");

            return sb.toString();
        }
    }

    /**
     * Callbacks for one connection made through createConnection; they are reached only through
     * ConnectionCallbackAdapter.
     */
    public interface ConnectionListener {

        void onStatus(ConnParam param, int status, String message);

        void onMessage(ConnParam param, Object message);

        void onClosed();
    }

    /**
     * Turns the raw binder callbacks into ConnectionListener calls. Each callback parses ConnParam
     * bytes and drops the call when the result is null. A null listener is allowed and makes every
     * callback do nothing.
     */
    public static class ConnectionCallbackAdapter extends ConnectionCallback.Stub {
        public final ConnectionListener listener;

        public ConnectionCallbackAdapter(ConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBytesReceived(byte[] paramBytes) {
            // A message without a parsable param or a payload is dropped without notice.
            ConnParam param = ConnParam.fromBytes(paramBytes);
            Object message = param == null ? null : param.getPayload();
            if (param != null && message != null && listener != null) {
                listener.onMessage(param, message);
            }
        }

        @Override
        public void onReset() {
            final ConnectionListener reset = listener;
            if (reset != null) reset.onClosed();
        }

        @Override
        public void onBytesSent(byte[] paramBytes) {
            final ConnParam param = ConnParam.fromBytes(paramBytes);
            if (param != null) {
                // The parsed status code and message are reported through onStatus.
                int status = param.getStatus();
                String message = param.getMessage();
                final ConnectionListener stats = listener;
                if (stats != null) stats.onStatus(param, status, message);
            }
        }
    }
}
