/*
 * Adapts the IdmService base to this app's messaging. A client subclass wraps one IdmClient
 * connection and sends raw bytes as InfoMessage requests. It turns bytes pushed by the server back
 * into Message objects. Outgoing data goes through sendDataToServer, which hands the caller the
 * connection's RecvTask inside a PendingResult. Incoming data arrives through an event callback
 * that subscribeDataFromServer registers; it is decoded by the shared MessageConvert and posted to
 * the message manager for the Terminal whose id equals the endpoint's id hash. Adding and removing
 * the callback run as named tasks through Mirror, not directly on the caller's thread.
 */
package idm;

import app.idm.client.IdmClient;
import app.idm.client.IdmService;
import app.task.RecvTask;

import android.text.TextUtils;

import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageConvert;
import com.xiaomi.mirror.message.MessageManagerImpl;

import java.nio.ByteBuffer;

import settings.LogTags;

public abstract class AbstractIdmService extends IdmService{
    public AbstractIdmService(IDMServiceProto.IDMService idmService) {
        super(idmService);
    }

    @Override
    public IDMServiceProto.IDMResponse handleRequest(IDMServiceProto.IDMRequest idmRequest) {
        return null;
    }



    /**
     * Binds one IdmClient connection to a service description; one converter is created per
     * service and reused for every received payload.
     */
    public static class IdmClientService extends AbstractIdmService {
        public final IdmClient connection;
        public final MessageConvert messageConverter;

        public IdmClientService(IdmClient conn, IDMServiceProto.IDMService idmService) {
            super(idmService);

            connection = conn;
            messageConverter = new MessageConvert();
        }

        /**
         * flags becomes the request's status before sending. The PendingResult only wraps the
         * RecvTask returned by the connection, so the reply is obtained through it later.
         */
        public IdmManager.PendingResult sendDataToServer(int flags ,byte[] bytes) {
            MirrorLogger.debug3("IDMClientService", " sendDataToServer len=" + bytes.length);
            IdmService.Method request = new InfoMessage(this, bytes);
            request.setStatus(flags);
            RecvTask recvTask = this.connection.request(request);
            return new IdmManager.PendingResult(recvTask);
        }

        public void subscribeDataFromServer() {
            Mirror.runNamedTask("IDMCS-subscribeDataFromServerEvent", () -> IdmClientService.this
                    .connection.setEventCallback(new ResponseMessage(
                            IdmClientService.this,
                            (data) -> {
                                MirrorLogger.debug3("IDMClientService","onReceiveMsg len="+data.length+", terminalId="+ IdmClientService.this.getEndpoint().getIdhash());
                                // Payloads that arrive while the endpoint has no id hash are
                                // dropped before decoding, since there is no terminal id to post
                                // them to.
                                if(TextUtils.isEmpty(IdmClientService.this.getEndpoint().getIdhash()))return;
                                Message msg = null;
                                try {
                                    msg = IdmClientService.this.messageConverter.decodeMsg(ByteBuffer.wrap(data));
                                } catch (Exception e) {
                                    MirrorLogger.warn2 ("IDMClientService","decode failed", e);
                                }
                                if (msg != null) {
                                    // Messages are posted only when a terminal instance already
                                    // exists for the endpoint's id hash; otherwise the payload is
                                    // logged and dropped.
                                    if(!Terminal.hasInstance(IdmClientService.this.getEndpoint().getIdhash())){
                                        MirrorLogger.warn3("IDMClientService","terminal is null id="+ IdmClientService.this.getEndpoint().getIdhash());
                                        return;
                                    }
                                    MirrorLogger.debug5( LogTags.LogCategory.MESSAGE, "IDMClientService","client receiving msg from=rmi msg=" + msg);
                                    MessageManagerImpl.get().postMessage(Terminal.forId(IdmClientService.this.getEndpoint().getIdhash()), msg);

                                }
                            })
                            , true
                    )
            );
        }

        public void unsubscribeDataFromServer() {
            // Calls the same setEventCallback used for subscribing, but with a ResponseMessage
            // that has a null handler and false instead of true.
            Mirror.runNamedTask("IDMCS-unSubscribeDataFromServerEvent", () -> IdmClientService.this
                    .connection.setEventCallback(new ResponseMessage(IdmClientService.this, null), false)
            );
        }
    }

}
