/*
 * Robolectric tests that play a joined PC peer sending raw HTTP/1.1 requests with JSON bodies to
 * the app's HTTP server on /content/AUTHORITY/path, then read back the status line and JSON body.
 * Before each test remote resolving is switched on and the peer joins with an address; after each
 * test the fixture is closed. Checks cover a plain query against the settings search provider,
 * paging with a queryId, which serialized query arguments are rebuilt, and refusals: 403 for a
 * provider that asks a permission or is not exported, and 404 for a disallowed argument type or
 * when remote resolving is off.
 */
package rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.MessageDispatchTest;
import com.xiaomi.mirror.remoteresolver.BundleUtils;
import com.xiaomi.mirror.settings.SettingsSearchProvider;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.CapabilityChecker;

/**
 * A peer's JSON request to the app's HTTP server on /content/AUTHORITY/... reaches an exported
 * local content provider through RpcServerProvider, and the rows come back as JSON; a provider
 * that is not exported or asks a permission, or a device where remote resolving is off, refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcServerProviderTest {

    /**
     * Created fresh in peerJoins and closed in peerLeaves, so each test gets its own joined peer.
     */
    private PeerFixture fixture;

    @Before
    public void peerJoins() throws Exception {
        // Every test starts with remote resolving on, whatever an earlier test set.
        remoteResolving(true);
        fixture = PeerFixture.joinPc("pc-rpc", "Desk PC", true);
        // The fixture's IDM link carries no Wi-Fi config, so the peer's address is not set yet
        // (asked of connection); the peer is at 127.0.0.2.
        if (fixture.terminal.getAddress() == null) {
            fixture.terminal.setAddress(InetAddress.getByName("127.0.0.2"));
        }
    }

    @After
    public void peerLeaves() throws Exception {
        fixture.close();
    }

    private static void remoteResolving(boolean enabled) {
        SharedPreferencesUtils.setRemoteResolverEnabled(Mirror.getApp(), enabled);
        // The app reads the stored settings when it starts (Mirror.init); read them again, as a
        // restart would.
        CapabilityChecker.init();
    }

    /** Sends one HTTP request from the peer's address to the app's HTTP server; returns the response. */
    private String request(String path, JSONObject body) throws Exception {
        // The body is encoded first so Content-Length counts UTF-8 bytes, not characters.
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        try (Socket socket = MessageDispatchTest.peerSocket(fixture.terminal.getAddress(),
                ConnectionManagerImpl.getInstance().getLocalTerminal().getHttpPort())) {
            // Connection: close lets the server end the stream after replying, which is what ends
            // the read loop below.
            String head = "GET " + path + " HTTP/1.1\r\nHost: app\r\nConnection: close\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\nContent-Length: " + json.length + "\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(json);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream; the whole response, headers included,
            // is returned as UTF-8 text.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            return response.toString("UTF-8");
        }
    }

    @Test
    public void peerQueriesAnExportedProvider() throws Exception {
        String response = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q1").put("type", "query"));

        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        // The JSON body starts four characters past the first blank line, the CRLF CRLF that ends
        // the headers.
        JSONObject result = new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
        assertEquals("q1", result.getString("id"));
        JSONArray projection = result.getJSONArray("projection");
        // The projection must list the provider's search result columns in order, checked by count
        // and first name, and size must equal the number of rows sent.
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS.length, projection.length());
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS[0], projection.getString(0));
        assertEquals(result.getInt("size"), result.getJSONArray("rows").length());
    }

    @Test
    public void peerPullsRowsBeyondTheFirstWindow() throws Exception {
        String first = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q4").put("type", "query").put("expectedSize", 0));
        JSONObject window = new JSONObject(first.substring(first.indexOf("\r\n\r\n") + 4));
        assertTrue(first, window.has("queryId"));

        String next = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q5").put("type", "query-pull")
                        .put("queryId", window.getString("queryId")).put("pos", 0).put("expectedSize", 1));
        assertTrue(next, next.startsWith("HTTP/1.1 200"));
        JSONArray row = new JSONObject(next.substring(next.indexOf("\r\n\r\n") + 4))
                .getJSONArray("rows").getJSONArray(0);
        // Cells come typed, as in the first window.
        assertEquals(window.getJSONArray("rows").getJSONArray(0).getJSONObject(0).keys().next(),
                row.getJSONObject(0).keys().next());
    }

    /** Serializable, but of no JDK type. */
    static class Note implements Serializable {
        String text = "hello";
    }

    @Test
    public void serializedQueryArgsAreRebuiltOnlyFromJdkTypes() throws Exception {
        Bundle queryArgs = new Bundle();
        // A two-dimensional String array uses only JDK types, so the server rebuilds the arguments
        // and the query answers 200.
        queryArgs.putSerializable("rows", new String[][]{{"a", "b"}});
        String response = request("/content/com.xiaomi.mirror.settings.search/search", new JSONObject()
                .put("id", "q6").put("type", "query").put("queryArgs", BundleUtils.encode(queryArgs)));
        assertTrue(response, response.startsWith("HTTP/1.1 200"));

        // Adding a Note, a class outside the JDK, makes the same request answer 404.
        queryArgs.putSerializable("note", new Note());
        String other = request("/content/com.xiaomi.mirror.settings.search/search", new JSONObject()
                .put("id", "q7").put("type", "query").put("queryArgs", BundleUtils.encode(queryArgs)));
        assertTrue(other, other.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void providersThatAskAPermissionAreRefused() throws Exception {
        ProviderInfo contacts = new ProviderInfo();
        contacts.packageName = "com.android.providers.contacts";
        contacts.name = "com.android.providers.contacts.ContactsProvider2";
        contacts.authority = "com.android.contacts";
        contacts.exported = true;
        contacts.readPermission = "android.permission.READ_CONTACTS";
        contacts.writePermission = "android.permission.WRITE_CONTACTS";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = contacts.packageName;
        pkg.providers = new ProviderInfo[]{contacts};
        // Installing a package whose exported provider declares read and write permissions gives
        // the contacts authority a provider, and a peer request there must be refused with 403.
        shadowOf(Mirror.getApp().getPackageManager()).installPackage(pkg);

        String response = request("/content/com.android.contacts/contacts",
                new JSONObject().put("id", "q8").put("type", "query"));
        assertTrue(response, response.startsWith("HTTP/1.1 403"));
    }

    @Test
    public void providersNotExportedAndDisabledResolvingAreRefused() throws Exception {
        // The app's file provider is not exported, so the peer gets 403.
        String notExported = request("/content/com.xiaomi.mirror.fileprovider/cache/a.txt",
                new JSONObject().put("id", "q2").put("type", "query"));
        assertTrue(notExported, notExported.startsWith("HTTP/1.1 403"));

        // With remote resolving switched off, a request to the otherwise allowed search provider
        // gets 404.
        remoteResolving(false);
        String disabled = request("/content/com.xiaomi.mirror.settings.search/search",
                new JSONObject().put("id", "q3").put("type", "query"));
        assertTrue(disabled, disabled.startsWith("HTTP/1.1 404"));
    }
}
