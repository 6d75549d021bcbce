/*
 * Watches the device's external image store and forwards a just-taken camera photo or screenshot
 * to connected terminals as a picture message. The singleton owns one listener. Enabling it
 * registers a content observer and starts a "Pic-Send" handler thread, and each change
 * notification is posted to that thread with the changed Uri. On the worker, the newest image row
 * is read and run through a chain of filters: connection state, ID match, size, modification age,
 * creation time parsed from the file name, and long-screenshot height. A picture that passes gets
 * a thumbnail, file info and title text and is sent, and the name/size of the last sent file
 * suppresses an immediate repeat.
 */
package com.xiaomi.mirror.relay;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.PictureMessage;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.utils.ConnectionUtils;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.NetworkUtils;
import com.xiaomi.mirror.utils.ProtocolUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.TimeUtils;

import java.util.Objects;

/**
 * 处理手机拍照/截图信息是否发给ipad：屏幕截图，手机拍照
 */
public class PicSyncHelper {

    public static final String TAG = "PicSyncHelper";
    public static final String TYPE_DCIM = "Camera";
    public static final String TYPE_SCREENSHOTS = "Screenshots";
    // 允许的创建时间与当前时间的最大延迟
    public static final int CREATE_TIME_DELAY_THRESHOLD = 30;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile PicSyncHelper sManager;

    public final PicContentListener mContentListener = new PicContentListener();

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each constructing one.
     */
    public static PicSyncHelper getInstance() {
        if (sManager == null) {
            synchronized (PicSyncHelper.class) {
                if (sManager == null) {
                    sManager = new PicSyncHelper();
                }
            }
        }
        return sManager;
    }

    /**
     * Each enable re-registers the observer, and each disable unregisters it and ends the worker
     * thread.
     */
    public void onSynergyEnable(Context context, boolean enable) {
        if (enable) {
            mContentListener.startWatching(context);
        } else {
            mContentListener.stopWatching(context);
        }
    }

    /**
     * Holds the observer, worker thread and handler created by startWatching and torn down by
     * stopWatching. Filtering and sending run only on the worker thread.
     */
    public static class PicContentListener {

        public PicContentObserver mContentObserver;
        public HandlerThread mWorkThread;
        public Handler mWorkHandler;
        /**
         * Name and size of the last file actually sent. It is written only in sendFile on the
         * worker thread, so no locking is used.
         */
        public Pair<String, Long> mLastSendFilePair;
        public static final int MESSAGE_SEND = 100;
        /**
         * Bytes per megabyte, used to turn the SIZE column into megabytes for the camera size
         * check.
         */
        public static final int MB = 1024 * 1024;

        /**
         * Non-static inner class so that onChange can reach the enclosing listener's mWorkHandler.
         */
        public class PicContentObserver extends ContentObserver {
            public final Context mContext;

            public PicContentObserver(Context context, Handler handler) {
                super(handler);
                mContext = context;
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                Log.d(TAG, selfChange + ", " + uri + " " + uri.getLastPathSegment());
                // Notifications that arrive before startWatching has created the handler are
                // dropped. The query and sending work is moved off the observer's own handler onto
                // the worker.
                if (mWorkHandler != null) {
                    mWorkHandler.obtainMessage(MESSAGE_SEND, uri).sendToTarget();
                }
            }
        }

        /**
         * Each early return drops the picture with only a log line. Only a notification for the
         * newest image that passes every check reaches sendFile.
         */
        private void getPicFromContentObserver(Context context, Uri uri) {
            if (!ConnectionUtils.isP2PAvailable()) {
                Logs.d(TAG, "P2P unavailable");
                return;
            }
            // 1）正常判断用户是否打开热点，2）判断是不是mirror自己打开的热点
            if (NetworkUtils.isWifiApEnable(context) && !ConnectionManagerImpl.get().getIDMManager().isSoftApConnected()) {
                Logs.d(TAG, "user open softAp");
                return;
            }
            Cursor c = null;
            int id = 0;
            try {
                // If the last segment is not numeric, for example a notification for the
                // collection Uri itself, id stays 0 and the id check below rejects it.
                id = Integer.parseInt(uri.getLastPathSegment());
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "parse id error!");
            }
            int imageId = 0;
            int size = 0;
            int height = 0;
            int modifyDate = 0;
            String path = null;
            String fileType = null;
            String displayName = null;

