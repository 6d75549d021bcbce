/*
 * Audio-sync strategy that forwards audio only for apps shown on the sub screen. It keeps two uid
 * whitelists, mediaMixRule and navMixRule, rebuilds them from the package set in SubPkgHelper, and
 * pushes every change through MixRuleManager.updateAudioMixRule. Scene events in onSceneChanged
 * grow or shrink those sets as apps enter or leave the sub screen. After each event it can abandon
 * focus and send a destroy control for a top session that is off the sub screen, and it always
 * re-evaluates playback through onAudioActiveChanged. Session and control messages reach the car
 * only when isActive finds the current controller's package on the sub screen; destroy controls
 * are the exception and pass regardless.
 */
package app.audio2;

import android.media.AudioFocusInfo;
import android.media.session.MediaController;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;
import com.xiaomi.mirror.message.proto.MirrorMediaSession;

import app.audio.AudioChannel2;
import app.audio.AudioChannelManager;
import app.audio.MirrorMediaSessionManager;

import car.CarAdapter;

import encoder.MixRuleConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import mirror.display.DisplayHelper;

import car.config.CarCloudConfig;

import voip.VoipEventManager;

import app.mirror.util.SystemUtils;

public class PhoneAudioSyncStrategy extends AbsAudioTransStrategy{
    /**
     * Uids allowed on the media rule. resetRule and getAudioRule replace the set wholesale, and
     * scene handling edits it in place, so later edits change whichever set was built last.
     */
    private Set<Integer> mediaMixRule = new HashSet<>();
    /**
     * Uids allowed on the navigation rule. Only packages in the cloud navigation list are ever
     * added on top of the system voice uids.
     */
    private Set<Integer> navMixRule = new HashSet<>();
    /**
     * Last uid seen per display id, so that when a display reports a new uid the old one can be
     * swapped out of the rules instead of left behind.
     */
    private final Map<Integer, Integer> displayUidMap = new HashMap<>();

    /**
     * Rebuilds both rules from the current sub-screen packages, the media rule first and the
     * navigation rule second.
     */
    private void resetRule2() {
        MirrorLogger.i("PhoneAudioSyncStrategy", "resetRule");
        resetRule();
        resetMixRule();
    }

    @Override
    public void resetRule() {

        MirrorLogger.i("PhoneAudioSyncStrategy", "resetMediaMixRule pkgInSub: " + SubPkgHelper.getInstance().getPkgs());
        // The system uid set becomes the base and is then extended in place with the uid of each
        // sub-screen package.
        mediaMixRule = MixRuleManager.UidConfig.DefaultUidSets.getSystemUids();
        for (String pkg : (Set<String>) SubPkgHelper.getInstance().getPkgs()) {
            mediaMixRule.add(DisplayHelper.getUidForPackage(pkg));
        }
        MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);

