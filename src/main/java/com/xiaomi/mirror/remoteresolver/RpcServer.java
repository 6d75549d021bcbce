/*
 * Serves a remote terminal's content-provider requests against the local content resolver. onOpen
 * hands a Netty connection to a JSON/octet codec and a RemoteProviderServerHandler, and that
 * handler calls back into the methods here. open, read, write, size and close work on file
 * descriptors stored under random 20-character handles. query, queryPull and queryClose send
 * cursor rows in windows, and keep the cursor under a random id when the result is larger than one
 * window. Every handle or query-id lookup also checks that the owning Terminal matches, and
 * cleanUpTerminal releases everything a terminal still holds.
 */
package com.xiaomi.mirror.remoteresolver;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.Connection;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.connection.http.exception.ForbiddenException;
import com.xiaomi.mirror.connection.http.exception.InternalServerErrorException;
import com.xiaomi.mirror.connection.http.exception.NotFoundException;
import com.xiaomi.mirror.resource.ResourceDelegateAdapter;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.RandomUtils;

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

public class RpcServer extends ResourceDelegateAdapter {
    public static final String TAG = "RpcServer";

    /**
     * Maps a handle string to its descriptor; open adds entries, while close and cleanUpTerminal
     * remove them.
     */
    public final Map<String, DescriptorRecord> mFdMap;
    /**
     * Maps a query id to a cursor that is still open; query adds entries only for results larger
     * than the window, while queryClose and cleanUpTerminal remove them.
     */
    public final Map<String, CursorRecord> mCursorMap;

    /**
     * Holds a cursor kept for paging; queryPull, queryClose and cleanUpTerminal lock on the record
     * itself, so a pull never interleaves with closing its cursor.
     */
    public static class CursorRecord {
        public Terminal terminal;
        public Uri uri;
        public Cursor cursor;

        private CursorRecord() {}
    }

    /**
     * Ties an opened descriptor to the terminal that opened it, so other terminals' handle lookups
     * fail.
     */
    public static class DescriptorRecord {
        public Terminal terminal;
        public ParcelFileDescriptor pfd;

        private DescriptorRecord() {}
    }

    public RpcServer() {
        mFdMap = new HashMap<>();
        mCursorMap = new HashMap<>();
    }

    /**
     * Passes straight through to the local content resolver with no terminal check, like delete,
     * getType, insert and update.
     */
    public Bundle call(Uri uri, String method, String arg, Bundle extras) {
        return Mirror.getInstance().getContentResolver().call(uri, method, arg, extras);
    }

    public int delete(Uri uri, Bundle extras) {
        return Mirror.getInstance().getContentResolver().delete(uri, extras);
    }

    public String getType(Uri uri) {
        return Mirror.getInstance().getContentResolver().getType(uri);
    }

    public Uri insert(Uri uri, ContentValues values, Bundle extras) {
        return Mirror.getInstance().getContentResolver().insert(uri, values, extras);
    }

    @Override
    public void onOpen(String providerName, Connection conn) {
        Logs.d(DebugConfig.Type.RPC, TAG, "on remote provider open");

        // Refusing here, before the pipeline is changed, leaves the connection's existing handlers
        // untouched.
        if (!GlobalConfig.isRemoteResolverEnabled()) {
            Logs.d(DebugConfig.Type.RPC, TAG, "not enabled");
            throw new NotFoundException();
        }

        // hand the connection over to the JSON/octet provider handler
        ChannelPipeline pl = ((NettyConnection)conn).channel().pipeline();
        // The last context is captured before addLast, so the user event starts after the old tail
        // and reaches the three new handlers, giving the server handler the request headers.
        ChannelHandlerContext ctx = pl.lastContext();
        pl.addLast(new JsonOctEncoder(), new JsonOctDecoder(),
                                        new RemoteProviderServerHandler(this, providerName, conn.getMethod()));
        ctx.fireUserEventTriggered(conn.getHeaders());
    }

    public int update(Uri uri, ContentValues values, Bundle extras) {
        return Mirror.getInstance().getContentResolver().update(uri, values, extras);
    }

    /**
     * parseMode throws IllegalArgumentException on an unknown mode string, so a bad mode fails
     * before the resolver opens anything; the parsed flags are discarded.
     */
    private void ensureOpenMode(String mode) {
        ParcelFileDescriptor.parseMode(mode);
    }

