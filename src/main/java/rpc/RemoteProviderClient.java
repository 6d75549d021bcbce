package rpc;

import com.xiaomi.mirror.remoteresolver.BundleUtils;
import com.xiaomi.mirror.remoteresolver.Constants;
import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.Request;
import com.xiaomi.mirror.connection.NettyRequest;
import com.xiaomi.mirror.RemoteDevice;

import settings.LogTags;
import settings.LogTags.LogCategory;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one peer and holds no connection between calls, since send requests a
 * connection each time it runs.
 */
public class RemoteProviderClient {
    public final RemoteDevice peer;
    /**
     * Request id source; getAndIncrement gives ids 0, 1, 2, … that stay unique per client even
     * when callers run concurrently.
     */
    public final AtomicLong nextId = new AtomicLong(0);

    public RemoteProviderClient(RemoteDevice peer) {
        this.peer = peer;
    }

    public static Uri toRemoteUri(RemoteDevice peer, Uri uri) {
        if (ConnectionManagerImpl.getInstance().getLocalTerminal().equals(peer)) {
            if (!LogTags.isEnabled(LogCategory.RPC)) {
                throw new SecurityException("self-connect denied");
            } else {
                MirrorLogger.warn5(LogCategory.RPC, "RpcClient", "allow self-connect");
            }
        }

        String uriString = uri.toString();
        if (!uriString.startsWith("content://")) {
            throw new RuntimeException("must be a content uri");
        }

        return Uri.parse(
                "https" + "://" + peer.getAddress().getHostAddress() + "/content/" + uriString.substring(10));
    }

    /**
     * Forwards ContentProvider.call. The uri, parentUri and TARGET_URI entries of extras are
     * replaced in place with remote URLs, so the caller's Bundle is changed. The rewritten uri
     * also becomes the request URL; with no uri the URL is null. Returns null when the reply's
     * result is JSON null, otherwise decodes it back into a Bundle.
     */
    public Bundle call(String method, String arg, Bundle extras) throws IOException, JSONException {
        String url;
        Uri uri = extras == null ? null : (Uri) extras.getParcelable("uri");
        if (uri == null) {
            url = null;
        } else {
            Uri remoteUri = toRemoteUri(this.peer, uri);
            // The extras encoded below carry this rewritten value, not the caller's content URI.
            extras.putParcelable("uri", remoteUri);
            url = remoteUri.toString();

            Uri parentUri = (Uri) extras.getParcelable("parentUri");
            if (parentUri != null) {
                extras.putParcelable("parentUri", toRemoteUri(this.peer, parentUri));
            }

            Uri targetUri = (Uri) extras.getParcelable("android.content.extra.TARGET_URI");
            if (targetUri != null) {
                extras.putParcelable("android.content.extra.TARGET_URI", toRemoteUri(this.peer, targetUri));
            }
        }

        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "call");
        req.put("method", method);
        req.put("arg", arg);
        req.put("extras", extras == null ? null : BundleUtils.encode(extras));


        // Blocks until the peer replies; the cast relies on the decoder producing a JSONObject.
        JSONObject res = (JSONObject) request(HttpMethod.POST, url, req);
        if (res.isNull("result")) {
            return null;
        }

