/*
 * Runs the car terminal's navigation audio channel: it picks out audio from the apps on the
 * cloud-configured navigation package list and builds a mixing rule that captures only their
 * media, voice-communication and navigation-guidance usages. The encoder callback drives the
 * lifecycle. onPrepared registers an app-list listener, so each change in installed apps pushes
 * fresh route uids and usages to this channel's encoder, and onReleased removes that listener.
 * Each encoder state update stores the mute flag in encoderMuted, which shouldPauseAudio returns.
 * When a call is not idle, the update is also sent to the terminal as an audio-focus sync message.
 */
package app.audio3;

import android.content.pm.PackageManager;
import android.media.AudioAttributes;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.AudioFocus;

import app.audio.PlaybackConfigWrapper;

import app.audio.focus.AudioFocusWatcher;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.mirror.util.SystemUtils;

import encoder.MixRuleConfig;

import audio.encode.EncodeProcessor;

import car.config.CarCloudConfig;

import w2.RecordCallbackManager;

public class NavigationAudioChannel extends AbsCarAudioChannel {

    /**
     * Starts true, so shouldPauseAudio reports paused until the encoder's first state update
     * arrives. It is volatile so the callback's write is visible to readers on other threads.
     */
    public volatile boolean encoderMuted = true;
    public ThirdAppManager.AppListener messageListener;

