/*
 * Routes simple event messages by event type to the call relay service or the trust helper,
 * returning false for any event it does not recognise.
 */
package app.message;

import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.relay.MiTrustSdkHelper;

public class SimpleEventProcessor implements MessageProcessor {
    @Override
    public boolean process(String from, Message message) {
        return processSimpleEvent(from, (SimpleEventMessage) message);
    }

    public boolean processSimpleEvent(String from, SimpleEventMessage msg) {
        switch (msg.event) {
            case SimpleEventMessage.TYPE_MIRROR_CLOSED:
                CallRelayService.getInstance().showMirrorClosedToast();
                return true;

            case SimpleEventMessage.TYPE_MIRROR_CALL_KEY:
                // strValue carries the payload for the call key event; the other events handled
                // here ignore it.
                CallRelayService.getInstance().onKeyGot(msg.strValue);
                return true;

            case SimpleEventMessage.TYPE_MI_TRUST_SDK_CALL_REMOTE_AUTH:
                // The sender id is passed on so the password request goes to the device that sent
                // the event.
                MiTrustSdkHelper.getInstance().callRemotePassword(from);
                return true;

            default:
                return false;
        }
    }
}