        MirrorLogger.i("PhoneAudioSyncStrategy", "resetMediaMixRule to :" + mediaMixRule);
    }

    @Override
    public void resetMixRule() {
        //其他的navigation 添加到白名单中
        navMixRule = MixRuleManager.UidConfig.VoiceUidSets.getSystemUids();
        for (String pkg : (Set<String>) SubPkgHelper.getInstance().getPkgs()) {
            // A sub-screen package joins the navigation rule only if the cloud config lists it as
            // a navigation channel.
            if (CarCloudConfig.getInstance().getNavigationChannelList().contains(pkg)) {
                navMixRule.add(DisplayHelper.getUidForPackage(pkg));
            }
        }
        MixRuleManager.updateAudioMixRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids(), 1);
    }


    /**
     * Builds the same media uid set as resetRule but returns it as a rule config instead of
     * pushing an update; mediaMixRule is still replaced as a side effect.
     */
    @Override
    public MixRuleConfig getAudioRule() {

        //重置白名单
        MirrorLogger.i("PhoneAudioSyncStrategy", "getMediaInitMixRule");
        //添加所有子屏系统pkg
        mediaMixRule = MixRuleManager.UidConfig.DefaultUidSets.getSystemUids();
        //添加运行在子屏的app
        for (String pkg : (Set<String>) SubPkgHelper.getInstance().getPkgs()) {
            mediaMixRule.add(DisplayHelper.getUidForPackage(pkg));
        }

        return MixRuleManager.buildFocusRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids());
    }

    @Override
    public MixRuleConfig getNavigationRule() {
        // Unlike resetMixRule, no sub-screen packages are added here; navMixRule is reset to the
        // system voice uids only.
        navMixRule = MixRuleManager.UidConfig.VoiceUidSets.getSystemUids();

        return MixRuleManager.buildFocusRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids());
    }

    @Override
    public boolean onAudioActiveChanged(List configs) {
        // Activity is judged only by media playing on the sub screen. An active result schedules
        // the primary channel's state update at once, an inactive one only after one second.
        boolean active = AudioUtils.isMediaActiveInSub(configs);
        MirrorLogger.i("PhoneAudioSyncStrategy", "updateAudioSourceEnable: " + active);
        AudioPlaybackHelper.getInstance().setActive(active);
        AudioChannel2 primaryChannel = AudioChannelManager.getInstance().getPrimaryChannel();
        if (primaryChannel != null) {
            if (active) {
                primaryChannel.scheduleStateUpdate();
            } else {
                primaryChannel.scheduleStateUpdateAfter(1, TimeUnit.SECONDS);
            }
        }
        sendHintMessage(configs);
        return active;
    }


    @Override
    public boolean onMediaSessionChanged(MediaSessionMessage mediaSessionMessage) {
        // A session on the sub screen is stored and sent. Otherwise it is only stored, so
        // sendLastedMediaSession can send it once that package reaches the sub screen.
        if (isActive()) {
            AudioSyncUtils.sendSessionInfo(mediaSessionMessage);
            return true;
        } else {
            AudioSyncUtils.updateSessionInfo(mediaSessionMessage);
            return false;
        }
    }

    @Override
    public boolean shouldHandleFocus(AudioFocus.ProtoAudioFocus.ChannelType mediaChannel, boolean disOver, AudioFocusInfo info) {
        boolean accept = super.shouldHandleFocus(mediaChannel, disOver, info);
        // When the base check rejects the focus and disOver is false, a hint naming the requesting
        // package is sent.
        if (!accept && !disOver) {
            HintHelper.sendHintMessage(info.getPackageName());
        }

        return accept;
    }

    @Override
    public boolean sendControlMessage(MediaSessionControlMessage msg) {
        // Destroy controls bypass the isActive check. The method returns true whether or not
        // anything was sent.
        if (isActive() || isDestroyMessage(msg)) {
            CarAdapter.sendMessage(msg, null, null);
        }
        return true;
    }

    @Override
    public void onStrategySwitch() {
        // Order: rebuild both rules, mute every valid focus, send a destroy control for a top
        // session off the sub screen, then recompute activity from the current playback configs.
        resetRule2();
        sendMainAbandonFocus();
        sendDestroyForNotOnSub();
        onAudioActiveChanged(AudioPlaybackHelper.getInstance().getConfigs());
    }


    /**
     * Synchronized on the instance, so scene events, which edit the shared rule sets and the
     * SubPkgHelper package set, are handled one at a time here.
     */
    @Override
    public synchronized void onSceneChanged(int scene, int displayId, String pkg, int uid) {

        MirrorLogger.i("PhoneAudioSyncStrategy", "onSceneDone ," + "scene: " + scene + " , displayId : " + displayId + " , pkg: " + pkg + " , uid: " + uid);

        switch (scene) {
            // Scenes 1 and 3 register the package and add its uid to both rules. A navigation
            // package updates the navigation rule before the media rule; for any other package
            // addNavPkgToMixRule does nothing. This mirrors the removal order in updateSubPinOff.
            case 1:
            case 3: {
                //1. add pkg
                SubPkgHelper.getInstance().addPkg(pkg);
                //2. add uid
                if (CarCloudConfig.getInstance().getNavigationChannelList().contains(pkg)) {
                    addNavPkgToMixRule(pkg);
                    addPkgToMixRule(pkg);
                } else {
                    addPkgToMixRule(pkg);
                    addNavPkgToMixRule(pkg);
                }
                //3. send lastestMediaSesion
                sendLastedMediaSession(pkg);
                break;
            }
            case 5:
                // Scene 5 carries a new uid for a display; updateDisplayUid swaps it into the
                // rules.
                updateDisplayUid(displayId, uid);
                break;
            case 8: {
                // 1. abandon focus and remove packages no longer in the sub screen
                MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_SUB_PIN_DESTROY before >>>>>>> pkgInSub = " + SubPkgHelper.getInstance().getPkgs());

                // The iterator walks the live set returned by SubPkgHelper. Using iterator.remove
                // is what lets stale packages be dropped during the loop without a
                // ConcurrentModificationException.
                final Iterator iterator = SubPkgHelper.getInstance().getPkgs().iterator();
                while (iterator.hasNext()) {
                    String pkgName = (String) iterator.next();
                    if (!DisplayHelper.isExistInSubScreen(pkgName)) {
                        MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_SUB_PIN_DESTROY, OOO updateMediaAndNavigationSubPinOff for 【" + pkgName + "】");
                        // The package's uids leave the rules before the package leaves the set;
                        // packages still on the sub screen are kept.
                        updateSubPinOff(pkgName);
                        iterator.remove();
                    } else {
                        MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_SUB_PIN_DESTROY, XXX  for 【" + pkgName + "】");
                    }
                }
                // All valid focuses are muted first. Non-valid ones are then muted only for
                // packages off the sub screen, before the top session gets a destroy control and
                // focus status is refreshed.
                sendMainAbandonFocus();
                // 2. send abandon focus for non valid focus
                sendSubAbandonFocus();
                sendDestroyForNotOnSub();

                AudioFocusHelper.getInstance().updateFocusStatus();

                MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_SUB_PIN_DESTROY after <<<<<< pkgInSub = " + SubPkgHelper.getInstance().getPkgs());
                break;
            }
            case 9:
                // update uid on sub
                updateWeChatInSub(2);
                // After its uid is added, a media focus held by this package while it is off the
                // sub screen is re-checked with disOver false, so a rejection sends a hint.
                AudioFocusInfo audioFocusInfoStart = AudioFocusHelper.getInstance().getMediaFocus();
                if (audioFocusInfoStart != null && audioFocusInfoStart.getPackageName().equals("com.tencent.mm")
                        && !DisplayHelper.isExistInSubScreen("com.tencent.mm")) {
                    shouldHandleFocus(AudioFocus.ProtoAudioFocus.ChannelType.MEDIA, false, audioFocusInfoStart);
                } else {
                    MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_WECHAT_RING_START, XXX do not send for focus : " + audioFocusInfoStart);
                }
                break;
            case 10:
                // Scene 10 removes that uid from the media rule, then mutes and drops the media
                // focus the package holds while it is off the sub screen.
                updateWeChatInSub(1);

                //  1. send wechat stop and exit multimedia running
                AudioFocusInfo audioFocusInfoStop = AudioFocusHelper.getInstance().getMediaFocus();
                if (audioFocusInfoStop != null && audioFocusInfoStop.getPackageName().equals("com.tencent.mm")
                        && !DisplayHelper.isExistInSubScreen("com.tencent.mm")) {
                    AudioSyncUtils.sendFocusInfo(AudioFocus.ProtoAudioFocus.ChannelType.MEDIA, true, audioFocusInfoStop);
                    AudioFocusHelper.getInstance().removeFocus(audioFocusInfoStop);
                } else {
                    MirrorLogger.i("PhoneAudioSyncStrategy", "SCENE_WECHAT_RING_STOP audioFocusInfoStop = " + audioFocusInfoStop);
                }
                break;
            default:
                break;
        }
        MirrorLogger.i("PhoneAudioSyncStrategy", "onSceneDone ," + "scene: after uidset = " + mediaMixRule);
        // Runs after every scene, including unhandled ones, so activity and hints follow the rules
        // just changed.
        onAudioActiveChanged(AudioPlaybackHelper.getInstance().getConfigs());
    }

    /**
     * Does nothing while the package is on the sub screen. operate 1 removes its uid from the
     * media rule and 2 adds it; any other value only re-pushes the unchanged rule.
     */
    public final void updateWeChatInSub(int operate) {
        //判断是否在子屏
        if (DisplayHelper.isExistInSubScreen("com.tencent.mm")) {
            return;
        }
        if (operate == 1) {
            mediaMixRule.remove(DisplayHelper.getUidForPackage("com.tencent.mm"));
        } else if (operate == 2) {
            mediaMixRule.add(DisplayHelper.getUidForPackage("com.tencent.mm"));
        }
        MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);
    }

    @Override
    public boolean acceptPackage(String pkgName) {
        // A package is accepted when it is on the sub screen, or when canSendWeChatFocus allows it
        // even though it is not.
        boolean isInSub = DisplayHelper.isExistInSubScreen(pkgName);
        boolean inSubInternal = canSendWeChatFocus(pkgName);
        final boolean shouldSend = (inSubInternal || isInSub);
        MirrorLogger.i("PhoneAudioSyncStrategy", "shouldSendFocus" + " , pkg = " + pkgName + " , isInSub" + isInSub + " , should = " + shouldSend);
        return shouldSend;
    }

    public final boolean canSendWeChatFocus(String pkg) {
        boolean result = false;
        //1.wechat ring?
        boolean ringStatus;
        ringStatus = VoipEventManager.getInstance().isCallActive();
        //2. package is wechat pkg
        if (MixRuleManager.UidConfig.ignoredPackages.contains(pkg) && ringStatus) {
            result = true;
        }
        MirrorLogger.i("PhoneAudioSyncStrategy", "canSendWeChatFocus, ringStatus = " + ringStatus + " , pkg :" + pkg + " , can = " + result);
        return result;
    }

    public final boolean isDestroyMessage(MediaSessionControlMessage msg) {
        boolean result = msg.action == MirrorMediaSession.ControlAction.DESTROY;
        MirrorLogger.i("PhoneAudioSyncStrategy", "isDestroySessionControlMessage : " + result);
        return result;
    }

    public final void updateDisplayUid(int displayId, int newUid) {
        // Display 0 is only recorded in the map. For other displays the old uid is swapped for the
        // new one in the media rule, and also in the navigation rule when the new uid's package is
        // a navigation channel. For example, if display 2 was mapped to 10123 and now reports
        // 10150, then 10123 is removed and 10150 added. A display's first report removes -1, which
        // changes nothing unless -1 is in the set.
        if (displayId != 0) {
            Integer oldUid = displayUidMap.getOrDefault(displayId, -1);
            mediaMixRule.remove(oldUid);
            mediaMixRule.add(newUid);
            MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);

            // The package is looked up from the new uid, so the navigation check follows the app
            // now on the display.
            String pkg = SystemUtils.getPackageNameByUid(Mirror.getApp().getPackageManager(), newUid);
            if (CarCloudConfig.getInstance().getNavigationChannelList().contains(pkg)) {
                navMixRule.remove(oldUid);
                navMixRule.add(newUid);
                MixRuleManager.updateAudioMixRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids(), 1);
            }
        }
        displayUidMap.put(displayId, newUid);

    }

    @Override
    public boolean isActive() {
        // A missing controller, or one whose package is off the sub screen, counts as inactive.
        MediaController audioController = MirrorMediaSessionManager.getInstance().getCurrentController();
        if (audioController == null) {
            MirrorLogger.warn3("PhoneAudioSyncStrategy", "shouldSendMediaSession, XXX session is null");
            return false;
        } else {
            if (DisplayHelper.isExistInSubScreen(audioController.getPackageName())) {
                MirrorLogger.i("PhoneAudioSyncStrategy", "shouldSendMediaSession,OOO for 【" + audioController.getPackageName() + "】");
                return true;
            } else {
                MirrorLogger.warn3("PhoneAudioSyncStrategy", "shouldSendMediaSession, XXX not InSubScreen : 【" + audioController.getPackageName() + "】");
            }
        }
        return false;
    }

    public final void sendDestroyForNotOnSub() {
        // A destroy control is sent only for a top session whose package is off the sub screen;
        // with no session, or one on the sub screen, nothing is sent.
        MediaController topSession = MirrorMediaSessionManager.getInstance().getCurrentController();
        if (topSession == null) {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendDestroyControlForNotOnSubMessage,XXX topSession is null");
        } else if (DisplayHelper.isExistInSubScreen(topSession.getPackageName())) {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendDestroyControlForNotOnSubMessage, XXX topSession pkg: " + topSession.getPackageName() + "is in sub display");
        } else {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendDestroyControlForNotOnSubMessage, OOO send destroy for " + topSession.getPackageName());
            MediaSessionControlMessage msg = MediaSessionControlMessage.generateDestroyedMsg(topSession);
            CarAdapter.sendMessage(msg, null, null);
        }
    }

    public final void sendHintMessage(List configs) {
        // Uses isMediaActive rather than the sub-screen test in onAudioActiveChanged, so media
        // playing anywhere produces a hint for the active package; otherwise an empty package name
        // is sent.
        boolean active = AudioUtils.isMediaActive(configs);
        MirrorLogger.i("PhoneAudioSyncStrategy", "sendHintMessage: active, " + active);
        if (active) {
            HintHelper.sendHintMessage(HintHelper.getActivePackage());
        } else {
            HintHelper.sendHintMessage("");
        }
    }

    @Override
    public int type() {
        return 2;
    }

    public final void updateSubPinOff(String pkg) {
        // While a call is active, this package keeps its uids in both rules even after leaving the
        // sub screen.
        if (pkg.equals("com.tencent.mm")) {
            boolean wechatCallActive = VoipEventManager.getInstance().isCallActive();
            if (wechatCallActive) {
                return;
            }
        }

        // Both sets lose the uid before either update is pushed. A navigation package pushes the
        // navigation rule first, and any other package pushes the media rule first.
        mediaMixRule.remove(DisplayHelper.getUidForPackage(pkg));
        navMixRule.remove(DisplayHelper.getUidForPackage(pkg));
        if (CarCloudConfig.getInstance().getNavigationChannelList().contains(pkg)) {
            //navi要完全 先移除Nav
            MixRuleManager.updateAudioMixRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids(), 1);

            MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);
        } else {
            MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);

            MixRuleManager.updateAudioMixRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids(), 1);
        }
    }


    public final void addPkgToMixRule(String pkg) {
        mediaMixRule.add(DisplayHelper.getUidForPackage(pkg));
        MixRuleManager.updateAudioMixRule(mediaMixRule, MixRuleManager.UidConfig.DefaultUidSets.getDefaultMediaUids(), 0);
    }

    public final void addNavPkgToMixRule(String pkg) {
        if (CarCloudConfig.getInstance().getNavigationChannelList().contains(pkg)) {
            navMixRule.add(DisplayHelper.getUidForPackage(pkg));
            MixRuleManager.updateAudioMixRule(navMixRule, MixRuleManager.UidConfig.VoiceUidSets.getVoiceUids(), 1);
        }
    }

    /**
     * Resends the stored session message only when it belongs to pkgName; a null stored message or
     * a null name sends nothing.
     */
    public final void sendLastedMediaSession(String pkgName) {
        MediaSessionMessage msg = MirrorMediaSessionManager.getInstance().getLastMessage();
        if (msg != null && pkgName != null && pkgName.equals(msg.packageName)) {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendLastedMediaSession" + " , OOO :" + msg);
            CarAdapter.sendMessage(msg, null, null);
        }
    }

    public final void sendMainAbandonFocus() {
        // Every focus from getValidFocuses is sent muted, whichever screen its package is on.
        List<AudioFocusWrapper> audioFocusWrapperList = AudioFocusHelper.getInstance().getValidFocuses();
        if (!audioFocusWrapperList.isEmpty()) {
            Consumer<AudioFocusWrapper> audioFoucusWrapperConsume = new Consumer<AudioFocusWrapper>() {
                @Override
                public void accept(AudioFocusWrapper audioFocusWrapper) {
                    MirrorLogger.i("PhoneAudioSyncStrategy", "sendMainAbandonFocusMessage, OOO send for" + audioFocusWrapper);
                    AudioSyncUtils.sendFocusInfo(audioFocusWrapper.channelType, true, audioFocusWrapper.audioFocusInfo);
                }
            };
            audioFocusWrapperList.forEach(audioFoucusWrapperConsume);

        } else {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendMainAbandonFocusMessage, XXX is empty");
        }
    }

    public final void sendSubAbandonFocus() {
        // Unlike sendMainAbandonFocus, each non-valid focus is muted only if its package is off
        // the sub screen.
        List<AudioFocusWrapper> audioFocusWrapperList = AudioFocusHelper.getInstance().getNonValidFocuses();
        if (!audioFocusWrapperList.isEmpty()) {
            Consumer<AudioFocusWrapper> audioFoucusWrapperConsume = new Consumer<AudioFocusWrapper>() {
                @Override
                public void accept(AudioFocusWrapper audioFocusWrapper) {
                    if (!DisplayHelper.isExistInSubScreen(audioFocusWrapper.audioFocusInfo.getPackageName())) {
                        MirrorLogger.i("PhoneAudioSyncStrategy", "sendSubAbandonFocusMessage, OOO send for :" + audioFocusWrapper.audioFocusInfo.getPackageName());
                        AudioSyncUtils.sendFocusInfo(audioFocusWrapper.channelType, true, audioFocusWrapper.audioFocusInfo);
                    } else {
                        MirrorLogger.i("PhoneAudioSyncStrategy", "sendSubAbandonFocusMessage, XXX do not send ,there is in sub , for : " + audioFocusWrapper.audioFocusInfo.getPackageName());
                    }
                }
            };
            audioFocusWrapperList.forEach(audioFoucusWrapperConsume);
        } else {
            MirrorLogger.i("PhoneAudioSyncStrategy", "sendSubAbandonFocusMessage, XXX  no focus in sub");
        }
    }


}
