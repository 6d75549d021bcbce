package app.audio2;

import android.media.AudioFocusInfo;

import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;

import java.util.List;
import java.util.Set;

import encoder.MixRuleConfig;

/**
 * 同行策略接口
 * 音频
 * 控制
 * 焦点
 * 播放
 */
public interface AudioSyncStrategy {

    /**
     * 根据策略判断是否需要处理
     * @param channelType
     * @param abandon
     * @param info
     * @return
     */
    boolean shouldHandleFocus(AudioFocus.ProtoAudioFocus.ChannelType channelType, boolean abandon, AudioFocusInfo info);

    /**
     * 根据策略判断是否需要处理
     * @param msg
     * @return
     */
    boolean onMediaSessionChanged(MediaSessionMessage msg);

    /**
     * 获取媒体流路由策略
     * @return
     */
    MixRuleConfig getAudioRule();

    /**
     * 恢复辅路声源策略
     */
    void resetMixRule();

    /**
     * 占用状态发生变化
     * @param states
     * @return
     */
    boolean onAudioActiveChanged(List states);

    /**
     * 获取导航策略
     * @return
     */
    MixRuleConfig getNavigationRule();

    /**
     * 恢复声源策略
     */
    void resetRule();

    /**
     * 获取主路规则
     * @return
     */
    Set getPrimaryUids();

    /**
     * 获取辅路规则
     * @return
     */
    Set getSecondaryUids();

    /**
     * 发送控制消息
     * @param msg
     * @return
     */
    boolean sendControlMessage(MediaSessionControlMessage msg);

    /**
     * MixRuleManager picks usage sets for types 1 and 2 and uses an empty set for any other value.
     */
    int type();

    /**
     * Each implementation reads the scene codes itself; the car strategy uses them to track
     * sub-screen packages.
     */
    void onSceneChanged(int sceneStateEventType, int state, String pkg, int windowId);

    /**
     * 切换策略动作
     */
    void onStrategySwitch();

}