    /**
     * Tries the package of the process pid first, then each package that shares the uid. For
     * example, if a uid holds two packages and only the second is listed, the loop returns true.
     * It returns false before any lookup when there is no app context.
     */
    public static boolean isNavigationUid(int pid, int uid) {
        if (Mirror.getApp() == null) return false;
        CarCloudConfig config = CarCloudConfig.getInstance();
        String pkg = SystemUtils.getProcessPackageName(Mirror.getApp(), pid);
        if (config.getNavigationChannelList().contains(pkg)) {
            return true;
        }
        PackageManager packageManager = Mirror.getApp().getPackageManager();
        String[] packages = packageManager.getPackagesForUid(uid);
        // getPackagesForUid yields null for an unknown uid; that case and an empty array are both
        // treated as not navigation.
        if (packages == null || packages.length == 0) {
            return false;
        }
        for (String pkg2 : packages) {
            if (config.getNavigationChannelList().contains(pkg2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNavigationUsage(int pid, int uid, int usage) {
        if (!isNavigationUid(pid, uid)) return false;
        // Same three usages as createMixRuleConfig and recordNavigationApp; keep all lists in
        // step.
        return usage == AudioAttributes.USAGE_MEDIA
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
    }

    /**
     * Checks the package name directly against the configured list without resolving pid or uid,
     * then applies the same three-usage test as isNavigationUsage.
     */
    public static boolean isNavigationPackageUsage(String packageName, int usage) {
        if (!CarCloudConfig.getInstance().getNavigationChannelList().contains(packageName)) return false;
        return usage == AudioAttributes.USAGE_MEDIA
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
    }

    public NavigationAudioChannel(int channelType, Terminal terminal) {
        super(channelType, terminal);
    }

    @Override
    public int getBufferSize() {
        return 4096;
    }

    @Override
    public int getDefaultChannelType() {
        return 1;
    }

    @Override
    public int getSourceMode() {
        return 1;
    }

    @Override
    public String getLogTag() {
        return "NavigationAudioChannel";
    }

    @Override
    public long getTimeoutMillis() {
        return 1000;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean shouldPauseAudio() {
        return encoderMuted;
    }

    @Override
    public RecordCallbackManager.RecordListener createEncoderCallback() {
        return new RecordCallbackManager.RecordListener() {
            @Override
            public void onStart() {
                MirrorLogger.info3(logTag, "onEncoderStart");
            }

            @Override
            public void onPrepared() {
                MirrorLogger.info3(logTag, "onEncoderPrepared");
                // The listener is attached only once the encoder is prepared, so
                // recordNavigationApp has an encoder to update; onReleased detaches it again.
                registerListener();
            }

            @Override
            public void onStop() {
                MirrorLogger.info3(logTag, "onEncoderStop");
            }

            @Override
            public void onReleased() {
                MirrorLogger.info3(logTag, "onEncoderReleased");
                unregisterListener();
            }

            @Override
            public void onStateUpdate(RecordCallbackManager.RecordState state) {
                MirrorLogger.info3(logTag, "onEncoderInfo mute: " + state.mute);
                encoderMuted = state.mute;
                // Focus is synced only while a call is not idle, and the mute flag is passed
                // straight through as the message's mute value.
                if (!AudioFocusWatcher.getInstance().isCallIdle()) {
                    sendAudioFocus(state.mute);
                }
                // Runs after encoderMuted is updated so the task sees the new value.
                submitPauseResumeTask();
            }
        };
    }

    /**
     * Creates the method reference once and reuses it, so unregisterListener removes the same
     * object that was added.
     */
    public void registerListener() {
        if (messageListener == null) {
            messageListener = this::recordNavigationApp;
        }
        ThirdAppManager.getInstance().addListener(messageListener);
    }

    public void unregisterListener() {
        if (messageListener != null) {
            ThirdAppManager.getInstance().removeListener(messageListener);
            messageListener = null;
        }
    }

    /**
     * Uids are resolved again on each call, so packages installed after the channel started get
     * routed. The three usages are re-added before updateMixingRule applies them. Nothing happens
     * when this channel type has no encoder.
     */
    public void recordNavigationApp() {
        MirrorLogger.info3(logTag, "recordNavigationApp");
        if (EncodeProcessor.getEncoder(channelType) != null) {
            EncodeProcessor.getEncoder(channelType).updateRouteUids(getNavigationUids(), true);
            EncodeProcessor.getEncoder(channelType).addUsage(AudioAttributes.USAGE_MEDIA);
            EncodeProcessor.getEncoder(channelType).addUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
            EncodeProcessor.getEncoder(channelType).addUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
            EncodeProcessor.getEncoder(channelType).updateMixingRule();
        }
    }

    /**
     * The parameter is sent as the mute field. The package and client id come from the active
     * playback of a listed navigation app, with the client id set to that client's pid as a
     * string. A fixed default package name fills both fields when no such playback is found.
     */
    public final void sendAudioFocus(boolean isNavigation) {
        AudioFocusMessage message = new AudioFocusMessage();
        message.eventType = AudioFocus.ProtoAudioFocus.EventType.SYNC_AUDIO_FOCUS;
        message.channelType = AudioFocus.ProtoAudioFocus.ChannelType.NAVIGATION;
        message.mute = isNavigation;
        message.focusGain = 2;
        message.usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE;
        List<String> navigationAppList = CarCloudConfig.getInstance().getNavigationChannelList();
        PlaybackConfigWrapper config = AudioFocusWatcher.getInstance().findActivePlayback(navigationAppList);
        if (config == null) {
            message.pkgName = "com.baidu.BaiduMap";
            message.clientId = "com.baidu.BaiduMap";
        } else {
            message.pkgName = config.getPackageName();
            message.clientId = String.valueOf(config.getClientPid());
        }
        MessageManagerImpl.get().send(message, terminal, null);
    }

    /**
     * Resolves each listed package to its uid and keeps only positive results. For example, with
     * two listed packages resolving to 10123 and -1, the set is {10123}. If none resolve, 0 is
     * added so the returned set is never empty.
     */
    public Set<Integer> getNavigationUids() {
        Set<Integer> uids = new HashSet<>();
        for (String pkg : CarCloudConfig.getInstance().getNavigationChannelList()) {
            int uid = SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(), pkg);
            if (uid > 0) uids.add(uid);
        }
        if (uids.isEmpty()) uids.add(0);
        return uids;
    }

    @Override
    public MixRuleConfig createMixRuleConfig() {
        MixRuleConfig config = new MixRuleConfig();
        config.setUid(getNavigationUids());
        // With needUid set, the rule matches only audio from the navigation uids, and only with
        // one of the three usages added below.
        config.setNeedUid(true);
        config.addUsage(AudioAttributes.USAGE_MEDIA);
        config.addUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
        config.addUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
        return config;
    }
}
