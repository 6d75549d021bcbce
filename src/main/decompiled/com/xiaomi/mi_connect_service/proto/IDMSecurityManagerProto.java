package com.xiaomi.mi_connect_service.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.ak;
import com.google.protobuf.al;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.google.protobuf.j;
import com.google.protobuf.k;
import com.google.protobuf.x;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class IDMSecurityManagerProto {

    public interface FilterCommParamOrBuilder extends bg {
    }

    public interface FilterAdvDiscTypeParamOrBuilder extends bg {
    }

    public interface CheckServiceFindableParamOrBuilder extends bg {
    }

    public interface CheckServiceRegistrableParamOrBuilder extends bg {
    }

    public interface CheckRegisterClientIdParamOrBuilder extends bg {
    }

    public interface CheckPkgSignatureParamOrBuilder extends bg {
    }

    public interface CheckPermissionByBlockListParamOrBuilder extends bg {
    }

    public interface CheckPermissionByBlockListResultOrBuilder extends bg {
    }

    public static final class filterCommParam extends GeneratedMessageLite<filterCommParam, filterCommParam.Builder> implements FilterCommParamOrBuilder {
        public static final int COMMTYPE_FIELD_NUMBER = 1;
        private static final filterCommParam DEFAULT_INSTANCE = new filterCommParam();
        private static volatile bt<filterCommParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 2;
        public static final int UID_FIELD_NUMBER = 3;
        private int commType_;
        private int pid_;
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(filterCommParam.class, DEFAULT_INSTANCE);
        }

        private filterCommParam() {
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

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public static filterCommParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterCommParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterCommParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterCommParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterCommParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterCommParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterCommParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static filterCommParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static filterCommParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static filterCommParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static filterCommParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static filterCommParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(filterCommParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new filterCommParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0004", new Object[]{"commType_", "pid_", "uid_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<filterCommParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (filterCommParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<filterCommParam, Builder> implements FilterCommParamOrBuilder {
            private Builder() {
                super(filterCommParam.DEFAULT_INSTANCE);
            }
        }

        public static filterCommParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<filterCommParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class filterAdvDiscTypeParam extends GeneratedMessageLite<filterAdvDiscTypeParam, filterAdvDiscTypeParam.Builder> implements FilterAdvDiscTypeParamOrBuilder {
        public static final int DISCTYPE_FIELD_NUMBER = 1;
        private static final filterAdvDiscTypeParam DEFAULT_INSTANCE = new filterAdvDiscTypeParam();
        private static volatile bt<filterAdvDiscTypeParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 2;
        public static final int UID_FIELD_NUMBER = 3;
        private int discType_;
        private int pid_;
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(filterAdvDiscTypeParam.class, DEFAULT_INSTANCE);
        }

        private filterAdvDiscTypeParam() {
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

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public static filterAdvDiscTypeParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterAdvDiscTypeParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterAdvDiscTypeParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterAdvDiscTypeParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterAdvDiscTypeParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static filterAdvDiscTypeParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static filterAdvDiscTypeParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static filterAdvDiscTypeParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static filterAdvDiscTypeParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static filterAdvDiscTypeParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static filterAdvDiscTypeParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static filterAdvDiscTypeParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(filterAdvDiscTypeParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new filterAdvDiscTypeParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0004", new Object[]{"discType_", "pid_", "uid_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<filterAdvDiscTypeParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (filterAdvDiscTypeParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<filterAdvDiscTypeParam, Builder> implements FilterAdvDiscTypeParamOrBuilder {
            private Builder() {
                super(filterAdvDiscTypeParam.DEFAULT_INSTANCE);
            }
        }

        public static filterAdvDiscTypeParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<filterAdvDiscTypeParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkServiceFindableParam extends GeneratedMessageLite<checkServiceFindableParam, checkServiceFindableParam.Builder> implements CheckServiceFindableParamOrBuilder {
        public static final int CLIENTID_FIELD_NUMBER = 3;
        private static final checkServiceFindableParam DEFAULT_INSTANCE = new checkServiceFindableParam();
        private static volatile bt<checkServiceFindableParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 1;
        public static final int TYPE_FIELD_NUMBER = 4;
        public static final int UID_FIELD_NUMBER = 2;
        private String clientId_ = "";
        private int pid_;
        private ak.i<String> type_ = GeneratedMessageLite.emptyProtobufList();
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(checkServiceFindableParam.class, DEFAULT_INSTANCE);
        }

        private checkServiceFindableParam() {
        }

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public String getClientId() {
            return this.clientId_;
        }

        public j getClientIdBytes() {
            return j.a(this.clientId_);
        }

        private void setClientId(String value) {
            value.getClass();
            this.clientId_ = value;
        }

        private void clearClientId() {
            this.clientId_ = getDefaultInstance().getClientId();
        }

        private void setClientIdBytes(j value) {
            checkByteStringIsUtf8(value);
            this.clientId_ = value.f();
        }

        public List<String> getTypeList() {
            return this.type_;
        }

        public int getTypeCount() {
            return this.type_.size();
        }

        public String getType(int index) {
            return this.type_.get(index);
        }

        public j getTypeBytes(int index) {
            return j.a(this.type_.get(index));
        }

        private void ensureTypeIsMutable() {
            ak.i<String> tmp = this.type_;
            if (!tmp.a()) {
                this.type_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setType(int index, String value) {
            value.getClass();
            ensureTypeIsMutable();
            this.type_.set(index, value);
        }

        private void addType(String value) {
            value.getClass();
            ensureTypeIsMutable();
            this.type_.add(value);
        }

        private void addAllType(Iterable<String> values) {
            ensureTypeIsMutable();
            com.google.protobuf.b_2.addAll(values, this.type_);
        }

        private void clearType() {
            this.type_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void addTypeBytes(j value) {
            checkByteStringIsUtf8(value);
            ensureTypeIsMutable();
            this.type_.add(value.f());
        }

        public static checkServiceFindableParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceFindableParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceFindableParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceFindableParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceFindableParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceFindableParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceFindableParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceFindableParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkServiceFindableParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceFindableParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkServiceFindableParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceFindableParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkServiceFindableParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkServiceFindableParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0001\u0000\u0001\u0004\u0002\u0004\u0003\u0208\u0004\u021a", new Object[]{"pid_", "uid_", "clientId_", "type_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkServiceFindableParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkServiceFindableParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkServiceFindableParam, Builder> implements CheckServiceFindableParamOrBuilder {
            private Builder() {
                super(checkServiceFindableParam.DEFAULT_INSTANCE);
            }
        }

        public static checkServiceFindableParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkServiceFindableParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkServiceRegistrableParam extends GeneratedMessageLite<checkServiceRegistrableParam, checkServiceRegistrableParam.Builder> implements CheckServiceRegistrableParamOrBuilder {
        public static final int CLIENTID_FIELD_NUMBER = 1;
        private static final checkServiceRegistrableParam DEFAULT_INSTANCE = new checkServiceRegistrableParam();
        private static volatile bt<checkServiceRegistrableParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 3;
        public static final int TYPE_FIELD_NUMBER = 2;
        public static final int UID_FIELD_NUMBER = 4;
        private String clientId_ = "";
        private int pid_;
        private String type_ = "";
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(checkServiceRegistrableParam.class, DEFAULT_INSTANCE);
        }

        private checkServiceRegistrableParam() {
        }

        public String getClientId() {
            return this.clientId_;
        }

        public j getClientIdBytes() {
            return j.a(this.clientId_);
        }

        private void setClientId(String value) {
            value.getClass();
            this.clientId_ = value;
        }

        private void clearClientId() {
            this.clientId_ = getDefaultInstance().getClientId();
        }

        private void setClientIdBytes(j value) {
            checkByteStringIsUtf8(value);
            this.clientId_ = value.f();
        }

        public String getType() {
            return this.type_;
        }

        public j getTypeBytes() {
            return j.a(this.type_);
        }

        private void setType(String value) {
            value.getClass();
            this.type_ = value;
        }

        private void clearType() {
            this.type_ = getDefaultInstance().getType();
        }

        private void setTypeBytes(j value) {
            checkByteStringIsUtf8(value);
            this.type_ = value.f();
        }

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public static checkServiceRegistrableParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceRegistrableParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceRegistrableParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceRegistrableParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceRegistrableParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkServiceRegistrableParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkServiceRegistrableParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceRegistrableParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkServiceRegistrableParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceRegistrableParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkServiceRegistrableParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkServiceRegistrableParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkServiceRegistrableParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkServiceRegistrableParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\u0004\u0004\u0004", new Object[]{"clientId_", "type_", "pid_", "uid_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkServiceRegistrableParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkServiceRegistrableParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkServiceRegistrableParam, Builder> implements CheckServiceRegistrableParamOrBuilder {
            private Builder() {
                super(checkServiceRegistrableParam.DEFAULT_INSTANCE);
            }
        }

        public static checkServiceRegistrableParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkServiceRegistrableParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkRegisterClientIdParam extends GeneratedMessageLite<checkRegisterClientIdParam, checkRegisterClientIdParam.Builder> implements CheckRegisterClientIdParamOrBuilder {
        public static final int CLIENTID_FIELD_NUMBER = 3;
        private static final checkRegisterClientIdParam DEFAULT_INSTANCE = new checkRegisterClientIdParam();
        private static volatile bt<checkRegisterClientIdParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 1;
        public static final int UID_FIELD_NUMBER = 2;
        private String clientId_ = "";
        private int pid_;
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(checkRegisterClientIdParam.class, DEFAULT_INSTANCE);
        }

        private checkRegisterClientIdParam() {
        }

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public String getClientId() {
            return this.clientId_;
        }

        public j getClientIdBytes() {
            return j.a(this.clientId_);
        }

        private void setClientId(String value) {
            value.getClass();
            this.clientId_ = value;
        }

        private void clearClientId() {
            this.clientId_ = getDefaultInstance().getClientId();
        }

        private void setClientIdBytes(j value) {
            checkByteStringIsUtf8(value);
            this.clientId_ = value.f();
        }

        public static checkRegisterClientIdParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkRegisterClientIdParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkRegisterClientIdParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkRegisterClientIdParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkRegisterClientIdParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkRegisterClientIdParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkRegisterClientIdParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkRegisterClientIdParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkRegisterClientIdParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkRegisterClientIdParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkRegisterClientIdParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkRegisterClientIdParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkRegisterClientIdParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkRegisterClientIdParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003\u0208", new Object[]{"pid_", "uid_", "clientId_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkRegisterClientIdParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkRegisterClientIdParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkRegisterClientIdParam, Builder> implements CheckRegisterClientIdParamOrBuilder {
            private Builder() {
                super(checkRegisterClientIdParam.DEFAULT_INSTANCE);
            }
        }

        public static checkRegisterClientIdParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkRegisterClientIdParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkPkgSignatureParam extends GeneratedMessageLite<checkPkgSignatureParam, checkPkgSignatureParam.Builder> implements CheckPkgSignatureParamOrBuilder {
        private static final checkPkgSignatureParam DEFAULT_INSTANCE = new checkPkgSignatureParam();
        private static volatile bt<checkPkgSignatureParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 1;
        public static final int UID_FIELD_NUMBER = 2;
        private int pid_;
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(checkPkgSignatureParam.class, DEFAULT_INSTANCE);
        }

        private checkPkgSignatureParam() {
        }

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public static checkPkgSignatureParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPkgSignatureParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPkgSignatureParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPkgSignatureParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPkgSignatureParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPkgSignatureParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPkgSignatureParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPkgSignatureParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPkgSignatureParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPkgSignatureParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPkgSignatureParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPkgSignatureParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkPkgSignatureParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkPkgSignatureParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0004", new Object[]{"pid_", "uid_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkPkgSignatureParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkPkgSignatureParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkPkgSignatureParam, Builder> implements CheckPkgSignatureParamOrBuilder {
            private Builder() {
                super(checkPkgSignatureParam.DEFAULT_INSTANCE);
            }
        }

        public static checkPkgSignatureParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkPkgSignatureParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkPermissionByBlockListParam extends GeneratedMessageLite<checkPermissionByBlockListParam, checkPermissionByBlockListParam.Builder> implements CheckPermissionByBlockListParamOrBuilder {
        public static final int CLIENTID_FIELD_NUMBER = 3;
        public static final int COMMTYPE_FIELD_NUMBER = 5;
        public static final int DISCTYPE_FIELD_NUMBER = 6;
        private static final checkPermissionByBlockListParam DEFAULT_INSTANCE = new checkPermissionByBlockListParam();
        public static final int INTERFACENAME_FIELD_NUMBER = 4;
        public static final int ISDISCTYPEREQUIRED_FIELD_NUMBER = 8;
        private static volatile bt<checkPermissionByBlockListParam> PARSER = null;
        public static final int PID_FIELD_NUMBER = 1;
        public static final int SERVICETYPES_FIELD_NUMBER = 7;
        public static final int UID_FIELD_NUMBER = 2;
        private String clientId_ = "";
        private int commType_;
        private int discType_;
        private String interfaceName_ = "";
        private boolean isDiscTypeRequired_;
        private int pid_;
        private ak.i<String> serviceTypes_ = GeneratedMessageLite.emptyProtobufList();
        private int uid_;

        static {
            GeneratedMessageLite.registerDefaultInstance(checkPermissionByBlockListParam.class, DEFAULT_INSTANCE);
        }

        private checkPermissionByBlockListParam() {
        }

        public int getPid() {
            return this.pid_;
        }

        private void setPid(int value) {
            this.pid_ = value;
        }

        private void clearPid() {
            this.pid_ = 0;
        }

        public int getUid() {
            return this.uid_;
        }

        private void setUid(int value) {
            this.uid_ = value;
        }

        private void clearUid() {
            this.uid_ = 0;
        }

        public String getClientId() {
            return this.clientId_;
        }

        public j getClientIdBytes() {
            return j.a(this.clientId_);
        }

        private void setClientId(String value) {
            value.getClass();
            this.clientId_ = value;
        }

        private void clearClientId() {
            this.clientId_ = getDefaultInstance().getClientId();
        }

        private void setClientIdBytes(j value) {
            checkByteStringIsUtf8(value);
            this.clientId_ = value.f();
        }

        public String getInterfaceName() {
            return this.interfaceName_;
        }

        public j getInterfaceNameBytes() {
            return j.a(this.interfaceName_);
        }

        private void setInterfaceName(String value) {
            value.getClass();
            this.interfaceName_ = value;
        }

        private void clearInterfaceName() {
            this.interfaceName_ = getDefaultInstance().getInterfaceName();
        }

        private void setInterfaceNameBytes(j value) {
            checkByteStringIsUtf8(value);
            this.interfaceName_ = value.f();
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

        public int getDiscType() {
            return this.discType_;
        }

        private void setDiscType(int value) {
            this.discType_ = value;
        }

        private void clearDiscType() {
            this.discType_ = 0;
        }

        public List<String> getServiceTypesList() {
            return this.serviceTypes_;
        }

        public int getServiceTypesCount() {
            return this.serviceTypes_.size();
        }

        public String getServiceTypes(int index) {
            return this.serviceTypes_.get(index);
        }

        public j getServiceTypesBytes(int index) {
            return j.a(this.serviceTypes_.get(index));
        }

        private void ensureServiceTypesIsMutable() {
            ak.i<String> tmp = this.serviceTypes_;
            if (!tmp.a()) {
                this.serviceTypes_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setServiceTypes(int index, String value) {
            value.getClass();
            ensureServiceTypesIsMutable();
            this.serviceTypes_.set(index, value);
        }

        private void addServiceTypes(String value) {
            value.getClass();
            ensureServiceTypesIsMutable();
            this.serviceTypes_.add(value);
        }

        private void addAllServiceTypes(Iterable<String> values) {
            ensureServiceTypesIsMutable();
            com.google.protobuf.b_2.addAll(values, this.serviceTypes_);
        }

        private void clearServiceTypes() {
            this.serviceTypes_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void addServiceTypesBytes(j value) {
            checkByteStringIsUtf8(value);
            ensureServiceTypesIsMutable();
            this.serviceTypes_.add(value.f());
        }

        public boolean getIsDiscTypeRequired() {
            return this.isDiscTypeRequired_;
        }

        private void setIsDiscTypeRequired(boolean value) {
            this.isDiscTypeRequired_ = value;
        }

        private void clearIsDiscTypeRequired() {
            this.isDiscTypeRequired_ = false;
        }

        public static checkPermissionByBlockListParam parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListParam parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListParam parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListParam parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListParam parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListParam parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListParam parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListParam parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPermissionByBlockListParam parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListParam parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPermissionByBlockListParam parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListParam parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkPermissionByBlockListParam prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkPermissionByBlockListParam();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0001\u0000\u0001\u0004\u0002\u0004\u0003\u0208\u0004\u0208\u0005\u0004\u0006\u0004\u0007\u021a\b\u0007", new Object[]{"pid_", "uid_", "clientId_", "interfaceName_", "commType_", "discType_", "serviceTypes_", "isDiscTypeRequired_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkPermissionByBlockListParam> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkPermissionByBlockListParam.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkPermissionByBlockListParam, Builder> implements CheckPermissionByBlockListParamOrBuilder {
            private Builder() {
                super(checkPermissionByBlockListParam.DEFAULT_INSTANCE);
            }
        }

        public static checkPermissionByBlockListParam getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkPermissionByBlockListParam> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class checkPermissionByBlockListResult extends GeneratedMessageLite<checkPermissionByBlockListResult, checkPermissionByBlockListResult.Builder> implements CheckPermissionByBlockListResultOrBuilder {
        public static final int COMMTYPE_FIELD_NUMBER = 1;
        public static final int DISCTYPE_FIELD_NUMBER = 2;
        private static final checkPermissionByBlockListResult DEFAULT_INSTANCE = new checkPermissionByBlockListResult();
        public static final int ISBLOCK_FIELD_NUMBER = 4;
        private static volatile bt<checkPermissionByBlockListResult> PARSER = null;
        public static final int SERVICETYPES_FIELD_NUMBER = 3;
        private int commType_;
        private int discType_;
        private boolean isBlock_;
        private ak.i<String> serviceTypes_ = GeneratedMessageLite.emptyProtobufList();

        static {
            GeneratedMessageLite.registerDefaultInstance(checkPermissionByBlockListResult.class, DEFAULT_INSTANCE);
        }

        private checkPermissionByBlockListResult() {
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

        public int getDiscType() {
            return this.discType_;
        }

        private void setDiscType(int value) {
            this.discType_ = value;
        }

        private void clearDiscType() {
            this.discType_ = 0;
        }

        public List<String> getServiceTypesList() {
            return this.serviceTypes_;
        }

        public int getServiceTypesCount() {
            return this.serviceTypes_.size();
        }

        public String getServiceTypes(int index) {
            return this.serviceTypes_.get(index);
        }

        public j getServiceTypesBytes(int index) {
            return j.a(this.serviceTypes_.get(index));
        }

        private void ensureServiceTypesIsMutable() {
            ak.i<String> tmp = this.serviceTypes_;
            if (!tmp.a()) {
                this.serviceTypes_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setServiceTypes(int index, String value) {
            value.getClass();
            ensureServiceTypesIsMutable();
            this.serviceTypes_.set(index, value);
        }

        private void addServiceTypes(String value) {
            value.getClass();
            ensureServiceTypesIsMutable();
            this.serviceTypes_.add(value);
        }

        private void addAllServiceTypes(Iterable<String> values) {
            ensureServiceTypesIsMutable();
            com.google.protobuf.b_2.addAll(values, this.serviceTypes_);
        }

        private void clearServiceTypes() {
            this.serviceTypes_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void addServiceTypesBytes(j value) {
            checkByteStringIsUtf8(value);
            ensureServiceTypesIsMutable();
            this.serviceTypes_.add(value.f());
        }

        public boolean getIsBlock() {
            return this.isBlock_;
        }

        private void setIsBlock(boolean value) {
            this.isBlock_ = value;
        }

        private void clearIsBlock() {
            this.isBlock_ = false;
        }

        public static checkPermissionByBlockListResult parseFrom(ByteBuffer data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListResult parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListResult parseFrom(j data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListResult parseFrom(j data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListResult parseFrom(byte[] data) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static checkPermissionByBlockListResult parseFrom(byte[] data, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static checkPermissionByBlockListResult parseFrom(InputStream input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListResult parseFrom(InputStream input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPermissionByBlockListResult parseDelimitedFrom(InputStream input) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListResult parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static checkPermissionByBlockListResult parseFrom(k input) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static checkPermissionByBlockListResult parseFrom(k input, x extensionRegistry) throws al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(checkPermissionByBlockListResult prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new checkPermissionByBlockListResult();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0001\u0000\u0001\u0004\u0002\u0004\u0003\u021a\u0004\u0007", new Object[]{"commType_", "discType_", "serviceTypes_", "isBlock_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    bt<checkPermissionByBlockListResult> parser = PARSER;
                    if (parser == null) {
                        synchronized (checkPermissionByBlockListResult.class) {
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

        public static final class Builder extends GeneratedMessageLite.a_2<checkPermissionByBlockListResult, Builder> implements CheckPermissionByBlockListResultOrBuilder {
            private Builder() {
                super(checkPermissionByBlockListResult.DEFAULT_INSTANCE);
            }
        }

        public static checkPermissionByBlockListResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<checkPermissionByBlockListResult> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
