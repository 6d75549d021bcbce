/*
 * Watches the file explorer's file-content provider from a background handler thread and sends the
 * newest files to the terminal returned by findPcTerminal. start creates the thread, registers a
 * content observer and queues a first query. Each change notification reschedules a refresh 500 ms
 * later. queryRecentFiles reads up to three rows newest first, adds thumbnails for file types 0
 * and 2, and may cancel the update when old type-0 files fill the window. It then grants read and
 * write permission on the row URIs, and sendRecentMessage packs the rows into a RecentMessage.
 * firstQuery controls whether the old-file check runs.
 */
package app.recent;

import app.mirror.util.SystemUtils;
import app.remote.ResourceManagerImpl;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RecentMessage;

import java.io.File;
import java.util.ArrayList;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.MediaTypeUtils;
import com.xiaomi.mirror.utils.TimeUtils;

public class RecentFilesListener {

    public static final Uri fileUri = new Uri.Builder().scheme("content")
            .authority("com.android.fileexplorer.dao.filecontent.provider")
            .path("fileitem")
            .build();

    /**
     * Width and height passed to getThumbnail for every thumbnail.
     */
    public static final Point thumbnailSize = new Point(43, 53);

    /**
     * A non-null thread marks the listener as started: start returns early while it is set, and
     * stop clears it.
     */
    public HandlerThread thread;
    public Handler handler;

    public RecentFilesObserver observer;

    /**
     * While true, queryRecentFiles skips the old-file check. sendRecentMessage clears it once a
     * terminal is found, and resetFirstQuery sets it again.
     */
    public boolean firstQuery = true;

