/*
 * Moves files and clipboard content between this device and connected terminals. Resources this
 * device serves are found through a path router of callbacks. Remote hosts get per-host route
 * entries that answer queries from the transfer cache. Opens, queries, uploads and text
 * classification run on one worker thread and report back through result futures. Clipboard
 * changes flow both ways: local text changes are turned into messages and broadcast, and incoming
 * messages are rebuilt into ClipData whose file items point at local URIs mapped from remote ones.
 * The worker handler is set to null on shutdown, so methods that post to it read it first and then
 * fail or return when it is null.
 */
package app.remote;

import com.xiaomi.mirror.resource.Permission;
import app.report.MiReportUtils;

import app.share.ShareFileReceiver;

import rpc.RpcServerProvider;

import app.exception.ChainedException;

import app.http.OutgoingRequest;
import app.http.RequestHeaders;

import app.lyra3.LyraManager;

import app.mirror.notice.ClipTipHelper;

import app.mirror.util.AddressUtils;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.MediaTypeUtils;
import app.mirror.util.MimeTypeUtil;
import app.mirror.util.MiscUtils;
import app.mirror.util.RandomUtils;
import app.mirror.util.ShareUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import settings.CapabilityChecker;
import settings.LogTags;

import business.BaseBusiness;

import app.subscreen.ColumnMapCursor;

import mirror.relay.ClipboardSyncManager;
import mirror.relay.MacDragHelper;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.google.protobuf.ByteString;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MirrorRuntimeException;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.HttpMethod2;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.Recyclable;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.TrackLocalTimeMessage;
import com.xiaomi.mirror.message.proto.SharePc;