    /**
     * Returns a one-key object whose key names the cell type; SQL null, a null blob or string, and
     * the _data column all become CURSOR_NULL with value 0. When there is no _data column,
     * dataIndex is -1 and never matches. An unlisted type yields an empty object.
     */
    private static JSONObject encodeColumn(Cursor c, int i, int dataIndex) throws JSONException {
        final JSONObject col_json = new JSONObject();
        // the data path column is always sent as null
        final int type = i == dataIndex ? Cursor.FIELD_TYPE_NULL : c.getType(i);
        switch (type) {
            case Cursor.FIELD_TYPE_FLOAT:
                col_json.put(Constants.CURSOR_FLOAT, c.getDouble(i));
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                col_json.put(Constants.CURSOR_INTEGER, c.getLong(i));
                break;
            case Cursor.FIELD_TYPE_BLOB:
                final byte[] blob = c.getBlob(i);
                if (blob == null) {
                    col_json.put(Constants.CURSOR_NULL, 0);
                } else {
                    col_json.put(Constants.CURSOR_BLOB, Base64.encodeToString(blob, Base64.DEFAULT));
                }
                break;
            case Cursor.FIELD_TYPE_NULL:
                col_json.put(Constants.CURSOR_NULL, 0);
                break;
            case Cursor.FIELD_TYPE_STRING:
                final String str = c.getString(i);
                if (str == null) {
                    col_json.put(Constants.CURSOR_NULL, 0);
                } else {
                    col_json.put(Constants.CURSOR_STRING, str);
                }
                break;
        }
        return col_json;
    }

    /**
     * Uses iterator removal so entries can be dropped while walking the map; each cursor record is
     * locked, so a queryPull in progress finishes before its cursor is closed.
     */
    public void cleanUpTerminal(Terminal term) {
        Iterator<CursorRecord> cit = mCursorMap.values().iterator();
        while (cit.hasNext()) {
            CursorRecord rec = cit.next();
            synchronized (rec) {
                if (rec.terminal.equals(term)) {
                    if (rec.cursor != null && !rec.cursor.isClosed())
                        rec.cursor.close();
                    cit.remove();
                }
            }
        }

        Iterator<DescriptorRecord> fit = mFdMap.values().iterator();
        while (fit.hasNext()) {
            DescriptorRecord rec = fit.next();
            if (rec.terminal.equals(term)) {
                try {
                    // A failed close is only logged, and the entry is still removed.
                    rec.pfd.close();
                } catch (IOException e) {
                    Logs.w(TAG, "close failed", e);
                }
                fit.remove();
            }
        }

    }

