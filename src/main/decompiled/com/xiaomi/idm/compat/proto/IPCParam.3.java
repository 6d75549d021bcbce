package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.al;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.google.protobuf.j;
import com.google.protobuf.k;
import com.google.protobuf.x;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public static abstract interface ParamOrBuilder
      extends bg {}

    public static final class OnSetEventCallback extends
      GeneratedMessageLite<OnSetEventCallback, OnSetEventCallback.Builder> implements OnSetEventCallbackOrBuilder
    {
        private static final OnSetEventCallback DEFAULT_INSTANCE;
        private static volatile bt<OnSetEventCallback> PARSER = null;

        public static final int IDMEVENT_FIELD_NUMBER = 1;
        private IDMServiceProto.IDMEvent idmEvent_;

        private OnSetEventCallback() {
        }

        public boolean hasIdmEvent() {
            return this.idmEvent_ != null;
        }

        public IDMServiceProto.IDMEvent getIdmEvent() {
            IDMServiceProto.IDMEvent iDMEvent = this.idmEvent_;
            return iDMEvent == null ? IDMServiceProto.IDMEvent.getDefaultInstance() : iDMEvent;
        }

        private void setIdmEvent(IDMServiceProto.IDMEvent iDMEvent) {
            iDMEvent.getClass();
            this.idmEvent_ = iDMEvent;
        }

        private void mergeIdmEvent(IDMServiceProto.IDMEvent iDMEvent) {
            iDMEvent.getClass();
            IDMServiceProto.IDMEvent iDMEvent2 = this.idmEvent_;
            if (iDMEvent2 == null || iDMEvent2 == IDMServiceProto.IDMEvent.getDefaultInstance()) {
                this.idmEvent_ = iDMEvent;
            } else {
                this.idmEvent_ = IDMServiceProto.IDMEvent.newBuilder(this.idmEvent_).b(iDMEvent).d();
            }
        }

        private void clearIdmEvent() {
            this.idmEvent_ = null;
        }

        public static final class Builder extends
          GeneratedMessageLite.a_2<OnSetEventCallback, Builder> implements OnSetEventCallbackOrBuilder 
        {
            private Builder() {
                super(OnSetEventCallback.DEFAULT_INSTANCE);
            }
        }

        public static OnSetEventCallback parseFrom(ByteBuffer byteBuffer) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static OnSetEventCallback parseFrom(ByteBuffer byteBuffer, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static OnSetEventCallback parseFrom(j byteString) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static OnSetEventCallback parseFrom(j byteString, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static OnSetEventCallback parseFrom(byte[] bArr) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static OnSetEventCallback parseFrom(byte[] bArr, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static OnSetEventCallback parseFrom(InputStream inputStream) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnSetEventCallback parseFrom(InputStream inputStream, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static OnSetEventCallback parseDelimitedFrom(InputStream inputStream) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnSetEventCallback parseDelimitedFrom(InputStream inputStream, x extensionRegistryLite) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static OnSetEventCallback parseFrom(k codedInputStream) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static OnSetEventCallback parseFrom(k codedInputStream, x extensionRegistryLite)
                throws al
        {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(OnSetEventCallback onSetEventCallback) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(onSetEventCallback);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new OnSetEventCallback();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = new Object[]{"idmEvent_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", objArr);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<OnSetEventCallback> mSPARSER = PARSER;
                    if (mSPARSER == null) {
                        synchronized (OnSetEventCallback.class) {
                            mSPARSER = PARSER;
                            if (mSPARSER == null) {
                                mSPARSER = new GeneratedMessageLite.b_2<OnSetEventCallback>(DEFAULT_INSTANCE);
                                PARSER = mSPARSER;
                            }
                        }
                    }
                    return mSPARSER;

                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static bt<OnSetEventCallback> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            OnSetEventCallback onSetEventCallback = new OnSetEventCallback();
            DEFAULT_INSTANCE = onSetEventCallback;
            GeneratedMessageLite.registerDefaultInstance(OnSetEventCallback.class, onSetEventCallback);
        }

        public static OnSetEventCallback getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
    }

    public static abstract interface OnSetEventCallbackOrBuilder
      extends bg {}

    public static final class OnAdvertisingResult extends
      GeneratedMessageLite<OnAdvertisingResult, OnAdvertisingResult.Builder> implements OnAdvertisingResultOrBuilder
    {
        private static final OnAdvertisingResult DEFAULT_INSTANCE;
        private static volatile bt<OnAdvertisingResult> PARSER = null;

        public static final int IDMADVERTISINGRESULT_FIELD_NUMBER = 1;
        private IDMServiceProto.IDMAdvertisingResult idmAdvertisingResult_;

        private OnAdvertisingResult() {
        }

        public boolean hasIdmAdvertisingResult() {
            return this.idmAdvertisingResult_ != null;
        }

        public IDMServiceProto.IDMAdvertisingResult getIdmAdvertisingResult() {
            IDMServiceProto.IDMAdvertisingResult iDMAdvertisingResult = this.idmAdvertisingResult_;
            return iDMAdvertisingResult == null ? IDMServiceProto.IDMAdvertisingResult.getDefaultInstance() : iDMAdvertisingResult;
        }

        private void setIdmAdvertisingResult(IDMServiceProto.IDMAdvertisingResult iDMAdvertisingResult) {
            iDMAdvertisingResult.getClass();
            this.idmAdvertisingResult_ = iDMAdvertisingResult;
        }

        private void mergeIdmAdvertisingResult(IDMServiceProto.IDMAdvertisingResult iDMAdvertisingResult) {
            iDMAdvertisingResult.getClass();
            IDMServiceProto.IDMAdvertisingResult iDMAdvertisingResult2 = this.idmAdvertisingResult_;
            if (iDMAdvertisingResult2 == null || iDMAdvertisingResult2 == IDMServiceProto.IDMAdvertisingResult.getDefaultInstance()) {
                this.idmAdvertisingResult_ = iDMAdvertisingResult;
            } else {
                this.idmAdvertisingResult_ = IDMServiceProto.IDMAdvertisingResult.newBuilder(this.idmAdvertisingResult_).b(iDMAdvertisingResult).d();
            }
        }

        private void clearIdmAdvertisingResult() {
            this.idmAdvertisingResult_ = null;
        }

        public static final class Builder extends
          GeneratedMessageLite.a_2<OnAdvertisingResult, Builder> implements OnAdvertisingResultOrBuilder
        {
            private Builder() {
                super(OnAdvertisingResult.DEFAULT_INSTANCE);
            }
        }

        public static OnAdvertisingResult parseFrom(ByteBuffer byteBuffer) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
        }

        public static OnAdvertisingResult parseFrom(ByteBuffer byteBuffer, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistryLite);
        }

        public static OnAdvertisingResult parseFrom(j byteString) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString);
        }

        public static OnAdvertisingResult parseFrom(j byteString, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteString, extensionRegistryLite);
        }

        public static OnAdvertisingResult parseFrom(byte[] bArr) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr);
        }

        public static OnAdvertisingResult parseFrom(byte[] bArr, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, bArr, extensionRegistryLite);
        }

        public static OnAdvertisingResult parseFrom(InputStream inputStream) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnAdvertisingResult parseFrom(InputStream inputStream, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static OnAdvertisingResult parseDelimitedFrom(InputStream inputStream) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
        }

        public static OnAdvertisingResult parseDelimitedFrom(InputStream inputStream, x extensionRegistryLite) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistryLite);
        }

        public static OnAdvertisingResult parseFrom(k codedInputStream) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream);
        }

        public static OnAdvertisingResult parseFrom(k codedInputStream, x extensionRegistryLite) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, codedInputStream, extensionRegistryLite);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(OnAdvertisingResult onAdvertisingResult) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(onAdvertisingResult);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg1, Object arg2) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new OnAdvertisingResult();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    Object[] objArr = new Object[]{"idmAdvertisingResult_"};
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t", objArr);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<OnAdvertisingResult> mSPARSER = PARSER;
                    if (mSPARSER == null) {
                        synchronized (OnAdvertisingResult.class) {
                            mSPARSER = PARSER;
                            if (mSPARSER == null) {
                                mSPARSER = new GeneratedMessageLite.b_2<OnAdvertisingResult>(DEFAULT_INSTANCE);
                                PARSER = mSPARSER;
                            }
                        }
                    }
                    return mSPARSER;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static bt<OnAdvertisingResult> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        static {
            OnAdvertisingResult onAdvertisingResult = new OnAdvertisingResult();
            DEFAULT_INSTANCE = onAdvertisingResult;
            GeneratedMessageLite.registerDefaultInstance(OnAdvertisingResult.class, onAdvertisingResult);
        }

        public static OnAdvertisingResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }
    }

    public static abstract interface OnAdvertisingResultOrBuilder
      extends bg {}

}
