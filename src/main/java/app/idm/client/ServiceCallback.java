/*
 * Receives the remote service's callbacks for a registered server and applies each one to
 * IdmServer's state. Each binder method parses its byte array as a single IPCParam message, logs
 * and returns on null or unparsable input, then looks up the target IdmService in server.services
 * by service id. Work that runs service code, such as requests, connection status, subscriptions
 * and block fragments, is posted to server.handler and runs there in posting order. Event replies
 * and out-of-band results complete RecvTask objects stored by IdmServer. The parsed message type,
 * not the method name, shows what each method handles.
 */
package app.idm.client;

import android.os.RemoteException;
import android.util.Pair;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.idm.compat.proto.IPCParam;

import app.connection.ipc.IdmServiceProcCallback;
import app.idm.code.AccountChange;
import app.idm.code.AdvertisingStatus;
import app.idm.code.ConnectStatus;
import app.idm.code.ErrCode;
import app.idm.code.EventCode;
import app.idm.code.OobCode;
import app.idm.code.SubChangeType;
import app.idm.config.ConnectionConfiguration;
import app.idm.exception.IdmException;
import app.idm.exception.ProcessingException;
import app.idm.param.ClientInfo;
import app.idm.param.ConnParam;
import app.idm.param.ConnectionParams;
import app.idm.param.Endpoint;
import app.log2.Logger2;
import app.task.RecvBlockTask;
import app.task.RecvTask;
import trace.ResourceTrace;

class ServiceCallback extends IdmServiceProcCallback.Stub {

    /**
     * Shared with RecvTaskCallback, which reaches aliveMap through it.
     */
    final IdmServer server;

    ServiceCallback(IdmServer server) {
        this.server = server;
    }

