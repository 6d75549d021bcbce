/*
 * Describes one mirroring session as typed fields and turns them into the string or integer values
 * sent as report fields. Each enum has a static converter that maps null and NONE to an empty
 * string, or to -1 for MCCType, and the create*Entry helpers pair a converted value with its
 * report key for CommonReporter.updateMetaInfoField. infoCheck throws when a required field is
 * still unset.
 */
package com.xiaomi.miplay.report;

import java.util.AbstractMap;
import java.util.Map;

public class MirrorMetaInfo {
    /**
     * Enum fields start at NONE, which the converters report as empty and infoCheck treats as
     * unset where it checks them.
     */
    public AppType app_type_ = AppType.NONE;
    public NetType net_type_ = NetType.NONE;
    public MediaType media_type_ = MediaType.NONE;
    public AudioDesc audio_desc_ = AudioDesc.NONE;
    public VideoDesc video_desc_ = VideoDesc.NONE;
    public MirrorType mirror_type_ = MirrorType.NONE;
    public MCCType is_mcc_ = MCCType.NONE;

    /**
     * Defaulting to NONE passes infoCheck for the peer type, which only rejects null.
     */
    public DeviceType peer_device_type_ = DeviceType.NONE;
    public DeviceType local_device_type_ = DeviceType.NONE;
    /**
     * String fields start empty rather than null; infoCheck only rejects null, so an empty string
     * passes.
     */
    public String video_desc_package_ = "";
    public String peer_app_ver_ = "";
    public String peer_device_model_ = "";
    public String peer_device_id_ = "";

    public enum AppType {
        MIUI_PLUS,
        VIDEO_CAST,
        AUDIO_CAST,
        NONE
    }

    public enum NetType {
        P2P,
        WLAN,
        USB,
        BLUETOOTH,
        NONE
    }

    public enum MediaType {
        AUDIO,
        VIDEO,
        AUDIO_VIDEO,
        IMAGE,
        NONE
    }

    public enum AudioDesc {
        MIX,
        MEDIA,
        NAVIGATION,
        NOTIFICATION,
        PHONERELAY,
        NONE
    }

    public enum VideoDesc {
        MAIN,
        SUB,
        NONE
    }

    public enum MirrorType {
        SOURCE,
        SINK,
        NONE
    }

    public enum MCCType {
        YES,
        NO,
        NONE
    }

    public enum DeviceType {
        PHONE,
        PAD,
        CAR,
        PC,
        TV,
        ART_SPEAKER,
        SCREEN_SPEAKER,
        WATCH,
        GLASSESS,
        IOS_PHONE,
        IOS_PAD,
        IOS_MAC,
        NONE
    }

