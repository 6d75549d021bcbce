/*
 * Outgoing method that wraps raw bytes as the payload of a protobuf Envelope at construction time.
 * encode serializes that envelope for sending.
 */
package idm;

import app.idm.client.IdmService;

import app.wire.ControlProto;

import com.google.protobuf.ByteString;

public class InfoMessage extends IdmService.Method<ControlProto.Envelope>
{
    ControlProto.Envelope payload;

    public InfoMessage(AbstractIdmService service, byte[] payload)
    {
        super(4, service);
        // copyFrom copies the array, so later changes to the caller's buffer do not reach the
        // envelope.
        ByteString knock= ByteString.copyFrom(payload);
        this.payload= ControlProto.Envelope.newBuilder()
                .setPayload(knock)
                .build();
    }

    @Override
    public byte[] encodeRequest()
    {
        return null;
    }

    @Override
    public byte[] encode()
    {
        if(payload== null)
            return null;

        return payload.toByteArray();
    }

    @Override
    public ControlProto.Envelope decode(byte[] bytes)
    {
        return null;
    }

}
