package com.xiaomi.idm.compat.proto;

import com.xiaomi.idm.api.proto.IDMServiceProto;

public final class IPCParam {

  public interface ParamOrBuilder extends
      com.google.protobuf.bg {
  }

  // ===============================
  // OnInvitationAccepted
  // ===============================
  public  static final class OnInvitationAccepted extends
      com.google.protobuf.GeneratedMessageLite<
          OnInvitationAccepted, OnInvitationAccepted.Builder> implements
      OnInvitationAcceptedMessageOrBuilder {
    private OnInvitationAccepted() {
    }
    public static final int IDMSERVICE_FIELD_NUMBER = 1;
    private IDMServiceProto.IDMService idmService_;

    public  boolean hasIdmService() {
      return idmService_ != null;
    }

    public  IDMServiceProto.IDMService getIdmService() {
      return idmService_ == null ? IDMServiceProto.IDMService.getDefaultInstance() : idmService_;
    }

    private  void setIdmService(IDMServiceProto.IDMService value) {
      value.getClass();
  idmService_ = value;
      
      }

    private  void mergeIdmService(IDMServiceProto.IDMService value) {
      value.getClass();
  if (idmService_ != null &&
        idmService_ != IDMServiceProto.IDMService.getDefaultInstance()) {
      idmService_ =
        (IDMServiceProto.IDMService) ((IDMServiceProto.IDMService.a_2) IDMServiceProto.IDMService.newBuilder(idmService_).b(value))
        .d();
    } else {
      idmService_ = value;
    }
      }

    private void clearIdmService() {  idmService_ = null;
      }
  
    public static OnInvitationAccepted parseFrom(java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInvitationAccepted parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInvitationAccepted parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInvitationAccepted parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInvitationAccepted parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInvitationAccepted parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInvitationAccepted parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInvitationAccepted parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OnInvitationAccepted parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInvitationAccepted parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnInvitationAccepted parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInvitationAccepted parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
  
    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(OnInvitationAccepted prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
  
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnInvitationAccepted, Builder> implements
        OnInvitationAcceptedMessageOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnInvitationAccepted();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "idmService_",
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
          com.google.protobuf.bt<OnInvitationAccepted> parser = PARSER;
          if (parser == null) {
            synchronized (OnInvitationAccepted.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new com.google.protobuf.GeneratedMessageLite.b_2<OnInvitationAccepted>(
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
      default:
        throw new UnsupportedOperationException();
      }
    }
  
  
    private static final OnInvitationAccepted DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnInvitationAccepted();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OnInvitationAccepted.class, DEFAULT_INSTANCE);
    }
  
    public static OnInvitationAccepted getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
  
    private static volatile com.google.protobuf.bt<OnInvitationAccepted> PARSER;
  
    public static com.google.protobuf.bt<OnInvitationAccepted> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  
  
  public interface OnInvitationAcceptedMessageOrBuilder extends
      com.google.protobuf.bg {
  }
  // ===============================
  // OnInviteConnection
  // ===============================
  public  static final class OnInviteConnection extends
      com.google.protobuf.GeneratedMessageLite<
          OnInviteConnection, OnInviteConnection.Builder> implements
      OnInviteConnectionOrBuilder {
    private OnInviteConnection() {
      inviteStr_ = "";
    }
    public static final int CODE_FIELD_NUMBER = 1;
    private int code_;

    public  int getCode() {
      return code_;
    }

      private  void setCode(int value) {
        
        code_ = value;
      }

      private void clearCode() {
        
        code_ = 0;
      }
  
      public static final int INVITESTR_FIELD_NUMBER = 2;
      private String inviteStr_;

      public  String getInviteStr() {
        return inviteStr_;
      }

      public  com.google.protobuf.j
          getInviteStrBytes() {
        return com.google.protobuf.j.a(inviteStr_);
      }

      private  void setInviteStr(
          String value) {
        value.getClass();
  
        inviteStr_ = value;
      }

      private void clearInviteStr() {
        
        inviteStr_ = getDefaultInstance().getInviteStr();
      }

      private  void setInviteStrBytes(
          com.google.protobuf.j value) {
        checkByteStringIsUtf8(value);
        inviteStr_ = value.f();
        
      }
  
    public static OnInviteConnection parseFrom(java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInviteConnection parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInviteConnection parseFrom(com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInviteConnection parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInviteConnection parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static OnInviteConnection parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnInviteConnection parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInviteConnection parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OnInviteConnection parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInviteConnection parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnInviteConnection parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static OnInviteConnection parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
  
    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(OnInviteConnection prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
  
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          OnInviteConnection, Builder> implements
        OnInviteConnectionOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }
    @Override
    @SuppressWarnings({"unchecked"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OnInviteConnection();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "code_",
              "inviteStr_",
            };
            // Field layout descriptor read by the lite runtime.
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0004\u0002\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.bt<OnInviteConnection> parser = PARSER;
          if (parser == null) {
            synchronized (OnInviteConnection.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new com.google.protobuf.GeneratedMessageLite.b_2<OnInviteConnection>(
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
      default:
        throw new UnsupportedOperationException();
      }
    }
  
  
    private static final OnInviteConnection DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new OnInviteConnection();
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OnInviteConnection.class, DEFAULT_INSTANCE);
    }
  
    public static OnInviteConnection getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
  
    private static volatile com.google.protobuf.bt<OnInviteConnection> PARSER;
  
    public static com.google.protobuf.bt<OnInviteConnection> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  
  
  public interface OnInviteConnectionOrBuilder extends
      com.google.protobuf.bg {
  }

}