    /**
     * An unknown handle, a handle owned by another terminal, and a missing descriptor all give the
     * same FileNotFoundException; the entry is removed even when closing throws.
     */
    public void close(Terminal term, String fdstr) throws FileNotFoundException {
        DescriptorRecord rec = mFdMap.get(fdstr);
        if (rec != null && rec.terminal.equals(term) && rec.pfd != null) {
            try {
                rec.pfd.close();
            } catch (IOException e) {
                Logs.w(TAG, "close failed", e);
            }
            mFdMap.remove(fdstr);
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Returns the new handle, which later calls to read, write, size and close must pass along
     * with the same terminal.
     */
    public String open(Terminal term, Uri uri, String mode) throws FileNotFoundException {
        ensureOpenMode(mode);
        ParcelFileDescriptor pfd = Mirror.getInstance().getContentResolver().openFileDescriptor(uri, mode);
        if (pfd == null)
            throw new FileNotFoundException();
        String fdstr = RandomUtils.randomString(20);

        DescriptorRecord rec = new DescriptorRecord();
        rec.terminal = term;
        rec.pfd = pfd;
        mFdMap.put(fdstr, rec);
        return fdstr;
    }

    /**
     * Returns size, projection and up to one window of rows; a null cursor gives an empty object
     * with no size. For example, 250 rows with windowSize 100 keeps the cursor, adds queryId and
     * windowSize, and sends rows 0 to 99, after which the client pulls from pos 100 and 200.
     */
    public JSONObject query(Terminal term, Uri uri, String[] projection, Bundle extras, final int windowSize) throws JSONException {
        final Cursor cursor = Mirror.getInstance().getContentResolver().query(uri, projection, extras, null);
        final JSONObject meta = new JSONObject();
        if (cursor == null) {
            return meta;
        }
        final int size = cursor.getCount();
        meta.put("size", size);

        // keep the cursor open for later pulls when it does not fit in one window
        boolean closeCursor = true;
        // The comparison is strict, so exactly windowSize rows fit in one reply and the cursor is
        // closed.
        if (size > windowSize) {
            closeCursor = false;
            String queryId = RandomUtils.randomString(20);

            CursorRecord rec = new CursorRecord();
            rec.terminal = term;
            rec.uri= uri;
            rec.cursor = cursor;
            mCursorMap.put(queryId, rec);

            meta.put("queryId", queryId);
            meta.put("windowSize", windowSize);
        }

        final String[] columns = cursor.getColumnNames();
        final int dataIndex = cursor.getColumnIndex("_data");
        final JSONArray cols = new JSONArray();
        for (String col : columns) {
            cols.put(col);
        }
        meta.put("projection", cols);

        final JSONArray rawRows = new JSONArray();
        int idx = 0;
        try {
        // An empty cursor gives an empty rows array. The loop condition tests ++idx before
        // moveToNext, so it stops after windowSize rows; because it is a do-while, a windowSize of
        // 0 still sends one row.
        if (cursor.moveToFirst()) {
            do {
                final JSONArray col_arry = new JSONArray();
                for (int i = 0; i < columns.length; ++i) {
                    col_arry.put(encodeColumn(cursor, i, dataIndex));
                }
                rawRows.put(col_arry);
            } while (++idx < windowSize && cursor.moveToNext());
        }
        } finally {
            // Closing in finally releases the cursor even when encoding throws, unless it was
            // stored for paging.
            if (closeCursor)
                cursor.close();
        }
        meta.put("rows", rawRows);

        return meta;
    }

    /**
     * Requires both the same terminal and the same uri as the original query; removal and closing
     * happen under the record's lock.
     */
    public void queryClose(Terminal term, Uri uri, String qid) {
        CursorRecord rec = mCursorMap.get(qid);
        if (rec == null || !rec.terminal.equals(term) || !rec.uri.equals(uri)) {
            throw new NotFoundException("no queryId: " + qid);
        }

        synchronized (rec) {
            mCursorMap.remove(qid);
            rec.cursor.close();
        }
    }

    /**
     * Sends rows from the absolute position pos; the returned windowSize is the number of rows
     * actually sent, so 250 rows pulled from pos 200 with window 100 gives 50.
     */
    public JSONObject queryPull(Terminal term, Uri uri, String qid, int pos, final int windowSize) throws JSONException {
        CursorRecord rec = mCursorMap.get(qid);
        if (rec == null || !rec.terminal.equals(term) || !rec.uri.equals(uri)) {
            throw new NotFoundException("no queryId: " + qid);
        }

        synchronized (rec) {
            final Cursor c = rec.cursor;
            // The record may have been closed by queryClose or cleanUpTerminal between the map
            // lookup and taking the lock.
            if (c == null || c.isClosed()) {
                throw new NotFoundException("no queryId: " + qid);
            }
            // A position outside the cursor is reported as forbidden rather than as an empty page.
            if (!c.moveToPosition(pos)) {
                throw new ForbiddenException("bad pos: " + pos);
            }

            final JSONArray rawRows = new JSONArray();
            final int dataIndex = c.getColumnIndex("_data");
            int idx = 0;
            do {
                final JSONArray raw = new JSONArray();
                // Filling from the highest column first makes put(i, ...) pad the array once; the
                // finished row is still in column order.
                for (int i = c.getColumnCount() -1; i >= 0; --i) {
                    raw.put(i, encodeColumn(c, i, dataIndex));
                }
                rawRows.put(raw);
            } while (++idx < windowSize && c.moveToNext());

            final JSONObject meta = new JSONObject();
            meta.put("windowSize", idx);
            meta.put("rows", rawRows);
            return meta;
        }
    }

    /**
     * @param buf must be backed by a heap array
     */
    public int read(Terminal terminal, String fdstr, ByteBuf buf, int len, long position) throws IOException {
        // pread writes straight into the backing array at the writer index, so a direct buffer is
        // rejected.
        if (!buf.hasArray()) {
            throw new InternalServerErrorException();
        }

        DescriptorRecord rec = mFdMap.get(fdstr);
        if (rec == null || !rec.terminal.equals(terminal) || rec.pfd == null) {
            throw new FileNotFoundException();
        }
        int wstart = buf.writerIndex();
        FileDescriptor fd = rec.pfd.getFileDescriptor();

        int nreads = 0;
        // Repeats pread until len bytes are read or a return of 0 marks end of file; a file with
        // only 1000 bytes left after position, asked for 4096, returns 1000.
        while(nreads < len) {
            try {
                int rc = Os.pread(fd, buf.array(), wstart + nreads, len - nreads, position + nreads);
                if (rc == 0) {
                    break;
                }
                nreads += rc;
            }catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }
        // Only the bytes actually read are exposed, by moving the writer index past them.
        buf.writerIndex(wstart + nreads);
        return nreads;
    }

    public long size(Terminal term, String fdstr) throws IOException {
        DescriptorRecord rec = mFdMap.get(fdstr);
        if (rec != null && rec.terminal.equals(term) && rec.pfd != null) {
            // Any failed lookup gives a plain IOException here, unlike FileNotFoundException in
            // read, write and close.
            return rec.pfd.getStatSize();
        } else {
            throw new IOException();
        }
    }

    public void write(Terminal terminal, String fdstr, ByteBuf buf, int len, long position) throws IOException {
        DescriptorRecord rec = mFdMap.get(fdstr);
        if (rec == null || !rec.terminal.equals(terminal) || rec.pfd == null) {
            throw new FileNotFoundException();
        }
        int rstart = buf.readerIndex();
        FileDescriptor fd = rec.pfd.getFileDescriptor();

        int nwrites = 0;
        // Repeats pwrite on a view of the remaining readable bytes, moving both the buffer offset
        // and the file position by each partial count, until all len bytes are written.
        while (nwrites < len) {
            try {
                int rc = Os.pwrite(fd, buf.nioBuffer(rstart + nwrites, len - nwrites), position + nwrites);
                nwrites += rc;
            } catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }
        // The reader index moves only after every byte is written, so an exception leaves it
        // unchanged.
        buf.readerIndex(rstart + len);
    }
}
