/*
 * Receives send results over binder and relays each one to an application SendResultCallback on
 * the executor given at construction. The application code therefore runs on that executor rather
 * than on the thread that delivered the binder call.
 */
package com.xiaomi.continuity.channel;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * 实现负责把此端接口信息，转接到相应的接口回调中，让外部用户接收
 *
 * <p/>
 */
public class SendResultCallbackAdapter extends IpcSendResultCallback.SendResultCallbackStub {
    public final SendResultCallback callback;
    public final Executor executor;

    /**
     * 构造函数
     *
     * @param callback callback
     * @param executor executor
     */
    public SendResultCallbackAdapter(SendResultCallback callback, Executor executor) {
        Objects.requireNonNull(callback, "invalid null lListener");
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * onResult
     *
     * @param payloadId id
     * @param reason result
     */
    @Override
    public void onResult(final int payloadId, final String reason) {
        // Arguments are final so the lambda can capture them. onResult returns as soon as execute
        // returns; when the callback actually runs depends on the executor.
        executor.execute(() -> deliverResult(payloadId, reason));
    }

    /**
     * Runs on the executor's thread and calls the wrapped callback with the unchanged id and
     * reason.
     */
    public final void deliverResult(int payloadId, String reason) {
        callback.onResult(payloadId, reason);
    }
}
