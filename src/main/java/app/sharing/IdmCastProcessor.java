/*
 * Handles screen-cast messages from a PC terminal on the IDM path, dispatching on whichever part
 * the ScreenCast payload carries. A source request prepares the sink. It checks P2P, copies
 * settings into the shared SinkPCController state and registers a callback that replies with this
 * device's screen size. It then opens a group session, waits on it in the background and shows the
 * sink activity. A source confirm stores the display id and aspect ratio, resumes the screen and
 * releases the session. The connection field is shared by the request branch, the background wait
 * and the release task.
 */
package app.sharing;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ScreenCastPCMessage;
import com.xiaomi.mirror.message.SinkReplyPCMessage;
import com.xiaomi.mirror.message.StateChangePCMessage;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sinkpc.SinkPCController;

import app.ui.RemoteControlView;
import app.ui.ScreenConfig;
import com.xiaomi.mirror.sinkpc.SinkActivityCreated;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.P2pUtils;

import mirror.display.DisplayManagerImpl;

public class IdmCastProcessor extends CastProcessor {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully constructed object.
     */
    public static volatile IdmCastProcessor instance;
    /**
     * Group session opened by a source request and cleared by the release task.
     */
    public AdvConnectionReference connection;

    public static IdmCastProcessor getInstance() {
        if (instance == null) {
            synchronized (IdmCastProcessor.class) {
                if (instance == null) {
                    instance = new IdmCastProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * The task reads connection when it runs, not when it is built, so it releases whatever
     * session is current at that moment and does nothing if none is.
     */
    public final Runnable createReleaseTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.release();
                    connection = null;
                }
            }
        };
    }

    /**
     * Payload parts are tested in the order source confirm, state change, source request, cast
     * pause; only the first present part is handled, and a message with none only resets state.
     */
    public void handleScreenCast(RemoteDevice remoteDevice, ScreenCastPCMessage screenCastPCMessage) {
        MirrorLogger.info3("CastIDMMessageProcessor", "handle screenCastPCMessage:" + screenCastPCMessage);
        state.protocol = Protocol.IDM;
        // The channel is cleared; replies on this path go to a terminal found through
        // ConnectionManagerImpl.
        state.channel = null;
        ScreenCastPc.ScreenCast screenCast = screenCastPCMessage.getSourceCast();
        //sourceconfirm: no response
        if (screenCast.hasSourceConfirm()) {
            ScreenConfig screenConfig = SinkPCController.getInstance().getState();
            ScreenCastPc.SourceConfirm sourceConfirm = screenCast.getSourceConfirm();
            // A non-positive port keeps the earlier display id; a positive one replaces it.
            if (sourceConfirm.getRtspPort() > 0) {
                screenConfig.setDisplayId(sourceConfirm.getRtspPort());
            }
            // Zero height is skipped so the ratio is never divided by zero; e.g. 1920 by 1080
            // gives about 1.778.
            if (sourceConfirm.getResolutionHeight() != 0) {
                screenConfig.setAspectRatio(sourceConfirm.getResolutionWidth() * 1.0f / sourceConfirm.getResolutionHeight());
            }
            // A display id kept from an earlier confirm also allows the resume.
            if (SinkPCController.getInstance().getState().getDisplayId() > 0) {
                SinkPCController.getInstance().resumeScreen();
            }
            // Posted rather than run inline, so the release happens on the main handler's thread.
            Mirror.getApp().getMainHandler().post(createReleaseTask());
        }
        //state change
        else if (screenCast.hasStateChange()) {
            ScreenCastPc.StateChange stateChange = screenCast.getStateChange();
            SinkPCController.getInstance().notifyStateChange(stateChange);
        }
        //source request, prepare window
        else if (screenCast.hasSourceRequest()) {
            ScreenCastPc.SourceRequest sourceRequest = screenCast.getSourceRequest();
            if (sourceRequest.hasSettingInfo()) {
                // if p2p is not available, notify the pc terminal and stop
                if (!P2pUtils.isP2pAvailable()) {
                    Terminal terminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                    StateChangePCMessage stateChangePCMessage =
                            MessageFactory.obtain(StateChangePCMessage.class);
                    stateChangePCMessage.createStateChangeMessage(7);
                    MessageManagerImpl.get().send(stateChangePCMessage, terminal, null);
                    return;
                }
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

                // When invoked, looks the PC terminal up again and replies with long side, short
                // side, 60 dp in pixels and short side, or logs an error if no terminal is found.
                SinkActivityCreated callback = () -> {
                    RemoteDevice deviceTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                    if (null != deviceTerminal) {
                        MirrorLogger.info3("CastIDMMessageProcessor", "call back pc terminal, adv:" + deviceTerminal.hasSecondaryFlag() + ", basic:" +deviceTerminal.hasPrimaryFlag());
                        SinkReplyPCMessage sinkReplyPCMessage =
                                MessageFactory.obtain(SinkReplyPCMessage.class);
                        sinkReplyPCMessage.createSinkReply(maxlen, minlen, DeviceUtils2.dpToPx(Mirror.getApp(), 60.0f), minlen);
                        MessageManagerImpl.get().send(sinkReplyPCMessage, deviceTerminal, null);
                    } else {
                        MirrorLogger.error3("CastIDMMessageProcessor", "call back pc terminal is null!");
                    }
                };
                SinkPCController.getInstance().setCreatedCallback(callback);

                Terminal deviceTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                // Stored in the field before the background task starts, because the task reads
                // the field.
                connection = ConnectionManagerImpl.getInstance().getGroupSession(deviceTerminal);
                // Displays already on this terminal are destroyed before the new sink is shown.
                DisplayManagerImpl.getInstance().destroyAllOnTerminal(remoteDevice.getId());
                Mirror.runNamedTask("MHI-handleMessage", () -> {
                    // Copied to a local so a release that nulls the field meanwhile cannot break
                    // the check and wait.
                    AdvConnectionReference advConnection = connection;
                    if (null != advConnection) {
                        // Blocks only this background task, for up to 8000 ms; a nonzero result is
                        // logged as a timeout and the session released on the main handler.
                        int state = advConnection.awaitState(8000L);
                        if (0 != state) {
                            MirrorLogger.debug3("CastIDMMessageProcessor", "requestAdvConnection wait " + 8000 + "L timeout!");
                            Mirror.getApp().getMainHandler().post(createReleaseTask());
                        }
                    }
                });
                // Runs right away; the wait above does not delay showing the activity.
                SinkPCController.getInstance().showSinkActivity();
            }
        }
        //cast pause
        else if (screenCast.hasCastPause()) {
            RemoteControlView sinkView = SinkPCController.getInstance().getSinkView();
            // Without a sink view a cast pause does nothing.
            if (sinkView != null) {
                sinkView.onStart();
            }
        }
    }
}
