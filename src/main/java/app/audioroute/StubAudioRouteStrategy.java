/*
 * An AudioChannel3 whose overrides only log a warning and change nothing. acceptsRoute and
 * supports always answer false, so a caller checking them never sees a route accepted or a uid
 * supported.
 */
package app.audioroute;

import com.xiaomi.mirror.MirrorLogger;

import app.audio.AudioChannel3;

import mirror.display.MirrorDisplay;

public class StubAudioRouteStrategy extends AudioChannel3 {
    public StubAudioRouteStrategy() {
        // The base class receives a null listener, and no override here uses one.
        super(null);
    }

    @Override
    public void open() {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy applyAudioUid");
    }

    @Override
    public void onLinked(MirrorDisplay display) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy attachDisplay");
    }

    @Override
    public void onUnlinked(MirrorDisplay display) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy detachDisplay");
    }

    @Override
    public void setMuted(boolean muted) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy onBackgroundMode");
    }

    @Override
    public boolean acceptsRoute(int oldUid, int newUid) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy onForegroundUidChanged");
        return false;
    }

    @Override
    public boolean supports(int uid) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy removeForegroundUid");
        return false;
    }

    /**
     * All five codec and format values are discarded, and the call leaves no state behind.
     */
    @Override
    public void configureCodec(int codec1, int codec2, int outputFormat1, int outputFormat2, int outputFormat3) {
        MirrorLogger.warn3("StubAudioRouteStrategy", "StubAudioRouteStrategy setAudioEncodeConfig");
    }
}
