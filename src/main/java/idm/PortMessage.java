/*
 * Incoming method that parses a protobuf Port from the received bytes when it is constructed.
 * encodeRequest then applies that port to the owning server service and answers with an empty
 * array.
 */
package idm;

import app.idm.client.IdmService;

import app.wire.ControlProto;

import com.google.protobuf.InvalidProtocolBufferException;

public class PortMessage extends IdmService.Method<ControlProto.Port>
{
    public ControlProto.Port request;

    public PortMessage(IdmServerService service, byte[] data) throws InvalidProtocolBufferException
    {
        super(1, service);
        request= ControlProto.Port.parseFrom(data);
    }

    @Override
    public byte[] encodeRequest()
    {
        // Setting the port happens as a side effect of encodeRequest, and only when the owning
        // service is an IdmServerService.
        if(service instanceof IdmServerService)
        {
           ((IdmServerService) service).setPort(request.getPort());
        }
        return new byte[0];
    }

    @Override
    public byte[] encode()
    {
        return new byte[0];
    }

    @Override
    public ControlProto.Port decode(byte[] bytes)
    {
        return null;
    }
}
