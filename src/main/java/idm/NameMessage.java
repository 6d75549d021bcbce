/*
 * Incoming method that parses a protobuf Name from the received bytes when it is constructed.
 * encodeRequest then applies that name to the owning server service and answers with an empty
 * array.
 */
package idm;

import app.idm.client.IdmService;

import app.wire.ControlProto;

import com.google.protobuf.InvalidProtocolBufferException;

public class NameMessage extends IdmService.Method<ControlProto.Name>
{
    public ControlProto.Name request;

    public NameMessage(IdmServerService service, byte[] data) throws InvalidProtocolBufferException
    {
        super(2, service);
        request= ControlProto.Name.parseFrom(data);
    }

    @Override
    public byte[] encodeRequest()
    {
        // Setting the name happens as a side effect of encodeRequest, and only when the owning
        // service is an IdmServerService.
        if(service instanceof IdmServerService)
        {
           ((IdmServerService) service).setName(request.getName());
        }
        return new byte[0];
    }

    @Override
    public byte[] encode()
    {
        return new byte[0];
    }

    @Override
    public ControlProto.Name decode(byte[] bytes)
    {
        return null;
    }
}
