/*
 * Ends one block receipt. When the RecvTask finishes, either way, the block's key is removed from
 * the server's aliveMap, so a later fragment with the same client id and block id starts a new
 * task. Only success hands the assembled bytes to the service.
 */
package app.idm.client;

import app.idm.exception.CodedException;
import app.log2.Logger2;
import app.task.RecvTask;

class RecvTaskCallback implements RecvTask.ResultListener<byte[]> {
    private final ServiceCallback callback;
    private final String clientId;
    private final int blockId;
    private final String key;
    private final IdmService service;

    RecvTaskCallback(ServiceCallback callback, String clientId, int blockId, String key, IdmService service) {
        this.callback = callback;
        this.clientId = clientId;
        this.blockId = blockId;
        this.key = key;
        this.service = service;
    }

    @Override
    public void onSuccess(RecvTask task, byte[] data) {
        handleResult(task, data);
    }

    @Override
    public void onFailure(RecvTask task, Throwable e) {
        Logger2.error(IdmServer.LOG_TAG, "RecvTask onFailed"
                + " clientId = " + clientId
                + " blockId = " + blockId);
        if (e instanceof CodedException) {
            Logger2.error(IdmServer.LOG_TAG, "RecvTask onFailed" + ": code=" + ((CodedException) e).getCode());
        }
        // On failure, the service is not told; the error is logged and the map entry removed.
        callback.server.aliveMap.remove(key);
    }

    public void handleResult(RecvTask task, byte[] result) {
        Logger2.debug(IdmServer.LOG_TAG, "RecvTask success!"
                + " clientId = " + clientId
                + " blockId = " + blockId);
        callback.server.aliveMap.remove(key);
        service.onBlockDataReceived(clientId, result);
    }
}
