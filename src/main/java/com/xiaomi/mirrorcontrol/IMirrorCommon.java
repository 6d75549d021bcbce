/*
 * Constants shared across the mirroring code: log levels and log deletion modes, negative error
 * codes and positive info codes for the display and sink sides, configuration keys, device info
 * keys, and enumerations and bit flags for media, audio, encryption, integrity and reporting. The
 * interface declares no methods, so any class that implements it or names it reads these values
 * directly. Several groups reuse the same numbers, so a value has meaning only together with the
 * group or callback it came from.
 */
package com.xiaomi.mirrorcontrol;

public interface IMirrorCommon {

        int LOG_STRING_LEN  = 48;
    /**
     * Levels rise with severity from LOGDEBUG 0 to LOGFATAL 6, and LOGNONE 7 sits above every real
     * level, so a minimum-level threshold of 7 compared with >= admits none of them.
     */
    int LOGNONE         = 7;
    int LOGFATAL        = 6;
    int LOGSEVERE       = 5;
    int LOGERROR        = 4;
    int LOGWARNING      = 3;
    int LOGNOTICE       = 2;
    int LOGINFO         = 1;
    int LOGDEBUG        = 0;

    /**
     * Deletion modes are strings, unlike the integer groups; the last two join the size and time
     * modes, one with AND and one with OR.
     */
    String LOG_DELTYPE_SIZE             = "size";
    String LOG_DELTYPE_TIME             = "time";
    String LOG_DELTYPE_SIZE_AND_TIME    = "size-and-time";
    String LOG_DELTYPE_SIZE_OR_TIME     = "size-or-time";

    // error return code
    int kDisplayErrorUnknown = -1;
    /**
     * Display errors skip -2, and -4 is shared with KSinkErrorVideoDecode, so the side that
     * reported a code decides what it means.
     */
    int kDisplayErrorConnectionDropped = -3;
    int kDisplayErrorProtocol = -4;
    int kDisplayErrorHeartBeat = -5;
    int KSinkErrorVideoDecode = -4;

    //Error code
    int kSinkErrorUnknown = -1;
    /**
     * Sink errors are -1 and -3 through -8, with -4 supplied by KSinkErrorVideoDecode above; no
     * group defines -2.
     */
    int kSinkErrorProtocol = -3;
    int kSinkErrorRecTearDown = -5;
    int kSinkErrorAudioDecode = -6;
    int kSinkErrorNetworkCard = -7;
    int kSinkErrorLyraChannel = -8;

    /**
     * Sink info codes share the 1000xx range with the display info codes below. For example,
     * 100002 is both kSinkInfoFirstPicDisplay and kDisplayInfoBitrate, so the callback that
     * delivered a code decides its meaning.
     */
    int kSinkInfoFirstPicDisplay = 100002;
    int kSinkInfoVideoLatency = 100003;
    int kSinkInfoAudioLatency = 100004;
    int kSinkInfoVideoGamutType = 100010;
    int kSinkInfoVideoBufferingStart = 100012;
    int kSinkInfoVideoBufferingEnd = 100013;
    int kSinkInfoVideoDelayNet = 100018;
    int kSinkInfoVideoDelayDecode = 100019;
    int kSinkInfoVideoDelayRender = 100020;
    int kSinkInfoMatchReportDelayEnable = 100021;
    int kSinkInfoVideoDelayTotal = 100022;
    int kSinkInfoAudioSupportMIHC = 100023;
    int kSinkInfoLagOptimizeProtocol = 100024;
    /**
     * Audio sink info starts at 100100, clear of the sink codes above, which end at 100024.
     */
    int kSinkInfoAudioBufferingStart = 100100;
    int kSinkInfoAudioBufferingEnd = 100101;
    int kSinkInfoAudioDelayNet = 100102;
    int kSinkInfoAudioDelayDecode = 100103;
    int kSinkInfoAudioDelayRender = 100104;
    int kSinkInfoAudioRunState = 100106;

