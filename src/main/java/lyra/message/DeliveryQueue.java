/*
 * Holds outgoing messages in a process-wide queue and releases them when the channel reports
 * success. Construction registers, on the main thread, a permanent observer on the channel
 * processor's state. Each "success" state takes the head message, submits it through the message
 * center, and then empties the queue. Callers add work with enqueue and rely on that state change
 * to drive delivery.
 */
package lyra.message;

import androidx.lifecycle.Observer;

import app.channel.ChannelProcessor;

import com.xiaomi.mirror.Mirror;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DeliveryQueue {

    public final ConcurrentLinkedQueue queue = new ConcurrentLinkedQueue<OutgoingMessage>();


    public DeliveryQueue() {
        registerObserver();
    }

    public static abstract class InstanceHolder {
        public static final DeliveryQueue instance = new DeliveryQueue();

        public static DeliveryQueue getInstance() {
            return instance;
        }

    }

    public static DeliveryQueue getInstance() {
        return InstanceHolder.getInstance();
    }


    public final void registerObserver() {
        // LiveData.observeForever must be called on the main thread, so registration is posted to
        // the main handler instead of running on the constructing thread.
        Mirror.getApp().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ChannelProcessor.getInstance().getLiveData().observeForever(new Observer<String>() {
                    private void handleState(String state) {

                        if ("success".equals(state)) {
                            onSuccess(DeliveryQueue.this);
                        }

                    }

                    @Override
                    public void onChanged(String state) {
                        handleState(state);
                    }

                });
            }
        });

    }

    public OutgoingMessage poll() {
        return (OutgoingMessage) queue.poll();
    }


    public void clear() {
        queue.clear();
    }


    public static void onSuccess(DeliveryQueue deliveryQueue) {
        deliveryQueue.dispatchNext();
    }

    public final void dispatchNext() {

        OutgoingMessage message = poll();

        if (message == null) {
            return;
        }
        message.submit();

        // After one message is submitted, the remaining entries are removed, so each success
        // submits at most one message.
        DeliveryQueue.getInstance().clear();
    }

    public void enqueue(OutgoingMessage message) {
        queue.add(message);
    }
}
