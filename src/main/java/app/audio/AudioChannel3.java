/*
 * Declares the contract for an audio output channel. A nested factory builds one channel per
 * session id and DisplayConfig. Subclasses report which codec types they support and accept codec
 * settings. They also react to displays being linked or unlinked, accept or refuse routes, open,
 * and mute.
 */
package app.audio;

import mirror.display.DisplayConfig;
import mirror.display.MirrorDisplay;

public abstract class AudioChannel3 {

    public interface AudioChannelFactory {
        AudioChannel3 create(String sessionId, DisplayConfig config);
    }

    public interface AudioListener {
    }

    public final AudioListener config;

    public AudioChannel3(AudioListener eventListener) {
        this.config = eventListener;
    }


    public abstract boolean supports(int type);

    public abstract void configureCodec(
    /*Audio codec*/int type, int quality, int channelCount, int sampleRate, int bitrate);


    public abstract void onLinked(MirrorDisplay output);

    public abstract boolean acceptsRoute(int first, int second);

    public abstract void onUnlinked(MirrorDisplay output);


    public abstract void open();

    public abstract void setMuted(boolean muted);
}
