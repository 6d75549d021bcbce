package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class IPCParam {

    public interface f extends bg {
    }

    public interface x extends bg {
    }

    public interface k extends bg {
    }

    public interface b_2 extends bg {
    }

    public interface j extends bg {
    }

    public interface al extends bg {
    }

    public interface a_2 extends bg {
    }

    public static final class RegisterService extends GeneratedMessageLite<RegisterService, RegisterService.a_2> implements IPCParam.am {
        public static final int SERVICEPROTO_FIELD_NUMBER = 1;
        public static final int INTENTSTR_FIELD_NUMBER = 2;
        public static final int INTENTTYPE_FIELD_NUMBER = 3;
        public static final int DISCTYPE_FIELD_NUMBER = 4;
        public static final int COMMTYPE_FIELD_NUMBER = 5;
        public static final int SERVICESECURITYTYPE_FIELD_NUMBER = 6;
        public static final int PRIVATEDATA_FIELD_NUMBER = 7;
        public static final int APPPARAM_FIELD_NUMBER = 8;
        private static final IPCParam.RegisterService DEFAULT_INSTANCE;
        private static volatile bt<IPCParam.RegisterService> PARSER;
        private IDMServiceProto.IDMService serviceProto_;
        private String intentStr_;
        private String intentType_;
        private int discType_;
        private int commType_;
        private int serviceSecurityType_;
        private com.google.protobuf.j privateData_;
        private IPCParam.AppParam appParam_;

        private RegisterService() {
            this.intentStr_ = "";
            this.intentType_ = "";
            this.privateData_ = com.google.protobuf.j.a;
        }

        public boolean hasServiceProto() {
            return this.serviceProto_ != null;
        }

        public IDMServiceProto.IDMService getServiceProto() {
            return this.serviceProto_ == null ? IDMServiceProto.IDMService.getDefaultInstance() : this.serviceProto_;
        }

        private void setServiceProto(IDMServiceProto.IDMService value) {
            Objects.requireNonNull(value);
            this.serviceProto_ = value;
        }

        private void mergeServiceProto(IDMServiceProto.IDMService value) {
            Objects.requireNonNull(value);
            if (this.serviceProto_ != null && this.serviceProto_ != IDMServiceProto.IDMService.getDefaultInstance()) {
                this.serviceProto_ = (IDMServiceProto.IDMService)((com.xiaomi.idm.api.proto.IDMServiceProto.IDMService.a_2)IDMServiceProto.IDMService.newBuilder(this.serviceProto_).b(value)).d();
            } else {
                this.serviceProto_ = value;
            }

        }

        private void clearServiceProto() {
            this.serviceProto_ = null;
        }

        public String getIntentStr() {
            return this.intentStr_;
        }

        public com.google.protobuf.j getIntentStrBytes() {
            return com.google.protobuf.j.a(this.intentStr_);
        }

        private void setIntentStr(String value) {
            Objects.requireNonNull(value);
            this.intentStr_ = value;
        }

        private void clearIntentStr() {
            this.intentStr_ = getDefaultInstance().getIntentStr();
        }

        private void setIntentStrBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.intentStr_ = value.f();
        }

        public String getIntentType() {
            return this.intentType_;
        }

        public com.google.protobuf.j getIntentTypeBytes() {
            return com.google.protobuf.j.a(this.intentType_);
        }

        private void setIntentType(String value) {
            Objects.requireNonNull(value);
            this.intentType_ = value;
        }

        private void clearIntentType() {
            this.intentType_ = getDefaultInstance().getIntentType();
        }

        private void setIntentTypeBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.intentType_ = value.f();
        }

        public int getDiscType() {
            return this.discType_;
        }

        private void setDiscType(int value) {
            this.discType_ = value;
        }

        private void clearDiscType() {
            this.discType_ = 0;
        }

        public int getCommType() {
            return this.commType_;
        }

        private void setCommType(int value) {
            this.commType_ = value;
        }

        private void clearCommType() {
            this.commType_ = 0;
        }

        public int getServiceSecurityType() {
            return this.serviceSecurityType_;
        }

        private void setServiceSecurityType(int value) {
            this.serviceSecurityType_ = value;
        }

        private void clearServiceSecurityType() {
            this.serviceSecurityType_ = 0;
        }

        public com.google.protobuf.j getPrivateData() {
            return this.privateData_;
        }

        private void setPrivateData(com.google.protobuf.j value) {
            Objects.requireNonNull(value);
            this.privateData_ = value;
        }

        private void clearPrivateData() {
            this.privateData_ = getDefaultInstance().getPrivateData();
        }

        public boolean hasAppParam() {
            return this.appParam_ != null;
        }

        public IPCParam.AppParam getAppParam() {
            return this.appParam_ == null ? IPCParam.AppParam.getDefaultInstance() : this.appParam_;
        }

        private void setAppParam(IPCParam.AppParam value) {
            Objects.requireNonNull(value);
            this.appParam_ = value;
        }

        private void mergeAppParam(IPCParam.AppParam value) {
            Objects.requireNonNull(value);
            if (this.appParam_ != null && this.appParam_ != IPCParam.AppParam.getDefaultInstance()) {
                this.appParam_ = (IPCParam.AppParam)((IPCParam.AppParam.a_2)IPCParam.AppParam.newBuilder(this.appParam_).b(value)).d();
            } else {
                this.appParam_ = value;
            }

        }

        private void clearAppParam() {
            this.appParam_ = null;
        }

        public static IPCParam.RegisterService parseFrom(ByteBuffer data) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.RegisterService parseFrom(ByteBuffer data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.RegisterService parseFrom(com.google.protobuf.j data) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.RegisterService parseFrom(com.google.protobuf.j data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.RegisterService parseFrom(byte[] data) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.RegisterService parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.RegisterService parseFrom(InputStream input) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.RegisterService parseFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.RegisterService parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.RegisterService parseDelimitedFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.RegisterService parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.RegisterService parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.RegisterService)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.RegisterService.a_2 newBuilder() {
            return (IPCParam.RegisterService.a_2)DEFAULT_INSTANCE.createBuilder();
        }

        public static IPCParam.RegisterService.a_2 newBuilder(IPCParam.RegisterService prototype) {
            return (IPCParam.RegisterService.a_2)DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new IPCParam.RegisterService();
                case NEW_BUILDER:
                    return new IPCParam.RegisterService.a_2();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"serviceProto_", "intentStr_", "intentType_", "discType_", "commType_", "serviceSecurityType_", "privateData_", "appParam_"};
                    String info = "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\t\u0002\u0208\u0003\u0208\u0004\u0004\u0005\u0004\u0006\u0004\u0007\n\b\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<IPCParam.RegisterService> parser = PARSER;
                    if (parser == null) {
                        synchronized(IPCParam.RegisterService.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER = parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte)1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static IPCParam.RegisterService getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<IPCParam.RegisterService> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            DEFAULT_INSTANCE = new IPCParam.RegisterService();
            GeneratedMessageLite.registerDefaultInstance(IPCParam.RegisterService.class, DEFAULT_INSTANCE);
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<IPCParam.RegisterService, IPCParam.RegisterService.a_2> implements IPCParam.am {
            private a_2() {
                super(IPCParam.RegisterService.DEFAULT_INSTANCE);
            }

            public IPCParam.RegisterService.a_2 setServiceProto(IDMServiceProto.IDMService value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setServiceProto(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setIntentStr(String value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setIntentStr(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setIntentType(String value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setIntentType(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setDiscType(int value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setDiscType(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setCommType(int value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setCommType(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setServiceSecurityType(int value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setServiceSecurityType(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setPrivateData(com.google.protobuf.j value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setPrivateData(value);
                return this;
            }

            public IPCParam.RegisterService.a_2 setAppParam(IPCParam.AppParam value) {
                this.a();
                ((IPCParam.RegisterService)this.a).setAppParam(value);
                return this;
            }
        }
    }

    public interface am extends bg {
    }

    public static final class AppParam extends GeneratedMessageLite<IPCParam.AppParam, IPCParam.AppParam.a_2> implements IPCParam.c_2 {
        public static final int BASICCONFIRM_FIELD_NUMBER = 1;
        private static final IPCParam.AppParam DEFAULT_INSTANCE;
        private static volatile bt<IPCParam.AppParam> PARSER;
        private int basicConfirm_;

        private AppParam() {
        }

        public int getBasicConfirm() {
            return this.basicConfirm_;
        }

        private void setBasicConfirm(int value) {
            this.basicConfirm_ = value;
        }

        private void clearBasicConfirm() {
            this.basicConfirm_ = 0;
        }

        public static IPCParam.AppParam parseFrom(ByteBuffer data) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.AppParam parseFrom(ByteBuffer data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.AppParam parseFrom(com.google.protobuf.j data) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.AppParam parseFrom(com.google.protobuf.j data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.AppParam parseFrom(byte[] data) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static IPCParam.AppParam parseFrom(byte[] data, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static IPCParam.AppParam parseFrom(InputStream input) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.AppParam parseFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.AppParam parseDelimitedFrom(InputStream input) throws com.google.protobuf.al {
            return (IPCParam.AppParam)parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.AppParam parseDelimitedFrom(InputStream input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.AppParam parseFrom(com.google.protobuf.k input) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static IPCParam.AppParam parseFrom(com.google.protobuf.k input, com.google.protobuf.x extensionRegistry) throws com.google.protobuf.al {
            return (IPCParam.AppParam)GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static IPCParam.AppParam.a_2 newBuilder() {
            return (IPCParam.AppParam.a_2)DEFAULT_INSTANCE.createBuilder();
        }

        public static IPCParam.AppParam.a_2 newBuilder(IPCParam.AppParam prototype) {
            return (IPCParam.AppParam.a_2)DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch(method) {
                case NEW_MUTABLE_INSTANCE:
                    return new IPCParam.AppParam();
                case NEW_BUILDER:
                    return new IPCParam.AppParam.a_2();
                case BUILD_MESSAGE_INFO:
                    Object[] objects = new Object[]{"basicConfirm_"};
                    String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u0004";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<IPCParam.AppParam> parser = PARSER;
                    if (parser == null) {
                        synchronized(IPCParam.AppParam.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER = parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                            }
                        }
                    }

                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte)1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static IPCParam.AppParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<IPCParam.AppParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            DEFAULT_INSTANCE = new IPCParam.AppParam();
            GeneratedMessageLite.registerDefaultInstance(IPCParam.AppParam.class, DEFAULT_INSTANCE);
        }

        public static final class a_2 extends GeneratedMessageLite.a_2<IPCParam.AppParam, IPCParam.AppParam.a_2> implements IPCParam.c_2 {
            private a_2() {
                super(IPCParam.AppParam.DEFAULT_INSTANCE);
            }

            public IPCParam.AppParam.a_2 setBasicConfirm(int value) {
                this.a();
                ((IPCParam.AppParam)this.a).setBasicConfirm(value);
                return this;
            }
        }
    }

    public interface c_2 extends bg {
    }
}
