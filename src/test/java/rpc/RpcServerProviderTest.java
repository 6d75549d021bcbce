package rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.settings.SettingsSearchProvider;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import com.xiaomi.mirror.message.MessageDispatchTest;

import idm.AccountGroupInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.CapabilityChecker;

/**
 * Job: a peer's JSON request to the app's HTTP server on /content/AUTHORITY/... reaches an exported
 * local content provider through RpcServerProvider, and the rows come back as JSON; a provider
 * that is not exported, or a device where remote resolving is off, refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcServerProviderTest {

    private Terminal peer;

    @Before
    public void peerJoins() throws Exception {
        Mirror.getApp().createServices();
        peer = Terminal.forId("peer-rpc");
        peer.setAddress(InetAddress.getByName("127.0.0.2"));
        ConnectionManagerImpl connections = ConnectionManagerImpl.getInstance();
        connections.joinGroup(AccountGroupInfo.create(peer));
        connections.onAddTerminal((TerminalGroup) connections.getGroups().get(connections.getGroups().size() - 1), peer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void remoteResolving(boolean enabled) {
        SharedPreferencesUtils.setRemoteResolverEnabled(Mirror.getApp(), enabled);
        // The start does not load the stored settings yet (requested from core).
        CapabilityChecker.init();
        ConnectionManagerImpl.getInstance().initSessions(false);
    }

    /** Sends one HTTP request from the peer's address to the app's HTTP server; returns the response. */
    private String request(String path, JSONObject body) throws Exception {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        try (Socket socket = MessageDispatchTest.peerSocket(peer.getAddress(),
                ConnectionManagerImpl.getInstance().getLocalTerminal().getHttpPort())) {
            String head = "GET " + path + " HTTP/1.1\r\nHost: app\r\nConnection: close\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + json.length + "\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(json);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            return response.toString("UTF-8");
        }
    }

    @Test
    public void peerQueriesAnExportedProvider() throws Exception {
        remoteResolving(true);
        String response = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q1").put("type", "query"));

        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        JSONObject result = new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
        assertEquals("q1", result.getString("id"));
        JSONArray projection = result.getJSONArray("projection");
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS.length, projection.length());
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS[0], projection.getString(0));
        assertEquals(result.getInt("size"), result.getJSONArray("rows").length());
    }

    @Test
    public void providersNotExportedAndDisabledResolvingAreRefused() throws Exception {
        remoteResolving(true);
        String notExported = request("/content/com.xiaomi.mirror.fileprovider/cache/a.txt",
                new JSONObject().put("id", "q2").put("type", "query"));
        assertTrue(notExported, notExported.startsWith("HTTP/1.1 403"));

        remoteResolving(false);
        String disabled = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q3").put("type", "query"));
        assertTrue(disabled, disabled.startsWith("HTTP/1.1 404"));
    }
}
