package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;

public final class IPCParam {

  public interface ConfigOrBuilder extends bg {
  }

  public interface ParamOrBuilder extends bg {
  }

  public  static final class UpdateServiceParam extends
      com.google.protobuf.GeneratedMessageLite<
          UpdateServiceParam, UpdateServiceParam.Builder> implements
      UpdateServiceParamOrBuilder {
    private UpdateServiceParam() {
      appData_ = com.google.protobuf.j.a;
    }

    public static final int DISCTYPE_FIELD_NUMBER = 1;
    private int discType_;

    public int getDiscType() {
      return discType_;
    }

    private void setDiscType(int value) {

      discType_ = value;
    }

    private void clearDiscType() {

      discType_ = 0;
    }

    public static final int ADVMODE_FIELD_NUMBER = 2;
    private int advMode_;

    public int getAdvMode() {
      return advMode_;
    }

    private void setAdvMode(int value) {

      advMode_ = value;
    }

    private void clearAdvMode() {

      advMode_ = 0;
    }

    public static final int UPDATEAPPDATA_FIELD_NUMBER = 3;
    private boolean updateAppData_;

    public boolean getUpdateAppData() {
      return updateAppData_;
    }

    private void setUpdateAppData(boolean value) {

      updateAppData_ = value;
    }

    private void clearUpdateAppData() {

      updateAppData_ = false;
    }

    public static final int APPDATA_FIELD_NUMBER = 4;
    private com.google.protobuf.j appData_;

    public com.google.protobuf.j getAppData() {
      return appData_;
    }

    private void setAppData(com.google.protobuf.j value) {
      value.getClass();

      appData_ = value;
    }

    private void clearAppData() {

      appData_ = getDefaultInstance().getAppData();
    }

    public static final int UPDATESTRATEGY_FIELD_NUMBER = 5;
    private int updateStrategy_;

    public int getUpdateStrategy() {
      return updateStrategy_;
    }

    private void setUpdateStrategy(int value) {

      updateStrategy_ = value;
    }

    private void clearUpdateStrategy() {

      updateStrategy_ = 0;
    }

    public static final int COMMTYPE_FIELD_NUMBER = 6;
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

    public static final int UPDATETYPE_FIELD_NUMBER = 7;
    private int updateType_;

    public int getUpdateType() {
      return updateType_;
    }

    private void setUpdateType(int value) {

      updateType_ = value;
    }

    private void clearUpdateType() {

      updateType_ = 0;
    }

    public static final int ADVMODESCREENOFF_FIELD_NUMBER = 8;
    private int advModeScreenOff_;

    public int getAdvModeScreenOff() {
      return advModeScreenOff_;
    }

    private void setAdvModeScreenOff(int value) {

      advModeScreenOff_ = value;
    }

    private void clearAdvModeScreenOff() {

      advModeScreenOff_ = 0;
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            com.google.protobuf.j data)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            com.google.protobuf.j data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(byte[] data)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            byte[] data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(java.io.InputStream input)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            java.io.InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseDelimitedFrom(java.io.InputStream input)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            com.google.protobuf.k input)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam parseFrom(
            com.google.protobuf.k input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
    com.google.protobuf.GeneratedMessageLite.a_2<
            com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam, Builder> implements
              com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParamOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      public Builder setDiscType(int value) {
        a();
        a.setDiscType(value);
        return this;
      }

      public Builder setAdvMode(int value) {
        a();
        a.setAdvMode(value);
        return this;
      }

      public Builder setUpdateAppData(boolean value) {
        a();
        a.setUpdateAppData(value);
        return this;
      }

      public Builder setAppData(com.google.protobuf.j value) {
        a();
        a.setAppData(value);
        return this;
      }

      public Builder setUpdateStrategy(int value) {
        a();
        a.setUpdateStrategy(value);
        return this;
      }

      public Builder setCommType(int value) {
        a();
        a.setCommType(value);
        return this;
      }

      public Builder setUpdateType(int value) {
        a();
        a.setUpdateType(value);
        return this;
      }

      public Builder setAdvModeScreenOff(int value) {
        a();
        a.setAdvModeScreenOff(value);
        return this;
      }
    }
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.f method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new java.lang.Object[] {
            "discType_",
            "advMode_",
            "updateAppData_",
            "appData_",
            "updateStrategy_",
            "commType_",
            "updateType_",
            "advModeScreenOff_",
          };
          // Encoded field layout read by the lite runtime's schema
          java.lang.String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0003" +
              "\u0007\u0004\n\u0005\u0004\u0006\u0004\u0007\u0004\b\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
                    bt<com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam> parser = PARSER;
          if (parser == null) {
            synchronized (com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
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

    private static final com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam DEFAULT_INSTANCE;
    static {
      UpdateServiceParam defaultInstance = new UpdateServiceParam();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          UpdateServiceParam.class, defaultInstance);
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam> PARSER;

    public static bt<com.xiaomi.idm.compat.proto.IPCParam.UpdateServiceParam> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface UpdateServiceParamOrBuilder extends
      bg {
  }

  public  static final class CreateOutOfBoundInfo extends
      com.google.protobuf.GeneratedMessageLite<
          CreateOutOfBoundInfo, CreateOutOfBoundInfo.Builder> implements
      CreateOutOfBoundInfoOrBuilder {
    private CreateOutOfBoundInfo() {
      serviceId_ = "";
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
            com.xiaomi.idm.compat.proto.IPCParam.TransHead.newBuilder(head_).b(value).d();
      } else {
        head_ = value;
      }

    }

    private void clearHead() {
      head_ = null;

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

    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
    com.google.protobuf.GeneratedMessageLite.a_2<
            com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo, Builder> implements
              com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfoOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.f method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new java.lang.Object[] {
            "head_",
            "serviceId_",
          };
          // Encoded field layout read by the lite runtime's schema
          java.lang.String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
                    bt<com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo> parser = PARSER;
          if (parser == null) {
            synchronized (com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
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

    private static final com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo DEFAULT_INSTANCE;
    static {
      CreateOutOfBoundInfo defaultInstance = new CreateOutOfBoundInfo();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
          CreateOutOfBoundInfo.class, defaultInstance);
    }

    public static com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo> PARSER;

    public static bt<com.xiaomi.idm.compat.proto.IPCParam.CreateOutOfBoundInfo> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface CreateOutOfBoundInfoOrBuilder extends
      bg {
  }
}
