/*
 * Runs a message-center round trip through the PublisherManager singleton. A listener subscribes
 * to "topic.name:relay", and subscribing returns 0. Then a message with a one-byte payload, an
 * attachment and flags 1 is published there. The assertions come right after publishMessage with
 * no wait, so delivery to the listener and the send callback must have run when it returns. The
 * checks are: one topic heard, the payload and attachment unchanged, and one success result of 0.
 */
package message.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.messagecenter.MessageOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The message-center client publishes on a topic and the topic's subscriber receives the
 * payload and attachment, through the connection service's message center.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherManagerTest {

    @Test
    public void aPublishedMessageReachesTheTopicSubscriber() {
        PublisherManager manager = PublisherManager.getInstance(RuntimeEnvironment.getApplication());
        List<MessageData> received = new ArrayList<>();
        List<String> topics = new ArrayList<>();
        // The listener keeps the topic and message it is handed so the assertions can compare
        // them.
        assertEquals(0, manager.addSubscribeListener("topic.name:relay", (srcDeviceId, topic, message) -> {
            topics.add(topic);
            received.add(message);
        }));

        MessageData data = new MessageData();
        data.setPayload(new byte[]{7});
        // Only compared byte for byte with what the subscriber receives.
        data.setAttachment(new byte[]{0x3A, 0, 0, 0, 42, 0, 0, 0, 0, (byte) 0xC0});
        MessageOptions options = new MessageOptions();
        options.setFlags(1);
        List<Integer> results = new ArrayList<>();
        manager.publishMessage("topic.name:relay", options, data, new PublisherManager.PublishCallback() {
            @Override
            public void onSendSuccess(MessageData message, int err) {
                results.add(err);
            }

            @Override
            public void onSendFailed(MessageData message, int err) {
                // Negated so that failures land in the same list as successes but stay apart,
                // except for an error code of 0.
                results.add(-err);
            }
        });

        assertEquals(List.of("topic.name:relay"), topics);
        assertArrayEquals(new byte[]{7}, received.get(0).getPayload());
        assertArrayEquals(data.getAttachment(), received.get(0).getAttachment());
        // Exactly one callback ran, and it was onSendSuccess with err 0.
        assertEquals(List.of(0), results);
    }
}
