package com.xiaomi.mirror.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A joined PC with its advanced link shares a file; the app's clipboard names it by
 * a RemoteProvider URI, whose query lists the file and whose open reads its bytes from the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteProviderTest {

    @Test
    public void peerFileIsListedAndRead() throws Exception {
        try (PeerFixture pc = PeerFixture.joinPc("pc-files", "Desk PC", true)) {
            pc.link.connectAdvanced();
            PeerFixture.await("advanced link", () -> (pc.terminal.getFlags() & 2) != 0);
            byte[] content = "minutes of the meeting".getBytes();
            File shared = File.createTempFile("minutes", ".txt");
            shared.deleteOnExit();
            Files.write(shared.toPath(), content);
            ClipDataMessage.FileInfo file = new ClipDataMessage.FileInfo();
            file.name = "minutes.txt";
            file.size = content.length;
            file.url = pc.peer.shareFile(pc.terminal.getAddress(), shared);
            ClipboardMessage clip = new ClipboardMessage();
            clip.data = new ClipDataMessage();
            clip.data.fileList.add(file);
            pc.send(clip);
            ClipboardManager clipboard = pc.app.getSystemService(ClipboardManager.class);
            PeerFixture.await("clipboard set", clipboard::hasPrimaryClip);
            Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
            assertEquals("com.xiaomi.mirror.remoteprovider", uri.getAuthority());
            // the file manager pastes the clip
            try (ContentProviderClient client = pc.app.getContentResolver().acquireContentProviderClient(uri)) {
                shadowOf(client.getLocalContentProvider()).setCallingPackage("com.android.fileexplorer");
            }

            try (Cursor cursor = pc.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("minutes.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(content.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            // a URI the mapper no longer knows (e.g. kept from an earlier run) names nothing
            assertNull(pc.app.getContentResolver().query(Uri.parse("content://com.xiaomi.mirror.remoteprovider/remote/gone/7"),
                    null, null, null, null));
            // read through the descriptor: the close-status channel that fromFd adds reads as dead on this host
            try (ParcelFileDescriptor fd = pc.app.getContentResolver().openFileDescriptor(uri, "r")) {
                assertArrayEquals(content, new FileInputStream(fd.getFileDescriptor()).readAllBytes());
            }
        }
    }
}
