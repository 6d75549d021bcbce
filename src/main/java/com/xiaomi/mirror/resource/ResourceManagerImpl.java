/*
 * Routes mirror resource URLs between this device and connected terminals, and syncs clipboard
 * contents with them. Local paths are registered in a LocalResolver with optional delegates and
 * permissions. Remote hosts get a RemoteResolver entry when a terminal is found and lose it when
 * the terminal is lost. Queries, opens, uploads and text-type decoding are posted to one
 * background "Resource" handler thread; shutdown nulls that handler, so later calls fail with
 * MirrorDisabledException or return early. Clipboard changes are debounced on the main thread,
 * turned into ClipDataMessage and broadcast, while remote clipboards become ClipData with mixed
 * local URIs and an ignore counter that swallows the local change event this causes.
 */
package com.xiaomi.mirror.resource;

import android.content.ClipData;
import android.content.ClipDescription;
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
import android.os.storage.StorageManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.xiaomi.mirror.Group;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorDisabledException;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.Connection;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.Method;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.connection.http.MirrorRequest;
import com.xiaomi.mirror.connection.http.NettyHeaders;
import com.xiaomi.mirror.connection.http.exception.NotFoundException;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.Recyclable;
import com.xiaomi.mirror.message.ShareDragDropMessage;
import com.xiaomi.mirror.message.TrackLocalTimeMessage;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.provider.CursorDelegate;
import com.xiaomi.mirror.remoteresolver.RpcServer;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.FileUtils;
import com.xiaomi.mirror.utils.MimeType;
import com.xiaomi.mirror.utils.RandomUtils;
import com.xiaomi.mirror.utils.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import com.xiaomi.mirror.utils.Utils;
import com.xiaomi.mirror.widget.ClipTipHelper;

import d.c.c.ContentBytes;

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
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance is built from a Context, and the handlers, resolvers and cache manager it creates
 * are shared by the methods below, across the main thread, the Resource thread and Netty listener
 * callbacks.
 */
public class ResourceManagerImpl implements ResourceManager {
    public static final String TAG = "ResourceManagerImpl";
    public static final boolean DEBUG_VERBOSE = false;

    /**
     * queryLocalContent checks for this authority after mixing, and queries it through
     * CursorDelegate with FILE_PROVIDER_COLUMN_MAP instead of querying it directly.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.android.fileexplorer.dao.filecontent.provider";
    /**
     * Maps the standard OpenableColumns names, plus "_data", to the column names that provider
     * uses, so callers can keep asking for the standard names. It is filled once in the static
     * block below.
     */
    public static final Map<String, String> FILE_PROVIDER_COLUMN_MAP = new HashMap<>();

    /**
     * Debounce window in milliseconds. onPrimaryClipChanged drops a text change that arrives
     * within 200 ms of the last handled change, and delays a non-text change by this amount.
     */
    public static final long RESPONSE_CLIP_INTERVAL_TIME = 200L;

    static {
        FILE_PROVIDER_COLUMN_MAP.put(OpenableColumns.DISPLAY_NAME, "FILE_NAME");
        FILE_PROVIDER_COLUMN_MAP.put(OpenableColumns.SIZE, "FILE_SIZE");
        FILE_PROVIDER_COLUMN_MAP.put("_data", "FILE_ABSOLUTE_PATH");
    }

    /**
     * Fallback used by callOnQuery when an entry has no delegate, and by the inline-data resources
     * from getDataUri. Any open through it throws FileNotFoundException, and queries go to
     * ResourceDelegateAdapter's onQuery.
     */
    public final ResourceManager.Delegate mDefaultDelegate = new ResourceDelegateAdapter() {
        @Override
        public void onOpen(String url, Connection connection) throws FileNotFoundException {
            Logs.d(DebugConfig.Type.RESOURCE, TAG, "opening non-exist resource url="+url);
            throw new FileNotFoundException();
        }
    };

    /**
     * Kept as one shared instance so onPrimaryClipChanged can detect and remove a pending delayed
     * run with hasCallbacks and removeCallbacks. Passing null makes runClipDataChange read the
     * clipboard again and require text.
     */
    public final Runnable mClipRunnable = () -> runClipDataChange(null);

    /**
     * Main-looper handler, used only for the clipboard debounce.
     */
    public final Handler mMainHandler;
    /**
     * Set to null by shutdown. Most methods copy it into a local before the null check, so it
     * cannot change between the check and the post.
     */
    public Handler mHandler;
    public HandlerThread mHandlerThread;

    public RpcServer mRpcServer = new RpcServer();
    /**
     * Counts clipboard writes this class makes itself: onRemotePrimaryClipChanged increments it
     * before setPrimaryClip. runClipDataChange consumes one count per change instead of
     * broadcasting, so a clip received from a remote is not echoed back to the terminals.
     */
    public AtomicInteger mIgnoreCount = new AtomicInteger(0);
    /**
     * Wall-clock time of the last runClipDataChange call. It is stored even when the change is
     * then ignored, and it drives the 200 ms debounce.
     */
    public final AtomicLong mLastChangeTime = new AtomicLong(0);
    /**
     * URIs that oppositeWriting is currently receiving into. The set is also the monitor that wait
     * and notifyAll use, so two writes to the same URI run one after the other.
     */
    public final HashSet<Uri> mWritingUrl = new HashSet<>();

    /**
     * Built on the Resource thread in the constructor, so it may still be null while other code
     * runs. Callers use it only after checking mTextExtractInited.
     */
    public TextExtract mTextExtract;
    /**
     * Volatile so the main thread sees the value the Resource thread writes. It stays false until
     * TextExtract reports itself valid, and decoding answers "UNKNOWN" until then.
     */
    public volatile boolean mTextExtractInited;

    /**
     * Casts the manager held by Mirror to this class. A ClassCastException results if a different
     * ResourceManager is installed there.
     */
    public static ResourceManagerImpl get() {
        return (ResourceManagerImpl) Mirror.getInstance().R();
    }

    /**
     * local resource management
     */
    public LocalResolver mLocalResolver = new LocalResolver();

    /**
     * remote resource management
     */
    public RemoteResolver mRemoteResolver = new RemoteResolver();


    /**
     * Converts URLs in both directions with getLocalUrl and getRemoteUrl. It is destroyed in
     * shutdown.
     */
    public UrlMixer mMixer;
    /**
     * Holds remote resource info, clipboard state, drag and note data, and cache-deletion
     * countdowns. It is given the Resource thread's looper.
     */
    public ResourceCacheManager mResourceCacheManager;
    public MirrorBatchHelper mMirrorBatchHelper;

    /**
     * The order matters here: the thread must be started before getLooper is called, and the cache
     * manager needs that looper. The routes are declared last, so the resolver entries are in
     * place before the constructor returns.
     */
    public ResourceManagerImpl(Context context) {
        mMainHandler = new Handler(context.getMainLooper());

        mHandlerThread = new HandlerThread("Resource");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mMixer = new UrlMixer(context);
        mResourceCacheManager = new ResourceCacheManager(mHandlerThread.getLooper());
        mMirrorBatchHelper = new MirrorBatchHelper();

        // Registers the built-in local routes: the api path goes to ResourceDelegateApi1, content
        // paths go to the RPC server, and /version gets an inline delegate. declareResource
        // encodes each path, keeping its slashes.
        declareResource("/api/1.0/*", new ResourceDelegateApi1());
        declareResource("/content/**", mRpcServer);
        declareResource("/version", new ResourceDelegateAdapter() {
            @Override
            public void onOpen(String url, Connection connection) {
                // Only GET gets an answer, the fixed number 30790 written as text. Any other
                // method is rejected with NotFoundException.
                if (connection.getMethod() != Method.GET) {
                    throw new NotFoundException();
                }
                ((NettyConnection) connection).write(String.valueOf(30790));
            }
        });
        
        // Text extraction is initialised off the calling thread, so the constructor does not wait
        // for it.
        mHandler.post(() -> {
            mTextExtract = new TextExtract(context);
            mTextExtractInited = mTextExtract.isValid();
        });
    }

