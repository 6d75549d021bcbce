package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.xiaomi.idm.api.proto.IDMServiceProto;

public final class IPCParam {

    // Read-only views of messages declared elsewhere in this class.
    public interface MessageOrBuilder1 extends com.google.protobuf.bg {}

    public interface MessageOrBuilder2 extends com.google.protobuf.bg {}

    public interface MessageOrBuilder3 extends com.google.protobuf.bg {}

    public interface MessageOrBuilder4 extends com.google.protobuf.bg {}

    public interface MessageOrBuilder5 extends com.google.protobuf.bg {}

    public interface MessageOrBuilder6 extends com.google.protobuf.bg {}

    public  static final class ClientOnAccountChanged extends
            GeneratedMessageLite<
                    ClientOnAccountChanged,
                    ClientOnAccountChanged.Builder> implements
    ClientOnAccountChangedOrBuilder {
        private ClientOnAccountChanged() {
            newIdHash_ = "";
        }
        public static final int NEWIDHASH_FIELD_NUMBER = 1;
        private String newIdHash_;
        /**
         * <code>string newIdHash = 1;</code>
         */
        public String getNewIdHash() {
            return newIdHash_;
        }
        /**
         * <code>string newIdHash = 1;</code>
         */
        public com.google.protobuf.j
                getNewIdHashBytes() {
            return com.google.protobuf.j.a(newIdHash_);
        }
        /**
         * <code>string newIdHash = 1;</code>
         */
        private void setNewIdHash(
                String value) {
            value.getClass();
            newIdHash_ = value;
        }
        /**
         * <code>string newIdHash = 1;</code>
         */
        private void clearNewIdHash() {

            newIdHash_ = getDefaultInstance().getNewIdHash();
        }
        /**
         * <code>string newIdHash = 1;</code>
         */
        private void setNewIdHashBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            newIdHash_ = value.f();
        }

        public static final int SUBCHANGETYPE_FIELD_NUMBER = 2;
        private int subChangeType_;
        /**
         * <code>subChangeType = 2;</code>
         */
        public int getSubChangeTypeValue() {
            return subChangeType_;
        }
        /**
         * <code>subChangeType = 2;</code>
         */

        public IDMServiceProto.OnAccountChangeResult.b_2 getSubChangeType() {
            IDMServiceProto.OnAccountChangeResult.b_2 result = IDMServiceProto.OnAccountChangeResult.b_2.a(subChangeType_);
            return result == null ? IDMServiceProto.OnAccountChangeResult.b_2.UNRECOGNIZED : result;
        }
        /**
         * <code>subChangeType = 2;</code>
         */
        private void setSubChangeTypeValue(int value) {
            subChangeType_ = value;
        }
        /**
         * <code>subChangeType = 2;</code>
         */
        private void setSubChangeType(IDMServiceProto.OnAccountChangeResult.b_2 value) {
            subChangeType_ = value.getNumber();

        }
        /**
         * <code>subChangeType = 2;</code>
         */
        private void clearSubChangeType() {
            subChangeType_ = 0;
        }

