/*
 * Handles event-4 requests. The constructor parses the payload as a ControlProto Envelope, and
 * encodeRequest passes the envelope's inner payload and the client id to the service's
 * receiveMessage, then returns an empty array. encode returns an empty array and decode returns
 * null.
 */
package idm;

import app.idm.client.IdmService;
import app.wire.ControlProto;

import com.google.protobuf.InvalidProtocolBufferException;

public class MessageRequestHandler extends IdmService.Action {
    public String clientId;
    public ControlProto.Envelope message;

    public MessageRequestHandler(IdmServerService agent, byte[] payload, String clientId) throws InvalidProtocolBufferException {
        super(4, agent);
        // A malformed payload throws here, and handleRequest answers it with a parse-error
        // response.
        this.message = ControlProto.Envelope.parseFrom(payload);
        this.clientId = clientId;
    }

    @Override
    public byte[] encodeRequest() {
        if (service instanceof IdmServerService) {
            IdmServerService service = (IdmServerService) this.service;
            service.receiveMessage(message.getPayload().toByteArray(), clientId);
        }
        return new byte[0];
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public ControlProto.Envelope decode(byte[] data) {
        return null;
    }
}
