/*
 * Keeps a per-host index of query results for remote resources, and downloads the files and data
 * behind a clip's URLs into local cache files. Lookups and inserts pick the host's HostCache, then
 * use the URI's last path segment: "clipdata" keys by the format parameter, "file" keys by id or
 * else path. download searches six clip slots in a fixed order for the requested URL and fetches
 * that clip's whole group of missing items one at a time, reporting progress to a dialog. The
 * in-flight URL set doubles as the monitor that groups wait on before each item. Delete tasks
 * keyed by URI are posted to a handler on the constructor's looper and remove cache files after a
 * delay.
 */
package app.remote;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.HttpMethod2;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.MessageFactory;

import app.http.OutgoingRequest;
import settings.LogTags;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;
import app.share.NettyDownloadHelper;
import control.input.InputController;
import mirror.display.DisplayManagerImpl;

import io.netty.channel.ChannelProgressiveFuture;
import io.netty.channel.ChannelProgressiveFutureListener;
import io.netty.channel.ChannelProgressivePromise;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Future;

public class ResourceCache {
    /**
     * Handler bound to the constructor's looper; scheduleDelete posts DeleteTasks through it and
     * cancelScheduledDelete removes them.
     */
    public final Handler handler;

    /**
     * URLs currently being fetched, and also the monitor that downloadGroupLocked holds, waits on
     * and notifies; downloadFileLocked adds and removes entries while the caller holds it.
     */
    public final HashSet downloadingUrls = new HashSet();
    /**
     * Host name to HostCache, filled lazily by getHostCache and dropped by removeHostCache.
     */
    public final HashMap hostCaches = new HashMap();
    /**
     * URI string to its DeleteTask, so rescheduling the same URI reuses one task; an entry leaves
     * only in deleteCacheFile.
     */
    public final HashMap deleteTasks = new HashMap();

    /**
     * Session and terminal used only by the remoteClip branch of download, for the drag message
     * and as the display id it passes on.
     */
    public long sessionId;
    public int terminalId;

    /**
     * Clip slots checked by download in this order: remote, local, pending, queued, fallback,
     * priority; the first slot listing the URL is used and its done callback nulls that slot.
     */
    public ClipDataMessage remoteClip;
    public ClipDataMessage localClip;
    public ClipDataMessage pendingClip;
    public ClipDataMessage queuedClip;
    public ClipDataMessage fallbackClip;
    public ClipDataMessage priorityClip;

