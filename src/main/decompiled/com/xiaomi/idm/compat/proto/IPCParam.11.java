package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

@SuppressWarnings({"UnknownNullness", "MissingOverride"})
public final class IPCParam {

    public interface a_2 extends
            bg {
    }

    /**
     * Protobuf type {@code UnregisterService}
     */
    public static final class UnregisterService extends
            GeneratedMessageLite<UnregisterService, UnregisterService.a_2>
            implements ay {
        private UnregisterService() {
        }

        public static final int IDMSERVICE_FIELD_NUMBER = 1;
        private static volatile bt<UnregisterService> PARSER;
        private IDMServiceProto.IDMService idmService_;
        /**
         * @return Whether the idmService field is set.
         */
        public boolean hasIdmService() {
            return idmService_ != null;
        }
        /**
         * @return The idmService.
         */
        public IDMServiceProto.IDMService getIdmService() {
            return idmService_ == null ? IDMServiceProto.IDMService.getDefaultInstance() : idmService_;
        }

        private void setIdmService(IDMServiceProto.IDMService value) {
            value.getClass();
            idmService_ = value;
        }

        @SuppressWarnings("ReferenceEquality")
        private void mergeIdmService(IDMServiceProto.IDMService value) {
            value.getClass();
            if (idmService_ != null &&
                    idmService_ != IDMServiceProto.IDMService.getDefaultInstance()) {
                idmService_ =
                        (IDMServiceProto.IDMService) ((IDMServiceProto.IDMService.a_2) IDMServiceProto.IDMService.newBuilder(idmService_).b(value)).d();
            } else {
                idmService_ = value;
            }
        }

        private void clearIdmService() { idmService_ = null; }

        public static UnregisterService parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static UnregisterService parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static UnregisterService parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static UnregisterService parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static UnregisterService parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static UnregisterService parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static UnregisterService parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static UnregisterService parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static UnregisterService parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static UnregisterService parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static UnregisterService parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static UnregisterService parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static a_2 newBuilder() {
            return (a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static a_2 newBuilder(UnregisterService prototype) {
            return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code UnregisterService}
         */
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        UnregisterService, a_2> implements
                ay {
            // Construct using UnregisterService.newBuilder()
            private a_2() {
                super(DEFAULT_INSTANCE);
            }
        }
        @Override
        protected final Object dynamicMethod(
                f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new UnregisterService();
                }
                case NEW_BUILDER: {
                    return new a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "idmService_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(
                            DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<UnregisterService> parser = PARSER;
                    if (parser == null) {
                        synchronized (UnregisterService.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new b_2<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final UnregisterService DEFAULT_INSTANCE;
        static {
            UnregisterService defaultInstance = new UnregisterService();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(UnregisterService.class, defaultInstance);
        }

        public static UnregisterService getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<UnregisterService> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ay extends
            bg {
    }

    /**
     * Protobuf type {@code ConnectServiceResponse}
     */
    public static final class ConnectServiceResponse extends
            GeneratedMessageLite<ConnectServiceResponse, ConnectServiceResponse.a_2>
            implements j {
        private ConnectServiceResponse() {
        }

        public static final int IDMCONNECTSERVICERESPONSE_FIELD_NUMBER = 1;
        private static volatile bt<ConnectServiceResponse> PARSER;
        private IDMServiceProto.IDMConnectServiceResponse idmConnectServiceResponse_;
        /**
         * @return Whether the idmConnectServiceResponse field is set.
         */
        public boolean hasIdmConnectServiceResponse() {
            return idmConnectServiceResponse_ != null;
        }
        /**
         * @return The idmConnectServiceResponse.
         */
        public IDMServiceProto.IDMConnectServiceResponse getIdmConnectServiceResponse() {
            return idmConnectServiceResponse_ == null ? IDMServiceProto.IDMConnectServiceResponse.getDefaultInstance() : idmConnectServiceResponse_;
        }

        private void setIdmConnectServiceResponse(IDMServiceProto.IDMConnectServiceResponse value) {
            value.getClass();
            idmConnectServiceResponse_ = value;
        }

        @SuppressWarnings("ReferenceEquality")
        private void mergeIdmConnectServiceResponse(IDMServiceProto.IDMConnectServiceResponse value) {
            value.getClass();
            if (idmConnectServiceResponse_ != null &&
                    idmConnectServiceResponse_ != IDMServiceProto.IDMConnectServiceResponse.getDefaultInstance()) {
                idmConnectServiceResponse_ =
                        (IDMServiceProto.IDMConnectServiceResponse) ((IDMServiceProto.IDMConnectServiceResponse.a_2) IDMServiceProto.IDMConnectServiceResponse.newBuilder(idmConnectServiceResponse_).b(value)).d();
            } else {
                idmConnectServiceResponse_ = value;
            }
        }

        private void clearIdmConnectServiceResponse() { idmConnectServiceResponse_ = null; }

        public static ConnectServiceResponse parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static ConnectServiceResponse parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ConnectServiceResponse parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static ConnectServiceResponse parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ConnectServiceResponse parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static ConnectServiceResponse parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ConnectServiceResponse parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static ConnectServiceResponse parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ConnectServiceResponse parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static ConnectServiceResponse parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ConnectServiceResponse parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static ConnectServiceResponse parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static a_2 newBuilder() {
            return (a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static a_2 newBuilder(ConnectServiceResponse prototype) {
            return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code ConnectServiceResponse}
         */
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        ConnectServiceResponse, a_2> implements
                j {
            // Construct using ConnectServiceResponse.newBuilder()
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            /**
             * Sets the idmConnectServiceResponse field.
             */
            public a_2 a(IDMServiceProto.IDMConnectServiceResponse value) {
                a();
                ((ConnectServiceResponse) a)
                        .setIdmConnectServiceResponse(value);
                return this;
            }
        }
        @Override
        protected final Object dynamicMethod(
                f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ConnectServiceResponse();
                }
                case NEW_BUILDER: {
                    return new a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "idmConnectServiceResponse_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(
                            DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<ConnectServiceResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (ConnectServiceResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new b_2<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final ConnectServiceResponse DEFAULT_INSTANCE;
        static {
            ConnectServiceResponse defaultInstance = new ConnectServiceResponse();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(ConnectServiceResponse.class, defaultInstance);
        }

        public static ConnectServiceResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<ConnectServiceResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface j extends
            bg {
    }

    /**
     * Protobuf type {@code Response}
     */
    public static final class Response extends
            GeneratedMessageLite<Response, Response.a_2> implements
            ao {
        private Response() {
        }

        public static final int IDMRESPONSE_FIELD_NUMBER = 1;
        private static volatile bt<Response> PARSER;
        private IDMServiceProto.IDMResponse idmResponse_;
        /**
         * @return Whether the idmResponse field is set.
         */
        public boolean hasIdmResponse() {
            return idmResponse_ != null;
        }
        /**
         * @return The idmResponse.
         */
        public IDMServiceProto.IDMResponse getIdmResponse() {
            return idmResponse_ == null ? IDMServiceProto.IDMResponse.getDefaultInstance() : idmResponse_;
        }

        private void setIdmResponse(IDMServiceProto.IDMResponse value) {
            value.getClass();
            idmResponse_ = value;
        }

        @SuppressWarnings("ReferenceEquality")
        private void mergeIdmResponse(IDMServiceProto.IDMResponse value) {
            value.getClass();
            if (idmResponse_ != null &&
                    idmResponse_ != IDMServiceProto.IDMResponse.getDefaultInstance()) {
                idmResponse_ =
                        (IDMServiceProto.IDMResponse) ((IDMServiceProto.IDMResponse.a_2) IDMServiceProto.IDMResponse.newBuilder(idmResponse_).b(value)).d();
            } else {
                idmResponse_ = value;
            }
        }

        private void clearIdmResponse() { idmResponse_ = null; }

        public static Response parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static Response parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Response parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static Response parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Response parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static Response parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Response parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static Response parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Response parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static Response parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Response parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static Response parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static a_2 newBuilder() {
            return (a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static a_2 newBuilder(Response prototype) {
            return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code Response}
         */
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        Response, a_2> implements
                ao {
            // Construct using Response.newBuilder()
            private a_2() {
                super(DEFAULT_INSTANCE);
            }


            /**
             * Sets the idmResponse field.
             */
            public a_2 a(IDMServiceProto.IDMResponse value) {
                a();
                ((Response) a)
                        .setIdmResponse(value);
                return this;
            }
        }
        @Override
        protected final Object dynamicMethod(
                f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Response();
                }
                case NEW_BUILDER: {
                    return new a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "idmResponse_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(
                            DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<Response> parser = PARSER;
                    if (parser == null) {
                        synchronized (Response.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new b_2<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }

        private static final Response DEFAULT_INSTANCE;
        static {
            Response defaultInstance = new Response();
            DEFAULT_INSTANCE = defaultInstance;
            registerDefaultInstance(Response.class, defaultInstance);
        }

        public static Response getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<Response> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ao extends
            bg {
    }
}
