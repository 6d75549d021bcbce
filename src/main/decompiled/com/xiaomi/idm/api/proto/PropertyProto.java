package com.xiaomi.idm.api.proto;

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

public final class PropertyProto {

    public interface GetPropertiesOrBuilder extends bg {
    }

    public static final class GetProperties extends GeneratedMessageLite<GetProperties, GetProperties.Builder> implements GetPropertiesOrBuilder {
        private static final GetProperties DEFAULT_INSTANCE = new GetProperties();
        public static final int PROPERTYID_FIELD_NUMBER = 1;
        private static volatile bt<GetProperties> PARSER;
        private ak.g propertyId_;
        private int propertyIdMemoizedSerializedSize;

        static {
            GeneratedMessageLite.registerDefaultInstance(GetProperties.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<GetProperties, Builder> implements GetPropertiesOrBuilder {
            private Builder() {
                super(GetProperties.DEFAULT_INSTANCE);
            }
        }

        private GetProperties() {
            this.propertyIdMemoizedSerializedSize = -1;
            this.propertyId_ = GeneratedMessageLite.emptyIntList();
        }

        public List<Integer> getPropertyIdList() {
            return this.propertyId_;
        }

        public int getPropertyIdCount() {
            return this.propertyId_.size();
        }

        public int getPropertyId(int index) {
            return this.propertyId_.c(index);
        }

        private void ensurePropertyIdIsMutable() {
            ak.g tmp = this.propertyId_;
            if (!tmp.a()) {
                this.propertyId_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setPropertyId(int index, int value) {
            ensurePropertyIdIsMutable();
            this.propertyId_.a(index, value);
        }

        private void addPropertyId(int value) {
            ensurePropertyIdIsMutable();
            this.propertyId_.d(value);
        }

        private void addAllPropertyId(Iterable<? extends Integer> values) {
            ensurePropertyIdIsMutable();
            com.google.protobuf.b_2.addAll(values, this.propertyId_);
        }

        private void clearPropertyId() {
            this.propertyId_ = GeneratedMessageLite.emptyIntList();
        }

        public static GetProperties parseFrom(ByteBuffer data) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetProperties parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetProperties parseFrom(j data) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetProperties parseFrom(j data, x extensionRegistry) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetProperties parseFrom(byte[] data) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetProperties parseFrom(byte[] data, x extensionRegistry) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetProperties parseFrom(InputStream input) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GetProperties parseFrom(InputStream input, x extensionRegistry) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GetProperties parseDelimitedFrom(InputStream input) throws al {
            return (GetProperties) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static GetProperties parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return (GetProperties) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GetProperties parseFrom(k input) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GetProperties parseFrom(k input, x extensionRegistry) throws al {
            return (GetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(GetProperties prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new GetProperties();

                case NEW_BUILDER:
                    return new Builder();

                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001'", new Object[]{"propertyId_"});

                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;

                case GET_PARSER: {
                    bt<GetProperties> parser = PARSER;
                    if (parser == null) {
                        synchronized (GetProperties.class) {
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

        public static GetProperties getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<GetProperties> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface PropertyNodeOrBuilder extends bg {
    }

    public static final class PropertyNode extends GeneratedMessageLite<PropertyNode, PropertyNode.Builder> implements PropertyNodeOrBuilder {
        private static final PropertyNode DEFAULT_INSTANCE = new PropertyNode();
        public static final int PROPERTYID_FIELD_NUMBER = 1;
        public static final int STATUS_FIELD_NUMBER = 3;
        public static final int VALUE_FIELD_NUMBER = 2;
        private static volatile bt<PropertyNode> PARSER;
        private int propertyId_;
        private int status_;
        private j value_ = j.a;

        static {
            GeneratedMessageLite.registerDefaultInstance(PropertyNode.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<PropertyNode, Builder> implements PropertyNodeOrBuilder {
            private Builder() {
                super(PropertyNode.DEFAULT_INSTANCE);
            }
        }

        private PropertyNode() {
        }

        public int getPropertyId() {
            return this.propertyId_;
        }

        private void setPropertyId(int value) {
            this.propertyId_ = value;
        }

        private void clearPropertyId() {
            this.propertyId_ = 0;
        }

        public j getValue() {
            return this.value_;
        }

        private void setValue(j value) {
            value.getClass();
            this.value_ = value;
        }

        private void clearValue() {
            this.value_ = getDefaultInstance().getValue();
        }

        public int getStatus() {
            return this.status_;
        }

        private void setStatus(int value) {
            this.status_ = value;
        }

        private void clearStatus() {
            this.status_ = 0;
        }

        public static PropertyNode parseFrom(ByteBuffer data) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PropertyNode parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PropertyNode parseFrom(j data) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PropertyNode parseFrom(j data, x extensionRegistry) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PropertyNode parseFrom(byte[] data) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PropertyNode parseFrom(byte[] data, x extensionRegistry) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PropertyNode parseFrom(InputStream input) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PropertyNode parseFrom(InputStream input, x extensionRegistry) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PropertyNode parseDelimitedFrom(InputStream input) throws al {
            return (PropertyNode) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PropertyNode parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return (PropertyNode) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PropertyNode parseFrom(k input) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PropertyNode parseFrom(k input, x extensionRegistry) throws al {
            return (PropertyNode) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PropertyNode prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new PropertyNode();

                case NEW_BUILDER:
                    return new Builder();

                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0004\u0002\n\u0003\u0004", new Object[]{"propertyId_", "value_", "status_"});

                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;

                case GET_PARSER: {
                    bt<PropertyNode> parser = PARSER;
                    if (parser == null) {
                        synchronized (PropertyNode.class) {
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

        public static PropertyNode getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<PropertyNode> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface GetPropertiesResponseOrBuilder extends bg {
    }

    public static final class GetPropertiesResponse extends GeneratedMessageLite<GetPropertiesResponse, GetPropertiesResponse.Builder> implements GetPropertiesResponseOrBuilder {
        private static final GetPropertiesResponse DEFAULT_INSTANCE = new GetPropertiesResponse();
        public static final int PROPERTYNODE_FIELD_NUMBER = 1;
        private static volatile bt<GetPropertiesResponse> PARSER;
        private ak.i<PropertyNode> propertyNode_;

        static {
            GeneratedMessageLite.registerDefaultInstance(GetPropertiesResponse.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<GetPropertiesResponse, Builder> implements GetPropertiesResponseOrBuilder {
            private Builder() {
                super(GetPropertiesResponse.DEFAULT_INSTANCE);
            }
        }

        private GetPropertiesResponse() {
            this.propertyNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        public List<PropertyNode> getPropertyNodeList() {
            return this.propertyNode_;
        }

        public List<? extends PropertyNodeOrBuilder> getPropertyNodeOrBuilderList() {
            return this.propertyNode_;
        }

        public int getPropertyNodeCount() {
            return this.propertyNode_.size();
        }

        public PropertyNode getPropertyNode(int index) {
            return this.propertyNode_.get(index);
        }

        public PropertyNodeOrBuilder getPropertyNodeOrBuilder(int index) {
            return this.propertyNode_.get(index);
        }

        private void ensurePropertyNodeIsMutable() {
            ak.i<PropertyNode> tmp = this.propertyNode_;
            if (!tmp.a()) {
                this.propertyNode_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setPropertyNode(int index, PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.set(index, value);
        }

        private void addPropertyNode(PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.add(value);
        }

        private void addPropertyNode(int index, PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.add(index, value);
        }

        private void addAllPropertyNode(Iterable<? extends PropertyNode> values) {
            ensurePropertyNodeIsMutable();
            com.google.protobuf.b_2.addAll(values, this.propertyNode_);
        }

        private void clearPropertyNode() {
            this.propertyNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void removePropertyNode(int index) {
            ensurePropertyNodeIsMutable();
            this.propertyNode_.remove(index);
        }

        public static GetPropertiesResponse parseFrom(ByteBuffer data) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetPropertiesResponse parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetPropertiesResponse parseFrom(j data) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetPropertiesResponse parseFrom(j data, x extensionRegistry) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetPropertiesResponse parseFrom(byte[] data) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static GetPropertiesResponse parseFrom(byte[] data, x extensionRegistry) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static GetPropertiesResponse parseFrom(InputStream input) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GetPropertiesResponse parseFrom(InputStream input, x extensionRegistry) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GetPropertiesResponse parseDelimitedFrom(InputStream input) throws al {
            return (GetPropertiesResponse) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static GetPropertiesResponse parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return (GetPropertiesResponse) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static GetPropertiesResponse parseFrom(k input) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static GetPropertiesResponse parseFrom(k input, x extensionRegistry) throws al {
            return (GetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(GetPropertiesResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new GetPropertiesResponse();

                case NEW_BUILDER:
                    return new Builder();

                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"propertyNode_", PropertyNode.class});

                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;

                case GET_PARSER: {
                    bt<GetPropertiesResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (GetPropertiesResponse.class) {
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

        public static GetPropertiesResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<GetPropertiesResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface SetPropertiesOrBuilder extends bg {
    }

    public static final class SetProperties extends GeneratedMessageLite<SetProperties, SetProperties.Builder> implements SetPropertiesOrBuilder {
        private static final SetProperties DEFAULT_INSTANCE = new SetProperties();
        public static final int PROPERTYNODE_FIELD_NUMBER = 1;
        private static volatile bt<SetProperties> PARSER;
        private ak.i<PropertyNode> propertyNode_;

        static {
            GeneratedMessageLite.registerDefaultInstance(SetProperties.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<SetProperties, Builder> implements SetPropertiesOrBuilder {
            private Builder() {
                super(SetProperties.DEFAULT_INSTANCE);
            }
        }

        private SetProperties() {
            this.propertyNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        public List<PropertyNode> getPropertyNodeList() {
            return this.propertyNode_;
        }

        public List<? extends PropertyNodeOrBuilder> getPropertyNodeOrBuilderList() {
            return this.propertyNode_;
        }

        public int getPropertyNodeCount() {
            return this.propertyNode_.size();
        }

        public PropertyNode getPropertyNode(int index) {
            return this.propertyNode_.get(index);
        }

        public PropertyNodeOrBuilder getPropertyNodeOrBuilder(int index) {
            return this.propertyNode_.get(index);
        }

        private void ensurePropertyNodeIsMutable() {
            ak.i<PropertyNode> tmp = this.propertyNode_;
            if (!tmp.a()) {
                this.propertyNode_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setPropertyNode(int index, PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.set(index, value);
        }

        private void addPropertyNode(PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.add(value);
        }

        private void addPropertyNode(int index, PropertyNode value) {
            value.getClass();
            ensurePropertyNodeIsMutable();
            this.propertyNode_.add(index, value);
        }

        private void addAllPropertyNode(Iterable<? extends PropertyNode> values) {
            ensurePropertyNodeIsMutable();
            com.google.protobuf.b_2.addAll(values, this.propertyNode_);
        }

        private void clearPropertyNode() {
            this.propertyNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void removePropertyNode(int index) {
            ensurePropertyNodeIsMutable();
            this.propertyNode_.remove(index);
        }

        public static SetProperties parseFrom(ByteBuffer data) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetProperties parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetProperties parseFrom(j data) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetProperties parseFrom(j data, x extensionRegistry) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetProperties parseFrom(byte[] data) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetProperties parseFrom(byte[] data, x extensionRegistry) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetProperties parseFrom(InputStream input) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SetProperties parseFrom(InputStream input, x extensionRegistry) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SetProperties parseDelimitedFrom(InputStream input) throws al {
            return (SetProperties) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SetProperties parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return (SetProperties) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SetProperties parseFrom(k input) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SetProperties parseFrom(k input, x extensionRegistry) throws al {
            return (SetProperties) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(SetProperties prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SetProperties();

                case NEW_BUILDER:
                    return new Builder();

                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"propertyNode_", PropertyNode.class});

                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;

                case GET_PARSER: {
                    bt<SetProperties> parser = PARSER;
                    if (parser == null) {
                        synchronized (SetProperties.class) {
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

        public static SetProperties getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<SetProperties> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }

    public interface SetPropertiesResponseOrBuilder extends bg {
    }

    public static final class SetPropertiesResponse extends GeneratedMessageLite<SetPropertiesResponse, SetPropertiesResponse.Builder> implements SetPropertiesResponseOrBuilder {
        private static final SetPropertiesResponse DEFAULT_INSTANCE = new SetPropertiesResponse();
        public static final int STATUSNODE_FIELD_NUMBER = 1;
        private static volatile bt<SetPropertiesResponse> PARSER;
        private ak.i<PropertyNode> statusNode_;

        static {
            GeneratedMessageLite.registerDefaultInstance(SetPropertiesResponse.class, DEFAULT_INSTANCE);
        }

        public static final class Builder extends GeneratedMessageLite.a_2<SetPropertiesResponse, Builder> implements SetPropertiesResponseOrBuilder {
            private Builder() {
                super(SetPropertiesResponse.DEFAULT_INSTANCE);
            }
        }

        private SetPropertiesResponse() {
            this.statusNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        public List<PropertyNode> getStatusNodeList() {
            return this.statusNode_;
        }

        public List<? extends PropertyNodeOrBuilder> getStatusNodeOrBuilderList() {
            return this.statusNode_;
        }

        public int getStatusNodeCount() {
            return this.statusNode_.size();
        }

        public PropertyNode getStatusNode(int index) {
            return this.statusNode_.get(index);
        }

        public PropertyNodeOrBuilder getStatusNodeOrBuilder(int index) {
            return this.statusNode_.get(index);
        }

        private void ensureStatusNodeIsMutable() {
            ak.i<PropertyNode> tmp = this.statusNode_;
            if (!tmp.a()) {
                this.statusNode_ = GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setStatusNode(int index, PropertyNode value) {
            value.getClass();
            ensureStatusNodeIsMutable();
            this.statusNode_.set(index, value);
        }

        private void addStatusNode(PropertyNode value) {
            value.getClass();
            ensureStatusNodeIsMutable();
            this.statusNode_.add(value);
        }

        private void addStatusNode(int index, PropertyNode value) {
            value.getClass();
            ensureStatusNodeIsMutable();
            this.statusNode_.add(index, value);
        }

        private void addAllStatusNode(Iterable<? extends PropertyNode> values) {
            ensureStatusNodeIsMutable();
            com.google.protobuf.b_2.addAll(values, this.statusNode_);
        }

        private void clearStatusNode() {
            this.statusNode_ = GeneratedMessageLite.emptyProtobufList();
        }

        private void removeStatusNode(int index) {
            ensureStatusNodeIsMutable();
            this.statusNode_.remove(index);
        }

        public static SetPropertiesResponse parseFrom(ByteBuffer data) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetPropertiesResponse parseFrom(ByteBuffer data, x extensionRegistry) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetPropertiesResponse parseFrom(j data) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetPropertiesResponse parseFrom(j data, x extensionRegistry) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetPropertiesResponse parseFrom(byte[] data) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SetPropertiesResponse parseFrom(byte[] data, x extensionRegistry) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SetPropertiesResponse parseFrom(InputStream input) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SetPropertiesResponse parseFrom(InputStream input, x extensionRegistry) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SetPropertiesResponse parseDelimitedFrom(InputStream input) throws al {
            return (SetPropertiesResponse) parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SetPropertiesResponse parseDelimitedFrom(InputStream input, x extensionRegistry) throws al {
            return (SetPropertiesResponse) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SetPropertiesResponse parseFrom(k input) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SetPropertiesResponse parseFrom(k input, x extensionRegistry) throws al {
            return (SetPropertiesResponse) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(SetPropertiesResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new SetPropertiesResponse();

                case NEW_BUILDER:
                    return new Builder();

                case BUILD_MESSAGE_INFO:
                    return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"statusNode_", PropertyNode.class});

                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;

                case GET_PARSER: {
                    bt<SetPropertiesResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (SetPropertiesResponse.class) {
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

        public static SetPropertiesResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static bt<SetPropertiesResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

    }
}
