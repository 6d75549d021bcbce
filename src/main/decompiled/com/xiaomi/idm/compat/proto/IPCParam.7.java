package com.xiaomi.idm.compat.proto;

import com.xiaomi.idm.api.proto.IDMServiceProto;

public final class IPCParam {
  public interface a_2 extends
      com.google.protobuf.bg {
  }

  public static final class OnServiceConnectStatus extends
      com.google.protobuf.GeneratedMessageLite<
          OnServiceConnectStatus, OnServiceConnectStatus.a_2> implements
      ad {
    private OnServiceConnectStatus() {
      serviceId_ = "";
    }
    public static final int STATUS_FIELD_NUMBER = 1;
    private int status_;

    public int getStatus() {
      return status_;
    }

    private void setStatus(int value) {
      
      status_ = value;
    }

    private void clearStatus() {
      
      status_ = 0;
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

    public static final int ENDPOINT_FIELD_NUMBER = 3;
    private IDMServiceProto.Endpoint endpoint_;

    public boolean hasEndpoint() {
      return endpoint_ != null;
    }

    public IDMServiceProto.Endpoint getEndpoint() {
      return endpoint_ == null ? IDMServiceProto.Endpoint.getDefaultInstance() : endpoint_;
    }

    private void setEndpoint(IDMServiceProto.Endpoint value) {
      value.getClass();
      endpoint_ = value;
      }

    // Merges into an existing non-default endpoint, otherwise replaces it.
    private void mergeEndpoint(IDMServiceProto.Endpoint value) {
      value.getClass();
      if (endpoint_ != null &&
          endpoint_ != IDMServiceProto.Endpoint.getDefaultInstance()) {
        endpoint_ =
          (IDMServiceProto.Endpoint) ((IDMServiceProto.Endpoint.a_2) IDMServiceProto.Endpoint.newBuilder(endpoint_).b(value)).d();
      } else {
        endpoint_ = value;
      }
    }

    private void clearEndpoint() { endpoint_ = null; }

    public static final int CONNPARAM_FIELD_NUMBER = 4;
    private IDMServiceProto.ConnParam connParam_;

    public boolean hasConnParam() {
      return connParam_ != null;
    }

    public IDMServiceProto.ConnParam getConnParam() {
      return connParam_ == null ? IDMServiceProto.ConnParam.getDefaultInstance() : connParam_;
    }

    private void setConnParam(IDMServiceProto.ConnParam value) {
      value.getClass();
      connParam_ = value;
      }

    // Merges into an existing non-default connection parameter, otherwise replaces it.
    private void mergeConnParam(IDMServiceProto.ConnParam value) {
      value.getClass();
      if (connParam_ != null &&
          connParam_ != IDMServiceProto.ConnParam.getDefaultInstance()) {
        connParam_ =
          (IDMServiceProto.ConnParam) ((IDMServiceProto.ConnParam.a_2) IDMServiceProto.ConnParam.newBuilder(connParam_).b(value)).d();
      } else {
        connParam_ = value;
      }
    }

    private void clearConnParam() { connParam_ = null; }

    public static OnServiceConnectStatus parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnServiceConnectStatus parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnServiceConnectStatus parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnServiceConnectStatus parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnServiceConnectStatus parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnServiceConnectStatus parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnServiceConnectStatus parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnServiceConnectStatus parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnServiceConnectStatus parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnServiceConnectStatus parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnServiceConnectStatus parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnServiceConnectStatus parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(OnServiceConnectStatus prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnServiceConnectStatus, a_2> implements
        ad {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @java.lang.Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnServiceConnectStatus();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
            "status_",
            "serviceId_",
            "endpoint_",
            "connParam_",
          };
          // Field layout descriptor read by the lite runtime.
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0004\u0002" +
              "\u0208\u0003\t\u0004\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.bt<OnServiceConnectStatus> parser = PARSER;
          if (parser == null) {
            synchronized (OnServiceConnectStatus.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new com.google.protobuf.GeneratedMessageLite.b_2<OnServiceConnectStatus>(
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


    private static final OnServiceConnectStatus DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnServiceConnectStatus();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OnServiceConnectStatus.class, DEFAULT_INSTANCE);
    }

    public static OnServiceConnectStatus getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<OnServiceConnectStatus> PARSER;

    public static com.google.protobuf.bt<OnServiceConnectStatus> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ad extends
      com.google.protobuf.bg {
  }

  public static final class OnEvent extends
      com.google.protobuf.GeneratedMessageLite<
          OnEvent, OnEvent.a_2> implements
      v {
    private OnEvent() {
    }
    public static final int IDMEVENT_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMEvent idmEvent_;

    public boolean hasIdmEvent() {
      return idmEvent_ != null;
    }

    public IDMServiceProto.IDMEvent getIdmEvent() {
      return idmEvent_ == null ? IDMServiceProto.IDMEvent.getDefaultInstance() : idmEvent_;
    }

    private void setIdmEvent(IDMServiceProto.IDMEvent value) {
      value.getClass();
      idmEvent_ = value;
      }

    // Merges into an existing non-default event, otherwise replaces it.
    private void mergeIdmEvent(IDMServiceProto.IDMEvent value) {
      value.getClass();
      if (idmEvent_ != null &&
          idmEvent_ != IDMServiceProto.IDMEvent.getDefaultInstance()) {
        idmEvent_ =
          (IDMServiceProto.IDMEvent) ((IDMServiceProto.IDMEvent.a_2) IDMServiceProto.IDMEvent.newBuilder(idmEvent_).b(value)).d();
      } else {
        idmEvent_ = value;
      }
    }

    private void clearIdmEvent() { idmEvent_ = null; }

    public static OnEvent parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEvent parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEvent parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEvent parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEvent parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEvent parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEvent parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnEvent parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnEvent parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnEvent parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnEvent parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnEvent parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(OnEvent prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnEvent, a_2> implements
        v {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @java.lang.Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnEvent();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
            "idmEvent_",
          };
          // Field layout descriptor read by the lite runtime.
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.bt<OnEvent> parser = PARSER;
          if (parser == null) {
            synchronized (OnEvent.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new com.google.protobuf.GeneratedMessageLite.b_2<OnEvent>(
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


    private static final OnEvent DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnEvent();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OnEvent.class, DEFAULT_INSTANCE);
    }

    public static OnEvent getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<OnEvent> PARSER;

    public static com.google.protobuf.bt<OnEvent> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  public interface v extends
      com.google.protobuf.bg {
  }
}
