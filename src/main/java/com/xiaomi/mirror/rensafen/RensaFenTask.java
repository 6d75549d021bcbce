/*
 * Downloads a batch of files from a remote terminal over HTTP, with optional TLS, into the share
 * directory, and reports progress, completion and aborts back to that terminal. The constructor
 * opens a pool of up to ten download channels and a separate report channel, then fetches the
 * task's file list on the first pooled channel. Each listed file gets a SubTask and a pooled
 * channel of its own, streams into a temporary file and posts progress on the report channel. When
 * every expected file has finished, or when any path cancels, shutdown runs cleanup on a private
 * handler thread: on success it renames temporary files to free names and asks the media scanner
 * to index them; on cancel it deletes them.
 */
package com.xiaomi.mirror.rensafen;

import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.SSLHelper;
import com.xiaomi.mirror.settings.DebugConfig;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.FileUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.pool.ChannelPool;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.operator.OperatorCreationException;

public class RensaFenTask {

    public static final String TAG = "RensaFenTask";

    public final String mReportUri;
    public final String mCompleteUri;
    public final int mCount;
    public final Runnable mOnClose;
    public final ChannelPool mChannelPool;
    public final ArrayList<Channel> mAcquiredChannel = new ArrayList<>();
    public final ChannelFuture mReportChannelFuture;
    public final AtomicInteger mRemain = new AtomicInteger();

    public final AtomicBoolean mCanceled = new AtomicBoolean();
    public final AtomicBoolean mCancelReported = new AtomicBoolean();
    public final AtomicLong mProgress = new AtomicLong();

    public long mTotal;
    public int mDialogId;
    public String mFirstFileName;
    public HandlerThread mHandlerThread;
    public Handler mHandler;

    public final ArrayList<SubTask> mSubTaskList = new ArrayList<>();

    /**
     * Per-file state: the JSON entry's identity plus three derived paths. For path "a/b" and name
     * "x.txt" the target is <share>/a/b/x.txt, the temporary file is <share>/a/b/x.txt._tmp and
     * the directory is <share>/a/b.
     */
    public static class SubTask {
        /**
         * PENDING at creation, DOWNLOADING once a content handler is attached, then FINISHED or
         * CANCELED; cleanup and handlerRemoved both branch on this value.
         */
        public enum Status {
            PENDING, DOWNLOADING, FINISHED, CANCELED
        }
        public String user;
        public String task;
        public int type;
        public String id;
        public File targetFile;
        public File tmpFile;
        public File dirFile;
        public Status status;

        public SubTask(String user, String task, int type, String id, String scrName, String path) {
            this.user = user;
            this.task = task;
            this.type = type;
            this.id = id;
            File miShareDir = FileUtils.getMiShareDir();
            this.targetFile = Paths.get(miShareDir.toString(), path, scrName).toFile();
            this.tmpFile = new File(targetFile.getParent(), targetFile.getName() + "._tmp");
            this.dirFile = Paths.get(miShareDir.toString(), path).toFile();
            this.status = Status.PENDING;
        }
    }
    /**
     * Only the ordinals are sent in report bodies (ABORT is 2, DOWNLOAD_PROCESSING 4,
     * DOWNLOAD_FINISH 5), so reordering or inserting constants changes the values the remote side
     * receives.
     */
    public enum Code {
        OK, MD5, ABORT, DOWNLOAD_START, DOWNLOAD_PROCESSING,
        DOWNLOAD_FINISH, DOWNLOAD_SUCCESS, TASK_COMPLETE,
        DISK_FULL, FILE_NAME_TOO_LONG
    }

