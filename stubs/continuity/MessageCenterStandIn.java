// Stand-in for the connection service's message center (the service behind "continuty_message_center"):
// keeps subscribers per topic and hands each published message to the topic's subscribers on this
// device (as sent from this device's id), then reports the publish result.
package continuity;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageDataV2;
import com.xiaomi.continuity.messagecenter.MessageOptions;
import com.xiaomi.continuity.messagecenter.MessageOptionsV2;
import com.xiaomi.continuity.messagecenter.MessageOptionsV3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import message.publish.MessageCenter;
import message.publish.PublishResult;
import message.publish.PublishResultV2;
import message.publish.SubscriberListener;
import message.publish.SubscriberListenerV2;

public class MessageCenterStandIn extends MessageCenter.MessageCenterStub {
    private final String deviceId;
    private final Map<String, Map<String, SubscriberListener>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, SubscriberListenerV2>> subscribersV2 = new ConcurrentHashMap<>();

    public MessageCenterStandIn(Context context) {
        deviceId = LoopbackConnectionService.get(context).getDeviceId();
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public int subscribe(String srcPkg, String topic, SubscriberListener callback) {
        subscribers.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(srcPkg, callback);
        return 0;
    }

    @Override
    public int subscribeV2(String srcPkg, String topic, SubscriberListenerV2 callback) {
        subscribersV2.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(srcPkg, callback);
        return 0;
    }

    @Override
    public int unsubscribe(String srcPkg, String topic) {
        boolean removed = false;
        Map<String, SubscriberListener> v1 = subscribers.get(topic);
        if (v1 != null) {
            removed = v1.remove(srcPkg) != null;
        }
        Map<String, SubscriberListenerV2> v2 = subscribersV2.get(topic);
        if (v2 != null) {
            removed |= v2.remove(srcPkg) != null;
        }
        return removed ? 0 : 1;
    }

    @Override
    public int publish(String packageName, String topic, MessageOptions options, MessageData content,
                       PublishResult callback) throws RemoteException {
        Map<String, SubscriberListener> listeners = subscribers.get(topic);
        if (listeners != null) {
            for (SubscriberListener l : listeners.values()) {
                l.onMessage(deviceId, topic, content);
            }
        }
        if (callback != null) {
            callback.onPublished(content, 0);
        }
        return 0;
    }

    @Override
    public int publishV2(String packageName, String topic, MessageOptionsV2 options, MessageDataV2 content,
                         Bundle shareMemoryBundle, PublishResultV2 callback) throws RemoteException {
        Map<String, SubscriberListenerV2> listeners = subscribersV2.get(topic);
        if (listeners != null) {
            for (SubscriberListenerV2 l : listeners.values()) {
                l.onMessageV2(deviceId, topic, content, shareMemoryBundle);
            }
        }
        if (callback != null) {
            callback.onSendSuccess(content, shareMemoryBundle, 0);
        }
        return 0;
    }

    @Override
    public int publishV3(String packageName, String topic, MessageOptionsV3 options, MessageDataV2 content,
                         Bundle shareMemoryBundle, PublishResultV2 callback) throws RemoteException {
        return publishV2(packageName, topic, null, content, shareMemoryBundle, callback);
    }

    @Override
    public int unpublish(String packageName, String topic) {
        return 0;
    }
}
