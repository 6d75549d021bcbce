package com.xiaomi.idm.compat.proto;


import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;

import java.io.InputStream;

public final class IPCParam {

  public interface a_2 extends
      bg {

  }
  public static final class SendBlockConfiguration extends
      com.google.protobuf.GeneratedMessageLite<
          SendBlockConfiguration, SendBlockConfiguration.a_2> implements
      aq {
    private SendBlockConfiguration() {
      clientId_ = "";
      serviceId_ = "";
    }
    public static final int CLIENTID_FIELD_NUMBER = 1;
    private String clientId_;

    public String getClientId() {
      return clientId_;
    }

    public com.google.protobuf.j
        getClientIdBytes() {
      return com.google.protobuf.j.a(clientId_);
    }

    private void setClientId(
        String value) {
      value.getClass();
  clientId_ = value;
    }

    private void clearClientId() {

      clientId_ = getDefaultInstance().getClientId();
    }

    private void setClientIdBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      clientId_ = value.f();

    }

    public static final int SERVICEID_FIELD_NUMBER = 2;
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

    public static final int SIZEPERPACKET_FIELD_NUMBER = 3;
    private int sizePerPacket_;

    public int getSizePerPacket() {
      return sizePerPacket_;
    }

    private void setSizePerPacket(int value) {

      sizePerPacket_ = value;
    }

    private void clearSizePerPacket() {

      sizePerPacket_ = 0;
    }

    public static final int MAXPARALLELTASK_FIELD_NUMBER = 4;
    private int maxParallelTask_;

    public int getMaxParallelTask() {
      return maxParallelTask_;
    }

    private void setMaxParallelTask(int value) {

      maxParallelTask_ = value;
    }

    private void clearMaxParallelTask() {

      maxParallelTask_ = 0;
    }

    public static final int TIMEOUT_FIELD_NUMBER = 5;
    private long timeout_;

    public long getTimeout() {
      return timeout_;
    }

    private void setTimeout(long value) {

      timeout_ = value;
    }

    private void clearTimeout() {

      timeout_ = 0L;
    }

    public static SendBlockConfiguration parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SendBlockConfiguration parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SendBlockConfiguration parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SendBlockConfiguration parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SendBlockConfiguration parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SendBlockConfiguration parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SendBlockConfiguration parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SendBlockConfiguration parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SendBlockConfiguration parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static SendBlockConfiguration parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SendBlockConfiguration parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SendBlockConfiguration parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static SendBlockConfiguration.a_2 newBuilder() {
      return (SendBlockConfiguration.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static SendBlockConfiguration.a_2 newBuilder(SendBlockConfiguration prototype) {
      return (SendBlockConfiguration.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
          SendBlockConfiguration, SendBlockConfiguration.a_2> implements
        aq {
      private a_2() {
        super(SendBlockConfiguration.DEFAULT_INSTANCE);
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new SendBlockConfiguration();
        }
        case NEW_BUILDER: {
          return new SendBlockConfiguration.a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "clientId_",
              "serviceId_",
              "sizePerPacket_",
              "maxParallelTask_",
              "timeout_",
            };
            String info =
                "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003"
                + "\u0004\u0004\u0004\u0005\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<SendBlockConfiguration> parser = PARSER;
          if (parser == null) {
            synchronized (SendBlockConfiguration.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<SendBlockConfiguration>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return Byte.valueOf((byte) 1);
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final SendBlockConfiguration DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new SendBlockConfiguration();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        SendBlockConfiguration.class, DEFAULT_INSTANCE);
    }

    public static SendBlockConfiguration getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<SendBlockConfiguration> PARSER;

    public static bt<SendBlockConfiguration> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface aq extends
      bg {

  }
  public static final class RpcChannelStatus extends
      com.google.protobuf.GeneratedMessageLite<
          RpcChannelStatus, RpcChannelStatus.a_2> implements
      ap {
    private RpcChannelStatus() {
      clientId_ = "";
      serviceId_ = "";
    }
    public static final int CLIENTID_FIELD_NUMBER = 1;
    private String clientId_;

    public String getClientId() {
      return clientId_;
    }

    public com.google.protobuf.j
        getClientIdBytes() {
      return com.google.protobuf.j.a(clientId_);
    }

    private void setClientId(
        String value) {
      value.getClass();
  clientId_ = value;
    }

    private void clearClientId() {

      clientId_ = getDefaultInstance().getClientId();
    }

    private void setClientIdBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      clientId_ = value.f();

    }

    public static final int SERVICEID_FIELD_NUMBER = 2;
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

    public static final int CONNECTLEVEL_FIELD_NUMBER = 3;
    private int connectLevel_;

    public int getConnectLevel() {
      return connectLevel_;
    }

    private void setConnectLevel(int value) {

      connectLevel_ = value;
    }

    private void clearConnectLevel() {

      connectLevel_ = 0;
    }

    public static final int RPCCHANNELTYPE_FIELD_NUMBER = 4;
    private int rpcChannelType_;

    public int getRpcChannelType() {
      return rpcChannelType_;
    }

    private void setRpcChannelType(int value) {

      rpcChannelType_ = value;
    }

    private void clearRpcChannelType() {

      rpcChannelType_ = 0;
    }

    public static RpcChannelStatus parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RpcChannelStatus parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RpcChannelStatus parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RpcChannelStatus parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RpcChannelStatus parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RpcChannelStatus parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RpcChannelStatus parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RpcChannelStatus parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RpcChannelStatus parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static RpcChannelStatus parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RpcChannelStatus parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RpcChannelStatus parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static RpcChannelStatus.a_2 newBuilder() {
      return (RpcChannelStatus.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static RpcChannelStatus.a_2 newBuilder(RpcChannelStatus prototype) {
      return (RpcChannelStatus.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
          RpcChannelStatus, RpcChannelStatus.a_2> implements
        ap {
      private a_2() {
        super(RpcChannelStatus.DEFAULT_INSTANCE);
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new RpcChannelStatus();
        }
        case NEW_BUILDER: {
          return new RpcChannelStatus.a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "clientId_",
              "serviceId_",
              "connectLevel_",
              "rpcChannelType_",
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003"
                + "\u0004\u0004\u0004";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<RpcChannelStatus> parser = PARSER;
          if (parser == null) {
            synchronized (RpcChannelStatus.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<RpcChannelStatus>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return Byte.valueOf((byte) 1);
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final RpcChannelStatus DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new RpcChannelStatus();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        RpcChannelStatus.class, DEFAULT_INSTANCE);
    }

    public static RpcChannelStatus getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<RpcChannelStatus> PARSER;

    public static bt<RpcChannelStatus> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ap extends
      bg {

  }

}
