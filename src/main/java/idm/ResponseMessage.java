/*
 * Event of type 2 that handles an incoming reply. process parses the bytes as a protobuf Reply and
 * passes the reply's inner payload to the listener. encode serializes the response field.
 */
package idm;

import app.idm.client.IdmService;

import app.wire.ControlProto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.MirrorLogger;

public class ResponseMessage extends IdmService.Event<Void>
{
    public ResponseListener callback;
    public ControlProto.Reply response;

    public interface ResponseListener
    {
        void onResponse(byte[] resquest);
    }

    public ResponseMessage(IdmService service, ResponseListener callback)
    {
        super(service, 2);
        this.callback= callback;
    }

    @Override
    public byte[] process(byte[] data)
    {
        try
        {
            // This local reply is handed only to the callback; it does not set the response field.
            ControlProto.Reply response= ControlProto.Reply.parseFrom(data);

            if(callback != null)
                callback.onResponse(response.getPayload().toByteArray());
        }
        catch(InvalidProtocolBufferException e)
        {
            // Malformed bytes are logged and the callback is skipped, so the listener never sees a
            // partial reply.
            MirrorLogger.error2("IDMClientService", e.getMessage(), e);
        }

        // Returns null on success and on failure alike, so nothing is sent back.
        return null;
    }

    @Override
    public byte[] encode()
    {
        if(response== null)
            return null;

        return response.toByteArray();
    }

    @Override
    public Void decode(byte[] bytes)
    {
        return null;
    }

}
