/*
 * Routes audio by passing each AudioChannel3 callback to the DisplayManagerImpl singleton. For uid
 * changes, every call gets a new RouteFilter from the singleton's route manager, removes or adds
 * types for the uids, calls matches() and passes its boolean back to the caller. Linking and
 * unlinking a display update that display's route, and codec settings reach updateScreenConfig
 * unchanged. Muting is only logged.
 */
package app.audioroute;

import com.xiaomi.mirror.MirrorLogger;

import app.audio.AudioChannel3;
import app.audio.AudioManager2;

import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

public class UniversalRouteStrategy extends AudioChannel3 {

    public UniversalRouteStrategy(AudioListener config) {
        super(config);
    }

    @Override
    public void open() {
        MirrorLogger.info3("UniversalRouteStrategy", "applyAudioUid");
        // A null filter means nothing is applied, and any exception is logged and swallowed, so
        // open never throws.
        try {
            AudioManager2.RouteFilter routeFilter = DisplayManagerImpl.getInstance().getRouteManager().createRouteFilter();
            if (routeFilter != null) {
                routeFilter.matches();
            }
        } catch (Exception e) {
            MirrorLogger.error2("UniversalRouteStrategy", "applyAudioUid ", e);
        }
    }

    @Override
    public void onLinked(MirrorDisplay display) {
        MirrorLogger.info3("UniversalRouteStrategy", "attachDisplay, display screenId:" + display.getScreenId());
        DisplayManagerImpl.getInstance().updateDisplayRouteLocal(display);
    }

    @Override
    public void onUnlinked(MirrorDisplay display) {
        MirrorLogger.info3("UniversalRouteStrategy", "detachDisplay, display screenId:" + display.getScreenId());
        DisplayManagerImpl.getInstance().updateDisplayRoute(display);
    }

    @Override
    public void setMuted(boolean mute) {
        MirrorLogger.info3("UniversalRouteStrategy", "onBackgroundMode: " + mute);
    }

    @Override
    public boolean acceptsRoute(int oldUid, int newUid) {
        MirrorLogger.info3("UniversalRouteStrategy", "onForegroundUidChanged, old:" + oldUid + ", new: " + newUid);

        try {
            AudioManager2.RouteFilter routeFilter = DisplayManagerImpl.getInstance().getRouteManager().createRouteFilter();
            if (routeFilter != null) {
                // A zero oldUid skips the removal. With oldUid 0 and newUid 1000, only
                // addType(1000).matches() runs and its value is returned. A null filter or a
                // thrown exception gives false.
                if (oldUid != 0) {
                    routeFilter.removeType(oldUid);
                }

                boolean control = routeFilter.addType(newUid).matches();
                return control;
            }
        } catch (Exception e) {
            MirrorLogger.error2("UniversalRouteStrategy", "onForegroundUidChanged", e);
        }
        return false;
    }

    @Override
    public boolean supports(int uid) {
        MirrorLogger.info3("UniversalRouteStrategy", "removeForegroundUid, uid: " + uid);

        // Unlike open and acceptsRoute, this method lets exceptions from the route manager or the
        // filter reach the caller.
        AudioManager2.RouteFilter routeFilter = DisplayManagerImpl.getInstance().getRouteManager().createRouteFilter();
        if (routeFilter != null) {
            return routeFilter.removeType(uid).matches();
        }
        return false;
    }

    @Override
    public void configureCodec(int bitRate, int sampleRate, int channelMask, int format, int bufferSize) {
        DisplayManagerImpl.getInstance().updateScreenConfig(bitRate, sampleRate, channelMask, format, bufferSize);
    }
}