    // info Callback
    int kDisplayInfoIsUdp = 100001;
    /**
     * Display info numbers run from 100001 to 100023, with 100007 and 100016 unused.
     */
    int kDisplayInfoBitrate = 100002;
    int kDisplayInfoVideoLatency = 100003;
    int kDisplayInfoVideoWidth = 100004;
    int kDisplayInfoVideoHeight = 100005;
    int kDisplayInfoVideoFps = 100006;
    int kDisplayInfoMatchVideoWidth = 100008;
    int kDisplayInfoMatchVideoHeight = 100009;
    int kDisplayInfoMatchVideoFps = 100010;
    int kDisplayInfoMatchBitrate = 100011;
    int kDisplayInfoAdptiveBitrate = 100012;
    int kDisplayInfoAdptiveFps = 100013;
    int kDisplayInfoAdptiveBitrateFps = 100014;
    int kDisplayInfoIsMpt = 100015;
    int kDisplayInfoMatchVideoGamut = 100017;
    int kDisplayInfoCodecSliceNum = 100018;
    int kDisplayInfoConnectSocket = 100019;
    int kDisplayInfoConnectConsult = 100020;
    int kDisplayInfoFirstEncode = 100021;
    int kDisplayInfoFirstRender = 100022;
    int kDisplayInfoMatchReportConnectEnable = 100023;

    // Multi Info Callback
    int kMultiDisplayInfoPrepared = 110001;
    /**
     * Multi-display codes use 11xxxx for connection state and 12xxxx for pause and resume, so they
     * never collide with the 100xxx info codes.
     */
    int kMultiDisplayInfoConnected = 110002;
    int kMultiDisplayInfoDisconnected = 110003;
    int kMultiDisplayInfoPause = 120001;
    int kMultiDisplayInfoResume = 120002;

    /**
     * Audio run states are contiguous from 0 to 4, so a value outside that range matches none of
     * them.
     */
    int kSinkAudioRunStateNone = 0;
    int kSinkAudioRunStateStarted = 1;
    int kSinkAudioRunStatePlaying = 2;
    int kSinkAudioRunStatePaused = 3;
    int kSinkAudioRunStateStoped = 4;

    /** Media Type*/
    int MEDIA_TYPE_NONE                     = 0;
    int MEDIA_TYPE_VIDEO                    = 1;
    int MEDIA_TYPE_AUDIO                    = 2;

    /** Device Info type*/
    int DEVICE_INFO_SUPPORT_VIDEO_MAX_BITRATE               = 0x100;
    int DEVICE_INFO_SUPPORT_VIDEO_MAX_WIDTH                 = 0x101;
    int DEVICE_INFO_SUPPORT_VIDEO_MAX_HEIGHT                = 0x102;
    int DEVICE_INFO_SUPPORT_VIDEO_MAX_FPS                   = 0x103;
    int DEVICE_INFO_SUPPORT_AUDIO_BITRATE                   = 0x105;
    int DEVICE_INFO_SUPPORT_AUDIO_SAMPLERATE                = 0x106;
    int DEVICE_INFO_SUPPORT_AUDIO_ENCTYPE                   = 0x107;
    int DEVICE_INFO_SUPPORT_AUDIO_CHANNELS                  = 0x108;
    int DEVICE_INFO_SUPPORT_AUDIO_BITSPERSAMPLE             = 0x109;
    int DEVICE_INFO_SUPPORT_AUDIO_CHANNELMASK_MAX           = 0x10B;
    int DEVICE_INFO_CURRENT_VIDEO_DECODE_BITRATE            = 0x110;
    int DEVICE_INFO_CURRENT_VIDEO_DECODE_WIDTH              = 0x111;
    int DEVICE_INFO_CURRENT_VIDEO_DECODE_HEIGHT             = 0x112;
    int DEVICE_INFO_CURRENT_VIDEO_DECODE_FPS                = 0x113;
    int DEVICE_INFO_ENCRYPTION_TYPE                         = 0x120;
    int DEVICE_INFO_ENCRYPTION_DATA_LEN                     = 0x121;
    int DEVICE_INFO_ENCRYPTION_KEY                          = 0x122;
    int DEVICE_INFO_ENCRYPTION_FORMAT                       = 0x123;

    /** Device Encryption type*/
    int DEVICE_ENCRYPTION_TYPE_NONE                         = 0;
    /**
     * Encryption types are 0, 1, 2 and 4; 3 is not defined, and each nonzero type is a single bit.
     */
    int DEVICE_ENCRYPTION_TYPE_AES                          = 1;
    int DEVICE_ENCRYPTION_TYPE_SMS4                         = 2;
    int DEVICE_ENCRYPTION_TYPE_AESPART                      = 4;

    /** Device Encryption format*/
    int DEVICE_ENCRYPTION_FORMAT_NONE                       = 0;
    int DEVICE_ENCRYPTION_FORMAT_VIDEO                      = 1;
    int DEVICE_ENCRYPTION_FORMAT_AUDIO                      = 2;

