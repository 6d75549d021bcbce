package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

public final class IPCParam {
  public interface a_2 extends
      bg {
  }

  public  static final class ConnectService extends
      GeneratedMessageLite<
          ConnectService, ConnectService.a_2> implements
      i {
    private ConnectService() {
      rpcChannel_ = emptyIntList();
    }
    public static final int IDMSERVICE_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMService idmService_;

    public boolean hasIdmService() {
      return idmService_ != null;
    }

    public IDMServiceProto.IDMService getIdmService() {
      return idmService_ == null ? IDMServiceProto.IDMService.getDefaultInstance() : idmService_;
    }

    private void setIdmService(IDMServiceProto.IDMService value) {
      value.getClass();
      idmService_ = value;
    }

    private void mergeIdmService(IDMServiceProto.IDMService value) {
      value.getClass();
      if (idmService_ != null &&
          idmService_ != IDMServiceProto.IDMService.getDefaultInstance()) {
        idmService_ =
          IDMServiceProto.IDMService.newBuilder(idmService_).b(value).d();
      } else {
        idmService_ = value;
      }
    }

    private void clearIdmService() {
      idmService_ = null;
    }

    public static final int COMMTYPE_FIELD_NUMBER = 2;
    private int commType_;

    public int getCommType() {
      return commType_;
    }

    private void setCommType(int value) {
      commType_ = value;
    }

    private void clearCommType() {
      commType_ = 0;
    }

    public static final int COMMDATATYPE_FIELD_NUMBER = 3;
    private int commDataType_;

    public int getCommDataType() {
      return commDataType_;
    }

    private void setCommDataType(int value) {
      commDataType_ = value;
    }

    private void clearCommDataType() {
      commDataType_ = 0;
    }

    public static final int CONNLEVEL_FIELD_NUMBER = 4;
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

    public static final int VERIFYSAMEACCOUNT_FIELD_NUMBER = 5;
    private boolean verifySameAccount_;

    public boolean getVerifySameAccount() {
      return verifySameAccount_;
    }

    private void setVerifySameAccount(boolean value) {
      verifySameAccount_ = value;
    }

    private void clearVerifySameAccount() {
      verifySameAccount_ = false;
    }

    public static final int PRIVATEDATA_FIELD_NUMBER = 6;
    private com.google.protobuf.j privateData_ = com.google.protobuf.j.a;

    public com.google.protobuf.j getPrivateData() {
      return privateData_;
    }

    private void setPrivateData(com.google.protobuf.j value) {
      value.getClass();
      privateData_ = value;
    }

    private void clearPrivateData() {
      privateData_ = getDefaultInstance().getPrivateData();
    }

    public static final int SERVICESECURITYTYPE_FIELD_NUMBER = 7;
    private int serviceSecurityType_;

    public int getServiceSecurityType() {
      return serviceSecurityType_;
    }

    private void setServiceSecurityType(int value) {
      serviceSecurityType_ = value;
    }

    private void clearServiceSecurityType() {
      serviceSecurityType_ = 0;
    }

    public static final int LINKROLE_FIELD_NUMBER = 8;
    private int linkRole_;

    public int getLinkRole() {
      return linkRole_;
    }

    private void setLinkRole(int value) {
      linkRole_ = value;
    }

    private void clearLinkRole() {
      linkRole_ = 0;
    }

    public static final int RPCCHANNEL_FIELD_NUMBER = 9;
    private com.google.protobuf.ak.g rpcChannel_;

    public java.util.List<java.lang.Integer>
        getRpcChannelList() {
      return rpcChannel_;
    }

    public int getRpcChannelCount() {
      return rpcChannel_.size();
    }

    public int getRpcChannel(int index) {
      return rpcChannel_.c(index);
    }
    private int rpcChannelMemoizedSerializedSize = -1;
    private void ensureRpcChannelIsMutable() {
      com.google.protobuf.ak.g tmp = rpcChannel_ ;
      if (!tmp.a()) {
        rpcChannel_ =
            GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    private void setRpcChannel(
        int index, int value) {
      ensureRpcChannelIsMutable();
      rpcChannel_.a(index, value);
    }

    private void addRpcChannel(int value) {
      ensureRpcChannelIsMutable();
      rpcChannel_.d(value);
    }

    private void addAllRpcChannel(
        java.lang.Iterable<? extends java.lang.Integer> values) {
      ensureRpcChannelIsMutable();
      com.google.protobuf.b_2.addAll(
          values, rpcChannel_);
    }

    private void clearRpcChannel() {
      rpcChannel_ = emptyIntList();
    }

    public static ConnectService parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ConnectService parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ConnectService parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ConnectService parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ConnectService parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ConnectService parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ConnectService parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ConnectService parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ConnectService parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ConnectService parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ConnectService parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ConnectService parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(ConnectService prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
          ConnectService, a_2> implements
        i {
      // Construct using ConnectService.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      public a_2 a(IDMServiceProto.IDMService value) {
        a();
        ((ConnectService) a).setIdmService(value);
        return this;
      }

      public a_2 a(int value) {
        a();
        ((ConnectService) a).setCommType(value);
        return this;
      }

      public a_2 b(int value) {
        a();
        ((ConnectService) a).setCommDataType(value);
        return this;
      }

      public a_2 c(int value) {
        a();
        ((ConnectService) a).setConnLevel(value);
        return this;
      }

      public a_2 a(boolean value) {
        a();
        ((ConnectService) a).setVerifySameAccount(value);
        return this;
      }

      public a_2 a(com.google.protobuf.j value) {
        a();
        ((ConnectService) a).setPrivateData(value);
        return this;
      }

      public a_2 d(int value) {
        a();
        ((ConnectService) a).setServiceSecurityType(value);
        return this;
      }

      public a_2 e(int value) {
        a();
        ((ConnectService) a).setLinkRole(value);
        return this;
      }

      public a_2 a(
          java.lang.Iterable<? extends java.lang.Integer> values) {
        a();
        ((ConnectService) a).addAllRpcChannel(values);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ConnectService();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
            "idmService_",
            "commType_",
            "commDataType_",
            "connLevel_",
            "verifySameAccount_",
            "privateData_",
            "serviceSecurityType_",
            "linkRole_",
            "rpcChannel_",
          };
          // Encoded field layout read by the protobuf runtime
          java.lang.String info =
              "\u0000\t\u0000\u0000\u0001\t\t\u0000\u0001\u0000\u0001\t\u0002\u0004\u0003" +
              "\u0004\u0004\u0004\u0005\u0007\u0006\n\u0007\u0004\b\u0004\t'";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<ConnectService> parser = PARSER;
          if (parser == null) {
            synchronized (ConnectService.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<ConnectService>(DEFAULT_INSTANCE);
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


      private static final ConnectService DEFAULT_INSTANCE;
      static {
        DEFAULT_INSTANCE = new ConnectService();
        GeneratedMessageLite.registerDefaultInstance(
          ConnectService.class, DEFAULT_INSTANCE);
      }

      public static ConnectService getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile bt<ConnectService> PARSER;

      public static bt<ConnectService> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }
    }

    public interface i extends
        bg {
  }

  public  static final class SubscribeEventResult extends
      GeneratedMessageLite<
          SubscribeEventResult, SubscribeEventResult.a_2> implements
      aw {
    private SubscribeEventResult() {
    }
    public static final int EVENTRESULT_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMEventResult eventResult_;

    public boolean hasEventResult() {
      return eventResult_ != null;
    }

    public IDMServiceProto.IDMEventResult getEventResult() {
      return eventResult_ == null ? IDMServiceProto.IDMEventResult.getDefaultInstance() : eventResult_;
    }

    private void setEventResult(IDMServiceProto.IDMEventResult value) {
      value.getClass();
      eventResult_ = value;
    }

    private void mergeEventResult(IDMServiceProto.IDMEventResult value) {
      value.getClass();
      if (eventResult_ != null &&
          eventResult_ != IDMServiceProto.IDMEventResult.getDefaultInstance()) {
        eventResult_ =
          IDMServiceProto.IDMEventResult.newBuilder(eventResult_).b(value).d();
      } else {
        eventResult_ = value;
      }
    }

    private void clearEventResult() {
      eventResult_ = null;
    }

    public static SubscribeEventResult parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SubscribeEventResult parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SubscribeEventResult parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SubscribeEventResult parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SubscribeEventResult parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SubscribeEventResult parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SubscribeEventResult parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SubscribeEventResult parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SubscribeEventResult parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static SubscribeEventResult parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SubscribeEventResult parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SubscribeEventResult parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(SubscribeEventResult prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
          SubscribeEventResult, a_2> implements
        aw {
      // Construct using SubscribeEventResult.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      public a_2 a(IDMServiceProto.IDMEventResult value) {
        a();
        ((SubscribeEventResult) a).setEventResult(value);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new SubscribeEventResult();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
            "eventResult_",
          };
          // Encoded field layout read by the protobuf runtime
          java.lang.String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<SubscribeEventResult> parser = PARSER;
          if (parser == null) {
            synchronized (SubscribeEventResult.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<SubscribeEventResult>(DEFAULT_INSTANCE);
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


      private static final SubscribeEventResult DEFAULT_INSTANCE;
      static {
        DEFAULT_INSTANCE = new SubscribeEventResult();
        GeneratedMessageLite.registerDefaultInstance(
          SubscribeEventResult.class, DEFAULT_INSTANCE);
      }

      public static SubscribeEventResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile bt<SubscribeEventResult> PARSER;

      public static bt<SubscribeEventResult> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }
    }

    public interface aw extends
        bg {
  }
}
