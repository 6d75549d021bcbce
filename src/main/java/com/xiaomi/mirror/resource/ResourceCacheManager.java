/*
 * Stores per-host metadata for remote resources, keeps the latest ClipDataMessage for each kind of
 * transfer (drag, clipboard, note, relay, picture, touch file), and downloads a group's remote
 * files into local cache files. downloadCache finds the first group holding the requested url and
 * hands that whole group to a worker task. The task fetches each missing file in turn, reports
 * progress to the downloading UI, and completes the returned future. mDownloadingSet, guarded by
 * its own monitor, keeps two downloads of the same url apart. Delete countdowns run on the
 * constructor's Handler and remove a url's cache directory when they fire.
 */
package com.xiaomi.mirror.resource;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.Method;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.connection.http.MirrorRequest;
import com.xiaomi.mirror.control.Controller;
import com.xiaomi.mirror.display.DisplayManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.utils.FileUtils;

import io.netty.channel.ChannelProgressiveFuture;
import io.netty.channel.ChannelProgressiveFutureListener;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

/**
 * 缓存一些clipboard、drag和drop获取到的远程资源信息
 * 每类数据只保存一份，新来的替代旧的
 * 下载的缓存文件在使用完毕后需主动删除
 */
public class ResourceCacheManager {

    public static final String TAG = "ResourceCache";

    /**
     * Countdown runnables are posted to and removed from this handler only, so cancelling and
     * rescheduling must use this same instance.
     */
    public final Handler mHandler;
    /**
     * Urls currently being fetched; read and changed only while holding this set's own monitor,
     * which is also what waiters block on.
     */
    public final HashSet<String> mDownloadingSet = new HashSet<>();
    /**
     * Keyed by Uri host. getOrCreateCache creates entries lazily on both add and get, and
     * clearRemoteResourceInfo drops them.
     */
    public final HashMap<String, ResourceCache> mResourceCacheMap = new HashMap<>();
    /**
     * One pending delete runnable per url. An entry is removed when its runnable runs, but not
     * when it is cancelled, so a later deleteCacheCountdown for that url reuses it.
     */
    public final HashMap<String, DeleteCacheRunnable> mUrlCountdownMap = new HashMap<>();

    // drag相关
    public ClipDataMessage mDragData;
    /**
     * Session id sent with the DragMessage when a drop download is cancelled.
     */
    public long mDragSession;
    /**
     * Screen used for the drop download's progress UI and to pick the terminal for the cancel
     * message.
     */
    public int mDropScreenId;

    // 用于传输的数据缓存
    public ClipDataMessage mClipboardData;
    /**
     * Each of these groups is replaced wholesale by its setter; downloadCache searches them in a
     * fixed order.
     */
    public ClipDataMessage mNoteData;
    public ClipDataMessage mPictureData;
    public ClipDataMessage mRelayData;
    public ClipDataMessage mTouchFileData;

    public ResourceCacheManager(Looper looper) {
        mHandler = new Handler(looper);
    }

    public void addRemoteResourceInfo(String uri, ResourceInfo info) {
        addRemoteResourceInfo(Uri.parse(uri), info);
    }

    /**
     * Dispatches on the last path segment ("file" or "clipdata") and stores under the uri host.
     * For files the id query parameter wins over path: ".../file?id=7&path=/a" stores under "7".
     * Any other segment stores nothing, but the host cache is still created.
     */
    public void addRemoteResourceInfo(Uri uri, ResourceInfo info) {
        Logs.v(DebugConfig.Type.RESOURCE, TAG, "add remote resource url=" + uri);
        final String uriType = uri.getLastPathSegment();
        // A uri with no path segments stores nothing and creates no host cache.
        if (TextUtils.isEmpty(uriType)) {
            return;
        }

        ResourceCache cache = getOrCreateCache(uri.getHost());
        switch (uriType) {
            case "file":
                final String fileId = uri.getQueryParameter("id");
                // The break inside the if skips the path lookup, so path is used only when id is
                // missing or empty.
                if (!TextUtils.isEmpty(fileId)) {
                    cache.putFile(fileId, info);
                    break;
                }

                final String filePath = uri.getQueryParameter("path");
                if (!TextUtils.isEmpty(filePath)) {
                    cache.putFile(filePath, info);
                }
                break;
            case "clipdata":
                final String clipTag = uri.getQueryParameter("format");
                if (!TextUtils.isEmpty(clipTag)) {
                    cache.putClipData(clipTag, info);
                }
                break;
        }
    }

