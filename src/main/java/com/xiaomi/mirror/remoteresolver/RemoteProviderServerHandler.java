package com.xiaomi.mirror.remoteresolver;

import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.Method;
import com.xiaomi.mirror.connection.http.exception.BadRequestException;
import com.xiaomi.mirror.connection.http.exception.ForbiddenException;
import com.xiaomi.mirror.connection.http.exception.NotFoundException;
import com.xiaomi.mirror.connection.http.exception.NotImplementedException;
import com.xiaomi.mirror.settings.DebugConfig;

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
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProviderServerHandler extends ChannelInboundHandlerAdapter {

    public static final String TAG = "RemoteProviderServerHandler";

    /**
     * Request id from the most recent JSON message, echoed in every reply and carried by
     * JSONFormatException so errors can be matched to their request.
     */
    public String mId;
    public RpcServer mRpcServer;
    public Method mMethod;
    public WriteHandler mWriteHandler = new WriteHandler();
    public Uri mProviderUri;
    /**
     * Set by the constructor when the provider is missing or refused, and thrown only once a JSON
     * message supplies an id, so the error reply still carries that id.
     */
    public Throwable mThrowable;
    public String mOriginUri;
    /**
     * Taken from the channel in handlerAdded, so it stays null until the handler joins a pipeline;
     * handleRead and WriteHandler need it for buffers.
     */
    public ByteBufAllocator mAlloc;

    public RemoteProviderServerHandler(RpcServer server, String url, Method method) {
        mRpcServer = server;
        mOriginUri = url;
        mMethod = method;
        Uri u = Uri.parse(mOriginUri);
        // The second path segment names the provider authority; get(1) throws if the URL has fewer
        // than two segments, which makes the constructor fail. For
        // "/p/com.example.auth/items/3?x=1", the authority is "com.example.auth".
        String authority = u.getPathSegments().get(1);
        // providerUri = content://authority/path?query#fragment
        String rawPath = u.getEncodedPath();
        String path = rawPath.substring(rawPath.indexOf(authority) + authority.length());
        mProviderUri = new Uri.Builder().scheme("content")
                .authority(authority).encodedPath(path)
                .encodedQuery(u.getEncodedQuery())
                .encodedFragment(u.getEncodedFragment()).build();
        Logs.d(DebugConfig.Type.RPC, TAG, "provider uri=" + mProviderUri);
        // A null result means no provider answers to this authority, and every later request then
        // fails with NotFoundException.
        ProviderInfo providerInfo = Mirror.getInstance().getPackageManager()
                .resolveContentProvider(authority, 0);
        if (providerInfo == null) {
            Logs.d(DebugConfig.Type.RPC, TAG, "provider not found");
            mThrowable = new NotFoundException(authority);
        } else if (!providerInfo.exported || providerInfo.readPermission != null
                || providerInfo.writePermission != null) {
            // A peer holds no permission here, so a provider that asks one is refused like one not exported
            Logs.d(DebugConfig.Type.RPC, TAG, "provider not exported or needs a permission");
            mThrowable = new ForbiddenException(authority);
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        mAlloc = ctx.alloc();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws JSONException {
        // JSON must be handled before the attached bytes, because a write request's JSON is what
        // queues the ranges that handleContent fills from those bytes.
        if (msg instanceof JsonOct) {
            JsonOct oct = (JsonOct) msg;
            handleJson(ctx, oct.getJson());
            handleIOContent(oct.getBuf());
        } else if (msg instanceof JSONObject) {
            handleJson(ctx, (JSONObject) msg);
        } else {
            // Any other message type is passed on unchanged to the next inbound handler.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws JSONException {
        // Returns true only if a write set a descriptor during this read, and it also checks that
        // no unused bytes are left over. The write then gets its acknowledgement here instead of
        // from handleJson.
        boolean done = mWriteHandler.tryFinish();
        if (done) {
            JSONObject json = new JSONObject();
            json.put("id", mId);
            ctx.writeAndFlush(json);
        }
        // The handler removes itself whether or not a write finished, so it serves only what
        // arrived before this read completed.
        ctx.pipeline().remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // A JSONFormatException is unwrapped only for the log, so the log shows the underlying
        // cause. The full wrapper, with its request id, is still written to the channel.
        Logs.w(DebugConfig.Type.RPC, TAG, "exceptionCaught",
                cause instanceof JSONFormatException
                        ? ((JSONFormatException) cause).getOrigin() : cause);
        // Releases any partly collected write data and clears the descriptor, so a later tryFinish
        // cannot acknowledge a failed write.
        mWriteHandler.abort();
        ctx.writeAndFlush(cause);
        ctx.pipeline().remove(this);
    }

    private void handleIOContent(ByteBuf buf) {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleIOContent");
        try {
            mWriteHandler.handleContent(buf);
        } catch (IOException e) {
            // An I/O failure while writing is reported as not found and names the descriptor and
            // original URL.
            throw new NotFoundException(mWriteHandler.mDescriptor + " " + mOriginUri, e);
        }
    }

    private void handleJson(final ChannelHandlerContext ctx,
                            JSONObject json) throws JSONException {
        // The id is read before anything else, so a request without an "id" fails with a plain
        // JSONException, while later errors are wrapped with this id.
        mId = json.getString("id");
        if (mThrowable != null) {
            throw new JSONFormatException(mId, mThrowable);
        }
        // The peer is identified by its remote IP address. Query, io and cursor operations pass
        // this terminal to the RpcServer, while getType, insert, delete, update and call ignore
        // it.
        Terminal terminal = ConnectionManagerImpl.get()
                .resolveTerminal(((InetSocketAddress) ctx.channel().remoteAddress()).getAddress());
        Object response;
        try {
            String type = json.getString("type");
            switch (type) {
                case "query":
                    response = handleQuery(terminal, json);
                    break;
                case "query-pull":
                    response = handleQueryPull(terminal, json);
                    break;
                case "query-close":
                    response = handleQueryClose(terminal, json);
                    break;
                case "getType":
                    response = handleGetType(json);
                    break;
                case "insert":
                    response = handleInsert(json);
                    break;
                case "delete":
                    response = handleDelete(json);
                    break;
                case "update":
                    response = handleUpdate(json);
                    break;
                case "call":
                    response = handleCall(json);
                    break;
                case "io":
                    response = handleIO(terminal, json);
                    break;
                default:
                    throw new NotImplementedException("for type: " + type);
            }
        } catch (Exception e) {
            throw new JSONFormatException(mId, e);
        }
        // Only an io write returns null here. Its reply is deferred until channelReadComplete has
        // seen the attached bytes.
        if (response != null) {
            ctx.writeAndFlush(response);
        }
    }

    private JSONObject handleCall(JSONObject json) throws IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleCall");
        ensureMethod(Method.POST);
        String method = json.getString("method");
        // A JSON null or a missing key gives a null argument instead of the text "null"; the same
        // rule applies to extras.
        String arg = json.isNull("arg") ? null : json.optString("arg");
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.optString("extras"));
        Bundle result = mRpcServer.call(mProviderUri, method, arg, extras);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        // A null Bundle from the provider is sent back as a null result instead of an encoded
        // empty bundle.
        resp.put("result", result == null ? null : BundleUtils.encode(result));
        return resp;
    }

    private JSONObject handleClose(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleClose");
        JSONObject resp = new JSONObject();
        String descriptor = json.getString("descriptor");
        try {
            mRpcServer.close(terminal, descriptor);
            resp.put("id", mId);
        } catch (IOException e) {
            // The close is acknowledged with an id only on success; an I/O error becomes a
            // not-found error naming the descriptor and URL.
            throw new NotFoundException(descriptor + " " + mOriginUri, e);
        }
        return resp;
    }

    private JSONObject handleDelete(JSONObject json) throws IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleDelete");
        ensureMethod(Method.POST);
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        int result = mRpcServer.delete(mProviderUri, extras);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        resp.put("result", result);
        return resp;
    }

    private JSONObject handleGetType(JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleGetType");
        ensureMethod(Method.GET);
        String result = mRpcServer.getType(mProviderUri);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        resp.put("result", result);
        return resp;
    }

    private Object handleIO(Terminal terminal, JSONObject json) throws IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleIO");
        Object result;
        String ioType = json.getString("method");
        // Each io sub-method checks its own HTTP method: open, size and read need GET, while write
        // and close need POST.
        switch (ioType) {
            case "open":
                ensureMethod(Method.GET);
                result = handleOpen(terminal, json);
                break;
            case "size":
                ensureMethod(Method.GET);
                result = handleSize(terminal, json);
                break;
            case "read":
                ensureMethod(Method.GET);
                result = handleRead(terminal, json);
                break;
            case "write":
                ensureMethod(Method.POST);
                result = handleWrite(terminal, json);
                break;
            case "close":
                ensureMethod(Method.POST);
                result = handleClose(terminal, json);
                break;
            default:
                throw new NotImplementedException("for I/O method: " + ioType);
        }
        return result;
    }

    private JSONObject handleInsert(JSONObject json) throws IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleInsert");
        ensureMethod(Method.POST);
        Bundle valuesBundle = BundleUtils.decode(json.getString("values"));
        // The ContentValues are read from the decoded bundle under the empty-string key; update
        // reads them the same way.
        ContentValues values = valuesBundle.getParcelable("");
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        Uri result = mRpcServer.insert(mProviderUri, values, extras);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        // The returned Uri is put into the JSON as an object, so its string form decides what the
        // client receives.
        resp.put("result", result);
        return resp;
    }

    private JSONObject handleOpen(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleOpen");
        JSONObject resp = new JSONObject();
        String mode = json.getString("mode");
        try {
            // The RpcServer returns a descriptor string that later size, read, write and close
            // requests use to name the opened file.
            String descriptor = mRpcServer.open(terminal, mProviderUri, mode);
            resp.put("id", mId);
            resp.put("descriptor", descriptor);
        } catch (IOException e) {
            throw new NotFoundException(mOriginUri, e);
        }
        return resp;
    }

    private JSONObject handleQuery(Terminal terminal, JSONObject json) throws
            IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleQuery");
        ensureMethod(Method.GET);
        // A missing or non-array "projection" gives null, which passes no column list to the
        // RpcServer. Each element of an array must be readable as a string.
        JSONArray projectionArray = json.optJSONArray("projection");
        String[] projection;
        if (projectionArray == null) {
            projection = null;
        } else {
            projection = new String[projectionArray.length()];
            for (int i = 0; i < projection.length; i++) {
                projection[i] = projectionArray.getString(i);
            }
        }
        Bundle queryArgs = json.isNull("queryArgs")
                ? null : BundleUtils.decode(json.getString("queryArgs"));
        // With no "expectedSize" given, a query asks for 100 rows in its first batch; query-pull
        // uses the same default.
        int expectedSize = json.optInt("expectedSize", 100);
        // The RpcServer builds the reply body for a query, so only the id is added here.
        JSONObject resp = mRpcServer.query(terminal, mProviderUri, projection, queryArgs, expectedSize);
        resp.put("id", mId);
        return resp;
    }

    private JSONObject handleQueryClose(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleQueryClose");
        ensureMethod(Method.POST);
        // The query id comes from an earlier query reply and names the open query to close for
        // this terminal.
        String queryId = json.getString("queryId");
        mRpcServer.queryClose(terminal, mProviderUri, queryId);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        return resp;
    }

    private JSONObject handleQueryPull(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleQueryPull");
        ensureMethod(Method.GET);
        String queryId = json.getString("queryId");
        // The pull resumes the query at row position "pos"; a missing "pos" fails the request.
        int pos = json.getInt("pos");
        int expectedSize = json.optInt("expectedSize", 100);
        JSONObject resp = mRpcServer.queryPull(terminal, mProviderUri, queryId, pos, expectedSize);
        resp.put("id", mId);
        return resp;
    }

    private JsonOct handleRead(Terminal terminal, JSONObject json) throws IOException, JSONException {
        //   "descriptor": "/000001/ABCDE",
        //   "pos": 0,
        //   "size": 65536,
        // or
        //   "descriptor": "/000001/ABCDE",
        //   "multiRange": true,
        //   "range": [{"pos": 0, "size": 65536}, {"pos": 1000, "size": 1024}]
        Logs.d(DebugConfig.Type.RPC, TAG, "handleRead");
        String descriptor = json.getString("descriptor");
        boolean multiRange = json.optBoolean("multiRange");
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        // This is the file's total size, not what is left to read. Each requested range is clamped
        // against it below.
        final long remaining = mRpcServer.size(terminal, descriptor);
        if (multiRange) {
            JSONArray rangeList = json.getJSONArray("range");
            JSONArray sizeList = new JSONArray();
            // The composite has room for one component per range, and the range buffers are joined
            // in request order.
            CompositeByteBuf compositeBuf = mAlloc.compositeBuffer(rangeList.length());
            for (int i = 0; i < rangeList.length(); i++) {
                JSONObject range = rangeList.getJSONObject(i);
                final long pos = range.getLong("pos");
                int readSize = range.getInt("size");
                // Clamping example with a size of 1000: pos 900 with size 200 gives 900+200 >=
                // 1000, so 100 bytes are read; pos 1000 or later reads 0 bytes.
                if (pos >= remaining) {
                    readSize = 0;
                } else if (pos + readSize >= remaining) {
                    readSize = (int) (remaining - pos);
                }
                sizeList.put(readSize);
                // The clamped size is written back into the echoed range list, so the client can
                // split the joined bytes at the right boundaries.
                range.put("size", readSize);
                ByteBuf buf = mAlloc.heapBuffer(readSize);
                mRpcServer.read(terminal, descriptor, buf, readSize, pos);
                // Passing true moves the composite's writer index, so the new component's bytes
                // count as readable content of the reply.
                compositeBuf.addComponent(true, buf);
            }
            resp.put("range", rangeList);
            return new JsonOct(resp, compositeBuf);
        } else {
            final long pos = json.getLong("pos");
            int readSize = json.getInt("size");
            if (pos >= remaining) {
                readSize = 0;
            } else if (pos + readSize >= remaining) {
                readSize = (int) (remaining - pos);
            }
            // The single-range reply reports the clamped byte count, which matches the length of
            // the attached buffer.
            resp.put("size", readSize);
            ByteBuf buf = mAlloc.heapBuffer(readSize);
            mRpcServer.read(terminal, descriptor, buf, readSize, pos);
            return new JsonOct(resp, buf);
        }
    }

    private JSONObject handleSize(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleSize");
        JSONObject resp = new JSONObject();
        String descriptor = json.getString("descriptor");
        try {
            // The size is reported for the descriptor's file, not for the provider URI.
            long result = mRpcServer.size(terminal, descriptor);
            resp.put("id", mId);
            resp.put("result", result);
        } catch (IOException e) {
            throw new NotFoundException(descriptor + " " + mOriginUri, e);
        }
        return resp;
    }

    private JSONObject handleUpdate(JSONObject json) throws IOException, JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleUpdate");
        ensureMethod(Method.POST);
        Bundle valuesBundle = BundleUtils.decode(json.getString("values"));
        ContentValues values = valuesBundle.getParcelable("");
        Bundle extras = json.isNull("extras") ? null : BundleUtils.decode(json.getString("extras"));
        int result = mRpcServer.update(mProviderUri, values, extras);
        JSONObject resp = new JSONObject();
        resp.put("id", mId);
        resp.put("result", result);
        return resp;
    }

    private JSONObject handleWrite(Terminal terminal, JSONObject json) throws JSONException {
        Logs.d(DebugConfig.Type.RPC, TAG, "handleWrite");
        //   "descriptor": "/000001/ABCDE",
        //   "pos": 0,
        //   "size": 65536,
        // or
        //   "descriptor": "/000001/ABCDE",
        //   "multiRange": true,
        //   "range": [{"pos": 0, "size": 65536}, {"pos": 1000, "size": 1024}]
        String descriptor = json.getString("descriptor");
        // Without "multiRange", the single "pos" and "size" fields describe the only range.
        boolean multiRange = json.optBoolean("multiRange");
        if (multiRange) {
            JSONArray rangeList = json.getJSONArray("range");
            ArrayList<Pair<Long, Integer>> ranges = new ArrayList<>(rangeList.length());
            for (int i = 0; i < rangeList.length(); i++) {
                JSONObject range = rangeList.getJSONObject(i);
                ranges.add(new Pair<>(range.getLong("pos"), range.getInt("size")));
            }
            // This only records the target ranges and replaces any earlier ones; the bytes are
            // written by handleContent when channelRead passes the message's buffer.
            mWriteHandler.setRanges(terminal, descriptor, ranges);
        } else {
            long pos = json.getLong("pos");
            int size = json.getInt("size");
            mWriteHandler.setRange(terminal, descriptor, new Pair<>(pos, size));
        }
        // Returning null stops handleJson from replying; the acknowledgement is sent from
        // channelReadComplete.
        return null;
    }

    private void ensureMethod(Method method) {
        if (method != mMethod) {
            // A wrong HTTP method is reported as not found, not with a separate method error.
            throw new NotFoundException("for http method: " + mMethod);
        }
    }

    /**
     * Spreads incoming write bytes over a queue of (position, length) ranges, holding partial data
     * until a range can be written in full.
     */
    public class WriteHandler {
        public String mDescriptor;
        /**
         * Each pair holds the file position first and the byte count second, in the order given by
         * the request.
         */
        public Queue<Pair<Long, Integer>> mRanges = new LinkedList<>();
        public Pair<Long, Integer> mCurrentRange;
        /**
         * Collects bytes that do not yet cover the current range; it is null when nothing is
         * waiting and is released by abort or tryFinish.
         */
        public CompositeByteBuf mPendingContent;
        public Terminal mTerminal;

        private WriteHandler() {}

        public void abort() {
            mDescriptor = null;
            if (mPendingContent != null) {
                mPendingContent.release();
            }
            mPendingContent = null;
        }

        public void handleContent(ByteBuf buf) throws IOException {
            // Keeps writing until the current range has not enough data yet
            while (true) {
                // A new range is taken only when bytes are waiting, so an empty buffer after the
                // last range returns cleanly.
                if (mCurrentRange == null) {
                    if (!buf.isReadable()) {
                        return;
                    }
                    mCurrentRange = mRanges.poll();
                    if (mCurrentRange == null) {
                        // Bytes beyond the total of all queued ranges mean the request's data and
                        // its ranges disagree.
                        throw new BadRequestException("bad content-length");
                    }
                }
                if (mPendingContent != null) {
                    // On a later pass buf already is the pending composite, so it must not be
                    // added to itself.
                    if (buf != mPendingContent) {
                        mPendingContent.addComponent(true, buf);
                        buf = mPendingContent;
                    }
                    // Waits for more data until the pending bytes cover the whole range. Example:
                    // with 2 bytes held for a 5-byte range, a 4-byte chunk makes 6 bytes, and the
                    // write can go ahead.
                    if (!mPendingContent.isReadable(mCurrentRange.second)) {
                        return;
                    }
                    mRpcServer.write(mTerminal, mDescriptor, mPendingContent,
                            mCurrentRange.second, mCurrentRange.first);
                    // Frees the components already read, so the composite does not keep growing
                    // across many ranges, and leaves the remainder for the next range.
                    mPendingContent.discardReadComponents();
                    mCurrentRange = null;
                } else if (buf.isReadable(mCurrentRange.second)) {
                    mRpcServer.write(mTerminal, mDescriptor, buf,
                            mCurrentRange.second, mCurrentRange.first);
                    mCurrentRange = null;
                } else {
                    // Once created, the composite stays in place, so every later chunk goes
                    // through the pending branch until tryFinish or abort releases it.
                    mPendingContent = mAlloc.compositeBuffer();
                    mPendingContent.addComponent(true, buf);
                    return;
                }
            }
        }

        public void setRange(Terminal terminal, String descriptor,
                             Pair<Long, Integer> range) {
            // Setting the descriptor is what later lets tryFinish report a finished write.
            mTerminal = terminal;
            mDescriptor = descriptor;
            mRanges.clear();
            mRanges.add(range);
            // Clearing the current range makes the next handleContent call start from the head of
            // the new queue.
            mCurrentRange = null;
        }

        public void setRanges(Terminal terminal, String descriptor,
                              Collection<Pair<Long, Integer>> ranges) {
            mTerminal = terminal;
            mDescriptor = descriptor;
            mRanges.clear();
            mRanges.addAll(ranges);
            mCurrentRange = null;
        }

        public boolean tryFinish() {
            // No descriptor means no write was set up, or it was already finished or aborted, so
            // there is nothing to acknowledge.
            if (mDescriptor == null) {
                return false;
            }
            if (mPendingContent != null && mPendingContent.isReadable()) {
                // Bytes left over after the last range mean more data arrived than the ranges
                // asked for.
                throw new BadRequestException("bad content-length");
            }
            // Clearing the descriptor makes a second call return false, so each write is
            // acknowledged only once.
            mDescriptor = null;
            if (mPendingContent != null) {
                mPendingContent.release();
            }
            mPendingContent = null;
            return true;
        }
    }
}