    /**
     * Kept as one instance so that removeCallbacks in onChange can cancel a pending run. It
     * queries with the observer's context and logs any exception instead of letting it escape.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (observer != null && observer.context != null) {
                    queryRecentFiles(observer.context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public RecentFilesListener() {

    }

    /**
     * Runs on the handler thread started by start.
     */
    public final void queryRecentFiles(Context context) {
        // count rises before the name and path checks, so a row that ends the scan still uses up
        // one of the three slots.
        int count = 0;
        ArrayList<RecentFileInfo> fileInfos = new ArrayList<>();
        ArrayList<Uri> filePaths = new ArrayList<>();
        Cursor cursor =
                context.getContentResolver().query(fileUri, new String[]{"_id", "FILE_NAME", "FILE_ABSOLUTE_PATH", "MODIFY_TIME", "FILE_SIZE"}, null, null, "MODIFY_TIME DESC");

        if (cursor == null) {
            MirrorLogger.error3("RecentFilesListener", "queryRecentFiles, cursor is null");
            return;
        }

        // Seconds, to match the create times, which are divided by 1000 below.
        long nowTime = System.currentTimeMillis() / 1000;

        boolean tooManyOldFiles = false;

        int skipFourdays = 0;

        int allowSkipFourDays = 3;
        while (cursor.moveToNext()) {

            if (count >= 3) {
                break;
            }

            count++;

            int columnUri = cursor.getColumnIndex("_id");
            long id = cursor.getLong(columnUri);

            int columnFileName = cursor.getColumnIndex("FILE_NAME");
            String fileName = cursor.getString(columnFileName);

            // An empty name or path ends the whole scan, not only that row. Rows collected before
            // it are still granted and sent.
            if (TextUtils.isEmpty(fileName)) {
                break;
            }

            int columnFilePath = cursor.getColumnIndex("FILE_ABSOLUTE_PATH");
            String filePath = cursor.getString(columnFilePath);

            if (TextUtils.isEmpty(filePath)) {
                break;
            }

            int columnModify = cursor.getColumnIndex("MODIFY_TIME");
            long modifyTime = cursor.getLong(columnModify);

            RecentFileInfo fileInfo = new RecentFileInfo();
            fileInfo.uri = ContentUris.withAppendedId(fileUri, id);
            File file = new File(filePath);
            // Size comes from the file on disk, not from the FILE_SIZE column, and is 0 when the
            // file does not exist.
            fileInfo.size = file.length();
            fileInfo.name = fileName;

            // The type is looked up from the file name's extension.
            int fileType = MediaTypeUtils.getFileTypeByName(CacheDirUtils.getFileExtension(fileName));

            if (fileType == 0 || fileType == 2) {

                // older camera or screenshot files count towards the limit; reaching it cancels this update
                if (fileType == 0 && !firstQuery) {

                    // Defaults to now, so a path with neither Camera nor Screenshots in it gives
                    // phonePass 0 and is never counted as old.
                    long createTime = nowTime;

                    if (filePath.contains("Camera")) {
                        createTime = TimeUtils.getCreateTimeDCIM(fileName) / 1000;

                    } else if (filePath.contains("Screenshots")) {
                        createTime = TimeUtils.getCreateTimeScreenshot(fileName) / 1000;
                    }

                    long phonePass = nowTime - createTime;

                    // The threshold is in seconds and equals four days. Example: a Camera file named
                    // for 10 s ago gives phonePass 10 and does not count. Because at most three rows
                    // are read, the update is cancelled only when all three are old type-0 files.
                    if (phonePass > 4 * 24 * 60 * 60 && ++skipFourdays >= allowSkipFourDays) {
                        tooManyOldFiles = true;
                        break;
                    }
                }

                // Type-0 files that are old but stay under the limit still get a thumbnail.
                fileInfo.thumbnail = RecentFilesHelper.getInstance().getThumbnail(filePath, thumbnailSize.x, thumbnailSize.y);
            }

            fileInfos.add(fileInfo);
            filePaths.add(fileInfo.uri);
            MirrorLogger.debug3("RecentFilesListener", "queryRecentFiles, " + fileInfo + "; modifyTime:" + modifyTime + ", fileAbsolutePath:" + filePath);
        }

        cursor.close();

        // A cancelled update sends nothing and grants no permissions.
        if (tooManyOldFiles) {
            return;
        }
        // Permissions are granted before the message goes out, using the file explorer's uid and
        // the current user.
        Mirror.getInstance().getMirrorManager().grantUriPermissionsToPackage(
                filePaths,
                SystemUtils.getPackageUid(Mirror.getInstance().getPackageManager(), "com.android.fileexplorer"),
                Mirror.getInstance().getPackageName(),
                SystemUtils.getCurrentUserId(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        sendRecentMessage(fileInfos);
    }

    public void resetFirstQuery() {
        this.firstQuery = true;
    }

    public final void sendRecentMessage(ArrayList<RecentFileInfo> fileInfos) {
        RecentMessage message = MessageFactory.obtain(RecentMessage.class);
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        for (RecentFileInfo recentFileInfo : fileInfos) {
            ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
            fileInfo.url = ResourceManagerImpl.getInstance().toUrlString(recentFileInfo.uri);
            fileInfo.size = recentFileInfo.size;
            fileInfo.name = recentFileInfo.name;
            fileInfo.icon = ImageUtils.toPngBytes(recentFileInfo.thumbnail);
            clipDataMessage.fileList.add(fileInfo);
        }

        message.files = clipDataMessage;

        // firstQuery is cleared only when a terminal exists. Queries made while no terminal is
        // connected keep skipping the old-file check.
        if (ConnectionManagerImpl.getInstance().findPcTerminal() != null && firstQuery) {
            firstQuery = false;
        }

        // findPcTerminal is called again here, and its result is used as the destination.
        MessageManagerImpl.get().send(message, ConnectionManagerImpl.getInstance().findPcTerminal(), null);
    }

    public class RecentFilesObserver extends ContentObserver {

        public final Context context;

        public RecentFilesObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            MirrorLogger.debug3("RecentFilesListener", "onChange, selfChange:" + selfChange + ", uri:" + uri);

            // The field is copied because stop can set handler to null from another thread between
            // the check and the use.
            Handler h = handler;
            if (h != null) {
                h.removeCallbacks(refreshTask);
                // Debounce: three changes 100 ms apart remove two pending runs and lead to one
                // query 500 ms after the last change.
                h.postDelayed(refreshTask, 500);
            }
        }
    }

    public void start(Context context) {

        // A second start does nothing, and the context passed to it is ignored.
        if (thread != null) {
            return;
        }

        thread = new HandlerThread("RecentFilesListener", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new Handler(thread.getLooper());
        // A new observer is created on each start, bound to the current handler and context.
        observer = new RecentFilesObserver(context, handler);

        // With notifyForDescendants true, changes to child URIs of fileitem also trigger onChange.
        context.getContentResolver().registerContentObserver(fileUri, true, observer);

        // The first query runs on the handler thread instead of the caller's thread.
        handler.post(() -> queryRecentFiles(context));

    }

    /**
     * The observer is unregistered; start creates a new one. quit() discards a refreshTask
     * that has not run yet.
     */
    public void stop(Context context) {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
        }

        if (thread != null) {
            thread.quit();
            thread = null;
        }

        handler = null;
    }

    /**
     * One provider row, turned into a ClipDataMessage.FileInfo by sendRecentMessage.
     */
    public static class RecentFileInfo {
        public Uri uri;
        public String name;
        public long size;
        public Bitmap thumbnail;

        @Override
        public String toString() {
            return "RecentFileInfo{" +
                    "url=" + uri +
                    ", name='" + name + '\'' +
                    ", size=" + size +
                    ", thumbnail=" + thumbnail +
                    '}';
        }
    }

}
