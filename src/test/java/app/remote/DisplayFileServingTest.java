/*
 * Joins a PC peer and accepts it so the connection manager's HTTP reception exists, writes a cache
 * file, and asks ResourceManagerImpl to translate its FileProvider content URI into a file-list
 * entry. The URL in that entry is then requested over HTTP, and the raw response is checked for a
 * 200 status and the file's text.
 */
package app.remote;

import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;

import app.http.HttpServerHandlerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * File serving: a file this phone shares is handed to the peer as the URL ResourceManagerImpl
 * maps it to; the joined peer's HTTP request for that URL is served with the file's content.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayFileServingTest {

    @Test
    public void sharedFileIsServedToThePeerOverHttp() throws Exception {
        try (PeerFixture f = PeerFixture.join("pc-serve", "Serving PC", 3, PeerFixture.PC_CLIENT, 2, true)) {
            ConnectionManagerImpl cm = ConnectionManagerImpl.getInstance();
            // The join is accepted within the group the connection manager finds for this
            // terminal. Without it the link is never in the state the wait below expects.
            cm.acceptJoin(cm.findGroupOf(f.terminal), f.terminal);
            // Serving needs both conditions: the link reports status 0 and httpReception is set.
            // Otherwise the request below could find no server.
            PeerFixture.await("accepted", () -> f.link.getStatus() == 0 && cm.httpReception != null);
            File shared = new File(f.app.getCacheDir(), "notes.txt");
            Files.write(shared.toPath(), "meeting at ten".getBytes(StandardCharsets.UTF_8));
            // The authority must be the one the app's FileProvider declares, or getUriForFile
            // finds no root for the cache file.
            Uri content = FileProvider.getUriForFile(f.app, "com.xiaomi.mirror.fileprovider", shared);

            ClipDataMessage offer = ResourceManagerImpl.getInstance().translateClipData(0, ClipData.newRawUri("", content));
            Uri url = Uri.parse(offer.fileList.get(0).url);
            // Only the encoded path and query of the offered URL are reused, so the request
            // reaches whatever handler the URL names regardless of its host part.
            String got = HttpServerHandlerTest.http("127.0.0.2", "GET", url.getEncodedPath() + "?" + url.getEncodedQuery());
            // The whole raw response is passed as the assertion message, so a failure shows what
            // the server returned.
            assertTrue(got, got.startsWith("HTTP/1.1 200"));
            assertTrue(got, got.endsWith("meeting at ten"));
        }
    }
}
