package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;

public final class IPCParam {

  public interface a_2 extends
      com.google.protobuf.bg {

  }

  public static final class StartDiscovery extends
      com.google.protobuf.GeneratedMessageLite<
          StartDiscovery, StartDiscovery.a_2> implements
      av {
    private StartDiscovery() {
      serviceTypes_ = emptyProtobufList();
      serviceUuids_ = emptyProtobufList();
    }
    public static final int SERVICETYPES_FIELD_NUMBER = 1;
    private com.google.protobuf.ak.i<String> serviceTypes_;

    public java.util.List<String>
        getServiceTypesList() {
      return serviceTypes_;
    }

    public int getServiceTypesCount() {
      return serviceTypes_.size();
    }

    public String getServiceTypes(int index) {
      return serviceTypes_.get(index);
    }

    public com.google.protobuf.j
        getServiceTypesBytes(int index) {
      return com.google.protobuf.j.a(
          serviceTypes_.get(index));
    }
    private void ensureServiceTypesIsMutable() {
      com.google.protobuf.ak.i<String> tmp = serviceTypes_;
      if (!tmp.a()) {
        serviceTypes_ = GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setServiceTypes(
        int index, String value) {
      value.getClass();
  ensureServiceTypesIsMutable();
      serviceTypes_.set(index, value);
    }

    private void addServiceTypes(
        String value) {
      value.getClass();
  ensureServiceTypesIsMutable();
      serviceTypes_.add(value);
    }

    private void addAllServiceTypes(
        Iterable<String> values) {
      ensureServiceTypesIsMutable();
      com.google.protobuf.b_2.addAll(
          values, serviceTypes_);
    }

    private void clearServiceTypes() {
      serviceTypes_ = emptyProtobufList();
    }

    private void addServiceTypesBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      ensureServiceTypesIsMutable();
      serviceTypes_.add(value.f());
    }

    public static final int SERVICEUUIDS_FIELD_NUMBER = 2;
    private com.google.protobuf.ak.i<String> serviceUuids_;

    public java.util.List<String>
        getServiceUuidsList() {
      return serviceUuids_;
    }

    public int getServiceUuidsCount() {
      return serviceUuids_.size();
    }

    public String getServiceUuids(int index) {
      return serviceUuids_.get(index);
    }

    public com.google.protobuf.j
        getServiceUuidsBytes(int index) {
      return com.google.protobuf.j.a(
          serviceUuids_.get(index));
    }
    private void ensureServiceUuidsIsMutable() {
      com.google.protobuf.ak.i<String> tmp = serviceUuids_;
      if (!tmp.a()) {
        serviceUuids_ = GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setServiceUuids(
        int index, String value) {
      value.getClass();
  ensureServiceUuidsIsMutable();
      serviceUuids_.set(index, value);
    }

    private void addServiceUuids(
        String value) {
      value.getClass();
  ensureServiceUuidsIsMutable();
      serviceUuids_.add(value);
    }

    private void addAllServiceUuids(
        Iterable<String> values) {
      ensureServiceUuidsIsMutable();
      com.google.protobuf.b_2.addAll(
          values, serviceUuids_);
    }

    private void clearServiceUuids() {
      serviceUuids_ = emptyProtobufList();
    }

    private void addServiceUuidsBytes(
        com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      ensureServiceUuidsIsMutable();
      serviceUuids_.add(value.f());
    }

    public static final int DISCTYPE_FIELD_NUMBER = 3;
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

    public static final int SERVICESECURITYTYPE_FIELD_NUMBER = 4;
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

    public static StartDiscovery parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static StartDiscovery parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static StartDiscovery parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static StartDiscovery parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static StartDiscovery parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static StartDiscovery parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static StartDiscovery parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static StartDiscovery parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static StartDiscovery parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static StartDiscovery parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static StartDiscovery parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static StartDiscovery parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(StartDiscovery prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          StartDiscovery, a_2> implements
        av {
      // Construct using StartDiscovery.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      public a_2 addAllServiceTypes(
          Iterable<String> values) {
        a();
        ((StartDiscovery) a).addAllServiceTypes(values);
        return this;
      }

      public a_2 addAllServiceUuids(
          Iterable<String> values) {
        a();
        ((StartDiscovery) a).addAllServiceUuids(values);
        return this;
      }

      public a_2 setDiscType(int value) {
        a();
        ((StartDiscovery) a).setDiscType(value);
        return this;
      }

      public a_2 setServiceSecurityType(int value) {
        a();
        ((StartDiscovery) a).setServiceSecurityType(value);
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
          return new StartDiscovery();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names in the order the encoded layout below refers to them.
            Object[] objects = new Object[] {
              "serviceTypes_",
              "serviceUuids_",
              "discType_",
              "serviceSecurityType_",
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0002\u0000\u0001\u021a\u0002\u021a" +
                "\u0003\u0004\u0004\u0004";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.bt<StartDiscovery> parser = PARSER;
          if (parser == null) {
            synchronized (StartDiscovery.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<StartDiscovery>(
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


    private static final StartDiscovery DEFAULT_INSTANCE;
    static {
      // New instances are implicitly initialized with the default values.
      StartDiscovery defaultInstance = new StartDiscovery();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        StartDiscovery.class, defaultInstance);
    }

    public static StartDiscovery getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<StartDiscovery> PARSER;

    public static com.google.protobuf.bt<StartDiscovery> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface av extends
      com.google.protobuf.bg {

  }

  public static final class RegisterIDMClient extends
      com.google.protobuf.GeneratedMessageLite<
          RegisterIDMClient, RegisterIDMClient.a_2> implements
      ak {
    private RegisterIDMClient() {
    }
    public static final int IDENTIFY_FIELD_NUMBER = 1;
    private IdentifyParam identify_;

    public boolean hasIdentify() {
      return identify_ != null;
    }

    public IdentifyParam getIdentify() {
      return identify_ == null ? IdentifyParam.getDefaultInstance() : identify_;
    }

    private void setIdentify(IdentifyParam value) {
      value.getClass();
  identify_ = value;

      }

    @SuppressWarnings("ReferenceEquality")
    private void mergeIdentify(IdentifyParam value) {
      value.getClass();
  if (identify_ != null &&
          identify_ != IdentifyParam.getDefaultInstance()) {
        identify_ =
          (IdentifyParam) ((IdentifyParam.a_2) IdentifyParam.newBuilder(identify_).b(value)).d();
      } else {
        identify_ = value;
      }

    }

    private void clearIdentify() {  identify_ = null;

    }

    public static final int SDKVERSION_FIELD_NUMBER = 15;
    private int sdkVersion_;

    public int getSdkVersion() {
      return sdkVersion_;
    }

    private void setSdkVersion(int value) {

      sdkVersion_ = value;
    }

    private void clearSdkVersion() {

      sdkVersion_ = 0;
    }

    public static RegisterIDMClient parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RegisterIDMClient parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RegisterIDMClient parseFrom(
        com.google.protobuf.j data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RegisterIDMClient parseFrom(
        com.google.protobuf.j data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RegisterIDMClient parseFrom(byte[] data)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static RegisterIDMClient parseFrom(
        byte[] data,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static RegisterIDMClient parseFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RegisterIDMClient parseFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RegisterIDMClient parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static RegisterIDMClient parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static RegisterIDMClient parseFrom(
        com.google.protobuf.k input)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static RegisterIDMClient parseFrom(
        com.google.protobuf.k input,
        com.google.protobuf.x extensionRegistry)
        throws com.google.protobuf.al {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static a_2 newBuilder() {
      return (a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static a_2 newBuilder(RegisterIDMClient prototype) {
      return (a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class a_2 extends
        com.google.protobuf.GeneratedMessageLite.a_2<
          RegisterIDMClient, a_2> implements
        ak {
      // Construct using RegisterIDMClient.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }

      public a_2 setIdentify(IdentifyParam value) {
        a();
        ((RegisterIDMClient) a).setIdentify(value);
        return this;
      }

      public a_2 setSdkVersion(int value) {
        a();
        ((RegisterIDMClient) a).setSdkVersion(value);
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
          return new RegisterIDMClient();
        }
        case NEW_BUILDER: {
          return new a_2();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names in the order the encoded layout below refers to them.
            Object[] objects = new Object[] {
              "identify_",
              "sdkVersion_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u000f\u0002\u0000\u0000\u0000\u0001\t\u000f\u0004";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.bt<RegisterIDMClient> parser = PARSER;
          if (parser == null) {
            synchronized (RegisterIDMClient.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new GeneratedMessageLite.b_2<RegisterIDMClient>(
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


    private static final RegisterIDMClient DEFAULT_INSTANCE;
    static {
      // New instances are implicitly initialized with the default values.
      RegisterIDMClient defaultInstance = new RegisterIDMClient();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        RegisterIDMClient.class, defaultInstance);
    }

    public static RegisterIDMClient getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.bt<RegisterIDMClient> PARSER;

    public static com.google.protobuf.bt<RegisterIDMClient> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ak extends
      com.google.protobuf.bg {

  }
}