        public static ClientOnAccountChanged parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientOnAccountChanged parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientOnAccountChanged parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientOnAccountChanged parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientOnAccountChanged parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static ClientOnAccountChanged parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientOnAccountChanged parseFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientOnAccountChanged parseFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientOnAccountChanged parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static ClientOnAccountChanged parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientOnAccountChanged parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static ClientOnAccountChanged parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ClientOnAccountChanged.Builder newBuilder() {
            return (ClientOnAccountChanged.Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static ClientOnAccountChanged.Builder newBuilder(ClientOnAccountChanged prototype) {
            return (ClientOnAccountChanged.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.a_2<
                        ClientOnAccountChanged, ClientOnAccountChanged.Builder> implements

                ClientOnAccountChangedOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ClientOnAccountChanged();
                }
                case NEW_BUILDER: {
                    return new ClientOnAccountChanged.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "newIdHash_",
                            "subChangeType_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                                    "\f";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<ClientOnAccountChanged> parser = PARSER;
                    if (parser == null) {
                        synchronized (ClientOnAccountChanged.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<ClientOnAccountChanged>(
                                                DEFAULT_INSTANCE);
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


        private static final ClientOnAccountChanged DEFAULT_INSTANCE;
        static {
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new ClientOnAccountChanged();
            GeneratedMessageLite.registerDefaultInstance(
                    ClientOnAccountChanged.class, DEFAULT_INSTANCE);
        }
        public static ClientOnAccountChanged getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<ClientOnAccountChanged> PARSER;

        public static com.google.protobuf.bt<ClientOnAccountChanged> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ClientOnAccountChangedOrBuilder extends
            com.google.protobuf.bg {
    }

    public interface OnSubscribeEventResultOrBuilder extends
            com.google.protobuf.bg {
    }

    public  static final class OnSubscribeEventResult extends
            GeneratedMessageLite<
                    OnSubscribeEventResult,
                    OnSubscribeEventResult.Builder> implements
    OnSubscribeEventResultOrBuilder {
        private OnSubscribeEventResult() {
        }
        public static final int EVENTRESULT_FIELD_NUMBER = 1;
        private IDMServiceProto.IDMEventResult eventResult_;
        /**
         * <code>IDMEventResult eventResult = 1;</code>
         */
        public boolean hasEventResult() {
            return eventResult_ != null;
        }
        /**
         * <code>IDMEventResult eventResult = 1;</code>
         */
        public IDMServiceProto.IDMEventResult getEventResult() {
            return eventResult_ == null ? IDMServiceProto.IDMEventResult.getDefaultInstance() : eventResult_;
        }
        /**
         * <code>IDMEventResult eventResult = 1;</code>
         */
        private void setEventResult(IDMServiceProto.IDMEventResult value) {
            value.getClass();
            eventResult_ = value;

        }
        /**
         * <code>IDMEventResult eventResult = 1;</code>
         */
        private void mergeEventResult(IDMServiceProto.IDMEventResult value) {
            value.getClass();
            if (eventResult_ != null &&
                    eventResult_ != IDMServiceProto.IDMEventResult.getDefaultInstance()) {
                eventResult_ =
                        IDMServiceProto.IDMEventResult.newBuilder(eventResult_)
                                .b(value)
                                .d();
            } else {
                eventResult_ = value;
            }

        }
        /**
         * <code>IDMEventResult eventResult = 1;</code>
         */
        private void clearEventResult() {  eventResult_ = null;
        }

        public static OnSubscribeEventResult parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnSubscribeEventResult parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnSubscribeEventResult parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnSubscribeEventResult parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnSubscribeEventResult parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnSubscribeEventResult parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnSubscribeEventResult parseFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static OnSubscribeEventResult parseFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static OnSubscribeEventResult parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static OnSubscribeEventResult parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static OnSubscribeEventResult parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static OnSubscribeEventResult parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static OnSubscribeEventResult.Builder newBuilder() {
            return (OnSubscribeEventResult.Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static OnSubscribeEventResult.Builder newBuilder(OnSubscribeEventResult prototype) {
            return (OnSubscribeEventResult.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.a_2<
                        OnSubscribeEventResult, OnSubscribeEventResult.Builder> implements

                OnSubscribeEventResultOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new OnSubscribeEventResult();
                }
                case NEW_BUILDER: {
                    return new OnSubscribeEventResult.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "eventResult_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<OnSubscribeEventResult> parser = PARSER;
                    if (parser == null) {
                        synchronized (OnSubscribeEventResult.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<OnSubscribeEventResult>(
                                                DEFAULT_INSTANCE);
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


        private static final OnSubscribeEventResult DEFAULT_INSTANCE;
        static {
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new OnSubscribeEventResult();
            GeneratedMessageLite.registerDefaultInstance(
                    OnSubscribeEventResult.class, DEFAULT_INSTANCE);
        }
        public static OnSubscribeEventResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<OnSubscribeEventResult> PARSER;

        public static com.google.protobuf.bt<OnSubscribeEventResult> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface OnDiscoveryResultOrBuilder extends
            com.google.protobuf.bg {
    }

    public  static final class OnDiscoveryResult extends
            GeneratedMessageLite<
                    OnDiscoveryResult,
                    OnDiscoveryResult.Builder> implements
    OnDiscoveryResultOrBuilder {
        private OnDiscoveryResult() {
        }
        public static final int STATUS_FIELD_NUMBER = 1;
        private int status_;
        /**
         * <code>int32 status = 1;</code>
         */
        public int getStatus() {
            return status_;
        }
        /**
         * <code>int32 status = 1;</code>
         */
        private void setStatus(int value) {
            status_ = value;

        }
        /**
         * <code>int32 status = 1;</code>
         */
        private void clearStatus() {  status_ = 0;
        }

        public static OnDiscoveryResult parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnDiscoveryResult parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnDiscoveryResult parseFrom(
                com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnDiscoveryResult parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnDiscoveryResult parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static OnDiscoveryResult parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static OnDiscoveryResult parseFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static OnDiscoveryResult parseFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static OnDiscoveryResult parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static OnDiscoveryResult parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static OnDiscoveryResult parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static OnDiscoveryResult parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static OnDiscoveryResult.Builder newBuilder() {
            return (OnDiscoveryResult.Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static OnDiscoveryResult.Builder newBuilder(OnDiscoveryResult prototype) {
            return (OnDiscoveryResult.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.a_2<
                        OnDiscoveryResult, OnDiscoveryResult.Builder> implements

                OnDiscoveryResultOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new OnDiscoveryResult();
                }
                case NEW_BUILDER: {
                    return new OnDiscoveryResult.Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "status_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.bt<OnDiscoveryResult> parser = PARSER;
                    if (parser == null) {
                        synchronized (OnDiscoveryResult.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<OnDiscoveryResult>(
                                                DEFAULT_INSTANCE);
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


        private static final OnDiscoveryResult DEFAULT_INSTANCE;
        static {
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new OnDiscoveryResult();
            GeneratedMessageLite.registerDefaultInstance(
                    OnDiscoveryResult.class, DEFAULT_INSTANCE);
        }
        public static OnDiscoveryResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.bt<OnDiscoveryResult> PARSER;

        public static com.google.protobuf.bt<OnDiscoveryResult> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

}
