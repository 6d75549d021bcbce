/*
 * Holds the per-stream audio encoding parameters and turns them into a MediaFormat for the
 * encoder. The constructor normalises the requested channel layout. For the "audio/mihc" type it
 * records the requested layout as the maximum, starts at stereo, and derives the bitrate from the
 * channel mask through updateBitRate. setChannelMask keeps channelCount and, for that type,
 * bitRate in step with a new mask, so writing the channelMask field directly leaves them stale.
 * Static helpers convert between integer codec types and MIME strings and render masks for logs,
 * and the byte-size helpers derive buffer sizes from rate, sample width and duration.
 */
package audio.encode;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.xiaomi.mirror.MirrorLogger;

import encoder.MixRuleConfig;

public class AudioEncodeConfig {

    /**
     * Ten to the power 0.4, about 2.51, which multiplies sample amplitudes by roughly 8 dB; it is
     * the default for volumeAmplification.
     */
    public static final float GAIN_STEP = (float) Math.pow(10.0d, 0.4d);
    private static final String TAG = "AudioEncodeConfig";
    public String mimeType;
    public int bitRate;
    public int sampleRate;
    public int channelCount;
    public int channelMask;
    public int maxChannelMask;
    public int maxChannelCount;
    public int bitPerSample;
    public int profile;
    /**
     * Default only; the car encoder overwrites it on every input buffer with a size for twelve
     * channels of bufferDurationMs of audio.
     */
    public int bufferSize = 1240;
    public int bufferDurationMs = 20;
    /**
     * Applied as a linear sample multiplier; exactly 1.0f makes the car encoder copy PCM without
     * scaling.
     */
    public float volumeAmplification = GAIN_STEP;
    public int priority = 0;
    public boolean encodeMute = true;
    /**
     * Milliseconds of continuous silence after the last audible buffer before a stream is reported
     * as muted.
     */
    public long muteTsThreshold = 1000;
    public MixRuleConfig mixingRule;

    public boolean mIsCar = false;

    public boolean mIsMIHC = false;

