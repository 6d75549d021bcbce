/*
 * Runs one shared audio encoder for a main mirror link and any number of sub-screen links, and
 * passes route-cast ids to it. link and unlink hand their work to doLink and doUnlink on the app's
 * main handler, so attach, prepare, start, stop and release run in posting order on that thread.
 * The encoder is started by a mirror link, or by updateRouteCast while the mirror is closed and
 * sub-screens are linked. It is stopped and released once no source of either kind remains.
 */
package app.audio;

import settings.CapabilityChecker;

import android.media.AudioAttributes;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.relay.PhoneSupportUtils;
import com.xiaomi.mirrorcontrol.MirrorControlSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.audioroute.AudioRouteFactory;
import app.mirror.util.FusionUtils;
import encoder.AudioEncoderConfig;
import encoder.AudioHardEncoder;
import encoder.HardwareAudioEncoder;
import encoder.MixRuleConfig;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

public class AudioManager2 implements AudioChannel3.AudioListener {
    public AudioHardEncoder encoder;
    public final AudioChannel3.AudioChannelFactory channel;
    public MirrorControlSource mirrorSource;
    /**
     * Linked sub-screen sources. This is a HashSet, so the one linkFirstSubscreen picks is
     * whichever its iterator yields first.
     */
    public Set<MirrorControlSource> subscreenSources;
    public Set<Integer> routeCastIds = new HashSet();
    public final Map<Integer, Integer> pendingLinks =
            new ConcurrentHashMap<Integer, Integer>();
    /**
     * link sets OPENING before posting, doLink sets OPENED, and a mirror doUnlink sets CLOSE.
     */
    public LinkState linkState ;

    public enum LinkState {
        CLOSE,
        OPENING,
        OPENED;

        public static LinkState[] allStates() {
            return new LinkState[] { CLOSE, OPENING, OPENED };
        }
    }

    public AudioManager2() {
        subscreenSources = new HashSet();
        linkState = LinkState.CLOSE;
        AudioEncoderConfig config = new AudioEncoderConfig(MediaFormat.MIMETYPE_AUDIO_AAC,
                192000, 48000, 2, 2);
        config.mixRule = createRouteConfig();
        // The hardware encoder is tried only when audio permission is held. If it throws or its
        // class can't be loaded, the plain encoder is used and the flag is cleared, so the log
        // shows the fallback.
        boolean isMirrorAudioEnable = AudioUtils.hasPermission(Mirror.getApp());
        if (isMirrorAudioEnable) {
            try {
                encoder = new HardwareAudioEncoder(config);
            } catch (Exception | NoClassDefFoundError e) {
                encoder = new AudioHardEncoder(config);
                isMirrorAudioEnable = false;
            }
        } else {
            encoder = new AudioHardEncoder(config);
        }
        MirrorLogger.debug3("AudioManager", "useNewRecorder:" + isMirrorAudioEnable);
        channel = new AudioRouteFactory(this);
    }

    /**
     * With no sub-screen linked it only warns and keeps the current attachment.
     */
    public final void linkFirstSubscreen() {
        Iterator<MirrorControlSource> it = subscreenSources.iterator();
        if (it.hasNext()) {
            encoder.attachMirrorControl(it.next());
        } else {
            MirrorLogger.warn3(
                    "AudioManager", "can not find MirrorControlSource.");
        }
    }

    /**
     * unlink only posts doUnlink, so each removal happens later on the main handler rather than
     * inside this loop.
     */
    public void clearSubLinks() {
        if (!subscreenSources.isEmpty()) {
            MirrorLogger.debug3("AudioManager", "clearSubLink");
            for (MirrorControlSource source : subscreenSources) {
                unlink(source, false);
            }
        }
    }

    /**
     * Runs on the main handler. A mirror link while already OPENED is skipped. Every sub-screen
     * link re-attaches and prepares, but only a mirror link starts the encoder. Example:
     * sub-screen A, then mirror M: the encoder is prepared twice, left attached to M, and started
     * by M's link.
     */
    public final void doLink(final MirrorControlSource mirrorControl, final boolean isMirror) {
        MirrorLogger.info3("AudioManager", "doLink mirrorControl: " + mirrorControl + ", isMirror: "
                + isMirror + ", mIsMirrorOpen: " + linkState
                + ", mMirrorSource: " + mirrorSource
                + ", mSubscreenSources: " + subscreenSources);
        if(!isMirror || !linkState.equals(LinkState.OPENED)) {
            if(isMirror) {
                mirrorSource = mirrorControl;
            } else {
                subscreenSources.add(mirrorControl);
            }
            encoder.attachMirrorControl(mirrorControl);
            encoder.prepare();
            if (isMirror) {
                encoder.start();
            }
        }
        if (isMirror) {
            linkState = LinkState.OPENED;
        }
        MirrorLogger.info3("AudioManager", "doLink end");
    }

