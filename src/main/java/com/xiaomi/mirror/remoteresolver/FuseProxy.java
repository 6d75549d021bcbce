/*
 * Backs a file descriptor with remote storage. The constructor asks the platform storage manager
 * for a proxy descriptor whose callbacks run on a private handler thread, and each callback
 * becomes a JSON request sent to mUrl through mRpcClient. Every request carries a fresh id, type
 * io, a method and mDescriptor, which names the remote file; read and write also add the offset
 * and size, and write attaches its bytes as a binary payload. A request failure in size, read or
 * write is reported to the kernel side as EBADF. Releasing the descriptor sends close and stops
 * the handler thread.
 */
package com.xiaomi.mirror.remoteresolver;

import static com.xiaomi.mirror.remoteresolver.Constants.KEY_DESCRIPTOR;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_ID;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_METHOD;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_POS;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_RESULT;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_SIZE;
import static com.xiaomi.mirror.remoteresolver.Constants.KEY_TYPE;
import static com.xiaomi.mirror.remoteresolver.Constants.METHOD_CLOSE;
import static com.xiaomi.mirror.remoteresolver.Constants.METHOD_READ;
import static com.xiaomi.mirror.remoteresolver.Constants.METHOD_SIZE;
import static com.xiaomi.mirror.remoteresolver.Constants.METHOD_WRITE;
import static com.xiaomi.mirror.remoteresolver.Constants.TYPE_IO;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.settings.DebugConfig.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;

import org.json.JSONObject;

public class FuseProxy extends ProxyFileDescriptorCallback {
    public static final String TAG = "FuseProxy";
    public ParcelFileDescriptor mPfd;

    public final RpcClient mRpcClient;
    public final String mDescriptor;
    public final String mUrl;
    public HandlerThread mHandlerThread;
    public Handler mHandler;

    public FuseProxy(RpcClient rpcClient, String descriptor, int mode, String url) throws IOException {
        mRpcClient = rpcClient;
        mDescriptor = descriptor;
        mUrl = url;
        mHandlerThread = new HandlerThread("fuse");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        try {
            // Only the read and write access bits of mode are kept, and any other open flags are
            // dropped. Callbacks are delivered one at a time on mHandler's thread.
            mPfd = Mirror.getInstance().getStorageManager().openProxyFileDescriptor(mode & ParcelFileDescriptor.MODE_READ_WRITE, this, mHandler);
        } finally {
            // If opening throws, mPfd is still null, so the thread is stopped here before the
            // exception leaves the constructor.
            if (mPfd == null) {
                cleanUp();
            }
        }
    }

    private void cleanUp() {
        // quitSafely lets messages that are already due finish before the looper stops. The fields
        // are then nulled, so nothing may post to mHandler afterwards.
        mHandlerThread.quitSafely();
        mHandlerThread = null;
        mHandler = null;
    }

    public ParcelFileDescriptor getPfd() {
        return mPfd;
    }

    @Override
    public long onGetSize() throws ErrnoException {
        Logs.v(Type.RPC, TAG, "onGetSize");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_ID, mRpcClient.generateId());
            jsonObject.put(KEY_TYPE, TYPE_IO);
            jsonObject.put(KEY_METHOD, METHOD_SIZE);
            jsonObject.put(KEY_DESCRIPTOR, mDescriptor);
            // The reply must be a JSON object holding the file length under result; a failed cast
            // or lookup becomes EBADF, the same as a transport error.
            JSONObject response = (JSONObject) mRpcClient.requestForResponse(HttpMethod.GET, mUrl, jsonObject);
            return response.getLong(KEY_RESULT);
        } catch (Exception e) {
            Logs.e(TAG, "size failed", e);
            throw new ErrnoException("size", OsConstants.EBADF);
        }
    }

    @Override
    public int onRead(long off, int size, byte[] data) throws ErrnoException {
        Logs.v(Type.RPC, TAG, "onRead off=" + off + " size=" + size);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_ID, mRpcClient.generateId());
            jsonObject.put(KEY_TYPE, TYPE_IO);
            jsonObject.put(KEY_METHOD, METHOD_READ);
            jsonObject.put(KEY_DESCRIPTOR, mDescriptor);
            jsonObject.put(KEY_POS, off);
            jsonObject.put(KEY_SIZE, size);
            Object result = mRpcClient.requestForResponse(HttpMethod.GET, mUrl, jsonObject);
            // A plain JSON reply with no binary part yields 0, which ends the read.
            if (result instanceof JSONObject && !(result instanceof JsonOct)) {
                return 0;
            }
            JsonOct response = (JsonOct) result;
            // The JSON size field gives the number of payload bytes, and that many are copied to
            // the start of data.
            int read = response.getJson().getInt(KEY_SIZE);
            ByteBuf buf = response.getBuf();
            buf.readBytes(data, 0, read);
            return read;
        } catch (Exception e) {
            Logs.e(TAG, "read failed", e);
            throw new ErrnoException("read", OsConstants.EBADF);
        }
    }

    @Override
    public void onFsync() throws ErrnoException {
        Logs.v(Type.RPC, TAG, "onFsync");
    }

    @Override
    public int onWrite(long off, int size, byte[] data) throws ErrnoException {
        Logs.v(Type.RPC, TAG, "onWrite off=" + off + " size=" + size);
        JSONObject jsonObject = new JSONObject();
        // wrappedBuffer shares the first size bytes of data without copying them.
        ByteBuf message = Unpooled.wrappedBuffer(data, 0, size);
        try {
            jsonObject.put(KEY_ID, mRpcClient.generateId());
            jsonObject.put(KEY_TYPE, TYPE_IO);
            jsonObject.put(KEY_METHOD, METHOD_WRITE);
            jsonObject.put(KEY_DESCRIPTOR, mDescriptor);
            jsonObject.put(KEY_POS, off);
            jsonObject.put(KEY_SIZE, size);
            JsonOct response = new JsonOct(jsonObject, message);
            mRpcClient.requestForResponse(HttpMethod.POST, mUrl, response);
        } catch (Exception e) {
            Logs.e(TAG, "write failed", e);
            throw new ErrnoException("write", OsConstants.EBADF);
        }
        // The full size is reported as written once the request succeeds; the content of the reply
        // is not inspected.
        return size;
    }

    @Override
    public void onRelease() {
        Logs.v(Type.RPC, TAG, "onRelease");
        try {
            // onFsync only logs, so this call does no remote work.
            onFsync();
        } catch (ErrnoException e) {
            Logs.e(TAG, "onRelease sync failed", e);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_ID, mRpcClient.generateId());
            jsonObject.put(KEY_TYPE, TYPE_IO);
            jsonObject.put(KEY_METHOD, METHOD_CLOSE);
            jsonObject.put(KEY_DESCRIPTOR, mDescriptor);
            // Close failures are only logged, because release cannot report an error, and cleanUp
            // still runs afterwards.
            mRpcClient.requestForResponse(HttpMethod.POST, mUrl, jsonObject, false);
        } catch (Exception e) {
            Logs.e(TAG, "close failed", e);
        }
        cleanUp();
    }

}
