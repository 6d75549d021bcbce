package app.idm.client;

import app.idm.code.AccountChange;
import app.idm.code.AdvertisingStatus;
import app.idm.code.EventCode;
import app.idm.code.SubsEventCode;
import app.idm.exception.EventCodeException;
import app.idm.exception.ProcessingException;
import app.idm.exception.ServiceException;
import app.idm.param.ConnParam;
import app.idm.param.ClientInfo;
import app.idm.param.ConnectionParams;
import app.idm.param.Endpoint;
import app.log2.Logger2;
import app.task.RecvTask;

import com.google.protobuf.ByteString;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.util.UUID;

/**
 * A service's identity for update() is its serviceId together with the final type, so the type
 * cannot change after construction.
 */
public abstract class IdmService {

    /**
     * Holds the ClientInfo per thread; each thread sees only the value it stored through
     * setThreadCallback.
     */
    public static final ThreadLocal<ClientInfo> threadCallback = new ThreadLocal<>();

    /**
     * dispatchEvent forwards each event here, passing sourceId and cryptoSend through unchanged.
     */
    public interface EventHandler{
        RecvTask invoke(Event event, String sourceId, boolean cryptoSend) throws EventCodeException;
    }

    public String serviceId;
    public String name;
    public final String type;
    public String superType;
    public byte[] appData;
    public Endpoint endpoint;

    public EventHandler callback;

    public static void setThreadCallback(ClientInfo callback){
        threadCallback.set(callback);
    }

    /**
     * The IDMService constructor.
     * Client should write its own IDMService constructor that inherits from this base class
     * to customize the type and superType.
     * Then implement handleRequest to process request.
     *
     * @param serviceId  The service ID; a random UUID is used when it is null or empty
     * @param name       The service name
     * @param type       The service type
     */
    public IdmService(String serviceId, String name, String type) {
        // A generated id differs on every construction, so two services built from a null id never
        // match each other in update().
        if (serviceId != null && !serviceId.isEmpty()) {
            this.serviceId = serviceId;
        } else {
            this.serviceId = UUID.randomUUID().toString();
        }
        this.name = name;
        this.type = type;
    }

    /**
     * The IDMService constructor by ProtoService.
     * Client should write its own IDMService constructor that inherits from this base class
     * to customize the type and superType.
     * Then implement handleRequest to process request.
     */
    public IdmService(IDMServiceProto.IDMService proto){
        // The delegated constructor runs first, so an empty service id in the proto also gets a
        // random UUID.
        this(proto.getServiceId(),proto.getName(),proto.getType());

        superType = proto.getSuperType();
        appData = proto.getAppData().toByteArray();
        endpoint= Endpoint.fromProto(proto.getEndpoint());

    }
    /**
     * Handles an incoming request and returns the response for it.
     */
    public abstract IDMServiceProto.IDMResponse handleRequest(IDMServiceProto.IDMRequest request);