    /**
     * Null and NONE both give an empty string; each other value maps to its own fixed label.
     */
    public static String toString(AppType app) {
        if (app == null) {
            return "";
        }
        String result;
        switch (app) {
            case MIUI_PLUS:
                result = "妙享桌面";
                break;
            case VIDEO_CAST:
                result = "投屏";
                break;
            case AUDIO_CAST:
                result = "妙播";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Each value maps to its lower-case name; NONE and null give an empty string.
     */
    public static String toString(NetType net) {
        if (net == null) {
            return "";
        }
        String result;
        switch (net) {
            case P2P:
                result = "p2p";
                break;
            case WLAN:
                result = "wlan";
                break;
            case USB:
                result = "usb";
                break;
            case BLUETOOTH:
                result = "bluetooth";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * AUDIO_VIDEO becomes "video&audio", video first; NONE and null give an empty string.
     */
    public static String toString(MediaType type) {
        if (type == null) {
            return "";
        }
        String result;
        switch (type) {
            case AUDIO:
                result = "audio";
                break;
            case VIDEO:
                result = "video";
                break;
            case AUDIO_VIDEO:
                result = "video&audio";
                break;
            case IMAGE:
                result = "image";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * PHONERELAY is written as "phoner"; the others use the lower-case constant name.
     */
    public static String toString(AudioDesc desc) {
        if (desc == null) {
            return "";
        }
        String result;
        switch (desc) {
            case MIX:
                result = "mix";
                break;
            case MEDIA:
                result = "media";
                break;
            case NAVIGATION:
                result = "navigation";
                break;
            case NOTIFICATION:
                result = "notification";
                break;
            case PHONERELAY:
                result = "phoner";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    public static String toString(VideoDesc desc) {
        if (desc == null) {
            return "";
        }
        String result;
        switch (desc) {
            case MAIN:
                result = "main";
                break;
            case SUB:
                result = "sub";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Encodes the value reported under is_source: SOURCE gives "1", SINK "0", NONE or null an
     * empty string.
     */
    public static String toString(MirrorType type) {
        if (type == null) {
            return "";
        }
        String result;
        switch (type) {
            case NONE:
                result = "";
                break;
            case SOURCE:
                result = "1";
                break;
            case SINK:
                result = "0";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Each value maps to a lower-case form of its constant name; NONE and null give an empty
     * string.
     */
    public static String toString(DeviceType deviceType) {
        if (deviceType == null) {
            return "";
        }
        String result;
        switch (deviceType) {
            case PHONE:
                result = "phone";
                break;
            case PAD:
                result = "pad";
                break;
            case CAR:
                result = "car";
                break;
            case PC:
                result = "pc";
                break;
            case TV:
                result = "tv";
                break;
            case ART_SPEAKER:
                result = "art_speaker";
                break;
            case SCREEN_SPEAKER:
                result = "screen_speaker";
                break;
            case WATCH:
                result = "watch";
                break;
            case GLASSESS:
                result = "glassess";
                break;
            case IOS_PHONE:
                result = "ios_phone";
                break;
            case IOS_PAD:
                result = "ios_pad";
                break;
            case IOS_MAC:
                result = "ios_mac";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Keeps String fields non-null for the ConcurrentHashMap in CommonReporter.
     */
    public static String toString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns an int, so is_mcc is reported as a number: YES is 1, NO is 0, NONE or null is -1.
     */
    public static int toValue(MCCType type) {
        if (type == null) {
            return -1;
        }
        int result;
        switch (type) {
            case NONE:
                result = -1;
                break;
            case YES:
                result = 1;
                break;
            case NO:
                result = 0;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Each key matches the one CommonReporter.initCommonMap writes, so the entry overwrites that
     * field.
     */
    public static Map.Entry<String, Object> createAppTypeEntry(AppType appType) {
        return new AbstractMap.SimpleEntry<>("function", MirrorMetaInfo.toString(appType));
    }
    
    public static Map.Entry<String, Object> createNetMethodEntry(NetType netType) {
        return new AbstractMap.SimpleEntry<>("net_method",
                MirrorMetaInfo.toString(netType));
    }
    
    public static Map.Entry<String, Object> createMediaTypeEntry(MediaType mediaType) {
        return new AbstractMap.SimpleEntry<>("media_type",
                MirrorMetaInfo.toString(mediaType));
    }
    
    public static Map.Entry<String, Object> createAudioDescEntry(AudioDesc audioDesc) {
        return new AbstractMap.SimpleEntry<>("audio_desc",
                MirrorMetaInfo.toString(audioDesc));
    }
    
    public static Map.Entry<String, Object> createVideoDescEntry(VideoDesc videoDesc) {
        return new AbstractMap.SimpleEntry<>("video_desc",
                MirrorMetaInfo.toString(videoDesc));
    }
    
    public static Map.Entry<String, Object> createMirrorTypeEntry(MirrorType mirrorType) {
        return new AbstractMap.SimpleEntry<>("is_source",
                MirrorMetaInfo.toString(mirrorType));
    }
    
    public static Map.Entry<String, Object> createMCCEntry(MCCType mccType) {
        return new AbstractMap.SimpleEntry<>("is_mcc",
                MirrorMetaInfo.toValue(mccType));
    }
    
    /**
     * Unlike the enum entries, String entries pass the value through as given, so a null stays
     * null and CommonReporter.updateMetaInfoField ignores it.
     */
    public static Map.Entry<String, Object> createVideoDescPackageEntry(String packageName) {
        return new AbstractMap.SimpleEntry<>(
                "video_desc_package",
                packageName);
    }
    
    public static Map.Entry<String, Object> createPeerAppVersionEntry(String packageName) {
        return new AbstractMap.SimpleEntry<>(
                "peer_app_ver",
                packageName);
    }
    
    public static Map.Entry<String, Object> createPeerDeviceIdEntry(String packageName) {
        return new AbstractMap.SimpleEntry<>(
                "peer_device_deviceid",
                packageName);
    }
    
    public static Map.Entry<String, Object> createPeerDeviceModelEntry(String packageName) {
        return new AbstractMap.SimpleEntry<>(
                "peer_model",
                packageName);
    }
    
    /**
     * Shares the DeviceType converter with the local entry; only the key differs.
     */
    public static Map.Entry<String, Object> createPeerDeviceTypeEntry(DeviceType deviceType) {
        return new AbstractMap.SimpleEntry<>(
                "peer_device_type",
                toString(deviceType));
    }
    
    public static Map.Entry<String, Object> createLocalDeviceTypeEntry(DeviceType deviceType) {
        return new AbstractMap.SimpleEntry<>(
                "local_device_type",
                toString(deviceType));
    }

    /**
     * Throws IllegalArgumentException at the first failed rule. App type, network, media type and
     * MCC must not be NONE, and the peer strings and peer device type must not be null; mirror
     * type and local device type are not checked.
     */
    public void infoCheck() {
        if (AppType.NONE == app_type_) {
            throw new IllegalArgumentException("Invalid AppType: " + app_type_);
        }
        if (NetType.NONE == net_type_) {
            throw new IllegalArgumentException("Invalid NetType: " + net_type_);
        }
        if (MediaType.NONE == media_type_) {
            throw new IllegalArgumentException("Invalid MediaType: " + media_type_);
        }
        if (MCCType.NONE == is_mcc_) {
            throw new IllegalArgumentException("Invalid MCCType: " + is_mcc_);
        }
        // At least one description is needed: audio MEDIA with video NONE passes, both NONE fails.
        if ((AudioDesc.NONE == audio_desc_) && (VideoDesc.NONE == video_desc_)) {
            throw new IllegalArgumentException("Either AudioDesc or VideoDesc must be set");
        }
        // Only a SUB video description requires the package; MAIN or NONE with a null package
        // passes.
        if (VideoDesc.SUB == video_desc_ && video_desc_package_ == null) {
            throw new IllegalArgumentException("video_desc is set but video_desc_package is null: "
                    + video_desc_);
        }
        if (peer_app_ver_ == null) {
            throw new IllegalArgumentException("peer_app_ver is null");
        }
        if (peer_device_model_ == null) {
            throw new IllegalArgumentException("peer_device_model is null");
        }
        if (peer_device_type_ == null) {
            throw new IllegalArgumentException("peer_device_type is null");
        }
        if (peer_device_id_ == null) {
            throw new IllegalArgumentException("peer_device_id is null");
        }
    }
};
