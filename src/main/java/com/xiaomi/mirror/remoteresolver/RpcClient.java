/*
 * Sends content-provider operations to another terminal as JSON requests over connections from the
 * connection manager, and turns the JSON replies back into Android types. Each operation builds a
 * JSON object with a fresh id and a type, then sends it through requestForResponse. That method
 * adds an encoder, a decoder and a result handler to a new connection's pipeline and, by default,
 * waits for the reply. toRpcUri rewrites content Uris into https Uris on the terminal's address. A
 * query reply becomes either a MatrixCursor holding every row, or an RpcWindowCursor that keeps a
 * query id on the remote side, pulls further windows of rows as its position moves, and sends a
 * close request when closed.
 */
package com.xiaomi.mirror.remoteresolver;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.ConnectionRequest;
import com.xiaomi.mirror.connection.NettyConnection;
import com.xiaomi.mirror.settings.DebugConfig;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RpcClient {
    /**
     * Bundle keys whose Uri values call rewrites with toRpcUri before sending.
     */
    public static class DocumentsContract {
        public static final String EXTRA_URI = "uri";
        public static final String EXTRA_PARENT_URI = "parentUri";
        public static final String EXTRA_TARGET_URI = "android.content.extra.TARGET_URI";
    }

    public static final String TAG = "RpcClient";

    /**
     * Remote terminal that every request from this client and its cursors is addressed to.
     */
    public final Terminal mTerminal;
    /**
     * Source of request ids "0", "1", "2" and so on, one per request from this client and its
     * cursors; it is atomic, so concurrent requests get distinct ids.
     */
    public final AtomicLong mIdGenerator = new AtomicLong(0);

    public RpcClient(Terminal terminal) {
        mTerminal = terminal;
    }

    public static Uri toRpcUri(Terminal terminal, Uri uri) {
        if (ConnectionManagerImpl.get().getLocalTerminal().equals(terminal)) {
            if (!DebugConfig.get(DebugConfig.Type.RPC)) {
                throw new SecurityException("self-connect denied");
            } else {
                Logs.w(DebugConfig.Type.RPC, TAG, "allow self-connect");
            }
        }
        String path = uri.toString();
        final String scheme = "content://";
        if (path.startsWith(scheme)) {
            return Uri.parse("https://" + terminal.getAddress().getHostAddress() + "/content/" + path.substring(scheme.length()));
        } else {
            throw new RuntimeException("must be a content uri");
        }
    }

    public static Uri toOriginUri(Uri uri) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, Bundle bundle) throws IOException, JSONException {
        String url = toRpcUri(mTerminal, uri).toString();
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "query");
        if (projection != null) {
            JSONArray jsonProjection = new JSONArray();
            for (String column : projection) {
                jsonProjection.put(column);
            }
            request.put("projection", jsonProjection);
        }
        // org.json removes a key that is put with a null value, so without query arguments the
        // request has no queryArgs field; the projection field is likewise left out when the
        // projection is null.
        request.put("queryArgs", bundle == null ? null : BundleUtils.encode(bundle));

        // The rewritten https url goes both to the connection request and to the encoder, and
        // RpcWindowCursor keeps it for later pulls and the close.
        JSONObject response = requestForResponse(HttpMethod.GET, url, request);
        return createCursor(url, response);
    }

    /**
     * A reply with windowSize is a paged result handed to RpcWindowCursor, one with only size
     * carries all rows and is copied into a MatrixCursor, and anything else gives null.
     */
    private Cursor createCursor(String url, JSONObject response) throws JSONException {
        if (response.has("windowSize")) {
            return new RpcWindowCursor(url, response);
        } else if (response.has("size")) {
            int size = response.getInt("size");
            JSONArray jsonProjection = response.getJSONArray("projection");
            String[] projection = new String[jsonProjection.length()];
            for (int i = 0; i < projection.length; i++) {
                projection[i] = jsonProjection.getString(i);
            }
            MatrixCursor matrixCursor = new MatrixCursor(projection, size);
            JSONArray rows = response.getJSONArray("rows");
            // Any mismatch discards the whole result and returns null, for example size 3 with 2
            // rows, or a row whose length differs from the projection.
            if (size != rows.length()) {
                Logs.e(TAG, "size not match");
                return null;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                if (row.length() != projection.length) {
                    Logs.e(TAG, "column count not match");
                    return null;
                }
                Object[] column = new Object[projection.length];
                for (int j = 0; j < column.length; j++) {
                    // each cell is an object whose key is its cursor field type
                    JSONObject value = row.getJSONObject(j);
                    // The cell's first key is parsed as a Cursor field type, and the value is then
                    // read under the matching Constants key; a type outside the five cases leaves
                    // the cell null.
                    int idx = Integer.parseInt(value.keys().next());
                    switch (idx) {
                        case Cursor.FIELD_TYPE_NULL:
                            column[j] = null;
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            column[j] = value.getLong(Constants.CURSOR_INTEGER);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            column[j] = value.getDouble(Constants.CURSOR_FLOAT);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            column[j] = value.getString(Constants.CURSOR_STRING);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            // Blobs travel as Base64 text and are decoded back to bytes.
                            column[j] = Base64.decode(value.getString(Constants.CURSOR_BLOB), Base64.DEFAULT);
                            break;
                    }
                }
                matrixCursor.addRow(column);
            }
            return matrixCursor;
        } else {
            return null;
        }
    }

    public String generateId() {
        return Long.toString(mIdGenerator.getAndIncrement());
    }

    /**
     * Changes the caller's Bundle in place: the uri, parentUri and target Uri entries are replaced
     * by their rewritten https forms before encoding. url comes from the uri entry and stays null
     * when the Bundle has none.
     */
    public Bundle call(String method, String arg, Bundle bundle) throws IOException, JSONException {
        Bundle ret = null;
        Uri uri = bundle == null ? null : bundle.getParcelable(DocumentsContract.EXTRA_URI);
        String url = null;
        if (uri != null) {
            uri = toRpcUri(mTerminal, uri);
            url = uri.toString();
            bundle.putParcelable(DocumentsContract.EXTRA_URI, uri);
            Uri parentUri = bundle.getParcelable(DocumentsContract.EXTRA_PARENT_URI);
            if (parentUri != null) {
                bundle.putParcelable(DocumentsContract.EXTRA_PARENT_URI, toRpcUri(mTerminal, parentUri));
            }
            Uri targetUri = bundle.getParcelable(DocumentsContract.EXTRA_TARGET_URI);
            if (targetUri != null) {
                bundle.putParcelable(DocumentsContract.EXTRA_TARGET_URI, toRpcUri(mTerminal, targetUri));
            }
        }
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "call");
        request.put("method", method);
        request.put("arg", arg);
        request.put("extras", bundle == null ? null : BundleUtils.encode(bundle));

        JSONObject response = requestForResponse(HttpMethod.POST, url, request);
        // A missing or JSON-null result gives a null Bundle instead of an exception.
        if (!response.isNull("result")) {
            ret = BundleUtils.decode(response.getString("result"));
        }
        return ret;
    }

    public String getType(Uri uri) throws IOException, JSONException {
        // The Uri is used as the url exactly as given, without toRpcUri; insert, update and delete
        // do the same.
        String url = uri.toString();
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "getType");

        JSONObject response = requestForResponse(HttpMethod.GET, url, request);
        // getString throws JSONException when the reply has no result, so a missing type surfaces
        // as an exception rather than null.
        return response.getString("result");
    }

    public Uri insert(Uri uri, ContentValues values, Bundle bundle) throws IOException, JSONException {
        String url = uri.toString();
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "insert");
        // The ContentValues is wrapped in a Bundle so it goes through the same BundleUtils
        // encoding as the extras.
        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("", values);
        request.put("values", BundleUtils.encode(valuesBundle));
        request.put("extras", bundle == null ? null : BundleUtils.encode(bundle));

        JSONObject response = requestForResponse(HttpMethod.POST, url, request);
        // The result string is parsed back into a Uri; a missing result throws JSONException.
        return Uri.parse(response.getString("result"));
    }

    public int update(Uri uri, ContentValues values, Bundle bundle) throws IOException, JSONException {
        String url = uri.toString();
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "update");
        Bundle valuesBundle = new Bundle();
        valuesBundle.putParcelable("", values);
        request.put("values", BundleUtils.encode(valuesBundle));
        request.put("extras", bundle == null ? null : BundleUtils.encode(bundle));

        JSONObject response = requestForResponse(HttpMethod.POST, url, request);
        // The result is the affected row count; a missing or non-numeric result throws
        // JSONException, as it does in delete.
        return response.getInt("result");
    }

    public int delete(Uri uri, Bundle bundle) throws IOException, JSONException {
        String url = uri.toString();
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "delete");
        request.put("extras", bundle == null ? null : BundleUtils.encode(bundle));

        JSONObject response = requestForResponse(HttpMethod.POST, url, request);
        return response.getInt("result");
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws IOException, JSONException {
        // parseMode runs before anything is sent, so an invalid mode string fails with
        // IllegalArgumentException without a network request. The parsed flags go to FuseProxy,
        // while the raw mode string goes to the remote.
        int pfdSymbol = ParcelFileDescriptor.parseMode(mode);
        uri = toRpcUri(mTerminal, uri);
        JSONObject request = new JSONObject();
        request.put("id", generateId());
        request.put("type", "io");
        request.put("method", "open");
        request.put("mode", mode);
        String url = uri.toString();
        JSONObject response = requestForResponse(HttpMethod.GET, url, request);
        // The remote answers with a descriptor string, which FuseProxy combines with this client
        // and the url to back the returned ParcelFileDescriptor.
        String descriptor = response.getString("descriptor");

        FuseProxy fuseProxy = new FuseProxy(this, descriptor, pfdSymbol, url);

        return fuseProxy.getPfd();
    }

    /**
     * Passes sync as true, so the call waits for the reply or a failure.
     */
    public <T> T requestForResponse(HttpMethod method, String url, Object body) throws IOException {
        return requestForResponse(method, url, body, true);
    }

    /**
     * Each request takes a connection from the connection manager, appends an encoder, a decoder
     * and a fresh result handler to the end of its pipeline, then writes the body. With sync, the
     * thread waits for the write and then for the handler's result promise; syncUninterruptibly
     * rethrows a failure from either, and the connection is closed either way. Without sync, the
     * method returns null at once, and the connection is closed when the result promise completes,
     * a promise that is only watched once the write has completed.
     */
    @SuppressWarnings("unchecked")
    public <T> T requestForResponse(HttpMethod method, String url, Object body, boolean sync) throws IOException {
        ConnectionRequest request = new ConnectionRequest.Builder()
            .setTerminal(mTerminal)
            .setUrl(url)
            .setProtocol(65538)
            .build();

        NettyConnection nettyConnection = ConnectionManagerImpl.get().requestConnection(request);
        ChannelHandlerContext channelHandlerContext = nettyConnection.channel().pipeline().lastContext();

        RemoteProviderClientHandler<T> remoteProviderClientHandler = new RemoteProviderClientHandler<>();
        channelHandlerContext.pipeline().addLast(
            new JsonOctEncoder(method, url),
            new JsonOctDecoder(),
            remoteProviderClientHandler
        );
        ChannelFuture future = channelHandlerContext.pipeline().writeAndFlush(body);

        if (sync) {
            try {
                future.syncUninterruptibly();

                Promise<T> result = remoteProviderClientHandler.resultPromise();

                result.syncUninterruptibly();

                // After the sync above the promise is complete, so getNow yields the decoded
                // reply, cast to whatever T the caller expects.
                return result.getNow();
            } finally {
                nettyConnection.close();
            }
        } else {
            future.addListener((f) -> {
                remoteProviderClientHandler.resultPromise().addListener(
                    f1 -> nettyConnection.close()
                );
            });
        }

        return null;
    }

    /**
     * Cursor over a result that stays on the remote side: only one window of rows is held locally,
     * and positions outside it trigger a query-pull for the rows starting at the new position.
     */
    public class RpcWindowCursor extends AbstractWindowedCursor {
        public String[] mProjection;
        public String mUrl;
        public CursorWindow mWindow;
        /**
         * Identifies the open result on the remote side; every pull and the final close send it.
         */
        public String mQueryId;
        /**
         * Total row count of the remote result, reported by getCount, not the number of rows in
         * the current window.
         */
        public int mSize;
        public RpcWindowCursor(String url, JSONObject response) throws JSONException {
            mUrl = url;
            JSONArray jsonProjection = response.getJSONArray("projection");
            mProjection = new String[jsonProjection.length()];
            for (int i = 0; i < mProjection.length; i++) {
                mProjection[i] = jsonProjection.getString(i);
            }

            mQueryId = response.getString("queryId");
            mSize = response.getInt("size");
            // The first window's rows arrive in the query reply itself and are placed from
            // position 0.
            mWindow = new CursorWindow("miuiplus.rpc");
            setWindow(mWindow);

            fillCursor(response, 0);
        }

        private void fillCursor(JSONObject response, int start) throws JSONException {
            int windowSize = response.getInt("windowSize");
            JSONArray rows = response.getJSONArray("rows");
            // On a mismatch the method returns before clearing, so the previous window and its
            // start position stay in place.
            if (windowSize != rows.length()) {
                Logs.e(TAG, "window size not match");
                return;
            }
            mWindow.clear();
            mWindow.setNumColumns(mProjection.length);
            // Rows are written at absolute positions start + i, so a pull at 200 that returns 100
            // rows fills positions 200 to 299.
            mWindow.setStartPosition(start);
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                if (row.length() != mProjection.length) {
                    Logs.e(TAG, "column count not match");
                    break;
                }
                // When the window has no room for another row, filling stops and the window keeps
                // the rows already stored.
                if (!mWindow.allocRow()) {
                    break;
                }
                boolean fillFail = false;
                for (int j = 0; j < mProjection.length; j++) {
                    JSONObject value = row.getJSONObject(j);
                    int idx = Integer.parseInt(value.keys().next());
                    switch (idx) {
                        case Cursor.FIELD_TYPE_NULL:
                            if (!mWindow.putNull(start + i, j)) {
                                fillFail = true;
                            }
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            if (!mWindow.putLong(value.getLong(Constants.CURSOR_INTEGER), start + i, j)) {
                                fillFail = true;
                            }
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            if (!mWindow.putDouble(value.getDouble(Constants.CURSOR_FLOAT), start + i, j)) {
                                fillFail = true;
                            }
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            if (!mWindow.putBlob(Base64.decode(value.getString(Constants.CURSOR_BLOB), Base64.DEFAULT), start + i, j)) {
                                fillFail = true;
                            }
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                        // Cells of an unknown field type are stored as strings.
                        default:
                            if (!mWindow.putString(value.getString(Constants.CURSOR_STRING), start + i, j)) {
                                fillFail = true;
                            }
                            break;
                    }
                    if (fillFail) {
                        break;
                    }
                }
                if (fillFail) {
                    // A row with any cell that failed to store is removed, so the window holds
                    // only complete rows.
                    mWindow.freeLastRow();
                    break;
                }
            }
        }

        /**
         * A move inside the window needs no request. Outside it, up to 100 rows are pulled
         * starting at newPosition: with a window of 0 to 99, moving to 100 gives 100 to 199, and
         * moving back to 50 from there gives 50 to 149. A pull that throws makes the move fail.
         */
        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            final CursorWindow window = mWindow;

            final int startPos = window.getStartPosition();
            final int endPos = startPos + window.getNumRows();
            // pull the next window from the remote side when leaving the current one
            if (newPosition < startPos || newPosition >= endPos) {
                try {
                    queryPull(newPosition, 100);
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The remote result is released on a background task after the local close, so closing
         * never waits on the network; failures are only logged.
         */
        @Override
        public void close() {
            super.close();

            Mirror.execute("RpcClient-close", () -> {
                try {
                    queryClose();
                } catch (Exception e) {
                    Logs.w(TAG, "close failed", e);
                }
            });
        }

        @Override
        public String[] getColumnNames() {
            return mProjection;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        /**
         * Sends query-close for mQueryId and waits for the reply, which is ignored.
         */
        private void queryClose() throws JSONException, IOException {
            JSONObject request = new JSONObject();
            request.put("id", generateId());
            request.put("type", "query-close");
            request.put("queryId", mQueryId);

            requestForResponse(HttpMethod.POST, mUrl, request);
        }

        /**
         * expectedSize is the number of rows asked for; the reply's windowSize tells how many came
         * back, and fillCursor stores them starting at pos.
         */
        private void queryPull(int pos, int expectedSize) throws JSONException, IOException {
            JSONObject request = new JSONObject();
            request.put("id", generateId());
            request.put("type", "query-pull");
            request.put("queryId", mQueryId);
            request.put("pos", pos);
            request.put("expectedSize", expectedSize);

            JSONObject response = requestForResponse(HttpMethod.GET, mUrl, request);
            fillCursor(response, pos);
        }
    }
}
