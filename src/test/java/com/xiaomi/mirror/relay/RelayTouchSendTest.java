/*
 * Covers NFC touch transfer in both directions against a simulated PC peer. In the sending test,
 * the peer is scripted to answer the advanced-link request. A content-provider call with the tag's
 * Bluetooth address and a file list starts the send, and the resulting TouchFileMessage is checked
 * for the file's name, size and URL. In the receiving test, the peer serves a file while the share
 * directory is replaced by a plain file. The app must then show the failure toast and still keep
 * the file in its NFC cache. The directory is restored in finally.
 */
package com.xiaomi.mirror.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.mirror.util.CacheDirUtils;

import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.TouchFileMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** NFC touch-to-send: the phone touches a joined PC's tag (its Bluetooth address) with a file; the PC readies its link and gets the file offer. */
@RunWith(RobolectricTestRunner.class)
public class RelayTouchSendTest {

    @Test
    public void touchedPcGetsTheFileOffer() throws Exception {
        Mirror app = PeerFixture.startApp();
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        File photo = new File(app.getFilesDir(), "tapped.jpg");
        // Writing bytes gives the file a nonzero length, which the size assertion compares
        // against.
        Files.write(photo.toPath(), "touch".getBytes());
        try (PeerFixture f = PeerFixture.joinPc("pc-touch", "Touch PC", true)) {
            // The PC readies its advanced link when asked (event 16) and says so (event 17, 1).
            f.link.setOnMessage(m -> {
                if (m instanceof SimpleEventMessage && ((SimpleEventMessage) m).event == 16) {
                    try {
                        // The response reuses the request's session id so the app can match it to
                        // its request; the checked exception is rethrown unchecked because the
                        // listener lambda cannot throw it.
                        f.send(SimpleEventMessage.prepareAdvancedConnectionResponseMessage(((SimpleEventMessage) m).sessionId, 1));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            Bundle touch = new Bundle();
            touch.putString("btMac", "00:11:22:33:44:55");
            ArrayList<Uri> files = new ArrayList<>();
            files.add(Uri.fromFile(photo));
            touch.putParcelableArrayList("fileList", files);
            touch.putInt("deviceType", 3);
            // Starts the send through the app's call provider by URI and method name, the entry
            // point an outside caller reaches through ContentResolver.call.
            app.getContentResolver().call(Uri.parse("content://com.xiaomi.mirror.callprovider"), "sendFileByBtMac", null, touch);
            PeerFixture.await("file offer", () -> f.received(TouchFileMessage.class) != null);
            TouchFileMessage offer = f.received(TouchFileMessage.class);
            assertEquals("tapped.jpg", offer.clipData.fileList.get(0).name);
            assertEquals(photo.length(), offer.clipData.fileList.get(0).size);
            // The offer locates the file by a URL on the file API path rather than by the phone's
            // local path.
            assertTrue(offer.clipData.fileList.get(0).url.contains("/api/1.0/file?"));
        }
    }

    /** A PC touches this phone with a file; when it can't be copied into MiShare, the user is told and the received file stays. */
    @Test
    public void fileThatCannotBeSharedStaysReceived() throws Exception {
        File share = CacheDirUtils.miShareDir;
        File aside = new File(share.getPath() + ".aside");
        try (PeerFixture f = PeerFixture.joinPc("pc-touching", "Touching PC", true)) {
            f.link.connectAdvanced();
            // The test waits for the terminal's flags to show the advanced link (bit value 2)
            // before sending, so the transfer starts on that link.
            PeerFixture.await("advanced link", () -> (f.terminal.getFlags() & 2) != 0);
            File sent = File.createTempFile("sent", ".txt");
            sent.deleteOnExit();
            Files.write(sent.toPath(), "touch sent".getBytes());
            // a plain file holds MiShare's place, so the copy there fails
            share.renameTo(aside);
            Files.write(share.toPath(), new byte[0]);
            TouchFileMessage touch = new TouchFileMessage();
            touch.sessionId = 8;
            touch.clipData = new ClipDataMessage();
            ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
            file.name = "sent.txt";
            file.size = sent.length();
            // The peer serves the temp file itself and returns a URL addressed to this terminal,
            // which the app then fetches from.
            file.url = f.peer.shareFile(f.terminal.getAddress(), sent);
            touch.clipData.fileList.add(file);
            f.send(touch);
            String failed = f.app.getString(R.string.receive_file_failure);
            PeerFixture.await("failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            // Walks the NFC cache recursively because the received file may sit in a subfolder.
            assertTrue(Files.walk(CacheDirUtils.nfcCacheDir.toPath()).anyMatch(p -> p.endsWith("sent.txt")));
        } finally {
            // Order matters: the placeholder file has to be deleted before the saved directory can
            // be renamed back into its place.
            share.delete();
            aside.renameTo(share);
            CacheDirUtils.clearCache(2);
        }
    }
}
