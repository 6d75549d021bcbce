/*
 * Receives the remote service's callbacks as protobuf-encoded byte buffers and parses each into
 * its IPCParam message. It then updates the owning IdmClient's shared state: discovered services,
 * pending requests, subscription calls, subscribed event handlers and the aliveMap of block tasks.
 * When a handler fails to parse its message, or a required field is unset, the message is logged
 * and dropped. ClientCallback calls made here are posted to client.handler, so app code runs on
 * that handler's thread while map updates run on the incoming IPC thread. Private client state is
 * reached only through IdmClient's static accessors, which return the live maps.
 */
package app.idm.client;

import app.connection.ipc.IdmClientCallback;
import app.idm.code.ErrCode;
import app.idm.code.EventCode;
import app.idm.config.ConnectionConfiguration;
import app.idm.exception.ProcessingException;
import app.idm.param.ConnParam;
import app.idm.param.ConnectionParams;
import app.idm.param.Endpoint;
import app.log2.Logger2;
import app.task.RecvBlockTask;
import trace.ResourceTrace;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.idm.compat.proto.IPCParam;

import java.util.Objects;

// IDMClient 注册的回调对象，用来接收服务发现、连接状态、事件和响应等回调
public class ClientStub extends IdmClientCallback.Stub {

    /**
     * The client whose maps, handler and callback these handlers read and change; set once in the
     * constructor.
     */
    final IdmClient client;

    public ClientStub(IdmClient client) {
        this.client = client;
    }

    /**
     * Parses an OnServiceFound message and merges its service into the discovered-services map. A
     * service id already present is updated in place and reported as updated. A new id is built by
     * the service factory, cached and reported as found. Both the callback and the factory must be
     * registered first; otherwise the message is dropped and nothing is cached.
     */
    @Override
    public void onDisconnected(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + client.getClientId() + "]: onServiceFound");
        // 发现回调和服务工厂必须设置，如果没有设置，则不处理，不存入缓存
        if (IdmClient.getCallback(client) == null || IdmClient.getServiceFactory(client) == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceFound: callback or service factory not set");
            return;
        }

        IPCParam.OnServiceFound ipcOnServiceFoundProto = null;
        try {
            ipcOnServiceFoundProto = IPCParam.OnServiceFound.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }


        // parseFrom throws rather than returning null, so a null here means the exception above
        // was caught and logged.
        if (ipcOnServiceFoundProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceFound: ipcOnServiceFoundProto parse failed");
            return;
        }


