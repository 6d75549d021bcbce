package rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.exception.BadPositionException;
import app.exception.ChainedException;
import app.http.RequestHeaders;
import app.remote.RemoteFileProvider;
import app.remote.ResourceManagerImpl;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.HttpMethod2;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.settings.SettingsSearchProvider;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.CapabilityChecker;

/**
 * Job: a peer's JSON request on the HTTP route /content/AUTHORITY/... reaches an exported local
 * content provider through RpcServerProvider, and the rows come back as JSON; a provider that is
 * not exported, or a device where remote resolving is off, refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcServerProviderTest {

    private EmbeddedChannel channel;

    @Before
    public void start() {
        Mirror.getApp().createServices();
        // The HTTP server's own handler stands first in a request's pipeline; the route adds the
        // JSON codec and the provider handler after it.
        channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter()) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("10.0.0.9", 40000);
            }
        };
    }

    private static void remoteResolving(boolean enabled) {
        SharedPreferencesUtils.setRemoteResolverEnabled(Mirror.getApp(), enabled);
        // The start does not load the stored settings yet (requested from core).
        CapabilityChecker.init();
    }

    /** Opens the route as the HTTP server does for a request to path, then sends the JSON body. */
    private void request(String path, HttpMethod2 method, JSONObject body) throws Exception {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        headers.set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
        headers.set(HttpHeaderNames.CONTENT_LENGTH, json.length);
        Uri uri = Uri.parse(path).buildUpon().scheme("http").encodedAuthority("localhost").build();
        RemoteFileProvider.Callback route = ResourceManagerImpl.getInstance().findHandler(uri);
        route.onOpen(uri.toString(), new NettyRequest(Terminal.forId("peer-rpc"),
                ConnectionManagerImpl.getInstance().getLocalTerminal(), uri.toString(), 1, method,
                new RequestHeaders(headers), channel));
        channel.writeInbound(Unpooled.wrappedBuffer(json));
    }

    @Test
    public void peerQueriesAnExportedProvider() throws Exception {
        remoteResolving(true);
        request("/content/com.xiaomi.mirror.settings.search/search", HttpMethod2.GET,
                new JSONObject().put("id", "q1").put("type", "query"));

        HttpResponse response = channel.readOutbound();
        assertEquals(200, response.status().code());
        ByteBuf content = ((HttpContent) channel.readOutbound()).content();
        JSONObject result = new JSONObject(content.toString(StandardCharsets.UTF_8));
        assertEquals("q1", result.getString("id"));
        JSONArray projection = result.getJSONArray("projection");
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS.length, projection.length());
        assertEquals(SettingsSearchProvider.SearchContract.SEARCH_RESULT_COLUMNS[0], projection.getString(0));
        assertEquals(result.getInt("size"), result.getJSONArray("rows").length());
    }

    @Test
    public void providersNotExportedAndDisabledResolvingAreRefused() throws Exception {
        remoteResolving(true);
        request("/content/com.xiaomi.mirror.fileprovider/cache/a.txt", HttpMethod2.GET,
                new JSONObject().put("id", "q2").put("type", "query"));
        Object refused = channel.readOutbound();
        assertTrue(String.valueOf(refused), refused instanceof RpcException);
        assertTrue(((RpcException) refused).getThrowable() instanceof BadPositionException);

        remoteResolving(false);
        try {
            request("/content/com.xiaomi.mirror.settings.search/search", HttpMethod2.GET,
                    new JSONObject().put("id", "q3").put("type", "query"));
            throw new AssertionError("route opened while remote resolving is off");
        } catch (ChainedException expected) {
            // HttpServerHandler answers this with 404.
        }
    }
}