            try {
                // All images are sorted by _ID descending and only the first row is read, so the
                // values below describe the newest image.
                c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
            } catch (Exception e) {
                Log.w(TAG, "onChange", e);
            }
            if (c == null) {
                Log.w(TAG, "c is null");
                return;
            }
            // An empty result leaves imageId at 0, which the id check then rejects.
            if (c.moveToNext()) {
                imageId = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                path = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH));
                fileType = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                size = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                height = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                modifyDate = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
                displayName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            }
            c.close();
            // Notifications about older rows, such as edits or deletions, do not match the newest
            // _ID and are ignored.
            if (id <= 0 || id != imageId) {
                Log.w(TAG, "Picture ID does not match, ignore. id:" + id + " imageId:" + imageId);
                return;
            }
            // 照相时候，size可能小于512K
            if (TYPE_DCIM.equalsIgnoreCase(fileType)) {
                // Example: 400000 bytes / 1048576 ≈ 0.38 MB, below 0.5, so the picture is ignored.
                // Only the Camera bucket is checked.
                float sizeMB = size / (float) MB;
                if (sizeMB < 0.5) {
                    Log.w(TAG, "Picture is too small, ignore. size:" + size + " " + sizeMB);
                    return;
                }
            }
            // In seconds, to match DATE_MODIFIED and the creation time computed below.
            long curTime = System.currentTimeMillis() / 1000L;
            // The file must have been modified within the last 3 seconds. Example: modified at
            // 1000 and now 1004 gives 4, so it is ignored.
            if (curTime - modifyDate > 3) {
                Log.w(TAG, "Picture modifyDate is old, ignore. modify:" + modifyDate + " current:" + curTime);
                return;
            }
            if (null == displayName) {
                Log.w(TAG, "Picture filename is empty!");
                return;
            }
            long timeStamp;
            // 从文件名中解析创建时间
            if (TYPE_DCIM.equalsIgnoreCase(fileType)) {
                // The parse helpers return milliseconds, so the value is divided down to seconds.
                // Any bucket other than Camera or Screenshots is rejected here.
                timeStamp = TimeUtils.getCreateTimeDCIM(displayName) / 1000L;
            } else if (TYPE_SCREENSHOTS.equalsIgnoreCase(fileType)) {
                timeStamp = TimeUtils.getCreateTimeScreenshot(displayName) / 1000L;
            } else {
                Log.w(TAG, "fileType is error! " + fileType);
                return;
            }
            // A zero result is only logged here. With timeStamp 0, curTime - 0 is far above the 30
            // s threshold, so the next check returns.
            if (0 == timeStamp) {
                Log.w(TAG, "special file format:" + displayName);
            }
            // Example: curTime 1000 and timeStamp 960 give 40 > 30, so the picture is ignored.
            if (curTime - timeStamp > CREATE_TIME_DELAY_THRESHOLD) {//对比创建时间
                Log.w(TAG, "Picture createTime is old, ignore. createTime:" + timeStamp + " current:" + curTime);
                return;
            }
            //手机侧长截屏的高度和屏幕高度相同， 因此判断条件必须要大于屏幕高度
            if (path != null && path.contains(TYPE_SCREENSHOTS)) {
                if (height > DeviceUtils.getNowRealScreenHeight(context)) {
                    Log.d(TAG, "long image ignore.");
                    return;
                }
            }
            sendFile(uri, fileType);
        }

        /**
         * Builds and sends one picture message. If the thumbnail, file info or type is missing, or
         * the file repeats the last send, it returns without sending.
         */
        private void sendFile(Uri fileUri, String fileType) {
            Bitmap bitmap = null;
            try {
                // A 256x192 thumbnail is requested. Any exception is swallowed and leaves bitmap
                // null, which the next check handles.
                bitmap = Mirror.getInstance().getContentResolver().loadThumbnail(fileUri,
                        new Size(256, 192), null);
            } catch (Exception e) {
            }
            if (bitmap == null) {
                Log.w(TAG, "sendFile fail, thumbnail is null!");
                return;
            }
            ClipDataMessage clipDataMessage = new ClipDataMessage();
            ClipDataMessage.FileInfo fileInfo = ResourceManagerImpl.get().getFileInfo(fileUri);
            Log.d(TAG, "fileInfo, " + fileInfo);
            if (null == fileInfo) {
                Log.w(TAG, "sendFile fail, fileInfo is null!");
                return;
            }
            clipDataMessage.fileList.add(fileInfo);
            PictureMessage pictureMessage;
            if (TYPE_DCIM.equalsIgnoreCase(fileType)) {
                pictureMessage = PictureMessage.generatePhotoMsg();
                pictureMessage.title = Mirror.getInstance().getString(R.string.relay_msg_photo_title);
                pictureMessage.text = Mirror.getInstance().getString(R.string.relay_msg_photo_text);
            } else if (TYPE_SCREENSHOTS.equalsIgnoreCase(fileType)) {
                pictureMessage = PictureMessage.generateScreenshotMsg();
                pictureMessage.title = Mirror.getInstance().getString(R.string.relay_msg_screenshot_title);
                pictureMessage.text = Mirror.getInstance().getString(R.string.relay_msg_screenshot_text);
                // Only screenshots record the foreground activity, flattened to a component
                // string.
                pictureMessage.topActivity = SystemUtils.getTopActivity(0).flattenToString();
            } else {
                Log.w(TAG, "sendFile fail, fileType is error! " + fileType);
                return;
            }
            pictureMessage.clipData = clipDataMessage;
            // 缩略图控制在20K
            pictureMessage.thumbnail = ProtocolUtils.bitmapToByteStringTiny(bitmap, 20480);
            Drawable icon = SystemUtils.getAppIcon(Mirror.getInstance().getPackageManager(),
                    "com.miui.gallery");
            pictureMessage.appIcon = ProtocolUtils.drawableToByteStringTiny(icon);
            pictureMessage.timestamp = System.currentTimeMillis();
            pictureMessage.terminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
            // The repeat check compares file name and size with the previous send. The pair is
            // replaced only when a message is actually sent.
            if (mLastSendFilePair != null && Objects.equals(mLastSendFilePair.first, fileInfo.name)
                    && Objects.equals(mLastSendFilePair.second, fileInfo.size)) {
                Log.w(TAG, "sendFile ignore, picture is repeat!");
                return;
            }
            mLastSendFilePair = new Pair(fileInfo.name, fileInfo.size);
            Log.d(TAG, "sendFile success, " + mLastSendFilePair);
            // When an advanced terminal is connected, the message goes only to it; otherwise it is
            // broadcast to every terminal.
            TerminalImpl advanceTerminal = ConnectionManagerImpl.get().getAdvancedTerminal();
            if (advanceTerminal == null) {
                MessageManagerImpl.get().broadcastAll(pictureMessage);
            } else {
                MessageManagerImpl.get().send(pictureMessage, advanceTerminal, null);
            }
        }

        /**
         * The observer is created once with a Handler on the calling thread's Looper, and
         * registration happens on every call. A new worker thread is created whenever mWorkThread
         * is null, including after stopWatching.
         */
        public void startWatching(Context context) {
            if (mContentObserver == null) {
                mContentObserver = new PicContentObserver(context, new Handler());
            }
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true, mContentObserver);
            if (mWorkThread == null) {
                mWorkThread = new HandlerThread("Pic-Send");
                mWorkThread.start();
                mWorkHandler = new Handler(mWorkThread.getLooper()) {
                    public void handleMessage(Message message) {
                        switch (message.what) {
                            case MESSAGE_SEND:
                                Uri uri = (Uri) message.obj;
                                // Uses the application instance, not the context passed to
                                // startWatching.
                                getPicFromContentObserver(Mirror.getInstance(), uri);
                                break;
                        }
                    }
                };
            }
            Log.d(TAG, "PicContentListener startWatching!");
        }

        /**
         * Pending send messages are removed before quitSafely, so queued changes are discarded
         * while a message already being handled finishes. The observer object is kept for reuse by
         * a later startWatching.
         */
        public void stopWatching(Context contxet) {
            if (mContentObserver != null) {
                contxet.getContentResolver().unregisterContentObserver(mContentObserver);
            }
            if (mWorkThread != null) {
                mWorkHandler.removeMessages(MESSAGE_SEND);
                mWorkThread.quitSafely();
            }
            mWorkThread = null;
            Log.d(TAG, "PicContentListener stopWatching.");
        }
    }
}
