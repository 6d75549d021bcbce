package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public interface IPCParamOrBuilder extends bg {
    }

    public static final class OnResponse extends GeneratedMessageLite<OnResponse, OnResponse.Builder> implements OnResponseOrBuilder {
        public static final int IDMRESPONSE_FIELD_NUMBER = 1;
        private static final OnResponse DEFAULT_INSTANCE = new OnResponse();
        private static volatile bt<OnResponse> PARSER;
        private IDMServiceProto.IDMResponse idmResponse_;

        static {
            GeneratedMessageLite.registerDefaultInstance(OnResponse.class, DEFAULT_INSTANCE);
        }

        private OnResponse() {
        }

        public boolean hasIdmResponse() {
            return this.idmResponse_ != null;
        }

        public IDMServiceProto.IDMResponse getIdmResponse() {
            IDMServiceProto.IDMResponse idMResponse = this.idmResponse_;
            return idMResponse == null ? IDMServiceProto.IDMResponse.getDefaultInstance() : idMResponse;
        }

        private void setIdmResponse(IDMServiceProto.IDMResponse iDMResponse) {
            if (iDMResponse != null) {
                this.idmResponse_ = iDMResponse;
                return;
            }
            throw new NullPointerException();
        }

        private void mergeIdmResponse(IDMServiceProto.IDMResponse iDMResponse) {
            if (iDMResponse != null) {
                IDMServiceProto.IDMResponse iDMResponse2 = this.idmResponse_;
                if (iDMResponse2 == null || iDMResponse2 == IDMServiceProto.IDMResponse.getDefaultInstance()) {
                    this.idmResponse_ = iDMResponse;
                } else {
                    this.idmResponse_ = (IDMServiceProto.IDMResponse) IDMServiceProto.IDMResponse.newBuilder(this.idmResponse_).b(iDMResponse).d();
                }
            } else {
                throw new NullPointerException();
            }
        }

        private void clearIdmResponse() {
            this.idmResponse_ = null;
        }

        public static OnResponse parseFrom(ByteBuffer byteBuffer) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static OnResponse parseFrom(ByteBuffer byteBuffer, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, xVar);
        }

        public static OnResponse parseFrom(com.google.protobuf.j jVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar);
        }

        public static OnResponse parseFrom(com.google.protobuf.j jVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar, xVar);
        }

        public static OnResponse parseFrom(byte[] bArr) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static OnResponse parseFrom(byte[] bArr, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, xVar);
        }

        public static OnResponse parseFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnResponse parseFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnResponse parseDelimitedFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnResponse) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnResponse parseDelimitedFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnResponse parseFrom(com.google.protobuf.k kVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar);
        }

        public static OnResponse parseFrom(com.google.protobuf.k kVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar, xVar);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(OnResponse onResponse) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(onResponse);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<OnResponse, Builder> implements OnResponseOrBuilder {
            private Builder() {
                super(OnResponse.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f fVar, Object obj, Object obj2) {
            switch (fVar) {
                case NEW_MUTABLE_INSTANCE:
                    return new OnResponse();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", new Object[]{"idmResponse_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<OnResponse> btVar = PARSER;
                    if (btVar == null) {
                        synchronized (OnResponse.class) {
                            btVar = PARSER;
                            if (btVar == null) {
                                btVar = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                PARSER = btVar;
                            }
                        }
                    }
                    return btVar;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static OnResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<OnResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface OnResponseOrBuilder extends bg {
    }

    public static final class OnServiceLost extends GeneratedMessageLite<OnServiceLost, OnServiceLost.Builder> implements OnServiceLostOrBuilder {
        public static final int IDMSERVICE_FIELD_NUMBER = 1;
        public static final int SERVICEID_FIELD_NUMBER = 2;
        private static final OnServiceLost DEFAULT_INSTANCE = new OnServiceLost();
        private static volatile bt<OnServiceLost> PARSER;
        private IDMServiceProto.IDMService idmService_;

        static {
            GeneratedMessageLite.registerDefaultInstance(OnServiceLost.class, DEFAULT_INSTANCE);
        }

        private OnServiceLost() {
        }

        public boolean hasIdmService() {
            return this.idmService_ != null;
        }

        public IDMServiceProto.IDMService getIdmService() {
            IDMServiceProto.IDMService iDMService = this.idmService_;
            return iDMService == null ? IDMServiceProto.IDMService.getDefaultInstance() : iDMService;
        }

        private void setIdmService(IDMServiceProto.IDMService iDMService) {
            if (iDMService != null) {
                this.idmService_ = iDMService;
                return;
            }
            throw new NullPointerException();
        }

        private void mergeIdmService(IDMServiceProto.IDMService iDMService) {
            if (iDMService != null) {
                IDMServiceProto.IDMService iDMService2 = this.idmService_;
                if (iDMService2 == null || iDMService2 == IDMServiceProto.IDMService.getDefaultInstance()) {
                    this.idmService_ = iDMService;
                } else {
                    this.idmService_ = (IDMServiceProto.IDMService) IDMServiceProto.IDMService.newBuilder(this.idmService_).b(iDMService).d();
                }
            } else {
                throw new NullPointerException();
            }
        }

        private void clearIdmService() {
            this.idmService_ = null;
        }

        public static OnServiceLost parseFrom(ByteBuffer byteBuffer) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static OnServiceLost parseFrom(ByteBuffer byteBuffer, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, xVar);
        }

        public static OnServiceLost parseFrom(com.google.protobuf.j jVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar);
        }

        public static OnServiceLost parseFrom(com.google.protobuf.j jVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar, xVar);
        }

        public static OnServiceLost parseFrom(byte[] bArr) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static OnServiceLost parseFrom(byte[] bArr, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, xVar);
        }

        public static OnServiceLost parseFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnServiceLost parseFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnServiceLost parseDelimitedFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnServiceLost) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnServiceLost parseDelimitedFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnServiceLost parseFrom(com.google.protobuf.k kVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar);
        }

        public static OnServiceLost parseFrom(com.google.protobuf.k kVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceLost) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar, xVar);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(OnServiceLost onServiceLost) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(onServiceLost);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<OnServiceLost, Builder> implements OnServiceLostOrBuilder {
            private Builder() {
                super(OnServiceLost.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f fVar, Object obj, Object obj2) {
            switch (fVar) {
                case NEW_MUTABLE_INSTANCE:
                    return new OnServiceLost();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\u0208", new Object[]{"idmService_", "serviceId_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<OnServiceLost> btVar = PARSER;
                    if (btVar == null) {
                        synchronized (OnServiceLost.class) {
                            btVar = PARSER;
                            if (btVar == null) {
                                btVar = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                PARSER = btVar;
                            }
                        }
                    }
                    return btVar;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static OnServiceLost getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<OnServiceLost> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        private String serviceId_ = "";

        public String getServiceId() {
            return this.serviceId_;
        }

        public com.google.protobuf.j getServiceIdBytes() {
            return com.google.protobuf.j.a(this.serviceId_);
        }

        private void setServiceId(String str) {
            if (str != null) {
                this.serviceId_ = str;
                return;
            }
            throw new NullPointerException();
        }

        private void clearServiceId() {
            this.serviceId_ = getDefaultInstance().getServiceId();
        }

        private void setServiceIdBytes(com.google.protobuf.j jVar) {
            checkByteStringIsUtf8(jVar);
            this.serviceId_ = jVar.f();
        }
    }

    public interface OnServiceLostOrBuilder extends bg {
    }

    public static final class OnServiceFound extends GeneratedMessageLite<OnServiceFound, OnServiceFound.Builder> implements OnServiceFoundOrBuilder {
        public static final int IDMSERVICE_FIELD_NUMBER = 1;
        private static final OnServiceFound DEFAULT_INSTANCE = new OnServiceFound();
        private static volatile bt<OnServiceFound> PARSER;
        private IDMServiceProto.IDMService idmService_;

        static {
            GeneratedMessageLite.registerDefaultInstance(OnServiceFound.class, DEFAULT_INSTANCE);
        }

        private OnServiceFound() {
        }

        public boolean hasIdmService() {
            return this.idmService_ != null;
        }

        public IDMServiceProto.IDMService getIdmService() {
            IDMServiceProto.IDMService iDMService = this.idmService_;
            return iDMService == null ? IDMServiceProto.IDMService.getDefaultInstance() : iDMService;
        }

        private void setIdmService(IDMServiceProto.IDMService iDMService) {
            if (iDMService != null) {
                this.idmService_ = iDMService;
                return;
            }
            throw new NullPointerException();
        }

        private void mergeIdmService(IDMServiceProto.IDMService iDMService) {
            if (iDMService != null) {
                IDMServiceProto.IDMService iDMService2 = this.idmService_;
                if (iDMService2 == null || iDMService2 == IDMServiceProto.IDMService.getDefaultInstance()) {
                    this.idmService_ = iDMService;
                } else {
                    this.idmService_ = (IDMServiceProto.IDMService) IDMServiceProto.IDMService.newBuilder(this.idmService_).b(iDMService).d();
                }
            } else {
                throw new NullPointerException();
            }
        }

        private void clearIdmService() {
            this.idmService_ = null;
        }

        public static OnServiceFound parseFrom(ByteBuffer byteBuffer) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static OnServiceFound parseFrom(ByteBuffer byteBuffer, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, xVar);
        }

        public static OnServiceFound parseFrom(com.google.protobuf.j jVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar);
        }

        public static OnServiceFound parseFrom(com.google.protobuf.j jVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, jVar, xVar);
        }

        public static OnServiceFound parseFrom(byte[] bArr) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static OnServiceFound parseFrom(byte[] bArr, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, xVar);
        }

        public static OnServiceFound parseFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnServiceFound parseFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnServiceFound parseDelimitedFrom(InputStream inputStream) throws com.google.protobuf.al {
            return (OnServiceFound) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnServiceFound parseDelimitedFrom(InputStream inputStream, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, xVar);
        }

        public static OnServiceFound parseFrom(com.google.protobuf.k kVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar);
        }

        public static OnServiceFound parseFrom(com.google.protobuf.k kVar, com.google.protobuf.x xVar) throws com.google.protobuf.al {
            return (OnServiceFound) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, kVar, xVar);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(OnServiceFound onServiceFound) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(onServiceFound);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<OnServiceFound, Builder> implements OnServiceFoundOrBuilder {
            private Builder() {
                super(OnServiceFound.DEFAULT_INSTANCE);
            }
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f fVar, Object obj, Object obj2) {
            switch (fVar) {
                case NEW_MUTABLE_INSTANCE:
                    return new OnServiceFound();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", new Object[]{"idmService_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<OnServiceFound> btVar = PARSER;
                    if (btVar == null) {
                        synchronized (OnServiceFound.class) {
                            btVar = PARSER;
                            if (btVar == null) {
                                btVar = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                                PARSER = btVar;
                            }
                        }
                    }
                    return btVar;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static OnServiceFound getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<OnServiceFound> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface OnServiceFoundOrBuilder extends bg {
    }
}
