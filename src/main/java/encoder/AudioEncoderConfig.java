package encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import audio.encode.AudioEncodeConfig;

/**
 * Settings of one single-channel audio encoder: format, the capture's mix rule and the silence and
 * gain handling that AudioHardEncoder's record threads read.
 */
public class AudioEncoderConfig {
    public String mimeType;
    public int bitrate;
    public int sampleRate;
    public int channels;
    public int profile;
    public int quality;
    public int codecMode;
    public int bufferSize;
    public float gain = 1.0f;
    public float volume = 1.0f;
    public boolean keepSilence;
    public long silenceTimeoutMs = 1000;
    public MixRuleConfig mixRule;
    public int originalChannel;
    public int codecType;
    public boolean lowLatency;
    public long audioBufferDuration = 20;
    public boolean miuiBluetoothMicroPhone;

    public AudioEncoderConfig(String mimeType, int bitrate, int sampleRate, int channels, int profile) {
        this.profile = profile;
        configure(mimeType, 0, channels, sampleRate, bitrate);
    }

    public static String mimeTypeOf(int codecType) {
        return AudioEncodeConfig.toMimeType(codecType);
    }

    /** Encoder type 2 is raw PCM, 1 is AAC. */
    public static int resolveEncoderType(int codecMode) {
        return codecMode == 2 ? 2 : 1;
    }

    /** Called with (mime, quality, channels, sampleRate, bitrate), as AudioManager2 passes them. */
    public void configure(String mimeType, int quality, int channels, int sampleRate, int bitrate) {
        this.mimeType = mimeType;
        this.quality = quality;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.codecMode = MediaFormat.MIMETYPE_AUDIO_RAW.equals(mimeType) ? 2 : 1;
        this.bufferSize = (int) (sampleRate * channels * 2 * audioBufferDuration / 1000);
    }

    /** Type 2 is raw PCM, written as the record thread reads it; type 1 feeds the AAC codec. */
    public int getSourceType() {
        return codecMode;
    }

    public MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile == 0 ? MediaCodecInfo.CodecProfileLevel.AACObjectLC : profile);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        return format;
    }

    @Override
    public String toString() {
        return "AudioEncoderConfig{mimeType=" + mimeType + ", bitrate=" + bitrate + ", sampleRate=" + sampleRate
                + ", channels=" + channels + ", quality=" + quality + ", mixRule=" + mixRule + '}';
    }
}
