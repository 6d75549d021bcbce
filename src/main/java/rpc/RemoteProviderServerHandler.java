/*
 * Serves a remote peer's content-provider requests that arrive on a Netty channel as JSON
 * messages, and runs them against a local provider through RpcServerProvider. The constructor
 * turns the request path into a content URI and checks that the provider may be served, keeping
 * any failure in error. dispatchRequest rethrows that failure, or picks a handler by the "type"
 * field and writes the handler's JSON reply. Reads answer with JSON plus a byte buffer, while
 * writes only record ranges in pendingWrite; the body bytes are then fed to it by channelRead and
 * checked in channelReadComplete. The handler removes itself from the pipeline after
 * channelReadComplete or an exception, so it serves a single read batch.
 */
package rpc;

import com.xiaomi.mirror.remoteresolver.BundleUtils;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import app.exception.BadPositionException;
import app.exception.ChainedException;
import app.exception.ErrorMessageException;
import app.exception.WrapRuntimeException;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.HttpMethod2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import settings.LogTags.LogCategory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProviderServerHandler extends ChannelInboundHandlerAdapter {
    public RpcServerProvider provider;
    public String uri;
    public HttpMethod2 httpMethod;
    /**
     * Taken from the context in handlerAdded and used for read bodies and for holding partial
     * write content, so no request can be handled before the handler is added.
     */
    public ByteBufAllocator allocator;
    public Uri providerUri;
    /**
     * Id of the latest request, echoed in every reply, including the bare acknowledgement that
     * channelReadComplete sends after a write.
     */
    public String requestId;
    /**
     * Set only by the constructor; when non-null, dispatchRequest answers the next request with
     * this failure instead of running any handler.
     */
    public Throwable error;
    public PendingWrite pendingWrite = new PendingWrite();

    public RemoteProviderServerHandler(RpcServerProvider provider, String uri, HttpMethod2 httpMethod) {
        this.provider = provider;
        this.uri = uri;
        this.httpMethod = httpMethod;

        // The second path segment is the provider authority; everything after it is the provider path.
        Uri rawUri = Uri.parse(uri);
        // getPathSegments().get(1) needs at least two path segments, otherwise the constructor
        // itself throws IndexOutOfBoundsException.
        String authority = rawUri.getPathSegments().get(1);
        String path = rawUri.getEncodedPath();
        path = path.substring(path.indexOf(authority) + authority.length());

        // Query and fragment are copied in encoded form, so they reach the provider exactly as the
        // peer escaped them.
        providerUri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(path)
                .encodedQuery(rawUri.getEncodedQuery())
                .encodedFragment(rawUri.getEncodedFragment())
                .build();

        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "provider uri=" + providerUri);

        PackageManager pm = Mirror.getApp().getPackageManager();
        // With flags 0, resolveContentProvider returns null when no installed provider claims the
        // authority.
        ProviderInfo info = pm.resolveContentProvider(authority, 0);
        if (info == null) {
            MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "provider not found");
            // The constructor does not throw; the stored error reaches the peer as the reply to
            // its first request, which carries a request id.
            error = new ChainedException(authority);
            return;
        }

        // A peer holds no permission here, so a provider that asks one is refused like one not exported
        if (! info.exported || info.readPermission != null || info.writePermission != null) {
            MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "provider not exported or needs a permission");
            error = new BadPositionException(authority);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws JSONException {
        // The request is dispatched before the buffer is handled, so that a write request has set
        // up pendingWrite's ranges before its body bytes are given to it.
        if (msg instanceof JsonWithBuffer) {
            JsonWithBuffer jsonWithBuffer = (JsonWithBuffer) msg;
            JSONObject json = jsonWithBuffer.getJson();
            dispatchRequest(ctx, json);
            ByteBuf buf = jsonWithBuffer.getBuffer();
            handleIoContent(buf);
        } else if (msg instanceof JSONObject) {
            JSONObject json = (JSONObject) msg;
            dispatchRequest(ctx, json);
        }
        else {
            // Messages that are neither form pass to the next handler unchanged.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws JSONException {
        // finish is true only when a write was set up and its content fully used; the reply then
        // carries only the id, because handleWrite returned nothing for dispatchRequest to send.
        if (pendingWrite.finish()) {
            JSONObject result = new JSONObject();
            result.put("id", requestId);
            ctx.writeAndFlush(result);
        }
        ctx.pipeline().remove(this);
    }

    /**
     * IOException from the provider is rethrown unchecked, with the descriptor and request URI in
     * its message, so it reaches exceptionCaught.
     */
    public final void handleIoContent(ByteBuf buf) {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleIOContent");
        try {
            pendingWrite.onContent(buf);
        } catch (IOException e) {
            throw new ChainedException(pendingWrite.descriptor + " " + uri, e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The RpcException wrapper is removed only for logging; the original cause, with its
        // request id, is what gets written to the channel.
        Throwable error = cause instanceof RpcException ? ((RpcException) cause).getCause() : cause;
        MirrorLogger.warn4(LogCategory.RPC, "RemoteProviderServerHandler", "exceptionCaught", error);
        // Releases any write content still held, since the handler leaves the pipeline right after
        // and nothing else would free it.
        pendingWrite.reset();
        ctx.writeAndFlush(cause);
        ctx.pipeline().remove(this);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        allocator = ctx.alloc();
    }

    public final void dispatchRequest(ChannelHandlerContext ctx, JSONObject json) throws JSONException {
        // The id is read before the error check, so even the constructor's failure goes back
        // tagged with the request it answers.
        requestId = json.getString("id");
        if (error != null) {
            throw new RpcException(requestId, error);
        }

        // The peer's IP address is mapped to a Terminal, which query and I/O handlers use to keep
        // query cursors and open files per peer.
        InetSocketAddress addr = (InetSocketAddress) ctx.channel().remoteAddress();
        Terminal session = ConnectionManagerImpl.getInstance().resolveTerminal(addr.getAddress());
        Object result;
        // Every failure in this block, including a missing "type", a JSON parse error or a wrong
        // HTTP method, is rethrown as an RpcException carrying the request id.
        try {
            String type = json.getString("type");
            switch (type) {
                case "getType":
                    result = handleGetType(json);
                    break;
                case "insert":
                    result = handleInsert(json);
                    break;
                case "delete":
                    result = handleDelete(json);
                    break;
                case "update":
                    result = handleUpdate(json);
                    break;
                case "query":
                    result = handleQuery(session, json);
                    break;
                case "query-pull":
                    result = handleQueryPull(session, json);
                    break;
                case "query-close":
                    result = handleQueryClose(session, json);
                    break;
                case "call":
                    result = handleCall(json);
                    break;
                case "io":
                    result = handleIo(session, json);
                    break;
                default:
                    throw new ErrorMessageException("for type: " + type);
            }
        }
        catch (Exception e) {
            throw new RpcException(requestId, e);
        }

        // A null result comes from a write, whose reply is sent later by channelReadComplete.
        if (result != null) {
            ctx.writeAndFlush(result);
        }
    }

    /**
     * Only allowed when the handler was built for GET; returns the provider's MIME type for
     * providerUri under "result".
     */
    public final JSONObject handleGetType(JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleGetType");
        checkHttpMethod(HttpMethod2.GET);
        String type = provider.getTypeOf(providerUri);
        JSONObject result = new JSONObject();
        result.put("id", requestId);
        result.put("result", type);
        return result;
    }

    public final JSONObject handleInsert(JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleInsert");
        checkHttpMethod(HttpMethod2.POST);
        String jsonValues = json.getString("values");
        // The row values arrive as an encoded Bundle; its parcelable entry holds the ContentValues
        // to insert.
        Bundle valuesBundle = BundleUtils.decode(jsonValues);
        ContentValues values = valuesBundle.getParcelable("");
        // isNull is true both for a missing key and for JSON null, so in either case the provider
        // gets null extras.
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        Uri result = provider.insertRow(providerUri, values, extras);

        JSONObject response = new JSONObject();
        response.put("id", requestId);
        response.put("result", result);
        return response;
    }

    public final JSONObject handleDelete(JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleDelete");
        checkHttpMethod(HttpMethod2.POST);
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        // Deletes rows matching providerUri and the selection in extras, and returns the count of
        // rows deleted.
        int result = provider.deleteRows(providerUri, extras);

        JSONObject response = new JSONObject();
        response.put("id", requestId);
        response.put("result", result);
        return response;
    }

    public final JSONObject handleUpdate(JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleUpdate");
        checkHttpMethod(HttpMethod2.POST);
        String jsonValues = json.getString("values");
        Bundle valuesBundle = BundleUtils.decode(jsonValues);
        ContentValues values = valuesBundle.getParcelable("");
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        int result = provider.updateRows(providerUri, values, extras);

        JSONObject response = new JSONObject();
        response.put("id", requestId);
        response.put("result", result);
        return response;
    }

    public final JSONObject handleQuery(RemoteDevice session, JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleQuery");
        checkHttpMethod(HttpMethod2.GET);
        // A missing projection stays null, and is passed on as null to the provider.
        JSONArray projectionJson = json.optJSONArray("projection");
        String[] projection;
        if (projectionJson == null) {
            projection = null;
        } else {
            projection = new String[projectionJson.length()];
            for (int i = 0; i < projection.length; ++i) {
                projection[i] = projectionJson.getString(i);
            }
        }
        Bundle queryArgs = json.isNull("queryArgs") ? null : BundleUtils.decode(json.getString("queryArgs"));
        // expectedSize, default 100, tells the provider how many rows to return with the first
        // response.
        int prefetch = json.optInt("expectedSize", 100);
        // The provider builds the whole reply; further rows are fetched with query-pull by queryId
        // and position, and query-close ends the query for this peer.
        JSONObject result = provider.queryRows(session, providerUri, projection, queryArgs, prefetch);
        result.put("id", requestId);
        return result;
    }

    public final JSONObject handleQueryClose(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleQueryClose");
        checkHttpMethod(HttpMethod2.POST);
        String queryId = json.getString("queryId");
        provider.closeQuery(session, providerUri, queryId);
        JSONObject result = new JSONObject();
        result.put("id", requestId);
        return result;
    }

    public final JSONObject handleQueryPull(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleQueryPull");
        checkHttpMethod(HttpMethod2.GET);

        String queryId = json.getString("queryId");
        int pos = json.getInt("pos");
        int prefetch = json.optInt("expectedSize", 100);
        // pos is the row position to continue from, and expectedSize again caps the rows returned,
        // default 100.
        JSONObject result = provider.pullQueryRows(session, providerUri, queryId, pos, prefetch);
        result.put("id", requestId);
        return result;
    }

    public final JSONObject handleCall(JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleCall");
        checkHttpMethod(HttpMethod2.POST);
        String method = json.getString("method");
        // A missing or null "arg" becomes null; otherwise optString gives its text.
        String arg = json.isNull("arg") ? null : json.optString("arg");
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.optString("extras"));
        Bundle ret = provider.callProvider(providerUri, method, arg, extras);
        JSONObject response = new JSONObject();
        response.put("id", requestId);
        // The returned Bundle travels as an encoded string, or as null when the provider returned
        // none.
        response.put("result", ret != null ? BundleUtils.encode(ret) : null);
        return response;
    }

    /**
     * Each I/O method checks its own HTTP method: open, size and read need GET; close and write
     * need POST.
     */
    public final Object handleIo(RemoteDevice session, JSONObject json) throws IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleIO");
        String method = json.getString("method");
        switch (method) {
            case "open":
                checkHttpMethod(HttpMethod2.GET);
                return handleOpen(session, json);
            case "size":
                checkHttpMethod(HttpMethod2.GET);
                return handleSize(session, json);
            case "close":
                checkHttpMethod(HttpMethod2.POST);
                return handleClose(session, json);
            case "read":
                checkHttpMethod(HttpMethod2.GET);
                return handleRead(session, json);
            case "write":
                checkHttpMethod(HttpMethod2.POST);
                return handleWrite(session, json);
            default:
                throw new ErrorMessageException("for I/O method: " + method);
        }
    }

    public final JSONObject handleSize(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleSize");
        String descriptor = json.getString("descriptor");
        try {
            long result = provider.fileSize(session, descriptor);
            JSONObject response = new JSONObject();
            response.put("id", requestId);
            response.put("result", result);
            return response;
        } catch (IOException e) {
            throw new ChainedException(descriptor + " " + uri, e);
        }
    }

    public final JSONObject handleOpen(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleOpen");
        String mode = json.getString("mode");
        try {
            // The descriptor is an opaque string the provider issues for the opened file; size,
            // read, write and close use it, together with the same session.
            String descriptor = provider.openFileFor(session, providerUri, mode);
            JSONObject response = new JSONObject();
            response.put("id", requestId);
            response.put("descriptor", descriptor);
            return response;
        } catch (IOException e) {
            throw new ChainedException(uri, e);
        }
    }

    public final JSONObject handleClose(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleClose");
        String descriptor = json.getString("descriptor");
        try {
            provider.closeFile(session, descriptor);
            JSONObject response = new JSONObject();
            response.put("id", requestId);
            return response;
        } catch (IOException e) {
            throw new ChainedException(descriptor + " " + uri, e);
        }
    }

    /**
     * The file size is read first so that every requested range can be clipped to the end of the
     * file.
     */
    public final JsonWithBuffer handleRead(RemoteDevice session, JSONObject json) throws java.io.IOException, JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleRead");
        String descriptor = json.getString("descriptor");
        boolean multiRange = json.optBoolean("multiRange");
        JSONObject result = new JSONObject();
        result.put("id", requestId);
        long fileSize = provider.fileSize(session, descriptor);
        if (multiRange) {
            JSONArray rangeArray = json.getJSONArray("range");
            JSONArray realRangeArray = new JSONArray();
            // The composite body holds at most one component per requested range.
            CompositeByteBuf body = allocator.compositeBuffer(rangeArray.length());
            for (int i = 0; i < rangeArray.length(); ++i) {
                JSONObject range = rangeArray.getJSONObject(i);
                long pos = range.getLong("pos");
                int size = range.getInt("size");
                checkRange(pos, size);

                // Clip the range to the end of the file.
                if (pos >= fileSize) {
                    size = 0;
                } else if (pos + size >= fileSize) {
                    size = (int) (fileSize - pos);
                }

                realRangeArray.put(size);
                // The clipped size is written back into the range object, so the reply's range
                // array tells the peer how many body bytes belong to each range.
                range.put("size", size);
                ByteBuf buf = allocator.heapBuffer(size);
                try {
                    provider.readFile(session, descriptor, buf, size, pos);
                } catch (IOException | RuntimeException e) {
                    // buf is not yet part of body, so both are released to free every buffer taken
                    // in this call before the error goes on.
                    buf.release();
                    body.release();
                    throw e;
                }
                // Passing true advances the composite's writer index, so the added bytes become
                // readable in order after the earlier ranges.
                body.addComponent(true, buf);
            }
            result.put("range", rangeArray);
            JsonWithBuffer response = new JsonWithBuffer(result, body);
            body.release();
            return response;
        }

        long pos = json.getLong("pos");
        int size = json.getInt("size");
        checkRange(pos, size);

        // The same clipping as for multiple ranges, for example pos 40, size 100 and fileSize 100
        // give size 60.
        if (pos >= fileSize) {
            size = 0;
        }
        else if (pos + size >= fileSize) {
            size = (int) (fileSize - pos);
        }

        // The clipped size tells the peer how many bytes the body holds.
        result.put("size", size);
        ByteBuf buf = allocator.heapBuffer(size);
        provider.readFile(session, descriptor, buf, size, pos);
        JsonWithBuffer response = new JsonWithBuffer(result, buf);
        buf.release();
        return response;
    }

    /**
     * Only validates and records the ranges; the body bytes arrive in the same message's buffer
     * and are written by pendingWrite.onContent.
     */
    public final JSONObject handleWrite(RemoteDevice session, JSONObject json) throws JSONException {
        MirrorLogger.debug5(LogCategory.RPC, "RemoteProviderServerHandler", "handleWrite");
        String descriptor = json.getString("descriptor");
        boolean multiRange = json.optBoolean("multiRange");
        if (multiRange) {
            JSONArray rangeArray = json.getJSONArray("range");
            List<Pair<Long, Integer>> rangeList = new ArrayList<>(rangeArray.length());
            for (int i = 0; i < rangeArray.length(); ++i) {
                JSONObject range = rangeArray.getJSONObject(i);
                long pos = range.getLong("pos");
                int size = range.getInt("size");
                checkRange(pos, size);
                rangeList.add(new Pair<>(pos, size));
            }
            pendingWrite.setRanges(session, descriptor, rangeList);
        } else {
            long pos = json.getLong("pos");
            int size = json.getInt("size");
            checkRange(pos, size);
            pendingWrite.setRange(session, descriptor, new Pair<>(pos, size));
        }
        // The content arrives separately and is handled by pendingWrite.
        return null;
    }

    /**
     * Only negative values are refused; size 0 is allowed, and for reads the upper end is clipped
     * to the file size instead.
     */
    private static void checkRange(long pos, int size) {
        if (pos < 0 || size < 0) {
            throw new IllegalArgumentException("for range: pos=" + pos + " size=" + size);
        }
    }

    /**
     * Compares with the HTTP method the handler was built with; the thrown exception is wrapped
     * with the request id by dispatchRequest.
     */
    public final void checkHttpMethod(HttpMethod2 httpMethod){
        if (httpMethod != this.httpMethod) {
            throw new ChainedException("for http method: " + this.httpMethod);
        }
    }

    /** Collects write content and hands it to the provider range by range. */
    public class PendingWrite {
        public RemoteDevice session;
        public String descriptor;
        /**
         * Ranges in the order the request listed them; the body bytes are taken in this order,
         * each range from the bytes after the previous one.
         */
        public Queue<Pair<Long, Integer>> ranges = new LinkedList<>();
        /**
         * A range taken from the queue whose bytes have not all arrived; it survives between
         * onContent calls.
         */
        public Pair<Long, Integer> pendingRange;
        /**
         * Holds content across onContent calls while the pending range still lacks bytes.
         */
        public CompositeByteBuf buffer;

        /**
         * Clearing descriptor makes a later finish return false, and releasing the buffer frees
         * retained content.
         */
        public void reset() {
            descriptor = null;
            if (buffer != null) {
                buffer.release();
            }
            buffer = null;
        }

        /**
         * Example with ranges (0,4) and (10,6) and a 7-byte chunk: 4 bytes are written at position
         * 0; if writeFile has read them, 3 remain, fewer than 6, so they are kept in buffer with
         * (10,6) still pending until later content makes 6 bytes readable.
         */
        public void onContent(ByteBuf buf) throws IOException {
            while (pendingRange != null || (pendingRange = ranges.poll()) != null) {
                if (buffer != null) {
                    // After the first pass buf points at buffer, so each incoming chunk is
                    // appended only once per call.
                    if (buf != buffer) {
                        // retain gives the composite its own reference, since the caller still
                        // owns the incoming chunk.
                        buffer.addComponent(true, buf.retain());
                        buf = buffer;
                    }
                    // Returns early while fewer bytes than the range's size are readable, keeping
                    // the range pending.
                    if (! buffer.isReadable(pendingRange.second)) {
                        return;
                    }

                    provider.writeFile(session, descriptor, buffer, pendingRange.second, pendingRange.first);
                    // Frees components whose bytes have all been read, so the buffer does not grow
                    // with every chunk.
                    buffer.discardReadComponents();
                    pendingRange = null;
                }
                else {
                    if (buf.isReadable(pendingRange.second)) {
                        provider.writeFile(session, descriptor, buf, pendingRange.second, pendingRange.first);
                        pendingRange = null;
                    }
                    else {
                        // Not enough data yet; keep it until more content arrives.
                        buffer = allocator.compositeBuffer();
                        buffer.addComponent(true, buf.retain());
                        return;
                    }
                }
            }
            // Bytes still readable after the last range mean the body was longer than the sum of
            // the range sizes.
            if (buffer != null ? buffer.isReadable() : buf.isReadable()) {
                throw new WrapRuntimeException("bad content-length");
            }
        }

        /**
         * The session and descriptor are kept for the writes; clearing the queue and pendingRange
         * drops any ranges left from an earlier request.
         */
        public void setRange(RemoteDevice session, String descriptor, Pair<Long, Integer> range) {
            this.session = session;
            this.descriptor = descriptor;
            this.ranges.clear();
            this.ranges.add(range);
            this.pendingRange = null;
        }

        public void setRanges(RemoteDevice session, String descriptor, Collection<Pair<Long, Integer>> ranges) {
            this.session = session;
            this.descriptor = descriptor;
            this.ranges.clear();
            this.ranges.addAll(ranges);
            this.pendingRange = null;
        }

        /**
         * Returns false when no write is set up; readable bytes still held at this point mean a
         * range never got all its bytes, so finish fails instead of acknowledging.
         */
        public boolean finish() {
            if (descriptor == null) {
                return false;
            }
            if (buffer != null && buffer.isReadable()) {
                throw new WrapRuntimeException("bad content-length");
            }
            reset();
            return true;
        }
    }
}
