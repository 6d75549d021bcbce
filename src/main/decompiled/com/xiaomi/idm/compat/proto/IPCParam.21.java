package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

    public interface a_2 extends bg {
    }

    public interface ar extends bg {
    }

    public static final class SendBlock extends GeneratedMessageLite<
            SendBlock, SendBlock.a_2> implements
            ar {
        public static final int HEAD_FIELD_NUMBER = 1;
        private TransHead head_;
        public static final int CLIENTID_FIELD_NUMBER = 2;
        private String clientId_;
        public static final int SERVICEID_FIELD_NUMBER = 3;
        private String serviceId_;
        public static final int BLOCKFRAGMENT_FIELD_NUMBER = 4;
        private BlockFragment blockFragment_;

        private SendBlock() {
            this.clientId_ = "";
            this.serviceId_ = "";
        }

        public boolean hasHead() {
            return this.head_ != null;
        }

        public TransHead getHead() {
            return this.head_ == null ? TransHead.getDefaultInstance() : this.head_;
        }

        private void setHead(TransHead value) {
            value.getClass();
            this.head_ = value;
        }

        private void mergeHead(TransHead value) {
            value.getClass();
            if (this.head_ != null &&
                    this.head_ != TransHead.getDefaultInstance()) {
                this.head_ =
                        TransHead.newBuilder(this.head_).b(value).d();
            } else {
                this.head_ = value;
            }
        }

        private void clearHead() {
            this.head_ = null;
        }

        public String getClientId() {
            return this.clientId_;
        }

        public com.google.protobuf.j getClientIdBytes() {
            return com.google.protobuf.j.a(this.clientId_);
        }

        private void setClientId(String value) {
            value.getClass();
            this.clientId_ = value;
        }

        private void clearClientId() {
            clientId_ = getDefaultInstance().getClientId();
        }

        private void setClientIdBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.clientId_ = value.f();
        }

        public String getServiceId() {
            return this.serviceId_;
        }

        public com.google.protobuf.j getServiceIdBytes() {
            return com.google.protobuf.j.a(this.serviceId_);
        }

        private void setServiceId(String value) {
            value.getClass();
            this.serviceId_ = value;
        }

        private void clearServiceId() {
            serviceId_ = getDefaultInstance().getServiceId();
        }

        private void setServiceIdBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.serviceId_ = value.f();
        }

        public boolean hasBlockFragment() {
            return this.blockFragment_ != null;
        }

        public BlockFragment getBlockFragment() {
            return this.blockFragment_ == null ? BlockFragment.getDefaultInstance() : this.blockFragment_;
        }

        private void setBlockFragment(BlockFragment value) {
            value.getClass();
            this.blockFragment_ = value;
        }

        private void mergeBlockFragment(BlockFragment value) {
            value.getClass();
            if (this.blockFragment_ != null &&
                    this.blockFragment_ != BlockFragment.getDefaultInstance()) {
                this.blockFragment_ =
                        BlockFragment.newBuilder(this.blockFragment_).b(value).d();
            } else {
                this.blockFragment_ = value;
            }
        }

        private void clearBlockFragment() {
            this.blockFragment_ = null;
        }

        public static SendBlock parseFrom(ByteBuffer data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SendBlock parseFrom(
                ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SendBlock parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SendBlock parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SendBlock parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SendBlock parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SendBlock parseFrom(InputStream input) throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SendBlock parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SendBlock parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SendBlock parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SendBlock parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SendBlock parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SendBlock.a_2 newBuilder() {
            return (SendBlock.a_2) DEFAULT_INSTANCE.createBuilder();
        }

        public static SendBlock.a_2 newBuilder(SendBlock prototype) {
            return (SendBlock.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        SendBlock, SendBlock.a_2> implements
                ar {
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
                    return new SendBlock();
                }
                case NEW_BUILDER: {
                    return new SendBlock.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "head_",
                            "clientId_",
                            "serviceId_",
                            "blockFragment_",
                    };
                    String info =
                            "\0\u0004\0\0\u0001\u0004\u0004\0\0\0\u0001\t\u0002\u0208\u0003\u0208\u0004\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<SendBlock> parser = PARSER;
                    if (parser == null) {
                        synchronized (SendBlock.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new b_2<>(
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

        private static final SendBlock DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new SendBlock();
            registerDefaultInstance(SendBlock.class, DEFAULT_INSTANCE);
        }

        public static SendBlock getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile bt<SendBlock> PARSER;

        public static bt<SendBlock> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ax extends bg {
    }

    public static final class TransHead extends GeneratedMessageLite<
            TransHead, TransHead.a_2> implements
            ax {
        public static final int SEQ_FIELD_NUMBER = 1;
        private String seq_;
        public static final int ACK_FIELD_NUMBER = 2;
        private String ack_;

        private TransHead() {
            this.seq_ = "";
            this.ack_ = "";
        }

        public String getSeq() {
            return this.seq_;
        }

        public com.google.protobuf.j getSeqBytes() {
            return com.google.protobuf.j.a(this.seq_);
        }

        private void setSeq(String value) {
            value.getClass();
            this.seq_ = value;
        }

        private void clearSeq() {
            seq_ = getDefaultInstance().getSeq();
        }

        private void setSeqBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.seq_ = value.f();
        }

        public String getAck() {
            return this.ack_;
        }

        public com.google.protobuf.j getAckBytes() {
            return com.google.protobuf.j.a(this.ack_);
        }

        private void setAck(String value) {
            value.getClass();
            this.ack_ = value;
        }

        private void clearAck() {
            ack_ = getDefaultInstance().getAck();
        }

        private void setAckBytes(com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            this.ack_ = value.f();
        }

        public static TransHead parseFrom(ByteBuffer data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransHead parseFrom(
                ByteBuffer data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransHead parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransHead parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransHead parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransHead parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransHead parseFrom(InputStream input) throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransHead parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransHead parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static TransHead parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransHead parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransHead parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransHead.a_2 newBuilder() {
            return (TransHead.a_2) DEFAULT_INSTANCE.createBuilder();
        }

        public static TransHead.a_2 newBuilder(TransHead prototype) {
            return (TransHead.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        TransHead, TransHead.a_2> implements
                ax {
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
                    return new TransHead();
                }
                case NEW_BUILDER: {
                    return new TransHead.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "seq_",
                            "ack_",
                    };
                    String info =
                            "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\u0208\u0002\u0208";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<TransHead> parser = PARSER;
                    if (parser == null) {
                        synchronized (TransHead.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new b_2<>(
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

        private static final TransHead DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new TransHead();
            registerDefaultInstance(TransHead.class, DEFAULT_INSTANCE);
        }

        public static TransHead getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile bt<TransHead> PARSER;

        public static bt<TransHead> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

}