    /**
     * Pending Resource-thread work is dropped, and mHandler is nulled before the thread quits.
     * Calls that see the null handler then fail or return early instead of posting to a dead
     * looper.
     */
    public void shutdown() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mHandlerThread.quit();

        mMixer.destroy();
    }

    /**
     * query the resource info to response the query operation
     */
    private ResourceInfo callOnQuery(Delegate delegate, Uri url, Terminal requester) {
        // Passes the URL as a string to the entry's delegate. When there is no delegate,
        // mDefaultDelegate answers instead.
        if (delegate != null) {
            return delegate.onQuery(url.toString(), requester);
        }
        return mDefaultDelegate.onQuery(url.toString(), requester);
    }

    /**
     * Denies a query only when some permission both matches the requester and disallows queries. A
     * null requester, a null array or an empty array all allow it. For example, with [P1 matching
     * and allowing, P2 matching and disallowing] the result is false.
     */
    private boolean checkQueryPermission(Terminal requester, Permission... permissions) {
        if (requester == null || permissions == null) {
            return true;
        }
        for (Permission permission : permissions) {
            if (permission.match(requester) && !permission.allowQuery()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called from onTerminalFound with the terminal's host address. The api path on that host maps
     * to an entry whose query listener reads cached info from ResourceCacheManager. onTerminalLost
     * deletes the same host and path pair.
     */
    private void declareRemoteResource(String hostname) {
        RemoteResolver.Entry entry = new RemoteResolver.Entry(false, url -> {
            return mResourceCacheManager.getRemoteResourceInfo(url);
        }, null);
        mRemoteResolver.add(hostname, "/api/1.0/*", entry);
    }

    /**
     * Runs the decode on the Resource thread and returns the result through a ResultFuture. If the
     * manager is shut down, the future has already failed. mTextExtractInited is read when the
     * task runs, so a request made before TextExtract is ready answers "UNKNOWN".
     */
    private Future<String> decodeTextInFuture(String data) {
        ResultFuture<String> future = new ResultFuture<>();
        Handler handler = mHandler;
        if (handler == null) {
            future.setFailure(new RuntimeException("handler is null"));
            return future;
        }
        handler.post(() -> {
            String decode = mTextExtractInited ? mTextExtract.decodeTextType(data) : "UNKNOWN";
            future.setSuccess(decode);
        });
        return future;
    }

    /**
     * Logs the text, HTML, intent and URI of each item under the clipboard debug type. A null clip
     * logs nothing.
     */
    private void dumpClipData(ClipData clip) {
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "dumpClip " + clip.hashCode() + ",t=" + item.getText() + ",h=" + item.getHtmlText() + ",i=" + item.getIntent() + ",u=" + item.getUri());
            }
        }
    }

    /**
     * Two cases. If the data has a url, the content lives on the remote: its info is cached under
     * the remote URI and the mixed local URI is returned. The display name is the MD5 text of the
     * url from index 20 on. Otherwise the inline bytes are stored locally and served under a fresh
     * random id.
     */
    private Uri getDataUri(ClipDataMessage.Data data, String mimetype) {
        if (!TextUtils.isEmpty(data.url)) {
            Uri uri = Uri.parse(data.url);
            Uri result = mMixer.getLocalUrl(uri);
            ResourceInfo info = new ResourceInfo();
            info.setDisplayName(Utils.md5(data.url).substring(20));
            info.setType(mimetype);
            info.setSize(data.size);
            mResourceCacheManager.addRemoteResourceInfo(uri, info);
            return result;
        } else {
            // Twenty characters drawn from the hex alphabet. The id is used as the cache file
            // name, the declared resource path and the path of the returned URI.
            final String id = RandomUtils.randomString(RandomUtils.HEX_DICT, 20);
            try {
                FileUtils.writeToCacheFile(id, data.content.getBytes());
            } catch (IOException e) {
                Logs.e(TAG, "write data failed", e);
                // Returning null here makes translateClipDataMessage build an item with neither
                // text nor URI.
                return null;
            }

            final ResourceInfo info = new ResourceInfo();
            info.setDisplayName(id);
            info.setType(mimetype);
            info.setSize(data.content.size());

            // The query answers with the prepared info only when the URI's last segment equals
            // this id; any other URI gets null. Opens go to the default delegate and throw
            // FileNotFoundException.
            declareResource(id, new ResourceDelegateAdapter() {
                @Override
                public void onOpen(String url, Connection connection) throws FileNotFoundException {
                    mDefaultDelegate.onOpen(url, connection);
                }

                @Override
                public ResourceInfo onQuery(String url, Terminal requester) {
                    Uri uri = Uri.parse(url);
                    return TextUtils.equals(id, uri.getLastPathSegment()) ? info : null;
                }
            });
            return new Uri.Builder().scheme("content").authority("com.xiaomi.mirror.remoteprovider").path(id).build();
        }
    }

    private ClipDataMessage.FileInfo getFileInfoFromAndroidResourceUri(Uri uri) {
        throw new UnsupportedOperationException("todo");
    }

    /**
     * Takes the size and display name from the first row. A null cursor or zero rows gives null.
     * The try-with-resources closes the cursor on every path.
     */
    private ClipDataMessage.FileInfo getFileInfoFromContentUri(Uri uri) {
        final String type = Mirror.getInstance().getContentResolver().getType(uri);
        try (Cursor cursor = Mirror.getInstance().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                boolean hasDot = false;
                if (TextUtils.isEmpty(filename)) {
                    // A missing name becomes the authority, an underscore and the URI's hash code
                    // in hex, so that name never contains a dot from the original.
                    filename = uri.getAuthority() + "_" + Integer.toHexString(uri.hashCode());
                } else {
                    hasDot = filename.indexOf('.') >= 0;
                }
                // An extension is added only when the provider reports a MIME type and the name
                // has no dot. For example, "report" with a type that maps to "pdf" becomes
                // "report.pdf", while "a.b" is left as it is.
                if (!TextUtils.isEmpty(type) && !hasDot) {
                    String suffix = MimeType.getExtensionFromMimeType(type);
                    if (!TextUtils.isEmpty(suffix)) {
                        filename = filename + "." + suffix;
                    }
                }
                ClipDataMessage.FileInfo info = new ClipDataMessage.FileInfo();
                // The URL is sent in remote form, so the other side can ask this device for the
                // file.
                info.url = mMixer.getRemoteUrl(uri).toString();
                info.size = size;
                info.name = filename;
                return info;
            }
        }
        return null;
    }

    /**
     * Reads metadata straight from the path. File.length returns 0 for a missing file, so a
     * missing file is still reported, with size 0.
     */
    private ClipDataMessage.FileInfo getFileInfoFromFileUri(Uri uri) {
        File file = new File(uri.getPath());

        ClipDataMessage.FileInfo info = new ClipDataMessage.FileInfo();
        info.url = mMixer.getRemoteUrl(uri).toString();
        info.size = file.length();
        info.name = file.getName();
        return info;
    }

    /**
     * Decodes the message bytes as UTF-8.
     */
    private CharSequence getText(ClipDataMessage.Data data) {
        return data.content.getText(StandardCharsets.UTF_8);
    }

    /**
     * Returns true when every item has null or empty text, which includes a clip with no items at
     * all.
     */
    private boolean isClipDataNoText(ClipData data) {
        for (int i = 0; i < data.getItemCount(); i++) {
            ClipData.Item item = data.getItemAt(i);
            if (!TextUtils.isEmpty(item.getText())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers a GET by streaming the content URI over the connection. A keepAdvConnection
     * reference is held until the write finishes. The listener below releases it and closes the
     * input whatever the outcome.
     */
    private void oppositeReading(Connection connection, Uri uri) throws FileNotFoundException {
        final ContentProviderInput input = new ContentProviderInput(Mirror.getInstance().getContentResolver(), uri);
        final AdvConnectionReference reference = ConnectionManagerImpl.get().keepAdvConnection((TerminalImpl) connection.getStart());

        ChannelProgressivePromise promise = ((NettyConnection) connection).write(input);

        promise.addListener(f -> {
            if (f.isSuccess()) {
                Logs.d(DebugConfig.Type.RESOURCE, TAG, "finish sending url=" + uri);
            } else if (f.isCancelled()) {
                Logs.d(DebugConfig.Type.RESOURCE, TAG, "canceled sending url=" + uri, f.cause());
            } else {
                // Only a failure that is not a cancellation is reported to the PC terminal as
                // TRANSFER_ERROR. If there is no PC terminal, an error is logged instead.
                TerminalImpl pcTerminal = ConnectionManagerImpl.get().safeGetPCTerminal();
                if (pcTerminal != null) {
                    ShareDragDropMessage message = MessageFactory.obtain(ShareDragDropMessage.class);
                    message.createDragDrop(SharePc.DragDrop.Action.TRANSFER_ERROR, null, null);
                    MessageManagerImpl.get().send(message, pcTerminal, null);
                }else{
                    Logs.e(TAG, "Error! pcTerminal null error!");
                }
                Logs.d(DebugConfig.Type.RESOURCE, TAG, "error sending url=" + uri, f.cause());
            }
            try {
                input.close();
            } catch (IOException e) {
                Logs.w(DebugConfig.Type.RESOURCE, TAG, "close input stream failed", e);
            }

            reference.release();
        });

        // The progress listener is added only while resource debugging is on, and it only logs.
        if (DebugConfig.get(DebugConfig.Type.RESOURCE)) {
            promise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture f, long progress, long total) {
                    Logs.v(TAG, "sending url=" + uri + " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Answers a POST by receiving the body into a cache file, then moving or copying it to the
     * target URI. Every exit path removes the URI from mWritingUrl and calls notifyAll, so a
     * writer waiting on the same URI can go ahead.
     */
    private void oppositeWriting(Connection connection, Uri uri) throws FileNotFoundException {
        final AdvConnectionReference reference = ConnectionManagerImpl.get().keepAdvConnection((TerminalImpl) connection.getStart());

        synchronized (mWritingUrl) {
            // Waits while another transfer holds this URI, then claims it. An interrupt is
            // swallowed and the loop checks again, so this only returns once the claim is made.
            while (mWritingUrl.contains(uri)) {
                try {
                    mWritingUrl.wait();
                } catch (InterruptedException ignore) {
                    // ignore
                }
            }
            mWritingUrl.add(uri);
        }

        final File file;
        final ChannelProgressivePromise transferPromise;

        // If the cache file or the stream cannot be set up, the claim and the connection reference
        // are released before the error is rethrown, because the listener that would release them
        // is never attached.
        try {
            file = FileUtils.getCacheFile(uri, null);
            transferPromise = ((NettyConnection) connection).read(new FileOutputStream(file));
        } catch (Throwable e) {
            synchronized (mWritingUrl) {
                mWritingUrl.remove(uri);
                mWritingUrl.notifyAll();
            }
            reference.release();
            throw e;
        }
        transferPromise.addListener(f -> {
            try {
                boolean error;
                String realPath = null;

                if (f.isSuccess()) {
                    error = false;
                    Logs.d(TAG, "finish receiving url=" + uri);

                    // OddUri picks a column that may hold a real file path for this URI. If a path
                    // comes back, the file there is deleted and the cache file is renamed onto it.
                    // A failed delete or rename counts as an error.
                    String pathColumn = OddUri.getOddFilePathColumn(uri);
                    try (Cursor cursor = Mirror.getInstance().getContentResolver().query(uri, new String[]{pathColumn}, null, null, null)) {
                        if (cursor != null) {
                            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                                realPath = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }

                    if (realPath != null) {
                        File realFile = new File(realPath);
                        if (realFile.exists() && !realFile.delete()) {
                            error = true;
                        }
                        if (!error && !file.renameTo(realFile)) {
                            error = true;
                        }
                    } else {
                        // With no path, the cache file is copied into the provider's output stream
                        // by a channel transfer. This works only when the stream is a
                        // FileOutputStream; any other stream type counts as an error.
                        try (OutputStream outputStream = Mirror.getInstance().getContentResolver().openOutputStream(uri)) {
                            if (outputStream instanceof FileOutputStream) {
                                try (FileInputStream inputStream = new FileInputStream(file)) {
                                    try (FileChannel channel1 = inputStream.getChannel();
                                         FileChannel channel2 = ((FileOutputStream) outputStream).getChannel()) {
                                        channel2.transferFrom(channel1, 0, channel1.size());
                                    }
                                }
                            } else {
                                error = true;
                            }
                        } catch (IOException e) {
                            Logs.w(TAG, "save file failed", e);
                            error = true;
                        }
                    }

                    // The media scanner is told about the file only when it was written to a known
                    // path without error.
                    if (realPath != null && !error) {
                        Logs.d(TAG, "scan media store, realPath=" + realPath);
                        MediaScannerConnection.scanFile(Mirror.getInstance(), new String[]{realPath}, null, null);
                    }

                } else {
                    error = true;
                    if (f.isCancelled()) {
                        Logs.d(TAG, "canceled receiving url=" + uri, f.cause());
                    } else {
                        Logs.d(TAG, "error receiving url=" + uri, f.cause());
                    }
                }

                // On error a toast is shown and the cache file is kept. On success it is deleted;
                // after a rename that path no longer exists, so the delete matters only after a
                // copy.
                if (error) {
                    ToastUtils.show(R.string.save_failed);
                } else {
                    file.delete();
                }

                synchronized (mWritingUrl) {
                    mWritingUrl.remove(uri);
                    mWritingUrl.notifyAll();
                }

                reference.release();

            } catch (Throwable e) {
                // Any throw from the steps above still releases the claim and wakes the waiting
                // writers, and then the error is rethrown.
                synchronized (mWritingUrl) {
                    mWritingUrl.remove(uri);
                    mWritingUrl.notifyAll();
                }
                throw e;
            }
        });

        // Debug-only progress logging, as in oppositeReading.
        if (DebugConfig.get(DebugConfig.Type.RESOURCE)) {
            transferPromise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture f, long progress, long total) {
                    Logs.v(TAG, "receiving url=" + uri + " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture future) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Runs on the Resource thread. The first step finds which terminal should answer. "localhost"
     * means the requester itself. Any other host is resolved to a terminal. An unknown terminal,
     * or one with no address, completes the future successfully with null info instead of failing
     * it.
     */
    private void queryLocal(QueryContext qc) {
        Uri url = Uri.parse(qc.url);
        String host = url.getHost();
        String path = url.getPath();

        if (qc.acceptor == null) {
            if (TextUtils.equals(host, "localhost")) {
                qc.acceptor = qc.requester;
            } else {
                qc.acceptor = ConnectionManagerImpl.get().resolveTerminal(host);

                if (qc.acceptor == null || qc.acceptor.getAddress() == null) {
                    setQueryResult(qc, null);
                    return;
                }

                // The host is replaced by the terminal's IP text, because RemoteResolver entries
                // are added under terminal host addresses in declareRemoteResource.
                host = qc.acceptor.getAddress().getHostAddress();
            }
        }

        // Requests addressed to this device are resolved by path only, then checked against the
        // entry's permissions. A missing entry or a denied permission gives a null result.
        if (qc.acceptor.equals(ConnectionManagerImpl.get().myTerminal())) {
            LocalResolver.Entry entry = mLocalResolver.resolve(path);

            if (entry != null && checkQueryPermission(qc.requester, entry.permissions)) {
                setQueryResult(qc, callOnQuery(entry.delegate, url, qc.requester));
            } else {
                setQueryResult(qc, null);
            }
        } else {
            // For example, with flags 0 and an entry that has no delegate, the cached info is
            // returned at once; with flags 4 the request always goes on to queryRemote.
            RemoteResolver.Entry entry = mRemoteResolver.resolve(host, path);

            // answer from the cached info unless flag 4 is set; entries with a delegate need flag 2
            if (entry != null && (qc.flags & 4) == 0 && (!entry.hasDelegate || (qc.flags & 2) != 0)) {
                setQueryResult(qc, entry.onQueryListener.onQuery(qc.url));
                return;
            }

            // The work is passed to queryRemote through the handler, and that method fails the
            // future with UnsupportedOperationException. After shutdown, the future fails with
            // MirrorDisabledException.
            Handler handler = mHandler;
            if (handler != null) {
                handler.post(() -> queryRemote(qc));
            } else {
                qc.future.setFailure(new MirrorDisabledException());
            }
        }
    }

    private void queryRemote(QueryContext qc) {
        qc.future.setFailure(new UnsupportedOperationException("not implemented"));
    }

    /**
     * Rebuilds the query from scratch, keeping every parameter except source in its original
     * order. Only the first value of a repeated parameter survives, because getQueryParameter
     * returns the first one. For example, "?id=3&source=clipboard" becomes "?id=3".
     */
    public static Uri removeSourceQuery(Uri fileInfoUri) {
        Uri.Builder builder = fileInfoUri.buildUpon().clearQuery();
        for (String queryParameter : fileInfoUri.getQueryParameterNames()) {
            // 过滤 source 这个参数，避免向 PC 同步多余字段
            if (TextUtils.equals(queryParameter, "source")) {
                continue;
            }
            builder.appendQueryParameter(queryParameter, fileInfoUri.getQueryParameter(queryParameter));
        }
        return builder.build();
    }

    /**
     * Stores the time first, so even an ignored change resets the debounce window. A positive
     * mIgnoreCount absorbs exactly one change. Otherwise old clip data is cleared, the text of the
     * clip is broadcast to all terminals, and a prediction event is recorded for each other
     * terminal in the current groups.
     */
    private void runClipDataChange(ClipData clipData) {
        mLastChangeTime.set(System.currentTimeMillis());

        if (mIgnoreCount.get() > 0) {
            mIgnoreCount.getAndDecrement();
            return;
        }
        Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "onPrimaryClipChanged");
        mResourceCacheManager.removeOldClipData();
        boolean checkText = false;
        // A null argument means the delayed runnable fired, so the clipboard is read again and
        // must still hold text. A clip passed in directly was already checked by
        // onPrimaryClipChanged.
        if (clipData == null) {
            checkText = true;
            clipData = Mirror.getInstance().getClipboardManager().getPrimaryClip();
        }
        if (checkText && !verifyTextClipData(clipData)) {
            return;
        }
        ClipboardMessage message = new ClipboardMessage();
        message.data = translateClipTextData(clipData);
        message.trackTime = TrackLocalTimeMessage.generateTrackLocalTimeMessage(System.currentTimeMillis());
        // Stored before broadcasting, so the cache manager keeps this clip as the latest clipboard
        // state.
        mResourceCacheManager.setRemoteClipboard(message.data);
        MessageManagerImpl.get().broadcastAll(message);

        //上报剪切板预测发送事件
        if ((message instanceof Recyclable)) {
            return;
        }
        TerminalImpl myTerminal = ConnectionManagerImpl.get().myTerminal();
        // One report per terminal in each current group, skipping this device. A terminal that
        // appears in two groups is reported twice.
        for (Group group : ConnectionManagerImpl.get().getCurrentGroups()) {
            for (Terminal terminal : group.getTerminals()) {
                if (Objects.equals(terminal, myTerminal)) {
                    continue;
                }
                String streamtype;
                // The stream type is the textType of the first data entry, or "NONE" when there is
                // no data.
                if (message.data == null || message.data.dataList == null || message.data.dataList.size() == 0) {
                    streamtype = "NONE";
                } else {
                    streamtype = message.data.dataList.get(0).textType;
                }
                Map<String, Object> params = new HashMap<>();
                params.put("stream_type", streamtype);
                params.put("stream_direction", "out");
                MiReportUtils.recordMapParamsEvent(terminal, "clipboard_predict", "758.11.1.1.21244", params);
            }
        }
    }

    /**
     * Always completes the future successfully. A null info means the resource was not found; it
     * does not mean the query failed.
     */
    private void setQueryResult(QueryContext qc, ResourceInfo info) {
        QueryResult qr = new QueryResultImpl();
        qr.terminal = qc.acceptor;
        qr.url = qc.url;
        qr.info = info;
        qc.future.setSuccess(qr);
    }

    /**
     * Uploads the cache file written for this URL back to its owner, on the Resource thread. A
     * missing or empty cache directory only logs a warning. When more than one file is listed, the
     * entry at index 1 is sent; otherwise the entry at index 0 is sent.
     */
    private void syncCacheResource(String url) {
        Handler handler = mHandler;
        if (handler == null) {
            Logs.w(TAG, "syncCacheResource-> Service is shutdown.");
            return;
        }
        handler.post(() -> {
            File cacheDir = FileUtils.getCacheDir(Uri.parse(url));
            File[] subFiles = cacheDir.listFiles();
            if (subFiles == null || subFiles.length == 0) {
                Logs.w(TAG, "syncCacheResource -> subFiles is null." + subFiles);
                return;
            }
            try {
                Logs.e(TAG, "syncCacheResource subFiles.size=" + subFiles.length);
                if (subFiles.length > 1) {
                    syncResourceDirectBlock(subFiles[1], url);
                } else {
                    syncResourceDirectBlock(subFiles[0], url);
                }
            } catch (IOException e) {
                // IOExceptions from the upload are printed and not rethrown, so the caller of
                // closeResource is never told.
                e.printStackTrace();
            }
        });
    }

    /**
     * Blocks while it sends the POST request line and headers, then streams the file on the
     * connection. A failed header write closes the connection and is rethrown as an IOException,
     * wrapped when the cause is something else.
     */
    private void syncResourceDirectBlock(File localFile, String remoteUrl) throws IOException {
        Logs.d(TAG, "sendResourceDirectBlock-> remoteUrl:" + remoteUrl + "\n localFile:" + localFile);
        if (localFile == null || !localFile.exists()) {
            return;
        }
        Uri requestUri = Uri.parse(remoteUrl);
        TerminalImpl requestTerminal = ConnectionManagerImpl.get().resolveTerminal(requestUri.getHost());
        ConnectionRequest request = new ConnectionRequest.Builder().setTerminal(requestTerminal).setUrl(remoteUrl).build();
        NettyConnection connection = ConnectionManagerImpl.get().requestConnection(request);

        Logs.d(TAG, "sendResourceDirectBlock-> localFile.length:" + localFile.length());
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_OCTET_STREAM);
        // The content length is set from the file's size at this moment. If the file grows or
        // shrinks before streaming, the header no longer matches the body.
        headers.set(HttpHeaderNames.CONTENT_LENGTH, localFile.length());
        headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);

        // 发送Post请求
        io.netty.util.concurrent.Future<?> future = connection.write(new MirrorRequest(requestUri, Method.POST, new NettyHeaders(headers))).awaitUninterruptibly();
        if (!future.isSuccess()) {
            Throwable cause = future.cause();
            connection.close();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                throw new IOException(cause);
            }
        }

        FileInputStream inputStream = new FileInputStream(localFile);
        ChannelProgressivePromise promise = connection.write(inputStream);

        // Whatever the outcome, the stream and the connection are closed. Only a successful send
        // starts the cache-deletion countdown for this URL.
        promise.addListener(f -> {
            if (f.isSuccess()) {
                deleteCacheCountdown(remoteUrl, GlobalConfig.getDeleteCacheCountDown());
                Logs.d(TAG, "finish sending url=" + remoteUrl);
            } else if (f.isCancelled()) {
                Logs.d(TAG, "canceled sending url=" + remoteUrl, f.cause());
            } else {
                Logs.d(TAG, "error sending url=" + remoteUrl, f.cause());
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                Logs.w(TAG, "close input stream failed", e);
            }
            connection.close();
        });

        if (DebugConfig.get(DebugConfig.Type.RESOURCE)) {
            promise.addListener(new ChannelProgressiveFutureListener() {
                @Override
                public void operationProgressed(ChannelProgressiveFuture f, long progress, long total) {
                    Logs.v(TAG, "sending url=" + localFile + " (" + progress + "/" + total + ")");
                }

                @Override
                public void operationComplete(ChannelProgressiveFuture f) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Blocks the caller for up to 1000 ms. A timeout cancels the future, and any other failure,
     * such as a shut-down handler, yields "UNKNOWN". If it is called on the Resource thread, the
     * decode task is queued behind the caller, so it waits the full timeout.
     */
    private String tryDecodeText(String text) {
        Future<String> future = decodeTextInFuture(text);
        String decode;
        try {
            decode = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logs.w(TAG, "tryDecodeText timeout");
            future.cancel(true);
            decode = "UNKNOWN";
        } catch (Exception e) {
            decode = "UNKNOWN";
            Logs.w(TAG, "tryDecodeText error:" + e);
        }
        return decode;
    }

    /**
     * False for a null clip or a clip with no text, with a log line for each case. The debounce
     * logic treats such clips as not ready yet.
     */
    private boolean verifyTextClipData(ClipData clipData) {
        if (clipData == null) {
            Logs.w(DebugConfig.Type.CLIPBOARD, TAG, "onPrimaryClipChanged null");
            return false;
        }
        if (isClipDataNoText(clipData)) {
            Logs.w(DebugConfig.Type.CLIPBOARD, TAG, "onPrimaryClipChanged nothing");
            return false;
        }
        return true;
    }

    /**
     * Forwards to the cache manager, which holds the countdowns started by deleteCacheCountdown.
     */
    public void cancelDeleteCacheCountdown(String url) {
        mResourceCacheManager.cancelDeleteCacheCountdown(url);
    }

    /**
     * Write modes upload the cached file to its owner. MODE_READ_WRITE also sets the write bit, so
     * it takes this path too. Read-only closes start the cache-deletion countdown instead.
     */
    public void closeResource(String url, int mode) {
        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
            Logs.d(TAG, "closeResource -> " + url);
            syncCacheResource(url);
        } else {
            deleteCacheCountdown(url, GlobalConfig.getDeleteCacheCountDown());
        }
    }

    /**
     * Declares a path with no permissions and no delegate; queries for it are answered by
     * mDefaultDelegate.
     */
    @Override
    public void declareResource(String path) {
        declareResource(path, null, null);
    }

    @Override
    public void declareResource(String path, Delegate delegate) {
        declareResource(path, null, delegate);
    }

    @Override
    public void declareResource(String path, Permission[] permissions) {
        declareResource(path, permissions, null);
    }

    @Override
    public void declareResource(String path, Permission[] permissions, Delegate delegate) {
        // Encodes everything except slashes, so the stored key matches an encoded request path.
        // For example, "a b/c" is stored as "a%20b/c".
        path = Uri.encode(path, "/");
        mLocalResolver.add(path, new LocalResolver.Entry(permissions, delegate));
    }

    /**
     * When the countdown runs out, a resolver entry is removed. A URL with a non-empty id query
     * parameter removes the remote entry for its host and path; otherwise the local entry for its
     * path is removed.
     */
    public void deleteCacheCountdown(String url, long afterMs) {
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        String path = uri.getPath();
        if (!TextUtils.isEmpty(id)) {
            mResourceCacheManager.deleteCacheCountdown(url, () -> mRemoteResolver.delete(uri.getHost(), path), afterMs);
        } else {
            mResourceCacheManager.deleteCacheCountdown(url, () -> mLocalResolver.delete(path), afterMs);
        }
    }

    /**
     * Always returns a future that has already failed.
     */
    @Override
    public Future<Integer> deleteResource(String url) {
        ResultFuture<Integer> res = new ResultFuture<>();
        res.setFailure(new UnsupportedOperationException("not implemented"));
        return res;
    }

    /**
     * Dispatches on the URI scheme. A null or unrecognised scheme gives null, and any exception is
     * logged and also gives null, so callers only need to check for null.
     */
    public ClipDataMessage.FileInfo getFileInfo(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        try {
            switch (scheme) {
                case ContentResolver.SCHEME_CONTENT:
                    return getFileInfoFromContentUri(uri);
                case "file":
                    return getFileInfoFromFileUri(uri);
                case "android.resource":
                    return getFileInfoFromAndroidResourceUri(uri);
            }
        } catch (Exception e) {
            Logs.e(TAG, "get info failed from uri=" + uri, e);
        }
        return null;
    }

    public Uri getMixedUrl(String mirrorUrl) {
        return mMixer.getLocalUrl(Uri.parse(mirrorUrl));
    }

    /**
     * Turns ParcelFileDescriptor mode bits into a mode string, always in the order r, w, t, a. For
     * example, MODE_READ_WRITE | MODE_TRUNCATE sets both the read and write bits and gives "rwt".
     * A mode with none of these bits gives "".
     */
    public ParcelFileDescriptor getParcelFdByLocalContent(String url, int mode) throws FileNotFoundException {
        String realMode = "";
        if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
            realMode += "r";
        }

        if ((mode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0) {
            realMode += "w";
        }

        if ((mode & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            realMode += "t";
        }

        if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0) {
            realMode += "a";
        }


        // The host is set to localhost before mixing, so the mixer sees the same form whichever
        // address the URL came in on. FileNotFoundException from openFile reaches the caller.
        Uri uri = toLocalhostUrl(Uri.parse(url));
        final Uri mixedUrl = mMixer.getLocalUrl(uri);
        Logs.d(DebugConfig.Type.RESOURCE, TAG, "getParcelFdByLocalContent " + mixedUrl + " " + realMode);
        return Mirror.getInstance().getContentResolver().openFile(mixedUrl, realMode, null);
    }

    /**
     * The reverse of getMixedUrl: a local URI becomes the URL another terminal uses to reach it.
     */
    public String getRealUrl(Uri uri) {
        return mMixer.getRemoteUrl(uri).toString();
    }

    /**
     * True when the URL's host resolves to this device's terminal. It decides whether openResource
     * serves the URL from the local provider.
     */
    public boolean isLocalResource(String url) {
        final Terminal requester = ConnectionManagerImpl.get().resolveTerminal(Uri.parse(url).getHost());
        return Objects.equals(requester, ConnectionManagerImpl.get().myTerminal());
    }

    /**
     * Any pending delayed run is cancelled first. A clip that already holds text runs at once,
     * unless a change was handled within the last 200 ms, in which case it is dropped. A clip
     * without text is checked again after 200 ms. For example, after a change handled at t=1000, a
     * text change at t=1150 is dropped, while a non-text one is re-read at about t=1350.
     */
    public void onPrimaryClipChanged() {
        if (mMainHandler.hasCallbacks(mClipRunnable)) {
            Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "primaryClip remove old callback.");
            mMainHandler.removeCallbacks(mClipRunnable);
        }

        final ClipData clipData = Mirror.getInstance().getClipboardManager().getPrimaryClip();
        boolean checkClipText = verifyTextClipData(clipData);
        if (checkClipText) {
            long interval = System.currentTimeMillis() - mLastChangeTime.get();

            if (interval < RESPONSE_CLIP_INTERVAL_TIME) {
                Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "primaryClip repeat change ignore.");
                return;
            }
            Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "primaryClip direct run.");
            runClipDataChange(clipData);
        } else {
            Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "primaryClip post delay.");
            mMainHandler.postDelayed(mClipRunnable, RESPONSE_CLIP_INTERVAL_TIME);
        }
    }

    /**
     * Stale clips, as judged by the cache manager, are ignored. A usable clip increments
     * mIgnoreCount before setPrimaryClip, so the local change event it causes is absorbed instead
     * of sent back. A message that yields no items clears the clipboard.
     */
    public void onRemotePrimaryClipChanged(Terminal remote, ClipboardMessage clipboardMessage) {
        Logs.d(DebugConfig.Type.CLIPBOARD, TAG, "onRemotePrimaryClipChanged remote=" + remote);
        if (mResourceCacheManager.isOldClip(clipboardMessage.data)) {
            return;
        }
        mResourceCacheManager.setRemoteClipboard(clipboardMessage.data);
        ClipData clipData = translateClipDataMessage(clipboardMessage.data, true);
        if (clipData != null) {
            mIgnoreCount.getAndIncrement();
            Mirror.getInstance().getClipboardManager().setPrimaryClip(clipData);
            Handler handler = mHandler;
            if (handler != null) {
                // The tip is shown on the Resource thread, with null passed for the extractor
                // until TextExtract is ready.
                handler.post(() -> ClipTipHelper.getInstance().showTipOrNotification(mTextExtractInited ? mTextExtract : null, clipboardMessage, remote, ConnectionManagerImpl.get().myTerminal()));
            }
        } else {
            Mirror.getInstance().getClipboardManager().clearPrimaryClip();
        }
    }

    /**
     * Terminals without an address are ignored, because the remote route is keyed by host address.
     */
    public void onTerminalFound(Terminal terminal) {
        if (terminal != null && terminal.getAddress() != null) {
            Logs.d(TAG, "onTerminalFound " + terminal.getAddress());
            declareRemoteResource(terminal.getAddress().getHostAddress());
        }
    }

    /**
     * Undoes onTerminalFound for this host: the cached resource info, the api route and the RPC
     * server's state for the terminal are all cleared.
     */
    public void onTerminalLost(Terminal terminal) {
        if (terminal != null && terminal.getAddress() != null) {
            mResourceCacheManager.clearRemoteResourceInfo(terminal.getAddress().getHostAddress());
            mRemoteResolver.delete(terminal.getAddress().getHostAddress(), "/api/1.0/*");
            mRpcServer.cleanUpTerminal(terminal);
        } else {
            Logs.d(TAG, "onTerminalLost terminal is null");
        }
    }

    /**
     * Returns only the raw descriptor taken from the ParcelFileDescriptor. FileNotFoundException
     * passes through to the caller.
     */
    public FileDescriptor openLocalContent(String url, int mode) throws FileNotFoundException {
        return getParcelFdByLocalContent(url, mode).getFileDescriptor();
    }

    @Override
    public void setResourceDelegate(String path, Delegate delegate) {
        // todo: not implemented
    }

    @Override
    public void setResourcePermission(String path, Permission[] permission) {
        // todo: not implemented
    }

    @Override
    public Future<FileDescriptor> openResource(String url, int mode) {
        // Uses 1 as the network argument, which goes into the cache directory lookup.
        return openResource(url, mode, 1);
    }

    /**
     * Checks run in a fixed order: shutdown, then local, then direct, then seekable, then
     * cache-backed. A local resource is opened on the calling thread. If both the direct and
     * seekable bits are set, direct wins. Every other case completes the future later on the
     * Resource thread.
     */
    public Future<FileDescriptor> openResource(String url, int mode, int network) {
        Logs.d(DebugConfig.Type.RESOURCE, TAG, "openResource url=" + url + " mode=" + Integer.toHexString(mode));

        ResultFuture<FileDescriptor> future = new ResultFuture<>();

        Handler handler = mHandler;
        if (handler == null) {
            future.setFailure(new MirrorDisabledException());
            return future;
        }

        if (isLocalResource(url)) {
            try {
                future.setSuccess(openLocalContent(url, mode));
            } catch (FileNotFoundException e) {
                future.setFailure(e);
            }
            return future;
        }

        // direct mode
        if ((mode & 0x80000000) != 0) {
            handler.post(() -> {
                try {
                    future.setSuccess(openResourceDirectBlock(url, mode).getFileDescriptor());
                } catch (Exception e) {
                    future.setFailure(e);
                }
            });
            return future;
        }

        // seekable mode
        if ((mode & 0x40000000) != 0) {
            handler.post(() -> {
                try {
                    future.setSuccess(openSeekableResourceBlock(url, mode).getFileDescriptor());
                } catch (Exception e) {
                    future.setFailure(e);
                }
            });
            return future;
        }

        // Cache-backed mode uses one cache directory per URL and network. Because MODE_READ_WRITE
        // includes the read bit, read-write takes the read branch.
        handler.post(() -> {
            try {
                File cacheDir = FileUtils.getCacheDir(Uri.parse(url), network);
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        future.setFailure(new FileNotFoundException());
                        return;
                    }
                }
                final File file;
                if ((mode & ParcelFileDescriptor.MODE_READ_ONLY) != 0) {
                    File[] files = cacheDir.listFiles();
                    // An empty directory triggers a download that blocks this thread. Cancelling
                    // the returned future cancels the download, and a cancel or interrupt surfaces
                    // as IOException "download canceled by user". An ExecutionException is
                    // unwrapped to its cause.
                    if (files == null || files.length == 0) {
                        Future<?> f = mResourceCacheManager.downloadCache(url);
                        future.setOnCanceled(() -> f.cancel(true));
                        try {
                            f.get();
                        } catch (CancellationException | InterruptedException e) {
                            future.setFailure(new IOException("download canceled by user", e));
                            return;
                        } catch (ExecutionException e) {
                            future.setFailure(e.getCause());
                            return;
                        }
                        files = cacheDir.listFiles();
                        if (files == null || files.length == 0) {
                            future.setFailure(new FileNotFoundException());
                            return;
                        }
                    }
                    // The first listed file is used. listFiles order is not defined, so this
                    // relies on the directory holding a single file.
                    file = files[0];
                } else {
                    // Writes go to a file named after its own directory, which is created when it
                    // is missing.
                    file = new File(cacheDir, cacheDir.getName());
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            future.setFailure(new FileNotFoundException());
                            return;
                        }
                    }
                }
                future.setSuccess(SystemUtils.open(file, mode));
            } catch (IOException e) {
                future.setFailure(e);
            }
        });
        return future;
    }

    /**
     * Opens a pipe and returns its read end at once, while the connection streams the GET response
     * into the write end. The mode must be exactly the direct bit plus MODE_READ_ONLY; the direct
     * bit plus MODE_READ_WRITE, for example, is rejected.
     */
    public ParcelFileDescriptor openResourceDirectBlock(String url, final int mode) throws IOException {
        // only direct mode combined with read-only is supported
        if (mode != (0x80000000 | ParcelFileDescriptor.MODE_READ_ONLY)) {
            throw new IOException("MODE_DIRECT must be used with MODE_READ only");
        }

        ParcelFileDescriptor[] fds = ParcelFileDescriptor.createPipe();
        Uri requestUri = Uri.parse(url);

        TerminalImpl requestTerminal = ConnectionManagerImpl.get().resolveTerminal(requestUri.getHost());

        ConnectionRequest request = new ConnectionRequest.Builder().setTerminal(requestTerminal).setUrl(url).build();
        NettyConnection connection = ConnectionManagerImpl.get().requestConnection(request);

        io.netty.util.concurrent.Future<?> future = connection.write(new MirrorRequest(requestUri, Method.GET, null)).awaitUninterruptibly();
        if (!future.isSuccess()) {
            Throwable cause = future.cause();
            connection.close();
            // When the request fails, both pipe ends and the connection are closed before
            // rethrowing, so no descriptor is left open.
            fds[0].close();
            fds[1].close();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                throw new IOException(cause);
            }
        }

        ChannelProgressivePromise progressivePromise = connection.read(new FileOutputStream(fds[1].getFileDescriptor()));
        // The write end is closed when the transfer ends in any way, so the reader sees
        // end-of-file instead of blocking forever.
        progressivePromise.addListener(promise -> {
            fds[1].close();
            connection.close();
        });

        return fds[0];
    }

    public ParcelFileDescriptor openSeekableResourceBlock(String url, int mode) throws IOException {
        StorageManager manager = Mirror.getInstance().getStorageManager();
        ProxyFileDescriptorCallback callback = new ProxyFileDescriptorCallback() {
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
        };
        // Callbacks for the proxy descriptor are dispatched on the Resource thread's handler.
        return manager.openProxyFileDescriptor(mode, callback, mHandler);
    }

    /**
     * Same localhost normalisation and mixing as getParcelFdByLocalContent. For the file explorer
     * provider, the column map renames the requested columns.
     */
    public Cursor queryLocalContent(String url, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        Uri uri = toLocalhostUrl(Uri.parse(url));
        final Uri mixedUrl = mMixer.getLocalUrl(uri);
        Logs.d(DebugConfig.Type.RESOURCE, TAG, "queryLocalContent " + mixedUrl);

        if (mixedUrl.getAuthority().equals(FILE_PROVIDER_AUTHORITY)) {
            return CursorDelegate.query(Mirror.getInstance().getContentResolver(), mixedUrl, projection, selection, selectionArgs, sortOrder, cancellationSignal, FILE_PROVIDER_COLUMN_MAP);
        } else {
            return Mirror.getInstance().getContentResolver().query(mixedUrl, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        }
    }

    /**
     * The requester is always this device, and acceptor starts as null, so queryLocal resolves the
     * URL's host itself. The flags control how queryLocal handles remote entries.
     */
    @Override
    public Future<QueryResult> queryResource(String url, int flags) {
        ResultFuture<QueryResult> future = new ResultFuture<>();

        if (mHandler != null) {
            QueryContext qc = new QueryContext();
            qc.requester = ConnectionManagerImpl.get().myTerminal();
            qc.url = url;
            qc.future = future;
            qc.flags = flags;

            mHandler.post(() -> queryLocal(qc));
        } else {
            future.setFailure(new MirrorDisabledException());
        }

        return future;
    }

    /**
     * Null both when no local entry matches the path and when the matching entry has no delegate.
     */
    public ResourceManager.Delegate resolveDelegate(Uri uri) {
        final LocalResolver.Entry entry = mLocalResolver.resolve(uri.getPath());

        return (entry == null) ? null : entry.delegate;
    }

    /**
     * This setter and the ones after it only forward to ResourceCacheManager, which keeps the
     * data.
     */
    public void setDragData(long id, ClipDataMessage dragData) {
        mResourceCacheManager.setDragData(id, dragData);
    }

    public void setDropScreenId(int id) {
        mResourceCacheManager.setDropScreenId(id);
    }

    public void setNoteData(ClipDataMessage noteData) {
        mResourceCacheManager.setNoteData(noteData);
    }

    public void setPictureData(ClipDataMessage pictureData) {
        mResourceCacheManager.setPictureData(pictureData);
    }

    public void setRelayData(ClipDataMessage relayData) {
        mResourceCacheManager.setRelayData(relayData);
    }

    public void setTouchFileData(ClipDataMessage touchFileData) {
        mResourceCacheManager.setTouchFileData(touchFileData);
    }

    /**
     * Replaces the whole authority, including any port or user info. For example,
     * "//somehost:8080/p" becomes "//localhost/p".
     */
    public Uri toLocalhostUrl(Uri uri) {
        return uri.buildUpon().encodedAuthority("localhost").build();
    }

    /**
     * Builds the outgoing message from a local clip. Read permission is granted to this package
     * for every item URI before any of them is read. When clipUid is non-zero and the batch helper
     * supports it, names and sizes come from one batch query, falling back to getFileInfo for each
     * URI; otherwise each URI is handled with getFileInfo.
     */
    public ClipDataMessage translateClipData(int clipUid, ClipData clipData) {
        ClipDataMessage message = new ClipDataMessage();

        Logs.d(TAG, "translateClipData，uid:" + clipUid);
        if (clipUid != 0 && mMirrorBatchHelper.supportBatchInterface(clipUid)) {
            List<Uri> fileUriList = new ArrayList<>();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);

                if (item.getUri() != null) {
                    fileUriList.add(item.getUri());
                }

                // Each item's text becomes one UTF-8 data entry of type 0, tagged with its decoded
                // text type. HTML is logged and left out.
                if (item.getText() != null) {
                    ClipDataMessage.Data data = new ClipDataMessage.Data();
                    data.type = 0;
                    data.content = ContentBytes.of(item.getText().toString(), StandardCharsets.UTF_8);
                    data.textType = tryDecodeText(data.content.getString());
                    message.dataList.add(data);
                }

                if (item.getHtmlText() != null) {
                    Logs.d(TAG, "translateClipData，HtmlText ignore");
                }
            }
            Mirror.getInstance().getMirrorManager().grantUriPermissionsToPackage(fileUriList,
                    clipUid, Mirror.getInstance().getPackageName(), SystemUtils.myUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String[][] batchQuery = null;
            try {
                batchQuery = mMirrorBatchHelper.batchQuery(fileUriList.toArray(new Uri[0]), new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            } catch (Throwable e) {
                Logs.w(DebugConfig.Type.RESOURCE, TAG, "batch query failed", e);
            }
            // Batch rows are matched to fileUriList by index: column 0 is the name and column 1 is
            // the size as a string.
            if (batchQuery != null) {
                for (int i = 0; i < batchQuery.length; i++) {
                    ClipDataMessage.FileInfo info = new ClipDataMessage.FileInfo();
                    info.name = batchQuery[i][0];
                    info.size = Long.parseLong(batchQuery[i][1]);
                    info.url = mMixer.getRemoteUrl(fileUriList.get(i)).toString();
                    message.fileList.add(info);
                }
            } else {
                for (Uri uri : fileUriList) {
                    ClipDataMessage.FileInfo info = getFileInfo(uri);
                    if (info != null) {
                        message.fileList.add(info);
                    }
                }
            }

        } else {
            // The first pass only collects URIs, so the grant below covers them all before the
            // second pass reads them.
            List<Uri> fileUriList = new ArrayList<>();

            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                // filter error uri
                if (item.getUri() != null) {
                    fileUriList.add(item.getUri());
                }
            }

            Mirror.getInstance().getMirrorManager().grantUriPermissionsToPackage(fileUriList,
                    clipUid, Mirror.getInstance().getPackageName(), SystemUtils.myUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The second pass keeps item order: files and text are added to their lists in the
            // order the items appear.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if (item.getUri() != null) {
                    ClipDataMessage.FileInfo info = getFileInfo(item.getUri());
                    if (info != null) {
                        message.fileList.add(info);
                    }
                }

                if (item.getText() != null) {
                    ClipDataMessage.Data data = new ClipDataMessage.Data();
                    data.type = 0;
                    data.content = ContentBytes.of(item.getText().toString(), StandardCharsets.UTF_8);
                    data.textType = tryDecodeText(data.content.getString());
                    message.dataList.add(data);
                }

                if (item.getHtmlText() != null) {
                    Logs.d(TAG, "translateClipData，HtmlText ignore");
                }
            }
        }
        // The message is stamped with uptimeMillis, the device's time since boot.
        message.clock = SystemClock.uptimeMillis();
        return message;
    }

    /**
     * Rebuilds a ClipData from a message, with files first and then data entries. Each file's info
     * is cached under its remote URI, and the clip item holds the mixed local URI, tagged
     * source=clipboard when isClipboard is set. Returns null when nothing usable is found.
     */
    public ClipData translateClipDataMessage(ClipDataMessage clipDataMessage, boolean isClipboard) {
        ArrayList<ClipData.Item> items = new ArrayList<>();
        ArraySet<String> types = new ArraySet<>();

        if (!clipDataMessage.fileList.isEmpty()) {
            for (ClipDataMessage.FileInfo fileInfo : clipDataMessage.fileList) {
                if (TextUtils.isEmpty(fileInfo.url)) {
                    continue;
                }

                Uri remoteUri = Uri.parse(fileInfo.url);

                // remove relate path
                final String[] parts = fileInfo.name.split("/");
                Uri localUri = mMixer.getLocalUrl(remoteUri);
                if (isClipboard) {
                    localUri = localUri.buildUpon().appendQueryParameter("source", "clipboard").build();
                }

                final String displayName = parts[parts.length - 1];
                // A name without a dot makes lastIndexOf return -1, so the whole name is looked up
                // as an extension. An unknown type falls back to application/octet-stream.
                String mimeType = MimeType.getMimeTypeFromExtension(displayName.substring(displayName.lastIndexOf(".") + 1));
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }

                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < parts.length - 1; i++) {
                    // A ".." segment anywhere before the file name rejects the whole message, not
                    // just this file.
                    if ("..".equals(parts[i])) {
                        return null;
                    }

                    sb.append(parts[i]).append('/');
                }

                final ResourceInfo info = new ResourceInfo();
                info.setDisplayName(displayName);
                info.setSize(fileInfo.size);
                info.setRelativePath(sb.toString());
                info.setType(mimeType);
                mResourceCacheManager.addRemoteResourceInfo(remoteUri, info);

                items.add(new ClipData.Item(localUri));
                types.add(mimeType);
            }
        }

        if (!clipDataMessage.dataList.isEmpty()) {
            for (ClipDataMessage.Data data : clipDataMessage.dataList) {
                final Uri url;
                final CharSequence text;

                // Type 0 is carried as text. Types 1 and 2 and any other value are carried as URIs
                // from getDataUri, with the MIME types image/bmp, text/rtf and
                // application/octet-stream.
                switch (data.type) {
                    case 0: {
                        url = null;
                        text = getText(data);
                        types.add(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        break;
                    }
                    case 1: {
                        url = getDataUri(data, "image/bmp");
                        text = null;
                        types.add("image/bmp");
                        break;
                    }
                    case 2: {
                        url = getDataUri(data, "text/rtf");
                        text = null;
                        types.add("text/rtf");
                        break;
                    }
                    default: {
                        url = getDataUri(data, "application/octet-stream");
                        text = null;
                        types.add("application/octet-stream");
                        break;
                    }
                }

                // Each item holds either text or a URI. The source parameter is added only to a
                // non-null URI of a clipboard clip.
                items.add(new ClipData.Item(text, null, null, (url == null || !isClipboard) ? url : url.buildUpon().appendQueryParameter("source", "clipboard").build()));
            }
        }

        // Null tells onRemotePrimaryClipChanged to clear the clipboard instead of setting it.
        if (items.isEmpty()) {
            return null;
        }

        // The clip is labelled "mirror" and carries every distinct MIME type collected (ArraySet
        // drops duplicates). The first item goes to the constructor and the rest are appended in
        // order.
        ClipData clip = new ClipData("mirror", types.toArray(new String[0]), items.get(0));
        for (int i = 1; i < items.size(); i++) {
            clip.addItem(items.get(i));
        }
        return clip;
    }

    /**
     * Text-only version of translateClipData, used for local clipboard broadcasts. URIs and HTML
     * in the clip are left out.
     */
    public ClipDataMessage translateClipTextData(ClipData clipData) {
        ClipDataMessage message = new ClipDataMessage();
        Logs.d(TAG, "translateClipTextData");
        for (int i = 0; i < clipData.getItemCount(); i++) {
            ClipData.Item item = clipData.getItemAt(i);
            if (item.getText() != null) {
                ClipDataMessage.Data data = new ClipDataMessage.Data();
                data.type = 0;
                data.content = ContentBytes.of(item.getText().toString(), StandardCharsets.UTF_8);
                data.textType = tryDecodeText(data.content.getString());
                message.dataList.add(data);
            }
        }
        message.clock = SystemClock.uptimeMillis();
        return message;
    }

    /**
     * False only when the URL string ends with the literal "id=remote". For example,
     * "?x=1&id=remote" gives false, while "?id=remote&x=1" gives true.
     */
    public boolean verifyLocalResource(String url) {
        if (url.endsWith("id=remote")) {
            return false;
        }
        return true;
    }

    /**
     * Serves the api route for this device. onQuery answers from the cached remote resource info.
     */
    public class ResourceDelegateApi1 extends ResourceDelegateAdapter {
        /**
         * The private constructor leaves creation to the enclosing class, which registers one
         * instance in its constructor.
         */
        private ResourceDelegateApi1() {
        }

        @Override
        public void onOpen(String url, Connection connection) throws FileNotFoundException {
            Logs.d(DebugConfig.Type.RESOURCE, TAG, "on resource open url=" + url);

            // The request host is normalised to localhost before mixing, as in
            // getParcelFdByLocalContent. Only a content URI passes; any other scheme throws
            // SecurityException before any stream is touched.
            Uri uri = toLocalhostUrl(Uri.parse(url));
            final Uri mixedUrl = mMixer.getLocalUrl(uri);

            if (!ContentResolver.SCHEME_CONTENT.equals(mixedUrl.getScheme())) {
                throw new SecurityException("only content uri(s) are accepted due to security reasons");
            }

            // GET streams the resource out and POST receives into it. Any other method falls
            // through and does nothing.
            switch (connection.getMethod()) {
                case GET:
                    oppositeReading(connection, mixedUrl);
                    break;
                case POST:
                    oppositeWriting(connection, mixedUrl);
                    break;
            }
        }

        @Override
        public ResourceInfo onQuery(String url, Terminal requester) {
            return mResourceCacheManager.getRemoteResourceInfo(url);
        }
    }
}