        return BundleUtils.decode(res.getString("result"));
    }

    /**
     * Picks the cursor kind from the reply. A windowSize key means the server kept the query open
     * and sent only a first window, so a RemoteCursor is built. A size key alone means all rows
     * are inline and are copied into a MatrixCursor. Neither key yields null. A size that differs
     * from the row count, or a row whose length differs from the projection, logs an error and
     * returns null instead of a partial cursor.
     */
    public final Cursor toCursor(String parentPath, JSONObject result) throws JSONException {
        if (result.has("windowSize")) {
            // cursor window
            return new RemoteCursor(parentPath, result);
        }

        if (!result.has("size")) {
            return null;
        }

        int size = result.getInt("size");
        JSONArray projection = result.getJSONArray("projection");
        int projectionCount = projection.length();
        String[] names = new String[projectionCount];
        for (int i = 0; i < projectionCount; i++) {
            names[i] = projection.getString(i);
        }

        MatrixCursor cursor = new MatrixCursor(names, size);
        JSONArray rows = result.getJSONArray("rows");
        if (size != rows.length()) {
            MirrorLogger.error3("RpcClient", "size not match");
            return null;
        }

        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            if (row.length() != projectionCount) {
                MirrorLogger.error3("RpcClient", "column count not match");
                return null;
            }

            Object[] columns = new Object[projectionCount];
            for (int j = 0; j < projectionCount; j++) {
                JSONObject value = row.getJSONObject(j);

                /**
                 * COLUMN_INDEX_TYPE_NULL = 0;
                 * COLUMN_INDEX_TYPE_INTEGER = 1;
                 * COLUMN_INDEX_TYPE_FLOAT = 2;
                 * COLUMN_INDEX_TYPE_STRING = 3;
                 * COLUMN_INDEX_TYPE_BLOB = 4;
                 */
                int type = Integer.parseInt(value.keys().next());
                // The cell's single key is parsed as the type code, and the value is then read
                // under the matching Constants key. A code outside 0 to 4 leaves the column null.
                if (type == 0) {
                    columns[j] = null;
                } else if (type == 1) {
                    columns[j] = value.getLong(Constants.CURSOR_INTEGER);
                } else if (type == 2) {
                    columns[j] = value.getDouble(Constants.CURSOR_FLOAT);
                } else if (type == 3) {
                    columns[j] = value.getString(Constants.CURSOR_STRING);
                } else if (type == 4) {
                    // Blobs travel as Base64 text and are decoded back to bytes here.
                    columns[j] = Base64.decode(value.getString(Constants.CURSOR_BLOB), Base64.DEFAULT);
                }
            }

            cursor.addRow(columns);
        }

        return cursor;
    }

    /**
     * Remote delete; returns the integer result from the peer's reply.
     */
    public int delete(Uri uri, Bundle extras) throws IOException, JSONException {
        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "delete");
        req.put("extras", extras == null ? null : BundleUtils.encode(extras));

        JSONObject res = (JSONObject) request(HttpMethod.POST, toRemoteUri(this.peer, uri).toString(), req);
        return res.getInt("result");
    }

    /**
     * Ids are the shared counter's value as a decimal string.
     */
    public String nextRequestId() {
        return Long.toString(this.nextId.getAndIncrement());
    }

    /**
     * Sends no extras, only the id and type, and returns the reply's result as the type string.
     */
    public String getType(Uri uri) throws IOException, JSONException {
        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "getType");

        JSONObject res = (JSONObject) request(HttpMethod.GET, toRemoteUri(this.peer, uri).toString(), req);
        return res.getString("result");
    }

    /**
     * ContentValues are put as the single entry of a Bundle so BundleUtils can encode them the
     * same way as extras; update does the same. The reply's result string is parsed as the URI of
     * the inserted row.
     */
    public Uri insert(Uri uri, ContentValues values, Bundle extras) throws IOException, JSONException {
        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "insert");

        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("", values);

        req.put("values", BundleUtils.encode(valuesBundle));
        req.put("extras", extras == null ? null : BundleUtils.encode(extras));

        JSONObject res = (JSONObject) request(HttpMethod.POST, toRemoteUri(this.peer, uri).toString(), req);
        return Uri.parse(res.getString("result"));
    }

    /**
     * parseMode runs first, so a bad mode string throws IllegalArgumentException before any
     * request goes out. The peer answers with a descriptor token, which RemoteFile combines with
     * this client, the mode and the URL to build a local ParcelFileDescriptor.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws IOException, JSONException {
        int fdMode = ParcelFileDescriptor.parseMode(mode);

        Uri remoteUri = toRemoteUri(this.peer, uri);
        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "io");
        req.put("method", "open");
        req.put("mode", mode);

        String url = remoteUri.toString();
        JSONObject res = (JSONObject) request(HttpMethod.GET, url, req);
        String path = res.getString("descriptor");

        return new RemoteFile(this, path, fdMode, url).createDescriptor();
    }

    /**
     * A null projection is left out of the request. The remote URL is passed to toCursor as the
     * path a RemoteCursor later uses for its pull and close requests.
     */
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs) throws IOException, JSONException {
        Uri remoteUri = toRemoteUri(this.peer, uri);
        String path = remoteUri.toString();

        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "query");
        if (projection != null) {
            JSONArray array = new JSONArray();
            for (String a: projection) {
                array.put(a);
            }

            req.put("projection", array);
        }

        req.put("queryArgs", queryArgs == null ? null : BundleUtils.encode(queryArgs));

        JSONObject res = (JSONObject) request(HttpMethod.GET, path, req);



        return toCursor(path, res);
    }

    /**
     * Blocking form of send that returns the decoded reply.
     */
    public Object request(HttpMethod method, String path, Object request) throws IOException {
        return send(method, path, request, true);
    }

    /**
     * Requests a connection for the URL, then appends a JsonEncoder bound to the method and path,
     * a JsonDecoder and a fresh RemoteProviderClientHandler, and writes the request through them.
     * With waitForHandshake the thread blocks uninterruptibly on the write and then on the
     * handler's promise, calls req.start() and returns the promise's value. Without it, the method
     * returns null at once and start() runs once the promise completes.
     */
    public Object send(HttpMethod method, String path, Object request, boolean waitForHandshake) throws IOException {
        Request builder = new Request.RequestBuilder()
                .setTerminal(this.peer)
                .setUrl(path)
                .setPriority(65538)
                .build();

        NettyRequest req = ConnectionManagerImpl.getInstance().requestConnection(builder);
        ChannelHandlerContext ctx = req.getChannel().pipeline().lastContext();

        RemoteProviderClientHandler handler = new RemoteProviderClientHandler();
        ctx.pipeline().addLast(
                new JsonEncoder(method, path),
                new JsonDecoder(),
                handler);

        // Writing from the pipeline passes the object through every outbound handler from the
        // tail, including the JsonEncoder just added.
        ChannelFuture writeFuture = ctx.pipeline().writeAndFlush(request);
        if (waitForHandshake) {
            writeFuture.syncUninterruptibly();

            Promise promise = handler.getPromise();
            // syncUninterruptibly rethrows the promise's failure cause, so a failed reply surfaces
            // here as an exception.
            promise.syncUninterruptibly();

            // In both branches start() runs only after the reply promise has completed.
            req.start();
            return promise.getNow();
        } else {
            writeFuture.addListener(f -> {
                handler.getPromise().addListener((listener) -> req.start());
            });
        }

        return null;
    }

    /**
     * Encodes values as insert does and returns the reply's integer result.
     */
    public int update(Uri uri, ContentValues values, Bundle extras) throws IOException, JSONException {
        JSONObject req = new JSONObject();
        req.put("id", nextRequestId());
        req.put("type", "update");
        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("", values);

        req.put("values", BundleUtils.encode(valuesBundle));
        req.put("extras", extras == null ? null : BundleUtils.encode(extras));

        JSONObject res = (JSONObject) request(HttpMethod.POST, toRemoteUri(this.peer, uri).toString(), req);
        return res.getInt("result");
    }

    /**
     * Windowed cursor over a query that the peer keeps open under queryId. It owns one
     * CursorWindow, and count is the full result size from the first reply. Moving outside the
     * window makes onMove call pullRows, which replaces the window's contents.
     */
    public class RemoteCursor extends AbstractWindowedCursor {
        public String queryId;
        public String path;
        public int count;
        public String[] columnNames;
        public CursorWindow window;

        /**
         * The first reply already holds rows from position 0, so the window is filled from it
         * without another request. setWindow makes AbstractWindowedCursor read cells from this
         * window.
         */
        public RemoteCursor(String parentPath, JSONObject result) throws JSONException {
            this.path = parentPath;

            JSONArray projection = result.getJSONArray("projection");
            this.columnNames = new String[projection.length()];
            for (int i = 0; i < columnNames.length; i++) {
                this.columnNames[i] = projection.getString(i);
            }

            this.queryId = result.getString("queryId");

            this.count = result.getInt("size");
            this.window = new CursorWindow("miuiplus.rpc");
            setWindow(window);

            fillWindow(result, 0);
        }

        /**
         * Tells the peer to close the query so it can release its cursor; it is sent to the same
         * path the query used.
         */
        public final void closeQuery() throws IOException, JSONException {
            JSONObject req = new JSONObject();
            req.put("id", nextRequestId());
            req.put("type", "query-close");
            req.put("queryId", queryId);

           request(HttpMethod.POST, this.path, req);
        }

        /**
         * Closes locally first, then sends query-close on a named background task so close() does
         * not wait on the network; a failure there is only logged.
         */
        @Override
        public void close() {
            super.close();
            Mirror.runNamedTask("RpcClient-close", () -> {
                try {
                    closeQuery();
                } catch (Exception e) {
                    MirrorLogger.warn2("RpcClient", "close failed", e);
                }
            });
        }

        /**
         * Requests up to windowSize rows starting at windowPosition and refills the window with
         * the reply.
         */
        public final void pullRows(int windowPosition, int windowSize) throws IOException, JSONException {
            JSONObject req = new JSONObject();
            req.put("id", nextRequestId());
            req.put("type", "query-pull");
            req.put("queryId", queryId);
            req.put("pos", windowPosition);
            req.put("expectedSize", windowSize);

            JSONObject jsonObject = (JSONObject) request(HttpMethod.GET, this.path, req);
            fillWindow(jsonObject, windowPosition);
        }

        /**
         * Replaces the window with the reply's rows and sets its start position so row i lands at
         * windowPosition + i; pulling from 100 with 100 rows fills 100–199. If windowSize and the
         * row count disagree, it logs and returns before clearing, leaving the window as it was. A
         * row with the wrong column count, a failed allocRow or a failed put ends filling early
         * and keeps the rows already stored.
         */
        public final void fillWindow(JSONObject result, int windowPosition) throws JSONException {
            int windowSize = result.getInt("windowSize");
            JSONArray rows = result.getJSONArray("rows");
            if (windowSize != rows.length()) {
                MirrorLogger.error3("RpcClient", "window size not match");
                return;
            }

            window.clear();
            window.setNumColumns(columnNames.length);
            window.setStartPosition(windowPosition);

            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                if (row.length() != columnNames.length) {
                    MirrorLogger.error3("RpcClient", "column count not match");
                    return;
                }

                // allocRow fails when the window is full; the remaining rows are dropped, and
                // onMove fetches them again when they are reached.
                if (!window.allocRow()) {
                    break;
                }

                for (int j = 0; j < columnNames.length; j++) {
                    JSONObject value = row.getJSONObject(j);
                    /**
                     * COLUMN_INDEX_TYPE_NULL = 0;
                     * COLUMN_INDEX_TYPE_INTEGER = 1;
                     * COLUMN_INDEX_TYPE_FLOAT = 2;
                     * COLUMN_INDEX_TYPE_STRING = 3;
                     * COLUMN_INDEX_TYPE_BLOB = 4;
                     */
                    int type = Integer.parseInt(value.keys().next());
                    // Type codes are read as in toCursor, except that any code other than 0, 1, 2
                    // or 4 is stored as a string.
                    if (type == 0) {
                        if (!window.putNull(windowPosition + i, j)) {
                            // freeLastRow removes the half-written row so the window keeps no row
                            // with unset columns.
                            window.freeLastRow();
                            return;
                        }
                    } else if (type == 1) {
                        if (!window.putLong(value.getLong(Constants.CURSOR_INTEGER), windowPosition + i, j)) {
                            window.freeLastRow();
                            return;
                        }
                    } else if (type == 2) {
                        if (!window.putDouble(value.getDouble(Constants.CURSOR_FLOAT), windowPosition + i, j)) {
                            window.freeLastRow();
                            return;
                        }
                    } else if (type != 4) {
                        if (!window.putString(value.getString(Constants.CURSOR_STRING), windowPosition + i, j)) {
                            window.freeLastRow();
                            return;
                        }
                    } else {
                        if (!window.putBlob(Base64.decode(value.getString(Constants.CURSOR_BLOB), Base64.DEFAULT), windowPosition + i, j)) {
                            window.freeLastRow();
                            return;
                        }
                    }

                }
            }
        }

        /**
         * Reports the full remote size, not the number of rows in the window.
         */
        @Override
        public int getCount() {
            return count;
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        /**
         * If newPosition lies outside [start, start + numRows), it pulls 100 rows starting there;
         * with window 0–99, a move to 150 fetches 150–249. Any exception makes the move fail by
         * returning false, with no retry.
         */
        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            int windowStartPosition = window.getStartPosition();
            int windowEndPosition = window.getStartPosition() + window.getNumRows();
            if (newPosition < windowStartPosition || newPosition >= windowEndPosition) {
                try {
                    pullRows(newPosition, 100);
                } catch (Exception e) {
                    return false;
                }
            }

            return true;
        }
    }
}