    /**
     * Drops every file and clip entry for the host; a later add or get recreates an empty cache.
     */
    public void clearRemoteResourceInfo(String host) {
        mResourceCacheMap.remove(host);
    }

    public void setRemoteClipboard(ClipDataMessage data) {
        mClipboardData = data;
    }

    public void setNoteData(ClipDataMessage data) {
        mNoteData = data;
    }

    public void setRelayData(ClipDataMessage data) {
        mRelayData = data;
    }

    public void setPictureData(ClipDataMessage data) {
        mPictureData = data;
    }

    public void setTouchFileData(ClipDataMessage data) {
        mTouchFileData = data;
    }

    public ClipDataMessage getRemoteClipboard() {
        return mClipboardData;
    }

    public ResourceInfo getRemoteResourceInfo(String uri) {
        return getRemoteResourceInfo(Uri.parse(uri));
    }

    /**
     * 取消删除url对应资源的倒计时，如果已经删除了则无效
     */
    public void cancelDeleteCacheCountdown(String url) {
        // Only removes the posted runnable, leaving the map entry in place. If the countdown
        // already fired, the entry is gone and nothing happens.
        DeleteCacheRunnable runnable = mUrlCountdownMap.get(url);
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * 为某个资源设置删除倒计时，当倒计时到达时会删除cache文件，并调用runnable的run通知调用方
     */
    public void deleteCacheCountdown(String url, Runnable runnable, long delay) {
        // Rescheduling removes the pending post and swaps the callback, so only the latest
        // callback and delay count. Delay 5000 at t=0, then 3000 at t=1000, fires at t=4000 and
        // runs only the second callback.
        DeleteCacheRunnable dcr = mUrlCountdownMap.get(url);
        if (dcr == null) {
            dcr = new DeleteCacheRunnable(url, runnable);
            mUrlCountdownMap.put(url, dcr);
        } else {
            mHandler.removeCallbacks(dcr);
            dcr.mOnDelete = runnable;
        }
        mHandler.postDelayed(dcr, delay);
    }

    /**
     * Uses the same routing as the add method, including id over path. It returns null for a
     * missing segment, an unknown segment or missing parameters, and still creates an empty host
     * cache.
     */
    public ResourceInfo getRemoteResourceInfo(Uri uri) {
        Logs.v(DebugConfig.Type.RESOURCE, TAG, "get remote resource url=" + uri);
        final String uriType = uri.getLastPathSegment();
        if (TextUtils.isEmpty(uriType)) {
            return null;
        }

        ResourceCache cache = getOrCreateCache(uri.getHost());
        switch (uriType) {
            case "file":
                final String fileId = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(fileId)) {
                    return cache.getFile(fileId);
                }

                final String filePath = uri.getQueryParameter("path");
                if (!TextUtils.isEmpty(filePath)) {
                    return cache.getFile(filePath);
                }
                break;
            case "clipdata":
                final String clipTag = uri.getQueryParameter("format");
                if (!TextUtils.isEmpty(clipTag)) {
                    return cache.getClipData(clipTag);
                }
                break;
        }

        return null;
    }

    /**
     * Session and data are stored together because the drag cancel handler needs both.
     */
    public void setDragData(long drag, ClipDataMessage data) {
        mDragSession = drag;
        mDragData = data;
    }

    public void setDropScreenId(int screenId) {
        mDropScreenId = screenId;
    }

    /**
     * A clip whose clock equals the cached one also counts as old. With no cached clipboard,
     * nothing is old.
     */
    public boolean isOldClip(ClipDataMessage dataMessage) {
        return (mClipboardData != null) && (mClipboardData.clock >= dataMessage.clock);
    }

    public void removeOldClipData() {
        mClipboardData = null;
    }