    /**
     * count is the number of successful file completions that trigger doFinish; onCloseCallback
     * runs once, on the first cancel.
     */
    public RensaFenTask(Terminal terminal, int task, int port, int count, Runnable onCloseCallback) {
        mCount = count;
        mRemain.set(count);
        // Decoding UTF-8 bytes as US-ASCII turns every non-ASCII byte into the replacement
        // character, so only ASCII reaches the query strings.
        String user = new String(ConnectionManagerImpl.get().getLocalTerminal().getId()
                .getBytes(StandardCharsets.UTF_8), StandardCharsets.US_ASCII);
        String taskStr = Integer.toString(task);
        mReportUri = "/api/1.0/report?user=" + user + "&task=" + taskStr;
        mCompleteUri = "/api/1.0/taskcomplete?user=" + user + "&task=" + taskStr;
        // The initializer is empty because pooled channels get their pipeline in channelCreated
        // and the report channel gets its own in the connect listener.
        Bootstrap b = new Bootstrap();
        b.group(ConnectionManagerImpl.get().getHttpGroup())
                .channel(NioSocketChannel.class)
                .remoteAddress(terminal.getAddress(), port)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) {

                    }
                });
        // At most ten pooled connections exist at once; further acquires wait until a channel is
        // released.
        mChannelPool = new FixedChannelPool(b, new ChannelPoolHandler() {
            // The last pipeline handler is the per-request handler added after acquire, so
            // removing it readies the channel for reuse and fires that handler's handlerRemoved.
            @Override
            public void channelReleased(Channel ch) {
                Logs.d(DebugConfig.Type.RENSAFEN, TAG, "releasing channel" + ch);
                synchronized (mAcquiredChannel) {
                    mAcquiredChannel.remove(ch);
                }
                ch.pipeline().removeLast();
            }

            @Override
            public void channelAcquired(Channel ch) {
                Logs.d(DebugConfig.Type.RENSAFEN, TAG, "acquiring channel" + ch);
                synchronized (mAcquiredChannel) {
                    mAcquiredChannel.add(ch);
                }
            }

            // Builds the fixed part of each new pooled channel: TLS when enabled, optional traffic
            // logging, then the HTTP codec, so per-request handlers added later sit after the
            // codec.
            @Override
            public void channelCreated(Channel ch) throws IOException, KeyManagementException,
                    KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
                    CertificateException, OperatorCreationException {
                if (GlobalConfig.isSSLEnabled()) {
                    SSLEngine sslEngine = SSLHelper.getSslContext().createSSLEngine();
                    sslEngine.setUseClientMode(true);
                    ch.pipeline().addLast(new SslHandler(sslEngine));
                }
                if (DebugConfig.get(DebugConfig.Type.TRAFFIC)) {
                    ch.pipeline().addLast(new Logs.TrafficLoggingHandler(TAG));
                }
                ch.pipeline().addLast(new HttpClientCodec(GlobalConfig.getHttpMaxInitialLineLength(),
                        GlobalConfig.getHttpMaxHeaderSize(), GlobalConfig.getHttpMaxChunkSize()));
                // Returning a closed channel to the pool fires channelReleased, which untracks it
                // and strips its request handler.
                ch.closeFuture().addListener((ChannelFutureListener) future -> {
                    if (mChannelPool != null) {
                        mChannelPool.release(future.channel());
                    }
                });
            }
        }, 10);
        // The first pooled channel carries the file-list request, sent from
        // RensaFenNewTaskHandler.handlerAdded.
        mChannelPool.acquire().addListener(future ->
                ((Channel) future.getNow()).pipeline().addLast(new RensaFenNewTaskHandler(user, taskStr)));
        // The report channel bypasses the pool and is connected once; later reports either wait on
        // this future or write to its channel directly.
        mReportChannelFuture = b.connect().addListener((ChannelFutureListener) future -> {
            if (GlobalConfig.isSSLEnabled()) {
                SSLEngine sslEngine = SSLHelper.getSslContext().createSSLEngine();
                sslEngine.setUseClientMode(true);
                future.channel().pipeline().addLast(new SslHandler(sslEngine));
            }
            if (DebugConfig.get(DebugConfig.Type.TRAFFIC)) {
                future.channel().pipeline().addLast(new Logs.TrafficLoggingHandler(TAG));
            }
            future.channel().pipeline().addLast(new HttpClientCodec(
                    GlobalConfig.getHttpMaxInitialLineLength(), GlobalConfig.getHttpMaxHeaderSize(),
                    GlobalConfig.getHttpMaxChunkSize())).addLast(new ReportResponseHandler());
        });
        mOnClose = onCloseCallback;

        // Dialog setup, download dispatch and shutdown cleanup run on this thread, off the network
        // event loop.
        mHandlerThread = new HandlerThread("rensafen#" + task);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Reads the file-list response, builds the SubTasks and starts one download per downloadable
     * entry.
     */
    public class RensaFenNewTaskHandler extends SimpleChannelInboundHandler<HttpObject> {
        /**
         * Collects body chunks until the last one arrives, since the JSON may span several
         * HttpContent messages.
         */
        public final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        public final String user;
        public final String task;
        
        public RensaFenNewTaskHandler(String user, String task) {
            this.user = user;
            this.task = task;
        }

        /**
         * Failure to get a channel ends the whole task as canceled; a channel obtained after
         * cancellation goes straight back to the pool.
         */
        private void handleDownloadFile(SubTask subTask) {
            mChannelPool.acquire().addListener(future -> {
                if (!future.isSuccess()) {
                    shutdown(true);
                } else if (mCanceled.get()) {
                    mChannelPool.release((Channel) future.getNow());
                } else {
                    ((Channel) future.getNow()).pipeline()
                            .addLast(new RensaFenFileContentHandler(subTask));
                }
            });
        }

        /**
         * Expects {"data":[{path,name,size,type,id},...]}; a missing "type" or "id" throws
         * JSONException, and a "." or ".." segment throws SecurityException before any SubTask for
         * that entry is added.
         */
        private void handleFileInfo(String info) throws JSONException {
            Logs.d(DebugConfig.Type.RENSAFEN, TAG, "handle info=" + info);
            JSONObject json = new JSONObject(info);
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject subTaskJson = array.getJSONObject(i);
                String path = subTaskJson.optString("path");
                String scName = subTaskJson.optString("name");
                // reject relative segments so files stay inside the share directory
                if (!TextUtils.isEmpty(path)) {
                    String[] segments = path.split("/");
                    for (String segment : segments) {
                        if (".".equals(segment) || "..".equals(segment)) {
                            throw new SecurityException();
                        }
                    }
                }
                if (!TextUtils.isEmpty(scName)) {
                    for (String segment : scName.split("/")) {
                        if (".".equals(segment) || "..".equals(segment)) {
                            throw new SecurityException();
                        }
                    }
                }
                // A missing "size" adds 0, so mTotal is the sum of the sizes the remote side
                // declared.
                mTotal += (subTaskJson.optLong("size"));
                if (mFirstFileName == null && !TextUtils.isEmpty(scName)) {
                    mFirstFileName = scName;
                }
                SubTask subTask = new SubTask(user, this.task, subTaskJson.getInt("type"),
                        subTaskJson.getString("id"), scName, path);
                mSubTaskList.add(subTask);
            }
            // With one file the title is its name; otherwise a plural string carries the first
            // name and the count.
            CharSequence title = (mCount == 1) ? mFirstFileName :
                    Mirror.getInstance().getResources().getQuantityString(R.plurals.download_title_multi,
                            mCount, mFirstFileName, mCount);
            // Dispatch waits for the dialog so mDialogId is set before any download can report
            // progress against it.
            mHandler.post(() -> {
                mDialogId = Mirror.getInstance().getDownloadingUiHelper().prepareWithDefaultId(title,
                        mTotal, 0, false);
                for (SubTask st : mSubTaskList) {
                    // Types 0 and 2 are downloaded, type 1 only creates its directory, and any
                    // other type is ignored.
                    switch (st.type) {
                        case 0:
                        case 2:
                            handleDownloadFile(st);
                            break;
                        case 1:
                            st.dirFile.mkdirs();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * Sends the file-list GET as soon as the pool attaches this handler.
         */
        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            Logs.d(DebugConfig.Type.RENSAFEN, TAG, "request info user=" + user + " task=" + task);
            FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, "/api/1.0/fileinfo?user=" + user + "&task=" + task);
            request.headers().add(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.pipeline().writeAndFlush(request);
        }

        /**
         * A non-OK status cancels as a local failure and closes the channel.
         */
        @Override
        public void channelRead0(ChannelHandlerContext ctx, HttpObject o) throws IOException, JSONException {
            if (o instanceof HttpResponse) {
                HttpResponse resp = (HttpResponse) o;
                if (!resp.status().equals(HttpResponseStatus.OK)) {
                    doCancel(ctx, false, "failed");
                    ctx.close();
                    return;
                }
            }
            if (o instanceof HttpContent) {
                HttpContent content = (HttpContent) o;
                ByteBuf buffer = content.content();
                buffer.readBytes(baos, buffer.readableBytes());
                if (content instanceof LastHttpContent) {
                    // Releasing first removes this handler from the pipeline and frees the channel
                    // before the downloads start acquiring.
                    mChannelPool.release(ctx.channel());
                    handleFileInfo(baos.toString(StandardCharsets.UTF_8.name()));
                    baos.reset();
                }
            }
        }
    }

    /**
     * Streams one file into its temporary file, reports progress, and marks the SubTask finished
     * or canceled.
     */
    public class RensaFenFileContentHandler extends SimpleChannelInboundHandler<HttpObject> {
        public final String uri;
        public final String id;
        public FileOutputStream fos;
        public SubTask subTask;
        /**
         * total comes from the response Content-Length; progress counts bytes written for this
         * file only.
         */
        public long total;
        public long progress;
        /**
         * Starts at request time so the first progress report waits at least one second.
         */
        public long lastReportTime;
        /**
         * Built once by reportFinish or reportProgress and then reused, with only cur, total and
         * code changed per report.
         */
        public JSONObject reportContent;
        public JSONObject reportContentData;

        public RensaFenFileContentHandler(SubTask subTask) {
            this.id = subTask.id;
            this.uri = "/api/1.0/file?id=" + id + "&user=" + subTask.user + "&task=" + subTask.task;
            this.subTask = subTask;
            subTask.status = SubTask.Status.DOWNLOADING;
        }

        /**
         * Any exception is rethrown unchanged, so IOException and JSONException escape without
         * being declared.
         */
        private void cancel(ChannelHandlerContext ctx, boolean remote, String reason) {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                // The status guard deletes the temporary file and any file at the target path only
                // once per SubTask, however many paths call cancel.
                if (subTask.status != SubTask.Status.CANCELED) {
                    if (subTask.tmpFile.exists() && !subTask.tmpFile.delete()) {
                        Logs.w(DebugConfig.Type.RENSAFEN, TAG, "delete tmp file failed");
                    }
                    if (subTask.targetFile.exists() && !subTask.targetFile.delete()) {
                        Logs.w(DebugConfig.Type.RENSAFEN, TAG, "delete file failed");
                    }
                    subTask.status = SubTask.Status.CANCELED;
                }
                // doCancel runs on every call; its own flags keep the UI update and the abort
                // report to one each.
                doCancel(ctx, remote, reason);
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }
        
        /**
         * Status must be FINISHED before the release, because releasing removes this handler and
         * handlerRemoved cancels any SubTask that is not FINISHED.
         */
        private void finish(ChannelHandlerContext ctx) throws IOException, JSONException {
            if (fos != null) {
                fos.close();
                fos = null;
            }
            subTask.status = SubTask.Status.FINISHED;
            reportFinish(ctx);

            mChannelPool.release(ctx.channel());
            // doFinish runs only on the transition to zero, so it fires once, after count
            // successful finishes.
            if (mRemain.decrementAndGet() == 0) {
                doFinish();
            }
        }

        /**
         * Body shape:
         * {"status":0,"version":1.0,"data":{version,id,scrname,reason,cur,total,code}}, with cur
         * equal to total.
         */
        private void reportFinish(ChannelHandlerContext ctx) throws JSONException {
            if (reportContentData == null) {
                reportContentData = new JSONObject();
                reportContentData.put("version", 1);
                reportContentData.put("id", id);
                reportContentData.put("scrname", subTask.targetFile.getName());
                reportContentData.put("reason", "");
            }
            if (reportContent == null) {
                reportContent = new JSONObject();
                reportContent.put("status", 0);
                reportContent.put("version", 1.0);
                reportContent.put("data", reportContentData);
            }
            reportContentData.put("cur", total);
            reportContentData.put("total", total);
            reportContentData.put("code", Code.DOWNLOAD_FINISH.ordinal());

            byte[] buf = reportContent.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuf byteBuf = ctx.alloc().buffer(buf.length);
            byteBuf.writeBytes(buf);
            // Sent through the connect future, so the report is written once the report channel is
            // connected, or at once if it already is.
            mReportChannelFuture.addListener((ChannelFutureListener) future -> {
                FullHttpRequest request = new DefaultFullHttpRequest(
                        HttpVersion.HTTP_1_1, HttpMethod.POST, mReportUri, byteBuf);
                request.headers().add(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
                request.headers().add(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                future.channel().writeAndFlush(request);
            });
        }

        /**
         * Throttled to once per second: with lastReportTime 5000, a chunk at 5600 is skipped and
         * one at 6000 reports and moves the mark to 6000.
         */
        private void reportProgress(ChannelHandlerContext ctx) throws JSONException {
            long now = SystemClock.uptimeMillis();
            if (now - lastReportTime < 1000) {
                return;
            }
            // The dialog shows the byte count summed over all files, and its cancel action shuts
            // the whole task down.
            Mirror.getInstance().getDownloadingUiHelper().updateDialog(mDialogId, mProgress.get(),
                    null, () -> shutdown(true));
            lastReportTime = now;
            // The dialog has already been updated; only the remote report is skipped while the
            // report channel is down.
            if (!mReportChannelFuture.channel().isActive()) {
                return;
            }
            if (reportContentData == null) {
                reportContentData = new JSONObject();
                reportContentData.put("version", 1);
                reportContentData.put("id", id);
                reportContentData.put("scrname", subTask.targetFile.getName());
                reportContentData.put("reason", "");
            }
            if (reportContent == null) {
                reportContent = new JSONObject();
                reportContent.put("status", 0);
                reportContent.put("version", 1.0);
                reportContent.put("data", reportContentData);
            }
            reportContentData.put("cur", progress);
            reportContentData.put("total", total);
            reportContentData.put("code", Code.DOWNLOAD_PROCESSING.ordinal());

            byte[] buf = reportContent.toString().getBytes(StandardCharsets.UTF_8);
            ByteBuf byteBuf = ctx.alloc().buffer(buf.length);
            byteBuf.writeBytes(buf);
            FullHttpRequest request = new DefaultFullHttpRequest(
                    HttpVersion.HTTP_1_1, HttpMethod.POST, mReportUri, byteBuf);
            request.headers().add(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
            request.headers().add(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            mReportChannelFuture.channel().writeAndFlush(request);
        }

        /**
         * Sends the full stack trace as the abort reason only when RENSAFEN debugging is on.
         */
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Logs.w(DebugConfig.Type.RENSAFEN, TAG, "exception occurs", cause);
            cancel(ctx, false, DebugConfig.get(DebugConfig.Type.RENSAFEN) ?
                    Log.getStackTraceString(cause) : cause.toString());
            ctx.close();
        }

        /**
         * Requests this file's content as soon as the pool attaches the handler.
         */
        @Override
        public void handlerAdded(ChannelHandlerContext ctx) {
            Logs.d(DebugConfig.Type.RENSAFEN, TAG, "start downloading id=" + id);
            lastReportTime = SystemClock.uptimeMillis();
            FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, uri);
            request.headers().add(HttpHeaderNames.CONTENT_LENGTH, 0);
            ctx.pipeline().writeAndFlush(request);
        }

        /**
         * Runs when the channel is released or closed; any state other than FINISHED counts as a
         * remote cancel.
         */
        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            if (subTask.status != SubTask.Status.FINISHED) {
                cancel(ctx, true, "remote canceled");
            }
        }

        /**
         * 404 is treated as a remote cancel and any other non-OK status as a local failure; both
         * close the channel, which releases it to the pool.
         */
        @Override
        public void channelRead0(final ChannelHandlerContext ctx, HttpObject o) throws IOException, JSONException {
            if (o instanceof HttpResponse) {
                HttpResponse resp = (HttpResponse) o;
                if (!resp.status().equals(HttpResponseStatus.OK)) {
                    if (resp.status().equals(HttpResponseStatus.NOT_FOUND)) {
                        Logs.d(DebugConfig.Type.RENSAFEN, TAG,
                                "download canceled response=" + o + " id=" + id);
                        cancel(ctx, true, "remote canceled");
                    } else {
                        Logs.w(DebugConfig.Type.RENSAFEN, TAG,
                                "download failed response=" + o + " id=" + id);
                        cancel(ctx, false, "failed");
                    }
                    ctx.close();
                    return;
                }
                total = Long.parseLong(resp.headers().get(HttpHeaderNames.CONTENT_LENGTH));
            }
            // Checked for every message, so other downloads stop at their next chunk once any path
            // has canceled.
            if (mCanceled.get()) {
                cancel(ctx, true, "user canceled");
                ctx.close();
                return;
            }
            if (o instanceof HttpContent) {
                // The temporary file is opened on the first content chunk, after the status check,
                // creating parent directories if needed.
                if (fos == null) {
                    if (!subTask.tmpFile.getParentFile().exists()) {
                        subTask.tmpFile.getParentFile().mkdirs();
                    }
                    fos = new FileOutputStream(subTask.tmpFile);
                }
                HttpContent content = (HttpContent) o;
                ByteBuf buffer = content.content();
                int readableBytes = buffer.readableBytes();
                buffer.readBytes(fos, readableBytes);
                progress += readableBytes;
                mProgress.addAndGet(readableBytes);
                Logs.v(DebugConfig.Type.RENSAFEN, TAG, "downloading " + progress + "/" +
                        total + " id=" + id);
                // The last chunk is counted and reported before finish closes the stream.
                reportProgress(ctx);
                if (content instanceof LastHttpContent) {
                    Logs.d(DebugConfig.Type.RENSAFEN, TAG, "download complete id=" + id);
                    finish(ctx);
                }
            }
        }

        // rethrows checked exceptions without wrapping them
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Only logs non-OK report responses; bodies are dropped.
     */
    public static class ReportResponseHandler extends SimpleChannelInboundHandler<HttpObject> {

        private ReportResponseHandler() {
        }

        @Override
        public void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
            if (msg instanceof HttpResponse) {
                HttpResponse resp = (HttpResponse) msg;
                if (!resp.status().equals(HttpResponseStatus.OK)) {
                    Logs.w(DebugConfig.Type.RENSAFEN, TAG, "bad post response=" + msg);
                }
            }
        }

    }

    /**
     * Shared by all failure paths. The first caller shows the canceled or aborted message and
     * cleans up FINISHED SubTasks; the abort report is sent at most once per task.
     */
    private void doCancel(ChannelHandlerContext ctx, boolean remote, String reason) throws JSONException {
        // remote picks a "canceled" message naming the first file or the count, while a local
        // failure shows the generic aborted message.
        if (!mCanceled.getAndSet(true)) {
            mOnClose.run();
            String msg = null;
            if (remote) {
                if (mCount == 1) {
                    msg = Mirror.getInstance().getString(R.string.download_canceled_title,
                            mFirstFileName);
                } else {
                    msg = Mirror.getInstance().getResources().getQuantityString(
                            R.plurals.download_canceled_title_multi, mCount,
                            mFirstFileName, mCount);
                }
            } else {
                msg = Mirror.getInstance().getString(R.string.download_aborted);
            }

            Mirror.getInstance().getDownloadingUiHelper()
                    .finishWithMessage(mDialogId, msg, false, remote);

            // Only FINISHED SubTasks are cleaned here, since a canceling content handler deletes
            // its own file; their temporary files and any now-empty directories are removed.
            for (SubTask st : mSubTaskList) {
                if (st.status == SubTask.Status.FINISHED) {
                    if (st.tmpFile.exists()) {
                        FileUtils.deleteRecursively(st.tmpFile, true);
                    }
                    if (st.dirFile.exists() && st.dirFile.isDirectory()) {
                        if (st.dirFile.list().length == 0) {
                            FileUtils.deleteRecursively(st.dirFile, true);
                        }
                    }
                    st.status = SubTask.Status.CANCELED;
                }
            }
        }
        // Checked apart from mCanceled, so a repeat call returns before building another report.
        if (mCancelReported.getAndSet(true)) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("version", 1);
        data.put("code", Code.ABORT.ordinal());
        data.put("reason", reason);
        JSONObject content = new JSONObject();
        content.put("status", 0);
        content.put("version", 1.0);
        content.put("data", data);
        // Body is {"status":0,"version":1.0,"data":{"version":1,"code":2,"reason":...}}; the
        // report channel is closed after the write.
        ByteBuf buf = ctx.alloc().buffer();
        buf.writeBytes(content.toString().getBytes(StandardCharsets.UTF_8));
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.POST, mReportUri, buf);
        request.headers().add(HttpHeaderNames.CONTENT_LENGTH, buf.readableBytes());
        mReportChannelFuture.channel().writeAndFlush(request).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Posts an empty-reason completion to the complete URI, closes the report channel afterward,
     * then finalizes the files as a success.
     */
    private void doFinish() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("reason", "");
        JSONObject content = new JSONObject();
        content.put("status", 0);
        content.put("data", data);
        byte[] buf = content.toString().getBytes(StandardCharsets.UTF_8);
        // Uses an unpooled buffer because no channel context is available here.
        ByteBuf byteBuf = Unpooled.buffer(buf.length);
        byteBuf.writeBytes(buf);
        mReportChannelFuture.addListener((ChannelFutureListener) future -> {
            FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.POST, mCompleteUri, byteBuf);
            request.headers().add(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
            future.channel().writeAndFlush(request).addListener(ChannelFutureListener.CLOSE);
        });
        shutdown(false);
    }

    /**
     * Shows the final message on every call, but cleanup is queued only by the call that still
     * finds mHandler set; that call then clears it.
     */
    public synchronized void shutdown(boolean cancel) {
        String msg = null;
        if (mCount == 1) {
            msg = Mirror.getInstance().getString(cancel ? R.string.download_canceled_title :
                    R.string.download_succeeded_title, mFirstFileName);
        } else {
            msg = Mirror.getInstance().getResources().getQuantityString(cancel ?
                            R.plurals.download_canceled_title_multi : R.plurals.download_succeeded_title_multi,
                    mCount, mFirstFileName, mCount);
        }
        Mirror.getInstance().getDownloadingUiHelper().finishWithMessage(mDialogId,
                msg, !cancel, cancel);
        // quitSafely below still runs messages already queued, so the cleanup posted here executes
        // before the thread stops.
        if (mHandler != null) {
            mHandler.post(() -> {
                try {
                    // Exceptions from closing the pool are ignored so channel closing and file
                    // handling still happen.
                    mChannelPool.close();
                } catch (Exception e) {
                }
                // Closing a channel fires channelReleased, which removes it from mAcquiredChannel,
                // so the loop walks a copy.
                ArrayList<Channel> channels;
                synchronized (mAcquiredChannel) {
                    channels = new ArrayList<>(mAcquiredChannel);
                }
                for (Channel channel : channels) {
                    channel.close();
                }

                // On cancel every SubTask's temporary file and any empty directory are removed,
                // and all SubTasks are marked CANCELED.
                if (cancel) {
                    for (SubTask st : mSubTaskList) {
                        if (st.tmpFile.exists()) {
                            FileUtils.deleteRecursively(st.tmpFile, true);
                        }
                        if (st.dirFile.exists() && st.dirFile.isDirectory()) {
                            if (st.dirFile.list().length == 0) {
                                FileUtils.deleteRecursively(st.dirFile, true);
                            }
                        }
                        st.status = SubTask.Status.CANCELED;
                    }
                } else {
                    // Only FINISHED SubTasks whose temporary file still exists are moved into
                    // place and collected for the media scan.
                    ArrayList<String> successList = new ArrayList<>(mSubTaskList.size());
                    for (SubTask st : mSubTaskList) {
                        if (st.status == SubTask.Status.FINISHED && st.tmpFile.exists()) {
                            File targetFile = st.targetFile;
                            String name = targetFile.getName();
                            // For "photo.jpg" the candidates are "photo (1).jpg", "photo (2).jpg"
                            // and so on; without a dot "README" becomes "README (1)"; with a
                            // leading dot ".rc" becomes " (1).rc".
                            int dotIndex = name.lastIndexOf(".");
                            int i = 0;
                            // pick "name (n).ext" until no existing file is overwritten
                            while (targetFile.exists()) {
                                String newName;
                                if (dotIndex < 0) {
                                    i++;
                                    newName = name + " (" + i + ")";
                                } else {
                                    newName = name.substring(0, dotIndex) + " (" + (++i) +
                                            ")" + name.substring(dotIndex);
                                }
                                targetFile = new File(st.targetFile.getParentFile(), newName);
                            }
                            // Renaming the temporary file is what makes the download appear under
                            // its final name.
                            if (!st.tmpFile.renameTo(targetFile)) {
                                Logs.w(DebugConfig.Type.RENSAFEN, TAG, "rename failed");
                            }
                            successList.add(targetFile.getAbsolutePath());
                        }
                    }
                    // Indexes the new paths so media apps can see the files.
                    MediaScannerConnection.scanFile(Mirror.getInstance(),
                            successList.toArray(new String[0]), null, null);
                }
            });
            // The fields are cleared so later shutdown calls skip cleanup.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mHandler = null;
        }
    }
}
