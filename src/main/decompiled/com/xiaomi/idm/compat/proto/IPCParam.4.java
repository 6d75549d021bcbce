package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;

public final class IPCParam {
  public interface a_2 extends bg {
  }

  public  static final class OnConnectServiceRequest extends
      com.google.protobuf.GeneratedMessageLite<
          OnConnectServiceRequest, OnConnectServiceRequest.a_2> implements
      t {
    private OnConnectServiceRequest() {
    }
    public static final int IDMCONNECTSERVICEREQUEST_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMConnectServiceRequest idmConnectServiceRequest_;

    public boolean hasIdmConnectServiceRequest() {
      return idmConnectServiceRequest_ != null;
    }

    public IDMServiceProto.IDMConnectServiceRequest getIdmConnectServiceRequest() {
      return idmConnectServiceRequest_ == null ? IDMServiceProto.IDMConnectServiceRequest.getDefaultInstance() : idmConnectServiceRequest_;
    }

    private void setIdmConnectServiceRequest(IDMServiceProto.IDMConnectServiceRequest value) {
      value.getClass();
    idmConnectServiceRequest_ = value;
      
      }

    private void mergeIdmConnectServiceRequest(IDMServiceProto.IDMConnectServiceRequest value) {
      value.getClass();
    if (idmConnectServiceRequest_ != null &&
        idmConnectServiceRequest_ != IDMServiceProto.IDMConnectServiceRequest.getDefaultInstance()) {
      idmConnectServiceRequest_ =
        IDMServiceProto.IDMConnectServiceRequest.newBuilder(idmConnectServiceRequest_).b(value).d();
    } else {
      idmConnectServiceRequest_ = value;
    }
    }

    private void clearIdmConnectServiceRequest() {  idmConnectServiceRequest_ = null;
    }

    public static OnConnectServiceRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnConnectServiceRequest parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnConnectServiceRequest parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnConnectServiceRequest parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnConnectServiceRequest parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnConnectServiceRequest parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnConnectServiceRequest parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnConnectServiceRequest parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnConnectServiceRequest parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnConnectServiceRequest parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnConnectServiceRequest parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnConnectServiceRequest parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(OnConnectServiceRequest prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnConnectServiceRequest, a_2> implements
        t {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnConnectServiceRequest();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "idmConnectServiceRequest_",
            };
            String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<OnConnectServiceRequest> parser = PARSER;
          if (parser == null) {
            synchronized (OnConnectServiceRequest.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<OnConnectServiceRequest>(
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


    private static final OnConnectServiceRequest DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnConnectServiceRequest();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          OnConnectServiceRequest.class, DEFAULT_INSTANCE);
    }

    public static OnConnectServiceRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<OnConnectServiceRequest> PARSER;

    public static com.google.protobuf.bt<OnConnectServiceRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface t extends
      bg {
  }

  public  static final class OnRequest extends
      com.google.protobuf.GeneratedMessageLite<
          OnRequest, OnRequest.a_2> implements
      ab {
    private OnRequest() {
    }
    public static final int IDMREQUEST_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMRequest idmRequest_;

    public boolean hasIdmRequest() {
      return idmRequest_ != null;
    }

    public IDMServiceProto.IDMRequest getIdmRequest() {
      return idmRequest_ == null ? IDMServiceProto.IDMRequest.getDefaultInstance() : idmRequest_;
    }

    private void setIdmRequest(IDMServiceProto.IDMRequest value) {
      value.getClass();
    idmRequest_ = value;
      
      }

    private void mergeIdmRequest(IDMServiceProto.IDMRequest value) {
      value.getClass();
    if (idmRequest_ != null &&
        idmRequest_ != IDMServiceProto.IDMRequest.getDefaultInstance()) {
      idmRequest_ =
        IDMServiceProto.IDMRequest.newBuilder(idmRequest_).b(value).d();
    } else {
      idmRequest_ = value;
    }
    }

    private void clearIdmRequest() {  idmRequest_ = null;
    }

    public static OnRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnRequest parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnRequest parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnRequest parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnRequest parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnRequest parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnRequest parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnRequest parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnRequest parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnRequest parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnRequest parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnRequest parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(OnRequest prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnRequest, a_2> implements
        ab {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnRequest();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "idmRequest_",
            };
            String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<OnRequest> parser = PARSER;
          if (parser == null) {
            synchronized (OnRequest.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<OnRequest>(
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


    private static final OnRequest DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnRequest();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          OnRequest.class, DEFAULT_INSTANCE);
    }

    public static OnRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<OnRequest> PARSER;

    public static com.google.protobuf.bt<OnRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ab extends
      bg {
  }

  public  static final class OnEventRequest extends
      com.google.protobuf.GeneratedMessageLite<
          OnEventRequest, OnEventRequest.a_2> implements
      w {
    private OnEventRequest() {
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

    private void mergeIdmEvent(IDMServiceProto.IDMEvent value) {
      value.getClass();
    if (idmEvent_ != null &&
        idmEvent_ != IDMServiceProto.IDMEvent.getDefaultInstance()) {
      idmEvent_ =
        IDMServiceProto.IDMEvent.newBuilder(idmEvent_).b(value).d();
    } else {
      idmEvent_ = value;
    }
    }

    private void clearIdmEvent() {  idmEvent_ = null;
    }

    public static OnEventRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEventRequest parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEventRequest parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEventRequest parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEventRequest parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OnEventRequest parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnEventRequest parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnEventRequest parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnEventRequest parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnEventRequest parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnEventRequest parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OnEventRequest parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(OnEventRequest prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnEventRequest, a_2> implements
        w {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnEventRequest();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "idmEvent_",
            };
            String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<OnEventRequest> parser = PARSER;
          if (parser == null) {
            synchronized (OnEventRequest.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<OnEventRequest>(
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


    private static final OnEventRequest DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnEventRequest();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          OnEventRequest.class, DEFAULT_INSTANCE);
    }

    public static OnEventRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<OnEventRequest> PARSER;

    public static com.google.protobuf.bt<OnEventRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface w extends
      bg {
  }
}
