package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public interface a_2 extends bg {
    }

    public interface al extends bg {
    }

    public static final class RegisterIDMServer extends GeneratedMessageLite<RegisterIDMServer, RegisterIDMServer.a_2> implements al {
        private static final RegisterIDMServer DEFAULT_INSTANCE;
        public static final int SDKVERSION_FIELD_NUMBER = 15;
        private static volatile bt<RegisterIDMServer> PARSER;
        private int sdkVersion_;

        private RegisterIDMServer() {
        }

        private void clearSdkVersion() {
            this.sdkVersion_ = 0;
        }

        public static RegisterIDMServer getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void setSdkVersion(int sdkVersion) {
            this.sdkVersion_ = sdkVersion;
        }

        public static RegisterIDMServer.a_2 newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static RegisterIDMServer.a_2 newBuilder(RegisterIDMServer registerIDMServer) {
            return DEFAULT_INSTANCE.createBuilder(registerIDMServer);
        }

        public static RegisterIDMServer parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static RegisterIDMServer parseDelimitedFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static RegisterIDMServer parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static RegisterIDMServer parseFrom(ByteBuffer buffer, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static RegisterIDMServer parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static RegisterIDMServer parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
        }

        public static RegisterIDMServer parseFrom(com.google.protobuf.k codedInput) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput);
        }

        public static RegisterIDMServer parseFrom(com.google.protobuf.k codedInput, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput, registry);
        }

        public static RegisterIDMServer parseFrom(InputStream input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static RegisterIDMServer parseFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static RegisterIDMServer parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static RegisterIDMServer parseFrom(byte[] data, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static bt<RegisterIDMServer> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public final int getSdkVersion() {
            return this.sdkVersion_;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new RegisterIDMServer();
                case NEW_BUILDER:
                    return new RegisterIDMServer.a_2();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u000f\u000f\u0001\u0000\u0000\u0000\u000f\u0004", new Object[]{"sdkVersion_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<RegisterIDMServer> parser = PARSER;
                    if (parser == null) {
                        synchronized (RegisterIDMServer.class) {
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

        static {
            RegisterIDMServer registerIDMServer = new RegisterIDMServer();
            DEFAULT_INSTANCE = registerIDMServer;
            GeneratedMessageLite.registerDefaultInstance(RegisterIDMServer.class, registerIDMServer);
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<RegisterIDMServer, RegisterIDMServer.a_2> implements al {
            private a_2() {
                super(RegisterIDMServer.DEFAULT_INSTANCE);
            }

            // Sets the SDK version on the message being built.
            public RegisterIDMServer.a_2 a(int sdkVersion) {
                a();
                ((RegisterIDMServer) this.a).setSdkVersion(sdkVersion);
                return this;
            }
        }
    }

    public interface aj extends bg {
    }

    public static final class ReceivedOutOfBandInfo extends GeneratedMessageLite<ReceivedOutOfBandInfo, ReceivedOutOfBandInfo.a_2> implements aj {
        public static final int HEAD_FIELD_NUMBER = 1;
        public static final int OOBINFO_FIELD_NUMBER = 3;
        private static final ReceivedOutOfBandInfo DEFAULT_INSTANCE;
        private static volatile bt<ReceivedOutOfBandInfo> PARSER;
        public static final int SERVICETYPE_FIELD_NUMBER = 2;
        private TransHead head_;
        private String oobInfo_ = "";
        private String serviceType_ = "";

        private ReceivedOutOfBandInfo() {
        }

        private void clearHead() {
            this.head_ = null;
        }

        private void clearOobInfo() {
            this.oobInfo_ = getDefaultInstance().getOobInfo();
        }

        private void clearServiceType() {
            this.serviceType_ = getDefaultInstance().getServiceType();
        }

        public static ReceivedOutOfBandInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeHead(TransHead transHead) {
            transHead.getClass();
            TransHead current = this.head_;
            if (current == null || current == TransHead.getDefaultInstance()) {
                this.head_ = transHead;
            } else {
                this.head_ = (TransHead) ((TransHead.a_2) TransHead.newBuilder(this.head_).b(transHead)).d();
            }
        }

        private void setHead(TransHead transHead) {
            transHead.getClass();
            this.head_ = transHead;
        }

        private void setOobInfo(String oobInfo) {
            oobInfo.getClass();
            this.oobInfo_ = oobInfo;
        }

        private void setOobInfoBytes(com.google.protobuf.j bytes) {
            checkByteStringIsUtf8(bytes);
            this.oobInfo_ = bytes.f();
        }

        private void setServiceType(String serviceType) {
            serviceType.getClass();
            this.serviceType_ = serviceType;
        }

        private void setServiceTypeBytes(com.google.protobuf.j bytes) {
            checkByteStringIsUtf8(bytes);
            this.serviceType_ = bytes.f();
        }

        public static ReceivedOutOfBandInfo.a_2 newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static ReceivedOutOfBandInfo.a_2 newBuilder(ReceivedOutOfBandInfo receivedOutOfBandInfo) {
            return DEFAULT_INSTANCE.createBuilder(receivedOutOfBandInfo);
        }

        public static ReceivedOutOfBandInfo parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ReceivedOutOfBandInfo parseDelimitedFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static ReceivedOutOfBandInfo parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static ReceivedOutOfBandInfo parseFrom(ByteBuffer buffer, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static ReceivedOutOfBandInfo parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static ReceivedOutOfBandInfo parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
        }

        public static ReceivedOutOfBandInfo parseFrom(com.google.protobuf.k codedInput) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput);
        }

        public static ReceivedOutOfBandInfo parseFrom(com.google.protobuf.k codedInput, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput, registry);
        }

        public static ReceivedOutOfBandInfo parseFrom(InputStream input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static ReceivedOutOfBandInfo parseFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static ReceivedOutOfBandInfo parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static ReceivedOutOfBandInfo parseFrom(byte[] data, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static bt<ReceivedOutOfBandInfo> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public final TransHead getHead() {
            TransHead transHead = this.head_;
            return transHead == null ? TransHead.getDefaultInstance() : transHead;
        }

        public final String getOobInfo() {
            return this.oobInfo_;
        }

        public final com.google.protobuf.j getOobInfoBytes() {
            return com.google.protobuf.j.a(this.oobInfo_);
        }

        public final String getServiceType() {
            return this.serviceType_;
        }

        public final com.google.protobuf.j getServiceTypeBytes() {
            return com.google.protobuf.j.a(this.serviceType_);
        }

        public final boolean hasHead() {
            return this.head_ != null;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new ReceivedOutOfBandInfo();
                case NEW_BUILDER:
                    return new ReceivedOutOfBandInfo.a_2();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\u0208\u0003\u0208", new Object[]{"head_", "serviceType_", "oobInfo_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<ReceivedOutOfBandInfo> parser = PARSER;
                    if (parser == null) {
                        synchronized (ReceivedOutOfBandInfo.class) {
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

        static {
            ReceivedOutOfBandInfo receivedOutOfBandInfo = new ReceivedOutOfBandInfo();
            DEFAULT_INSTANCE = receivedOutOfBandInfo;
            GeneratedMessageLite.registerDefaultInstance(ReceivedOutOfBandInfo.class, receivedOutOfBandInfo);
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<ReceivedOutOfBandInfo, ReceivedOutOfBandInfo.a_2> implements aj {
            private a_2() {
                super(ReceivedOutOfBandInfo.DEFAULT_INSTANCE);
            }
        }
    }

    public interface au extends bg {
    }

    public static final class SetEventCallback extends GeneratedMessageLite<SetEventCallback, SetEventCallback.a_2> implements au {
        private static final SetEventCallback DEFAULT_INSTANCE;
        public static final int IDMEVENT_FIELD_NUMBER = 1;
        private static volatile bt<SetEventCallback> PARSER;
        private IDMServiceProto.IDMEvent idmEvent_;

        private SetEventCallback() {
        }

        private void clearIdmEvent() {
            this.idmEvent_ = null;
        }

        public static SetEventCallback getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private void mergeIdmEvent(IDMServiceProto.IDMEvent event) {
            event.getClass();
            IDMServiceProto.IDMEvent current = this.idmEvent_;
            if (current == null || current == IDMServiceProto.IDMEvent.getDefaultInstance()) {
                this.idmEvent_ = event;
            } else {
                this.idmEvent_ = (IDMServiceProto.IDMEvent) ((IDMServiceProto.IDMEvent.a_2) IDMServiceProto.IDMEvent.newBuilder(this.idmEvent_).b(event)).d();
            }
        }

        private void setIdmEvent(IDMServiceProto.IDMEvent event) {
            event.getClass();
            this.idmEvent_ = event;
        }

        public static SetEventCallback.a_2 newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        public static SetEventCallback.a_2 newBuilder(SetEventCallback setEventCallback) {
            return DEFAULT_INSTANCE.createBuilder(setEventCallback);
        }

        public static SetEventCallback parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SetEventCallback parseDelimitedFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static SetEventCallback parseFrom(ByteBuffer buffer) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer);
        }

        public static SetEventCallback parseFrom(ByteBuffer buffer, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, buffer, registry);
        }

        public static SetEventCallback parseFrom(com.google.protobuf.j bytes) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes);
        }

        public static SetEventCallback parseFrom(com.google.protobuf.j bytes, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bytes, registry);
        }

        public static SetEventCallback parseFrom(com.google.protobuf.k codedInput) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput);
        }

        public static SetEventCallback parseFrom(com.google.protobuf.k codedInput, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInput, registry);
        }

        public static SetEventCallback parseFrom(InputStream input) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SetEventCallback parseFrom(InputStream input, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, registry);
        }

        public static SetEventCallback parseFrom(byte[] data) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetEventCallback parseFrom(byte[] data, com.google.protobuf.x registry) throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
        }

        public static bt<SetEventCallback> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public final IDMServiceProto.IDMEvent getIdmEvent() {
            IDMServiceProto.IDMEvent event = this.idmEvent_;
            return event == null ? IDMServiceProto.IDMEvent.getDefaultInstance() : event;
        }

        public final boolean hasIdmEvent() {
            return this.idmEvent_ != null;
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SetEventCallback();
                case NEW_BUILDER:
                    return new SetEventCallback.a_2();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", new Object[]{"idmEvent_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<SetEventCallback> parser = PARSER;
                    if (parser == null) {
                        synchronized (SetEventCallback.class) {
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

        static {
            SetEventCallback setEventCallback = new SetEventCallback();
            DEFAULT_INSTANCE = setEventCallback;
            GeneratedMessageLite.registerDefaultInstance(SetEventCallback.class, setEventCallback);
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<SetEventCallback, SetEventCallback.a_2> implements au {
            private a_2() {
                super(SetEventCallback.DEFAULT_INSTANCE);
            }

            // Sets the IDM event on the message being built.
            public SetEventCallback.a_2 a(IDMServiceProto.IDMEvent event) {
                a();
                ((SetEventCallback) this.a).setIdmEvent(event);
                return this;
            }
        }
    }
}
