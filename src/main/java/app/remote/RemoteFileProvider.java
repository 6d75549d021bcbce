/*
 * Declares the operations of a file provider. These cover registering path routes with callbacks,
 * opening resources as futures or file descriptors, converting between url strings and Uris, and
 * exchanging clipboard data with remote devices. It holds no state or logic itself;
 * implementations supply all behavior.
 */
package app.remote;

import android.content.ClipData;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.ClipboardMessage;
import com.xiaomi.mirror.resource.Permission;
import com.xiaomi.mirror.connection.AbstractConnection;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

// 接口定义
public interface RemoteFileProvider {
    /**
     * Handler bound to a registered path. onQuery returns the QueryResult metadata for a path that
     * a remote device asked for. onOpen serves the path over the given connection and throws
     * FileNotFoundException when it cannot.
     */
    public interface Callback {
        QueryResult onQuery(String path, RemoteDevice handle);
        void onOpen(String path, AbstractConnection connection) throws FileNotFoundException;
    }

    void registerRoute(String path, Callback handler);
    boolean isNotRemoteQuery(String url);
    /**
     * The Permission array and Callback have the same types as the two fields of Resolver.Route.
     */
    void registerRouteWithFilters(String path, Permission[] handlers, Callback handler);
    Callback findHandler(Uri uri);
    /**
     * The asynchronous operations here return a raw Future. Callers must cast the result to
     * whatever type the implementation completes it with.
     */
    Future queryRemoteResource(String url, int mode);
    void updateTransfer(long account, ClipDataMessage clipDataMessage);
    void onRemotePrimaryClipChanged(RemoteDevice source, ClipboardMessage clipboardMessage);
    void startTransfer(ClipDataMessage clipDataMessage);
    void onClipboardDataChanged(ClipDataMessage fakeClip);
    void onClipboardRequest(ClipDataMessage fakeClip);
    void cancelDownload(String url);
    void cancelTransfer(int fakeId);
    void scheduleResourceClose(String url, long delay);
    void closeResource(String url, int mode);
    boolean isLocalUri(String url);
    Uri toUri(String url);
    ParcelFileDescriptor openLocalParcelFd(String url, int mode) throws FileNotFoundException;
    String toUrlString(Uri uri);
    FileDescriptor openLocalFileDescriptor(String url, int mode) throws FileNotFoundException;
    Future openResource(String url, int mode);
    Future openResourceWithPriority(String url, int mode, int priority);
    Future openResourceWithCallback(String url, int mode, boolean cacheable, Runnable runnable);
    Future openResourceByLyra(String url, String fileName, long fileSize, int mode);
    ParcelFileDescriptor openDirectPipe(String url, int mode) throws IOException;
    ParcelFileDescriptor openProxyFd(String url, int mode) throws IOException;
    Uri toLocalhostUri(Uri uri);
    ClipDataMessage translateClipData(int uid, ClipData clipData);
    ClipDataMessage translateClipTextData(ClipData clipData);
    void onTerminalFound(RemoteDevice terminal);
    void onTerminalLost(RemoteDevice terminal);
    void checkPrimaryClip();
    ClipData buildClipData(ClipDataMessage message, boolean localUri);
}
