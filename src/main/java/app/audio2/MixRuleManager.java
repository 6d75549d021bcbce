/*
 * Builds and applies the mixing rules that decide which uids and usages each audio route captures.
 * updateAudioMixRule picks the target. The main route goes to a car encoder when multi-channel is
 * enabled; otherwise type 0, 1 or 2 selects the mixer of the primary, secondary or tertiary
 * AudioChannel2. When the target is missing or applying fails, one retry runs after one second on
 * the main handler. The retry rebuilds the uids from the current strategy's primary or secondary
 * set and the usages from the strategy's type. UidConfig holds the fixed usage sets for strategy
 * type 2.
 */
package app.audio2;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.audio.AudioChannel2;
import app.audio.AudioChannelManager;
import app.audio.AudioInfoManager;
import app.audio.channel.AudioChannelCompat;
import app.audio3.CarAudioChannelManager;
import app.mirror.util.SystemUtils;
import audio.encode.CarAudioHardEncoder;
import audio.encode.EncodeProcessor;
import car.config.CarCloudConfig;
import encoder.AudioHardEncoder;
import encoder.MixRuleConfig;

/**
 * 多流规则管理
 */
public abstract class MixRuleManager {

    /**
     * 根据 uid 集合和 usage 集合构建混音规则
     *
     * @param ids
     * @param types
     * @return
     */
    public static MixRuleConfig buildFocusRule(Set ids, Set types) {
        // needUid follows the uid set: an empty set gives false and the rule is not limited by
        // uid, while any element gives true. Example: ({} , media usages) gives needUid false, and
        // the {0} fallback from collectNavigationUids gives true.
        MixRuleConfig mixRuleConfig = new MixRuleConfig();
        mixRuleConfig.setUid(ids);

        if (ids.isEmpty()) {
            mixRuleConfig.setNeedUid(false);
        } else {
            mixRuleConfig.setNeedUid(true);
        }

        mixRuleConfig.setUsages(types);
        return mixRuleConfig;
    }

    /**
     * A fresh set is built on each call, so the uids are resolved again from the cloud config
     * every time a navigation rule is made.
     */
    public static Set getNavigationUids() {
        return collectNavigationUids();
    }

    public static AudioHardEncoder getCurrentMixer(int type) {
        return findMixer(type);
    }

    public static CarAudioHardEncoder getEncoder(int type) {
        return findEncoder(type);
    }

    public static CarAudioHardEncoder findEncoder(int type) {
        // An encoder is returned only when CarAudioChannelManager has the matching channel: 0
        // media, 1 navigation, 2 notification. Any other type or a missing channel yields null,
        // which the update paths answer with a delayed retry.
        CarAudioHardEncoder audioHardEncoder = null;
        if (type == 0) {
            if (CarAudioChannelManager.getInstance().getMediaChannel() != null) {
                audioHardEncoder = EncodeProcessor.getEncoder(0);
            }
        } else if (type == 1) {
            if (CarAudioChannelManager.getInstance().getNavigationChannel() != null) {
                audioHardEncoder = EncodeProcessor.getEncoder(1);
            }
        } else if (type == 2) {
            if (CarAudioChannelManager.getInstance().getNotificationChannel() != null) {
                audioHardEncoder = EncodeProcessor.getEncoder(2);
            }
        }
        return audioHardEncoder;
    }

    public static AudioHardEncoder findMixer(int type) {
        // Types 0, 1 and 2 map to the encoder of the primary, secondary and tertiary channel.
        // Other types or an absent channel give null.
        AudioHardEncoder audioHardEncoder = null;
        if (type == 0) {
            AudioChannel2 primaryChannel = AudioChannelManager.getInstance().getPrimaryChannel();
            if (primaryChannel != null) {
                audioHardEncoder = primaryChannel.getEncoder();
            }
        } else if (type == 1) {
            AudioChannel2 secondaryChannel = AudioChannelManager.getInstance().getSecondaryChannel();
            if (secondaryChannel != null) {
                audioHardEncoder = secondaryChannel.getEncoder();
            }
        } else if (type == 2) {
            AudioChannel2 tertiaryChannel = AudioChannelManager.getInstance().getTertiaryChannel();
            if (tertiaryChannel != null) {
                audioHardEncoder = tertiaryChannel.getEncoder();
            }
        }
        return audioHardEncoder;
    }

