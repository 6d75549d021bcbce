/*
 * Watches a content provider of recently used files and sends the newest entries to the PC
 * terminal as a recent-files message. startWatching registers an observer and posts an immediate
 * query on a background handler thread. Each later change is debounced by 500 ms before the next
 * query. A query reads at most three rows, newest first, and adds thumbnails for types 0 and 2. It
 * then requests URI grants for the collected entries and sends them. mIsFirstTime is set by reset
 * and cleared by a send that has a terminal; while it is false, an expiry check can drop a whole
 * batch.
 */
package com.xiaomi.mirror.recent;

import android.content.ContentResolver;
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
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RecentMessage;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.utils.FileUtils;
import com.xiaomi.mirror.utils.MimeUtils;
import com.xiaomi.mirror.utils.ProtocolUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;

public class RecentFilesListener {

    public static final String TAG = "RecentFilesListener";

    public static final Uri RECENT_URI = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority("com.android.fileexplorer.dao.filecontent.provider")
        .path("fileitem")
        .build();

    public static final String C_ID = "_id";
    public static final String C_FILE_NAME = "FILE_NAME";
    public static final String C_FILE_ABSOLUTE_PATH = "FILE_ABSOLUTE_PATH";
    public static final String C_MODIFY_TIME = "MODIFY_TIME";
    public static final String C_FILE_SIZE = "FILE_SIZE";

    public static final Point MICRO_SIZE = new Point(43, 53);
    public static final int QUERY_FILE_COUNTS = 3;
    /**
     * While true, type-0 files skip the expiry check, so a batch is never aborted for being stale.
     */
    public boolean mIsFirstTime = true;

    /**
     * Runs on its own background-priority HandlerThread, so queries and observer callbacks run off
     * the main thread, one at a time.
     */
    public final Handler mHandler;
    public RecentObserver mRecentObserver;

    /**
     * thumbnail stays null for types other than 0 and 2, and whenever the helper is unbound.
     */
    public static class RecentFileInfo {
        public Uri url;
        public long size;
        public String name;
        public Bitmap thumbnail;

        private RecentFileInfo() {
        }

        @Override public String toString() {
            return "RecentFileInfo{"
                + "url="
                + url
                + ", name='"
                + name
                + '\''
                + ", size="
                + size
                + ", thumbnail="
                + thumbnail
                + '}';
        }
    }

