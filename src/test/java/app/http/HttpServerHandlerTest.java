package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.connection.SslContexts;

import settings.CapabilityChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A joined peer's HTTP requests reach the handler their URI names; errors map to the coded statuses; strangers are cut off. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerHandlerTest {

    /** One request from the given local address to the app's HTTP server; returns what the server wrote before closing. */
    public static String http(String from, String method, String path) throws Exception {
        try (Socket plain = new Socket()) {
            plain.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            plain.setSoTimeout(10000);
            int port = ConnectionManagerImpl.getInstance().httpReception.getPort();
            plain.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // the peer speaks TLS when the app's links do, with the app's own context
            Socket socket = CapabilityChecker.isSslEnabled()
                    ? SslContexts.getSharedContext().getSocketFactory().createSocket(plain, "127.0.0.1", port, true) : plain;
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try {
                OutputStream out = socket.getOutputStream();
                out.write((method + " " + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    got.write(b, 0, n);
                }
            } catch (IOException closed) {
                // the server cut the link
            }
            return got.toString("UTF-8");
        }
    }

    @Test
    public void routesByUriAndMapsErrors() throws Exception {
        // an unverified PC link carries the peer's address, which the server maps to its Terminal;
        // accepting it (as the user does) starts the servers
        try (PeerFixture f = PeerFixture.join("pc-http", "Http PC", 3, PeerFixture.PC_CLIENT, 2, true)) {
            ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
            cm.acceptJoin(cm.findGroupOf(f.terminal), f.terminal);
            PeerFixture.await("accepted", () -> f.link.getStatus() == 0 && cm.httpReception != null);
            assertEquals(cm.httpReception.getPort(), cm.getLocalTerminal().getHttpPort());
            String version = http("127.0.0.2", "GET", "/version");
            assertTrue(version, version.startsWith("HTTP/1.1 200"));
            assertTrue(version, version.endsWith("170120"));
            String post = http("127.0.0.2", "POST", "/version");
            assertTrue(post, post.startsWith("HTTP/1.1 404"));
            String none = http("127.0.0.2", "GET", "/no/such/route");
            assertTrue(none, none.startsWith("HTTP/1.1 404"));
            assertEquals("", http("127.0.0.3", "GET", "/version"));
        }
    }
}
