/*
 * Checks that a PC's recent-files request, and a later re-query, each send the peer a
 * RecentMessage built from rows served by a test provider registered under the file manager's
 * authority. The provider reads the static path and copies fields on every query, so each test
 * sets them before registering it. SentMessages replaces the app's message manager, and the
 * assertions read the newest RecentMessage it captured. Because static fields outlive a test, the
 * second test puts copies back to 1 in a finally block.
 */
package com.xiaomi.mirror.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.recent.RecentFilesHelper;
import app.recent.RecentFilesListener;

/** The PC asks for recent files; the file manager's newest rows go back to it with their sizes. */
@RunWith(RobolectricTestRunner.class)
public class RelayRecentFilesTest {

    /** The file manager's recent-files table, as its provider serves it. */
    public static class FileManagerRows extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance; every
         * row names this file.
         */
        static String path;
        /**
         * Rows returned per query, all for the same path; defaults to 1.
         */
        static int copies = 1;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow whatever projection the caller passes, while the values below are
            // positional (id, name, path, time, size); a projection of another width makes addRow
            // throw IllegalArgumentException.
            MatrixCursor rows = new MatrixCursor(projection);
            // Ids run 1..copies, so copies = 3 gives rows 1, 2 and 3, identical apart from the id.
            for (int i = 1; i <= copies; i++) {
                // The time is taken at each query, so every row reads as just modified; the 2048
                // matches the bytes written by the first test.
                rows.addRow(new Object[]{(long) i, new File(path).getName(), path, System.currentTimeMillis(), 2048L});
            }
            return rows;
        }

        // The file manager's table is read-only here.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pcUpdateRequestSendsNewestFiles() throws Exception {
        Mirror app = Mirror.getApp();
        // Writing 2048 zero bytes makes the file on disk and the provider's size column agree,
        // whichever one the app reads.
        File report = new File(app.getCacheDir(), "report.pdf");
        try (FileOutputStream fos = new FileOutputStream(report)) {
            fos.write(new byte[2048]);
        }
        FileManagerRows.path = report.getAbsolutePath();
        Robolectric.setupContentProvider(FileManagerRows.class, "com.android.fileexplorer.dao.filecontent.provider");
        Robolectric.buildService(MainService.class).create();
        // Installed after the service starts, so this recorder is the app's manager when the
        // request is handled.
        SentMessages out = new SentMessages(app);
        Terminal pc = SentMessages.joinPeer("pc-recent", "Windows", "");

        SimpleEventMessage update = new SimpleEventMessage(SimpleEventMessage.TYPE_UPDATE_RECENT_FILES);
        // The request is handled twice with the main looper drained in between, so work posted by
        // the first call has run before the second.
        new MessageHandlerImpl().handleMessage(pc, update);
        shadowOf(Looper.getMainLooper()).idle();
        new MessageHandlerImpl().handleMessage(pc, update);
        // Drains the listener's own thread so the query and the send finish before the assertions
        // read the recorder.
        shadowOf(RecentFilesHelper.getInstance().listener.thread.getLooper()).idle();

        RecentMessage recent = out.last(RecentMessage.class);
        assertEquals(pc, out.targets.get(out.targets.size() - 1));
        assertEquals("report.pdf", recent.files.fileList.get(0).name);
        assertEquals(2048, recent.files.fileList.get(0).size);
    }

    /** After the first list, only camera photos older than four days stop a later update. */
    @Test
    public void laterUpdateSendsPhotosTakenAnHourAgo() {
        Mirror app = Mirror.getApp();
        // Builds a camera-style name one hour old (3600000 ms), e.g. IMG_yyyyMMdd_HHmmss.jpg under
        // DCIM/Camera, well inside the four-day cut-off.
        String hourAgo = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(System.currentTimeMillis() - 3600000L);
        FileManagerRows.path = new File(app.getCacheDir(), "DCIM/Camera/IMG_" + hourAgo + ".jpg").getAbsolutePath();
        FileManagerRows.copies = 3;
        try {
            Robolectric.setupContentProvider(FileManagerRows.class, "com.android.fileexplorer.dao.filecontent.provider");
            Robolectric.buildService(MainService.class).create();
            SentMessages out = new SentMessages(app);
            SentMessages.joinPeer("pc-photos", "Windows", "");

            RecentFilesListener listener = new RecentFilesListener();
            listener.queryRecentFiles(app);
            // Clearing after the first query leaves only what the second query sends for last() to
            // find.
            out.sent.clear();
            listener.queryRecentFiles(app);

            RecentMessage recent = out.last(RecentMessage.class);
            assertNotNull("the later update was cancelled", recent);
            // Three rows in the provider must give three files in the later update.
            assertEquals(3, recent.files.fileList.size());
        } finally {
            FileManagerRows.copies = 1;
        }
    }
}
