package com.xiaomi.idm.compat.proto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public interface f extends
            com.google.protobuf.bg {
    }

    public interface x extends
            com.google.protobuf.bg {
    }

    public interface k extends
            com.google.protobuf.bg {
    }

    public interface b_2 extends
            com.google.protobuf.bg {
    }

    public interface j extends
            com.google.protobuf.bg {
    }

    public interface al extends
            com.google.protobuf.bg {
    }

    public interface a_2 extends
            com.google.protobuf.bg {
    }

    public static final class ClientRejectConnection extends
            com.google.protobuf.GeneratedMessageLite<
                    ClientRejectConnection, ClientRejectConnection.a_2> implements
            g {
        private ClientRejectConnection() {
            serviceId_ = "";
        }
        public static final int SERVICEID_FIELD_NUMBER = 1;
        private String serviceId_;

        public String getServiceId() {
            return serviceId_;
        }

        public com.google.protobuf.j
                getServiceIdBytes() {
            return com.google.protobuf.j.a(serviceId_);
        }

        private void setServiceId(
                String value) {
            value.getClass();

            serviceId_ = value;
        }

        private void clearServiceId() {

            serviceId_ = getDefaultInstance().getServiceId();
        }

        private void setServiceIdBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            serviceId_ = value.f();
        }

        public static final int CONNLEVEL_FIELD_NUMBER = 2;
        private int connLevel_;

        public int getConnLevel() {
            return connLevel_;
        }

        private void setConnLevel(int value) {

            connLevel_ = value;
        }

        private void clearConnLevel() {

            connLevel_ = 0;
        }

        public static ClientRejectConnection parseFrom(
                ByteBuffer data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientRejectConnection parseFrom(
                ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientRejectConnection parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientRejectConnection parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientRejectConnection parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientRejectConnection parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientRejectConnection parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientRejectConnection parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientRejectConnection parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static ClientRejectConnection parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientRejectConnection parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientRejectConnection parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ClientRejectConnection.a_2 newBuilder() {
            return (ClientRejectConnection.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static ClientRejectConnection.a_2 newBuilder(ClientRejectConnection prototype) {
            return (ClientRejectConnection.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class a_2 extends
                com.google.protobuf.GeneratedMessageLite.a_2<
                        ClientRejectConnection, ClientRejectConnection.a_2> implements
                g {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ClientRejectConnection();
                }
                case NEW_BUILDER: {
                    return new ClientRejectConnection.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "serviceId_",
                            "connLevel_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                                    "\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<ClientRejectConnection> parser = PARSER;
                    if (parser == null) {
                        synchronized (ClientRejectConnection.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new com.google.protobuf.GeneratedMessageLite.b_2<
                                                ClientRejectConnection>(DEFAULT_INSTANCE);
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


        private static final ClientRejectConnection DEFAULT_INSTANCE;
        static {
            ClientRejectConnection defaultInstance = new ClientRejectConnection();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    ClientRejectConnection.class, defaultInstance);
        }

        public static ClientRejectConnection getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<ClientRejectConnection> PARSER;


        public static com.google.protobuf.bt<ClientRejectConnection> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface g extends
            com.google.protobuf.bg {
    }

    public static final class ClientAcceptConnection extends
            com.google.protobuf.GeneratedMessageLite<
                    ClientAcceptConnection, ClientAcceptConnection.a_2> implements
            e_2 {
        private ClientAcceptConnection() {
            serviceId_ = "";
        }
        public static final int SERVICEID_FIELD_NUMBER = 1;
        private String serviceId_;

        public String getServiceId() {
            return serviceId_;
        }

        public com.google.protobuf.j
                getServiceIdBytes() {
            return com.google.protobuf.j.a(serviceId_);
        }

        private void setServiceId(
                String value) {
            value.getClass();

            serviceId_ = value;
        }

        private void clearServiceId() {

            serviceId_ = getDefaultInstance().getServiceId();
        }

        private void setServiceIdBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            serviceId_ = value.f();
        }

        public static final int CONNLEVEL_FIELD_NUMBER = 2;
        private int connLevel_;

        public int getConnLevel() {
            return connLevel_;
        }

        private void setConnLevel(int value) {

            connLevel_ = value;
        }

        private void clearConnLevel() {

            connLevel_ = 0;
        }

        public static ClientAcceptConnection parseFrom(
                ByteBuffer data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientAcceptConnection parseFrom(
                ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientAcceptConnection parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientAcceptConnection parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientAcceptConnection parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientAcceptConnection parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientAcceptConnection parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientAcceptConnection parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientAcceptConnection parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static ClientAcceptConnection parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientAcceptConnection parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientAcceptConnection parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ClientAcceptConnection.a_2 newBuilder() {
            return (ClientAcceptConnection.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static ClientAcceptConnection.a_2 newBuilder(ClientAcceptConnection prototype) {
            return (ClientAcceptConnection.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class a_2 extends
                com.google.protobuf.GeneratedMessageLite.a_2<
                        ClientAcceptConnection, ClientAcceptConnection.a_2> implements
                e_2 {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            public ClientAcceptConnection.a_2 setServiceId(
                    String value) {
                a();
                ((ClientAcceptConnection) this.a).setServiceId(value);
                return this;
            }

            public ClientAcceptConnection.a_2 setConnLevel(int value) {
                a();
                ((ClientAcceptConnection) this.a).setConnLevel(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ClientAcceptConnection();
                }
                case NEW_BUILDER: {
                    return new ClientAcceptConnection.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "serviceId_",
                            "connLevel_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                                    "\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<ClientAcceptConnection> parser = PARSER;
                    if (parser == null) {
                        synchronized (ClientAcceptConnection.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new com.google.protobuf.GeneratedMessageLite.b_2<
                                                ClientAcceptConnection>(DEFAULT_INSTANCE);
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


        private static final ClientAcceptConnection DEFAULT_INSTANCE;
        static {
            ClientAcceptConnection defaultInstance = new ClientAcceptConnection();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    ClientAcceptConnection.class, defaultInstance);
        }

        public static ClientAcceptConnection getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<ClientAcceptConnection> PARSER;


        public static com.google.protobuf.bt<ClientAcceptConnection> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface e_2 extends
            com.google.protobuf.bg {
    }

    public static final class DisconnectService extends
            com.google.protobuf.GeneratedMessageLite<
                    DisconnectService, DisconnectService.a_2> implements
            l {
        private DisconnectService() {
            serviceId_ = "";
        }
        public static final int SERVICEID_FIELD_NUMBER = 1;
        private String serviceId_;

        public String getServiceId() {
            return serviceId_;
        }

        public com.google.protobuf.j
                getServiceIdBytes() {
            return com.google.protobuf.j.a(serviceId_);
        }

        private void setServiceId(
                String value) {
            value.getClass();

            serviceId_ = value;
        }

        private void clearServiceId() {

            serviceId_ = getDefaultInstance().getServiceId();
        }

        private void setServiceIdBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            serviceId_ = value.f();
        }

        public static final int CONNLEVEL_FIELD_NUMBER = 2;
        private int connLevel_;

        public int getConnLevel() {
            return connLevel_;
        }

        private void setConnLevel(int value) {

            connLevel_ = value;
        }

        private void clearConnLevel() {

            connLevel_ = 0;
        }

        public static DisconnectService parseFrom(
                ByteBuffer data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static DisconnectService parseFrom(
                ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static DisconnectService parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static DisconnectService parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static DisconnectService parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static DisconnectService parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static DisconnectService parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static DisconnectService parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static DisconnectService parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static DisconnectService parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static DisconnectService parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static DisconnectService parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static DisconnectService.a_2 newBuilder() {
            return (DisconnectService.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static DisconnectService.a_2 newBuilder(DisconnectService prototype) {
            return (DisconnectService.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class a_2 extends
                com.google.protobuf.GeneratedMessageLite.a_2<
                        DisconnectService, DisconnectService.a_2> implements
                l {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            public DisconnectService.a_2 setServiceId(
                    String value) {
                a();
                ((DisconnectService) this.a).setServiceId(value);
                return this;
            }

            public DisconnectService.a_2 setConnLevel(int value) {
                a();
                ((DisconnectService) this.a).setConnLevel(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new DisconnectService();
                }
                case NEW_BUILDER: {
                    return new DisconnectService.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "serviceId_",
                            "connLevel_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                                    "\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<DisconnectService> parser = PARSER;
                    if (parser == null) {
                        synchronized (DisconnectService.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new com.google.protobuf.GeneratedMessageLite.b_2<
                                                DisconnectService>(DEFAULT_INSTANCE);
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


        private static final DisconnectService DEFAULT_INSTANCE;
        static {
            DisconnectService defaultInstance = new DisconnectService();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    DisconnectService.class, defaultInstance);
        }

        public static DisconnectService getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<DisconnectService> PARSER;


        public static com.google.protobuf.bt<DisconnectService> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface l extends
            com.google.protobuf.bg {
    }
}
