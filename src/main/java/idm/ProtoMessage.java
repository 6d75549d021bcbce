/*
 * Event of a caller-chosen type that carries a protobuf Reply; encode serializes the reply for
 * sending.
 */
package idm;

import app.idm.client.IdmService;

import app.wire.ControlProto;

public class ProtoMessage extends IdmService.Event<Void>
{
    public ControlProto.Reply payload;

    public ProtoMessage(IdmService service, int eventType, ControlProto.Reply payload)
    {
        super(service, eventType);

        this.payload= payload;
    }

    @Override
    public byte[] encode()
    {
        // With no reply set, encode returns null, not an empty array.
        if(payload== null)
            return null;

        return payload.toByteArray();
    }

    @Override
    public byte[] process(byte[] data)
    {
        return new byte[0];
    }

    @Override
    public Void decode(byte[] bytes)
    {
        return null;
    }
}
