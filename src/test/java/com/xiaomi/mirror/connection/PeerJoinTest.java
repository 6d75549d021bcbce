package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.HandshakeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7 job 1: a PC peer links over IDM, the app joins it, the servers publish their ports, the handshake fills its Terminal. */
@RunWith(RobolectricTestRunner.class)
public class PeerJoinTest {

    @Test
    public void peerJoinsAndHandshakeFillsTerminal() throws Exception {
        try (PeerFixture f = PeerFixture.joinPc("pc-1", "Desk PC", true)) {
            ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
            TerminalGroup group = cm.findGroupOf(f.terminal);
            assertNotNull(group);
            assertEquals(2, group.getState());
            assertEquals("Desk PC", f.terminal.getModel());
            Terminal local = cm.getLocalTerminal();
            assertTrue(local.getMsgPort() > 0 && local.getHttpPort() > 0);
            assertEquals(local.getHttpPort(), f.received(HandshakeMessage.class).fileServerPort);
        }
    }
}