    public final void doUnlink(final MirrorControlSource source, final boolean isMirror) {
        MirrorLogger.info3("AudioManager", "doUnlink isMirror: " + isMirror
                + ", mIsMirrorOpen: " + linkState
                + ", mMirrorSource: " + mirrorSource
                + ", mSubscreenSources: " + subscreenSources);
        if ((isMirror && mirrorSource == null) ||
                (!isMirror && subscreenSources.isEmpty())) {
            MirrorLogger.error3("AudioManager", "unlink while not linked!");
        } else {
            if (isMirror) {
                mirrorSource = null;
                linkState = LinkState.CLOSE;
            } else {
                subscreenSources.remove(source);
            }
            // With nothing left, the encoder is stopped and released and no re-attach is tried.
            if (mirrorSource == null && subscreenSources.isEmpty()) {
                encoder.stop();
                encoder.release();
                return;
            }
            // The encoder moves only if it was fed by the removed source. A dropped sub-screen
            // hands over to the mirror if linked, else to another sub-screen; a dropped mirror
            // hands over to a sub-screen. Example: mirror M, sub-screens A and B, encoder last
            // attached to A; unlinking A attaches M.
            if (source == encoder.getMirrorSource()) {
                if (!isMirror) {
                    if (mirrorSource != null) {
                        encoder.attachMirrorControl(mirrorSource);
                        return;
                    } else if (!subscreenSources.isEmpty()) {
                        linkFirstSubscreen();
                        return;
                    }
                } else if (!subscreenSources.isEmpty()) {
                    linkFirstSubscreen();
                    return;
                }
            }
        }
    }

    public AudioChannel3.AudioChannelFactory getChannel() {
        return channel;
    }

    public static boolean applyRouteCast(AudioManager2 manager, Set routeCastIds) {
        return manager.updateRouteCast(routeCastIds);
    }

    /**
     * Empty uid set with uid matching off, plus seven AudioAttributes usages, from media to
     * assistant.
     */
    public MixRuleConfig createRouteConfig() {
        MixRuleConfig mixRuleConfig = new MixRuleConfig();
        mixRuleConfig.setUid(Collections.emptySet());
        mixRuleConfig.setNeedUid(false);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_MEDIA);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_GAME);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_UNKNOWN);
        mixRuleConfig.addUsage(AudioAttributes.USAGE_ASSISTANT);
        return mixRuleConfig;
    }

    /**
     * Null while route casting is disabled; otherwise a filter that starts from a copy of the
     * current ids.
     */
    public RouteFilter createRouteFilter() {
        return isSupported() ? new RouteFilter(routeCastIds) :null;
    }

    public boolean isSupported() {
        return CapabilityChecker.isRoutecastEnabled();
    }

    /**
     * OPENING is set here, before the posted doLink runs, so updateRouteCast stops treating the
     * mirror as CLOSE at once.
     */
    public void link(MirrorControlSource source,boolean isMirror) {
        MirrorLogger.debug3("AudioManager", "link isMirror " + isMirror);
        if (PhoneSupportUtils.isAnyHeadsetConnected()) {
            MirrorDisplay display = DisplayManagerImpl.getInstance().getMainDisplay();
            // Only link when the opposite device is a car
            if (display == null || !FusionUtils.isDirectDevice(display.getDeviceKey())) {
                return;
            }
            MirrorLogger.info3("AudioManager", "opposite is Car");
        }
        if (isMirror) {
            linkState = LinkState.OPENING;
        }
        Mirror.getApp().getMainHandler().post(()->{
            doLink(source,isMirror);
        });
    }

    /**
     * Type 2 selects raw PCM and type 1 AAC. Any other type leaves the encoder format unchanged.
     */
    public void configureCodec(int type, int quality, int channelCount,
                               int sampleRate, int bitrate) {
        if (type == 2) {
            encoder.configureAudio(MediaFormat.MIMETYPE_AUDIO_RAW,
                    quality, channelCount, sampleRate, bitrate);
        }

        if (type == 1) {
            encoder.configureAudio(MediaFormat.MIMETYPE_AUDIO_AAC,
                    quality, channelCount, sampleRate, bitrate);
        }
    }

    public void unlink(MirrorControlSource source, boolean isMirror) {
        MirrorLogger.debug3("AudioManager", "unlink isMirror " + isMirror);
        Mirror.getApp().getMainHandler().post(()->{
            doUnlink(source,isMirror);
        });
    }

    /**
     * Null clears the current set in place. Otherwise the given set object itself is stored, not a
     * copy.
     */
    public final boolean updateRouteCast(Set<Integer> ids) {
        MirrorLogger.debug3("AudioManager", "updateRouteCast " + (ids != null ? TextUtils.join(",", ids) : "null"));
        if (ids != null) {
            this.routeCastIds = ids;
        } else {
            this.routeCastIds.clear();
        }
        // Only with route casting on, the mirror CLOSE and at least one id is the uid set pushed
        // with true. The encoder is then started if sub-screens are linked, since no mirror link
        // will start it. Example: ids {7}, CLOSE, one sub-screen gives tryUpdateUidSet(ids, true),
        // then start. Every other case pushes with false.
        if (isSupported() && LinkState.CLOSE.equals(linkState) && !routeCastIds.isEmpty()) {
            boolean result = encoder.tryUpdateUidSet(routeCastIds, true);
            if (LinkState.CLOSE.equals(linkState) && !subscreenSources.isEmpty()) {
                encoder.start();
            }
            return result;
        }
        return encoder.tryUpdateUidSet(routeCastIds, false);
    }

    /**
     * Chainable edits to an id set that matches() passes to the route manager's updateRouteCast.
     * The constructor copies its input, but after matches() the manager stores this very set, so
     * later add, remove or clear calls change the manager's ids too.
     */
    public static class RouteFilter {
        public final Set<Integer> types;
        public RouteFilter(Set<Integer> types) {
            this.types = new HashSet<Integer>(types);
        }
        public RouteFilter addType(int type) {
            this.types.add(type);
            return this;
        }
        public boolean matches(){
            return applyRouteCast(DisplayManagerImpl.getInstance().getRouteManager(), this.types);
        }
        public RouteFilter clearTypes() {
            this.types.clear();
            return this;
        }
        public RouteFilter removeType(int type) {
            this.types.remove(Integer.valueOf(type));
            return this;
        }
    }


}