        // Protobuf getters return a default instance for an unset field, so hasIdmService is what
        // tells a missing service apart from an empty one.
        if (!ipcOnServiceFoundProto.hasIdmService()) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceFound: serviceProto not set in ipcOnServiceFoundProto");
            return;
        }

        IDMServiceProto.IDMService serviceProto = ipcOnServiceFoundProto.getIdmService();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceFound: " + "\n" + "serviceProto[" + serviceProto + "]");
        IdmService idmService = IdmClient.getServices(client).get(serviceProto.getServiceId());
        if (idmService != null) { // 如果已经存在，则更新属性即可
            idmService.update(serviceProto);
            notifyServiceUpdated(idmService);
        } else { // 首次发现远程服务
            idmService = IdmClient.getServiceFactory(client).create(client, serviceProto);
            // If the factory returns null for an unhandled service type, this throws
            // NullPointerException naming the type, and the service is neither cached nor
            // reported.
            Objects.requireNonNull(idmService,
                    "parse service failed, service factory can not parse serviceType = " + serviceProto.getType());
            IdmClient.getServices(client).put(idmService.getServiceId(), idmService);
            notifyServiceFound(idmService);
        }
    }

    /**
     * Completes the SubscribeCall that subscribeEvent is blocked on. The key is rebuilt with
     * makeEventKey in the same "serviceId:eid" form that subscribeEvent uses, e.g. "svc:5". A
     * result with no matching call is logged and ignored, for example one arriving after the wait
     * timed out and the entry was removed.
     */
    @Override
    public void onSubscribeEventResult(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onSubscribeEventResult");
        IPCParam.OnSubscribeEventResult ipcOnSubscribeEventResultProto = null;
        try {
            ipcOnSubscribeEventResultProto = IPCParam.OnSubscribeEventResult.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnSubscribeEventResultProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onSubscribeEventResult: ipcOnSubscribeEventResultProto parse failed");
            return;
        }

        if (!ipcOnSubscribeEventResultProto.hasEventResult()) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onSubscribeEventResult: eventResultProto not set in ipcOnSubscribeEventResultProto");
            return;
        }



        IDMServiceProto.IDMEventResult eventResultProto = ipcOnSubscribeEventResultProto.getEventResult();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onSubscribeEventResult: \neventResultProto[" + eventResultProto + "]");
        String serviceId = eventResultProto.getServiceId();
        int eid = eventResultProto.getEid();
        int resultCode = eventResultProto.getCode();
        String key = this.client.makeEventKey(serviceId, eid);

        IdmClient.SubscribeCall subsEventCall = IdmClient.getSubscriptions(client).get(key);

        if (subsEventCall == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onSubscribeEventResult: subsEventCall not found");
            return;
        }

        // The remote code becomes the future's value and wakes subscribeEvent's timed get;
        // subscribeEvent treats a negative value as failure.
        subsEventCall.future.setResult(resultCode);
        // Purges every subscription whose future is done, including this one. A later subscribe
        // for the same key is then not rejected as a repeated request.
        IdmClient.clearDoneSubscribes(client);

    }

    /**
     * Parses an OnServiceConnectStatus message and converts its endpoint and connection parameters
     * from proto form. It then forwards status, service id, endpoint and ConnParam to IdmClient,
     * which posts the handling to the handler thread. A null buffer is rejected before parsing,
     * and a parse failure returns at once.
     */
    @Override
    public void onConnectRequest(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceConnectStatus");
        if (ipcBuffer == null) {
            Logger2.error("IDMClient", "onServiceConnectStatus: param is null");
            return;
        }
        IPCParam.OnServiceConnectStatus ipcParam = null;
        try {
            ipcParam = IPCParam.OnServiceConnectStatus.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
            return;
        }

        int status = ipcParam.getStatus();
        String serviceId = ipcParam.getServiceId();
        IDMServiceProto.Endpoint endpointProto = ipcParam.getEndpoint();
        IDMServiceProto.ConnParam connParamProto = ipcParam.getConnParam();

        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceConnectStatus: " + "\t" + "status[" + status + "]\t" + "serviceId[" + serviceId + "]\t" + "endpointProto[" + endpointProto + "]\t" + "connParamProto[" + connParamProto + "]");

        Endpoint endpointId = Endpoint.fromProto(endpointProto);

        ConnParam connParam = ConnParam.fromProto(connParamProto);

        IdmClient.notifyServiceConnectStatus(client, status, serviceId, endpointId, connParam);
    }

    /**
     * Parses an OnInviteConnection message and passes its code and invite string to IdmClient,
     * which posts them to ClientCallback.onInviteConnection.
     */
    @Override
    public void onInviteConnection(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onInviteConnection");
        IPCParam.OnInviteConnection ipcOnInviteConnectionProto = null;
        try {
            ipcOnInviteConnectionProto = IPCParam.OnInviteConnection.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnInviteConnectionProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onInviteConnection: ipcOnInviteConnectionProto parse failed");
            return;
        }


        int code = ipcOnInviteConnectionProto.getCode();
        String inviteString = ipcOnInviteConnectionProto.getInviteStr();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onInviteConnection: \ncode[" + code + "]\ninviteString[" + inviteString + "]");
        IdmClient.notifyInvitationConnection(client, code, inviteString);
    }

    /**
     * Parses an OnInvitationAccepted message. A service already in the map is updated in place;
     * otherwise the factory builds one. If the factory returns null the message is dropped without
     * a log, unlike the found path, which throws.
     */
    @Override
    public void onPeerFound(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onInvitationAccepted");
        IPCParam.OnInvitationAccepted ipcOnInvitationAcceptedProto = null;
        try {
            ipcOnInvitationAcceptedProto = IPCParam.OnInvitationAccepted.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnInvitationAcceptedProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onInvitationAccepted: ipcOnInvitationAcceptedProto parse failed");
            return;
        }

        if (!ipcOnInvitationAcceptedProto.hasIdmService()) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onInvitationAccepted: serviceProto not set in ipcOnInvitationAcceptedProto");
            return;
        }

        IDMServiceProto.IDMService serviceProto = ipcOnInvitationAcceptedProto.getIdmService();

        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onInvitationAccepted: \nserviceProto[" + serviceProto + "]");

        IdmService idmService;

        if (IdmClient.getServices(client).containsKey(serviceProto.getServiceId())) {
            idmService = IdmClient.getServices(client).get(serviceProto.getServiceId());
            idmService.update(serviceProto);
        } else {
            idmService = IdmClient.getServiceFactory(client).create(client, serviceProto);
        }

        if (idmService != null) {
            // For an existing service this re-puts the same object. For a new one it adds the
            // service to the discovered services, so an accepted invitation also makes the service
            // discoverable by id.
            IdmClient.getServices(client).put(idmService.getServiceId(), idmService);
            notifyInvitationAccepted(idmService);
        }
    }

    /**
     * Forwards the discovery status code to IdmClient, which posts it to
     * ClientCallback.onDiscoveryResult.
     */
    @Override
    public void onDiscoveryResult(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onDiscoveryResult");
        IPCParam.OnDiscoveryResult ipcOnDiscoveryResultProto = null;
        try {
            ipcOnDiscoveryResultProto = IPCParam.OnDiscoveryResult.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnDiscoveryResultProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onDiscoveryResult: ipcOnDiscoveryResultProto parse failed");
            return;
        }

        int status = ipcOnDiscoveryResultProto.getStatus();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onDiscoveryResult: \n" + "status[" + status + "]");
        IdmClient.notifyDiscoveryResult(client, status);
    }

    /**
     * Removes a lost service and fails everything tied to it. The map entry goes first, then
     * onServiceLost is queued on the handler. Finally removeService fails that service's pending
     * requests and subscriptions and purges them.
     */
    @Override
    public void onServiceLost(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceLost");
        IPCParam.OnServiceLost ipcOnServiceLostProto = null;
        try {
            ipcOnServiceLostProto = IPCParam.OnServiceLost.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnServiceLostProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceLost: ipcOnServiceLostProto parse failed");
            return;
        }

        String serviceId = ipcOnServiceLostProto.getServiceId();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceLost: \n" + "serviceId[" + serviceId + "]");
        IdmService idmService = null;

        // An empty service id skips the lookup and is handled like an unknown id.
        if (!serviceId.isEmpty()) {
            idmService = IdmClient.getServices(client).get(serviceId);
        }

        if (idmService == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onServiceLost: abort, no service found for serviceId[" + serviceId + "]");
            return;
        }

        IdmClient.getServices(client).remove(idmService.getServiceId());
        notifyServiceLost(idmService);
        // This runs synchronously while the onServiceLost callback is only queued, so waiting
        // request futures can fail before the app hears of the loss.
        IdmClient.removeService(client, idmService.getServiceId());
    }

    /**
     * Reports an account change as the new id hash plus the sub-change type's enum constant name
     * as a string. An empty or null hash is logged and not reported, though the values are still
     * logged first.
     */
    @Override
    public void onAccountChanged(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onAccountChanged");
        IPCParam.ClientOnAccountChanged clientOnAccountChangeProto = null;
        try {
            clientOnAccountChangeProto = IPCParam.ClientOnAccountChanged.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (clientOnAccountChangeProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onAccountChanged: ipcOnAccountChangedProto parse failed");
            return;
        }

        String newIdHash = clientOnAccountChangeProto.getNewIdHash();
        IDMServiceProto.OnAccountChangeResult.SubChangeType changeType = clientOnAccountChangeProto.getSubChangeType();

        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onAccountChanged: \n" + "newIdHash[" + newIdHash + "]\n" + "subChangeType[" + changeType.name() + "]");

        if (TextUtils.isEmpty(newIdHash)) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onAccountChanged: newIdHash is empty!");
            return;
        }

        notifyAccountChanged(newIdHash, changeType.name());
    }

    /**
     * Delivers a pushed event to the handler that subscribeEvent stored in subscribedEvents under
     * "serviceId:eid". Events for keys with no handler are logged and dropped, for example after
     * unsubscribeEvent removed it. Processing and any reply happen later on the handler thread in
     * dispatchEvent.
     */
    @Override
    public void onEvent(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent");
        // on event request
        IPCParam.OnEventRequest onEventRequestProto = null;
        try {
            onEventRequestProto = IPCParam.OnEventRequest.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (onEventRequestProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: ipcOnEventRequestProto parse failed");
            return;
        }

        if (!onEventRequestProto.hasIdmEvent()) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: eventRequest proto not set in ipcOnEventRequestProto");
            return;
        }

        IDMServiceProto.IDMEvent eventRequestProto = onEventRequestProto.getIdmEvent();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: \neventRequest[" + eventRequestProto + "]");

        String serviceId = eventRequestProto.getServiceId();
        int eid = eventRequestProto.getEid();
        // toByteArray copies the payload into a new array, which the posted task then uses.
        byte[] event = eventRequestProto.getEvent().toByteArray();
        String key = this.client.makeEventKey(serviceId, eid);
        Logger2.info("IDMClient", "onEvent: eid: " + eid);
        // find event and process
        IdmService.Event reiEvent = IdmClient.getSubscribedEvents(client).get(key);
        if (reiEvent == null) {
            Logger2.error("IDMClient", "onEvent: reiEvent not found");
            return;
        }

        dispatchEvent(reiEvent, event, eventRequestProto);
    }

    /**
     * Completes the RmiCall for an asynchronous response, matched by request id. On
     * REQUEST_SUCCEED the payload is decoded by the call's Method and set as the result. A decode
     * ProcessingException or any other code fails the future instead. Every done request is then
     * purged from the map.
     */
    @Override
    public void onResponse(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onResponse");
        IPCParam.OnResponse ipcOnResponseProto = null;
        try {
            ipcOnResponseProto = IPCParam.OnResponse.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        if (ipcOnResponseProto == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onResponse: ipcOnResponseProto parse failed");
            return;
        }

        if (!ipcOnResponseProto.hasIdmResponse()) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onResponse: responseProto not set in ipcOnResponseProto");
            return;
        }

        IDMServiceProto.IDMResponse responseProto = ipcOnResponseProto.getIdmResponse();
        Logger2.verbose("IDMClient", "Id[" + this.client.getClientId() + "]: onResponse: \n" + "responseProto[" + responseProto + "]");

        String requestId = responseProto.getRequestId();
        IdmClient.RmiCall rmiCall;
        // Reads under the same lock that request() holds while inserting and removeDoneRequests
        // holds while purging.
        synchronized (IdmClient.getRequests(client)) {
            rmiCall = IdmClient.getRequests(client).get(requestId);
        }

        if (rmiCall == null) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onResponse: no rmiCall found for requestId[" + requestId + "]");
            return;
        }

        if (responseProto.getCode() == ErrCode.REQUEST_SUCCEED.getCode()) {
            try {
                completeRequest(rmiCall, responseProto.getResponse().toByteArray());
            } catch (ProcessingException e) {
                Logger2.logThrowable("IDMClient", e.getMessage(), e);
                rmiCall.future.setException(e);

            }
        } else {
            // Other codes become a plain Throwable whose message is a small JSON object carrying
            // the code as a string, e.g. code -3 gives {"code":"-3"}.
            rmiCall.future.setException(new Throwable("{" + "\"code\":" + "\"" + responseProto.getCode() + "\"" + "}"));
        }

        IdmClient.clearDoneRequests(client);

    }

    /**
     * Decodes with the same Method object that encoded the request, so the result type is the one
     * that action produces. A ProcessingException propagates to onResponse, which fails the
     * future.
     */
    private void completeRequest(IdmClient.RmiCall rmiCall, byte[] ipcBuffer) throws ProcessingException {
        Object result = rmiCall.action.decode(ipcBuffer);
        rmiCall.future.setResult(result);
    }

    /**
     * Parses an RpcChannelStatus message and reports it on the handler as onRpcChannelConnected.
     * The values are packed into ConnectionParams fields: host holds this client's id, token the
     * service id, port the connect level and timeout the channel type. A receiver must read them
     * back from those fields.
     */
    @Override
    public void onErrorReported(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onRpcChannelConnected");
        try {
            IPCParam.RpcChannelStatus rpcChannelStatus = IPCParam.RpcChannelStatus.parseFrom(ipcBuffer);
            Logger2.verbose("IDMClient", "serviceId=" + rpcChannelStatus.getServiceId());
            Logger2.verbose("IDMClient", "connectLevel=" + rpcChannelStatus.getConnectLevel());
            Logger2.verbose("IDMClient", "rpcChannelType=" + rpcChannelStatus.getRpcChannelType());

            client.handler.post(() -> {
                IdmClient.getCallback(client).onRpcChannelConnected(ConnectionParams.Builder.newBuilder()
                        .setHost(client.getClientId())
                        .setToken(rpcChannelStatus.getServiceId())
                        .setPort(rpcChannelStatus.getConnectLevel())
                        .setTimeout(rpcChannelStatus.getRpcChannelType())
                        .build());
            });
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }
    }

    /**
     * Same parsing and field packing as onErrorReported, but the status is reported as
     * onRpcChannelDisconnected.
     */
    @Override
    public void onStatusChanged(byte[] ipcBuffer) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onRpcChannelDisconnected");
        try {
            IPCParam.RpcChannelStatus rpcChannelStatus = IPCParam.RpcChannelStatus.parseFrom(ipcBuffer);
            Logger2.verbose("IDMClient", "serviceId=" + rpcChannelStatus.getServiceId());
            Logger2.verbose("IDMClient", "connectLevel=" + rpcChannelStatus.getConnectLevel());
            Logger2.verbose("IDMClient", "rpcChannelType=" + rpcChannelStatus.getRpcChannelType());

            client.handler.post(() -> {
                IdmClient.getCallback(client).onRpcChannelDisconnected(ConnectionParams.Builder.newBuilder()
                        .setHost(client.getClientId())
                        .setToken(rpcChannelStatus.getServiceId())
                        .setPort(rpcChannelStatus.getConnectLevel())
                        .setTimeout(rpcChannelStatus.getRpcChannelType())
                        .build());
            });
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }
    }

    /**
     * Feeds one fragment of an incoming data block into its reassembly task. Fragments are matched
     * to a RecvBlockTask in aliveMap by the block key "serviceId:blockId". The first fragment for
     * a key creates the task with the block's total size and a ClientRecvTaskCallback, which
     * removes the entry when the task succeeds or fails. The fragment bytes arrive in a separate
     * argument from the header buffer.
     */
    @Override
    public void onPairResult(byte[] ipcBuffer, byte[] fragmentData) {
        IPCParam.OnBlockReceived param;
        try {
            param = IPCParam.OnBlockReceived.parseFrom(ipcBuffer);
        } catch (InvalidProtocolBufferException e) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onBlockReceived: param parse failed");
            return;
        }

        IPCParam.BlockFragment fragmentProto = param.getBlockFragment();
        String serviceId = param.getServiceId();
        int blockId = fragmentProto.getBlockId();
        int blockSize = fragmentProto.getBlockSize();
        int offset = fragmentProto.getFragmentOffset();
        int size = fragmentProto.getFragmentSize();
        String key = IdmClient.makeBlockKey(this.client, serviceId, blockId);
        // The cast expects every entry under a block key to be a RecvBlockTask, which holds for
        // the entries this method puts.
        RecvBlockTask task = (RecvBlockTask) this.client.aliveMap.get(key);
        if (task == null) {
            task = new RecvBlockTask(serviceId, blockId, blockSize);
            task.setResultListener(new ClientRecvTaskCallback(this, serviceId,
                    blockId, key));
            this.client.aliveMap.put(key, task);
        }

        // A separate variable is needed because the lambda may only capture an effectively final
        // local, and task may be reassigned above.
        RecvBlockTask finalTask = task;
        // Fragments are applied on the handler thread in posting order rather than on the IPC
        // thread. Offset and size are passed through unchanged from the fragment header.
        this.client.handler.post(() -> finalTask.receiveFragment(offset, size, fragmentData));
    }

    /**
     * Parses a Configuration message and applies the result to the client when
     * ConnectionConfiguration.create returns non-null; a null result leaves the client unchanged.
     */
    @Override
    public void onTimeout(byte[] bytes) {
        try {
            ConnectionConfiguration config = ConnectionConfiguration.create(IPCParam.Configuration.parseFrom(bytes));
            if (null != config) {
                config.apply(client);
            }
        } catch (InvalidProtocolBufferException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }
    }

    /**
     * Looks up the (blockId, taskId) pair stored in connectionCache under the result header's ack
     * string, and logs and ignores an unknown ack. For a known ack it releases the trace resource
     * of the last pending connection and logs the ids.
     */
    @Override
    public void onBlockSendResult(byte[] bytes) {
        Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onBlockSendResult");
        IPCParam.OnBlockSendResult sendResult;
        try {
            sendResult = IPCParam.OnBlockSendResult.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            Logger2.error("IDMClient", "Id[" + this.client.getClientId() + "]: onBlockSendResult: param parse failed");
            return;
        }

        String ack = sendResult.getHead().getAck();
        Pair pair = (Pair) this.client.connectionCache.get(ack);
        if (null == pair) {
            Logger2.warn("IDMClient", "Id[" + this.client.getClientId() + "]: onBlockSendResult: ack =" + ack + " not found");
            return;
        }

        String blockId = (String) pair.first;
        String taskId = (String) pair.second;

        ResourceTrace.release(this.client.pendingConnections.peekLast());
        Logger2.warn("IDMClient", "onBlockSendResult: no blockTask found for blockId=" + blockId + " taskId=" + taskId);

    }

    /**
     * These notify helpers post to client.handler, so the ClientCallback methods run on the
     * handler's thread rather than on the IPC thread that delivered the message.
     */
    private void notifyServiceFound(final IdmService idmService) {
        client.handler.post(() -> IdmClient.getCallback(client).onServiceFound(idmService));
    }

    private void notifyServiceUpdated(final IdmService idmService) {
        client.handler.post(() -> IdmClient.getCallback(client).onServiceUpdated(idmService));
    }

    private void notifyServiceLost(final IdmService idmService) {
        client.handler.post(() -> IdmClient.getCallback(client).onServiceLost(idmService));
    }

    /**
     * Handler.post returns false when its looper is exiting, in which case the callback does not
     * run; the logs record that result.
     */
    private void notifyInvitationAccepted(final IdmService service) {
        Logger2.verbose("IDMClient", "callOnInvitationAccepted: " + " service[" + service + "]begin");
        boolean result = client.handler.post(() -> IdmClient.getCallback(client).onInvitationAccepted(service));
        Logger2.verbose("IDMClient", "callOnInvitationAccepted: " + " service[" + service + "]posted[" + result + "]");
    }

    /**
     * Calls onMiIdentityChanged with the hash and type name, with the same post-result logging as
     * notifyInvitationAccepted.
     */
    private void notifyAccountChanged(final String newIdHash, final String subChangeType) {
        Logger2.verbose("IDMClient", "callAccountChanged: " + " newIdHash[" + newIdHash + "] changeType[" + subChangeType + "]begin");
        boolean result = client.handler.post(() -> IdmClient.getCallback(client).onMiIdentityChanged(newIdHash, subChangeType));
        Logger2.verbose("IDMClient", "callAccountChanged: " + " newIdHash[" + newIdHash + "] changeType[" + subChangeType + "]posted[" + result + "]end");
    }

    /**
     * Runs the event handler on the handler thread and can send its reply back through the
     * service. A reply goes out only if every condition holds: processing succeeds, the event has
     * a sender client id (empty means not point-to-point), the handler returned non-null bytes,
     * the server version is at least 9, and the service is alive. The response echoes the event's
     * service id and request id with EVENT_SUCCESS.
     */
    private void dispatchEvent(final IdmService.Event reiEvent, final byte[] event,
                               final IDMServiceProto.IDMEvent eventRequestProto) {
        // 在handler线程上处理事件，需要时回复事件发送方
        client.handler.post(() -> {
            byte[] reply = null;
            try {
                reply = reiEvent.process(event);
            } catch (ProcessingException e) {
                Logger2.logThrowable("IDMClient", e.getMessage(), e);
                return;
            }

            String clientId = eventRequestProto.getClientId();
            if (clientId.isEmpty()) {
                Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: event clientId is null," +
                        " indicate that is not an p2p event, should not reply");
                return;
            }

            if (reply == null) {
                Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: event"
                        + " response is null, indicate that is a void event");
                return;
            }


            if (this.client.getServerVersion() < 9) {
                Logger2.debug("IDMClient", "Id[" + this.client.getClientId() + "]: onEvent: " +
                        "mi_connect_service's version on current device is too low to support event response");
                return;
            }

            if (this.client.isServiceAlive()) {
                IDMServiceProto.IDMEventResponse responseProto = IDMServiceProto.IDMEventResponse.newBuilder()
                        .setClientId(clientId)
                        .setServiceId(eventRequestProto.getServiceId())
                        .setCode(EventCode.EVENT_SUCCESS.getCode())
                        .setMsg(EventCode.EVENT_SUCCESS.getMessage())
                        .setRequestId(eventRequestProto.getRequestId())
                        .setResponse(ByteString.copyFrom(reply))
                        .build();

                IPCParam.EventResponse ipcOnEventResponseProto = IPCParam.EventResponse.newBuilder()
                        .setEventResponse(responseProto).build();

                Logger2.debug("IDMClient", "onEvent: response to event sender client[" + clientId + "]");

                try {
                    // J0 receives this client's id and the serialized EventResponse. A
                    // RemoteException is only logged, and the sender then gets no reply.
                    this.client.getService().J0(client.getClientId(), ipcOnEventResponseProto.toByteArray());
                } catch (RemoteException e) {
                    Logger2.logThrowable("IDMClient", e.getMessage(), e);
                }
            }
        });
    }
}
