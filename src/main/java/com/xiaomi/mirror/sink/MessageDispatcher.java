/*
 * Fans out messages to callbacks held by one process-wide instance, which the holder class creates
 * on first getInstance. Callbacks sit in a concurrent queue, so they can be added or removed from
 * another thread while a dispatch loop is running. That loop iterates a weakly consistent view of
 * the queue. Each dispatch method calls the matching callback method on every registered callback,
 * in insertion order and on the caller's thread.
 */
package com.xiaomi.mirror.sink;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentLinkedQueue;

import mirror.display.DisplayConfig;

public class MessageDispatcher {

    public final ConcurrentLinkedQueue<MessageCallback> callbacks = new ConcurrentLinkedQueue<>();

    public MessageDispatcher() {
    }

    public static MessageDispatcher getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The contains check keeps repeated registrations of the same callback from causing repeated
     * notifications.
     */
    public void addCallback(MessageCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Only what, deviceId, displayConfig, deviceName, controllerData and needFilter reach the
     * callbacks; the remaining arguments are not forwarded.
     */
    public void dispatchInputEvent(String name, int what, int deviceId, DisplayConfig displayConfig, String deviceName,
                                   String type, ByteString deviceData, String action, ByteString controllerData, boolean needFilter) {
        for (MessageCallback callback : callbacks) {
            callback.onInputEvent(what, deviceId, displayConfig, deviceName, controllerData, needFilter);
        }
    }


    public void dispatchState(boolean isGrant, int grantState) {
        for (MessageCallback callback : callbacks) {
            callback.onState(isGrant, grantState);
        }
    }

    public void dispatchCommand(DisplayConfig displayConfig, int actionKey) {
        for (MessageCallback callback : callbacks) {
            callback.onCommand(displayConfig, actionKey);
        }
    }

    public void dispatchText(String content, int cursor) {
        for (MessageCallback callback : callbacks) {
            callback.onText(content, cursor);
        }
    }

    public void removeCallback(MessageCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public void dispatchMessage(String name, int actionKey, String type,
                                String deviceId, ByteString data,
                                String flag) {
        // A zero or negative action key is dropped without notifying anyone; for the rest, only
        // actionKey and type are forwarded.
        if (actionKey <= 0) {
            return;
        }
        for (MessageCallback callback : callbacks) {
            callback.onMessage(actionKey, type);
        }
    }

    /**
     * Holder-class initialization creates INSTANCE when InstanceHolder is first used, and the
     * class-loading rules of the JVM make that happen once.
     */
    public abstract static class InstanceHolder {
        public static final MessageDispatcher INSTANCE = new MessageDispatcher();

        public static MessageDispatcher getInstance() {
            return INSTANCE;
        }
    }

    public interface MessageCallback {

        void onCommand(DisplayConfig displayConfig, int actionKey);

        void onText(String content, int cursor);

        void onMessage(int actionKey, String type);

        void onInputEvent(int what, int deviceId, DisplayConfig displayConfig, String deviceName, ByteString controllerData, boolean needFilter);

        void onState(boolean isGrant, int grantState);

    }

}
