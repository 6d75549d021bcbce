/*
 * Holds the names of the report fields and the values each field may take, plus the OneTrack app
 * id and channel. Each plain K_ key names a property in CommonReporter's common map. The constants
 * that follow a key, sharing its prefix, are the values that field carries.
 */
package com.xiaomi.mirrorcontrol.report;

public class ConstantCommon {
  public static final String K_FUNCTION  = "function";
  /**
   * The three function values are Chinese display labels. They are sent exactly as written, so
   * changing their text changes what reports contain.
   */
  public static final String K_FUNCTION_VIDEO_CAST = "投屏";
  public static final String K_FUNCTION_MIUI_PLUS = "妙享桌面";
  public static final String K_FUNCTION_AUDIO_CAST = "妙播";

  public static final String K_NET_METHOD  = "net_method";
  public static final String K_NET_METHOD_BLUETOOTH = "bluetooth";
  public static final String K_NET_METHOD_WLAN = "wlan";
  public static final String K_NET_METHOD_P2P = "p2p";
  public static final String K_NET_METHOD_USB = "usb";

  public static final String K_MEDIA_TYPE  = "media_type";
  public static final String K_MEDIA_TYPE_VIDEO = "video";
  public static final String K_MEDIA_TYPE_IMAGE = "image";
  public static final String K_MEDIA_TYPE_AUDIO = "audio";
  public static final String K_MEDIA_TYPE_AV = "video&audio";

  public static final String K_AUDIO_DESC  = "audio_desc";
  public static final String K_AUDIO_DESC_MEDIA = "media";
  public static final String K_AUDIO_DESC_NOTIFICATION = "notification";
  public static final String K_AUDIO_DESC_PHONERELAY = "phoner";
  public static final String K_AUDIO_DESC_NAVIGATION = "navigation";
  public static final String K_AUDIO_DESC_MIX = "mix";


  public static final String K_VIDEO_DESC  = "video_desc";
  public static final String K_VIDEO_DESC_MAIN = "main";
  public static final String K_VIDEO_DESC_SUB = "sub";

  public static final String K_IS_MCC  = "is_mcc";
  /**
   * Both is_mcc values are ints, but both is_source values are strings. Code that compares or maps
   * these fields must use the matching type.
   */
  public static final int K_IS_MCC_YES = 1;
  public static final int K_IS_MCC_NO = 0;

  public static final String K_IS_SOURCE  = "is_source";
  public static final String K_IS_SOURCE_YES = "1";
  public static final String K_IS_SOURCE_NO  = "0";

  public static final String K_VIDEO_DESC_PACKAGE  = "video_desc_package";

  public static final String K_PEER_APP_VER = "peer_app_ver";

  public static final String K_PEER_DEVICE_ID = "peer_device_deviceid";

  /**
   * The constant name ends in a lowercase "l", and the key it sends is "peer_model".
   */
  public static final String K_PEER_DEVICE_MODEl = "peer_model";

  public static final String K_PEER_DEVICE_TYPE = "peer_device_type";

  public static final String K_LOCAL_DEVICE_TYPE = "local_device_type";

  /**
   * These device-type values serve both K_PEER_DEVICE_TYPE and K_LOCAL_DEVICE_TYPE.
   */
  public static final String K_DEVICE_TYPE_TV = "tv";
  public static final String K_DEVICE_TYPE_PHONE = "phone";
  public static final String K_DEVICE_TYPE_PAD = "pad";
  public static final String K_DEVICE_TYPE_IOS_PHONE = "ios_phone";
  public static final String K_DEVICE_TYPE_IOS_PAD = "ios_pad";
  public static final String K_DEVICE_TYPE_IOS_MAC = "ios_mac";
  public static final String K_DEVICE_TYPE_WATCH = "watch";
  public static final String K_DEVICE_TYPE_PC = "pc";
  public static final String K_DEVICE_TYPE_ART_SPEAKER = "art_speaker";
  public static final String K_DEVICE_TYPE_SCREEN_SPEAKER = "screen_speaker";
  public static final String K_DEVICE_TYPE_GLASSESS = "glassess";
  public static final String K_DEVICE_TYPE_CAR = "car";


  /**
   * The invalid markers come in two types: an int -1 and two strings. A caller picks the one that
   * matches the type of the field it fills.
   */
  public static final int    K_INVALID_VALUE       = -1;
  public static final String K_INVALID_TYPE        = "unknown-type";
  public static final String K_INVALID_DEVICE_TYPE = "unknown-device-type";

  /**
   * Passed to OneTrack as the app id when OneTrackReporterImpl builds its configuration.
   */
  public static final String APP_ID = "YOUR_ONETRACK_APP_ID";

  /**
   * The channel CommonReporter uses to get the shared OneTrackReporterImpl.
   */
  public static final String CHANNEL_MIRROR = "xiaomiMiPlayReport";
}
