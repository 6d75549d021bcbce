package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IPCParam {

  public interface b_2 extends bg {

  }

  public interface a_2 extends bg {

  }

  public static  final class OnBlockReceived extends
          GeneratedMessageLite<
                  OnBlockReceived, OnBlockReceived.a_2> implements
          r {
    private OnBlockReceived() {
      clientId_ = "";
      serviceId_ = "";
    }

    private static final OnBlockReceived DEFAULT_INSTANCE = new OnBlockReceived();

    static {
      GeneratedMessageLite.registerDefaultInstance(OnBlockReceived.class, DEFAULT_INSTANCE);
    }

    public static final int CLIENTID_FIELD_NUMBER = 1;
    private String clientId_;
    /**
     * <code>string clientId = 1;</code>
     * @return The clientId.
     */
    public String getClientId() {
      return clientId_;
    }
    /**
     * <code>string clientId = 1;</code>
     * @return The bytes for clientId.
     */
    public com.google.protobuf.j
    getClientIdBytes() {
      return com.google.protobuf.j.a(clientId_);
    }
    /**
     * <code>string clientId = 1;</code>
     * @param value The clientId to set.
     */
    private void setClientId(
            String value) {
      value.getClass();

      clientId_ = value;
    }
    /**
     * <code>string clientId = 1;</code>
     */
    private void clearClientId() {

      clientId_ = getDefaultInstance().getClientId();
    }
    /**
     * <code>string clientId = 1;</code>
     * @param value The bytes for clientId to set.
     */
    private void setClientIdBytes(
            com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      clientId_ = value.f();
    }

    public static final int SERVICEID_FIELD_NUMBER = 2;
    private String serviceId_;
    /**
     * <code>string serviceId = 2;</code>
     * @return The serviceId.
     */
    public String getServiceId() {
      return serviceId_;
    }
    /**
     * <code>string serviceId = 2;</code>
     * @return The bytes for serviceId.
     */
    public com.google.protobuf.j
    getServiceIdBytes() {
      return com.google.protobuf.j.a(serviceId_);
    }
    /**
     * <code>string serviceId = 2;</code>
     * @param value The serviceId to set.
     */
    private void setServiceId(
            String value) {
      value.getClass();

      serviceId_ = value;
    }
    /**
     * <code>string serviceId = 2;</code>
     */
    private void clearServiceId() {

      serviceId_ = getDefaultInstance().getServiceId();
    }
    /**
     * <code>string serviceId = 2;</code>
     * @param value The bytes for serviceId to set.
     */
    private void setServiceIdBytes(
            com.google.protobuf.j value) {
      checkByteStringIsUtf8(value);
      serviceId_ = value.f();
    }

    public static final int BLOCKFRAGMENT_FIELD_NUMBER = 3;
    private BlockFragment blockFragment_;
    /**
     * <code>BlockFragment blockFragment = 3;</code>
     */
    public boolean hasBlockFragment() {
      return blockFragment_ != null;
    }
    /**
     * <code>BlockFragment blockFragment = 3;</code>
     */
    public BlockFragment getBlockFragment() {
      return blockFragment_ == null ? BlockFragment.getDefaultInstance() : blockFragment_;
    }
    /**
     * <code>BlockFragment blockFragment = 3;</code>
     */
    private void setBlockFragment(BlockFragment value) {
      value.getClass();
      blockFragment_ = value;
    }
    /**
     * <code>BlockFragment blockFragment = 3;</code>
     */
    private void mergeBlockFragment(BlockFragment value) {
      value.getClass();
      if (blockFragment_ != null &&
              blockFragment_ != BlockFragment.getDefaultInstance()) {
        blockFragment_ =
                (BlockFragment) ((BlockFragment.a_2) BlockFragment.newBuilder(blockFragment_).b(value)).d();
      } else {
        blockFragment_ = value;
      }
    }
    /**
     * <code>BlockFragment blockFragment = 3;</code>
     */
    private void clearBlockFragment() {  blockFragment_ = null;
    }

    public static OnBlockReceived parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static OnBlockReceived parseFrom(
            ByteBuffer data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnBlockReceived parseFrom(
            com.google.protobuf.j data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static OnBlockReceived parseFrom(
            com.google.protobuf.j data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnBlockReceived parseFrom(byte[] data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static OnBlockReceived parseFrom(
            byte[] data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OnBlockReceived parseFrom(InputStream input)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static OnBlockReceived parseFrom(
            InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnBlockReceived parseDelimitedFrom(InputStream input)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OnBlockReceived parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OnBlockReceived parseFrom(
            com.google.protobuf.k input)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static OnBlockReceived parseFrom(
            com.google.protobuf.k input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static OnBlockReceived.a_2 newBuilder() {
      return (OnBlockReceived.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static OnBlockReceived.a_2 newBuilder(OnBlockReceived prototype) {
      return (OnBlockReceived.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new OnBlockReceived();
        case NEW_BUILDER:
          return new OnBlockReceived.a_2();
        case BUILD_MESSAGE_INFO: {
          // Field names in the order the message info string describes them.
          Object[] objects = {"clientId_", "serviceId_", "blockFragment_"};
          return newMessageInfo(DEFAULT_INSTANCE,
                  "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\u0208\u0002\u0208\u0003\t", objects);
        }
        case GET_DEFAULT_INSTANCE:
          return DEFAULT_INSTANCE;
        case GET_PARSER: {
          bt parser = PARSER;
          if (parser == null) {
            synchronized (OnBlockReceived.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED:
          return (byte) 1;
        case SET_MEMOIZED_IS_INITIALIZED:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static OnBlockReceived getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static bt<OnBlockReceived> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class a_2 extends
            GeneratedMessageLite.a_2<
                    OnBlockReceived, OnBlockReceived.a_2> implements
            r {
      // Construct using IPCParam.OnBlockReceived.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }

    private static volatile bt<OnBlockReceived> PARSER;
  }




  public static  final class Configuration extends
          GeneratedMessageLite<
                  Configuration, Configuration.a_2> implements
          h {
    private Configuration() {
      protoBytes_ = com.google.protobuf.j.a;
    }

    private static final Configuration DEFAULT_INSTANCE = new Configuration();

    static {
      GeneratedMessageLite.registerDefaultInstance(Configuration.class, DEFAULT_INSTANCE);
    }

    public enum b_2
            implements com.google.protobuf.ak.c_2 {

      /**
       * <code>SEND_BLOCK = 0;</code>
       */
      SEND_BLOCK(0),
      UNRECOGNIZED(-1),
      ;


      @Override
      public final int getNumber() {
        if (this == UNRECOGNIZED) {
          throw new IllegalArgumentException(
                  "Can't get the number of an unknown enum value.");
        }
        return value;
      }


      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       */
      public static b_2 a(int value) {
        switch (value) {
          case 0: return SEND_BLOCK;
          default: return null;
        }
      }


      private static final com.google.protobuf.ak.d_2<
              b_2> internalValueMap =
              new com.google.protobuf.ak.d_2() {
                @Override
                public b_2 findValueByNumber(int number) {
                  return b_2.a(number);
                }
              };


      private final int value;

      private b_2(int value) {
        this.value = value;
      }
    }

    public static final int TYPE_FIELD_NUMBER = 1;
    private int type_;
    /**
     * <code>type = 1;</code>
     * @return The enum numeric value on the wire for type.
     */
    public int getTypeValue() {
      return type_;
    }
    /**
     * <code>type = 1;</code>
     * @return The type.
     */
    public b_2 getType() {
      b_2 result = b_2.a(type_);
      return result == null ? b_2.UNRECOGNIZED : result;
    }
    /**
     * <code>type = 1;</code>
     * @param value The enum numeric value on the wire for type to set.
     */
    private void setTypeValue(int value) {
      type_ = value;
    }
    /**
     * <code>type = 1;</code>
     * @param value The type to set.
     */
    private void setType(b_2 value) {
      type_ = value.getNumber();

    }
    /**
     * <code>type = 1;</code>
     */
    private void clearType() {

      type_ = 0;
    }

    public static final int PROTOBYTES_FIELD_NUMBER = 2;
    private com.google.protobuf.j protoBytes_;
    /**
     * <code>bytes protoBytes = 2;</code>
     * @return The protoBytes.
     */
    public com.google.protobuf.j getProtoBytes() {
      return protoBytes_;
    }
    /**
     * <code>bytes protoBytes = 2;</code>
     * @param value The protoBytes to set.
     */
    private void setProtoBytes(com.google.protobuf.j value) {
      value.getClass();

      protoBytes_ = value;
    }
    /**
     * <code>bytes protoBytes = 2;</code>
     */
    private void clearProtoBytes() {

      protoBytes_ = getDefaultInstance().getProtoBytes();
    }

    public static Configuration parseFrom(
            ByteBuffer data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static Configuration parseFrom(
            ByteBuffer data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Configuration parseFrom(
            com.google.protobuf.j data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static Configuration parseFrom(
            com.google.protobuf.j data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Configuration parseFrom(byte[] data)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data);
    }
    public static Configuration parseFrom(
            byte[] data,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Configuration parseFrom(InputStream input)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static Configuration parseFrom(
            InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Configuration parseDelimitedFrom(InputStream input)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Configuration parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return parseDelimitedFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Configuration parseFrom(
            com.google.protobuf.k input)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input);
    }
    public static Configuration parseFrom(
            com.google.protobuf.k input,
            com.google.protobuf.x extensionRegistry)
            throws com.google.protobuf.al {
      return GeneratedMessageLite.parseFrom(
              DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Configuration.a_2 newBuilder() {
      return (Configuration.a_2) DEFAULT_INSTANCE.createBuilder();
    }
    public static Configuration.a_2 newBuilder(Configuration prototype) {
      return (Configuration.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.f method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new Configuration();
        case NEW_BUILDER:
          return new Configuration.a_2();
        case BUILD_MESSAGE_INFO: {
          // Field names in the order the message info string describes them.
          Object[] objects = {"type_", "protoBytes_"};
          return newMessageInfo(DEFAULT_INSTANCE, "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\f\u0002\n",
                  objects);
        }
        case GET_DEFAULT_INSTANCE:
          return DEFAULT_INSTANCE;
        case GET_PARSER: {
          bt parser = PARSER;
          if (parser == null) {
            synchronized (Configuration.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new GeneratedMessageLite.b_2<>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED:
          return (byte) 1;
        case SET_MEMOIZED_IS_INITIALIZED:
          return null;
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static Configuration getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static bt<Configuration> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class a_2 extends
            GeneratedMessageLite.a_2<
                    Configuration, Configuration.a_2> implements
            h {
      // Construct using IPCParam.Configuration.newBuilder()
      private a_2() {
        super(DEFAULT_INSTANCE);
      }
    }

    private static volatile bt<Configuration> PARSER;
  }

  public interface h extends
          bg {

  }

  public interface r extends
          bg {

  }
}