    public ResourceCache(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void setRemoteSession(long sessionId, ClipDataMessage clip) {
        this.sessionId = sessionId;
        this.remoteClip = clip;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public void clearLocal() {
        this.localClip = null;
    }

    /**
     * True only when a local clip exists and its clock is at least the given one; local clock 7
     * against incoming 7 gives true, against 8 gives false, and no local clip gives false.
     */
    public boolean hasNewerLocal(ClipDataMessage clip) {
        if (this.localClip != null) {
            return this.localClip.clock >= clip.clock;
        }
        return false;
    }

    public QueryResult getRemoteResourceByUrl(String url) {
        return getRemoteResource(Uri.parse(url));
    }

    /**
     * Returns null for an empty last segment, an unknown segment or a missing parameter. A host
     * cache is created even on lookup. For ".../clipdata?format=text/plain" this reads byFormat
     * under "text/plain"; for ".../file?id=3&path=x" it reads byId under "3", and path is
     * consulted only when id is empty.
     */
    public QueryResult getRemoteResource(Uri uri) {
        MirrorLogger.d5(LogTags.LogCategory.RESOURCE, "ResourceCache", "get remote resource url=" + uri);
        String path = uri.getLastPathSegment();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        HostCache cache = this.getHostCache(uri.getHost());
        switch (path) {
            case "clipdata":
                String format = uri.getQueryParameter("format");
                if (!TextUtils.isEmpty(format)) {
                    return cache.getByFormat(format);
                }
                return null;
            case "file":
                String id = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(id)) {
                    return cache.getById(id);
                }
                String pathInId = uri.getQueryParameter("path");
                if (!TextUtils.isEmpty(pathInId)) {
                    return cache.getById(pathInId);
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Parses the URI exactly as getRemoteResource does, so a result stored here is found under the
     * same URI; unusable URIs store nothing, though the host's cache may already have been
     * created.
     */
    public void addRemoteResource(Uri uri, QueryResult result) {
        MirrorLogger.d5(LogTags.LogCategory.RESOURCE, "ResourceCache", "add remote resource url=" + uri);
        String path = uri.getLastPathSegment();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        HostCache cache = this.getHostCache(uri.getHost());
        switch (path) {
            case "clipdata":
                String format = uri.getQueryParameter("format");
                if (!TextUtils.isEmpty(format)) {
                    cache.putByFormat(format, result);
                    return;
                }
                return;
            case "file":
                String fileId = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(fileId)) {
                    cache.putById(fileId, result);
                } else {
                    String pathInId = uri.getQueryParameter("path");
                    if (!TextUtils.isEmpty(pathInId)) {
                        cache.putById(pathInId, result);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Creates and registers an empty cache on first use of a host; the map is not synchronized, so
     * callers share it only as far as their threads allow.
     */
    public final HostCache getHostCache(String host) {
        HostCache cache = (HostCache) this.hostCaches.get(host);
        if (cache == null) {
            cache = new HostCache();
            this.hostCaches.put(host, cache);
        }

        return cache;
    }

    public void setLocalClip(ClipDataMessage clip) {
        this.localClip = clip;
    }

    public void setPriorityClip(ClipDataMessage clip) {
        this.priorityClip = clip;
    }

    public void setPendingClip(ClipDataMessage clip) {
        this.pendingClip = clip;
    }

    public void setQueuedClip(ClipDataMessage clip) {
        this.queuedClip = clip;
    }

    /**
     * One task per URI: rescheduling removes the pending post, swaps in the new callback and posts
     * again, so only the latest delay and callback apply. Scheduling with 5000 then 1000 runs the
     * delete once, 1000 after the second call.
     */
    public void scheduleDelete(String uri, Runnable callback, long delay) {
        DeleteTask task = (DeleteTask) this.deleteTasks.get(uri);
        if (task == null) {
            task = new DeleteTask(uri, callback);
            this.deleteTasks.put(uri, task);
        } else {
            this.handler.removeCallbacks(task);
            DeleteTask.setCallback(task, callback);
        }

        this.handler.postDelayed(task, delay);
    }

    /**
     * Removes only the pending post; the task stays in the map and is reused by the next
     * scheduleDelete.
     */
    public void cancelScheduledDelete(String uri) {
        DeleteTask task = (DeleteTask) this.deleteTasks.get(uri);
        if (task != null) {
            this.handler.removeCallbacks(task);
        }
    }

    public void removeHostCache(String terminal) {
        this.hostCaches.remove(terminal);
    }

    /**
     * The map entry is removed first, so a later scheduleDelete builds a fresh task. A missing
     * file is a no-op and a failed recursive delete is only logged.
     */
    public final void deleteCacheFile(String uri) {
        this.deleteTasks.remove(uri);
        File file = CacheDirUtils.getCacheFileForUri(Uri.parse(uri));
        if (file.exists()) {
            MirrorLogger.d5(LogTags.LogCategory.RESOURCE, "ResourceCache", "deleting cache file=" + uri);
            if (!CacheDirUtils.deleteRecursive(file, true)) {
                MirrorLogger.w3("ResourceCache", "delete cache failed id=" + uri);
            }
        }

    }

    /**
     * Returns at once with a future; if no slot lists the URL among its files or data, the future
     * already carries a FileNotFoundException. A non-null slot that lacks the URL just discards
     * its unused ResultFuture and the search moves on.
     */
    public Future download(String url, boolean showNotification, Runnable callback) {
        if (this.remoteClip != null) {
            ResultFuture result = new ResultFuture();
            // Besides clearing the slot, finishing a remote clip sends a DragMessage with action 5
            // to the session's terminal, resolved by name from terminalId.
            result.setDoneCallback(() -> {
                this.remoteClip = null;
                DragMessage drag = MessageFactory.obtain(DragMessage.class);
                drag.action = 5;
                FusionUtils.sendSessionMessage(drag, this.sessionId, ConnectionManagerImpl.getInstance().getTerminalNameById(this.terminalId));
            });
            Iterator iterator = this.remoteClip.fileList.iterator();

            ClipDataMessage.FileInfo file;
            while (iterator.hasNext()) {
                file = (ClipDataMessage.FileInfo) iterator.next();
                if (TextUtils.equals(file.url, url)) {
                    // Only this branch forwards the caller's showNotification and callback;
                    // terminalId is passed where the other branches pass a display id.
                    this.downloadGroup(this.remoteClip, this.terminalId, result, 1, showNotification, callback);
                    return result;
                }
            }

            iterator = this.remoteClip.dataList.iterator();

            ClipDataMessage.Data data;
            while (iterator.hasNext()) {
                data = (ClipDataMessage.Data) iterator.next();
                if (TextUtils.equals(data.url, url)) {
                    this.downloadGroup(this.remoteClip, this.terminalId, result, 1, showNotification, callback);
                    return result;
                }
            }
        }

        if (this.localClip != null) {
            ResultFuture result = new ResultFuture();
            result.setDoneCallback(() -> this.localClip = null);
            Iterator iterator = this.localClip.fileList.iterator();

            ClipDataMessage.FileInfo file;
            while (iterator.hasNext()) {
                file = (ClipDataMessage.FileInfo) iterator.next();
                if (TextUtils.equals(file.url, url)) {
                    // The display id comes from the screen of the input controller's current
                    // state, read when the match is found.
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.localClip, displayId, result);
                    return result;
                }
            }

            iterator = this.localClip.dataList.iterator();

            ClipDataMessage.Data data;
            while (iterator.hasNext()) {
                data = (ClipDataMessage.Data) iterator.next();
                if (TextUtils.equals(data.url, url)) {
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.localClip, displayId, result);
                    return result;
                }
            }
        }

        if (this.pendingClip != null) {
            ResultFuture result = new ResultFuture();
            result.setDoneCallback(() -> this.pendingClip = null);
            Iterator iterator = this.pendingClip.fileList.iterator();

            ClipDataMessage.FileInfo file;
            while (iterator.hasNext()) {
                file = (ClipDataMessage.FileInfo) iterator.next();
                if (TextUtils.equals(file.url, url)) {
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.pendingClip, displayId, result);
                    return result;
                }
            }

            iterator = this.pendingClip.dataList.iterator();

            ClipDataMessage.Data data;
            while (iterator.hasNext()) {
                data = (ClipDataMessage.Data) iterator.next();
                if (TextUtils.equals(data.url, url)) {
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.pendingClip, displayId, result);
                    return result;
                }
            }
        }

        if (this.queuedClip != null) {
            ResultFuture result = new ResultFuture();
            result.setDoneCallback(() -> this.queuedClip = null);

            for (ClipDataMessage.FileInfo fileInfo : this.queuedClip.fileList) {
                if (TextUtils.equals(fileInfo.url, url)) {
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.queuedClip, displayId, result);
                    return result;
                }
            }

            for (ClipDataMessage.Data value : this.queuedClip.dataList) {
                if (TextUtils.equals(value.url, url)) {
                    int displayId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(InputController.getInstance().getStateH());
                    this.downloadClip(this.queuedClip, displayId, result);
                    return result;
                }
            }
        }

        if (this.fallbackClip != null) {
            ResultFuture result = new ResultFuture();
            result.setDoneCallback(() -> this.fallbackClip = null);
            Iterator iterator = this.fallbackClip.fileList.iterator();

            ClipDataMessage.FileInfo file;
            while (iterator.hasNext()) {
                file = (ClipDataMessage.FileInfo) iterator.next();
                if (TextUtils.equals(file.url, url)) {
                    // The fallback clip always uses the fixed display id -2 with type 1.
                    this.downloadClip(this.fallbackClip, -2, result);
                    return result;
                }
            }

            iterator = this.fallbackClip.dataList.iterator();

            ClipDataMessage.Data data;
            while (iterator.hasNext()) {
                data = (ClipDataMessage.Data) iterator.next();
                if (TextUtils.equals(data.url, url)) {
                    this.downloadClip(this.fallbackClip, -2, result);
                    return result;
                }
            }
        }

        if (this.priorityClip != null) {
            ResultFuture result = new ResultFuture();
            result.setDoneCallback(() -> this.priorityClip = null);
            Iterator iterator = this.priorityClip.fileList.iterator();

            ClipDataMessage.FileInfo file;
            while (iterator.hasNext()) {
                file = (ClipDataMessage.FileInfo) iterator.next();
                if (TextUtils.equals(file.url, url)) {
                    // The priority clip uses display id 0 and type 2, which picks the cache
                    // directory through getFileForUriWithNameInDir.
                    this.downloadClipWithType(this.priorityClip, 0, result, 2);
                    return result;
                }
            }

            iterator = this.priorityClip.dataList.iterator();

            ClipDataMessage.Data data;
            while (iterator.hasNext()) {
                data = (ClipDataMessage.Data) iterator.next();
                if (TextUtils.equals(data.url, url)) {
                    this.downloadClipWithType(this.priorityClip, 0, result, 2);
                    return result;
                }
            }
        }

        return new ResultFuture(new FileNotFoundException());
    }

    /**
     * Type 1 with notification on and no callback.
     */
    public final void downloadClip(ClipDataMessage clip, int displayId, ResultFuture result) {
        this.downloadGroup(clip, displayId, result, 1, true, null);
    }

    public final void downloadClipWithType(ClipDataMessage clip, int displayId, ResultFuture result, int type) {
        this.downloadGroup(clip, displayId, result, type, true, null);
    }

    /**
     * Hands the whole group to downloadGroupLocked through a named task; its result reaches the
     * caller only through the ResultFuture.
     */
    public final void downloadGroup(ClipDataMessage clip, int displayId, ResultFuture result, int type, boolean showNotification, Runnable callback) {
        Mirror.runNamedTask("RCM-downloadGroup", () -> this.downloadGroupLocked(clip, displayId, result, type, showNotification, callback));
    }

    /**
     * First gathers, in parallel lists indexed together, every item whose host is not the local
     * terminal and whose cache file does not exist yet, summing announced sizes for the dialog.
     * Items are then fetched in order, with acc as the progress offset. On success the dialog
     * finishes and the future resolves with null; on cancel the dialog is dismissed and every
     * gathered file still on disk, including ones finished in this group, is deleted.
     */
    public final void downloadGroupLocked(ClipDataMessage clip, int displayId, ResultFuture result, int type, boolean showNotification, Runnable callback) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        ArrayList<Long> sizes = new ArrayList<>();
        long size = 0L;
        String title = null;
        int total = 0;

        for (ClipDataMessage.FileInfo info : clip.fileList) {
            Uri uri = Uri.parse(info.url);
            // resources hosted on this device need no download
            if (Objects.equals(ConnectionManagerImpl.getInstance().resolveTerminal(uri.getHost()), ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                continue;
            }
            // If the name holds no such character, lastIndexOf gives -1 and the whole name is
            // kept.
            String name = info.name.substring(info.name.lastIndexOf(47) + 1);
            File file = CacheDirUtils.getFileForUriWithNameInDir(uri, name, type);
            if (!file.exists()) {
                urls.add(info.url);
                files.add(file);
                sizes.add(Long.valueOf(info.size));
                size += info.size;
                if (title == null) {
                    title = name;
                }
                ++total;
            }
        }

        // Data entries with an empty URL are skipped; they get a cache file with no name and never
        // set the title.
        for (ClipDataMessage.Data data : clip.dataList) {
            if (TextUtils.isEmpty(data.url)) {
                continue;
            }
            Uri uri = Uri.parse(data.url);
            if (Objects.equals(ConnectionManagerImpl.getInstance().resolveTerminal(uri.getHost()), ConnectionManagerImpl.getInstance().getLocalTerminal())) {
                continue;
            }
            File file = CacheDirUtils.getFileForUriWithNameInDir(uri, null, type);
            if (!file.exists()) {
                urls.add(data.url);
                files.add(file);
                sizes.add(Long.valueOf(data.size));
                size += (long) data.size;
                ++total;
            }
        }

        // Nothing to fetch: the future resolves with null and no dialog is shown.
        if (total == 0) {
            result.setResult(null);
            return;
        }

        // With notifications, more than one item turns the first file name into a plural title,
        // e.g. first file "a.txt" with 3 items gives the plural string built from "a.txt" and 3;
        // data-only groups leave title null. Without notifications a fixed string is used.
        if (showNotification) {
            if (title != null && total != 1) {
                title = Mirror.getApp().getResources().getQuantityString(R.plurals.resource_cache_title, total, title, Integer.valueOf(total));
            }
        } else {
            title = Mirror.getApp().getString(R.string.share_file_receiver_text_12);
        }

        // groupId returned here identifies the dialog in every later update, finish or dismiss
        // call.
        int groupId = Mirror.getApp().getServiceHelper().prepareDialog(title, size, displayId, true, NotificationUtils.nextNotificationId(), showNotification, callback);
        long acc = 0L;

        for (int i = 0; i < total; ++i) {
            String url = urls.get(i);
            File file = files.get(i);
            synchronized (this.downloadingUrls) {
                // another group may be fetching the same url right now
                while (this.downloadingUrls.contains(url)) {
                    MirrorLogger.d5(LogTags.LogCategory.FLOW, "ResourceCache", "waiting on downloading");

                    try {
                        // Waits until another thread notifies; an interrupt is logged and the loop
                        // checks the set again.
                        this.downloadingUrls.wait();
                    } catch (InterruptedException e) {
                        MirrorLogger.w4(LogTags.LogCategory.RESOURCE, "ResourceCache", "", e);
                    }
                }

                try {
                    // Cancellation is checked before each item; notify wakes one waiter before the
                    // loop is left.
                    if (result.isCancelled()) {
                        this.downloadingUrls.notify();
                        break;
                    }

                    long fSize = sizes.get(i);
                    // The file is checked again because another group may have produced it while
                    // this one waited. acc advances by the announced size even for skipped items,
                    // so with sizes 100 and 50 the second item reports from 100.
                    if (!file.exists()) {
                        this.downloadFileLocked(groupId, url, file, acc, fSize, result);
                        if (result.isCancelled()) {
                            this.downloadingUrls.notify();
                            break;
                        }
                    }
                    acc += fSize;
                } catch (Throwable e) {
                    this.downloadingUrls.notify();
                    throw e;
                }

                this.downloadingUrls.notify();
            }
        }

        if (!result.isCancelled()) {
            Mirror.getApp().getServiceHelper().finishWithMessage(groupId, null, true, false);
            result.setResult(null);
            return;
        }

        Mirror.getApp().getServiceHelper().dismissDialog(groupId, false, true);
        for (File file : files) {
            if (file.exists() && !file.delete()) {
                MirrorLogger.w3("ResourceCache", "delete temp file failed file=" + file);
            }
        }
    }

    /**
     * Marks the URL in flight, resolves its terminal, and fails with IOException if there is none
     * or it is the local one. It sends a GET and blocks until the write finishes, then streams the
     * response into the file, blocking until the read completes. Errors are not rethrown: the
     * partial file is deleted and the exception goes into the future.
     */
    public final void downloadFileLocked(int groupId, String url, File file, long progress, long size, ResultFuture result) {
        MirrorLogger.d5(LogTags.LogCategory.RESOURCE, "ResourceCache", "start downloading url=" + url);
        this.downloadingUrls.add(url);
        FileOutputStream output = null;

        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            RemoteDevice terminal = ConnectionManagerImpl.getInstance().resolveTerminal(host);
            if (terminal == null) {
                throw new IOException("null terminal");
            }

            if (TextUtils.equals(terminal.getId(), ConnectionManagerImpl.getInstance().getLocalTerminal().getId())) {
                throw new IOException("downloading local file");
            }

            // Cancelled before connecting: returns without creating the file, and finally still
            // clears the URL.
            if (result.isCancelled()) {
                return;
            }

            Request request = (new Request.RequestBuilder()).setTerminal(terminal).setUrl(url).build();
            NettyRequest channel = ConnectionManagerImpl.getInstance().requestConnection(request);
            // Opening the stream creates or truncates the cache file, so from here a failure
            // leaves a partial file for the catch to delete.
            output = new FileOutputStream(file);

            final io.netty.util.concurrent.Future writeFuture =
                    channel.write(new OutgoingRequest(uri, HttpMethod2.GET, null))
                            .syncUninterruptibly();
            // A failed write is surfaced as IOException, wrapping any other cause.
            if (!writeFuture.isSuccess()) {
                Throwable cause = writeFuture.cause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IOException(cause);
            }

            ChannelProgressivePromise readPromise = channel.readTo(output);

            ChannelProgressiveFutureListener listener = new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture future, long transferred, long total) {
                    MirrorLogger.v2("ResourceCache", "downloading " + String.valueOf(file) + " (" + transferred + "/" + total + ")");

                    // Cancellation seen during progress closes the channel, which ends the read.
                    if (result.isCancelled()) {
                        readPromise.channel().close();
                        return;
                    }

                    // scale the transferred bytes to the size announced in the clip
                    long reported = transferred;
                    // Scales channel bytes to the clip's announced size: size 1000, channel total
                    // 2000, transferred 500 reports 250, added to the group offset.
                    if (total != size) {
                        reported = transferred * size / total;
                    }

                    Mirror.getApp()
                            .getServiceHelper()
                            .updateDialog(groupId, progress + reported, null,
                                    () -> {
                                        result.cancel(true);
                                        readPromise.channel().close();
                                    });
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                    // On completion the dialog shows this item's full announced size unless
                    // cancelled, and the file is recorded as finished.
                    if (!result.isCancelled()) {
                        Mirror.getApp()
                                .getServiceHelper()
                                .updateDialog(groupId, progress + size, null,
                                        () -> result.cancel(true));
                    }

                    NettyDownloadHelper.getInstance().addFinishedFile(file);

                    channel.start();
                }
            };

            readPromise.addListener(listener).syncUninterruptibly();
        } catch (Exception e) {
            // Any failure removes the incomplete file; a failed delete is only logged.
            if (!file.delete()) {
                MirrorLogger.w3("ResourceCache", "remove incomplete cache failed");
            }
            result.setException(e);
            MirrorLogger.w3("ResourceCache", "downloadResourceLocked, " + e.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    MirrorLogger.w3("ResourceCache", "close cache output failed");
                }
            }
            // Cleared in finally so a waiting group sees the URL free whatever the outcome.
            this.downloadingUrls.remove(url);
        }
    }

    /**
     * Static entry that DeleteTask.run uses to reach deleteCacheFile on the outer instance.
     */
    public static void deleteCache(ResourceCache cache, String uri) {
        cache.deleteCacheFile(uri);
    }

    /**
     * Posted on the handler; running it deletes the cache file, which also drops its map entry,
     * then runs the current callback.
     */
    public class DeleteTask implements Runnable {
        public String url;
        public Runnable callback;

        public DeleteTask(String url, Runnable callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void run() {
            ResourceCache.deleteCache(ResourceCache.this, this.url);
            this.callback.run();
        }

        /**
         * Replaces the callback of a task already in the map and returns the new value.
         */
        public static Runnable setCallback(DeleteTask task, Runnable value) {
            task.callback = value;
            return value;
        }
    }

    /**
     * The remote resources one host has shared: clip data by MIME format, files by id or path.
     */
    public static class HostCache {
        /**
         * Ids and paths share byId, so a path equal to some id overwrites that id's result.
         */
        public final HashMap<String, QueryResult> byFormat = new HashMap<>();
        public final HashMap<String, QueryResult> byId = new HashMap<>();

        public QueryResult getByFormat(String format) {
            return byFormat.get(format);
        }

        public void putByFormat(String format, QueryResult result) {
            byFormat.put(format, result);
        }

        public QueryResult getById(String id) {
            return byId.get(id);
        }

        public void putById(String id, QueryResult result) {
            byId.put(id, result);
        }
    }
}
