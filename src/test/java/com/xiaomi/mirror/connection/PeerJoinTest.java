/*
 * Drives a PC peer through joining and checks the connection manager singleton's group, local
 * terminal and history afterward. PeerFixture links the peer to the app over IDM, and each test
 * holds its peer in try-with-resources so the fixture closes when the test ends. Timing runs on
 * Robolectric's main looper, which the second test pushes past the handshake deadline, and on
 * PeerFixture.await polling the link's status. The third test starts the app itself, adds a
 * listener that judges each joining PC, and then joins two peers one after the other.
 */
package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.HandshakeMessage;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A PC peer links over IDM, the app joins it, the servers publish their ports, the handshake fills its Terminal (and the connection history). */
@RunWith(RobolectricTestRunner.class)
public class PeerJoinTest {

    @Test
    public void peerJoinsAndHandshakeFillsTerminal() throws Exception {
        // joinPc's last argument says whether the peer sends its handshake; true here, while the
        // timeout test passes false.
        try (PeerFixture f = PeerFixture.joinPc("pc-1", "Desk PC", true)) {
            ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
            // findGroupOf returns null once a terminal has no group, which the other two tests
            // check; here a group must exist.
            TerminalGroup group = cm.findGroupOf(f.terminal);
            assertNotNull(group);
            assertEquals(2, group.getState());
            // The model is taken from the peer's handshake, so it equals the name passed to
            // joinPc.
            assertEquals("Desk PC", f.terminal.getModel());
            Terminal local = cm.getLocalTerminal();
            // Both ports must be positive, showing the local servers had published them by the
            // time the handshake went out.
            assertTrue(local.getMsgPort() > 0 && local.getHttpPort() > 0);
            // The peer's received handshake carries this device's HTTP port as fileServerPort.
            assertEquals(local.getHttpPort(), f.received(HandshakeMessage.class).fileServerPort);
            // the settings history page lists the joined PC
            HistoryTerminalManager.ConnectHistoryLog last = HistoryTerminalManager.get().getConnectHistoryLogs().get(0);
            // Entry 0 of the history list is the one expected to be this PC.
            assertEquals("pc-1", last.getId());
            assertEquals("Desk PC", last.getName());
        }
    }

    /** No handshake in 10 s: the group is exited, the listeners hear it and the peer's IDM link is dropped. */
    @Test
    public void missingHandshakeEndsGroupAndDisconnectsPeer() throws Exception {
        // With false the peer never sends a handshake, so only the 10 s timeout can end the group.
        try (PeerFixture f = PeerFixture.joinPc("pc-2", "Silent PC", false)) {
            List<String> heard = new CopyOnWriteArrayList<>();
            // A CopyOnWriteArrayList lets callbacks add from any thread while the test thread
            // reads the list.
            ConnectionManagerImpl.getInstance().addListener(new GroupListener() {
                @Override public void onGroupMemberUpdated(int code, TerminalGroup group, Terminal terminal) { heard.add("message" + code); }
                @Override public void onTerminalJoined(TerminalGroup group, Terminal terminal) { heard.add("joined"); }
                @Override public void onGroupJoined(TerminalGroup group) { heard.add("changed"); }
                @Override public void onLocalChanged(MirrorCallbackExt info, Terminal terminal) { heard.add("local"); }
                @Override public void onGroupExited(TerminalGroup group) { heard.add("updated"); }
            });
            // Advancing the main looper 11 s passes the 10 s deadline without waiting in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // The link drop follows asynchronously, so the test polls for status 1 instead of
            // checking at once.
            PeerFixture.await("peer disconnected", () -> f.link.getStatus() == 1);
            assertNull(ConnectionManagerImpl.getInstance().findGroupOf(f.terminal));
            // onGroupMemberUpdated with code 2 is recorded as "message2"; the whole list becomes
            // the failure message.
            assertTrue(heard.toString(), heard.contains("message2"));
        }
    }

    /** A PC whose link awaits confirmation: the listener is asked, rejectJoin refuses one PC, acceptJoin admits the next. */
    @Test
    public void listenerRejectsOnePcAndAcceptsTheNext() throws Exception {
        PeerFixture.startApp();
        ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
        // From onTerminalJoined, ids starting with "bad" go to rejectJoin and all others to
        // acceptJoin.
        cm.addListener(new GroupListener() {
            @Override public void onGroupMemberUpdated(int code, TerminalGroup group, Terminal terminal) { }
            @Override public void onTerminalJoined(TerminalGroup group, Terminal terminal) {
                if (terminal.getId().startsWith("bad")) {
                    cm.rejectJoin(group, terminal);
                } else {
                    cm.acceptJoin(group, terminal);
                }
            }
            @Override public void onGroupJoined(TerminalGroup group) { }
            @Override public void onLocalChanged(MirrorCallbackExt info, Terminal terminal) { }
            @Override public void onGroupExited(TerminalGroup group) { }
        });
        // join is called with explicit arguments, not through joinPc, so the link awaits
        // confirmation; false sends no handshake.
        try (PeerFixture bad = PeerFixture.join("bad-pc", "Bad PC", 3, PeerFixture.PC_CLIENT, 2, false)) {
            // After rejection the link may end at status 3 or 1, so either ends the wait.
            PeerFixture.await("rejected", () -> bad.link.getStatus() == 3 || bad.link.getStatus() == 1);
            assertNull(cm.findGroupOf(bad.terminal));
        }
        // The bad peer's fixture is closed before this one opens, so the two joins never overlap.
        try (PeerFixture good = PeerFixture.join("good-pc", "Good PC", 3, PeerFixture.PC_CLIENT, 2, false)) {
            PeerFixture.await("accepted", () -> good.link.getStatus() == 0);
            assertNotNull(cm.findGroupOf(good.terminal));
        }
    }
}
