/*
 * Replies to a screen-cast sink with the screen and docker sizes given to createSinkReply, plus a
 * docker status read from SinkPCController. fill wraps them as a SinkReply inside a ScreenCast.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.ScreenCastPc;
import com.xiaomi.mirror.sinkpc.SinkPCController;

public class SinkReplyPCMessage extends SinkPCMessage {

    private int screenWidth;
    private int screenHeight;
    private int dockerWidth;
    private int dockerHeight;

    public void createSinkReply(int screenWidth, int screenHeight, int dockerWidth, int dockerHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.dockerWidth = dockerWidth;
        this.dockerHeight = dockerHeight;
    }

    @Override
    public ScreenCastPc.ScreenCast fill() {
        ScreenCastPc.ScreenCast.Builder screen = ScreenCastPc.ScreenCast.newBuilder();
        ScreenCastPc.SinkReply.Builder reply = ScreenCastPc.SinkReply.newBuilder();
        reply.setScreenWidth(screenWidth);
        reply.setScreenHeight(screenHeight);
        reply.setDockerWidth(dockerWidth);
        reply.setDockerHeight(dockerHeight);
        // The status is read when fill runs, not when the reply is created, so it reflects the
        // current display mode. forNumber returns null for a number with no DockerStatus, and the
        // setter rejects null, so the display mode must be a valid enum number.
        reply.setDockerStatus(ScreenCastPc.DockerStatus.forNumber(SinkPCController.getInstance().getState().getDisplayMode()));
        screen.setSinkReply(reply.build());
        return screen.build();
    }

    @Override
    public void onRecycle() {
    }

    @NonNull
    @Override
    public String toString() {
        return "SinkReplyPcMessage {"
                + "width:" + screenWidth
                + ",height:" + screenHeight
                + ",dockWidth:" + dockerWidth
                + ",dockHeight:" + dockerHeight
                + "}";
    }
}
