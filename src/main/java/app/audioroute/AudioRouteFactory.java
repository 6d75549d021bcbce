/*
 * Supplies the audio channel for a route: each create call builds a new UniversalRouteStrategy
 * around the listener given at construction and logs the router tag. The DisplayConfig argument is
 * not used.
 */
package app.audioroute;

import com.xiaomi.mirror.MirrorLogger;

import app.audio.AudioChannel3;

import mirror.display.DisplayConfig;

public class AudioRouteFactory implements AudioChannel3.AudioChannelFactory {

    public final AudioChannel3.AudioListener config;

    public AudioRouteFactory(AudioChannel3.AudioListener config) {
        this.config = config;
    }

    @Override
    public AudioChannel3 create(String routerTag, DisplayConfig config) {
        UniversalRouteStrategy audioStrategy = new UniversalRouteStrategy(this.config);
        MirrorLogger.info3("AudioRouteFactory", "build " + UniversalRouteStrategy.class.getSimpleName() + " for " + routerTag);
        return audioStrategy;
    }
}
