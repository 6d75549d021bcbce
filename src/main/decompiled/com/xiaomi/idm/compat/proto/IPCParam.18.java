package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

  public interface f extends
      bg {
  }

  public interface a_2 extends
      bg {
  }

  public interface g extends
      bg {
  }

  public interface h extends
      bg {
  }

  public static final class SetConnParam extends
      GeneratedMessageLite<
          SetConnParam, SetConnParam.a_2> implements
      at {
    private SetConnParam() {
    }

    public static final int CONNPARAM_FIELD_NUMBER = 1;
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

    private void mergeConnParam(IDMServiceProto.ConnParam value) {
      value.getClass();
      if (connParam_ != null &&
          connParam_ != IDMServiceProto.ConnParam.getDefaultInstance()) {
        connParam_ =
          IDMServiceProto.ConnParam.newBuilder(connParam_).b(value).d();
      } else {
        connParam_ = value;
      }
    }

    private void clearConnParam() {
      connParam_ = null;
    }

    public static SetConnParam parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SetConnParam parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SetConnParam parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SetConnParam parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SetConnParam parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static SetConnParam parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static SetConnParam parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SetConnParam parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SetConnParam parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static SetConnParam parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static SetConnParam parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static SetConnParam parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static SetConnParam.a_2 newBuilder() {
      return (SetConnParam.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static SetConnParam.a_2 newBuilder(SetConnParam prototype) {
      return (SetConnParam.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
            SetConnParam, SetConnParam.a_2> implements
        at {
      // Construct using com.xiaomi.idm.compat.proto.IPCParam.SetConnParam.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      // Sets connParam.
      public SetConnParam.a_2 a(IDMServiceProto.ConnParam value) {
        a();
        ((SetConnParam) this.a)
            .setConnParam(value);
        return this;
      }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new SetConnParam();
        }
        case NEW_BUILDER: {
          return new SetConnParam.a_2();
        }
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "connParam_"
          };
          String info =
              "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<SetConnParam> parser = PARSER;
          if (parser == null) {
            synchronized (SetConnParam.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<SetConnParam>(DEFAULT_INSTANCE);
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

    private static final SetConnParam DEFAULT_INSTANCE;
    static {
      SetConnParam defaultInstance = new SetConnParam();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        SetConnParam.class, defaultInstance);
    }

    public static SetConnParam getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<SetConnParam> PARSER;

    public static bt<SetConnParam> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface at extends
      bg {
  }

  public static final class IdentifyParam extends
      GeneratedMessageLite<
          IdentifyParam, IdentifyParam.a_2> implements
      o {
    private IdentifyParam() {
      userId_ = "";
      sid_ = "";
      cUserId_ = "";
      serviceToken_ = "";
      ssecurity_ = "";
      timeDiff_ = "";
      domain_ = "";
      appId_ = "";
    }

    public static final int USERID_FIELD_NUMBER = 1;
    private String userId_;

    public String getUserId() {
      return userId_;
    }

    public com.google.protobuf.j
        getUserIdBytes() {
      return com.google.protobuf.j.a(userId_);
    }

    private void setUserId(
        String value) {
      value.getClass();

      userId_ = value;
    }

    private void clearUserId() {

      userId_ = getDefaultInstance().getUserId();
    }

    private void setUserIdBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      userId_ = value.f();

    }

    public static final int SID_FIELD_NUMBER = 2;
    private String sid_;

    public String getSid() {
      return sid_;
    }

    public com.google.protobuf.j
        getSidBytes() {
      return com.google.protobuf.j.a(sid_);
    }

    private void setSid(
        String value) {
      value.getClass();

      sid_ = value;
    }

    private void clearSid() {

      sid_ = getDefaultInstance().getSid();
    }

    private void setSidBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      sid_ = value.f();

    }

    public static final int CUSERID_FIELD_NUMBER = 3;
    private String cUserId_;

    public String getCUserId() {
      return cUserId_;
    }

    public com.google.protobuf.j
        getCUserIdBytes() {
      return com.google.protobuf.j.a(cUserId_);
    }

    private void setCUserId(
        String value) {
      value.getClass();

      cUserId_ = value;
    }

    private void clearCUserId() {

      cUserId_ = getDefaultInstance().getCUserId();
    }

    private void setCUserIdBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      cUserId_ = value.f();

    }

    public static final int SERVICETOKEN_FIELD_NUMBER = 4;
    private String serviceToken_;

    public String getServiceToken() {
      return serviceToken_;
    }

    public com.google.protobuf.j
        getServiceTokenBytes() {
      return com.google.protobuf.j.a(serviceToken_);
    }

    private void setServiceToken(
        String value) {
      value.getClass();

      serviceToken_ = value;
    }

    private void clearServiceToken() {

      serviceToken_ = getDefaultInstance().getServiceToken();
    }

    private void setServiceTokenBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      serviceToken_ = value.f();

    }

    public static final int SSECURITY_FIELD_NUMBER = 5;
    private String ssecurity_;

    public String getSsecurity() {
      return ssecurity_;
    }

    public com.google.protobuf.j
        getSsecurityBytes() {
      return com.google.protobuf.j.a(ssecurity_);
    }

    private void setSsecurity(
        String value) {
      value.getClass();

      ssecurity_ = value;
    }

    private void clearSsecurity() {

      ssecurity_ = getDefaultInstance().getSsecurity();
    }

    private void setSsecurityBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      ssecurity_ = value.f();

    }

    public static final int TIMEDIFF_FIELD_NUMBER = 6;
    private String timeDiff_;

    public String getTimeDiff() {
      return timeDiff_;
    }

    public com.google.protobuf.j
        getTimeDiffBytes() {
      return com.google.protobuf.j.a(timeDiff_);
    }

    private void setTimeDiff(
        String value) {
      value.getClass();

      timeDiff_ = value;
    }

    private void clearTimeDiff() {

      timeDiff_ = getDefaultInstance().getTimeDiff();
    }

    private void setTimeDiffBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      timeDiff_ = value.f();

    }

    public static final int DOMAIN_FIELD_NUMBER = 7;
    private String domain_;

    public String getDomain() {
      return domain_;
    }

    public com.google.protobuf.j
        getDomainBytes() {
      return com.google.protobuf.j.a(domain_);
    }

    private void setDomain(
        String value) {
      value.getClass();

      domain_ = value;
    }

    private void clearDomain() {

      domain_ = getDefaultInstance().getDomain();
    }

    private void setDomainBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      domain_ = value.f();

    }

    public static final int APPID_FIELD_NUMBER = 8;
    private String appId_;

    public String getAppId() {
      return appId_;
    }

    public com.google.protobuf.j
        getAppIdBytes() {
      return com.google.protobuf.j.a(appId_);
    }

    private void setAppId(
        String value) {
      value.getClass();

      appId_ = value;
    }

    private void clearAppId() {

      appId_ = getDefaultInstance().getAppId();
    }

    private void setAppIdBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      appId_ = value.f();

    }

    public static IdentifyParam parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyParam parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyParam parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyParam parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyParam parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyParam parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyParam parseFrom(InputStream input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static IdentifyParam parseFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static IdentifyParam parseDelimitedFrom(InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static IdentifyParam parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static IdentifyParam parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static IdentifyParam parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static IdentifyParam.a_2 newBuilder() {
      return (IdentifyParam.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static IdentifyParam.a_2 newBuilder(IdentifyParam prototype) {
      return (IdentifyParam.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        GeneratedMessageLite.a_2<
            IdentifyParam, IdentifyParam.a_2> implements
        o {
      // Construct using com.xiaomi.idm.compat.proto.IPCParam.IdentifyParam.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      // Sets userId.
      public IdentifyParam.a_2 a(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setUserId(value);
        return this;
      }

      // Sets sid.
      public IdentifyParam.a_2 b(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setSid(value);
        return this;
      }

      // Sets cUserId.
      public IdentifyParam.a_2 c(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setCUserId(value);
        return this;
      }

      // Sets serviceToken.
      public IdentifyParam.a_2 d(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setServiceToken(value);
        return this;
      }

      // Sets ssecurity.
      public IdentifyParam.a_2 e(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setSsecurity(value);
        return this;
      }

      // Sets timeDiff.
      public IdentifyParam.a_2 f(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setTimeDiff(value);
        return this;
      }

      // Sets domain.
      public IdentifyParam.a_2 g(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setDomain(value);
        return this;
      }

      // Sets appId.
      public IdentifyParam.a_2 h(
          String value) {
        a();
        ((IdentifyParam) this.a)
            .setAppId(value);
        return this;
      }
    }

    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        GeneratedMessageLite.f method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new IdentifyParam();
        }
        case NEW_BUILDER: {
          return new IdentifyParam.a_2();
        }
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "userId_",
            "sid_",
            "cUserId_",
            "serviceToken_",
            "ssecurity_",
            "timeDiff_",
            "domain_",
            "appId_",
          };
          String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003" +
              "\u0208\u0004\u0208\u0005\u0208\u0006\u0208\u0007\u0208\b\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          bt<IdentifyParam> parser = PARSER;
          if (parser == null) {
            synchronized (IdentifyParam.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<IdentifyParam>(DEFAULT_INSTANCE);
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

    private static final IdentifyParam DEFAULT_INSTANCE;
    static {
      IdentifyParam defaultInstance = new IdentifyParam();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        IdentifyParam.class, defaultInstance);
    }

    public static IdentifyParam getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile bt<IdentifyParam> PARSER;

    public static bt<IdentifyParam> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface o extends
      bg {
  }
}