    /**
     * mimeType must not be null, since equals is called on it. For "audio/mihc" the caller's
     * channelCount and channelMaskOption become maxChannelCount and maxChannelMask, and the
     * working layout is forced to stereo (option 2). For other types maxChannelMask and
     * maxChannelCount stay 0. A channelMaskOption of 0 falls back to stereo when channelCount is 2
     * and to mono otherwise.
     */
    public AudioEncodeConfig(String mimeType, int bitRate, int sampleRate, int channelCount, int aacProfile, int channelMaskOption,
                             int bitPerSample) {
        if (mimeType.equals("audio/mihc")) {
            mIsMIHC = true;
            maxChannelMask = channelMaskFromBits(channelMaskOption);
            maxChannelCount = channelCount;
            channelCount = 2;
            channelMaskOption = 2;
        }
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = aacProfile;
        this.bitPerSample = bitPerSample;
        if (channelMaskOption != 0) {
            channelMask = channelMaskFromBits(channelMaskOption);
        } else {
            channelMask = (channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
        }
        // Must run after channelMask is set, because the MIHC bitrate is looked up from the mask;
        // for stereo MIHC this gives 1000000 whatever bitRate argument was passed.
        updateBitRate();
    }

    /**
     * Codec type 2 maps to "audio/raw", 8 maps to "audio/mihc", and every other value, including
     * 1, maps to the AAC type "audio/mp4a-latm".
     */
    public static String toMimeType(int codecType) {
        if (codecType != 1) {
            if (codecType != 2) {
                if (codecType != 8) {
                    return "audio/mp4a-latm";
                }
                return "audio/mihc";
            }
            return "audio/raw";
        }
        return "audio/mp4a-latm";
    }

    /**
     * Produces the decimal mask followed by a layout label; for example CHANNEL_OUT_STEREO (12)
     * gives "12:stereo". Any mask not listed here is labelled ":mono", even when it has more than
     * one channel.
     */
    public static String describeChannelMask(int mask) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(mask);
        String maskText = sb.toString();
        switch (mask) {
            case AudioFormat.CHANNEL_OUT_7POINT1_SURROUND:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":7.1");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_7POINT1POINT2:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":7.1.2");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_7POINT1POINT4:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":7.1.4");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_STEREO:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":stereo");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_5POINT1:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":5.1");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_5POINT1POINT2:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":5.1.2");
                return sb.toString();
            case AudioFormat.CHANNEL_OUT_5POINT1POINT4:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":5.1.4");
                return sb.toString();
            default:
                sb = new StringBuilder();
                sb.append(maskText);
                sb.append(":mono");
                return sb.toString();
        }
    }

    /**
     * Inverse of toMimeType, except that any unrecognised string maps to 1, so
     * toCodecType(toMimeType(5)) is 1, not 5.
     */
    public static int toCodecType(String mimeType) {
        if (mimeType.equals("audio/mp4a-latm")) {
            return 1;
        }
        if (mimeType.equals("audio/raw")) {
            return 2;
        }
        return mimeType.equals("audio/mihc") ? 8 : 1;
    }

    /**
     * Picks the layout for the highest set bit only, testing from 0x80 down; for example, bits
     * 0x06 yield 5.1 because 0x04 is tested before 0x02. Bit 0x01 alone, or no bits, gives mono.
     */
    public int channelMaskFromBits(int bits) {
        if ((bits & 0x80) != 0) {
            return AudioFormat.CHANNEL_OUT_7POINT1POINT4;
        }
        if ((bits & 0x40) != 0) {
            return AudioFormat.CHANNEL_OUT_7POINT1POINT2;
        }
        if ((bits & 0x20) != 0) {
            return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
        }
        if ((bits & 0x10) != 0) {
            return AudioFormat.CHANNEL_OUT_5POINT1POINT4;
        }
        if ((bits & 8) != 0) {
            return AudioFormat.CHANNEL_OUT_5POINT1POINT2;
        }
        if ((bits & 4) != 0) {
            return AudioFormat.CHANNEL_OUT_5POINT1;
        }
        if ((bits & 2) != 0) {
            return AudioFormat.CHANNEL_OUT_STEREO;
        }
        return AudioFormat.CHANNEL_OUT_MONO;
    }

    public int getCodecType() {
        return toCodecType(mimeType);
    }

    /**
     * Sized for twelve channels, the largest layout here, whatever channelCount is: at 48000 Hz,
     * 16 bits and 20 ms it is 48000 × 2 × 12 × 20 / 1000 = 23040 bytes. The division comes last,
     * so no fraction of a millisecond is lost.
     */
    public int getBufferBytes() {
        return ((sampleRate * (bitPerSample >> 3)) * 12) * bufferDurationMs / 1000;
    }

    /**
     * Same formula with the current channelCount; 48000 Hz 16-bit stereo over 20 ms gives 3840
     * bytes.
     */
    public int getChannelBufferBytes() {
        return (sampleRate * (bitPerSample >> 3) * channelCount) * bufferDurationMs / 1000;
    }

    public MediaFormat toMediaFormat() {
        MediaFormat createAudioFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        createAudioFormat.setInteger("bitrate", bitRate);
        if (mIsMIHC) {
            // Assumes two bytes per sample, and sampleRate / 1000 is truncated first: 48000 Hz
            // stereo at 20 ms gives 48 × 2 × 2 × 20 = 3840, while 44100 Hz gives 44 × 2 × 2 × 20 =
            // 3520.
            createAudioFormat.setInteger("max-input-size", (sampleRate / 1000) * 2 * channelCount * bufferDurationMs);
            createAudioFormat.setInteger("channel-mask", channelMask);
            createAudioFormat.setInteger("quality", 1);
            // 2 is the value of AudioFormat.ENCODING_PCM_16BIT, matching the two-byte samples
            // assumed for max-input-size.
            createAudioFormat.setInteger("pcm-encoding", 2);
        } else {
            // Other types get the AAC profile instead of the MIHC-specific keys.
            createAudioFormat.setInteger("aac-profile", profile);
        }
        return createAudioFormat;
    }

    /**
     * Stores the mask even when it is unknown, in which case channelCount becomes 1. Masks that
     * share a count, such as 5.1.2 and 7.1 at 8, differ only in channelMask. The MIHC bitrate is
     * refreshed afterwards.
     */
    public void setChannelMask(int mask) {
        channelMask = mask;
        switch (mask) {
            case AudioFormat.CHANNEL_OUT_5POINT1:
                channelCount = 6;
                break;
            case AudioFormat.CHANNEL_OUT_STEREO:
                channelCount = 2;
                break;
            case AudioFormat.CHANNEL_OUT_5POINT1POINT2:
            case AudioFormat.CHANNEL_OUT_7POINT1_SURROUND:
                channelCount = 8;
                break;
            case AudioFormat.CHANNEL_OUT_5POINT1POINT4:
            case AudioFormat.CHANNEL_OUT_7POINT1POINT2:
                channelCount = 10;
                break;
            case AudioFormat.CHANNEL_OUT_7POINT1POINT4:
                channelCount = 12;
                break;
            default:
                channelCount = 1;
                break;
        }
        updateBitRate();
    }

    /**
     * Has no effect unless the config is MIHC. The rate rises with layout size, from 500000 for
     * mono or any unlisted mask to 6000000 for 7.1.4. The default label sits mid-switch, but Java
     * matches case labels regardless of their order.
     */
    public void updateBitRate() {
        if (!mIsMIHC) {
            return;
        }
        int oldBitRate = bitRate;
        switch (channelMask) {
            case AudioFormat.CHANNEL_OUT_7POINT1POINT4:
                bitRate = 6000000;
                break;
            case AudioFormat.CHANNEL_OUT_5POINT1POINT2:
            case AudioFormat.CHANNEL_OUT_7POINT1_SURROUND:
                bitRate = 4000000;
                break;
            case AudioFormat.CHANNEL_OUT_5POINT1POINT4:
            case AudioFormat.CHANNEL_OUT_7POINT1POINT2:
                bitRate = 5000000;
                break;
            default:
                bitRate = 500000;
                break;
            case AudioFormat.CHANNEL_OUT_STEREO:
                bitRate = 1000000;
                break;
            case AudioFormat.CHANNEL_OUT_5POINT1:
                bitRate = 3000000;
                break;
        }
        MirrorLogger.debug3(TAG, "updateMIHCBitRateFromMask  " + oldBitRate + " -> " + bitRate);
    }

    @Override
    public String toString() {
        // Masks are printed through describeChannelMask, so both the number and its label appear.
        return "AudioEncodeConfig{mimeType='" + mimeType +
                ", bitRate=" + bitRate +
                ", sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", channelMask=" + describeChannelMask(channelMask) +
                ", maxChannelMask=" + describeChannelMask(maxChannelMask) +
                ", maxChannelCount=" + maxChannelCount +
                ", bitPerSample=" + bitPerSample +
                ", profile=" + profile +
                ", volumeAmplification=" + volumeAmplification +
                ", priority=" + priority +
                ", encodeMute=" + encodeMute +
                ", muteTsThreshold=" + muteTsThreshold +
                ", mixingRule=" + mixingRule +
                ", mIsCar=" + mIsCar +
                '}';
    }
}
