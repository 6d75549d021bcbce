/*
 * Drives a joined PC's IDM requests and checks each response code by aid. Aid 1 with a Port and
 * aid 2 with a Name succeed. Aid 9 with an empty payload and aid 4 with undecodable bytes both get
 * the parse error. A handshake sent again with a new name succeeds and changes the terminal's
 * model.
 */
package idm;

import static org.junit.Assert.assertEquals;

import app.idm.code.ErrCode;
import app.wire.ControlProto;

import com.xiaomi.idm.api.proto.IDMServiceProto;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.HandshakeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A joined PC's IDM requests: aid 1 port, 2 name, 4 an app message; any other aid or a bad payload answers the parse error. */
@RunWith(RobolectricTestRunner.class)
public class IdmServerServiceTest {

    /**
     * Waits until the link holds a response for this request id, then returns its code.
     */
    private static int answer(PeerFixture f, String requestId) throws InterruptedException {
        PeerFixture.await("answer " + requestId, () -> f.link.getResponse(requestId) != null);
        IDMServiceProto.IDMResponse response = f.link.getResponse(requestId);
        return response.getCode();
    }

    @Test
    public void requestsAreDispatchedByAid() throws Exception {
        // Try-with-resources closes the joined PC after the test.
        try (PeerFixture f = PeerFixture.joinPc("pc-rpc", "Rpc PC", true)) {
            int ok = ErrCode.REQUEST_SUCCEED.getCode();
            assertEquals(ok, answer(f, f.link.request(1, ControlProto.Port.newBuilder().setPort(5555).build().toByteArray())));
            assertEquals(ok, answer(f, f.link.request(2, ControlProto.Name.newBuilder().setName("Renamed").build().toByteArray())));
            assertEquals(ErrCode.ERR_REQUEST_PARSE.getCode(), answer(f, f.link.request(9, new byte[0])));
            // The two bytes do not decode as a message, so the request is answered with the parse
            // error.
            assertEquals(ErrCode.ERR_REQUEST_PARSE.getCode(), answer(f, f.link.request(4, new byte[]{(byte) 0xff, 1})));

            // Reuses the handshake the phone received, renamed "Rpc PC 2", and sends it. The model
            // is then polled because it changes after the answer arrives.
            HandshakeMessage again = f.handshake(f.received(HandshakeMessage.class), "Rpc PC 2");
            assertEquals(ok, answer(f, f.send(again)));
            PeerFixture.await("model from aid 4", () -> "Rpc PC 2".equals(f.terminal.getModel()));
        }
    }
}