    /** Audio Param*/
    int Audio_EncType_PCM                                   = 2;
    /**
     * Encoder types are single bits, 1, 2, 4 and 8, though not listed in value order, so a set of
     * them fits one int, e.g. AAC | MIHC = 9.
     */
    int Audio_EncType_AAC                                   = 1;
    int Audio_EncType_AACELD                                = 4;
    int Audio_EncType_MIHC                                  = 8;
    /** Audio Channel Mask*/
    int AUDIO_CHANNEL_MASK_NONE                             = 0;
    /**
     * Channel masks are one bit each from 0x1 to 0x80, so layouts combine with OR, e.g. STEREO |
     * 5_1 = 0x6, and NONE (0) has no bit set.
     */
    int AUDIO_CHANNEL_MASK_MONO                             = 0x1;
    int AUDIO_CHANNEL_MASK_STEREO                           = 0x2;
    int AUDIO_CHANNEL_MASK_5_1                              = 0x4;
    int AUDIO_CHANNEL_MASK_5_1_2                            = 0x8;
    int AUDIO_CHANNEL_MASK_5_1_4                            = 0x10;
    int AUDIO_CHANNEL_MASK_7_1                              = 0x20;
    int AUDIO_CHANNEL_MASK_7_1_2                            = 0x40;
    int AUDIO_CHANNEL_MASK_7_1_4                            = 0x80;

    /** Relay AudioTrack attribute indices */
    int Relay_Audiotrack_Flags                              = 0;
    int Relay_Audiotrack_Usage                              = 1;
    int Relay_Audiotrack_ContentType                        = 2;
    int Relay_Audiotrack_LegacyStreamType                   = 3;

    //mirror cfg
    int Relay_Net_Is5G                                      = 5;
    /**
     * Config keys run from 5 to 55 and stay above the relay attribute indices 0 to 3; 4 and 52 are
     * the only unused values in that span.
     */
    int Business_IsPhoneRelay                               = 6;
    int Encrypt_Aes_Key                                     = 7;
    int Encrypt_Aes_Iv                                      = 8;
    int Encrypt_Trans_ByMiplay                              = 9;
    int Encrypt_Level                                       = 10;
    int Encrypt_Trans_Level                                 = 11;
    int Encrypt_Type                                        = 12;
    int Encrypt_Data_Len                                    = 13;
    int Encrypt_Data_Format                                 = 14;
    int Data_IntegrityChecking_Enable                       = 15;
    int Data_IntegrityChecking_Level                        = 16;
    int Audio_Output_Mute                                   = 17;
    int Audio_Call_Redirect_Mode                            = 18;
    int Video_Gamut_Type                                    = 19;
    int Audio_Min_DelayMs                                   = 20;
    int Audio_Max_DelayMs                                   = 21;
    int Audio_FillType                                      = 22;
    int Encrypt_Enable                                      = 23;
    int Log_ReserveDelType                                  = 24;
    int Log_Level                                           = 25;
    int Log_LogcatLevel                                     = 26;
    int Log_ReserveTimeSec                                  = 27;
    int Log_TotalSizeMb                                     = 28;
    int Log_IsZip                                           = 29;
    int Log_Path                                            = 30;
    int Log_Device_ID                                       = 31;
    int Log_Device_Name                                     = 32;
    int Media_Type                                          = 33;
    int Audio_Volume                                        = 34;
    int Miplay_Mpt_Mode_Enable                              = 35;
    int Energy_Mode                                         = 36;
    int Display_CurRefreshRate                              = 37;
    int Delay_Debug                                         = 38;
    int Buffering_Threshold                                 = 39;
    int Video_Force_Change_Color_Cmd                        = 40;
    int Encrypt_Auth_Key                                    = 41;
    int GCC_Delta_Enable                                    = 42;
    int Encrypt_Auth_Type                                   = 43;
    int Network_ID_Bind                                     = 44;
    int Jitter_Buffer_Enable                                = 45;
    int Codec_Slice_Num                                     = 46;
    int Report_Connect_Enable                               = 47;
    int Report_Buffering_Enable                             = 48;
    int Report_Delay_Enable                                 = 49;
    int Report_Dealy_Interval                               = 50;
    int Video_Active_Enable                                 = 51;
    int Audio_Sample_Time_Ms                                = 53;
    int RTSP_FastOpen                                       = 54;
    int Report_AndroidReporter                              = 55;

    /** Energy Mode*/
    int ENERGY_MODE_NONE                                    = 0;
    int ENERGY_MODE_DEFAULT                                 = 1;
    int ENERGY_MODE_LOW                                     = 2;

