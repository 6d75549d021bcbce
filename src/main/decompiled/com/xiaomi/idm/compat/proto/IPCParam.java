package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.al;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.google.protobuf.j;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

  public interface a_2 extends bg {
  }

  public static final class OnOobInfoCreatedResult extends
      GeneratedMessageLite<
          OnOobInfoCreatedResult, OnOobInfoCreatedResult.a_2> implements
      aa {
    private OnOobInfoCreatedResult() {
    }

    public static final int HEAD_FIELD_NUMBER = 1;

    private com.xiaomi.idm.compat.proto.IPCParam.TransHead head_;

    public boolean hasHead() {
      return head_ != null;
    }

    public com.xiaomi.idm.compat.proto.IPCParam.TransHead getHead() {
      return head_ == null ? com.xiaomi.idm.compat.proto.IPCParam.TransHead.getDefaultInstance() : head_;
    }

    private void setHead(com.xiaomi.idm.compat.proto.IPCParam.TransHead value) {
      value.getClass();
      head_ = value;
    }

    private void mergeHead(com.xiaomi.idm.compat.proto.IPCParam.TransHead value) {
      value.getClass();
      if (head_ != null &&
          head_ != com.xiaomi.idm.compat.proto.IPCParam.TransHead.getDefaultInstance()) {
        head_ =
            (com.xiaomi.idm.compat.proto.IPCParam.TransHead)
                ((com.xiaomi.idm.compat.proto.IPCParam.TransHead.a_2)
                    com.xiaomi.idm.compat.proto.IPCParam.TransHead.newBuilder(head_).b(value)).d();
      } else {
        head_ = value;
      }
    }

    private void clearHead() {  head_ = null;
    }

    public static final int CODE_FIELD_NUMBER = 2;
    private int code_;

    public int getCode() {
      return code_;
    }

    private void setCode(int value) {

      code_ = value;
    }

    private void clearCode() {

      code_ = 0;
    }

    public static final int OOBINFO_FIELD_NUMBER = 3;
    private String oobInfo_ = "";

    public String getOobInfo() {
      return oobInfo_;
    }

    public j
        getOobInfoBytes() {
      return j.a(oobInfo_);
    }

    private void setOobInfo(
        String value) {
      value.getClass();

      oobInfo_ = value;
    }

    private void clearOobInfo() {

      oobInfo_ = getDefaultInstance().getOobInfo();
    }

    private void setOobInfoBytes(
        j value) {
      checkByteStringIsUtf8(value);
      oobInfo_ = value.f();

    }

    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        ByteBuffer data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        j data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        j data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(byte[] data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(InputStream input)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseDelimitedFrom(InputStream input)
        throws al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(com.google.protobuf.k input)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OnOobInfoCreatedResult.a_2 newBuilder() {
      return (OnOobInfoCreatedResult.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static OnOobInfoCreatedResult.a_2 newBuilder(com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult prototype) {
      return (OnOobInfoCreatedResult.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Builder for {@link OnOobInfoCreatedResult}.
     */
    public static final class a_2 extends
        GeneratedMessageLite.a_2<
            com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult, OnOobInfoCreatedResult.a_2> implements
        com.xiaomi.idm.compat.proto.IPCParam.aa {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult();
        }
        case NEW_BUILDER: {
          return new OnOobInfoCreatedResult.a_2();
        }
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
              "head_",
              "code_",
              "oobInfo_",
          };
          String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\u0004\u0003" +
              "\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult> parser = PARSER;
          if (parser == null) {
            synchronized (com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult>(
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


    private static final com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult DEFAULT_INSTANCE;
    static {
      OnOobInfoCreatedResult defaultInstance = new OnOobInfoCreatedResult();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          OnOobInfoCreatedResult.class, defaultInstance);
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult> PARSER;

    public static bt<com.xiaomi.idm.compat.proto.IPCParam.OnOobInfoCreatedResult> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface aa extends
      bg {
  }
  public static final class OnNotifyEventResponse extends
      GeneratedMessageLite<
          OnNotifyEventResponse, OnNotifyEventResponse.a_2> implements
      z {
    private OnNotifyEventResponse() {
    }

    public static final int EVENTRESPONSE_FIELD_NUMBER = 1;

    private com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse eventResponse_;

    public boolean hasEventResponse() {
      return eventResponse_ != null;
    }

    public com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse getEventResponse() {
      return eventResponse_ == null ? com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse.getDefaultInstance() : eventResponse_;
    }

    private void setEventResponse(com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse value) {
      value.getClass();
      eventResponse_ = value;
    }

    private void mergeEventResponse(com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse value) {
      value.getClass();
      if (eventResponse_ != null &&
          eventResponse_ != com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse.getDefaultInstance()) {
        eventResponse_ =
            (com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse)
                ((com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse.a_2)
                    com.xiaomi.idm.api.proto.IDMServiceProto.IDMEventResponse.newBuilder(eventResponse_).b(value)).d();
      } else {
        eventResponse_ = value;
      }
    }

    private void clearEventResponse() {  eventResponse_ = null;
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        ByteBuffer data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        j data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        j data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(byte[] data)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(InputStream input)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseDelimitedFrom(InputStream input)
        throws al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(com.google.protobuf.k input)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws al {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OnNotifyEventResponse.a_2 newBuilder() {
      return (OnNotifyEventResponse.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static OnNotifyEventResponse.a_2 newBuilder(com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse prototype) {
      return (OnNotifyEventResponse.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Builder for {@link OnNotifyEventResponse}.
     */
    public static final class a_2 extends
        GeneratedMessageLite.a_2<
            com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse, OnNotifyEventResponse.a_2> implements
        com.xiaomi.idm.compat.proto.IPCParam.z {
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse();
        }
        case NEW_BUILDER: {
          return new OnNotifyEventResponse.a_2();
        }
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
              "eventResponse_",
          };
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse> parser = PARSER;
          if (parser == null) {
            synchronized (com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse>(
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


    private static final com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse DEFAULT_INSTANCE;
    static {
      OnNotifyEventResponse defaultInstance = new OnNotifyEventResponse();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          OnNotifyEventResponse.class, defaultInstance);
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse> PARSER;

    public static bt<com.xiaomi.idm.compat.proto.IPCParam.OnNotifyEventResponse> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface z extends
      bg {
  }
}
