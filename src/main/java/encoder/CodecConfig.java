/*
 * Works out which video codec features may be used and the frame rate and bitrate for encoding and
 * decoding. The constructor reads the screen's wide-colour-gamut flag right away, then gives
 * Mirror.runNamedTask a task that probes HEVC codecs, reads system properties into
 * supported/allowed pairs, and finally calls selectByCpu to pick rates from the CPU type. Until
 * that task has run, every field keeps its default. The is*Allowed getters return these fields and
 * log both halves of each pair on every call.
 */
package encoder;

import settings.CapabilityChecker;
import com.xiaomi.mirror.settings.GlobalConfig;

import android.content.Context;
import android.media.MediaCodecInfo;

import app.mirror.util.SystemUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import miuix.core.util.SystemProperties;

/**
 * Video codec capabilities and frame rate / bitrate settings, chosen from
 * system properties, the display and the CPU type.
 */
public class CodecConfig {

    public final Context context;

    /**
     * Equals the CPU type from CpuInfoProvider for types 1 to 9, and 0 for any other value.
     */
    public int cpuLevel = 0;

    public boolean hevcEncodeSupported = false;
    public boolean hevcEncodeAllowed = false;
    public int encodeFrameRate = 30;
    public int encodeLevel = 1;

    /**
     * Defaults of 30 fps and 7000000 for both directions remain until selectByCpu replaces them.
     */
    public int encodeBitrate = 7000000;

    public boolean hevcDecodeSupported = false;
    public boolean hevcDecodeAllowed = false;

    public boolean p3EncodeSupported = false;
    public boolean p3DecodeSupported = false;

    public boolean wideColorGamut = false;
    
    public boolean p3EncodeAllowed = false;
    public boolean p3DecodeAllowed = false;
    
    public boolean hdrEncodeSupported = false;
    public boolean hdrDecodeSupported = false;
    public boolean hdrDisplay = false;

    public boolean hdrEncodeAllowed = false;
    public boolean hdrDecodeAllowed = false;
    
    public int decodeFrameRate = 30;

    public int decodeBitrate = 7000000;
    
    public CodecConfig(Context ctx) {
        context = ctx;

        // Read before the task is handed off, so it is already set when the task uses it for P3
        // and HDR.
        wideColorGamut = context.getResources().getConfiguration().isScreenWideColorGamut();
        MirrorLogger.debug3("CodecConfig", "isScreenWideColorGamut " + wideColorGamut);
        
        Mirror.runNamedTask("encoder_init", () -> {
            MediaCodecInfo hevc = MediaEncoder.findCodecInfo("video/hevc", true);
            hevcEncodeSupported = hevc != null;
            hevcDecodeSupported = MediaEncoder.findCodecInfo("video/hevc", false) != null;

            // Allowed needs support plus either the version check or the capability flag; the HDR
            // overrides below can still turn it on.
            hevcEncodeAllowed = hevcEncodeSupported && (SystemUtils.isVersionAtLeast3() || CapabilityChecker.isHevcEnabled());
            hevcDecodeAllowed = hevcDecodeSupported && (SystemUtils.isVersionAtLeast3() || CapabilityChecker.isHevcEnabled());

            p3EncodeSupported = SystemProperties.getBoolean("debug.config.video.p3.encode.support", false);
            p3DecodeSupported = SystemProperties.getBoolean("debug.config.video.p3.decode.support", false);

            // P3 encode needs a wide-gamut screen, the support property, and either the global
            // setting or the vendor projection property; decode needs only the first two.
            p3EncodeAllowed = wideColorGamut && p3EncodeSupported && (GlobalConfig.isP3Enabled() ||
                                      SystemProperties.getBoolean("ro.vendor.mi_sf.support_source_p3_ProjectionScreen", false));
                                      
            p3DecodeAllowed = wideColorGamut && p3DecodeSupported;

            hdrEncodeSupported = SystemProperties.getBoolean("debug.config.video.hevchdr10.encode.support", false);
            // Any one of the three properties marks HDR decode as supported.
            hdrDecodeSupported = SystemProperties.getBoolean("debug.config.video.hevchdr10.decode.support", false) ||
                                 SystemProperties.getBoolean("debug.config.video.hevchdr10.decode.mtk.support", false) ||
                                 SystemProperties.getBoolean("ro.vendor.xring.video.force_hevchdr10_transfer.support", false);

            // HDR display capability is taken directly from the wide-gamut flag.
            hdrDisplay = wideColorGamut;
            
            hdrEncodeAllowed = (hdrDisplay && hdrEncodeSupported) &&
                               SystemProperties.getBoolean("ro.vendor.mi_sf.support_source_hdr_ProjectionScreen", false);
                                          
            hdrDecodeAllowed = hdrDisplay && hdrDecodeSupported;
                                        
            // HDR forces HEVC on, so these overrides must come after the HEVC checks and before
            // selectByCpu reads the allowed flags.
            if (hdrEncodeAllowed)
                hevcEncodeAllowed = true;
                
            if (hdrDecodeAllowed)
                hevcDecodeAllowed = true;
                
            MirrorLogger.debug3("CodecConfig", "hevc encode " + hevcEncodeSupported + ":" + hevcEncodeAllowed + "; decode " + hevcDecodeSupported + ":" + hevcDecodeAllowed);
            MirrorLogger.debug3("CodecConfig", "p3 display " + wideColorGamut + " encode " + p3EncodeSupported + ":" + p3EncodeAllowed + " ; decode " + p3DecodeSupported + ":" + p3DecodeAllowed);
            MirrorLogger.debug3("CodecConfig", "hdr display " + hdrDisplay + " encode " + hdrEncodeSupported + ":" + hdrEncodeAllowed + " ; decode " + hdrDecodeSupported + ":" + hdrDecodeAllowed);

            // Must stay last, because it reads the final HEVC flags through the getters.
            selectByCpu(ctx);
        });
    }
    
