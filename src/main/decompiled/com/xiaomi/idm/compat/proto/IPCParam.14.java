package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public interface f extends bg {}

    public interface x extends bg {}

    public interface k extends bg {}

    public interface b_2 extends bg {}

    public interface j extends bg {}

    public interface al extends bg {}

    public static final class Request extends GeneratedMessageLite<Request, Request.a_2> implements an {
        public static final int IDMREQUEST_FIELD_NUMBER = 1;
        private static volatile bt<Request> PARSER;
        private static final Request DEFAULT_INSTANCE = new Request();
        private IDMServiceProto.IDMRequest idmRequest_;

        static {
            GeneratedMessageLite.registerDefaultInstance(Request.class, DEFAULT_INSTANCE);
        }

        private Request() {}

        public boolean hasIdmRequest() {
            return idmRequest_ != null;
        }

        public IDMServiceProto.IDMRequest getIdmRequest() {
            IDMServiceProto.IDMRequest idmRequest_ = this.idmRequest_;
            return idmRequest_ == null ? IDMServiceProto.IDMRequest.getDefaultInstance() : idmRequest_;
        }

        private void setIdmRequest(IDMServiceProto.IDMRequest idmRequest_) {
            idmRequest_.getClass();
            this.idmRequest_ = idmRequest_;
        }

        // Merges into the current value unless it is unset or the default instance.
        private void mergeIdmRequest(IDMServiceProto.IDMRequest idmRequest_) {
            idmRequest_.getClass();
            IDMServiceProto.IDMRequest current = this.idmRequest_;
            if (current != null && current != IDMServiceProto.IDMRequest.getDefaultInstance()) {
                this.idmRequest_ = (IDMServiceProto.IDMRequest) ((IDMServiceProto.IDMRequest.a_2) IDMServiceProto.IDMRequest.newBuilder(this.idmRequest_)
                        .b(idmRequest_)).d();
            } else {
                this.idmRequest_ = idmRequest_;
            }
        }

        private void clearIdmRequest() {
            idmRequest_ = null;
        }

        public static Request parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static Request parseFrom(ByteBuffer buffer, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, extensionRegistry);
        }

        public static Request parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static Request parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
        }

        public static Request parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static Request parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Request parseFrom(InputStream stream) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static Request parseFrom(InputStream stream, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static Request parseDelimitedFrom(InputStream stream) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static Request parseDelimitedFrom(InputStream stream, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static Request parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static Request parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Request.a_2 newBuilder() {
            return (Request.a_2) DEFAULT_INSTANCE.createBuilder();
        }

        public static Request.a_2 newBuilder(Request request) {
            return (Request.a_2) DEFAULT_INSTANCE.createBuilder(request);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new Request();
                case NEW_BUILDER:
                    return new Request.a_2();
                case BUILD_MESSAGE_INFO:
                    {
                        Object[] fields = {"idmRequest_"};
                        return newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\t", fields);
                    }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    {
                        // Parser is created lazily with double-checked locking.
                        bt parser = PARSER;
                        if (parser == null) {
                            synchronized (Request.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static Request getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<Request> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<Request, Request.a_2> implements an {
            private a_2() {
                super(Request.DEFAULT_INSTANCE);
            }

            public Request.a_2 a(IDMServiceProto.IDMRequest request) {
                a();
                ((Request) a).setIdmRequest(request);
                return this;
            }
        }
    }

    public interface an extends bg {}

    public static final class AbortInvitation extends GeneratedMessageLite<AbortInvitation, AbortInvitation.a_2>
            implements IPCParam.a_2 {
        private static volatile bt<AbortInvitation> PARSER;
        public static final int SERVICETYPE_FIELD_NUMBER = 1;
        private static final AbortInvitation DEFAULT_INSTANCE = new AbortInvitation();
        private String serviceType_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(AbortInvitation.class, DEFAULT_INSTANCE);
        }

        private AbortInvitation() {}

        public String getServiceType() {
            return serviceType_;
        }

        public com.google.protobuf.j getServiceTypeBytes() {
            return com.google.protobuf.j.a(serviceType_);
        }

        private void setServiceType(String serviceType_) {
            serviceType_.getClass();
            this.serviceType_ = serviceType_;
        }

        private void clearServiceType() {
            serviceType_ = getDefaultInstance().getServiceType();
        }

        private void setServiceTypeBytes(com.google.protobuf.j bytes) {
            checkByteStringIsUtf8(bytes);
            serviceType_ = bytes.f();
        }

        public static AbortInvitation parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static AbortInvitation parseFrom(ByteBuffer buffer, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, extensionRegistry);
        }

        public static AbortInvitation parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static AbortInvitation parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
        }

        public static AbortInvitation parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static AbortInvitation parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static AbortInvitation parseFrom(InputStream stream) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static AbortInvitation parseFrom(InputStream stream, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static AbortInvitation parseDelimitedFrom(InputStream stream) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static AbortInvitation parseDelimitedFrom(InputStream stream, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static AbortInvitation parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static AbortInvitation parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static AbortInvitation.a_2 newBuilder() {
            return (AbortInvitation.a_2) DEFAULT_INSTANCE.createBuilder();
        }

        public static AbortInvitation.a_2 newBuilder(AbortInvitation invitation) {
            return (AbortInvitation.a_2) DEFAULT_INSTANCE.createBuilder(invitation);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new AbortInvitation();
                case NEW_BUILDER:
                    return new AbortInvitation.a_2();
                case BUILD_MESSAGE_INFO:
                    {
                        Object[] fields = {"serviceType_"};
                        return newMessageInfo(DEFAULT_INSTANCE, "\0\u0001\0\0\u0001\u0001\u0001\0\0\0\u0001\u0208", fields);
                    }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    {
                        // Parser is created lazily with double-checked locking.
                        bt parser = PARSER;
                        if (parser == null) {
                            synchronized (AbortInvitation.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static AbortInvitation getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<AbortInvitation> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<AbortInvitation, AbortInvitation.a_2>
                implements IPCParam.a_2 {
            private a_2() {
                super(AbortInvitation.DEFAULT_INSTANCE);
            }
        }
    }

    public interface a_2 extends bg {}

    public static final class InviteConnection extends GeneratedMessageLite<InviteConnection, InviteConnection.a_2>
            implements p {
        public static final int CONNPARAM_FIELD_NUMBER = 2;
        private static volatile bt<InviteConnection> PARSER;
        public static final int SERVICETYPE_FIELD_NUMBER = 1;
        private static final InviteConnection DEFAULT_INSTANCE = new InviteConnection();
        private IDMServiceProto.ConnParam connParam_;
        private String serviceType_ = "";

        static {
            GeneratedMessageLite.registerDefaultInstance(InviteConnection.class, DEFAULT_INSTANCE);
        }

        private InviteConnection() {}

        public String getServiceType() {
            return serviceType_;
        }

        public com.google.protobuf.j getServiceTypeBytes() {
            return com.google.protobuf.j.a(serviceType_);
        }

        private void setServiceType(String serviceType_) {
            serviceType_.getClass();
            this.serviceType_ = serviceType_;
        }

        private void clearServiceType() {
            serviceType_ = getDefaultInstance().getServiceType();
        }

        private void setServiceTypeBytes(com.google.protobuf.j bytes) {
            checkByteStringIsUtf8(bytes);
            serviceType_ = bytes.f();
        }

        public boolean hasConnParam() {
            return connParam_ != null;
        }

        public IDMServiceProto.ConnParam getConnParam() {
            IDMServiceProto.ConnParam connParam_ = this.connParam_;
            return connParam_ == null ? IDMServiceProto.ConnParam.getDefaultInstance() : connParam_;
        }

        private void setConnParam(IDMServiceProto.ConnParam connParam_) {
            connParam_.getClass();
            this.connParam_ = connParam_;
        }

        // Merges into the current value unless it is unset or the default instance.
        private void mergeConnParam(IDMServiceProto.ConnParam connParam_) {
            connParam_.getClass();
            IDMServiceProto.ConnParam current = this.connParam_;
            if (current != null && current != IDMServiceProto.ConnParam.getDefaultInstance()) {
                this.connParam_ = (IDMServiceProto.ConnParam) ((IDMServiceProto.ConnParam.a_2) IDMServiceProto.ConnParam.newBuilder(this.connParam_)
                        .b(connParam_)).d();
            } else {
                this.connParam_ = connParam_;
            }
        }

        private void clearConnParam() {
            connParam_ = null;
        }

        public static InviteConnection parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static InviteConnection parseFrom(ByteBuffer buffer, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, extensionRegistry);
        }

        public static InviteConnection parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static InviteConnection parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, extensionRegistry);
        }

        public static InviteConnection parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static InviteConnection parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static InviteConnection parseFrom(InputStream stream) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream);
        }

        public static InviteConnection parseFrom(InputStream stream, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static InviteConnection parseDelimitedFrom(InputStream stream) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream);
        }

        public static InviteConnection parseDelimitedFrom(InputStream stream, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, stream, extensionRegistry);
        }

        public static InviteConnection parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static InviteConnection parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static InviteConnection.a_2 newBuilder() {
            return (InviteConnection.a_2) DEFAULT_INSTANCE.createBuilder();
        }

        public static InviteConnection.a_2 newBuilder(InviteConnection connection) {
            return (InviteConnection.a_2) DEFAULT_INSTANCE.createBuilder(connection);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new InviteConnection();
                case NEW_BUILDER:
                    return new InviteConnection.a_2();
                case BUILD_MESSAGE_INFO:
                    {
                        Object[] fields = {"serviceType_", "connParam_"};
                        return newMessageInfo(DEFAULT_INSTANCE,
                                "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u0208\u0002\t", fields);
                    }
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    {
                        // Parser is created lazily with double-checked locking.
                        bt parser = PARSER;
                        if (parser == null) {
                            synchronized (InviteConnection.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static InviteConnection getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<InviteConnection> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<InviteConnection, InviteConnection.a_2>
                implements p {
            private a_2() {
                super(InviteConnection.DEFAULT_INSTANCE);
            }
        }
    }

    public interface p extends bg {}
}