    @Override
    public void onProcStarted(byte[] advResultBytes) {
        if (advResultBytes == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onAdvertisingResult:"
                    + " abort, ipcAdvertisingResultProtoBytes is null");
            return;
        }
        // Starts as null so a parse exception, which is only logged, falls through to the null
        // check below; the other parsing methods use the same pattern.
        IPCParam.OnAdvertisingResult onAdvertisingResultProto = null;
        try {
            onAdvertisingResultProto = IPCParam.OnAdvertisingResult.parseFrom(advResultBytes);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (onAdvertisingResultProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onAdvertisingResult:"
                    + " abort, ipcOnIDMAdvertisingResult parse failed");
            return;
        }
        if (!onAdvertisingResultProto.hasIdmAdvertisingResult()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onAdvertisingResult:"
                    + " abort, idmAdvertisingResult not set in ipcOnIDMAdvertisingResult");
            return;
        }
        handleAdvertisingResult(onAdvertisingResultProto.getIdmAdvertisingResult());
    }

    @Override
    public void onProcStopped(byte[] subReqBytes) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus");
        if (subReqBytes == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus:"
                    + " abort, ipcOnSubscribeEventRequestProtoBytes is null");
            return;
        }

        IPCParam.OnSubscribeEventRequest ipcOnSubscribeEventRequestProto = null;
        try {
            ipcOnSubscribeEventRequestProto = IPCParam.OnSubscribeEventRequest.parseFrom(subReqBytes);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (ipcOnSubscribeEventRequestProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus:"
                    + " abort, ipcOnSubscribeEventRequestProto parse failed");
            return;
        }
        if (!ipcOnSubscribeEventRequestProto.hasSubsEventRequest()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus:"
                    + " abort, subsEventRequestProto is not set in ipcOnSubscribeEventRequestProto");
            return;
        }
        IDMServiceProto.IDMEvent idmSubsEventProto = ipcOnSubscribeEventRequestProto.getSubsEventRequest();

        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus:"
                + " \nsubsEventRequestProto[" + idmSubsEventProto + "]");
        String serviceId = idmSubsEventProto.getServiceId();
        IdmService service = server.services.get(serviceId);
        if (service == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSubscribeEventStatus:"
                    + " subscribe target service not found");
            return;
        }
        handleSubscribeEvent(service, idmSubsEventProto);
    }


    @Override
    public void onProcError(byte[] serviceChange) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onServiceChanged");
        if (serviceChange == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onServiceChanged:"
                    + " ipcOnServiceChangedProtoBytes is null");
            return;
        }

        // 1、parse
        IPCParam.ServiceOnServiceChanged ipcOnServiceChangedProto = null;
        try {
            ipcOnServiceChangedProto = IPCParam.ServiceOnServiceChanged.parseFrom(serviceChange);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (ipcOnServiceChangedProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onServiceChanged:"
                    + " ipcOnServiceChangedProto parse failed");
            return;
        }

        // 2、handle
        if (server.getServerVersion() < 10) {
            // Versions below 10 report a service id change, which renames the map entry. Newer
            // versions report an account change to the service instead.
            handleServiceChangedV1(ipcOnServiceChangedProto);
        } else {
            handleServiceChangedV2(ipcOnServiceChangedProto);
        }
    }

    @Override
    public void onProcReady(byte[] connectServiceRequest) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus");
        if (connectServiceRequest == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus:"
                    + " abort, ipcOnConnectServiceRequestProtoBytes is null");
            return;
        }

        IPCParam.OnConnectServiceRequest ipcOnConnectServiceRequestProto = null;

        try {
            ipcOnConnectServiceRequestProto = IPCParam.OnConnectServiceRequest.parseFrom(connectServiceRequest);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (ipcOnConnectServiceRequestProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus:"
                    + " abort, ipcOnConnectServiceRequestProto parse failed");
            return;
        }
        if (!ipcOnConnectServiceRequestProto.hasIdmConnectServiceRequest()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus:"
                    + " abort, connectServiceRequestProto not set in ipcOnConnectServiceRequestProto");
            return;
        }
        IDMServiceProto.IDMConnectServiceRequest connectServiceRequestProto =
                ipcOnConnectServiceRequestProto.getIdmConnectServiceRequest();

        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus:"
                + " \nconnectServiceRequestProto[" + connectServiceRequestProto + "]");
        String serviceId = connectServiceRequestProto.getServiceId();
        // The request's id must be a current map key; after a V1 rename, only the new id matches.
        IdmService service = server.services.get(serviceId);
        if (service == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onConnectServiceStatus:"
                    + " abort, no registered service found for serviceId[" + serviceId + "]");
            return;
        }
        handleConnectStatus(service,
                connectServiceRequestProto.getStatus(),
                connectServiceRequestProto.getClientId(),
                Endpoint.fromProto(connectServiceRequestProto.getEndpoint()),
                ConnParam.fromProto(connectServiceRequestProto.getConnParam()));
    }

    @Override
    public void onProcMessage(byte[] msgBytes) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse");

        if (msgBytes == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " abort, ipcOnNotifyEventResponseProtoBytes is null");
            return;
        }

        IPCParam.OnNotifyEventResponse ipcOnNotifyEventResponseProto = null;
        try {
            ipcOnNotifyEventResponseProto = IPCParam.OnNotifyEventResponse.parseFrom(msgBytes);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (ipcOnNotifyEventResponseProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " ipcOnNotifyEventResponseProto parse failed");
            return;
        }
        if (!ipcOnNotifyEventResponseProto.hasEventResponse()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " eventResponse not set in ipcOnNotifyEventResponseProto");
            return;
        }
        IDMServiceProto.IDMEventResponse eventResponse = ipcOnNotifyEventResponseProto.getEventResponse();

        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                + " \neventResponse[" + eventResponse + "]");
        String targetClientId = eventResponse.getClientId();
        String requestId = eventResponse.getRequestId();
        int code = eventResponse.getCode();
        String errorMsg = eventResponse.getMsg();
        // An unset protobuf bytes field reads as empty, so buff is an empty array rather than
        // null.
        byte[] buff = eventResponse.getResponse().toByteArray();
        IdmServer.PendingEvent pendingEvent = server.pendingEvents.get(requestId);
        if (pendingEvent == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " co-response event request call not found for requestId[" + requestId + "]");
            return;
        }
        // For example, a request sent to "c1" ignores a response naming "c2", even with the same
        // request id.
        if (!targetClientId.equals(pendingEvent.event.getClientId())) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " event response does not match the co-response event request call");
            Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onNotifyEventResponse:"
                    + " request clientId[" + pendingEvent.event.getClientId() + "]"
                    + ", response clientId[" + targetClientId + "]");
            return;
        }
        // Only the success code decodes the payload. Any other code fails the task with that code
        // and the remote message, and a decode error fails it with the ProcessingException.
        if (code == EventCode.EVENT_SUCCESS.getCode()) {
            try {
                server.completeEvent(pendingEvent, buff);
            } catch (ProcessingException e) {
                Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
                pendingEvent.reply.fail(e);
            }
        } else {
            pendingEvent.reply.fail(new IdmException(code, errorMsg));
        }
        // Purging after each response drops this entry and any other finished entry from
        // pendingEvents.
        server.purgeFinishedEvents();
    }

    @Override
    public void onProcClosed(byte[] byteArray) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRpcChannelConnected");
        try {
            IPCParam.RpcChannelStatus rpcChannelStatus = IPCParam.RpcChannelStatus.parseFrom(byteArray);
            Logger2.verbose(IdmServer.LOG_TAG, "serviceId=" + rpcChannelStatus.getServiceId());
            Logger2.verbose(IdmServer.LOG_TAG, "connectLevel=" + rpcChannelStatus.getConnectLevel());
            Logger2.verbose(IdmServer.LOG_TAG, "rpcChannelType=" + rpcChannelStatus.getRpcChannelType());
            IdmService service = server.services.get(rpcChannelStatus.getServiceId());
            if (service == null) {
                Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRpcChannelConnected:"
                        + " service not found for serviceId[" + rpcChannelStatus.getServiceId() + "]");
                return;
            }
            // The ConnectionParams fields carry, in this order, the server's client id as host,
            // the service id as token, the connect level as port and the channel type as timeout.
            server.handler.post(() -> service.onRpcChannelConnected(
                    ConnectionParams.Builder.newBuilder()
                            .setHost(server.getClientId())
                            .setToken(rpcChannelStatus.getServiceId())
                            .setPort(rpcChannelStatus.getConnectLevel())
                            .setTimeout(rpcChannelStatus.getRpcChannelType())
                            .build()));
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onProcTimeout(byte[] oobResult) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onOobInfoCreatedResult");
        if (oobResult == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onOobInfoCreatedResult:"
                    + " abort, ipcOnNotifyEventResponseProtoBytes is null");
            return;
        }
        IPCParam.OnOobInfoCreatedResult result = null;
        try {
            result = IPCParam.OnOobInfoCreatedResult.parseFrom(oobResult);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (result == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onOobInfoCreatedResult:"
                    + " ipcOnNotifyEventResponseProto parse failed");
            return;
        }
        IPCParam.TransHead head = result.getHead();
        RecvTask timeoutReply = server.timeoutCache.remove(head.getAck());
        if (timeoutReply == null) {
            Logger2.error(IdmServer.LOG_TAG, "Oob call not found for ack=" + head.getAck());
            return;
        }
        int resultCode = result.getCode();
        Logger2.debug(IdmServer.LOG_TAG, "onOobInfoCreatedResult: code=" + resultCode);
        // Code 0 succeeds with the out-of-band info; any other code fails with the result of the
        // matching OobCode.
        if (resultCode == 0) {
            timeoutReply.succeed(result.getOobInfo());
        } else {
            timeoutReply.fail(OobCode.fromCode(resultCode).toResult());
        }
    }

    @Override
    public void onProcAttach(byte[] requestBytes) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRequest");
        if (requestBytes == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRequest:"
                    + " abort, ipcOnRequestProtoBytes is null");
            return;
        }

        IPCParam.OnRequest ipcOnRequestProto = null;
        try {
            ipcOnRequestProto = IPCParam.OnRequest.parseFrom(requestBytes);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
        if (ipcOnRequestProto == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRequest:"
                    + " abort, ipcOnRequestProto parse failed");
            return;
        }
        if (!ipcOnRequestProto.hasIdmRequest()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRequest:"
                    + " abort, idmRequest not set in ipcOnRequestProto");
            return;
        }
        IDMServiceProto.IDMRequest requestProto = ipcOnRequestProto.getIdmRequest();

        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRequest:"
                + " \nrequestProto[" + requestProto + "]");
        String serviceId = requestProto.getServiceId();
        handleRequest(server.services.get(serviceId), requestProto);
    }

    @Override
    public void onProcUpdate(byte[] stat) {
        Logger2.debug(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRpcChannelDisconnected");
        // parse RpcChannelStatus
        try {
            IPCParam.RpcChannelStatus rpcChannelStatus = IPCParam.RpcChannelStatus.parseFrom(stat);
            Logger2.verbose(IdmServer.LOG_TAG, "serviceId=" + rpcChannelStatus.getServiceId());
            Logger2.verbose(IdmServer.LOG_TAG, "connectLevel=" + rpcChannelStatus.getConnectLevel());
            Logger2.verbose(IdmServer.LOG_TAG, "rpcChannelType=" + rpcChannelStatus.getRpcChannelType());
            IdmService service = server.services.get(rpcChannelStatus.getServiceId());
            if (service == null) {
                Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onRpcChannelDisconnected:"
                        + " service not found for serviceId[" + rpcChannelStatus.getServiceId() + "]");
                return;
            }
            server.handler.post(() -> service.onRpcChannelDisconnected(
                    ConnectionParams.Builder.newBuilder()
                            .setHost(server.getClientId())
                            .setToken(rpcChannelStatus.getServiceId())
                            .setPort(rpcChannelStatus.getConnectLevel())
                            .setTimeout(rpcChannelStatus.getRpcChannelType())
                            .build()));
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onProcDetach(byte[] reqBytes) {
        Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onSetEventCallback: ignore the onSetEventCallback call");
    }

    @Override
    public void onProcSuspend(byte[] result) {
        IPCParam.OnBlockSendResult ipcBlockSendResult;
        try {
            ipcBlockSendResult = IPCParam.OnBlockSendResult.parseFrom(result);
        } catch (InvalidProtocolBufferException e) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onBlockSendResult: param parse failed");
            return;
        }

        String ack = ipcBlockSendResult.getHead().getAck();
        Pair<String, String> info = server.connectionCache.get(ack);
        if (info == null) {
            Logger2.warn(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onBlockSendResult: ack =" + ack + " not found");
            return;
        }

        final String clientId = info.first;
        final String connId = info.second;
        ResourceTrace.release(server.pendingConnections.peekLast());
        Logger2.warn(IdmServer.LOG_TAG, "onBlockSendResult: no blockTask found for blockId=" + clientId);
    }

    @Override
    public void onProcResume(byte[] configuration) {
        try {
            ConnectionConfiguration cc =
                    ConnectionConfiguration.create(IPCParam.Configuration.parseFrom(configuration));
            if (cc != null) cc.apply(server);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onProcPair(byte[] block, byte[] fragment) {
        IPCParam.OnBlockReceived ipcBlockReceived;
        try {
            ipcBlockReceived = IPCParam.OnBlockReceived.parseFrom(block);
        } catch (InvalidProtocolBufferException e) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId() + "]: onBlockReceived: param parse failed");
            return;
        }

        final IPCParam.BlockFragment fragmentProto = ipcBlockReceived.getBlockFragment();
        final String serviceId = ipcBlockReceived.getServiceId();
        IdmService service = server.services.get(serviceId);
        if (service == null) {
            Logger2.warn(IdmServer.LOG_TAG, "onBlockReceived: service=" + serviceId + " not found");
            return;
        }

        final String clientId = ipcBlockReceived.getClientId();
        final int blockId = fragmentProto.getBlockId();
        final int blockSize = fragmentProto.getBlockSize();
        final int fragmentOffset = fragmentProto.getFragmentOffset();
        final int fragmentSize = fragmentProto.getFragmentSize();

        // For example, client "c1" and block 3 give the key "c1:3".
        final String key = server.buildBlockKey(clientId, blockId);

        RecvBlockTask blockTask = server.aliveMap.get(key);
        if (blockTask == null) {
            blockTask = new RecvBlockTask(clientId, blockId, blockSize);
            blockTask.setResultListener(
                    new RecvTaskCallback(this, clientId, blockId, key, service));
            server.aliveMap.put(key, blockTask);
        }

        final RecvBlockTask bt = blockTask;
        // Posting hands fragments to receiveFragment one at a time, in arrival order, on the
        // handler's thread.
        server.handler.post(() -> bt.receiveFragment(fragmentOffset, fragmentSize, fragment));
    }

    /**
     * Runs on the handler. Connected and disconnected statuses update the server's connection
     * records before the service is called. A to-be-confirmed status that the service does not
     * handle (it returns false) is accepted automatically with the request's connection level.
     */
    public final void handleConnectStatus(IdmService service, int status, String clientId,
                                          Endpoint endpoint, ConnParam connParam) {
        // connection call back on the handler.
        server.handler.post(() -> {
            String serviceId = service.getServiceId();
            int connLevel = connParam.getConnLevel();

            // mark connect status
            if (status == ConnectStatus.CONN_STAT_CONNECTED.getCode()) {
                Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onConnectServiceStatus:"
                        + " service[" + serviceId + "] & client[" + clientId + "] connected");
                server.addConnection(clientId, serviceId, connLevel);
            }
            if (status == ConnectStatus.CONN_STAT_DISCONNECT.getCode()) {
                Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onConnectServiceStatus:"
                        + " service[" + serviceId + "] & client[" + clientId + "] disconnected");
                server.removeConnection(clientId, serviceId, connLevel);
            }
            if (!service.onServiceConnectStatus(status, clientId, endpoint, connParam)) {
                // 如果待确认的连接状态并没有被处理, 则自动确认连接
                if (status == ConnectStatus.CONN_STAT_TO_BE_CONFIRM.getCode()) {
                    Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                            + "]: onConnectServiceStatus: auto accept connection");
                    // Sends the connected status through sendServiceStatusResponse, so the service
                    // must still be in the map under serviceId.
                    server.acceptConnection(serviceId, clientId, connLevel);
                }
            }
        });
    }

    /**
     * First forwards the status to the service through postStatus. The six listed statuses keep
     * the registration. A stop-advertising success is logged as unexpected and also kept. Any
     * other status unregisters the service by removing it from the map.
     */
    public final void handleAdvertisingResult(IDMServiceProto.IDMAdvertisingResult advertisingResultProto) {
        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                + "]: onAdvertisingResult: \nadvertisingResultProto[" + advertisingResultProto + "]");
        String serviceId = advertisingResultProto.getServiceId();
        IdmService service = server.services.get(serviceId);
        if (service == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onAdvertisingResult:"
                    + " abort, can not find service for serviceId[" + serviceId + "]");
            return;
        }
        AdvertisingStatus advertisingStatus =
                AdvertisingStatus.fromCode(advertisingResultProto.getStatus());
        server.postStatus(service, advertisingStatus);
        // For example, ALREADY_ADVERTISING keeps the service, while ADV_ERR_SERVICE_ID_EMPTY
        // removes it.
        if (advertisingStatus != AdvertisingStatus.START_ADVERTISING_SUCCESS
                && advertisingStatus != AdvertisingStatus.ALREADY_ADVERTISING
                && advertisingStatus != AdvertisingStatus.UPDATE_ADVERTISING_SUCCESS
                && advertisingStatus != AdvertisingStatus.UPDATE_SERVICE_OPERATION_DENIED
                && advertisingStatus != AdvertisingStatus.UPDATE_SERVICE_UNNECESSARY
                && advertisingStatus != AdvertisingStatus.UPDATE_SERVICE_PARAM_ILLEGAL) {
            if (advertisingStatus == AdvertisingStatus.STOP_ADVERTISING_SUCCESS) {
                Logger2.warn(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onAdvertisingResult:"
                        + " [" + serviceId + "]unexpected advertising result"
                        + ", advertisingStatus[" + advertisingStatus + "]");
                return;
            }
            // Remove from the registered service map.
            // Means it's de-registered.
            server.services.remove(serviceId);

            Logger2.warn(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onAdvertisingResult:"
                    + " [" + serviceId + "]advertising not success"
                    + ", advertisingStatus[" + advertisingStatus + "]");
        }
    }

    /**
     * On the handler, the service is asked for a status first in every case. A reply carrying that
     * status is sent only when the client id is set, the remote version is at least 9, the remote
     * side is alive and the request subscribes. An empty client id or an old version calls
     * onSubscriptionSucceed directly instead. An unsubscribe gets no reply.
     */
    public final void handleSubscribeEvent(IdmService service, IDMServiceProto.IDMEvent subscribeEvent) {
        server.handler.post(() -> {
            String clientId = subscribeEvent.getClientId();
            int eventId = subscribeEvent.getEid();
            boolean subscribe = subscribeEvent.getEnable(); // true is subscribe, false is unSubscribe
            int status = service.onSubscribeEventStatus(clientId, eventId, subscribe);
            String serviceId = subscribeEvent.getServiceId();
            // An empty client id cannot be addressed in a reply, so the subscription is treated as
            // succeeded locally.
            if (clientId.isEmpty()) {
                Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onSubscribeEventStatus:"
                        + " subscriber info ins null, maybe from an old sdk"
                        + ", unable to reply subscribeEventResponse");
                service.onSubscriptionSucceed(clientId, eventId);
                return;
            }

            // mcApiVersion too low, cannot reply subscribeEventResponse, just call back onSubscriptionSucceed
            if (server.getServerVersion() < 9) {
                Logger2.info(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onSubscribeEventStatus:"
                        + " mi_connect_service version too low to reply subscribeEventResponse");
                service.onSubscriptionSucceed(clientId, eventId);
                return;
            }

            // When the remote side is not alive, nothing is sent and onSubscriptionSucceed is not
            // called.
            if (!server.isServiceAlive()) {
                return;
            }

            // all is checked, can reply the subscribeEventResponse
            if (subscribe) {
                // The reply carries the status that onSubscribeEventStatus returned above.
                IDMServiceProto.IDMEventResult eventResult = IDMServiceProto.IDMEventResult.newBuilder()
                        .setClientId(clientId)
                        .setEid(eventId)
                        .setServiceId(serviceId)
                        .setStatus(status)
                        .build();
                IPCParam.SubscribeEventResult subscribeEventResult = IPCParam.SubscribeEventResult.newBuilder()
                        .setEventResult(eventResult)
                        .build();
                try {
                    server.getService().sendSubscribeEventResult(server.getClientId(), subscribeEventResult.toByteArray());
                } catch (RemoteException e) {
                    Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
                }
            } else {
                // unSubscribe call, will not reply
                Logger2.info(IdmServer.LOG_TAG, "onSubscribeEventStatus: unSubscribe call, will not reply");
            }
        });
    }

    /**
     * Moves a service from its old id key to the new one and updates the service's own id. An
     * empty id, or no service under the old id, leaves the map unchanged.
     */
    public final void handleServiceChangedV1(IPCParam.ServiceOnServiceChanged serviceChangedProto) {
        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                + "]: onServiceChangedV1: "
                + "\nipcOnServiceChangedProto[" + serviceChangedProto + "]");
        String oldServiceId = serviceChangedProto.getServiceId();
        String newServiceId = serviceChangedProto.getNewServiceId();
        SubChangeType subChangeType = SubChangeType.fromValue(serviceChangedProto.getSubChangeTypeValue());
        if (oldServiceId.isEmpty()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onServiceChangedV1: oldServiceId is null");
            return;
        }

        if (newServiceId.isEmpty()) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onServiceChangedV1: newServiceId is null");
            return;
        }

        // Removal comes before the put, so old "a" and new "b" leave only "b" in the map.
        IdmService service = server.services.remove(oldServiceId);
        if (service == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onServiceChangedV1: "
                    + "service not found for oldServiceId[" + oldServiceId + "]");
            return;
        }
        service.setServiceId(newServiceId);
        server.services.put(service.getServiceId(), service);
    }

    /**
     * Keeps the map as it is and tells the service about an account change of the reported sub
     * type. This runs on the calling thread, not the handler.
     */
    public final void handleServiceChangedV2(IPCParam.ServiceOnServiceChanged serviceChangedProto) {
        Logger2.verbose(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                + "]: onServiceChangedV2: "
                + "\nipcOnServiceChangedProto[" + serviceChangedProto + "]");
        String oldServiceId = serviceChangedProto.getServiceId();
        IdmService service = server.services.get(oldServiceId);
        if (service == null) {
            Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                    + "]: onServiceChangedV2: "
                    + "service not found for serviceId[" + oldServiceId + "]");
            return;
        }
        SubChangeType subChangeType = SubChangeType.fromValue(serviceChangedProto.getSubChangeTypeValue());
        service.onAccountChanged(new AccountChange(subChangeType));
    }

    /**
     * On the handler, builds a response for every request and sends it if the remote side is
     * alive. A missing service gives a not-found response, and a null response from the service
     * gives a response-null error.
     */
    public final void handleRequest(IdmService service, IDMServiceProto.IDMRequest requestProto) {
        server.handler.post(() -> {
            IDMServiceProto.IDMResponse responseProto;
            if (service == null) {
                Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onRequest: registered service not found");
                // The error response is built from the request, so the remote caller still gets an
                // answer tied to that request.
                responseProto = ResponseBuilder.buildResponseFromStatus(ErrCode.ERR_SERVICE_NOT_FOUND,
                        requestProto, null);
            } else {
                // The requesting client's info is set through setThreadCallback only around
                // handleRequest and reset to null right after it returns.
                IdmService.setThreadCallback(new ClientInfo(requestProto.getClientId()));
                responseProto = service.handleRequest(requestProto);
                IdmService.setThreadCallback(null);
            }
            if (responseProto == null) {
                Logger2.error(IdmServer.LOG_TAG, "onRequest response null");
                Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onRequest: response is null");
                responseProto = ResponseBuilder.buildResponseFromStatus(ErrCode.ERR_RESPONSE_NULL,
                        requestProto, null);
            }

            // This is checked after the response is built, so service code has already run even
            // when the response is then dropped.
            if (!server.isServiceAlive()) {
                Logger2.error(IdmServer.LOG_TAG, "Id[" + server.getClientId()
                        + "]: onRequest: mi connect service current unavailable");
                return;
            }
            IPCParam.Response responseParamProto = IPCParam.Response.newBuilder()
                    .setIdmResponse(responseProto)
                    .build();
            try {
                server.getService().sendResponse(server.getClientId(), responseParamProto.toByteArray());
            } catch (RemoteException e) {
                Logger2.logThrowable(IdmServer.LOG_TAG, e.getMessage(), e);
            }
        });
    }
}