    public int getEncodeLevel() {
        return encodeLevel;
    }
    
    public int getEncodeBitrate() {
        return encodeBitrate;
    }
    
    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }
    
    public boolean isHevcDecodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get hevc decode " + hevcDecodeSupported + ":" + hevcDecodeAllowed);
        return hevcDecodeAllowed;
    }
    
    public boolean isHdrDecodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get hdr decode " + hdrDecodeSupported + " display " + hdrDisplay + ":" + hdrDecodeAllowed);
        return hdrDecodeAllowed;
    }
    
    public boolean isP3DecodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get p3 decode " + p3DecodeSupported + " display " + wideColorGamut + ":" + p3DecodeAllowed);
        return p3DecodeAllowed;
    }
    
    public boolean isHevcEncodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get hevc encode " + hevcEncodeSupported + ":" + hevcEncodeAllowed);
        return hevcEncodeAllowed;
    } 
    
    public boolean isHdrEncodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get hdr encode " + hdrEncodeSupported + " display " + hdrDisplay + ":" + hdrEncodeAllowed);
        return hdrEncodeAllowed;
    }
    
    public boolean isP3EncodeAllowed() {
        MirrorLogger.debug3("CodecConfig", "get p3 encode " + p3EncodeSupported + " display " + wideColorGamut + ":" + p3EncodeAllowed);
        return p3EncodeAllowed;
    }
    
    /**
     * Maps the CPU type to cpuLevel and rates. In every case the HEVC and non-HEVC encode values
     * are equal, so only decode depends on the flag: type 3 decodes at 30 fps with 7000000 when
     * HEVC is allowed and 10000000 otherwise, and the rest decode at 60 fps with 10000000 for HEVC
     * and 15000000 without.
     */
    public final void selectByCpu(Context ctx) {
        boolean hevc_encode_allowed = isHevcEncodeAllowed();
        boolean hevc_decode_allowed = isHevcDecodeAllowed();
        // Any type outside 1 to 9 falls to the default branch with cpuLevel 0 and the same rates
        // as types 4, 5 and 8.
        int cpu = CpuInfoProvider.getCpuType(ctx);
        
        switch (cpu) {
            case 1:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Qualcomm_Series_8");
                cpuLevel = 1;
                applyEncodeConfig(hevc_encode_allowed, 60, 15000000, 60, 15000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
            case 2:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Qualcomm_Series_7");
                cpuLevel = 2;
                applyEncodeConfig(hevc_encode_allowed, 60, 12000000, 60, 12000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
            case 3:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Qualcomm_Series_6");
                cpuLevel = 3;
                // Type 3 is the only case held to 30 fps for both encode and decode.
                applyEncodeConfig(hevc_encode_allowed, 30, 10000000, 30, 10000000);
                applyDecodeConfig(hevc_decode_allowed, 30, 10000000, 30, 7000000);
                return;
            case 4:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Qualcomm_Series_5");
                cpuLevel = 4;
                applyEncodeConfig(hevc_encode_allowed, 60, 10000000, 60, 10000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            case 5:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Qualcomm_Series_4");
                cpuLevel = 5;
                applyEncodeConfig(hevc_encode_allowed, 60, 10000000, 60, 10000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            case 6:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_MTK_HSeries");
                cpuLevel = 6;
                applyEncodeConfig(hevc_encode_allowed, 60, 15000000, 60, 15000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            case 7:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_MTK_MSeries");
                cpuLevel = 7;
                applyEncodeConfig(hevc_encode_allowed, 60, 12000000, 60, 12000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            case 8:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_MTK_LSeries");
                cpuLevel = 8;
                applyEncodeConfig(hevc_encode_allowed, 60, 10000000, 60, 10000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            case 9:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Franklin_Series");
                cpuLevel = 9;
                applyEncodeConfig(hevc_encode_allowed, 60, 15000000, 60, 15000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
                return;
                
            default:
                MirrorLogger.info3("CodecConfig", "CPU is CPU_Unknow");
                cpuLevel = 0;
                applyEncodeConfig(hevc_encode_allowed, 60, 10000000, 60, 10000000);
                applyDecodeConfig(hevc_decode_allowed, 60, 15000000, 60, 10000000);
        }
    }
    
    /**
     * Frame rate and bitrate are assigned together, so both always come from the same choice.
     */
    public final void setDecodeConfig(int fps, int fali) {
        decodeFrameRate = fps;
        decodeBitrate = fali;
    }
    
    /**
     * fps10/fali10 are used when hevc is true, fps2/fali2 otherwise.
     */
    public final void applyDecodeConfig(boolean hevc, int fps2, int fali2, int fps10, int fali10) {
        if (hevc)
            setDecodeConfig(fps10, fali10);
        else
            setDecodeConfig(fps2, fali2);
    }
    
    public final void setEncodeConfig(int fps, int fali) {
        encodeFrameRate = fps;
        encodeBitrate = fali;
    }
    
    /**
     * Same choice as applyDecodeConfig, writing the encode fields that getEncodeFrameRate and
     * getEncodeBitrate return.
     */
    public final void applyEncodeConfig(boolean hevc, int fps2, int fali2, int fps10, int fali10) {
        if (hevc)
            setEncodeConfig(fps10, fali10);
        else
            setEncodeConfig(fps2, fali2);
    }
}
