/*
 * Singleton that holds the current AudioSyncStrategy and routes focus, session, control, scene,
 * rule and playback events to it. The strategy type comes from shared preferences through
 * initStrategy or from switchStrategy, which also saves it; type 1 builds the car strategy, type 2
 * the phone one. Only getStrategy and sendStrategyType create it lazily. The other entry points
 * use the field directly, so one of those methods, initStrategy or switchStrategy must run first.
 */
package app.audio2;

import android.media.AudioFocusInfo;
import android.media.AudioPlaybackConfiguration;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.List;

import app.lyra3.LyraManager;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import encoder.MixRuleConfig;

import lyra.message.OutgoingMessage;

public class AudioSyncManager {
    private static final String TAG = "AudioSyncManager";

    public AudioSyncStrategy strategy;

    public AudioSyncManager() {

    }

    public abstract static class InstanceHolder {
        public static final AudioSyncManager INSTANCE = new AudioSyncManager();
    }

    public static AudioSyncManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public AudioSyncStrategy getStrategy() {
        if (strategy == null) {
            initStrategy();
        }
        return strategy;
    }

    public MixRuleConfig getMediaInitMixRule() {
        // Logs an error and returns null when the strategy has no audio rule; otherwise that rule
        // is returned.
        if (strategy.getAudioRule() == null) {
            MirrorLogger.error3(TAG, "getMediaInitMixRule is null");
            return null;
        }
        return strategy.getAudioRule();
    }

    public MixRuleConfig getRule() {
        return strategy.getNavigationRule();
    }

    /**
     * If two getStrategy calls both see null and enter here in turn, the second finds the same
     * type in applyStrategyType and returns without building another strategy.
     */
    public synchronized void initStrategy() {
        int type = SharedPreferencesUtils.getAudioSyncedStrategy(Mirror.getApp());
        applyStrategyType(type);
    }

    public void dispatchMessage(int srcDisplayId, int extDisplayId, String playUri, int action) {
        strategy.onSceneChanged(srcDisplayId, extDisplayId, playUri, action);
    }

    public void switchStrategy(int type) {
        applyStrategyType(type);
        // Applied first, then saved; the save happens even when the type was already current.
        saveStrategyType(type);
    }

    public void handleStrategyCommand(int command) {
        // Command 0 resets the rule, command 1 the mix rule; any other value is ignored.
        if (command == 0) {
            strategy.resetRule();
        } else if (command == 1) {
            strategy.resetMixRule();
        }
    }

    public final void saveStrategyType(int type) {
        SharedPreferencesUtils.setAudioSyncedStrategy(Mirror.getApp(), type);
    }

    public boolean sendAudioFocusMessage(
            final AudioFocus.ProtoAudioFocus.ChannelType channelType,
            final boolean mute,
            final AudioFocusInfo afi) {
        boolean ret = strategy.shouldHandleFocus(channelType, mute, afi);
        MirrorLogger.info3(TAG, "sendAudioFocusMessage currentStrategy" + "type: " + strategy.type()
                + " , channelType: " + channelType
                + " , mute: " + mute
                + " , afi: " + afi
                + " , ret: " + ret);
        return ret;
    }

    public boolean handleControlMessage(MediaSessionControlMessage control) {
        return strategy.sendControlMessage(control);
    }

    public boolean setMuteState(boolean mute) {
        return AudioSyncUtils.sendRingtoneMute(mute);
    }

    public boolean handleSessionMessage(MediaSessionMessage mediaSession) {
        return strategy.onMediaSessionChanged(mediaSession);
    }

    public final void applyStrategyType(int type) {
        // The same type keeps the existing instance, so onStrategySwitch is not called again for
        // it.
        if (strategy != null && strategy.type() == type) {
            MirrorLogger.info3(TAG, "strategy is same : " + type);
            return;
        }
        MirrorLogger.info3(TAG, "onSwitchStrategy type: " + type);
        if (type == 1) {
            strategy = new CarAudioSyncStrategy();
        } else if (type == 2) {
            strategy = new PhoneAudioSyncStrategy();
        }
        // For a type other than 1 or 2, the current strategy is kept and onStrategySwitch is still
        // called on it.
        strategy.onStrategySwitch();
    }

    public void sendStrategyType() {
        if (strategy == null) {
            initStrategy();
        }
        SimpleEventMessage simpleEventMessage = new SimpleEventMessage();
        // Sends the current strategy type as the int value of a simple event to the connected
        // device.
        simpleEventMessage.event = 40;
        simpleEventMessage.intValue = strategy.type();
        new OutgoingMessage.Builder().message(simpleEventMessage).
                deviceId(LyraManager.getInstance().getConnectedDevice().getId()).build().submit();
    }

    public void updateStrategyList(List<AudioPlaybackConfiguration> configs) {
        // Forwards the playback list from AudioPlaybackHelper's callback so the strategy can react
        // to active playback.
        strategy.onAudioActiveChanged(configs);
    }
}
