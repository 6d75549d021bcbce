/*
 * Handles screen-cast messages arriving on a Lyra channel, with the same part dispatch order as
 * the IDM path but replying through LyraManager on the incoming channel. A source confirm stores
 * the display id, turns the resolution into a state change and hands the channel to
 * SinkPCController once a display id is set. A source request resets the Lyra share state, copies
 * settings into the shared ScreenConfig and shows the sink activity with a callback that replies
 * with the screen size.
 */
package app.sharing;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ScreenCastPCMessage;
import com.xiaomi.mirror.message.SinkReplyPCMessage;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import app.ui.RemoteControlView;
import app.ui.ScreenConfig;
import app.ui.ActivityCreatedCallback;
import app.ui.CurrentDeviceUtil;

import app.mirror.util.DeviceUtils2;

import app.lyra3.LyraManager;

public class LyraCastProcessor extends CastProcessor {

    /**
     * Lazily created singleton; volatile so the double-checked locking publishes a fully
     * constructed object.
     */
    public static volatile LyraCastProcessor instance;

    public static LyraCastProcessor getInstance() {
        if (instance == null) {
            synchronized (LyraCastProcessor.class) {
                if (instance == null) {
                    instance = new LyraCastProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * Unlike the IDM confirm, this passes the channel to the controller instead of resuming the
     * screen, and releases nothing.
     */
    public final void handleSourceConfirm(Channel channel, ScreenCastPc.ScreenCast screenCast) {
        ScreenConfig screenConfig = SinkPCController.getInstance().getState();
        ScreenCastPc.SourceConfirm sourceConfirm = screenCast.getSourceConfirm();
        if (sourceConfirm.getRtspPort() > 0) {
            screenConfig.setDisplayId(sourceConfirm.getRtspPort());
        }
        // Zero height is skipped, so updateResolution never divides by zero here.
        if (sourceConfirm.getResolutionHeight() != 0) {
            updateResolution(sourceConfirm.getResolutionWidth(), sourceConfirm.getResolutionHeight());
        }
        // A display id kept from an earlier confirm also qualifies, since only a positive port
        // overwrites it.
        if(SinkPCController.getInstance().getState().getDisplayId() > 0) {
            SinkPCController.getInstance().onChannelConfirmed(channel);
        }
    }

    /**
     * Stores width over height as the aspect ratio, e.g. 2560 by 1600 gives 1.6, then sends a
     * built state change with value 4 and the size through the same notifyStateChange used for
     * incoming state changes.
     */
    public final void updateResolution(int width, int height) {
        SinkPCController.getInstance().getState().setAspectRatio(width * 1.0f / height);
        ScreenCastPc.StateChange.Builder builder = ScreenCastPc.StateChange.newBuilder();
        builder.setStateValue(4);
        builder.setResolutionWidth(width);
        builder.setResolutionHeight(height);
        SinkPCController.getInstance().notifyStateChange(builder.build());
    }

    public void handleScreenCast(Channel channel, ScreenCastPCMessage screenCastPCMessage) {
        MirrorLogger.info3("CastLyraMessageProcessor", "handle screenCastPCMessage:" + screenCastPCMessage);
        state.protocol = Protocol.LYRA;
        // The channel is cleared in state; the channel argument is what replies use.
        state.channel = null;
        ScreenCastPc.ScreenCast screenCast = screenCastPCMessage.getSourceCast();
        if (screenCast.hasSourceConfirm()) {
            handleSourceConfirm(channel, screenCast);
        } else if (screenCast.hasStateChange()) {
            ScreenCastPc.StateChange stateChange = screenCast.getStateChange();
            SinkPCController.getInstance().notifyStateChange(stateChange);
        } else if (screenCastPCMessage.getSourceCast().hasSourceRequest()) {
            ScreenCastPc.SourceRequest sourceRequest = screenCast.getSourceRequest();
            // Reset for every source request, even one without settings.
            ShareLyraMessageProcessor.getInstance().resetShare();
            if (sourceRequest.hasSettingInfo()) {
                ScreenCastPc.SettingInfo settingInfo = sourceRequest.getSettingInfo();
                ScreenConfig screenConfig = SinkPCController.getInstance().getState();
                screenConfig.setEnabled(settingInfo.getUsePcAudio());
                screenConfig.setDisplayOffset(settingInfo.getProjectStatus().getNumber());
                screenConfig.setDisplayMode(settingInfo.getDockerStatusValue());

                int screenWidth = DeviceUtils2.getScreenWidthReal(Mirror.getApp());
                int screenHeight = DeviceUtils2.getScreenHeightReal(Mirror.getApp());
                // Long and short sides make the reply independent of orientation; e.g. 1080 by
                // 2400 gives maxlen 2400, minlen 1080.
                int maxlen = Math.max(screenWidth, screenHeight);
                int minlen = Math.min(screenWidth, screenHeight);

                // Captures channel, so the reply goes back on the channel the request came in on.
                ActivityCreatedCallback callback = new ActivityCreatedCallback() {

                    @Override
                    public void onActivityCreated() {
                        MirrorLogger.info3("CastLyraMessageProcessor", "OnActivityCreated");
                        SinkReplyPCMessage sinkReplyPCMessage =
                                MessageFactory.obtain(SinkReplyPCMessage.class);
                        // Height in dp is 80 when isMacDevice is true, otherwise 60; e.g. a 1080
                        // by 2400 screen replies 2400, 1080, that height in pixels, 1080.
                        int y = CurrentDeviceUtil.isMacDevice() ? 80 : 60;
                        sinkReplyPCMessage.createSinkReply(maxlen, minlen, DeviceUtils2.dpToPx(Mirror.getApp(), y), minlen);
                        LyraManager.getInstance().sendMessage(channel, sinkReplyPCMessage);
                    }
                };
                SinkPCController.getInstance().setCreatedCallback(callback);
                // No P2P check, session or display cleanup happens before showing, unlike the IDM
                // path.
                SinkPCController.getInstance().showSinkActivity();
            }
        } else if (screenCast.hasCastPause()) {
            RemoteControlView sinkView = SinkPCController.getInstance().getSinkView();
            // Without a sink view a cast pause does nothing.
            if (sinkView != null) {
                sinkView.onStart();
            }
        }
    }
}
