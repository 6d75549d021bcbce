package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An outgoing request to a joined peer picks its pool by priority; an untrusted
 * peer with only a basic link must first get the advanced link, and the request fails when it
 * does not come within 5 s; an unknown priority gets no connection.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestConnectionTest {

    private static Request request(PeerFixture f, int priority) {
        return new Request.RequestBuilder().setTerminal(f.terminal).setPriority(priority)
                .setUrl("mirror://" + f.terminal.getId() + "/version").build();
    }

    @Test
    public void untrustedBasicPeerWaitsForAdvancedLink() throws Exception {
        try (PeerFixture f = PeerFixture.joinPc("pc-out", "Out PC", true)) {
            ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
            assertNull(cm.requestConnection(request(f, 7)));
            long start = System.currentTimeMillis();
            try {
                cm.requestConnection(request(f, 1));
                fail("request went out without an advanced link");
            } catch (IOException e) {
                assertEquals("request Adv fail", e.getMessage());
            }
            assertTrue(System.currentTimeMillis() - start >= 5000);
        }
    }
}
