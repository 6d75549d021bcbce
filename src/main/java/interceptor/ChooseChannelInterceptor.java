/*
 * Routes an outgoing message to the channel registered for its device ID and attaches that channel
 * to the message before handing it down the chain. When no channel exists, a high-priority message
 * is queued and a connection is started, and the request ends with code -1 either way.
 */
package interceptor;

import app.lyra.ChannelManager;
import app.lyra.Channel2;
import app.lyra.ConnectHelper;
import app.lyra.RequestProcessor;
import app.lyra.Result;

import app.mirror.util.DeviceUtils2;

import car.cast.LyraChannel;

import com.xiaomi.mirror.MirrorLogger;

import lyra.message.DeliveryQueue;
import lyra.message.OutgoingMessage;

public class ChooseChannelInterceptor implements RequestProcessor {
    @Override
    public Result process(Request request) {
        OutgoingMessage msg = (OutgoingMessage) request.message();
        if (msg == null) {
            MirrorLogger.warn3("ChooseChannelInterceptor", "msg is null");
            // Ends the chain here with code -1 rather than passing a null message on.
            return () -> -1;
        }
        String deviceId = msg.getDeviceId();
        Channel2 channel = ChannelManager.getInstance().getChannelForDevice(deviceId);
        if (channel == null) {
            MirrorLogger.error3("ChooseChannelInterceptor", "can not find channel for deviceId = " + deviceId);
            // Only high-priority messages are kept; the message is queued before the connection
            // attempt starts, while other messages just get -1.
            if (msg.isHighPriority()) {
                MirrorLogger.error3("ChooseChannelInterceptor", "but create channel for deviceId = " + deviceId);
                DeliveryQueue.getInstance().enqueue(msg);
                if (DeviceUtils2.isPad()) {
                    ConnectHelper.getInstance().connectCarFromPad(deviceId);
                } else {
                    ConnectHelper.getInstance().connectCarFromPhone(deviceId);
                }
            }
            return () -> -1;
        }
        // Later processors read the target channel from the message's listener, so it must be set
        // before handle is called.
        msg.setListener((LyraChannel) channel);
        return request.handle(msg);
    }
}
