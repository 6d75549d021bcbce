package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

        public interface f extends bg {
        }
        
        public interface b_2 extends bg {
        }
        
        public interface a_2 extends bg {
        }
        
        public interface ah extends bg {
        }

        public interface as extends bg {
        }
        
        public static final class OnSubscribeEventRequest extends GeneratedMessageLite<OnSubscribeEventRequest, OnSubscribeEventRequest.a_2> implements ah {
            
            public static final class a_2 extends GeneratedMessageLite.a_2<OnSubscribeEventRequest, OnSubscribeEventRequest.a_2> implements ah {
                private a_2() {
                    super(OnSubscribeEventRequest.DEFAULT_INSTANCE);
                }
            }
            
            private static final OnSubscribeEventRequest DEFAULT_INSTANCE = new OnSubscribeEventRequest();
            private static volatile bt<OnSubscribeEventRequest> PARSER;
            public static final int SUBSEVENTREQUEST_FIELD_NUMBER = 1;
            private IDMServiceProto.IDMEvent subsEventRequest_;
            
            private OnSubscribeEventRequest() {
            }
            
            static {
                GeneratedMessageLite.registerDefaultInstance(OnSubscribeEventRequest.class, DEFAULT_INSTANCE);
            }
            
            public boolean hasSubsEventRequest() {
                return this.subsEventRequest_ != null;
            }
            
            public IDMServiceProto.IDMEvent getSubsEventRequest() {
                return this.subsEventRequest_ == null ? IDMServiceProto.IDMEvent.getDefaultInstance() : this.subsEventRequest_;
            }
            
            private void setSubsEventRequest(IDMServiceProto.IDMEvent value) {
                value.getClass();
                this.subsEventRequest_ = value;
            }
            
            private void mergeSubsEventRequest(IDMServiceProto.IDMEvent value) {
                value.getClass();
                if (this.subsEventRequest_ == null || this.subsEventRequest_ == IDMServiceProto.IDMEvent.getDefaultInstance()) {
                    this.subsEventRequest_ = value;
                } else {
                    this.subsEventRequest_ = (IDMServiceProto.IDMEvent) ((IDMServiceProto.IDMEvent.a_2) IDMServiceProto.IDMEvent.newBuilder(this.subsEventRequest_).b(value)).d();
                }
            }
            
            private void clearSubsEventRequest() {
                this.subsEventRequest_ = null;
            }
            
            public static OnSubscribeEventRequest parseFrom(ByteBuffer data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static OnSubscribeEventRequest parseFrom(ByteBuffer data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest parseFrom(com.google.protobuf.j data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static OnSubscribeEventRequest parseFrom(com.google.protobuf.j data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest parseFrom(byte[] data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static OnSubscribeEventRequest parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest parseFrom(InputStream input) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }
            
            public static OnSubscribeEventRequest parseFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }
            
            public static OnSubscribeEventRequest parseDelimitedFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }
            
            public static OnSubscribeEventRequest parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static OnSubscribeEventRequest.a_2 newBuilder() {
                return (OnSubscribeEventRequest.a_2) DEFAULT_INSTANCE.createBuilder();
            }
            
            public static OnSubscribeEventRequest.a_2 newBuilder(OnSubscribeEventRequest prototype) {
                return (OnSubscribeEventRequest.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
            }
            
            @Override
            protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        OnSubscribeEventRequest onSubscribeEventRequest = new OnSubscribeEventRequest();
                        return onSubscribeEventRequest;
                    case NEW_BUILDER:
                        OnSubscribeEventRequest.a_2 builder = new OnSubscribeEventRequest.a_2();
                        return builder;
                    case BUILD_MESSAGE_INFO:
                        Object[] objects = {"subsEventRequest_"};
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", objects);
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        // Lazily create the shared parser with double-checked locking.
                        bt<OnSubscribeEventRequest> parser = PARSER;
                        if (parser == null) {
                            synchronized (OnSubscribeEventRequest.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            
            public static OnSubscribeEventRequest getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }
            
            public static bt<OnSubscribeEventRequest> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }
        }
        
        public static final class ServiceOnServiceChanged extends GeneratedMessageLite<ServiceOnServiceChanged, ServiceOnServiceChanged.a_2> implements as {
            
            public static final class a_2 extends GeneratedMessageLite.a_2<ServiceOnServiceChanged, ServiceOnServiceChanged.a_2> implements as {
                private a_2() {
                    super(ServiceOnServiceChanged.DEFAULT_INSTANCE);
                }
            }

            public enum b_2
                    implements com.google.protobuf.ak.c_2 {
                LOGIN(0),
                LOGOUT(1),
                CHANGE(2),
                UNRECOGNIZED(-1);
                private static final com.google.protobuf.ak.d_2<ServiceOnServiceChanged.b_2> internalValueMap =
                        new com.google.protobuf.ak.d_2<ServiceOnServiceChanged.b_2>() {
                            @Override
                            public ServiceOnServiceChanged.b_2 findValueByNumber(int number) {
                                return ServiceOnServiceChanged.b_2.forNumber(number);
                            }
                        };
                private final int value;
                
                private b_2(int value) {
                    this.value = value;
                }
                
                public static ServiceOnServiceChanged.b_2 forNumber(int value) {
                    switch (value) {
                        case 0:
                            return LOGIN;
                        case 1:
                            return LOGOUT;
                        case 2:
                            return CHANGE;
                        default:
                            return null;
                    }
                }
                
                @Override
                public final int getNumber() {
                    if (this == UNRECOGNIZED) {
                        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
                    }
                    return this.value;
                }
            }
            
            private static final ServiceOnServiceChanged DEFAULT_INSTANCE = new ServiceOnServiceChanged();
            private static volatile bt<ServiceOnServiceChanged> PARSER;
            public static final int NEWSERVICEID_FIELD_NUMBER = 2;
            public static final int SERVICEID_FIELD_NUMBER = 1;
            public static final int SUBCHANGETYPE_FIELD_NUMBER = 3;
            private String newServiceId_ = "";
            private String serviceId_ = "";
            private int subChangeType_;
            
            private ServiceOnServiceChanged() {
            }
            
            static {
                GeneratedMessageLite.registerDefaultInstance(ServiceOnServiceChanged.class, DEFAULT_INSTANCE);
            }
            
            public String getServiceId() {
                return this.serviceId_;
            }
            
            public com.google.protobuf.j getServiceIdBytes() {
                return com.google.protobuf.j.a(this.serviceId_);
            }
            
            private void setServiceId(String value) {
                value.getClass();
                this.serviceId_ = value;
            }
            
            private void clearServiceId() {
                this.serviceId_ = getDefaultInstance().getServiceId();
            }
            
            private void setServiceIdBytes(com.google.protobuf.j value) {
                checkByteStringIsUtf8(value);
                this.serviceId_ = value.f();
            }
            
            public String getNewServiceId() {
                return this.newServiceId_;
            }
            
            public com.google.protobuf.j getNewServiceIdBytes() {
                return com.google.protobuf.j.a(this.newServiceId_);
            }
            
            private void setNewServiceId(String value) {
                value.getClass();
                this.newServiceId_ = value;
            }
            
            private void clearNewServiceId() {
                this.newServiceId_ = getDefaultInstance().getNewServiceId();
            }
            
            private void setNewServiceIdBytes(com.google.protobuf.j value) {
                checkByteStringIsUtf8(value);
                this.newServiceId_ = value.f();
            }
            
            public int getSubChangeTypeValue() {
                return this.subChangeType_;
            }
            
            public ServiceOnServiceChanged.b_2 getSubChangeType() {
                ServiceOnServiceChanged.b_2 result = ServiceOnServiceChanged.b_2.forNumber(this.subChangeType_);
                return result == null ? ServiceOnServiceChanged.b_2.UNRECOGNIZED : result;
            }
            
            private void setSubChangeTypeValue(int value) {
                this.subChangeType_ = value;
            }
            
            private void setSubChangeType(ServiceOnServiceChanged.b_2 value) {
                this.subChangeType_ = value.getNumber();
            }
            
            private void clearSubChangeType() {
                this.subChangeType_ = 0;
            }
            
            public static ServiceOnServiceChanged parseFrom(ByteBuffer data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static ServiceOnServiceChanged parseFrom(ByteBuffer data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged parseFrom(com.google.protobuf.j data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static ServiceOnServiceChanged parseFrom(com.google.protobuf.j data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged parseFrom(byte[] data) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
            }
            
            public static ServiceOnServiceChanged parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged parseFrom(InputStream input) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }
            
            public static ServiceOnServiceChanged parseFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }
            
            public static ServiceOnServiceChanged parseDelimitedFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
            }
            
            public static ServiceOnServiceChanged parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
                return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            
            public static ServiceOnServiceChanged.a_2 newBuilder() {
                return (ServiceOnServiceChanged.a_2) DEFAULT_INSTANCE.createBuilder();
            }
            
            public static ServiceOnServiceChanged.a_2 newBuilder(ServiceOnServiceChanged prototype) {
                return (ServiceOnServiceChanged.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
            }
            
            @Override
            protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE:
                        ServiceOnServiceChanged serviceOnServiceChanged = new ServiceOnServiceChanged();
                        return serviceOnServiceChanged;
                    case NEW_BUILDER:
                        ServiceOnServiceChanged.a_2 builder = new ServiceOnServiceChanged.a_2();
                        return builder;
                    case BUILD_MESSAGE_INFO:
                        Object[] objects = {"serviceId_", "newServiceId_", "subChangeType_"};
                        return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\f", objects);
                    case GET_DEFAULT_INSTANCE:
                        return DEFAULT_INSTANCE;
                    case GET_PARSER:
                        // Lazily create the shared parser with double-checked locking.
                        bt<ServiceOnServiceChanged> parser = PARSER;
                        if (parser == null) {
                            synchronized (ServiceOnServiceChanged.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    case GET_MEMOIZED_IS_INITIALIZED:
                        return (byte) 1;
                    case SET_MEMOIZED_IS_INITIALIZED:
                        return null;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            
            public static ServiceOnServiceChanged getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }
            
            public static bt<ServiceOnServiceChanged> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }
        }
}
