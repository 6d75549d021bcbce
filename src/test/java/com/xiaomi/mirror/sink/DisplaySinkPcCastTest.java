/*
 * A joined PC peer drives the whole cast through ScreenCast protobuf messages sent over its
 * fixture link, and the phone answers through SinkPCController's shared state. A SourceRequest
 * makes the controller store the requested dock side and start SinkPCActivity. Building that
 * activity sends a sink reply back to the PC. A SourceConfirm then fills in the port and aspect
 * ratio and resumes the view's connection, and a StateChange reaches the same view through the
 * controller. The steps must run in this order, because each one reads state left by the one
 * before.
 */
package com.xiaomi.mirror.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ScreenCastPCMessage;
import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sinkpc.SinkPCActivity;
import com.xiaomi.mirror.sinkpc.SinkPCController;
import com.xiaomi.mirror.sinkpc.SinkPCView;

import app.ui.ScreenConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A joined PC casts its own screen to this pad from its own requests: its source request opens the
 * sink screen with its settings, its source confirm resumes the screen at its port and aspect ratio,
 * and its state change reaches the screen through the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySinkPcCastTest {

    @Test
    public void pcRequestOpensTheSinkScreenItsConfirmResumesItAndItsStateChangesReachIt() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-cast", "CastPC", true)) {
            // The request asks for the right dock side and no PC audio.
            pc.link.sendScreenCast(ScreenCastPc.ScreenCast.newBuilder().setSourceRequest(ScreenCastPc.SourceRequest.newBuilder()
                    .setSettingInfo(ScreenCastPc.SettingInfo.newBuilder()
                            .setDockerStatus(ScreenCastPc.DockerStatus.DOCKER_RIGHT).setUsePcAudio(false))).build());
            // A one-element array carries the started intent out of the polling lambda, which can
            // only capture effectively final locals.
            Intent[] started = new Intent[1];
            // The assignment happens inside the condition, so polling stops on the first activity
            // start seen.
            PeerFixture.await("the sink screen", () -> (started[0] = shadowOf(pc.app).getNextStartedActivity()) != null);
            assertEquals(SinkPCActivity.class.getName(), started[0].getComponent().getClassName());
            // The controller's ScreenConfig is the same object checked again after the confirm, so
            // it can be read before the screen exists.
            ScreenConfig state = SinkPCController.getInstance().getState();
            assertEquals(ScreenCastPc.DockerStatus.DOCKER_RIGHT_VALUE, state.getDisplayMode());
            // The screen is still disabled until the PC confirms.
            assertFalse(state.isEnabled());
            // Setting up the activity is what sends the sink reply that the next await waits for.
            ActivityController<SinkPCActivity> screen = Robolectric.buildActivity(SinkPCActivity.class, started[0]).setup();
            // The opened screen tells the PC its size and the docker side it was asked for.
            PeerFixture.await("the sink reply", () -> pc.received(ScreenCastPCMessage.class) != null);
            assertEquals(ScreenCastPc.DockerStatus.DOCKER_RIGHT,
                    pc.received(ScreenCastPCMessage.class).getSourceCast().getSinkReply().getDockerStatus());

            // The confirm carries the RTSP port 7236 and a 2560 by 1600 resolution.
            pc.link.sendScreenCast(ScreenCastPc.ScreenCast.newBuilder().setSourceConfirm(ScreenCastPc.SourceConfirm.newBuilder()
                    .setRtspPort(7236).setResolutionWidth(2560).setResolutionHeight(1600)).build());
            SinkPCView view = (SinkPCView) screen.get().sinkView;
            // A non-null advConnection marks the view as resumed.
            PeerFixture.await("the resumed screen", () -> view.advConnection != null);
            // The display id in the state holds the confirmed RTSP port.
            assertEquals(7236, state.getDisplayId());
            // The effective aspect ratio is 2560 / 1600 = 1.6.
            assertEquals(1.6f, state.getEffectiveAspectRatio(), 0.001f);

            pc.link.sendScreenCast(ScreenCastPc.ScreenCast.newBuilder().setStateChange(ScreenCastPc.StateChange.newBuilder()
                    .setState(ScreenCastPc.StateChange.State.SCREEN_LOCKED)).build());
            // A SCREEN_LOCKED state change shows the view's mask layout.
            PeerFixture.await("the locked mask", () -> view.maskLayout.getVisibility() == View.VISIBLE);
            screen.pause().stop().destroy();
        }
    }
}