    /**
     * 收集导航应用的 uid，没有时返回只含 0 的集合
     *
     * @return
     */
    public static Set collectNavigationUids() {
        // Only uids above zero are kept, so packages that do not resolve are skipped. With nothing
        // kept, the set is never left empty, and rules built from it keep needUid true. Example:
        // packages resolving to 10123 and 0 give {10123}, and none resolving gives {0}.
        MirrorLogger.info3("MixRuleManager", "navigationAppUidSet start");
        Set<Integer> navigationAppUidSet = new HashSet<>();
        for (String pkg : CarCloudConfig.getInstance().getNavigationChannelList()) {
            int uid = SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(), pkg);
            MirrorLogger.info3("MixRuleManager", "navigationAppUidSet pkg = " + pkg + " , uid = " + uid);
            if (uid > 0) {
                navigationAppUidSet.add(uid);
            }
        }

        if (navigationAppUidSet.isEmpty()) {
            navigationAppUidSet.add(0);
        }
        MirrorLogger.info3("MixRuleManager", "navigationAppUidSet end set = " + navigationAppUidSet);
        return navigationAppUidSet;
    }

    public static void retryUpdateEncoder(int type) {
        // 延时1s再试一次
        Mirror.getApp().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CarAudioHardEncoder audioHardEncoder = getEncoder(type);
                if (audioHardEncoder != null) {
                    Set uidSet = new HashSet();
                    Set usages = new HashSet();

                    AudioSyncStrategy audioSyncStrategy = AudioSyncManager.getInstance().getStrategy();

                    // 策略类型 1 为车机策略
                    if (type == 0) {
                        // 主路
                        uidSet = audioSyncStrategy.getPrimaryUids();
                        if (audioSyncStrategy.type() == 2) {
                            usages = UidConfig.DefaultUidSets.getDefaultMediaUids();
                        } else if (audioSyncStrategy.type() == 1) {
                            usages = MediaUids.getMediaUids();
                        }
                    } else if (type == 1) {
                        // 辅路
                        uidSet = audioSyncStrategy.getSecondaryUids();

                        if (audioSyncStrategy.type() == 2) {
                            usages = UidConfig.VoiceUidSets.getVoiceUids();
                        } else if (audioSyncStrategy.type() == 1) {
                            usages = NavigationUids.getNavigationAppUids();
                        }
                    }

                    MirrorLogger.info3("MixRuleManager", "retry updateAudioMixRule type" + type + " , uidSet =  " + uidSet.toString());

                    // An empty uid set goes in with the flag false, matching the needUid rule in
                    // buildFocusRule.
                    if (uidSet.isEmpty()) {
                        audioHardEncoder.updateRouteUids(uidSet, false);
                    } else {
                        audioHardEncoder.updateRouteUids(uidSet, true);
                    }

                    audioHardEncoder.setUsages(usages);
                    boolean ret = audioHardEncoder.updateMixingRule();
                    MirrorLogger.info3("MixRuleManager", "retry for type " + type + " , ret = " + ret);
                } else {
                    MirrorLogger.info3("MixRuleManager", "retry ,but no encoder again for type : " + type);
                }
            }
        }, 1000l);
    }

    public static void retryUpdateMixer(int type) {
        // 延时1s再试一次
        Mirror.getApp().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AudioHardEncoder audioHardEncoder = getCurrentMixer(type);
                if (audioHardEncoder != null) {
                    Set uidSet = new HashSet();
                    Set usages = new HashSet();

                    AudioSyncStrategy audioSyncStrategy = AudioSyncManager.getInstance().getStrategy();

                    // 策略类型 1 为车机策略
                    if (type == 0) {
                        // 主路
                        uidSet = audioSyncStrategy.getPrimaryUids();
                        if (audioSyncStrategy.type() == 2) {
                            usages = UidConfig.DefaultUidSets.getDefaultMediaUids();
                        } else if (audioSyncStrategy.type() == 1) {
                            usages = MediaUids.getMediaUids();
                        }
                    } else if (type == 1) {
                        // 辅路
                        uidSet = audioSyncStrategy.getSecondaryUids();

                        if (audioSyncStrategy.type() == 2) {
                            usages = UidConfig.VoiceUidSets.getVoiceUids();
                        } else if (audioSyncStrategy.type() == 1) {
                            usages = NavigationUids.getNavigationAppUids();
                        }
                    }

                    MirrorLogger.info3("MixRuleManager", "retry updateAudioMixRule type" + type + " , uidSet =  " + uidSet.toString());

                    if (uidSet.isEmpty()) {
                        audioHardEncoder.updateUidSet(uidSet, false);
                    } else {
                        audioHardEncoder.updateUidSet(uidSet, true);
                    }

                    audioHardEncoder.onUidSetChanged(usages);
                    boolean ret = audioHardEncoder.shouldRouteUids();
                    MirrorLogger.info3("MixRuleManager", "retry for type " + type + " , ret = " + ret);
                } else {
                    MirrorLogger.info3("MixRuleManager", "retry ,but no encoder again for type : " + type);
                }
            }
        }, 1000l);
    }

    public static void updateAudioMixRule(Set ids, Set types, int type) {
        // 如果是主路分开设置 --- 非主路不必要处理
        if (AudioChannelCompat.getInstance().isMultiChannelEnabled() && type == 0) {
            updateEncoderRule(ids, types, type);
        } else {
            updateMixerRule(ids, types, type);
        }
    }

    public static void updateEncoderRule(Set ids, Set types, int type) {
        // Uids and usages must be set on the encoder before updateMixingRule applies them. A false
        // result or a missing encoder schedules one delayed retry, which ignores the ids and types
        // passed here.
        CarAudioHardEncoder audioHardEncoder = findEncoder(type);
        if (audioHardEncoder != null) {
            MirrorLogger.info3("MixRuleManager", "updateAudioMixRule type" + type + " , uidSet =  " + ids.toString());
            if (ids.isEmpty()) {
                audioHardEncoder.updateRouteUids(ids, false);
            } else {
                audioHardEncoder.updateRouteUids(ids, true);
            }

            audioHardEncoder.setUsages(types);
            boolean su = audioHardEncoder.updateMixingRule();
            if (!su) {
                // 尝试重设
                MirrorLogger.info3("MixRuleManager", "updateMixingRule su = " + su);
                retryUpdateEncoder(type);
            }
        } else {
            MirrorLogger.info3("MixRuleManager", "no encoder for type " + type);
            retryUpdateEncoder(type);
        }
    }

    public static void updateMixerRule(Set ids, Set types, int type) {
        // Same sequence for the channel mixer: the uid set with its needUid flag, then the usages
        // through onUidSetChanged, then shouldRouteUids. A false result, like a missing mixer,
        // triggers retryUpdateMixer.
        AudioHardEncoder audioHardEncoder = findMixer(type);
        if (audioHardEncoder != null) {
            MirrorLogger.info3("MixRuleManager", "updateAudioMixRule type" + type + " , uidSet =  " + ids.toString());
            if (ids.isEmpty()) {
                audioHardEncoder.updateUidSet(ids, false);
            } else {
                audioHardEncoder.updateUidSet(ids, true);
            }

            audioHardEncoder.onUidSetChanged(types);
            boolean su = audioHardEncoder.shouldRouteUids();
            if (!su) {
                // 尝试重设
                MirrorLogger.info3("MixRuleManager", "updateMixingRule su = " + su);
                retryUpdateMixer(type);
            }
        } else {
            MirrorLogger.info3("MixRuleManager", "no encoder for type " + type);
            retryUpdateMixer(type);
        }
    }

    /**
     * Fixed sets used when the strategy type is 2: media-route usages, voice-route usages, and a
     * system set holding only 0. Each getter builds a new mutable set per call.
     */
    public abstract static class UidConfig {

        public static abstract class DefaultUidSets {

            public static Set getDefaultMediaUids() {
                return new HashSet() {
                    {
                        add(AudioAttributes.USAGE_UNKNOWN);
                        // 媒体声音
                        add(AudioAttributes.USAGE_MEDIA);

                        // The SCO state is read when the set is built, so a set built before SCO
                        // connects still contains the ringtone usage.
                        if (AudioInfoManager.getInstance().getScoAudioState() != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            add(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                        }

                        // 导航
                        add(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);
                        add(AudioAttributes.USAGE_GAME);
                        add(AudioAttributes.USAGE_ASSISTANT);
                    }
                };
            }

            public final static Set getSystemUids() {
                return new HashSet() {{
                    // Holds 0, the same value collectNavigationUids falls back to when no
                    // navigation app resolves.
                    add(0);
                }};
            }

        }

        public static abstract class VoiceUidSets {

            public static final Set getVoiceUids() {
                return new HashSet() {
                    {
                        add(AudioAttributes.USAGE_MEDIA);
                        // 导航
                        add(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE);


                        add(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                    }
                };
            }

            public static final Set getSystemUids() {
                return new HashSet() {{
                    add(0);
                }};
            }
        }

        /**
         * The list is read-only: add or remove on it throws UnsupportedOperationException.
         */
        public final static List ignoredPackages = Collections.unmodifiableList(new ArrayList() {
            {
                add("com.tencent.mm");
            }
        });
    }

}
