/*
 * Handles the navigation audio channel on top of AudioChannel2, taking its capture rule from
 * AudioSyncManager. Encoder events drive it: onStop registers a listener for app-list changes and
 * onResume removes it. Each packet updates the silent flag and schedules a state update; while a
 * call is not idle, it also sends a navigation audio-focus message to the terminal. The static
 * helpers decide from the cloud-configured navigation package list whether a process, uid or
 * package with a given usage counts as navigation audio.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.List;

import app.audio2.AudioSyncManager;
import app.audio.focus.AudioFocusWatcher;
import car.config.CarCloudConfig;
import app.mirror.util.SystemUtils;
import mirror.display.DisplayHelper;
import encoder.AudioHardEncoder;
import encoder.MixRuleConfig;

public class NavigationAudioChannel extends AudioChannel2 {
    /**
     * Silent flag from the latest encoder packet, true until one arrives; written on the encoder
     * callback and returned by canPlay.
     */
    private volatile boolean muted = true;
    /**
     * Created by the first startListening and set back to null by stopListening, so the next start
     * builds a new one.
     */
    private ThirdAppManager.AppListener audioListener;

    public NavigationAudioChannel(int port, Terminal terminal) {
        super(port, terminal);
    }

    @Override
    public int getChannelCount() {
        return 4096;
    }

    @Override
    public boolean isLowLatency() {
        return false;
    }

    @Override
    public String getTag() {
        return "NavigationAudioChannel";
    }

    @Override
    public long getBufferDuration() {
        return 1000L;
    }

    @Override
    public MixRuleConfig getCodecConfig() {
        return AudioSyncManager.getInstance().getRule();
    }

    @Override
    public int getChannelType() {
        return 1;
    }

    @Override
    public boolean canPlay() {
        return muted;
    }

    @Override
    public int getEncodeType() {
        return 1;
    }

    @Override
    public AudioHardEncoder.EventListener getEncoderCallback() {
        // A new listener object is built on each call, and all of them write this channel's
        // fields.
        return new AudioHardEncoder.EventListener() {
            @Override
            public void onStart() {
                MirrorLogger.info3(tag, "onEncoderStart");
            }

            @Override
            public void onStop() {
                MirrorLogger.info3(tag, "onEncoderPrepared");
                startListening();
            }

            @Override
            public void onSilence() {
                MirrorLogger.info3(tag, "onEncoderStop");
            }

            @Override
            public void onResume() {
                MirrorLogger.info3(tag, "onEncoderReleased");
                stopListening();
            }

            @Override
            public void onPacket(AudioHardEncoder.EncodeState info) {
                MirrorLogger.info3(tag, "onEncoderInfo mute: " + info.silent);
                muted = info.silent;

                // The focus message is sent only while a call is not idle; the state update is
                // scheduled in either case.
                if (!AudioFocusWatcher.getInstance().isCallIdle()) {
                    sendFocusMessage(info.silent);
                }
                scheduleStateUpdate();
            }
        };
    }

    /**
     * Checks the package of the process first, then every package that shares the uid, against the
     * navigation list. Returns false before the app object exists or when the uid has no packages.
     */
    private static boolean isNavigationApp(int pid, int uid) {
        if (Mirror.getApp() == null) return false;
        if (CarCloudConfig.getInstance().getNavigationChannelList().contains(
                SystemUtils.getProcessPackageName(Mirror.getApp(), pid))) {
            return true;
        }
        String[] pkgs = Mirror.getApp()
                .getPackageManager().getPackagesForUid(uid);
        if (pkgs == null || pkgs.length == 0) return false;

        for (String name : pkgs) {
            if (CarCloudConfig.getInstance().getNavigationChannelList().contains(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs both a navigation app and one of three usages. Example: a listed app playing with
     * USAGE_ALARM gives false.
     */
    public static boolean isNavigationAudio(int pid, int uid, int usage) {
        if (!isNavigationApp(pid, uid)) {
            return false;
        }
        return usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION ||
                usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
    }

    /**
     * Package-only form of isNavigationAudio, with the same three usages.
     */
    public static boolean isNavigationPackage(String packageName, int usage) {
        if (!CarCloudConfig.getInstance().getNavigationChannelList().contains(packageName)) {
            return false;
        }
        return usage == AudioAttributes.USAGE_MEDIA
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
    }

    /**
     * Reuses an existing listener, so repeated calls without stopListening add the same object
     * again.
     */
    private void startListening() {
        if (audioListener == null) {
            audioListener = new ThirdAppManager.AppListener() {
                @Override
                public void onChanged() {
                    // Each app-list change asks AudioSyncManager to handle strategy command 1.
                    AudioSyncManager.getInstance().handleStrategyCommand(1);
                }
            };
        }

        ThirdAppManager.getInstance().addListener(audioListener);
    }

    private void stopListening() {
        if (audioListener != null) {
            ThirdAppManager.getInstance().removeListener(audioListener);
            audioListener = null;
        }
    }

    /**
     * Builds a transient-gain navigation focus message carrying the silent flag. The package comes
     * from the active playback of a listed navigation app, with that app's pid as clientId; if no
     * such playback is found, both fields use a fixed package name.
     */
    private void sendFocusMessage(boolean mute) {
        AudioFocusMessage msg = new AudioFocusMessage();
        msg.eventType = AudioFocus.ProtoAudioFocus.EventType.SYNC_AUDIO_FOCUS;
        msg.channelType = AudioFocus.ProtoAudioFocus.ChannelType.NAVIGATION;
        msg.mute = mute;
        msg.focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

        msg.usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;

        List<String> gameList = CarCloudConfig.getInstance().getNavigationChannelList();

        PlaybackConfigWrapper wrapper = AudioFocusWatcher.getInstance().findActivePlayback(gameList);
        if (wrapper == null) {
            msg.pkgName = "com.baidu.BaiduMap";
            msg.clientId = "com.baidu.BaiduMap";
        } else {
            msg.pkgName = wrapper.getPackageName();
            msg.clientId = String.valueOf(wrapper.getClientPid());
        }

        // Sent only when the strategy type is 1, or when it is 2 and the chosen package is shown
        // on the sub screen.
        if (AudioSyncManager.getInstance().getStrategy().type() == 1 ||
                (AudioSyncManager.getInstance().getStrategy().type() == 2
                        && DisplayHelper.isExistInSubScreen(msg.pkgName))) {
            MessageManagerImpl.get().send(msg, terminal, null);
        }
    }

}