    /** Audio Decode*/
    int AUDIO_FILL_DROPFRAME                                = 0;
    int AUDIO_FILL_SPEED                                    = 1;

    /** Video Gamut Type*/
    int Video_GamutType_SRGB                                = 0;
    /**
     * Gamut types start at 0 with SRGB, while the HDR transfer values below start at 1 with SRGB,
     * so an SRGB gamut and an SRGB transfer do not share a number.
     */
    int Video_GamutType_P3                                  = 1;
    int Video_GamutType_HDR                                 = 2;

    /** Log Name */
    String Log_Name_Mirror                                  = "Mirror";
    String Log_Name_Video                                   = "Video";
    String Log_Name_Audio                                   = "Audio";
    String Log_Name_NavigationVoice                         = "NavigationVoice";
    String Log_Name_NotificationSound                       = "NotificationSound";

    /** Audio Param*/
    int Audio_BytesPerFrame                                 = 4;   //byte per sample * channels
    int Audio_Channel_Mask_Support_Max                      = 52;  //音频声道最大值集合

    /** HDR Color Transfer*/
    int HDR_COLOR_TRANSFER_SRGB                             = 1;   //COLOR_TRANSFER_SRGB
    int HDR_COLOR_TRANSFER_ST2084                           = 2;   //COLOR_TRANSFER_ST2084
    int HDR_COLOR_TRANSFER_HLG                              = 3;   //COLOR_TRANSFER_HLG

    /** Encrypt Level */
    int ENCRYPT_LEVEL_AES_CBC_128                           = 1;   //aes_128_cbc
    /**
     * Levels are single bits 1, 2 and 4, so a set of levels fits one mask, e.g. 128-bit | 256-bit
     * = 5.
     */
    int ENCRYPT_LEVEL_AES_CBC_192                           = 2;   //aes_192_cbc 
    int ENCRYPT_LEVEL_AES_CBC_256                           = 4;   //aes_256_cbc
    /** Encrypt transmission Level */
    int ENCRYPT_TRANSLEVEL_XOR                              = 1;   //xor

    /**
     * 16 bytes is 128 bits, the AES block size, which is the IV length CBC mode uses for every key
     * size.
     */
    int ENCRYPT_IV_LEN                                      = 16;  //Initialization Vector length built-in Key 
    int ENCRYPT_KEY_LEN                                     = 16;  //Key max Len
    /**
     * Integrity levels are bit flags 0x01, 0x02 and 0x04, and NONE is 0, so an empty mask equals
     * NONE.
     */
    int  INTEGRITY_LEVEL_NONE                               = 0x0;
    int  INTEGRITY_LEVEL_SHA256                             = 0x01;
    int  INTEGRITY_LEVEL_SHA128                             = 0x02;
    int  INTEGRITY_LEVEL_MD5                                = 0x04;

    //Callback Report Info
    int REPORT_BUFFERING_VIDEO                              = 0x0001;
    /**
     * Buffering bits 0x1 to 0x2, video delay bits 0x4 to 0x10 and audio delay bits 0x40000 to
     * 0x100000 never overlap, so they combine in one int, e.g. BUFFERING_VIDEO | DELAY_AUDIO_NET =
     * 0x40001.
     */
    int REPORT_BUFFERING_AUDIO                              = 0x0002;

    int REPORT_DELAY_VIDEO_NET                              = 0x0004;
    int REPORT_DELAY_VIDEO_DECODE                           = 0x0008;
    int REPORT_DELAY_VIDEO_RENDER                           = 0x0010;
    int REPORT_DELAY_AUDIO_NET                              = 0x40000;
    int REPORT_DELAY_AUDIO_DECODE                           = 0x80000;
    int REPORT_DELAY_AUDIO_RENDER                           = 0x100000;

    /**
     * Connect flags reuse bits 0x1 to 0x8, the same bits as the buffering and video delay flags,
     * so one int cannot hold both kinds without ambiguity.
     */
    int REPORT_CONNECT_SOCKET                               = 0x1;
    int REPORT_CONNECT_CONSULT                              = 0x2;
    int REPORT_CONNECT_FIRST_ENCODER                        = 0x4;
    int REPORT_CONNECT_FIRST_RENDER                         = 0x8;

    /** Authorized Key Source Type */
    int AUTHKEY_SOURCE_NONE                                 = 0;           //none
    /**
     * Key sources are plain values 0, 1 and 2, not bits.
     */
    int AUTHKEY_SOURCE_INTERNAL                             = 1;           //built-in
    int AUTHKEY_SOURCE_EXTERNAL                             = 2;           //external
}
