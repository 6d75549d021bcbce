/*
 * Client side of remote service access over IPC to the service object returned by getService(). It
 * discovers services, connects to them, sends request/response calls and manages event
 * subscriptions. Outgoing operations build IPCParam protobuf messages and call that service.
 * Results come back through ClientStub, which completes futures held in four concurrent maps:
 * pending requests by request id, subscription calls and event handlers by "serviceId:eid", and
 * discovered services by service id. App callbacks go through ClientCallback and are usually
 * posted to handler. registerClient must store the callback before statuses can be reported, and
 * onDestroy fails the outstanding futures.
 */
package app.idm.client;

import com.xiaomi.idm.compat.proto.IPCParam.IdentifyParam;

import app.connection.ipc.IdmClientCallback;
import app.idm.code.ConnectStatus;
import app.idm.code.DiscoveryError;
import app.idm.code.ErrCode;
import app.idm.code.SubsEventCode;
import app.idm.exception.ErrorCodeException;
import app.idm.exception.SubscribeException;
import app.idm.param.ConnParam;
import app.idm.param.ConnectionParams;
import app.idm.param.Endpoint;
import app.log2.Logger2;
import app.task.RecvTask;

import android.content.Context;
import android.os.RemoteException;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.idm.compat.proto.IPCParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IdmClient extends MiConnectClient {
    /**
     * In-flight RPCs keyed by request id. request() fills it, ClientStub.onResponse completes
     * entries, and removeDoneRequests drops finished ones. Inserts, lookups in onResponse and the
     * purge all synchronize on this map object.
     */
    private final ConcurrentHashMap<String, RmiCall> pendingRequests;
    /**
     * Subscription calls awaiting a result, keyed "serviceId:eid". While a key is present,
     * subscribeEvent returns SUBS_EVENT_ERR_REPEATED_REQUEST for it.
     */
    private final ConcurrentHashMap<String, SubscribeCall> subscriptions;
    /**
     * Event handlers that ClientStub.onEvent looks up, under the same keys. An entry outlives its
     * SubscribeCall and stays until unsubscribe or a failed subscribe removes it.
     */
    private final ConcurrentHashMap<String, IdmService.Event> subscribedEvents;
    /**
     * Services by service id, filled by ClientStub. It is cleared by stopDiscovery, and by
     * startDiscovery when discovery is not already running.
     */
    private final ConcurrentHashMap<String, IdmService> discoveredServices;

    private final ServiceFactory serviceFactory;
    /**
     * Binder callback object handed to the service in registerClient; it holds a back-reference to
     * this client.
     */
    private final IdmClientCallback clientStub;
    // 客户端回调对象
    private IdmClient.ClientCallback callback;
    /**
     * true表示正在通过Mi Connect进行服务发现
     */
    private AtomicBoolean discovering = new AtomicBoolean(false);

    public IdmClient(final Context context, String clientId, ServiceFactory serviceFactory,
                     ServiceListener serviceListener) {
        // The superclass receives the application context instead of the context passed in.
        super(context.getApplicationContext(), clientId, serviceListener);
        // The stub only stores this reference in its constructor, so creating it before the maps
        // are assigned is fine.
        this.clientStub = new ClientStub(this);
        this.serviceFactory = serviceFactory;
        this.subscribedEvents = new ConcurrentHashMap<>();
        this.subscriptions = new ConcurrentHashMap<>();
        this.pendingRequests = new ConcurrentHashMap<>();
        this.discoveredServices = new ConcurrentHashMap<>();
    }

    /**
     * These static helpers let ClientStub reach private state and callbacks. The map getters
     * return the fields themselves, not copies, so changes made through them act on this client
     * directly.
     */
    public static void notifyServiceConnectStatus(IdmClient client, int status, String serviceId,
                                                  Endpoint endpointId, ConnParam param) {
        client.callOnServiceConnectStatus(status, serviceId, endpointId, param);
    }

    public static void notifyInvitationConnection(IdmClient client, int code, String inviteString) {
        client.callOnInvitationConnection(code, inviteString);
    }

    public static void notifyDiscoveryResult(IdmClient client, int status) {
        client.callOnDiscoveryResult(status);
    }

    public static ConcurrentHashMap<String, SubscribeCall> getSubscriptions(IdmClient client) {
        return client.subscriptions;
    }

    public static void clearDoneSubscribes(IdmClient client) {
        client.removeDoneSubscriptions();
    }

    /**
     * Block keys share the "serviceId:id" form with event keys, e.g. service "svc" and block 7
     * give "svc:7". Blocks live in aliveMap and events in separate maps, so equal strings do not
     * collide.
     */
    public static String makeBlockKey(IdmClient client, String serviceId, int blockId) {
        return client.makeKey(serviceId, blockId);
    }

    public static ClientCallback getCallback(IdmClient client) {
        return client.callback;
    }

    public static ServiceFactory getServiceFactory(IdmClient client) {
        return client.serviceFactory;
    }

    public static ConcurrentHashMap<String, IdmService> getServices(IdmClient client) {
        return client.discoveredServices;
    }

    public static void removeService(IdmClient client, String serviceId) {
        client.removeServiceRecords(serviceId);
    }

    public static ConcurrentHashMap<String, RmiCall> getRequests(IdmClient client) {
        return client.pendingRequests;
    }

    public static void clearDoneRequests(IdmClient client) {
        client.removeDoneRequests();
    }

    public static ConcurrentHashMap<String, IdmService.Event> getSubscribedEvents(IdmClient client) {
        return client.subscribedEvents;
    }

    /**
     * Joins id and number with a colon. makeEventKey, subscribeEvent and unsubscribeEvent build
     * the same form inline, so all of them must stay in step for lookups to match.
     */
    private String makeKey(String sID, int what) {
        return sID + ":" + what;
    }

    /**
     * bCallback is true for a subscribe and false for an unsubscribe; the message is stamped with
     * this client's id.
     */
    private IDMServiceProto.IDMEvent createEvent(String serviceId, int what, boolean bCallback) {
        return IDMServiceProto.IDMEvent.newBuilder()
                .setServiceId(serviceId)
                .setEid(what)
                .setIsCallback(bCallback)
                .setClientId(this.getClientId())
                .build();
    }

    @Override
    public byte[] getIdHash() {
        return super.getIdHash();
    }

    /**
     * IDMClient回调类：远程服务被发现、更新、丢失，以及连接状态、发现状态变化时回调。
     */
    public static abstract class ClientCallback {
        /**
         * 已发现的远程服务有变更时的回调方法。
         *
         * @param service 变更的远程服务
         */
        public abstract void onServiceUpdated(IdmService service);

        /**
         * 远程服务第一次被发现时，会回调该方法。
         *
         * @param service 第一次被发现的远程服务
         */
        public abstract void onServiceFound(IdmService service);

        /**
         * 远程服务丢失时回调。
         *
         * @param service 丢失的远程服务
         */
        public void onServiceLost(IdmService service) {
            Logger2.debug("IDMClient",
                    "onServiceLost, service name = [%s]\n" + "" + "serviceId = [%s]", service.getName(),
                    service.getServiceId());
        }

        /**
         * 远程服务的连接状态变化时，会回调该方法。
         *
         * @param status     连接状态。连接状态可通过{@link ConnectStatus}查看。
         * @param serviceId  服务的唯一标识
         * @param endpointId 通信中端设备的设备信息对象
         * @param param      连接相关的参数
         * @return 返回false且状态为待确认时，将自动接受连接
         */
        public abstract boolean onConnectStatus(int status, String serviceId, Endpoint endpointId, ConnParam param);

        /**
         * 通知发现事件的状态时，会回调该方法。
         *
         * @param status 发现事件的状态
         */
        public void onDiscoveryResult(int status) {
            Logger2.debug("IDMClient", "onDiscoveryResult, status = [%d]", status);
        }

        /**
         * 邀请被接受时回调
         */
        public void onInvitationAccepted(IdmService service) {
            Logger2.debug("IDMClient",
                    "onInvitationAccepted, service name = [%s]\n" + "serviceId = " + "[%s]", service.getName(),
                    service.getServiceId());
        }

        /**
         * 收到连接邀请时回调。
         *
         * @param code      邀请结果码
         * @param inviteStr 邀请字符串
         */
        public void onInviteConnection(int code, String inviteStr) {
            Logger2.debug("IDMClient", "onInviteConnection, code = [%d], inviteStr = [%s]", code,
                    inviteStr);
        }

        /**
         * The default only logs the length. data is the assembled block passed by
         * ClientRecvTaskCallback and must be non-null, because data.length is read.
         */
        public void onBlockReceived(String serviceId, byte[] data) {
            Logger2.debug("IDMClient", "onBlockReceived, serviceId = " + serviceId + " data(len) = " +
                    data.length);
        }


        public void onMiIdentityChanged(String newIdHash, String subChangeType) {
            Logger2.debug("IDMClient", "onMiIdentityChanged, newIdHash = [%s], subChangeType = [%s]",
                    newIdHash, subChangeType);
        }

        /**
         * These defaults only log. The ConnectionParams argument carries client id, service id,
         * connect level and channel type in the fields ClientStub packs them into.
         */
        public void onRpcChannelConnected(ConnectionParams connectionParams) {
            Logger2.verbose("IDMClient", "onRpcChannelConnected: No Impl");
        }

        public void onRpcChannelDisconnected(ConnectionParams connectionParams) {
            Logger2.verbose("IDMClient", "onRpcChannelDisconnected: No Impl");
        }

    }

    // 单个请求（RPC）
    public static class RmiCall {
        /**
         * action encodes the request and later decodes the response. request is kept so
         * removeServiceRecords can match calls by service id. future is completed by onResponse,
         * by a negative synchronous code, by service loss or by onDestroy.
         */
        public IdmService.Method action;
        public RecvTask future;
        public IDMServiceProto.IDMRequest request;

        public RmiCall(IdmService.Method action, IDMServiceProto.IDMRequest request) {
            this.action = action;
            this.request = request;
            this.future = new RecvTask();
        }
    }

    // 单个订阅事件（RPC）
    public static class SubscribeCall {

        /**
         * event is the subscribe message, which removeServiceRecords uses to match the service id.
         * future receives the remote result code that subscribeEvent waits on.
         */
        public IDMServiceProto.IDMEvent event;
        public IdmService.Event param;
        public RecvTask future;

        public SubscribeCall(IDMServiceProto.IDMEvent event, IdmService.Event param) {
            this.event = event;
            this.param = param;
            this.future = new RecvTask();
        }
    }

    /**
     * 注册客户端回调对象。
     *
     * @param listener 客户端回调对象
     * @return 成功返回0，否则返回-1
     */
    public int registerClient(final ClientCallback listener, IdentifyParam params) {
        Objects.requireNonNull(listener, "IDMClientCallback is not allowed to be null");
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: registerIDM: " + " clientCallback[" + listener + "] identifyParam[" + params + "]");
        if (isServiceAlive()) {
            try {
                // The callback is stored before the remote call, so it stays set even when that
                // call throws or returns a different id.
                this.callback = listener;
                // z1 registers the stub along with a fixed SDK version and returns the registered
                // id. Only an exact match with this client's id counts as success; null or a
                // different id yields -1.
                String serviceId = getService().z1(this.getClientId(), IPCParam.RegisterIDMClient.newBuilder().setSdkVersion(3001953).build().toByteArray(), clientStub);
                if (serviceId != null && serviceId.equals(this.getClientId())) {
                    return 0;
                }
            } catch (RemoteException e) {
                Logger2.logThrowable("IDMClient", e.toString(), e);
            }
        }
        return -1;
    }

    /**
     * 开始进行服务发现。
     *
     * <i>注意：在启动发现之前接入方需要通过
     * {@link IdmClient#registerClient(ClientCallback, IdentifyParam)}注册回调对象。</i>
     *
     * @see ClientCallback#onServiceFound
     * @param builder 搜索参数
     */
    public void startDiscovery(final DiscoveryParamBuilder builder) {
        Objects.requireNonNull(builder, "StartDiscoveryParamBuilder is not allowed to be null here");
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: startDiscovery: " + " paramBuilder[" + builder + "]");
        // 确保 mi_connect_service 当前可用
        if (isServiceAlive()) {
            // Security type 2 needs server version 14 or above. Otherwise the error goes straight
            // to the callback on the calling thread, without a handler post, and discovery is not
            // started.
            if (builder.serviceSecurityType == 2 && this.getServerVersion() < 14) {
                Logger2.error("IDMClient", "MiConnect Version too low to offline verify account, version=" + this.getServerVersion());
                callback.onDiscoveryResult(DiscoveryError.DISC_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT.getCode());
                return;
            }
            // Only a fresh discovery clears the cache. Starting again while discovering keeps
            // services already found, so a rediscovered one is reported as updated rather than
            // found again.
            if (!discovering.get()) {
                discoveredServices.clear();
            }
            IPCParam.StartDiscovery ipcStartDiscoveryProto = IPCParam.StartDiscovery.newBuilder()
                    .addAllServiceTypes(ServiceFilter.getTypes(builder.serviceFilter))
                    .addAllServiceUuids(ServiceFilter.getUuids(builder.serviceFilter))
                    .setDiscType(builder.discType).setServiceSecurityType(builder.serviceSecurityType).setAppParam(builder.appParam.toAppParam()).build();
            try {
                discovering.set(true);
                getService().C(this.getClientId(), ipcStartDiscoveryProto.toByteArray());

            } catch (RemoteException e) {
                Logger2.logThrowable("IDMClient", e.toString(), e);
            }
        } else {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: startDiscovery: " + "mi_connect_service current unavailable");
        }
    }

    /**
     * 停止服务发现，并清空已发现的服务。
     */
    public void stopDiscovery() {
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: stopDiscovery");

        // 确保 mi_connect_service 当前可用
        if (isServiceAlive()) {
            try {
                // The cache is cleared only after y0 returns. On a RemoteException the flag is
                // already false but the discovered services remain.
                discovering.set(false);
                getService().y0(this.getClientId(), null);
                discoveredServices.clear();
            } catch (RemoteException e) {
                Logger2.logThrowable("IDMClient", e.toString(), e);
            }
        } else {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: stopDiscovery: " + "mi_connect_service current unavailable");
        }
    }

    /**
     * 连接远程服务。
     *
     * @param builder 连接远程服务的参数
     * @return 连接远程服务的IDMService实例
     */
    public IdmService connectService(final ConnectParamBuilder builder) {
        // builder.idmService must be set, via the constructor that takes a service, because every
        // branch reads it.
        Objects.requireNonNull(builder, "ConnectServiceParamBuilder is not allowed to be null here");
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: connectService: " + " connParamBuilder[" + builder + "]");

        // 如果当前设备版本过低则使用本地回调告知接入方，服务连接失败，不支持离线账号
        if (builder.serviceSecurityType == 2 && this.getServerVersion() < 14) {
            Logger2.error("IDMClient", "MiConnect Version too low to offline verify account, version=" + this.getServerVersion());
            Endpoint endpointId = Endpoint.fromProto(builder.idmService.getEndpoint());
            ConnParam param = new ConnParam();
            param.setConnLevel(builder.connLevel);
            param.setIdhash(endpointId.getIdhash());
            param.setLinkRole(ConnParam.LinkRole.MC_LINK_ROLE_NONE);
            param.setExtraData(builder.extraData);
            callOnServiceConnectStatus(ConnectStatus.CONN_STAT_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT.getCode(), builder.idmService.getServiceId(), endpointId, param);
        } else {
            IPCParam.ConnectService connParam = IPCParam.ConnectService.newBuilder()
                    .setIdmService(builder.idmService)
                    .setCommType(builder.commType)
                    .setCommDataType(builder.commDataType)
                    .setConnLevel(builder.connLevel)
                    .setVerifySameAccount(builder.verifySameAccount)
                    .setServiceSecurityType(builder.serviceSecurityType)
                    .setPrivateData(ByteString.copyFrom(builder.extraData))
                    .setLinkRole(builder.linkRole)
                    .addAllRpcChannel(builder.extras)
                    .setConnectModel(ConnectParamBuilder.getConnectModel(builder))
                    .setConnectFlowFlag(ConnectParamBuilder.getConnectFlowFlag(builder))
                    .build();
            try {
                getService().A1(getClientId(), connParam.toByteArray());
            } catch (RemoteException e) {
                Logger2.logThrowable("IDMClient", e.getMessage(), e);
            }
        }

        // Either way a service object is returned: the cached discovered one if present, otherwise
        // a fresh factory instance. That instance is not stored, so repeated calls for an
        // undiscovered service return different objects.
        IdmService idmService = discoveredServices.get(builder.idmService.getServiceId());
        if (idmService != null) return idmService;

        return serviceFactory.create(this, builder.idmService);
    }

    /**
     * 断开某个连接。
     *
     * @param serviceId 服务的唯一标识Id
     * @param connLevel 断开链路的连接级别
     */
    public void disconnectService(String serviceId, int connLevel) {
        Objects.requireNonNull(serviceId, "serviceId is not allowed to be null here");
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: disconnectService: " + " serviceId[" + serviceId + "] connLevel[" + connLevel + "]");

        // Sends the service id and connection level to g2. A RemoteException is only logged, and
        // the caller gets no result.
        IPCParam.DisconnectService disconnectServiceProto = IPCParam.DisconnectService.newBuilder()
                .setServiceId(serviceId).setConnLevel(connLevel).build();
        try {
            getService().g2(this.getClientId(), disconnectServiceProto.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }
    }

    /**
     * 订阅或取消订阅远程服务的事件。
     *
     * @param event 事件的编号等信息
     * @param bEnable true为订阅，false为取消订阅
     * @return 订阅结果码
     */
    public int setEventCallback(final IdmService.Event event, boolean bEnable) {
        Logger2.info("IDMClient", "setEventCallback: " + bEnable);
        if (bEnable) {
            return this.subscribeEvent(event);
        }

        return this.unsubscribeEvent(event);
    }

    /**
     * Returns the service's synchronous reply bytes, or null when the service is not alive or the
     * call throws. request() maps null to ERR_RESPONSE_NULL.
     */
    byte[] sendRequest(IDMServiceProto.IDMRequest requestProto) {
        if (!isServiceAlive()) {
            return null;
        }

        try {
            IPCParam.Request ipcRequest = IPCParam.Request.newBuilder()
                    .setIdmRequest(requestProto).build();

            return this.getService().Y0(this.getClientId(),
                    ipcRequest.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
            return null;
        }
    }


    /**
     * Sends one RPC and returns its future at once. The call is registered in pendingRequests
     * before sending, so an asynchronous onResponse can find it. The synchronous reply is
     * inspected only for its code; a negative code fails the future immediately. Otherwise the
     * future is completed later by ClientStub.onResponse, by service loss or by onDestroy.
     */
    public RecvTask request(IdmService.Method action) {
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: request: " + " action[" + action.getClass() + "] action aid[" + action.getEventId() + "]");

        // 判断传入的classType值是否小于16
        if (action.getStatus() > 0 && action.getStatus() < 16) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: " + "action.classType=[" + action.getStatus() + "], classType value < 16");
            return new RecvTask().setException(new ErrorCodeException(ErrCode.ERR_CLASSTYPE_INVALID));
        }

        IDMServiceProto.IDMRequest idmRequest = IDMServiceProto.IDMRequest.newBuilder()
                .setServiceId(action.getServiceId())
                .setEid(action.getEventId())
                .setRequestId(nextId())
                .setClientId(this.getClientId())
                .setClassType(action.getStatus())
                .setRequest(ByteString.copyFrom(action.encode())).build();

        String requestId = idmRequest.getRequestId();
        RmiCall rmiCall = new RmiCall(action, idmRequest);

        synchronized (pendingRequests) {
            pendingRequests.put(requestId, rmiCall);
        }

        byte[] responses = sendRequest(idmRequest);
        int responseCode;

        if (responses == null) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: request: Response bytes null when do request");
            responseCode = ErrCode.ERR_RESPONSE_NULL.getCode();
        } else {
            IDMServiceProto.IDMResponse responseProto = null;
            try {
                responseProto = IDMServiceProto.IDMResponse.parseFrom(responses);
            } catch (InvalidProtocolBufferException e) {
                Logger2.logThrowable("IDMClient", e.getMessage(), e);
            }

            if (responseProto == null) {
                Logger2.error("IDMClient", "Response parse error when do request");
                responseCode = ErrCode.ERR_RESPONSE_PARSE.getCode();
            } else {
                responseCode = responseProto.getCode();
            }
        }

        // Only negative codes fail the future here; a non-negative code leaves it for the
        // asynchronous response.
        if (responseCode < 0) {
            Logger2.error("IDMClient", "Error when do request responseCode = " + responseCode);
            rmiCall.future.setException(new ErrorCodeException(ErrCode.fromCode(responseCode)));
        }

        // Purges done calls, including this one if it has just failed. A call still pending stays
        // until its response, service loss or destroy.
        removeDoneRequests();
        return rmiCall.future;
    }

    /**
     * Registers the call and its handler under "serviceId:eid" and sends the subscribe message. It
     * then blocks the calling thread for up to 5 seconds until ClientStub.onSubscribeEventResult
     * sets the remote code. A negative result removes both entries, whether it comes from sending
     * or from the wait. A non-negative result keeps the handler so onEvent can deliver events.
     */
    private int subscribeEvent(final IdmService.Event event) {
        Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: " + " event[" + event.getClass() + "] event eid[" + event.getEventId() + "] event serviceId[" + event.getServiceId() + "]");

        String serviceId = event.getServiceId();
        int eventId = event.getEventId();
        String key = serviceId + ":" + eventId;
        if (subscriptions.containsKey(key)) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: SUBS_EVENT_ERR_REPEATED_REQUEST");
            return SubsEventCode.SUBS_EVENT_ERR_REPEATED_REQUEST.getCode();
        }

        if (!isServiceAlive()) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: SUBS_EVENT_ERR_LOCAL_SERVICE_NOT_AVAILABLE");
            return SubsEventCode.SUBS_EVENT_ERR_LOCAL_SERVICE_NOT_AVAILABLE.getCode();
        }

        IDMServiceProto.IDMEvent request = createEvent(serviceId, eventId, true);
        SubscribeCall call = new SubscribeCall(request, event);
        // Both maps are filled before sending, so a result or event arriving right after c2 finds
        // its entry.
        subscriptions.put(key, call); //subscriptions记录在这里
        subscribedEvents.put(key, event); //事件的回调 subscribeEvents记录在这

        int ret = sendEventCallback(request);
        if (ret < 0) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: sendSetEventCallback: error, remove");
            subscriptions.remove(key);
            subscribedEvents.remove(key);
            return ret;
        }

        // The call entry is dropped so it cannot block a later subscribe for the same key. Success
        // is returned at once while the handler stays registered.
        if (this.getServerVersion() < 9) { //过低mi_connect_service不回调订阅结果，直接视为订阅成功
            subscriptions.remove(key);
            subscribedEvents.put(key, event);
            Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: sgetServiceApiVersion() < MIN_AIDL_VERSION_SUPPORT_REI_EVENT");
            return SubsEventCode.SUBS_EVENT_SUBSCRIBE_SUCCESS.getCode();
        }

        try {
            // The future's value is cast to int. Interruption or cancellation, an exception set on
            // the future (service loss or destroy) and a timeout each map to their own
            // SubsEventCode.
            ret = (int) call.future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | CancellationException e) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: InterruptedException or CancellationException");
            ret = SubsEventCode.SUBS_EVENT_ERR_CANCELED.getCode();
        } catch (ExecutionException e) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: ExecutionException");
            ret = SubsEventCode.SUBS_EVENT_ERR_FUTURE_EXCEPTION.getCode();
        } catch (TimeoutException e) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: TimeoutException");
            ret = SubsEventCode.SUBS_EVENT_ERR_TIMEOUT.getCode();
        }

        if (ret < 0) {
            Logger2.error("IDMClient", "Id[" + this.getClientId() + "]: subscribeEvent: ret < 0, remove");
            subscribedEvents.remove(key);
            subscriptions.remove(key); //订阅失败后把订阅记录删除
            return ret;
        }

        return ret;
    }

    /**
     * Removes the handler first, so onEvent drops events from then on, then sends the unsubscribe
     * message. It reports success whatever the service returns.
     */
    private int unsubscribeEvent(final IdmService.Event event) {
        Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: unsubscribeEvent: " + " event[" + event.getClass() + "] event eid[" + event.getEventId() + "] event serviceId[" + event.getServiceId() + "]");
        String serviceId = event.getServiceId();
        int eventId = event.getEventId();
        String key = serviceId + ":" + eventId;
        subscribedEvents.remove(key);

        IDMServiceProto.IDMEvent eventRequest = createEvent(serviceId, eventId, false);
        sendEventCallback(eventRequest);

        return SubsEventCode.SUBS_EVENT_UNSUBSCRIBE_SUCCESS.getCode();
    }

    /**
     * Returns c2's result, or -1 when the call throws RemoteException; subscribeEvent treats any
     * negative value as failure.
     */
    private int sendEventCallback(IDMServiceProto.IDMEvent eventRequestProto) {
        IPCParam.SetEventCallback ipcSetEventCallbackProto = IPCParam.SetEventCallback.newBuilder()
                .setIdmEvent(eventRequestProto).build();

        try {
            return this.getService().c2(this.getClientId(), ipcSetEventCallbackProto.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Public form of the key that ClientStub uses for subscription results and events, e.g.
     * ("svc", 5) gives "svc:5".
     */
    public String makeEventKey(String serviceId, int eId) {
        return serviceId + ":" + eId;
    }

    /**
     * Fails each pending request and subscription whose service id matches, then purges all done
     * entries, including those just failed. Handlers in subscribedEvents are left in place.
     */
    private void removeServiceRecords(String serviceId) {
        Collection<RmiCall> reqSet = this.pendingRequests.values();
        for (RmiCall call : reqSet) {
            if (call.request.getServiceId().equals(serviceId)) {
                call.future.setException(new ErrorCodeException(ErrCode.ERR_SERVICE_LOST.getCode()));
            }
        }

        Collection<SubscribeCall> subsSet = this.subscriptions.values();
        for (SubscribeCall call : subsSet) {
            if (call.event.getServiceId().equals(serviceId)) {
                call.future.setException(new SubscribeException(SubsEventCode.SUBS_EVENT_ERR_SERVICE_LOST));
            }
        }

        removeDoneRequests();
        removeDoneSubscriptions();
    }

    /**
     * Removing through the map while iterating is allowed because ConcurrentHashMap iterators are
     * weakly consistent and do not throw ConcurrentModificationException. The lock keeps
     * request()'s insert and onResponse's lookup from interleaving with the purge.
     */
    private void removeDoneRequests() {
        synchronized (this.pendingRequests) {
            Iterator<Map.Entry<String, RmiCall>> it = this.pendingRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RmiCall> entry = it.next();
                if (entry.getValue().future.isDone()) {
                    this.pendingRequests.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Same purge for subscriptions. Other accesses to this map do not take the lock and rely on
     * ConcurrentHashMap's own thread safety.
     */
    private void removeDoneSubscriptions() {
        synchronized (this.subscriptions) {
            Iterator<Map.Entry<String, SubscribeCall>> it = this.subscriptions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SubscribeCall> entry = it.next();
                if (entry.getValue().future.isDone()) {
                    this.subscriptions.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Runs on the handler, where a null param means connection level 0. CONNECTED and DISCONNECT
     * update the base class's connection records before the app callback sees the status. If the
     * callback returns false for CONN_STAT_TO_BE_CONFIRM, the connection is accepted automatically
     * at that level. Returning true leaves acceptance to the app through acceptConnection.
     */
    private void callOnServiceConnectStatus(final int status, final String serviceId,
                                            final Endpoint endpointId, final ConnParam param) {
        handler.post(() -> {
            int connLevel = 0;
            if (null != param) {
                connLevel = param.getConnLevel();
            } else {
                Logger2.warn("IDMClient", "ConnParam is null");
            }
            if (status == ConnectStatus.CONN_STAT_CONNECTED.getCode()) {
                Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: onServiceConnectStatus: " + "service[" + serviceId + "] connected");
                addConnection(this.getClientId(), serviceId, connLevel);
            }

            if (status == ConnectStatus.CONN_STAT_DISCONNECT.getCode()) {
                Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: onServiceConnectStatus: " + "service[" + serviceId + "] disconnected");
                removeConnection(this.getClientId(), serviceId, connLevel);
            }
            boolean consumed = this.callback.onConnectStatus(status, serviceId, endpointId, param);
            if (!consumed) {
                if (status == ConnectStatus.CONN_STAT_TO_BE_CONFIRM.getCode()) {
                    Logger2.info("IDMClient", "Id[" + this.getClientId() + "]: onServiceConnectStatus: " + "auto accept connection for service[" + serviceId + "]");
                    this.acceptConnection(serviceId, connLevel);
                }
            }
        });

    }

    /**
     * Posts the invitation code and string to the callback on the handler and logs whether the
     * post was queued.
     */
    private void callOnInvitationConnection(final int code, final String inviteString) {
        Logger2.verbose("IDMClient", "callOnInvitationConnection: " + " code[" + code + "]" + " inviteString[" + inviteString + "]begin");
        boolean result = this.handler.post(() -> {
            this.callback.onInviteConnection(code, inviteString);
        });

        Logger2.verbose("IDMClient", "callOnInvitationConnection: " + " code[" + code + "]" + " inviteString[" + inviteString + "]posted[" + result + "]end");
    }

    /**
     * Posts the discovery status to the callback on the handler and logs whether the post was
     * queued.
     */
    private void callOnDiscoveryResult(int status) {
        Logger2.verbose("IDMClient", "callOnDiscoveryResult: " + " status[" + status + "]begin");
        boolean result = this.handler.post(() -> {
            this.callback.onDiscoveryResult(status);
        });

        Logger2.verbose("IDMClient", "callOnDiscoveryResult: " + " status[" + status + "]posted[" + result + "]end");
    }

    /**
     * Also callable by the app after returning true from onConnectStatus. It sends the service id
     * and level to M1 and logs any RemoteException.
     */
    public void acceptConnection(String serviceId, int connLevel) {
        Logger2.verbose("IDMClient", "Id[" + this.getClientId() + "]: acceptConnection: " + " serviceId[" + serviceId + "] connLevel[" + connLevel + "]");

        IPCParam.ClientAcceptConnection clientAcceptConnectionProto = IPCParam.ClientAcceptConnection.newBuilder()
                .setServiceId(serviceId).setConnLevel(connLevel).build();

        try {
            getService().M1(this.getClientId(), clientAcceptConnectionProto.toByteArray());
        } catch (RemoteException e) {
            Logger2.logThrowable("IDMClient", e.getMessage(), e);
        }
    }

    /**
     * Unregisters with the service when it is alive, then fails each outstanding request and
     * subscription. Callers waiting on those futures, such as subscribeEvent's timed get, wake
     * with an error instead of timing out. The base class is torn down last.
     */
    @Override
    public void onDestroy() {
        Logger2.debug("IDMClient", "Id[" + this.getClientId() + "]: doDestroy");
        if (isServiceAlive()) {
            try {
                getService().G0(this.getClientId());
            } catch (RemoteException e) {
                Logger2.logThrowable("IDMClient", e.toString(), e);
            }
        }
        for (RmiCall call : pendingRequests.values()) {
            call.future.setException(new ErrorCodeException(ErrCode.ERR_CLIENT_DESTROYED));
        }

        for (SubscribeCall call : subscriptions.values()) {
            call.future.setException(new SubscribeException(SubsEventCode.SUBS_EVENT_ERR_CLIENT_DESTROYED));
        }
        super.onDestroy();
    }

    /**
     * addType rejects null. The lists are handed by reference to startDiscovery, where protobuf's
     * addAll copies them into the message.
     */
    public static class ServiceFilter { // 服务发现过滤器

        private final List<String> types = new ArrayList<>();
        private final List<String> uuids = new ArrayList<>();

        public ServiceFilter addType(String type) {
            Objects.requireNonNull(type, "<type> param is not allowed to be null");
            types.add(type);
            return this;
        }

        static List<String> getUuids(ServiceFilter filter) {
            return filter.uuids;
        }

        static List<String> getTypes(ServiceFilter filter) {
            return filter.types;
        }

        @Override
        public String toString() {
            return "ServiceFilter{" + "types=" + types + ", uuids=" + uuids + '}';
        }
    }


    /**
     * Defaults are discType 195, security type 0 and a new AppParam, and startDiscovery reads the
     * fields directly. serviceFilter must be non-null because its lists are read there, and
     * security type 2 triggers the server-version check.
     */
    public static final class DiscoveryParamBuilder {
        int discType;
        int serviceSecurityType;
        ServiceFilter serviceFilter;
        AppParam appParam;

        public DiscoveryParamBuilder(ServiceFilter serviceFilter) {
            this.serviceFilter = serviceFilter;
            this.discType = 195;
            this.serviceSecurityType = 0;
            this.appParam = new AppParam();
        }

        public DiscoveryParamBuilder setDiscType(int discType) {
            this.discType = discType;
            return this;
        }

        public DiscoveryParamBuilder setSecurityType(int serviceSecurityType) {
            this.serviceSecurityType = serviceSecurityType;
            return this;
        }

        @Override
        public String toString() {
            return "StartDiscoveryParamBuilder{" + "discType=" + discType + ", serviceSecurityType=" + serviceSecurityType + ", serviceFilter=" + serviceFilter + ", AppParam[" + appParam + "]" + '}';
        }
    }

    /**
     * Defaults are commType 8, commDataType 4, level 0, no security, empty extra data and an empty
     * rpc-channel list. linkRole, connectModel and connectFlowFlag stay 0.
     */
    public static final class ConnectParamBuilder {
        int commDataType;
        int commType;
        int connLevel;
        boolean verifySameAccount; // 安全类型非0时为true
        int serviceSecurityType;
        IDMServiceProto.IDMService idmService;
        byte[] extraData;
        List extras;
        int linkRole;
        int connectModel;
        int connectFlowFlag;

        public ConnectParamBuilder() {
            this.commType = 8;
            this.commDataType = 4;
            this.connLevel = 0;
            this.verifySameAccount = false;
            this.serviceSecurityType = 0;
            this.extraData = new byte[0];
            this.extras = new ArrayList<>();
            connectFlowFlag = 0;
        }

        /**
         * Use this constructor for connectService, which reads idmService in every branch; the
         * no-argument one leaves it null.
         */
        public ConnectParamBuilder(IDMServiceProto.IDMService idmService) {
            this();
            this.idmService = idmService;
        }

        public static int getConnectModel(ConnectParamBuilder builder) {
            return builder.connectModel;
        }

        public static int getConnectFlowFlag(ConnectParamBuilder builder) {
            return builder.connectFlowFlag;
        }

        public ConnectParamBuilder setCommDataType(int commDataType) {
            this.commDataType = commDataType;
            return this;
        }

        public ConnectParamBuilder setCommType(int commType) {
            this.commType = commType;
            return this;
        }

        public ConnectParamBuilder setConnLevel(int connLevel) {
            this.connLevel = connLevel;
            return this;
        }

        public ConnectParamBuilder setLinkRole(int linkRole) {
            this.linkRole = linkRole;
            return this;
        }

        /**
         * On the normal connectService path extraData is copied with ByteString.copyFrom, which
         * throws on null, so pass an empty array instead of null.
         */
        public ConnectParamBuilder setExtraData(byte[] extraData) {
            this.extraData = extraData;
            return this;
        }

        /**
         * Any nonzero type also sets verifySameAccount; e.g. 2 gives true and 0 gives false.
         */
        public ConnectParamBuilder setSecurityType(int serviceSecurityType) {
            this.verifySameAccount = serviceSecurityType != 0;
            this.serviceSecurityType = serviceSecurityType;
            return this;
        }

        @Override
        public String toString() {
            return "CSParamBuilder{" + "\n" + "idmService[" + idmService + "]\n" + "commType[" + commType + "]\n" + "commDataType[" + commDataType + "]\n" + "connLevel[" + connLevel + "]\n" + "verifySameAccount[" + verifySameAccount + "]\n" + "serviceSecurityType[" + serviceSecurityType + "]\n" + "linkRole[" + linkRole + "]\n" + "connectModel[" + connectModel + "]\n" + "connectFlowFlag[" + connectFlowFlag + "]" + '}';
        }
    }

}