import io.netty.channel.ChannelProgressiveFuture;
import io.netty.channel.ChannelProgressiveFutureListener;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ResourceManagerImpl implements RemoteFileProvider {
    private static final String TAG = "ResourceManagerImpl";
    /**
     * Maps standard openable and media column names to the column names used by the file-explorer
     * provider. queryLocalContent passes it to ColumnMapCursor for that one authority only.
     */
    public static final Map<String, String> columnMap = new HashMap<>();

    /**
     * The single background thread that runs queries, cache opens, uploads and text classification
     * in the order they are posted.
     */
    public final HandlerThread workerThread;
    /**
     * Not final because shutdown sets it to null. Callers copy it into a local before the null
     * check, so the check and the post use the same value.
     */
    public Handler workerHandler;
    public final Handler mainHandler;
    /**
     * A deferred retry posted by checkPrimaryClip. Passing null makes onPrimaryClipChanged read
     * the clipboard again and re-check it. Because it is one shared instance, checkPrimaryClip can
     * find and remove an earlier retry that is still pending.
     */
    public final Runnable primaryClipCheck = () -> onPrimaryClipChanged(null);

    public final RpcServerProvider contentHandler = new RpcServerProvider();

    /**
     * Created on the worker thread after construction, so it stays null until that post runs.
     * readers test serverReady first, which is volatile because it is written on the worker and
     * read from other threads.
     */
    public TextExtractor contentServer;
    public volatile boolean serverReady;
    /**
     * Counts clipboard sets made here from remote clips. Each count makes onPrimaryClipChanged
     * drop one change instead of broadcasting it back out.
     */
    public final AtomicInteger pendingClipSets  = new AtomicInteger(0);

    /**
     * Routes for resources this device serves, keyed by the encoded path given to
     * registerRouteWithFilters.
     */
    public final Resolver resourceRouter = new Resolver();
    /**
     * Routes keyed by remote host address plus path. registerTerminal adds one per found terminal
     * and onTerminalLost removes it again.
     */
    public final PathResolver remoteRouter = new PathResolver();

    /**
     * Wall-clock time of the last local clipboard change seen by onPrimaryClipChanged.
     * checkPrimaryClip uses it to ignore a second change within 200 ms.
     */
    public final AtomicLong lastClipChangeTime = new AtomicLong(0);
    public final ResourceCache transferManager;
    public final MirrorBatchHelper clipPolicy;
    /**
     * URIs that have a POST upload in progress. It is also the monitor that receiveResourceContent
     * waits on, so two uploads to the same URI run one after the other.
     */
    public final HashSet<Uri> receivingUris = new HashSet<>();

    /**
     * The last cache file handed out by openResourceInternal. The image or file counter is reset
     * only when this changes, not on every reopen of the same file.
     */
    public AtomicReference<File> lastCachedFile = new AtomicReference<>();

    /**
     * A catch-all callback whose open always fails with FileNotFoundException. queryResource falls
     * back to its query when a route has no callback, and data routes made in createDataUri send
     * their opens here.
     */
    public final Callback fallbackHandler = new ResourceCallback() {
        @Override
        public void onOpen(String url, AbstractConnection connection) throws FileNotFoundException {
            MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                     TAG, "opening non-exist resource url=" + url);
            throw new FileNotFoundException();
        }
    };

    static {
        // Runs once at class load, so the map is complete before any query can use it.
        columnMap.put(OpenableColumns.DISPLAY_NAME, "FILE_NAME");
        columnMap.put(OpenableColumns.SIZE, "FILE_SIZE");
        columnMap.put(MediaStore.MediaColumns.DATA, "FILE_ABSOLUTE_PATH");
    }

    /**
     * Returns the shared instance held by the app object's device manager; it does not construct a
     * new one.
     */
    public static ResourceManagerImpl getInstance() {
        return Mirror.getApp().getDeviceManager();
    }

    public final UriMapper uriMapper;

    /**
     * Starts the worker thread before anything that needs its looper, because the worker handler
     * and the transfer cache both take it. Three local routes are then registered: the generic API
     * path, the RPC content tree and a version probe.
     */
    public ResourceManagerImpl(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        workerThread = new HandlerThread("Resource");

        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        uriMapper = new UriMapper(context);

        transferManager = new ResourceCache(workerThread.getLooper());

        clipPolicy = new MirrorBatchHelper();

        registerRoute("/api/1.0/*", new ContentResourceHandler());
        registerRoute("/content/**", contentHandler);
        registerRoute("/version", new ResourceCallback() {
            @Override
            public void onOpen(String url, AbstractConnection connection) {
                // Only GET is answered; any other method fails the open with ChainedException. The
                // reply body is the constant written as a decimal string.
                if (connection.getMethod() != HttpMethod2.GET) {
                    throw new ChainedException();
                }
                ((NettyRequest) connection).write(String.valueOf(170120));
            }
        });

        // The model is loaded on the worker so the constructor returns at once. Until the load
        // finishes, text classification uses the NER helper or falls back to UNKNOWN.
        workerHandler.post(() -> {
            contentServer = new TextExtractor(context);
            serverReady = contentServer.isModelLoaded();
        });

        lastCachedFile.set(null);
    }

    @Override
    public void registerRoute(String path, Callback handler) {
        registerRouteWithFilters(path, null, handler);
    }

    @Override
    public boolean isNotRemoteQuery(String url) {
        // Checks only the end of the string. 'x?id=remote' is treated as remote, but
        // 'x?id=remote&a=1' is not, because other text follows id=remote.
        return !url.endsWith("id=remote");
    }

    @Override
    public void registerRouteWithFilters(String path, Permission[] handlers, Callback handler) {
        // Uri.encode with '/' allowed escapes every other reserved character, so '/a b' is stored
        // as '/a%20b'. The permission array may be null, and checkQueryPermission lets a null
        // array pass.
        resourceRouter.addPath(Uri.encode(path, "/"), new Resolver.Route(handlers, handler));
    }

    @Override
    public Callback findHandler(Uri uri) {
        // Returns null when no route matches the path; otherwise returns that route's callback.
        Resolver.Route route = resourceRouter.findPath(uri.getPath());
        if (route == null)
            return null;
        return route.callback;
    }

    @Override
    public Future queryRemoteResource(String url, int mode) {
        // The query runs later on the worker in handleQueryRequest, which completes the returned
        // future. The task's source is the local terminal, and its flags carry the caller's mode
        // bits that handleQueryRequest tests. After shutdown the future fails at once with
        // MirrorRuntimeException.
        ResultFuture<EntryBase> options = new ResultFuture<>();
        if (workerHandler != null) {
            TransferTask task = new TransferTask();
            task.source = ConnectionManagerImpl.getInstance().getLocalTerminal();
            task.label = url;
            task.options = options;
            task.flags = mode;
            workerHandler.post(() -> handleQueryRequest(task));
        } else {
            options.setException(new MirrorRuntimeException());
        }
        return options;
    }

    @Override
    public void updateTransfer(long account, ClipDataMessage clipDataMessage) {
        transferManager.setRemoteSession(account, clipDataMessage);
    }

    @Override
    public void onRemotePrimaryClipChanged(RemoteDevice source, ClipboardMessage clipboardMessage) {
        MirrorLogger.debug5(LogTags.LogCategory.CLIPBOARD,
                TAG, "onRemotePrimaryClipChanged remote=" + source);
        ClipData clipData;
        // A remote clip is applied only when the cache holds no newer local clip. Otherwise the
        // message is dropped and nothing changes.
        if (!transferManager.hasNewerLocal(clipboardMessage.data)) {
            transferManager.setLocalClip(clipboardMessage.data);
            // Passing localUri true tags each built URI with source=clipboard. A null result means
            // nothing usable arrived, so the local clipboard is cleared instead.
            clipData = buildClipData(clipboardMessage.data, true);
            if (clipData == null) {
                Mirror.getApp().getClipboardManager().clearPrimaryClip();
                return;
            }
            // The counter goes up before the set, so the change this set triggers is swallowed by
            // onPrimaryClipChanged and not sent back out. If the set fails, the count is taken
            // back so it stays matched.
            pendingClipSets.getAndIncrement();
            try {
                Mirror.getApp().getClipboardManager().setPrimaryClip(clipData);
            }catch (Exception clipExceoption){
                clipExceoption.printStackTrace();
                pendingClipSets.getAndDecrement();
                return;
            }

            // The clip tip is handled on the worker. It gets the text server only when the model
            // is loaded, and nothing is posted when the source is null.
            Handler handler = workerHandler;
            if (handler != null && source != null) {
                handler.post(() -> {
                    ClipTipHelper.getInstance().handleClipboardMessage(serverReady?contentServer:null,
                            clipboardMessage, source, ConnectionManagerImpl.getInstance().getLocalTerminal());
                });
            }
        }
    }

    @Override
    public void startTransfer(ClipDataMessage clipDataMessage) {
        transferManager.setPendingClip(clipDataMessage);
    }

    @Override
    public void onClipboardDataChanged(ClipDataMessage fakeClip) {
        transferManager.setPriorityClip(fakeClip);
    }

    @Override
    public void onClipboardRequest(ClipDataMessage fakeClip) {
        transferManager.setQueuedClip(fakeClip);
    }

    @Override
    public void cancelDownload(String url) {
        transferManager.cancelScheduledDelete(url);
    }

    @Override
    public void cancelTransfer(int fakeId) {
        transferManager.setTerminalId(fakeId);
    }

    @Override
    public void scheduleResourceClose(String url, long delay) {
        // URLs with an id parameter belong to the remote router, so their host route is removed.
        // All other URLs lose their local path route. The removal runs after the delay, unless
        // cancelDownload first passes the same url to cancelScheduledDelete.
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        String path = uri.getPath();
        if (!TextUtils.isEmpty(id)) {
            transferManager.scheduleDelete(url,
                    () -> remoteRouter.deletePath(uri.getHost(), path), delay);
        } else {
            transferManager.scheduleDelete(url, () -> resourceRouter.deletePath(path), delay);
        }
    }

    @Override
    public void closeResource(String url, int mode) {
        // A close in write mode uploads the cached file back to the remote URL. Read-only closes
        // only schedule removal of the route after the default timeout.
        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
            MirrorLogger.debug3("ResourceManagerImpl","closeResource -> " + url);
            syncCacheResource(url);
        } else {
            scheduleResourceClose(url, CapabilityChecker.getDefaultTimeout());
        }
    }

    /**
     * Rebuilds the query without 'source', the tag that buildClipData adds. Only the first value
     * of each remaining key is kept, so 'a=1&a=2&source=clipboard' becomes 'a=1'.
     */
    public static Uri stripSourceParam(Uri uri) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if (!TextUtils.equals(key, "source"))
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
        }
        return builder.build();
    }

    @Override
    public boolean isLocalUri(String url) {
        // Compares the terminal resolved from the host with the local terminal, so a URL that
        // names this device by its address also counts as local.
        Uri uri = Uri.parse(url);
        return Objects.equals(ConnectionManagerImpl.getInstance().resolveTerminal(uri.getHost()),
                ConnectionManagerImpl.getInstance().getLocalTerminal());
    }

    @Override
    public Uri toUri(String url) {
        return uriMapper.toLocal(Uri.parse(url));
    }

    @Override
    public ParcelFileDescriptor openLocalParcelFd(String url, int mode) throws FileNotFoundException {
        // Turns the mode bits into the string that ContentResolver.openFile expects.
        // MODE_READ_WRITE has both the read-only and write-only bits set and gives 'rw';
        // MODE_WRITE_ONLY|MODE_TRUNCATE gives 'wt'. The authority is changed to localhost before
        // uriMapper maps it to the local URI.
        String modeString = "";
        if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
            modeString += "r";
        }
        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
            modeString += "w";
        }
        if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            modeString += "t";
        }

        if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0) {
            modeString += "a";
        }
        Uri uri = toLocalhostUri(Uri.parse(url));
        uri = uriMapper.toLocal(uri);

        MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                TAG, "getParcelFdByLocalContent "
                        + uri + " " + modeString);
        return Mirror.getApp().getContentResolver().openFile(uri, modeString, null);
    }

    @Override
    public String toUrlString(Uri uri) {
        return uriMapper.toRemote(uri).toString();

    }

    @Override
    public FileDescriptor openLocalFileDescriptor(String url, int mode) throws FileNotFoundException {
        // Only the raw descriptor is returned; the ParcelFileDescriptor that wraps it is not kept
        // here.
        return openLocalParcelFd(url, mode).getFileDescriptor();
    }

    @Override
    public Future openResource(String url, int mode) {
        // Uses priority 1 and allows the download to be cached.
        return openResourceWithPriority(url, mode, 1);
    }

    @Override
    public Future openResourceWithPriority(String url, int mode, int priority) {
        return openResourceInternal(url, mode, priority, true, null);
    }

    /**
     * Chooses one of four ways to open a URL and always returns a future at once. Local URLs open
     * on the calling thread. The direct-pipe and proxy bits hand the work to the worker. Every
     * other open goes through a per-URL cache directory, which a download fills when a reader
     * finds it empty. The local check comes first, so the mode bits are ignored for this device's
     * own URLs.
     */
    public Future openResourceInternal(String url, int mode, int priority, boolean cacheable, Runnable runnable) {
        MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                TAG, "openResource url=" + url + " mode=" + Integer.toHexString(mode));
        ResultFuture<FileDescriptor> result = new ResultFuture<>();
        if (workerHandler == null) {
            result.setException(new MirrorRuntimeException());
            return result;
        }
        if (isLocalUri(url)) {
            try {
                result.setResult(openLocalFileDescriptor(url, mode));
            } catch (FileNotFoundException e) {
                result.setException(e);
            }
            return result;
        }
        // direct pipe mode
        if ((mode & 0x80000000) != 0) {
            workerHandler.post(() -> {
                try {
                    result.setResult(openDirectPipe(url, mode).getFileDescriptor());
                } catch (Exception e) {
                    result.setException(e);
                }
            });
            return result;
        }
        // proxy file descriptor mode
        if ((mode & 0x40000000) != 0) {
            workerHandler.post(() -> {
                try {
                    result.setResult(openProxyFd(url, mode).getFileDescriptor());
                } catch (Exception e) {
                    result.setException(e);
                }
            });
            return result;
        }
        workerHandler.post(() -> {
            try {
                // The cache directory is chosen from both the URL and the priority.
                File cacheDir = CacheDirUtils.getCacheFileForUriInDir(Uri.parse(url), priority);
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    result.setException(new FileNotFoundException());
                    return;
                }
                File cacheFile;
                // Readers take the first file in the directory and download only when the
                // directory is empty. Writers use a file named after the directory itself, and
                // create it if it is missing.
                if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
                    File[] files = cacheDir.listFiles();
                    if (files == null || files.length == 0) {
                        // nothing cached yet, download it first
                        Future download = transferManager.download(url, cacheable, runnable);
                        // The download blocks the worker until it finishes. The done callback
                        // registered on the result cancels the download, so the transfer stops
                        // together with the result.
                        result.setDoneCallback(() -> download.cancel(true));
                        try {
                            download.get();
                        } catch (CancellationException | InterruptedException e) {
                            // Cancellation and interruption are reported as an IOException. A
                            // download failure passes on its own cause, unwrapped.
                            result.setException(new IOException("download canceled by user", e));
                            return;
                        } catch (ExecutionException e) {
                            result.setException(e.getCause());
                            return;
                        }
                        // Listed again because only the download fills the directory. If it is
                        // still empty, the download produced no file.
                        files = cacheDir.listFiles();
                        if (files == null || files.length == 0) {
                            result.setException(new FileNotFoundException());
                            return;
                        }
                    }
                    cacheFile = files[0];
                } else {
                    cacheFile = new File(cacheDir, cacheDir.getName());
                    if (!cacheFile.exists() && !cacheFile.createNewFile()) {
                        result.setException(new FileNotFoundException());
                        return;
                    }
                }
                result.setResult(SystemUtils.openFileDescriptor(cacheFile, mode));
                // The counters are reset only when the cache file opened differs from the last
                // one; reopening the same path changes nothing. Image files reset the image count
                // and all other files reset the file count. The return below only ends the posted
                // task.
                if (result.isDone()
                        && (lastCachedFile.get() == null
                        || !TextUtils.equals(lastCachedFile.get().getPath(), cacheFile.getPath()))) {
                    lastCachedFile.set(cacheFile);
                    String path = lastCachedFile.get().getPath();
                    if (!TextUtils.isEmpty(path)) {
                        if (CacheDirUtils.isImageFile(path)) {
                            MediaTypeUtils.resetImageCount();
                            return;
                        }
                        MediaTypeUtils.resetFileCount();
                    }
                }
            } catch (IOException e) {
                result.setException(e);
            }
        });
        return result;
    }

    @Override
    public Future openResourceWithCallback(String url, int mode, boolean cacheable, Runnable runnable) {
        return openResourceInternal(url, mode, 1, cacheable, runnable);
    }

    @Override
    public Future openResourceByLyra(String url, String fileName, long fileSize, int mode) {
        MirrorLogger.debug3(TAG,
                "openResourceByLyra url=" + url + ", fileName:" + fileName + ", size:" + fileSize + ", mode:" + Integer.toHexString(mode));

        // Reuses an existing download future for the session id when there is one. Otherwise, if a
        // channel is available, it registers a new future. If no other callback shares the
        // extracted id, it also sends a FINISH drag-drop message and starts a 15 s timeout. With
        // neither an existing future nor a channel, the method returns null.
        Channel channel = null;
        BaseBusiness business = Mirror.getApp().getCapabilityManager();
        if (business != null) {
            channel = business.getChannel();
        }

        String sessionId = ShareUtils.urlDecode(Uri.parse(url).getQueryParameter("id"));
        ShareFileReceiver receiver = ShareFileReceiver.getInstance();
        ResultFuture<FileDescriptor> fileDescriptor = receiver.getDownloadFileCallback(sessionId);
        if (fileDescriptor == null && channel != null) {
            ResultFuture<FileDescriptor> result = new ResultFuture<>();
            MirrorLogger.debug3(TAG,
                    "sessionId:" + sessionId);
            boolean hasOtherSession = receiver.hasOtherCallbackForSession(ShareUtils.extractId(sessionId));
            if(!hasOtherSession){
                ShareDragDropMessage shareDrap = MessageFactory.obtain(ShareDragDropMessage.class);
                shareDrap.createDragDrop(SharePc.DragDrop.Action.FINISH, null, null);
                LyraManager.getInstance().sendMessage(channel, shareDrap);
                receiver.scheduleTimeout(15000L);
            }else{
                MirrorLogger.debug3(TAG,
                        "won't send DragDrop.FINISH to pc!");
            }

            receiver.setDownloadFileCallback(sessionId, result, fileName, fileSize);
            return result;
        }
        return fileDescriptor;
    }

    @Override
    public ParcelFileDescriptor openDirectPipe(String url, int mode) throws IOException {
        // only direct mode combined with read-only mode is accepted
        if (mode != (0x80000000 | ParcelFileDescriptor.MODE_READ_ONLY))
            throw new IOException("MODE_DIRECT must be used with MODE_READ only");
        // Streams a remote file through a pipe: the caller reads pipe[0] while the response body
        // is written into pipe[1].
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

        Uri uri = Uri.parse(url);
        Terminal client = ConnectionManagerImpl.getInstance().resolveTerminal(uri.getHost());
        Request request = new Request.RequestBuilder().setTerminal(client).setUrl(url).build();

        NettyRequest connection = ConnectionManagerImpl.getInstance().requestConnection(request);
        io.netty.util.concurrent.Future<?> future =
                connection.write(new OutgoingRequest(uri, HttpMethod2.GET, null)).syncUninterruptibly();
        // The GET is written and waited for on this thread. On failure both pipe ends are closed
        // before the error is rethrown: an IOException as it is, anything else wrapped in one.
        if (!future.isSuccess()) {
            pipe[0].close();
            pipe[1].close();
            Throwable throwable = future.cause();
            if (throwable instanceof IOException)
                throw (IOException) throwable;
            throw new IOException(throwable);
        }
        // Closing the write end when reading completes gives the reader end-of-file, whether the
        // read succeeded or not.
        connection.readTo(new FileOutputStream(pipe[1].getFileDescriptor()))
                .addListener(readFuture -> {
                    pipe[1].close();
                    connection.start();
                });
        return pipe[0];
    }

    @Override
    public ParcelFileDescriptor openProxyFd(String url, int mode) throws IOException {
        return Mirror.getApp().getStorageManager().openProxyFileDescriptor(mode, new ProxyFileDescriptorCallback() {
            @Override
            public long onGetSize() {
                return 0;
            }

            @Override
            public int onRead(long offset, int size, byte[] data) {
                return 0;
            }

            @Override
            public int onWrite(long offset, int size, byte[] data) {
                return 0;
            }

            @Override
            public void onFsync() {

            }

            @Override
            public void onRelease() {

            }
        }, workerHandler);
    }

    @Override
    public Uri toLocalhostUri(Uri uri) {
        return uri.buildUpon().encodedAuthority("localhost").build();
    }

    @Override
    public ClipDataMessage translateClipData(int uid ,ClipData clipData) {
        return translateClipDataInternal(uid , clipData, false);
    }

    @Override
    public ClipDataMessage translateClipTextData(ClipData clipData) {
        // Keeps only the text items; URIs and HTML are ignored. Each text is classified on the
        // spot through tryDecodeText, which can wait up to a second per item. The clock is uptime,
        // not wall time.
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        MirrorLogger.debug3("ResourceManagerImpl","translateClipTextData");
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item.getText() != null) {
                ClipDataMessage.Data data = new ClipDataMessage.Data();
                data.type = 0;
                data.content = ByteString.copyFrom(item.getText().toString(), StandardCharsets.UTF_8);
                data.textType = tryDecodeText(data.content.toStringUtf8());

                clipDataMessage.dataList.add(data);
            }
        }
        clipDataMessage.clock = SystemClock.uptimeMillis();
        return clipDataMessage;
    }

    public final void registerTerminal(String host) {

        // Keyed by the host address string, which is the same form handleQueryRequest looks up.
        // Queries for this host are answered from the transfer cache. The entry is not read-only,
        // so it is served without flag bit 2.
        remoteRouter.addPath(host,"/api/1.0/*",new PathResolver.Entry(false, url -> transferManager.getRemoteResourceByUrl(url), null));

    }

    @Override
    public void onTerminalFound(RemoteDevice terminal) {
        if (terminal != null && terminal.getAddress() != null) {
            MirrorLogger.debug3(TAG, "onTerminalFound "
                    + AddressUtils.maskAddress(terminal.getAddress()));
            registerTerminal(terminal.getAddress().getHostAddress());
        }
    }

    @Override
    public void onTerminalLost(RemoteDevice terminal) {
        if (terminal != null) {
            InetAddress address = terminal.getAddress();
            if (address != null) {
                // Reverses registerTerminal, and also drops the host's cached resources and its
                // RPC client.
                transferManager.removeHostCache(address.getHostAddress());
                remoteRouter.deletePath(address.getHostAddress(), "/api/1.0/*");
                contentHandler.releaseClient(terminal);
            } else {
                MirrorLogger.debug3(TAG, "onTerminalLost terminal is null");
            }
        } else{
            MirrorLogger.debug3(TAG, "onTerminalLost terminal is null");
        }
    }

    @Override
    public void checkPrimaryClip() {
        // Any earlier retry is removed first, so at most one stays queued.
        if (mainHandler.hasCallbacks(primaryClipCheck)) {
            MirrorLogger.debug3(TAG,"primaryClip remove old callback.");
            mainHandler.removeCallbacks(primaryClipCheck);
        }
        ClipData clipData ;
        try{
            // If reading the clipboard fails, the clipboard is cleared and the clip is treated as
            // missing, which leads to the retry below.
            clipData = Mirror.getApp().getClipboardManager().getPrimaryClip();
        }catch (Exception e){
            Mirror.getApp().clearClipboard();
            clipData = null;
        }

        if (shouldHandlePrimaryClip(clipData)) {
            // Debounce: with the last change at 1000 ms and now at 1150 ms, the gap is 150 ms,
            // under 200, so this change is ignored. At 1250 ms it would be handled.
            if (System.currentTimeMillis() - lastClipChangeTime.get() < 200) {
                MirrorLogger.debug3(TAG, "primaryClip repeat change ignore.");
            } else {
                MirrorLogger.debug3(TAG, "primaryClip direct run.");
                onPrimaryClipChanged(clipData);
            }
        } else {
            MirrorLogger.debug3(TAG, "primaryClip post delay.");
            // A missing or text-empty clip is retried once after 200 ms through primaryClipCheck,
            // which reads the clipboard again.
            mainHandler.postDelayed(primaryClipCheck, 200);
        }
    }

    /**
     * Returns false for a null clip and for a clip whose items all have empty text, so a clip that
     * holds only URIs is not handled.
     */
    public final boolean shouldHandlePrimaryClip(ClipData clipData) {
        if (clipData == null) {
            MirrorLogger.warn5(LogTags.LogCategory.CLIPBOARD,
                    TAG, "onPrimaryClipChanged null");
            return false;
        }
        if(isClipTextEmpty(clipData)){
            MirrorLogger.warn5(LogTags.LogCategory.CLIPBOARD,
                    TAG, "onPrimaryClipChanged nothing");
            return false;
        }
        return true;
    }

    public final void onPrimaryClipChanged(ClipData clipData) {

        // The time is recorded before anything else, so even a swallowed change resets the 200 ms
        // window. A positive pendingClipSets means the change came from a remote clip set here;
        // one count is used up and nothing is sent.
        lastClipChangeTime.set(System.currentTimeMillis());
        if (pendingClipSets.get() > 0) {
            pendingClipSets.getAndDecrement();
            return;
        }

        MirrorLogger.debug5(LogTags.LogCategory.CLIPBOARD,
                TAG, "onPrimaryClipChanged");
        transferManager.clearLocal();

        // checkPrimaryClip passes a clip only after shouldHandlePrimaryClip accepted it. A null
        // clip from the deferred retry is read again and checked here.
        boolean predictCheck = false;
        if (clipData == null) {
            clipData = Mirror.getApp().getClipboardManager().getPrimaryClip();
            predictCheck = false;
        }else{
            predictCheck = true;
        }

        if (predictCheck||shouldHandlePrimaryClip(clipData)) {

            // Only text is sent. The local cache was cleared above and is now set to this message,
            // which hasNewerLocal is asked about when remote clips arrive.
            ClipboardMessage clipboardMessage = new ClipboardMessage();
            clipboardMessage.data = translateClipTextData(clipData);
            clipboardMessage.trackTime = TrackLocalTimeMessage.generateTrackLocalTimeMessage(System.currentTimeMillis());
            transferManager.setLocalClip(clipboardMessage.data);
            MessageManagerImpl.get().broadcastAll(clipboardMessage);
            ClipboardSyncManager.getInstance().sendCopyMessage(clipboardMessage);
            //Mirror剪切板预测
            if (!(clipboardMessage instanceof Recyclable)) {
                Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
                // Reports one prediction event for each remote device in each group. The event
                // carries the first item's text type, or NONE when there is no text.
                for(TerminalRegistry terminalRegistry : ConnectionManagerImpl.getInstance().getGroups()){
                    for (RemoteDevice client: terminalRegistry.getTerminals()) {
                        //自身过滤
                        if (!Objects.equals(client, localTerminal)) {
                            Map<String, String> params = new HashMap<>();
                            String streamType = "NONE";
                            if(clipboardMessage.data != null
                                    && clipboardMessage.data.dataList != null && clipboardMessage.data.dataList.size()!=0)
                            {
                                streamType = clipboardMessage.data.dataList.get(0).textType;
                            }
                            params.put("stream_type", streamType);
                            params.put("stream_direction", "out");
                            MiReportUtils.reportPeerEvent(client.getId(),
                                    "clipboard_predict",
                                    "758.11.1.1.21244", params);
                        }
                    }
                }

            }
        }
    }

    /**
     * Also returns true for a clip with no items.
     */
    public final boolean isClipTextEmpty(ClipData clipData){
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (!TextUtils.isEmpty(item.getText())) {
                return false;
            }
        }
        return  true;
    }

    /**
     * Builds a message from a clip's file URIs and text, after granting this package read access
     * to the URIs for the given uid. A uid of 0, or one that clipPolicy does not target, takes the
     * per-item path with one provider query per URI. A targeted uid batches the metadata query.
     * With targetLocal the file url is the original URI; otherwise it is the remote form from
     * uriMapper.
     */
    public ClipDataMessage translateClipDataInternal(int uid ,ClipData clipData, boolean targetLocal) {
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        // A null clip gives an empty message with no clock set, unlike the no-item case below,
        // which does set one.
        if(clipData == null){
            MirrorLogger.error3(TAG,
                    "translateClipData error, clipData is null!");
            return clipDataMessage;
        }

        int mainPid = uid;
        final int itemCount = clipData.getItemCount();

        MirrorLogger.debug3(TAG,
                "translateClipData，uid" + ":" + mainPid + ",itemCount" + ":" + itemCount);
        if(itemCount <= 0){
            clipDataMessage.clock = SystemClock.uptimeMillis();
            return clipDataMessage;
        }
        List<Uri> uris = null;

        if(mainPid == 0 || !clipPolicy.isTargetUid(mainPid)){
            uris = new ArrayList<Uri>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getUri() != null) {
                    uris.add(item.getUri());
                }
            }

            // Access is granted before getFileInfo runs, so the provider queries below are made on
            // URIs this package has just been granted read access to.
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(
                    uris, mainPid,Mirror.getApp().getPackageName(),
                    SystemUtils.getCurrentUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);

            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getUri() != null) {
                    ClipDataMessage.FileInfo fileInfo = getFileInfo(item.getUri());
                    if (fileInfo != null) {
                        if (targetLocal) {
                            fileInfo.url = item.getUri() + "";
                        }
                        clipDataMessage.fileList.add(fileInfo);
                    } else{
                        MirrorLogger.error3(TAG,
                                "clipData.FileInfo is null! item.uri:" + item.getUri());
                    }
                }
                if (item.getText() != null) {
                    ClipDataMessage.Data data = new ClipDataMessage.Data();
                    data.type = 0;
                    data.content = ByteString.copyFrom(item.getText().toString(), StandardCharsets.UTF_8);
                    data.textType = tryDecodeText(data.content.toStringUtf8());
                    clipDataMessage.dataList.add(data);
                }
                if (item.getHtmlText() != null) {
                    MirrorLogger.debug3(TAG,
                            "translateClipData\uff0cHtmlText ignore");
                }
            }
        }
        else
        {
            // Text is collected in this same loop, so in this path the texts keep clip order,
            // while files are added only after the batch query.
            ArrayList<Uri> clipUris = new ArrayList<>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getUri() != null) {
                    clipUris.add(item.getUri());
                }
                if (item.getText() != null) {
                    ClipDataMessage.Data data = new ClipDataMessage.Data();
                    data.type = 0;
                    data.content = ByteString.copyFrom(item.getText().toString(), StandardCharsets.UTF_8);
                    data.textType = tryDecodeText(data.content.toStringUtf8());
                    clipDataMessage.dataList.add(data);
                }
                if (item.getHtmlText() != null) {
                    MirrorLogger.debug3(TAG,
                            "translateClipData\uff0cHtmlText ignore");
                }
            }

            MirrorLogger.error3(TAG,
                    "grant permission, uid:" + mainPid + ", package:" + Mirror.getApp().getPackageName()
                            + ", SystemUtils.myUserId():" + SystemUtils.getCurrentUserId());
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(
                    clipUris, mainPid,Mirror.getApp().getPackageName(),
                    SystemUtils.getCurrentUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String[][] metaDataList = null;
            // Any failure, Errors included, is logged and leaves metaDataList null, which selects
            // the per-URI path below.
            try {
                //批量查询
                metaDataList = clipPolicy.batchQuery( clipUris.toArray(new Uri[0]),
                        new String[]{OpenableColumns.DISPLAY_NAME,
                                OpenableColumns.SIZE});
            }catch (Throwable error){
                MirrorLogger.warn4(LogTags.LogCategory.RESOURCE,
                        TAG, "batch query failed", error);
            }

            //2.批量查询失败使用传统方式兼容
            if (metaDataList == null){
                for(Uri uri :clipUris) {
                    ClipDataMessage.FileInfo fileInfo = getFileInfo(uri);
                    if (fileInfo != null) {
                        if (targetLocal) {
                            fileInfo.url = uri + "";
                        }
                        clipDataMessage.fileList.add(fileInfo);
                    } else {
                        MirrorLogger.error3(TAG,
                                "clipData.FileInfo is null! uri:" + uri);
                    }
                }
            }else{
                //3.组装消息，保持文件顺序
                for(int i = 0; i < metaDataList.length;++i) {
                    // Row i belongs to clipUris[i]. Each row holds the display name, then the size
                    // as a decimal string, so {"a.txt", "12"} gives the name a.txt and the size
                    // 12.
                    ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
                    String[] metaData = metaDataList[i];
                    fileInfo.name = metaData[0];
                    fileInfo.size = Long.parseLong(metaData[1]);
                    if (targetLocal) {
                        fileInfo.url = clipUris.get(i) + "";
                    }else{
                        fileInfo.url = uriMapper.toRemote(clipUris.get(i)).toString();
                    }
                    clipDataMessage.fileList.add(fileInfo);
                }
            }
        }
        clipDataMessage.clock = SystemClock.uptimeMillis();
        return clipDataMessage;
    }

    @Override
    public ClipData buildClipData(ClipDataMessage message, boolean localUri) {
        // Turns a received message into ClipData. Each file becomes a URI item pointing at the
        // local mapping of its remote URL, and each data entry becomes a text or URI item. Each
        // file's metadata is stored in the transfer cache and the drag helper, so later queries on
        // those URIs find its name, size and type.
        if (message == null) {
            return null;
        }
        List<ClipData.Item> itemList = new ArrayList<>();
        Set<String> mimeTypeSet = new ArraySet<>();
        if (!message.fileList.isEmpty()) {
            for (ClipDataMessage.FileInfo fileInfo : message.fileList) {

                // Files with no url are skipped without notice.
                if(TextUtils.isEmpty(fileInfo.url)){
                    continue;
                }
                Uri terminalUrl = Uri.parse(fileInfo.url);
                // The name may carry a relative path. 'docs/a/report.pdf' gives the file name
                // 'report.pdf', the extension 'pdf' and the subPath 'docs/a/'. A name with no dot
                // uses the whole name as its extension, and an unknown extension falls back to
                // application/octet-stream.
                String[] localNameList = fileInfo.name.split("/");
                Uri localUrl = uriMapper.toLocal(terminalUrl);
                MirrorLogger.debug3(TAG,
                         "fileInfo.url:" + fileInfo.url +
                                ", terminalUrl:" + terminalUrl.toString() +
                                ", localUrl:" + localUrl.toString());
                if (localUri) {
                    localUrl = localUrl.buildUpon()
                            .appendQueryParameter("source", "clipboard").build();
                }
                String fileName = localNameList[localNameList.length - 1];
                String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
                String mimeType = MimeTypeUtil.getMimeTypeFromExtension(ext);
                if (mimeType==null){
                    mimeType = "application/octet-stream";
                }
                StringBuilder subPath = new StringBuilder();
                for (int i = 0; i < localNameList.length - 1; i++) {
                    // Any '..' directory segment rejects the whole clip, not only this file. The
                    // file-name segment itself is not checked.
                    if ("..".equals(localNameList[i])) {
                        return null;
                    }
                    subPath.append(localNameList[i]).append('/');
                }

                // The relative directory is stored as the display name, while the plain file name
                // is stored as the name.
                QueryResult localQueryResult = new QueryResult();
                localQueryResult.setName(fileName);
                localQueryResult.setSize(fileInfo.size);
                localQueryResult.setDisplayName(subPath.toString());
                localQueryResult.setMimeType(mimeType);

                transferManager.addRemoteResource(terminalUrl,localQueryResult);
                MacDragHelper.getInstance().registerUriData(localUrl,localQueryResult);

                itemList.add(new ClipData.Item(localUrl));
                mimeTypeSet.add(mimeType);
            }
        }
        if (!message.dataList.isEmpty()) {
            for (ClipDataMessage.Data data : message.dataList) {
                CharSequence text = null;
                Uri uri = null;
                String mimeType = null;
                // Type 0 is inline text. Types 1 and 2, and any other value, are carried as a URI
                // from createDataUri with the mime type chosen here.
                switch (data.type) {
                    case 0:
                        mimeType = "text/plain";
                        text = readDataText(data);
                        break;
                    case 1:
                        mimeType = "image/bmp";
                        break;
                    case 2:
                        mimeType = "text/rtf";
                        break;
                    default:
                        mimeType = "application/octet-stream";
                        break;
                }
                if (data.type == 0) {
                    mimeTypeSet.add(mimeType);
                } else {
                    uri = createDataUri(data, mimeType);
                    mimeTypeSet.add(mimeType);
                }
                // Text items have no URI, so only URI items get the source tag.
                if (uri != null && localUri) {
                    uri = uri.buildUpon()
                            .appendQueryParameter("source", "clipboard").build();
                }
                // If createDataUri fails, both text and uri are null, and that empty item is still
                // added.
                itemList.add(new ClipData.Item(text, null, null, uri));
            }
        }
        // No usable file or data gives null, which the remote-clip handler turns into clearing the
        // clipboard.
        if (itemList.isEmpty()) {
            return null;
        }
        // The mime set holds no duplicates. The first item goes to the constructor and the rest
        // follow in order, with files before data entries.
        ClipData clipData = new ClipData("mirror",
                mimeTypeSet.toArray(new String[0]), itemList.get(0));
        for (int i = 1; i < itemList.size(); i++) {
            clipData.addItem(itemList.get(i));
        }
        return clipData;
    }

    /**
     * A data entry with a url stays on the peer: only its metadata is cached under the remote URI,
     * and the local mapping is returned. Inline content is written to the main cache under a
     * random 20-character name from HEX_CHARS and is served through a new route on that name.
     */
    public final Uri createDataUri(ClipDataMessage.Data data, String mimeType) {
        if (!TextUtils.isEmpty(data.url)) {
            Uri uri = Uri.parse(data.url);
            Uri localUri= uriMapper.toLocal(uri);

            QueryResult queryResult = new QueryResult();
            // The name is the md5 hex of the url from character 20 onward, so the same url always
            // gets the same name.
            queryResult.setName(MiscUtils.md5Hex(data.url).substring(20));
            queryResult.setMimeType(mimeType);
            queryResult.setSize(data.size);
            transferManager.addRemoteResource(uri, queryResult);
            return localUri;
        }
        String name = RandomUtils.randomString(RandomUtils.HEX_CHARS, 20);
        try {
            CacheDirUtils.writeToMainCache(name, data.content.toByteArray());
        } catch (IOException error) {
            MirrorLogger.error2(TAG, "write data failed", error);
            return null;
        }
        QueryResult localQueryResult = new QueryResult();
        localQueryResult.setName(name);
        localQueryResult.setMimeType(mimeType);
        localQueryResult.setSize(data.content.size());
        // The route answers a query only for its exact path. Opening it goes to fallbackHandler,
        // which throws FileNotFoundException.
        registerRoute("/" + name, new ResourceCallback() {
            @Override
            public void onOpen(String url, AbstractConnection connection)
                    throws FileNotFoundException {
                fallbackHandler.onOpen(url, connection);
            }

            @Override
            public QueryResult onQuery(String url, RemoteDevice client) {
                if (TextUtils.equals("/" + name, Uri.parse(url).getPath()))
                    return localQueryResult;
                return null;
            }
        });
        // The returned URI uses the content scheme and the remote provider authority, with the
        // random name as its path.
        return new Uri.Builder()
                .scheme("content")
                .authority("com.xiaomi.mirror.remoteprovider")
                .path(name)
                .build();
    }

    public final boolean checkQueryPermission(RemoteDevice source, Permission... handlers) {
        // A null source or a null handler array passes the check.
        if (source == null || handlers == null)
            return true;
        if (handlers.length > 0) {
            // permission handlers are not supported here
            throw new NullPointerException();
        }
        return true;
    }

    /**
     * Runs on the worker. It finds the terminal that owns the URL, then answers from the local
     * router or from a remote host entry, or rejects the query. A failed lookup or permission
     * check replies with an entry whose result is null. A remote query that no entry can serve
     * fails the future instead.
     */
    public final void handleQueryRequest(TransferTask task) {
        Uri uri = Uri.parse(task.label);
        String host = uri.getHost();
        String path = uri.getPath();
        if (task.target == null) {
            // 'localhost' means the querying side itself. Any other host is resolved to a terminal
            // and replaced by its address string, which is the key registerTerminal used for
            // remote routes.
            if (TextUtils.equals(host, "localhost"))
                task.target = task.source;
            else {
                task.target = ConnectionManagerImpl.getInstance().resolveTerminal(host);
                if (task.target == null || task.target.getAddress() == null) {
                    MirrorLogger.error3(TAG,
                            "get acceptor address failed. query fail.");
                    replyQuery(task, null);//query fail
                    return;
                }
                host = task.target.getAddress().getHostAddress();
            }
        }
        if (task.target.equals(ConnectionManagerImpl.getInstance().getLocalTerminal())) {
            Resolver.Route route = resourceRouter.findPath(path);
            if (route == null || !checkQueryPermission(task.source, route.handlers)) {
                MirrorLogger.error3(TAG,
                        "checkQueryPermission failed. query fail.");
                replyQuery(task, null);//query fail
                return;
            }
            replyQuery(task, queryResource(route.callback, uri, task.source));
            return;
        }
        PathResolver.Entry remote = remoteRouter.findEntry(host, path);
        // Bit 4 in flags skips remote entries altogether, and a read-only entry is used only when
        // bit 2 is set. So flags 2 allows any entry, flags 0 allows only writable entries, and
        // flags 6 allows none.
        if (remote != null && (task.flags & 4) == 0
                && (!remote.readOnly || (task.flags & 2) != 0)) {
            replyQuery(task, remote.provider.resolve(task.label));
            return;
        }
        Handler handler = workerHandler;
        if (handler != null) {
            // The rejection is posted rather than done inline, so it completes after any work
            // already queued.
            handler.post(() -> rejectQuery(task));
        } else {
            task.options.setException(new MirrorRuntimeException());
        }
    }

    public Cursor queryLocalContent(String url, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal signal) {
        // The URL is changed to localhost and mapped to its local content URI, the same way
        // openLocalParcelFd does.
        Uri uri = uriMapper.toLocal(toLocalhostUri(Uri.parse(url)));
        MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                TAG, "queryLocalContent " + uri);
        // Every other authority is queried directly with the caller's own arguments.
        if (!uri.getAuthority().equals("com.android.fileexplorer.dao.filecontent.provider")) {
            return Mirror.getApp().getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder, signal);
        }
        // the file explorer provider needs its column names mapped
        return ColumnMapCursor.query(Mirror.getApp().getContentResolver(), uri, projection, selection,
                selectionArgs, sortOrder, signal, columnMap);
    }

    public final void rejectQuery(TransferTask task) {
        // handleQueryRequest uses this when no remote entry can serve the URL.
        task.options.setException(new UnsupportedOperationException("not implemented"));
    }

    /**
     * A null queryResult still completes the future successfully, so callers see failure as an
     * entry whose target is null.
     */
    public final void replyQuery(TransferTask task, QueryResult queryResult) {
        EntryBase entry = new DefaultEntry();
        entry.volume = task.target;
        entry.path = task.label;
        entry.target = queryResult;
        task.options.setResult(entry);
    }

    public final QueryResult queryResource(Callback handler, Uri url, RemoteDevice source) {
        // Routes without a callback are answered by fallbackHandler's query.
        if (handler != null)
            return handler.onQuery(url.toString(), source);
        return fallbackHandler.onQuery(url.toString(), source);
    }

    /**
     * Queued work is removed before the handler is dropped, and the null handler then makes later
     * posting methods fail or return. Futures whose tasks were removed here are not completed by
     * this class.
     */
    public void shutdown() {
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler = null;
        workerThread.quit();
        uriMapper.clear();
        lastCachedFile.set(null);
    }

    /**
     * Uploads the cached copy of a URL back to its remote owner, on the worker. Nothing is sent
     * when the cache directory is missing or empty.
     */
    public final void syncCacheResource(String url){
        Handler handler = workerHandler;
        if(handler == null) {
            MirrorLogger.warn3("ResourceManagerImpl",
                    "syncCacheResource-> Service is shutdown.");
            return;
        }
        handler.post(() -> {
            File subFile = CacheDirUtils.getCacheFileForUri(Uri.parse(url));
            File[] subFiles = subFile.listFiles();
            if (subFiles == null || subFiles.length == 0) {
                MirrorLogger.warn3("ResourceManagerImpl",
                        "syncCacheResource -> subFiles is null." + subFiles);
                return;
            }
            try {
                MirrorLogger.error3("ResourceManagerImpl",
                        "syncCacheResource subFiles.size=" + subFiles.length);
                sendResourceDirectBlock(subFiles.length>1?subFiles[1]:subFiles[0], url);
            }catch (IOException e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Uploads a file with a POST. The request headers are written and waited for, and then the
     * file body is streamed asynchronously. A missing file is skipped without error.
     */
    public final void sendResourceDirectBlock(File localFile, String remoteUrl) throws IOException {
        MirrorLogger.debug3("ResourceManagerImpl",
                "sendResourceDirectBlock-> remoteUrl:" + remoteUrl +  "\n " + "localFile:" + localFile);
        if (localFile==null || !localFile.exists()) {
            return;
        }

        Uri remoteUri = Uri.parse(remoteUrl);
        Terminal client = ConnectionManagerImpl.getInstance().resolveTerminal(remoteUri.getHost());
        Request request = new Request.RequestBuilder().setTerminal(client).setUrl(remoteUrl).build();

        NettyRequest connection = ConnectionManagerImpl.getInstance().requestConnection(request);

        MirrorLogger.debug3("ResourceManagerImpl",
                "sendResourceDirectBlock-> localFile.length:" + localFile.length());
        // Content-Length is the file size at this moment, so the file must stay the same size
        // until streaming ends.
        DefaultHttpHeaders outHeaders = new DefaultHttpHeaders();
        outHeaders.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
        outHeaders.set(HttpHeaderNames.CONTENT_LENGTH, localFile.length());
        outHeaders.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);

        // syncUninterruptibly blocks the calling thread until the header write finishes. A failure
        // is rethrown as an IOException, unwrapped if it already is one.
        io.netty.util.concurrent.Future<?> future = connection.write(
                new OutgoingRequest(remoteUri, HttpMethod2.POST, new RequestHeaders(outHeaders))).syncUninterruptibly();
        if (!future.isSuccess()) {
            Throwable throwable = future.cause();
            if (throwable instanceof IOException)
                throw (IOException) throwable;
            throw new IOException(throwable);
        }
        FileInputStream inputStream = new FileInputStream(localFile);
        ChannelProgressivePromise promise = connection.write(inputStream);
        // Whatever the outcome, the stream is closed and connection.start() is called. Only a
        // successful send schedules removal of the URL's route after the default timeout.
        promise.addListener(sendFuture -> {
            if (sendFuture.isSuccess()) {
                scheduleResourceClose(remoteUrl, CapabilityChecker.getDefaultTimeout());
                MirrorLogger.debug3("ResourceManagerImpl",
                        "finish sending url=" + remoteUrl);
            } else if (sendFuture.isCancelled()) {
                MirrorLogger.debug2("ResourceManagerImpl",
                        "canceled sending url=" + remoteUrl, sendFuture.cause());
            } else {
                MirrorLogger.debug2("ResourceManagerImpl",
                        "error sending url=" + remoteUrl, sendFuture.cause());
            }
            try {
                inputStream.close();
            } catch (IOException error) {
                MirrorLogger.warn2("ResourceManagerImpl",
                        "close input stream failed", error);
            }
            connection.start();
        });
        // The progress listener is attached only when resource logging is enabled.
        if (LogTags.isEnabled(LogTags.LogCategory.RESOURCE)) {
            promise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture future, long progress, long total) {
                    MirrorLogger.verbose2("ResourceManagerImpl", "sending url=" + localFile +
                            " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                }
            });
        }

    }

    /**
     * Answers a GET by streaming the content URI to the peer. A group session reference for the
     * peer is taken first and released in the completion listener after the stream is closed.
     */
    public final void sendResourceContent(AbstractConnection connection, Uri uri)
            throws FileNotFoundException {
        AdvConnectionReference source =ConnectionManagerImpl.getInstance().getGroupSessionForLocal((Terminal) connection.getSource());
        ContentUriInputStream inputStream = new ContentUriInputStream(
                Mirror.getApp().getContentResolver(), uri);
        ChannelProgressivePromise promise = ((NettyRequest) connection).write(inputStream);
        promise.addListener(future -> {
            if (future.isSuccess()) {
                MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                        TAG, "finish sending url=" + uri);
            } else if (future.isCancelled()) {
                MirrorLogger.debug4(LogTags.LogCategory.RESOURCE,
                        TAG, "canceled sending url=" + uri, future.cause());
            } else {

                // tell the PC that the transfer failed
                Terminal terminal = ConnectionManagerImpl.getInstance().findPcTerminal();
                // When there is no PC terminal, the failure is only logged.
                if(terminal != null){
                    ShareDragDropMessage shareDragDrop =
                            MessageFactory.obtain(ShareDragDropMessage.class);
                    shareDragDrop.createDragDrop(SharePc.DragDrop.Action.TRANSFER_ERROR,
                            null,null);
                    MessageManagerImpl.get().send(shareDragDrop,terminal,null);
                }else
                {
                    MirrorLogger.error3(TAG,"Error! pcTerminal null error!");
                }

                MirrorLogger.debug4(LogTags.LogCategory.RESOURCE,
                        TAG, "error sending url=" + uri, future.cause());
            }
            try {
                inputStream.close();
            } catch (IOException error) {
                MirrorLogger.warn4(LogTags.LogCategory.RESOURCE,
                        TAG, "close input stream failed", error);
            }
            source.release();
        });
        if (LogTags.isEnabled(LogTags.LogCategory.RESOURCE)) {
            promise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture future, long progress, long total) {
                    MirrorLogger.verbose2(TAG, "sending url=" + uri +
                            " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                }
            });
        }
    }

    /**
     * Answers a POST by saving the body into a cache file and then copying it into the content URI
     * once the read completes. Uploads to the same URI are serialized through receivingUris. The
     * URI is removed and a waiter woken when the listener finishes or throws, and also when setup
     * fails.
     */
    public final void receiveResourceContent(AbstractConnection connection, Uri uri)
            throws FileNotFoundException {
        AdvConnectionReference source = ConnectionManagerImpl.getInstance().getGroupSessionForLocal((Terminal) connection.getSource());
        synchronized (receivingUris) {
            // Waits while another upload to this URI is active. Interrupts are ignored and the
            // wait simply starts again.
            while (receivingUris.contains(uri)) {
                try {
                    receivingUris.wait();
                } catch (InterruptedException ignored) {
                }
            }
            receivingUris.add(uri);
        }
        ChannelProgressivePromise promise;
        File localFile = null;

        try {
            localFile = CacheDirUtils.getFileForUriWithName(uri,null);
            promise = ((NettyRequest) connection).readTo(new FileOutputStream(localFile));
        } catch (Throwable error) {
            synchronized (receivingUris) {
                receivingUris.remove(uri);
                receivingUris.notify();
            }
            source.release();
            throw error;
        }
        File finalLocalFile = localFile;
        promise.addListener(future -> {
            try {
                String realPath = null;
                boolean fail = true;
                if (future.isSuccess()) {
                    MirrorLogger.debug3( TAG,
                             "finish receiving url=" + uri);
                    ContentResolver resolver = Mirror.getApp().getContentResolver();
                    // The file-system path is looked up before writing so the media scanner can be
                    // given it afterwards. A null cursor, no row or an empty column count leaves
                    // it null, and then no scan happens.
                    Cursor cursor = resolver.query(uri, new String[]{FileUriHelper.getPathColumn(uri)}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                            realPath = cursor.getString(0);
                        }
                        cursor.close();
                    }

                    // 'wt' truncates the target. A FileOutputStream gets a channel copy of the
                    // whole file, any other stream is copied in 8 KB chunks, and a null stream
                    // leaves fail set.
                    try (FileInputStream in = new FileInputStream(finalLocalFile);
                         OutputStream os = resolver.openOutputStream(uri, "wt")) {
                        if (os instanceof FileOutputStream) {
                            try (FileChannel from = in.getChannel();FileChannel to =
                                         ((FileOutputStream) os).getChannel()) {
                                to.transferFrom(from,0,from.size());
                            }
                            fail = false;
                        } else if (os != null) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                os.write(buffer, 0, count);
                            }
                            fail = false;
                        }
                    } catch (IOException error) {
                        MirrorLogger.warn2( TAG,
                                "save file failed", error);
                    }

                    if (realPath != null && !fail) {
                        MirrorLogger.debug3( TAG,
                                "scan media store, realPath=" + realPath);
                        MediaScannerConnection
                                .scanFile(Mirror.getApp(), new String[]{realPath}, null, null);
                    }
                } else if (future.isCancelled()) {
                    MirrorLogger.debug2( TAG,
                            "canceled receiving url=" + uri, future.cause());
                } else {
                    MirrorLogger.debug2( TAG,
                            "error receiving url=" + uri, future.cause());
                }

                // Cancelled, failed and unsaved uploads all show the store-unavailable toast and
                // keep the cache file. Only a saved upload deletes it.
                if (fail) {
                    ToastUtils.showToastResId(R.string.hub_store_unavailable);
                } else {
                    finalLocalFile.delete();
                }
            } catch (Throwable error) {
                // Errors thrown inside the listener still release the URI and the session before
                // they propagate.
                synchronized (receivingUris) {
                    receivingUris.remove(uri);
                    receivingUris.notify();
                }
                source.release();
                throw error;
            }
            synchronized (receivingUris) {
                receivingUris.remove(uri);
                receivingUris.notify();
            }
            source.release();
        });
        if (LogTags.isEnabled(LogTags.LogCategory.RESOURCE)) {
            promise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture future, long progress, long total) {
                    MirrorLogger.verbose2("ResourceManagerImpl", "receiving url=" + uri +
                            " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                }
            });
        }


    }

    public class ContentResourceHandler extends ResourceCallback {
        @Override
        public void onOpen(String url, AbstractConnection connection)
                throws FileNotFoundException {
            MirrorLogger.debug5(LogTags.LogCategory.RESOURCE,
                     TAG, "on resource open url=" + url);
            Uri uri = toLocalhostUri(Uri.parse(url));
            uri = uriMapper.toLocal(uri);
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                throw new SecurityException("only content uri(s) are accepted due to security reasons");
            switch (connection.getMethod()) {
                case GET:
                    sendResourceContent(connection, uri);
                    break;
                case POST:
                    receiveResourceContent(connection, uri);
                    break;
            }
        }

        @Override
        public QueryResult onQuery(String url, RemoteDevice source) {
            return transferManager.getRemoteResourceByUrl(url);
        }
    }

    /**
     * Chooses by scheme. http, https, unknown schemes and a null scheme give null. Exceptions from
     * any branch are logged and also give null.
     */
    public ClipDataMessage.FileInfo getFileInfo(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        try {
            switch (scheme) {
                case ContentResolver.SCHEME_CONTENT:
                    return getContentFileInfo(uri);
                case ContentResolver.SCHEME_ANDROID_RESOURCE:
                    return getResourceFileInfo(uri);
                case ContentResolver.SCHEME_FILE:
                    return getFileSchemeInfo(uri);
                case "http":
                case "https":
                    return null;
            }
        } catch (Exception e) {
            MirrorLogger.error2(TAG,
                    "get info failed from uri=" + uri, e);
        }
        return null;
    }

    public final ClipDataMessage.FileInfo getResourceFileInfo(Uri uri) {
        throw new UnsupportedOperationException("todo");
    }

    /**
     * Queries size and display name; a null or empty cursor gives null. A missing name becomes the
     * authority, '_' and the URI hash in hex. A name with no dot gets an extension from the mime
     * type when one is known, so 'photo' with an image type becomes 'photo.' plus that extension.
     * The url is the remote form from uriMapper.
     */
    public final ClipDataMessage.FileInfo getContentFileInfo(Uri uri) {
        String mimeType = Mirror.getApp().getContentResolver().getType(uri);
        String fileName;
        long fileSize;
        try (Cursor cursor = Mirror.getApp().getContentResolver().query(uri,
                new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                boolean hasExt = true;
                if (TextUtils.isEmpty(fileName)) {
                    fileName = uri.getAuthority() + "_" + Integer.toHexString(uri.hashCode());
                    hasExt = false;
                } else {
                    hasExt = fileName.indexOf('.') >= 0;
                }
                if (!TextUtils.isEmpty(mimeType) && !hasExt) {
                    String ext = MimeTypeUtil.getExtensionFromMime(mimeType);
                    if (!TextUtils.isEmpty(ext)) {
                        fileName = fileName + "." + ext;
                    }
                }
            } else {
                return null;
            }
        }
        ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
        fileInfo.url = uriMapper.toRemote(uri).toString();
        fileInfo.size = fileSize;
        fileInfo.name = fileName;
        return fileInfo;
    }

    /**
     * The size comes from File.length, which returns 0 for a file that does not exist.
     */
    public final ClipDataMessage.FileInfo getFileSchemeInfo(Uri uri){
        File file = new File(uri.getPath());
        ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
        fileInfo.url = uriMapper.toRemote(uri).toString();
        fileInfo.size = file.length();
        fileInfo.name = file.getName();
        return fileInfo;
    }
    /**
     * Decodes the bytes as UTF-8, the same charset used when texts are encoded into messages.
     */
    public final CharSequence readDataText(ClipDataMessage.Data data) {
        return data.content.toString(StandardCharsets.UTF_8);
    }

    /**
     * Waits at most 1000 ms for the worker to classify the text. On timeout the task is cancelled
     * and UNKNOWN is returned, as for any other failure. When called on the worker itself, the
     * posted task cannot start until this returns, so the wait ends in the timeout.
     */
    public final String tryDecodeText(String content) {
        String contentType;
        Future future = decodeTextAsync(content);
        try {
            contentType = (String) future.get(1000, TimeUnit.MILLISECONDS);
        }catch (TimeoutException timeoutException){
            MirrorLogger.warn3(TAG, "tryDecodeText timeout");
            future.cancel(true);
            contentType = "UNKNOWN";
        }
        catch (Exception error) {
            contentType = "UNKNOWN";
            MirrorLogger.warn3(TAG, "tryDecodeText error:" + error);
        }
        return contentType;
    }

    /**
     * The NER helper is used when supported. Otherwise the text server is used once its model is
     * loaded, and UNKNOWN is returned before that. After shutdown the future fails at once.
     */
    public final Future decodeTextAsync(String content) {
        ResultFuture<String> future = new ResultFuture<>();

        Handler handler = workerHandler;
        if (handler == null) {
            future.setException(new RuntimeException("handler is null"));
        } else {
            handler.post(() -> {
                if (PrivacyNerHelper.isNerSupported(Mirror.getApp().getBaseContext())) {
                    future.setResult(PrivacyNerHelper.classifyText(Mirror.getApp().getBaseContext(),content));

                } else {
                    future.setResult(serverReady
                            ? contentServer.extractType(content) : "UNKNOWN");
                }
            });
        }

        return future;
    }

}
