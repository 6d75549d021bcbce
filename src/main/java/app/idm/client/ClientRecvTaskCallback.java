/*
 * Listens for the outcome of one RecvTask that reassembles an incoming data block. It carries the
 * service id, the block id and the key under which ClientStub stored the task in the client's
 * aliveMap. Either outcome removes that entry, so a later fragment for the same block starts a
 * fresh task. Success also passes the assembled bytes to the registered client callback.
 */
package app.idm.client;

import app.idm.exception.CodedException;
import app.log2.Logger2;
import app.task.RecvTask;

/**
 * 接收数据块任务完成或失败时的回调
 */
public class ClientRecvTaskCallback implements RecvTask.ResultListener {

    private final ClientStub clientStub;

    private final String serviceId;

    private final int blockId;
    /**
     * Block key built by IdmClient.makeBlockKey, e.g. "svc:7" for service "svc" and block 7. It is
     * used only to remove the task from aliveMap.
     */
    private final String key;

    public ClientRecvTaskCallback(ClientStub clientStub, final String serviceId,
                            final int blockId, final String key) {
        this.clientStub = clientStub;
        this.serviceId = serviceId;
        this.blockId = blockId;
        this.key = key;
    }

    @Override
    public void onSuccess(RecvTask iTask, Object result) {
        byte[] data = (byte[]) result;
        onBlockCompleted(iTask, data);
    }

    @Override
    public void onFailure(RecvTask task, Throwable throwable) {
        Logger2.error("IDMClient", "RecvTask onFailed serviceId = " + serviceId + " blockId = " + blockId);
        if (throwable instanceof CodedException) {
            Logger2.error("IDMClient", "RecvTask onFailed: code=" + ((CodedException) throwable).getCode());
        }
        // A failure is only logged and the map entry dropped; the client callback is not told
        // about it.
        this.clientStub.client.aliveMap.remove(this.key);
    }

    protected void onBlockCompleted(final RecvTask task, final byte[] data) {
        Logger2.debug("IDMClient", "RecvTask success! serviceId = " + this.serviceId + " blockId = " + blockId);
        this.clientStub.client.aliveMap.remove(this.key);
        IdmClient.getCallback(clientStub.client).onBlockReceived(this.serviceId, data);
    }
}
