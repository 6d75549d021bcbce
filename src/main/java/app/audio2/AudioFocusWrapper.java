/*
 * Holds one recorded audio focus request: status (1 when sent on, 2 when not sent or its app left
 * the sub screen), focus info, mute flag and channel. Fields are public and mutable;
 * AudioFocusHelper changes status in place.
 */
package app.audio2;

import android.media.AudioFocusInfo;

import com.xiaomi.mirror.message.proto.AudioFocus;

public class AudioFocusWrapper {
    public int status;
    public AudioFocusInfo audioFocusInfo;
    public boolean mute;
    public AudioFocus.ProtoAudioFocus.ChannelType channelType;

    public AudioFocusWrapper(int status, AudioFocusInfo audioFocusInfo,
                             boolean mute,
                             AudioFocus.ProtoAudioFocus.ChannelType channelType) {
        this.status = status;
        this.audioFocusInfo = audioFocusInfo;
        this.mute = mute;
        this.channelType = channelType;
    }

    @Override
    public String toString() {
        // Prints only the package name and dereferences audioFocusInfo, so it needs non-null info.
        return "AudioFocusWrapper{" +
                "status=" + status +
                ", audioFocusInfo=" + audioFocusInfo.getPackageName() +
                ", mute=" + mute +
                ", channelType=" + channelType +
                '}';
    }
}
