/*
 * Sends periodic heartbeats on a Netty channel from the Android main thread. Adding the handler
 * creates a HeartbeatProducer, which writes a HeartbeatMessage and then schedules itself again
 * after CapabilityChecker.getHeartbeatPeriod(). When the channel goes inactive, that loop is
 * cancelled. handlerAdded must run before channelInactive, because channelInactive uses the
 * producer without a null check.
 */
package com.xiaomi.mirror.message;

import settings.CapabilityChecker;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

class HeartbeatHandler extends ChannelInboundHandlerAdapter {
    private HeartbeatProducer mHeartbeatProducer;

    public HeartbeatHandler() {
    }

    @Override
    public void channelInactive(ChannelHandlerContext channelHandlerContext) {
        // Held in a local variable because the field is cleared just below, while the lambda runs
        // later on the main looper.
        final HeartbeatProducer heartbeatProducer = this.mHeartbeatProducer;
        heartbeatProducer.post(() -> heartbeatProducer.removeCallbacksAndMessages(null));
        this.mHeartbeatProducer = null;

        channelHandlerContext.fireChannelInactive();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext channelHandlerContext) {
        this.mHeartbeatProducer = new HeartbeatProducer(channelHandlerContext.channel());

        channelHandlerContext.fireChannelActive();
    }

    public static final class HeartbeatProducer extends Handler {
        private Channel mChannel;

        public HeartbeatProducer(Channel channel) {
            super(Looper.getMainLooper());

            this.mChannel = channel;

            // Queues the first heartbeat at once, and each handleMessage call then schedules the
            // next.
            sendEmptyMessage(0);
        }

        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            mChannel.writeAndFlush(MessageFactory.obtain(HeartbeatMessage.class));
            // The delay is in milliseconds, taken from CapabilityChecker.getHeartbeatPeriod().
            sendEmptyMessageDelayed(0, CapabilityChecker.getHeartbeatPeriod());
        }
    }
}