    public RecentFilesListener() {
        HandlerThread handlerThread = new HandlerThread("RecentFilesListener",
            Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    private void queryRecentFiles(Context context) {
        ArrayList<RecentFileInfo> recentFiles = new ArrayList<>();
        ArrayList<Uri> urls = new ArrayList<>();
        final String[] columns = {
                C_ID, C_FILE_NAME, C_FILE_ABSOLUTE_PATH, C_MODIFY_TIME, C_FILE_SIZE
        };
        Cursor cursor = context.getContentResolver()
            .query(RECENT_URI, columns, null, null, C_MODIFY_TIME + " DESC");

        if (cursor == null) {
            Log.e(TAG, "queryRecentFiles, cursor is null");
            return;
        }

        // Kept in seconds to match the creation times taken from file names, which are divided by
        // 1000 below.
        final long curTime = System.currentTimeMillis() / 1000;
        int fileCount = 0;
        int expiredCount = 0;
        boolean abort = false;
        try {
        // Both the row limit and the expiry counter stop at three, so an abort needs all three
        // rows to be expired type-0 files.
        while (cursor.moveToNext() && fileCount < QUERY_FILE_COUNTS) {
            fileCount++;
            long id = cursor.getLong(cursor.getColumnIndex(C_ID));
            String fileName = cursor.getString(cursor.getColumnIndex(C_FILE_NAME));
            // An empty name or path ends the scan but keeps the rows already gathered, and those
            // are still sent.
            if (TextUtils.isEmpty(fileName)) {
                break;
            }
            String fileAbsolutePath =
                cursor.getString(cursor.getColumnIndex(C_FILE_ABSOLUTE_PATH));
            if (TextUtils.isEmpty(fileAbsolutePath)) {
                break;
            }
            long modifyTime = cursor.getLong(cursor.getColumnIndex(C_MODIFY_TIME));

            RecentFileInfo recentFile = new RecentFileInfo();
            recentFile.url = ContentUris.withAppendedId(RECENT_URI, id);
            // Size is read from the file on disk, so a missing file reports 0.
            recentFile.size = new File(fileAbsolutePath).length();
            recentFile.name = fileName;
            String extension = FileUtils.getFileExt(fileName);
            int fileType = MimeUtils.guessFileTypeFromExtension(extension);

            // Types other than 0 and 2 are sent without a thumbnail and never count toward expiry.
            if (fileType != 0 && fileType != 2) {
                recentFiles.add(recentFile);
                urls.add(recentFile.url);
                Log.d(TAG, "queryRecentFiles, " + recentFile
                    + "; modifyTime:" + modifyTime
                    + ", fileAbsolutePath:" + fileAbsolutePath);
                continue;
            }

            // After the first query, stop once three files of type 0 are older than 3 seconds
            if (fileType == 0 && !mIsFirstTime) {
                // A path containing neither Camera nor Screenshots keeps createTime equal to
                // curTime, giving a delta of 0, so it never expires. Example: with curTime 1000
                // and getCreateTimeDCIM returning 996000, createTime is 996 and the delta is 4,
                // which counts as expired.
                long createTime = curTime;
                if (fileAbsolutePath.contains("Camera")) {
                    createTime = TimeUtils.getCreateTimeDCIM(fileName);
                    createTime = createTime / 1000;
                } else if (fileAbsolutePath.contains("Screenshots")) {
                    createTime = TimeUtils.getCreateTimeScreenshot(fileName);
                    createTime = createTime / 1000;
                }
                long deltaTime = curTime - createTime;
                if (deltaTime > 3) {
                    expiredCount++;
                    if (expiredCount >= 3) {
                        abort = true;
                        break;
                    }
                }
            }
            // Every type-0 or type-2 row that did not abort the scan gets a 43 by 53 thumbnail, or
            // null if the service is unbound.
            recentFile.thumbnail = RecentFilesHelper.getInstance()
                .getThumbnail(fileAbsolutePath, MICRO_SIZE.x, MICRO_SIZE.y);
            recentFiles.add(recentFile);
            urls.add(recentFile.url);
            Log.d(TAG, "queryRecentFiles, " + recentFile + "; modifyTime:" + modifyTime
                + ", fileAbsolutePath:" + fileAbsolutePath);
        }
        } finally {
            // Closed in finally so that the cursor is released even when a column lookup or a
            // thumbnail call throws.
            cursor.close();
        }

        // An abort discards the whole batch, including rows gathered before it, so nothing is
        // granted or sent.
        if (abort) {
            return;
        }
        // Requests read and write grants on the collected URIs before the message that refers to
        // them is sent. It passes the uid of the named package, plus this app's package name and
        // user. An empty list still reaches this point and is sent as an empty message.
        Mirror.getInstance().getMirrorManager().grantUriPermissionsToPackage(urls,
            SystemUtils.getAppUid(Mirror.getInstance().getPackageManager(),
                "com.android.fileexplorer"),
            Mirror.getInstance().getPackageName(), SystemUtils.myUserId(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sendRecentFilesMsg(recentFiles);
    }

    private void sendRecentFilesMsg(ArrayList<RecentFileInfo> fileList) {
        RecentMessage recentMsg = MessageFactory.obtain(RecentMessage.class);
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        for (RecentFileInfo srcFile : fileList) {
            ClipDataMessage.FileInfo clipFile = new ClipDataMessage.FileInfo();
            // Each provider URI is mapped through ResourceManagerImpl, and the thumbnail is turned
            // into a byte string for the icon.
            clipFile.url = ResourceManagerImpl.get().getRealUrl(srcFile.url);
            clipFile.size = srcFile.size;
            clipFile.name = srcFile.name;
            clipFile.icon = ProtocolUtils.bitmapToByteString(srcFile.thumbnail);
            clipDataMessage.fileList.add(clipFile);
        }

        recentMsg.files = clipDataMessage;
        // The flag clears only when a terminal exists at send time, so batches built with no
        // terminal connected keep the expiry check off.
        if (ConnectionManagerImpl.get().safeGetPCTerminal() != null
            && mIsFirstTime) {
            mIsFirstTime = false;
        }
        MessageManagerImpl.get()
            .send(recentMsg, ConnectionManagerImpl.get().safeGetPCTerminal(), null);
    }

    public void reset() {
        mIsFirstTime = true;
    }

    public void startWatching(Context context) {
        // Created once and reused, so it keeps the first context it was given; the debounced
        // runnable queries with that context.
        if (mRecentObserver == null) {
            mRecentObserver = new RecentObserver(context, mHandler);
        }
        context.getContentResolver().registerContentObserver(RECENT_URI, true, mRecentObserver);
        // The initial query uses the context passed here and runs on the background thread without
        // the 500 ms delay.
        mHandler.post(() -> queryRecentFiles(context));
    }

    public void stopWatching(Context context) {
        if (mRecentObserver != null) {
            context.getContentResolver().unregisterContentObserver(mRecentObserver);
        }
    }

    public class RecentObserver extends ContentObserver {
        public final Context mContext;

        public RecentObserver(Context context, Handler handler) {
            super(handler);
            mContext = context;
        }

        @Override public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "onChange, selfChange:" + selfChange + ", uri:" + uri);
            // Removing the pending runnable before posting again collapses a burst of changes into
            // one query, 500 ms after the last change.
            if (mHandler != null) {
                mHandler.removeCallbacks(mQueryRecentFilesRunnable);
                mHandler.postDelayed(mQueryRecentFilesRunnable, 500);
            }
        }
    }

    public Runnable mQueryRecentFilesRunnable = new Runnable() {
        @Override public void run() {
            // Any exception from the query is caught and printed, so it does not escape onto the
            // handler thread.
            try {
                if (mRecentObserver != null && mRecentObserver.mContext != null) {
                    queryRecentFiles(mRecentObserver.mContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