    /**
     * Never returns null. An unset appData reads as an empty array, so toProto can always wrap the
     * result.
     */
    public byte[] getAppData() {
        return appData==null? new byte[0]:appData;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * A null superType or appData reaches the builder as "" or an empty array through the getters.
     * The endpoint is set only when present.
     */
    public IDMServiceProto.IDMService toProto(){
        IDMServiceProto.IDMService.Builder idmServiceBuilder = IDMServiceProto.IDMService.newBuilder()
                .setServiceId(serviceId)
                .setName(name)
                .setType(type)
                .setSuperType(getSuperType())
                .setAppData(ByteString.copyFrom(getAppData()));
        if (endpoint != null) {
            idmServiceBuilder.setEndpoint(endpoint.toProto());
        }
        return idmServiceBuilder.build();
    }

    public String getName() {return  name;}

    public String getServiceId() {return  serviceId;}

    public String getSuperType() {return  superType==null? "":superType;}

    public void setServiceId(String id) {serviceId=id;}
    public void setAppData(byte[] data) { this.appData=data;}
    public void setCallback(EventHandler callback) { this.callback=callback;}

    /**
     * Applies the proto only when both the service id and the type match this service. Otherwise
     * nothing changes and an error is logged.
     */
    public void update(IDMServiceProto.IDMService serviceProto) {
        String serviceIdFromProto = serviceProto.getServiceId();
        String typeFromProto = serviceProto.getType();
        if (serviceId.equals(serviceIdFromProto) && type.equals(typeFromProto)) {
            name = serviceProto.getName();
            appData = serviceProto.getAppData().toByteArray();
            // An existing endpoint is updated in place rather than replaced, so holders of that
            // object see the new values.
            if (endpoint != null) {
                endpoint.updateFrom(serviceProto.getEndpoint());
            } else {
                endpoint = Endpoint.fromProto(serviceProto.getEndpoint());
            }
        } else {
            Logger2.error("IDMService","Id["+ serviceId +"]: update: failed, proto's ServiceId["+ serviceIdFromProto+"] or type["+typeFromProto+"]" +
                    " does not match current serviceId["+serviceId+"] or type["+type+"]");
        }
    }

    
    /**
     * Binds one event id to its service. Status starts at 0 and changes only through setStatus.
     */
    public abstract static class Action {
        public int eventId;
        public IdmService service;
        public int status = 0;
    
        public Action(int eventId, IdmService service) {
            this.eventId = eventId;
            this.service = service;
        }
    
        public int getEventId() {
            return eventId;
        }
    
    
        public int getStatus() {
            return status;
        }
    
        public String getServiceId() {
            return service.getServiceId();
        }
    
        /**
         * Encodes the request parameters.
         */
        public abstract byte[] encodeRequest();
    
        /**
         * Decodes the given response data.
         */
        public abstract Object decode(byte[] data);
    
    
        public void setStatus(int status) {
            this.status = status;
        }
    
        public abstract byte[] encode();
        
    }
    
    /**
     * An action sent as a request to a service; its reply decodes to T.
     */
    public abstract static class Method<T> extends Action {
        public Method(int eventId, IdmService service) {
            super(eventId, service);
        }

        @Override
        public abstract T decode(byte[] data);
    }

    /**
     * Client service app should extend this class to implement your own event interface.
     *
     **/
    public abstract static class Event<T> {
        /**
         * The event id and service are fixed at construction; only status can change afterwards.
         */
        public final int eventId;
        public final IdmService service;
        public int status = 0;

        public Event(IdmService service,int eventId){
            this.service=service;
            this.eventId=eventId;
        }
        /**
         *
         * @return the status of this event
         */
        public int getStatus() {
            return status;
        }

        /**
         * Processes a received event message.
         *
         * @param msg the received message
         * @return the resulting data
         */
        public abstract byte[] process(byte[] msg) throws ProcessingException;



        public int getEventId(){
            return eventId;
        }

        /**
         * Delegates to the owning service, so this throws if the event was built with a null
         * service.
         */
        public String getServiceId(){
            return service.getServiceId();
        }
         /**
         * Decodes the given data.
         *
         * @param data the data to decode
         * @return the decoded data
         */
        public abstract T decode(byte[] data);

        public void setStatus(int status) { this.status = status;     }

        /**
         * @return the encoded data
         */
        public abstract byte[] encode();

        @Override
        public String toString() {
            return "eventClass[" + this.getClass().getName()
                    + "] serviceId[" + getServiceId()
                    + "] eid[" + getEventId() +"]";
        }

    }

    /**
     * Without a callback from setCallback, every event fails with
     * EVENT_ERR_EVENT_CALLBACK_NOT_SET_YET instead of being dropped silently.
     */
    public RecvTask dispatchEvent(Event event, String sourceId, boolean cryptoSend) throws EventCodeException {
        if(callback!=null)
            return callback.invoke(event,sourceId,cryptoSend);
        throw new ServiceException(EventCode.EVENT_ERR_EVENT_CALLBACK_NOT_SET_YET);
    }


    /**
     * The default only logs and returns false; subclasses override it to act on connection
     * changes.
     */
    public boolean onServiceConnectStatus(int status, String clientId, Endpoint endpoint, ConnParam connParam){
        Logger2.debug("IDMService", "onServiceConnectStatus request: default ")  ;
        return false;
    }
    /**
     * onSubscribeEventStatus. Client service app can override this function to get status of Event.
     *
     * @param eventId event id
     * @return status of the event, see SubsEventCode.
     */
    public int onSubscribeEventStatus(String serviceId, int eventId, boolean status) {
        Logger2.verbose("IDMService",  "Id["+getServiceId()+"]: onSubscribeEventStatus: \t" +
                "clientId["+serviceId+"]\teid["+eventId+"]\tenable["+status+"]");
        // The default reports the event as not found, so a service that offers events must
        // override this to accept subscriptions.
        return SubsEventCode.SUBS_EVENT_ERR_EVENT_NOT_FOUND.getCode();
    }

    public void onSubscriptionSucceed(String serviceId, int eventId) {
        Logger2.verbose("IDMService",  "Id["+getServiceId()+"]: onSubscriptionSucceed: \t" +
                "clientId["+serviceId+"]\teid["+eventId+"]");
    }

    public void onRpcChannelConnected(ConnectionParams connectionParams){
        Logger2.verbose("IDMService",  "onRpcChannelConnected: No Impl");
    }
    public void onRpcChannelDisconnected(ConnectionParams connectionParams){
        Logger2.verbose("IDMService",  "onRpcChannelDisconnected: No Impl");
    }

    /**
     * onAdvertisingResult - Advertising result callback.
     *
     */
    public void onAdvertisingResult(AdvertisingStatus status) {
        Logger2.verbose("IDMService",  "Id["+getServiceId()+"]: onAdvertisingResult: \tstatus["+status+"]");
    }

     /**
     * onAccountChanged - Account changed callback.
     *
     * @param accountChange includes the account change type
     */
    public void onAccountChanged(AccountChange accountChange) {
        Logger2.verbose("IDMService",  "Id["+getServiceId()+"]: onAccountChanged: \tchangeType="+accountChange.changeType);
    }

    /**
     * value must not be null, because its length is logged.
     */
    public void onBlockDataReceived(String sourceId, byte[] value) {
        Logger2.verbose("IDMService",  "Id["+getServiceId()+"]: onBlockDataReceived: \t" +
                "clientId["+sourceId+"]\tdata(len)["+value.length+"]");
    }

}