    /**
     * The first group in the order below holding a FileInfo or Data with this url wins, and the
     * whole group is downloaded, not just that url. The call returns at once; the download runs on
     * a worker. Cancelling the future drops that group from this cache.
     */
    public java.util.concurrent.Future<Void> downloadCache(String url) {
        // Priority:
        // drop > clipboard > note > relay > picture > touchfile
        if (mDragData != null) {
            // Created before the search; if no entry matches, this future is discarded without
            // being completed.
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> {
                mDragData = null;
                DragMessage message = MessageFactory.obtain(DragMessage.class);
                message.action = 5;
                // The drop cancel also tells the drop screen's terminal, sending a DragMessage
                // with action 5 under the drag session.
                MessageManagerImpl.get().send(message, mDragSession,
                        ConnectionManagerImpl.get().safeGetScreenTerminal(mDropScreenId));
            });
            for (ClipDataMessage.FileInfo info : mDragData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    downloadGroup(mDragData, mDropScreenId, future);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mDragData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    downloadGroup(mDragData, mDropScreenId, future);
                    return future;
                }
            }
        }

        if (mClipboardData != null) {
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> mClipboardData = null);
            for (ClipDataMessage.FileInfo info : mClipboardData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    // Clipboard, note and relay downloads show progress on the screen of the
                    // display the mouse was last on, looked up when the match is found.
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mClipboardData, screenId, future);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mClipboardData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mClipboardData, screenId, future);
                    return future;
                }
            }
        }

        if (mNoteData != null) {
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> mNoteData = null);
            for (ClipDataMessage.FileInfo info : mNoteData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mNoteData, screenId, future);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mNoteData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mNoteData, screenId, future);
                    return future;
                }
            }
        }

        if (mRelayData != null) {
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> mRelayData = null);
            for (ClipDataMessage.FileInfo info : mRelayData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mRelayData, screenId, future);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mRelayData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    int screenId = DisplayManagerImpl.get()
                            .getScreenId(Controller.getInstance()
                                    .getLastMouseDisplay());
                    downloadGroup(mRelayData, screenId, future);
                    return future;
                }
            }
        }

        if (mPictureData != null) {
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> mPictureData = null);
            for (ClipDataMessage.FileInfo info : mPictureData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    // The picture group passes screen id -2. The touch-file group below passes
                    // screen 0 and cache type 2; the other groups use cache type 1.
                    downloadGroup(mPictureData, -2, future);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mPictureData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    downloadGroup(mPictureData, -2, future);
                    return future;
                }
            }
        }

        if (mTouchFileData != null) {
            ResultFuture<Void> future = new ResultFuture<>();
            future.setOnCanceled(() -> mTouchFileData = null);
            for (ClipDataMessage.FileInfo info : mTouchFileData.fileList) {
                if (TextUtils.equals(info.url, url)) {
                    downloadGroup(mTouchFileData, 0, future, 2);
                    return future;
                }
            }
            for (ClipDataMessage.Data data : mTouchFileData.dataList) {
                if (TextUtils.equals(data.url, url)) {
                    downloadGroup(mTouchFileData, 0, future, 2);
                    return future;
                }
            }
        }

        // No group holds the url, so the returned future has already failed with
        // FileNotFoundException.
        return new ResultFuture<>(new FileNotFoundException());
    }

    private void downloadGroup(ClipDataMessage group, int screenId, ResultFuture<Void> future) {
        downloadGroup(group, screenId, future, 1);
    }

    private void downloadGroup(ClipDataMessage group, int screenId, ResultFuture<Void> future,
            int cacheType) {
        // The work blocks on the network and on the downloading-set monitor, so it runs off the
        // calling thread.
        Mirror.execute("RCM-downloadGroup", () -> downloadGroupBlock(group, screenId, future, cacheType));
    }

    /**
     * Collects the entries that need fetching, then opens one UI progress entry and downloads them
     * one by one. At the end it either deletes the group's files and dismisses the UI as failed,
     * or dismisses it as done and succeeds the future.
     */
    private void downloadGroupBlock(ClipDataMessage group, int screenId, ResultFuture<Void> future,
            int cacheType) {
        final ArrayList<String> urlList = new ArrayList<>();
        final ArrayList<File> fileList = new ArrayList<>();
        final ArrayList<Long> sizeList = new ArrayList<>();
        long totalSize = 0;
        String title = null;
        for (ClipDataMessage.FileInfo info : group.fileList) {
            Uri uri = Uri.parse(info.url);
            // Entries hosted by this terminal are skipped, and so are entries whose cache file
            // already exists.
            if (Objects.equals(ConnectionManagerImpl.get().resolveTerminal(uri.getHost())
                    , ConnectionManagerImpl.get().myTerminal())) {
                continue;
            }

            // Only the part after the last '/' becomes the cache file name: "dir/sub/a.txt" gives
            // "a.txt".
            String name = info.name.substring(info.name.lastIndexOf('/') + 1);
            File file = FileUtils.getCacheFile(uri, name, cacheType);
            if (!file.exists()) {
                urlList.add(info.url);
                fileList.add(file);
                sizeList.add(info.size);
                // The total covers only files still missing and is the 100% mark for the UI.
                totalSize += info.size;
                // the title uses the first file name
                if (title == null) {
                    title = name;
                }
            }
        }
        // Data entries with an empty url are skipped; their cache file gets no name.
        for (ClipDataMessage.Data data : group.dataList) {
            if (TextUtils.isEmpty(data.url)) {
                continue;
            }
            Uri uri = Uri.parse(data.url);
            if (Objects.equals(ConnectionManagerImpl.get().resolveTerminal(uri.getHost())
                    , ConnectionManagerImpl.get().myTerminal())) {
                continue;
            }

            File file = FileUtils.getCacheFile(uri, null, cacheType);
            if (!file.exists()) {
                urlList.add(data.url);
                fileList.add(file);
                sizeList.add((long) data.size);
                totalSize += data.size;
            }
        }

        final int count = urlList.size();

        // Nothing to fetch, because every entry is local or already cached, so the future succeeds
        // without any UI.
        if (count == 0) {
            future.setSuccess(null);
            return;
        } else if (count == 1) {
            // title is already set
        } else if (title != null) {
            // With three files and a first name of "a.txt", the plural string receives "a.txt" and
            // 3.
            title = Mirror.getInstance().getResources()
                    .getQuantityString(R.plurals.download_title_multi,
                            count, title, count);
        }
        int id = Mirror.getInstance().getDownloadingUiHelper()
                .prepare(title, totalSize, screenId, true);

        // finish holds the expected bytes of the files already handled and offsets progress. With
        // sizes 100 and 300, progress 50 on the second file shows as 150.
        long finish = 0;
        for (int i = 0; i < count; i++) {
            String url = urlList.get(i);
            File localFile = fileList.get(i);

            synchronized (mDownloadingSet) {
                // Waits while the url is marked as downloading; the notify below wakes one waiter,
                // which rechecks. An interrupt is logged and the wait resumes.
                while (mDownloadingSet.contains(url)) {
                    Logs.d(DebugConfig.Type.FLOW, TAG, "waiting on downloading");
                    try {
                        mDownloadingSet.wait();
                    } catch (InterruptedException e) {
                        Logs.w(DebugConfig.Type.RESOURCE, TAG, "", e);
                    }
                }
                try {
                    // Checked under the monitor after any waiting, so a cancel that arrives while
                    // waiting stops the group before its next file.
                    if (future.isCancelled()) {
                        break;
                    }
                    long size = sizeList.get(i);
                    // Checked again because another download may have written this file while this
                    // thread waited.
                    if (!localFile.exists()) {
                        downloadResourceLocked(id, url, localFile, finish, size, future);
                        // The download leaves the future incomplete on success, so isDone here
                        // means it failed or was cancelled.
                        if (future.isDone()) {
                            break;
                        }
                    }
                    // Counted even when the file already existed, so later progress offsets stay
                    // aligned with totalSize.
                    finish += size;
                } finally {
                    // Runs on break and on exceptions too, so a waiter on this monitor is always
                    // woken.
                    mDownloadingSet.notify();
                }
            }
        }


        // On cancel or failure, every file of this group is deleted, including files fully fetched
        // earlier in this call.
        if (future.isDone()) {
            // Reports failure and passes whether the cause was a cancel.
            Mirror.getInstance().getDownloadingUiHelper()
                    .dismiss(id, false, future.isCancelled());

            for (File f : fileList) {
                if (f.exists() && !f.delete()) {
                    Logs.w(TAG, "delete temp file failed file=" + f);
                }
            }
            return;
        }

        // Every file was fetched: dismiss the UI as done, then complete the future.
        Mirror.getInstance().getDownloadingUiHelper()
                .dismiss(id, true, false);
        future.setSuccess(null);
    }

    /**
     * Runs with the mDownloadingSet monitor held, so the whole transfer happens under that lock.
     * The url stays marked for the whole call. Any exception deletes the partial file and fails
     * the future; success leaves the future untouched.
     */
    private void downloadResourceLocked(int id, String url, File localFile,
            long finish, long size, ResultFuture<Void> future) {
        Logs.d(DebugConfig.Type.RESOURCE, TAG, "start downloading url=" + url);
        mDownloadingSet.add(url);
        FileOutputStream output = null;
        try {
            Uri uri = Uri.parse(url);
            TerminalImpl terminal = ConnectionManagerImpl.get().resolveTerminal(uri.getHost());
            if (terminal == null) {
                throw new IOException("null terminal");
            }

            // A url hosted by this terminal is never fetched over the network.
            if (Objects.equals(terminal, ConnectionManagerImpl.get().myTerminal())) {
                throw new IOException("downloading local file");
            }

            // check again: the future may have been cancelled while waiting for the resource
            if (future.isCancelled()) {
                // Returns without failing the future; the caller's isDone check then sees the
                // cancellation.
                return;
            }

            ConnectionRequest request = new ConnectionRequest.Builder()
                    .setTerminal(terminal)
                    .setUrl(url)
                    .build();
            NettyConnection connection = ConnectionManagerImpl.get().requestConnection(request);

            // Opened before the request is sent; if anything later fails, the catch deletes this
            // file.
            output = new FileOutputStream(localFile);

            // Sends a GET and waits, ignoring interrupts. A failed write closes the connection and
            // rethrows, wrapping causes that are not IOExceptions.
            Future write = connection.write(new MirrorRequest(uri, Method.GET, null)).awaitUninterruptibly();
            if (!write.isSuccess()) {
                connection.close();
                Throwable cause = write.cause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else {
                    throw new IOException(cause);
                }
            }

            // The response body streams into output. syncUninterruptibly blocks until the read
            // completes and rethrows its failure into the catch below.
            ChannelProgressivePromise f = connection.read(output);
            f.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture future0, long progress, long total) {
                    Logs.v(TAG, "downloading " + localFile + " (" + progress + "/" + total + ")");
                    // A cancel made elsewhere, such as a drag cancel, is noticed here and closes
                    // the channel to stop the read.
                    if (future.isCancelled()) {
                        f.channel().close();
                        return;
                    }

                    long finishedSize = progress;
                    // Maps the reported total onto the expected size: size 1000, total 2000,
                    // progress 500 gives 250.
                    if (total != size) {
                        // scale the progress to the expected size
                        finishedSize = progress * size / total;
                    }

                    // The last argument is a callback that cancels the future and closes the
                    // channel.
                    Mirror.getInstance().getDownloadingUiHelper()
                            .update(id, finish + finishedSize, null, () -> {
                                future.cancel(true);
                                f.channel().close();
                            });
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future0) throws Exception {
                    // Marks the file fully done (finish + size) unless cancelled; the connection
                    // is closed in every case.
                    if (!future.isCancelled()) {
                        Mirror.getInstance().getDownloadingUiHelper()
                                .update(id, finish + size, null, () -> {
                                    future.cancel(true);
                                });
                    }
                    connection.close();
                }
            }).syncUninterruptibly();
        } catch (Exception e) {
            // A failed delete is only logged; the future still fails.
            if (!localFile.delete()) {
                Logs.w(TAG, "remove incomplete cache failed");
            }
            future.setFailure(e);
            Logs.w(TAG, "downloadResourceLocked, " + e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Logs.w(TAG, "close cache file failed");
                }
            }
            // Unmarks the url on success, failure and early return alike.
            mDownloadingSet.remove(url);
        }
    }

    /**
     * The host may be null, which HashMap accepts as a key.
     */
    private ResourceCache getOrCreateCache(String host) {
        ResourceCache cache = mResourceCacheMap.get(host);
        if (cache == null) {
            cache = new ResourceCache();
            mResourceCacheMap.put(host, cache);
        }
        return cache;
    }

    /**
     * 删除文件的倒计时runnable
     */
    public class DeleteCacheRunnable implements Runnable {

        public String mUrl;
        /**
         * Replaced on reschedule; run calls it without a null check, so it must not be null.
         */
        public Runnable mOnDelete;

        public DeleteCacheRunnable(String mUrl, Runnable mOnDelete) {
            this.mUrl = mUrl;
            this.mOnDelete = mOnDelete;
        }

        @Override
        public void run() {
            // Runs on the handler's thread, and deletes before notifying so the callback sees the
            // cache already gone.
            deleteResourceCache(mUrl);
            mOnDelete.run();
        }
    }

    /**
     * 删除url对应的文件
     */
    private void deleteResourceCache(String url) {
        // 调用结束，先移除
        mUrlCountdownMap.remove(url);
        // Removes the whole cache directory for the uri, not a single file. The map entry was
        // removed first, so a later countdown creates a fresh runnable.
        final Uri uri = Uri.parse(url);
        final File cacheFile = FileUtils.getCacheDir(uri);
        if (cacheFile.exists()) {
            Logs.d(DebugConfig.Type.RESOURCE, TAG, "deleting cache file=" + url);
            if (FileUtils.deleteRecursively(cacheFile, true)) {
                Logs.w(TAG, "delete cache failed id=" + url);
            }
        }
    }
}
