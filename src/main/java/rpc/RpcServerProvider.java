/*
 * Server side of the remote content-provider bridge. onOpen attaches JSON codecs and a
 * RemoteProviderServerHandler bound to this object to an incoming connection; the other methods
 * run the matching ContentResolver operation on the local app. A query larger than its requested
 * window keeps its Cursor in queries under a random 20-character id for later pull and close
 * calls. An opened file keeps its ParcelFileDescriptor in openFiles under a random key for read,
 * write, size and close calls. Every lookup checks that the stored peer, and for queries also the
 * URI, matches the caller; releaseClient drops all state of one peer.
 */
package rpc;

import com.xiaomi.mirror.remoteresolver.Constants;
import app.remote.ResourceCallback;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.connection.AbstractConnection;
import com.xiaomi.mirror.RemoteDevice;

import app.exception.BadPositionException;
import app.exception.ConfigException;
import app.exception.ChainedException;
import app.mirror.util.RandomUtils;

import settings.CapabilityChecker;
import settings.LogTags.LogCategory;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcServerProvider extends ResourceCallback {
    /**
     * Open queries by id; an entry lives from queryRows until closeQuery or releaseClient.
     */
    public final Map queries = new HashMap<String, QueryState>();
    /**
     * Open descriptors by random key; an entry lives from openFileFor until closeFile or
     * releaseClient.
     */
    public final Map openFiles = new HashMap<String, FileState>();

    public Bundle callProvider(Uri uri, String method, String arg, Bundle extras) {
        return Mirror.getApp().getContentResolver().call(uri, method, arg, extras);
    }

    /**
     * Drops every query and file owned by peer and closes their cursors and descriptors; removing
     * through the iterator keeps both loops valid. Each query is locked while it is checked, so a
     * pull already running on it finishes first. A descriptor close failure is logged, and the
     * entry is still removed.
     */
    public void releaseClient(RemoteDevice peer) {
        for (Iterator it = queries.values().iterator(); it.hasNext();) {
            QueryState current = (QueryState) it.next();
            synchronized (current) {
                if (current.peer.equals(peer)) {
                    if (current.cursor != null && !current.cursor.isClosed()) {
                        current.cursor.close();
                    }
                    it.remove();
                }
            }
        }

        for (Iterator it = this.openFiles.values().iterator(); it.hasNext();) {
            FileState current = (FileState) it.next();
            if (current.peer.equals(peer)) {
                try {
                    current.descriptor.close();
                } catch (IOException e) {
                    MirrorLogger.warn2("RpcServer", "close failed", e);
                }
                it.remove();
            }
        }
    }

    /**
     * Encodes column i of the current row as a one-key JSON object whose key marks the value's
     * type. The _data column is always sent as the null type, so its value is never sent, and a
     * null string or blob is sent the same way. dataColIndex is -1 when there is no _data column,
     * and no column index matches it.
     */
    private static JSONObject encodeCell(Cursor cursor, int i, int dataColIndex) throws JSONException {
        JSONObject json = new JSONObject();

        int type;
        // the _data column is always sent as null
        if (i == dataColIndex) {
            type = Cursor.FIELD_TYPE_NULL;
        } else {
            type = cursor.getType(i);
        }

        switch (type) {
            case Cursor.FIELD_TYPE_NULL:
                json.put(Constants.CURSOR_NULL, 0);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                json.put(Constants.CURSOR_INTEGER, cursor.getLong(i));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                json.put(Constants.CURSOR_FLOAT, cursor.getDouble(i));
                break;
            case Cursor.FIELD_TYPE_STRING:
                String realPath = cursor.getString(i);
                if (realPath == null) {
                    json.put(Constants.CURSOR_NULL, 0);
                } else {
                    json.put(Constants.CURSOR_STRING, realPath);
                }
                break;
            case Cursor.FIELD_TYPE_BLOB:
                byte[] blob = cursor.getBlob(i);
                if (blob == null) {
                    json.put(Constants.CURSOR_NULL, 0);
                } else {
                    json.put(Constants.CURSOR_BLOB, Base64.encodeToString(blob, Base64.DEFAULT));
                }

                break;
        }

        return json;
    }

    /**
     * Only the peer that opened a descriptor can close it; an unknown key or a different peer gets
     * FileNotFoundException. The entry is removed before closing, so a close error, which is only
     * logged, cannot leave it registered.
     */
    public void closeFile(RemoteDevice peer, String descriptor) throws FileNotFoundException {
        FileState state = (FileState) openFiles.get(descriptor);
        if (state == null || !state.peer.equals(peer) || state.descriptor == null) {
            throw new FileNotFoundException();
        }

        openFiles.remove(descriptor);
        try {
            state.descriptor.close();
        } catch (IOException e) {
            MirrorLogger.warn2("RpcServer", "close failed", e);
        }
    }

    public int deleteRows(Uri uri, Bundle extras) {
        return Mirror.getApp().getContentResolver().delete(uri, extras);
    }

    /**
     * Validation only: parseMode throws IllegalArgumentException for an unknown mode before the
     * resolver is asked to open anything.
     */
    public final void checkMode(String mode) {
        ParcelFileDescriptor.parseMode(mode);
    }

    public String getTypeOf(Uri uri) {
        return Mirror.getApp().getContentResolver().getType(uri);
    }

    public Uri insertRow(Uri uri, ContentValues values, Bundle extras) {
        return Mirror.getApp().getContentResolver().insert(uri, values, extras);
    }

    /**
     * Opens the file through the resolver and registers it under a fresh random 20-character
     * alphanumeric key, which becomes the descriptor token returned to the client.
     */
    public String openFileFor(RemoteDevice peer, Uri uri, String mode) throws FileNotFoundException {
        checkMode(mode);

        ParcelFileDescriptor fd = Mirror.getApp().getContentResolver().openFileDescriptor(uri, mode);
        if (fd == null) {
            throw new FileNotFoundException();
        }

        String fdKey = RandomUtils.randomAlphanumeric(20);
        FileState state = new FileState();
        state.peer = peer;
        state.descriptor = fd;
        openFiles.put(fdKey, state);
        return fdKey;
    }

    /**
     * Runs the query and returns its size, column names and up to windowSize rows. When the count
     * exceeds windowSize, the cursor is kept in queries under a new id, and queryId and windowSize
     * are added to the reply; otherwise it is closed in finally. For example, 250 rows with
     * windowSize 100 sends rows 0–99 and keeps the cursor, while 80 rows sends all 80 and closes
     * it. A null cursor yields an empty object.
     */
    public JSONObject queryRows(RemoteDevice peer,
                                   Uri uri, String[] projection, Bundle queryArgs, int windowSize) throws JSONException {
        Cursor cursor = Mirror.getApp().getContentResolver().query(uri, projection, queryArgs, null);

        JSONObject result = new JSONObject();
        if (cursor != null) {
            int count = cursor.getCount();
            result.put("size", count);

            // shouldClose turns false only after the cursor is stored, so an exception before that
            // still closes it; once stored, closeQuery or releaseClient closes it.
            boolean shouldClose = true;
            try {
            if (count > windowSize) {
                String queryId = RandomUtils.randomAlphanumeric(20);

                QueryState queryState = new QueryState();
                queryState.peer = peer;
                queryState.cursor = cursor;
                queryState.uri = uri;

                queries.put(queryId, queryState);

                result.put("queryId", queryId);
                result.put("windowSize", windowSize);

                shouldClose = false;
            }

            // The cursor's actual columns replace the requested projection, which also covers a
            // null projection.
            projection = cursor.getColumnNames();
            int dataColIndex = cursor.getColumnIndex("_data");

            JSONArray names = new JSONArray();
            for (String name: projection) {
                names.put(name);
            }

            result.put("projection", names);

            int rowCount = 0;
            JSONArray rows = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONArray row = new JSONArray();
                    for (int i = 0; i < projection.length; i++) {
                        row.put(encodeCell(cursor, i, dataColIndex));
                    }

                    rows.put(row);
                    rowCount++;

                    // Stops after windowSize rows, leaving a kept cursor on the last row sent;
                    // pullQueryRows repositions it before reading.
                    if (rowCount >= windowSize) {
                        break;
                    }
                } while (cursor.moveToNext());
            }

            result.put("rows", rows);
            } finally {
            if (shouldClose) {
                cursor.close();
            }
            }
        }

        return result;
    }

    /**
     * Only the peer that opened the query, with the same URI, may close it; anything else throws
     * ChainedException. Removal and close run under the state lock, so they cannot interleave with
     * a pull.
     */
    public void closeQuery(RemoteDevice peer, Uri uri, String queryId) {
        QueryState state = (QueryState) queries.get(queryId);
        if (state == null || !state.peer.equals(peer) || !state.uri.equals(uri)) {
            throw new ChainedException("no queryId: " + queryId);
        }

        synchronized (state) {
            queries.remove(queryId);
            state.cursor.close();
        }
    }

    /**
     * Moves the stored cursor to windowPosition and returns up to windowSize rows from there, with
     * windowSize in the reply set to the count actually sent; position 200 with 100 requested on a
     * 250-row cursor returns 50. An unknown id or closed cursor throws ChainedException, and a
     * position the cursor rejects throws BadPositionException.
     */
    public JSONObject pullQueryRows(RemoteDevice peer, Uri uri, String queryId, int windowPosition, int windowSize) throws JSONException {
        QueryState state = (QueryState) queries.get(queryId);
        if (state == null || !state.peer.equals(peer) || !state.uri.equals(uri)) {
            throw new ChainedException("no queryId: " + queryId);
        }

        synchronized (state) {
            Cursor cursor = state.cursor;
            if (cursor == null || cursor.isClosed()) {
                throw new ChainedException("no queryId: " + queryId);
            }

            if (!cursor.moveToPosition(windowPosition)) {
                throw new BadPositionException("bad pos: " + windowPosition);
            }

            JSONArray rows = new JSONArray();
            int rowCount = 0;
            int dataColIndex = cursor.getColumnIndex("_data");
            do {
                JSONArray row = new JSONArray();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(encodeCell(cursor, i, dataColIndex));
                }

                rows.put(row);

                rowCount++;
                if (rowCount >= windowSize) {
                    break;
                }
            } while (cursor.moveToNext());

            JSONObject json = new JSONObject();
            json.put("windowSize", rowCount);
            json.put("rows", rows);

            return json;
        }
    }

    /**
     * Reads up to count bytes from the file at offset into byteBuf's backing array at its writer
     * index. It loops because pread may return fewer bytes than asked, and stops at end of file
     * when pread returns 0. The writer index moves forward by the bytes read, which are also
     * returned; count 4096 at offset 8192 on a 10000-byte file reads 1808. A buffer without a
     * backing array throws ConfigException.
     */
    public int readFile(RemoteDevice peer, String descriptor, ByteBuf byteBuf, int count, long offset) throws IOException {
        if (!byteBuf.hasArray()) {
            throw new ConfigException();
        }

        FileState state = (FileState) openFiles.get(descriptor);
        if (state == null || !state.peer.equals(peer) || state.descriptor == null) {
            throw new FileNotFoundException();
        }

        int writeOffset = byteBuf.writerIndex();
        FileDescriptor fd = state.descriptor.getFileDescriptor();

        int remaining = count;
        while (remaining > 0) {
            // readOffset is the number of bytes read so far, and both the array index and the file
            // position move forward by it.
            int readOffset = count - remaining;
            try {
                int readSize = Os.pread(fd, byteBuf.array(), writeOffset + readOffset, remaining, readOffset + offset);
                if (readSize == 0) {
                    break;
                }

                remaining -= readSize;
            } catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }

        byteBuf.writerIndex(writeOffset + (count - remaining));
        return count - remaining;
    }

    /**
     * Returns the descriptor's stat size to the owning peer; an unknown key or a different peer
     * gets a plain IOException.
     */
    public long fileSize(RemoteDevice peer, String descriptor) throws IOException {
        FileState state = (FileState) openFiles.get(descriptor);
        if (state == null || !state.peer.equals(peer) || state.descriptor == null) {
            throw new IOException();
        }

        return state.descriptor.getStatSize();
    }

    public int updateRows(Uri uri, ContentValues values, Bundle extras) {
        return Mirror.getApp().getContentResolver().update(uri, values, extras);
    }

    /**
     * Writes count bytes from byteBuf's reader index to the file at offset, looping over partial
     * pwrite results, then moves the reader index forward by count. Ownership is checked as in
     * readFile.
     */
    public void writeFile(RemoteDevice peer, String descriptor, ByteBuf byteBuf, int count, long offset) throws IOException {
        FileState state = (FileState) this.openFiles.get(descriptor);
        if (state == null || !state.peer.equals(peer) || state.descriptor == null) {
            throw new FileNotFoundException();
        }

        int readIndex = byteBuf.readerIndex();
        FileDescriptor fd = state.descriptor.getFileDescriptor();

        int totalWrittenSize = 0;
        while (totalWrittenSize < count) {
            int writeOffset = totalWrittenSize;

            try {
                // The buffer slice and the file position both start after the bytes already
                // written, so a partial write continues where it stopped.
                totalWrittenSize += Os.pwrite(fd, byteBuf.nioBuffer(readIndex + writeOffset,
                        count - writeOffset), totalWrittenSize + offset);
            } catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }

        byteBuf.readerIndex(readIndex + count);
    }

    /**
     * Throws ChainedException when the remote resolver capability is off. Otherwise it appends
     * JSON codecs and a server handler bound to this provider, the URL and the HTTP method. It
     * then fires the request body as a user event from the context that was last before the
     * additions, so the event passes into the new handlers.
     */
    @Override
    public void onOpen(String url, AbstractConnection connection) {
        MirrorLogger.debug5(LogCategory.RPC, "RpcServer", "on remote provider open");

        if (!CapabilityChecker.isRemoteResolverEnabled()) {
            MirrorLogger.debug5(LogCategory.RPC,"RpcServer", "not enabled");
            throw new ChainedException();
        }

        ChannelPipeline pipeline = ((NettyRequest) connection).getChannel().pipeline();
        ChannelHandlerContext ctx = pipeline.lastContext();

        pipeline.addLast(
                new JsonEncoder(),
                new JsonDecoder(),
                new RemoteProviderServerHandler(this, url, connection.getMethod()));
        ctx.fireUserEventTriggered(connection.getBody());
    }

    /**
     * Per-query record; its monitor serializes pulls, closes and releaseClient on the cursor.
     */
    public static class QueryState {
        public RemoteDevice peer;
        public Cursor cursor;
        public Uri uri;
    }

    /**
     * Per-file record tying a descriptor to the peer that opened it.
     */
    public static class FileState {
        public RemoteDevice peer;
        public ParcelFileDescriptor descriptor;
    }
}
