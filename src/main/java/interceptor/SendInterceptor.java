/*
 * Turns an outgoing message into a packet and sends it over the channel attached to the message.
 * It returns code 1 once send has been called, and -1 when there is no channel or no packet could
 * be built.
 */
package interceptor;

import app.lyra.RequestProcessor;
import app.lyra.Result;
import app.message3.LyraUtils;
import app.common.ExecutorUtils;

import car.cast.LyraChannel;

import lyra.message.OutgoingMessage;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.mirror.MirrorLogger;

import java.util.concurrent.Executor;

public class SendInterceptor implements RequestProcessor {

    /**
     * One shared single-thread executor, passed to every send that carries a progress callback.
     */
    public static final Executor sendExecutor = ExecutorUtils.getSingleThreadExecutor();

    @Override
    public Result process(Request request) {
        OutgoingMessage msg = (OutgoingMessage) request.message();
        MirrorLogger.info3("SendInterceptor", "msg =  " + msg);
        LyraChannel channel = msg.getListener();
        if (channel == null) {
            return () -> -1;
        }
        Packet packet = null;
        // Flag 2 builds the packet from a message file plus its tag, while flag 1 and any other
        // value build it from the raw bytes.
        if (msg.getFlags() == 1) {
            packet = LyraUtils.packetFromBytes(msg.getMessage());
        } else if (msg.getFlags() == 2) {
            packet = LyraUtils.packetFromMessageFile(msg.getMessage(), msg.getTag());
        } else {
            packet = LyraUtils.packetFromBytes(msg.getMessage());
        }
        if (packet == null) {
            return () -> -1;
        }
        if (msg.getProgressCallback() != null) {
            channel.channel.send(packet, msg.getProgressCallback(), sendExecutor);
        } else {
            channel.channel.send(packet);
        }
        return () -> 1;
    }
}
