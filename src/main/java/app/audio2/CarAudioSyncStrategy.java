/*
 * Car-side audio strategy. It routes media usages and the configured navigation-app uids into the
 * mix rules, passes control and session messages unchanged through CarAdapter, and tracks which
 * packages sit on the sub screen. The rule methods come in pairs. getAudioRule and resetRule pair
 * an empty uid set with the media usages on mix type 0. getNavigationRule and resetMixRule pair
 * the navigation uids with the navigation usages on mix type 1. A strategy switch resets both
 * rules first, then replays pending focus, the last session and the current playback state.
 */
package app.audio2;

import android.media.session.MediaController;

import app.audio.AudioChannel2;
import app.audio.AudioChannelManager;
import app.audio.MirrorMediaSessionManager;
import car.CarAdapter;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import mirror.display.DisplayHelper;
import encoder.MixRuleConfig;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CarAudioSyncStrategy extends AbsAudioTransStrategy {
    private static final String TAG = "CarAudioSyncStrategy";

    @Override
    public MixRuleConfig getAudioRule() {
        // The inherited sessions field is reset to an empty set, so buildFocusRule builds a rule
        // with needUid false and media is selected by usage only.
        sessions = MediaUids.getEmptyUids();
        return MixRuleManager.buildFocusRule(sessions, MediaUids.getMediaUids());
    }

    @Override
    public void resetMixRule() {
        // Type 1 selects the secondary route. Its uid set is the configured navigation apps, or
        // {0} when none of them resolves.
        MixRuleManager.updateAudioMixRule(NavigationUids.getNavigationInitUids(), NavigationUids.getNavigationAppUids(), 1);
    }

    /**
     * 车的播放状态 直接根据焦点和Playback判断
     *
     * @param configs
     * @return
     */
    @Override
    public boolean onAudioActiveChanged(List configs) {
        boolean isActive = AudioUtils.isMediaActive(configs);
        MirrorLogger.info3(TAG, "isAudioActive = " + isActive);
        AudioPlaybackHelper.getInstance().setActive(isActive);

        // Becoming active schedules an immediate state update, and becoming inactive delays it by
        // one second. Without a primary channel only the playback helper is updated.
        AudioChannel2 channel = AudioChannelManager.getInstance().getPrimaryChannel();
        if (channel != null) {
            if (isActive) {
                channel.scheduleStateUpdate();
            } else {
                channel.scheduleStateUpdateAfter(1L, TimeUnit.SECONDS);
            }
        }
        return isActive;
    }

    @Override
    public MixRuleConfig getNavigationRule() {
        otherSessions = NavigationUids.getNavigationInitUids();
        return MixRuleManager.buildFocusRule(otherSessions, NavigationUids.getNavigationAppUids());
    }

    @Override
    public void resetRule() {
        sessions = MediaUids.getEmptyUids();
        // Type 0 is the main route: with multi-channel enabled it goes to the car encoder,
        // otherwise to the primary channel's mixer.
        MixRuleManager.updateAudioMixRule(MediaUids.getEmptyUids(), MediaUids.getMediaUids(), 0);
    }

    /**
     * 原则上只是透传
     *
     * @param msg
     * @return
     */
    @Override
    public boolean sendControlMessage(MediaSessionControlMessage msg) {
        // The message is forwarded as is, and the method returns true whatever the send does.
        CarAdapter.sendMessage(msg, null, null);
        return true;
    }

    @Override
    public int type() {
        return 1;
    }

    @Override
    /**
     * 切换策略动作
     */
    public void onStrategySwitch() {
        // Order for the car: the rules are reset first, then focus requests never handled are
        // replayed, then the last media session, then the active state recomputed from the
        // helper's stored configs.
        MirrorLogger.info3(TAG, "onStrategySwitch car start");
        // 恢复
        resetRuleForCar();
        // 分发定制的路由
        sendUnhandledFocusList();

        sendLastMediaSession();
        onAudioActiveChanged(AudioPlaybackHelper.getInstance().getConfigs());

    }

    @Override
    public boolean acceptPackage(String pkg) {
        // 默认接收所有 --- 不需要管每个APP数据
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void onSceneChanged(int scene, int state, String packageName, int id) {
        // 车机只存局部区域
        switch (scene) {
            case 1:
            case 3:
                // 添加
                SubPkgHelper.getInstance().addPkg(packageName);
                break;
            case 2:
            case 4:
                // 移除
                SubPkgHelper.getInstance().removePkg(packageName);
                break;
            case 8:
                // 移除已不在副屏上的包
                Iterator<String> iterator = SubPkgHelper.getInstance().getPkgs().iterator();
                while (iterator.hasNext()) {
                    String pkg = iterator.next();
                    if (!DisplayHelper.isExistInSubScreen(pkg)) {
                        MirrorLogger.info3(TAG, "SCENE_SUB_PIN_DESTROY pkg = " + pkg);
                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void resetRuleForCar() {
        MirrorLogger.info3(TAG, "resetRule for car");
        // 需要恢复主声源
        resetRule();
        resetMixRule();
    }

    public final void sendLastMediaSession() {
        // Nothing is sent when no session message has been recorded yet.
        MediaSessionMessage lastMessage = MirrorMediaSessionManager.getInstance().getLastMessage();
        if (lastMessage != null) {
            MirrorLogger.info3(TAG, "sendLastedMediaSession" + lastMessage);
            CarAdapter.sendMessage(lastMessage, null, null);
        }
    }

    public final void sendUnhandledFocusList() {
        // A focus is skipped when its package owns the current media controller, because the
        // session already represents it. Otherwise it is sent on its original channel type with
        // false as the second argument. Example: a pending focus from package A while the
        // controller belongs to A is skipped, and one from B is sent.
        List<AudioFocusWrapper> inactiveFocuses = AudioFocusHelper.getInstance().getInactiveFocuses();
        inactiveFocuses.forEach(new Consumer<AudioFocusWrapper>() {
            @Override
            public void accept(AudioFocusWrapper wrapper) {
                MirrorLogger.info3(TAG, "sendUnhandledFocus" + wrapper.audioFocusInfo);
                MediaController controller = MirrorMediaSessionManager.getInstance().getCurrentController();
                if (controller != null && controller.getPackageName().equals(wrapper.audioFocusInfo.getPackageName())) {
                    MirrorLogger.info3(TAG, "sendUnhandledFocus , not send , already has mediaSession : " + controller.getPackageName());
                } else {
                    MirrorLogger.info3(TAG, "sendUnhandledFocus , send for " + wrapper.audioFocusInfo.getPackageName());
                    AudioSyncUtils.sendFocusInfo(wrapper.channelType, false, wrapper.audioFocusInfo);
                }
            }
        });
    }

}
