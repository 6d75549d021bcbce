/*
 * On a tablet, hands incoming picture messages to an external screenshot service in another app
 * through a bound Messenger. handlePictureMessage stores the message and then either binds to the
 * service or, if a server Messenger is already held, sends at once. After binding,
 * onServiceConnected runs checkWifi on a background task, which sends the stored message if Wi-Fi
 * is on or unbinds if it stays off. getData builds the Bundle and drops a file Uri equal to the
 * last one used, and each send is followed by two report events.
 */
package com.xiaomi.mirror.relay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.PictureMessage;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 跨进程处理截屏同步
 * 简单处理：绑定服务，有图片就直接send，不考虑解绑时机，直到wifi状态改变为止
 */
public class PicSyncRemoteHelper {
    public static final String TAG = "PicSyncRemoteHelper";

    /**
     * The most recent message to deliver. It is replaced by handlePictureMessage, read by
     * checkWifi after connecting, and cleared on disconnect or unBind.
     */
    public PictureMessage mPictureMessage = null;
    /**
     * Static, created on the main looper when the class is first used. It ignores every message
     * and serves only as the replyTo target.
     */
    public static final Handler mClientHandler = new Handler(
            Mirror.getInstance().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            //no implement
        }
    };

    // 说明：其他进程可能会发消息过来
    public final Messenger mClientMessenger = new Messenger(mClientHandler);
    /**
     * Volatile because it is set in the connection callbacks and read from the background
     * checkWifi task and from handlePictureMessage callers.
     */
    public volatile Messenger mServerMessenger = null;

    /**
     * File Uri from the last Bundle built, used by getData to skip repeats.
     */
    public Uri mLastUri = null;

    /**
     * True from bindService until unbindService, whether or not the service is connected.
     */
    private volatile boolean mBound = false;

    public static final String TARGET_APP = "com.miui.screenshot";
    public static final String ACTION = "com.miui.screenshot.InteractImageService";
    public static final String PIC_DATA = "picData";  //原始图数据
    public static final String FILE_NAME = "fileName";
    public static final String THUMBNAIL = "thumbnail";
    public static final String TIMES_TAMP = "timestamp";
    public static final String TOP_ACTIVITY = "topActivity";
    public static final String ORIGIN_PIC_URI = "originPicUri"; //原始图path
    /**
     * The single instance is created when SingletonInner is first accessed, and class
     * initialization makes that creation thread-safe.
     */
    private PicSyncRemoteHelper() {
    }

    public static PicSyncRemoteHelper getInstance() {
        return SingletonInner.INSTANCE;
    }

    public static class SingletonInner {

        public static final PicSyncRemoteHelper INSTANCE = new PicSyncRemoteHelper();

    }

    public final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServerMessenger = new Messenger(service);
            Logs.i(TAG, "onServiceConnected:");
            // Runs on a background task because checkWifi may sleep for 200 ms.
            Mirror.execute("PSR-onServiceConnected",()->{
                checkWifi();
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServerMessenger = null;
            mPictureMessage = null;
            Logs.i(TAG,"onServiceDisconnected:");
        }
    };

    /**
     * Synchronized so concurrent callers store and dispatch one message at a time. Non-tablets, PC
     * advanced terminals and messages without clipData are ignored.
     */
    public synchronized void handlePictureMessage(PictureMessage pictureMsg) {
        if (!DeviceUtils.isPadDevice()) {
            Logs.d(TAG, "only pad handle it.");
            return;
        }
        if (ConnectionManagerImpl.get().getAdvancedTerminal() != null && ConnectionManagerImpl.get().getAdvancedTerminal().isPC()) {
            //连接的高级终端是PC时不处理
            return;
        }
        if (pictureMsg == null || pictureMsg.clipData == null) {
            Logs.d(TAG, "handlePictureMessage, message is null");
            return;
        }
        // Only logged; a soft AP connection does not stop handling here.
        if (ConnectionManagerImpl.get().getIDMManager().isSoftApConnected()) {
            Logs.d(TAG, "connect to MIUI+ softAp");
        }
        // A newer message replaces any still waiting for the connection.
        mPictureMessage = pictureMsg;
        Logs.e(TAG, mPictureMessage.toString());
        bindAndSendMessage();
    }

    private void bind() {
        Intent intent = new Intent();
        intent.setPackage(TARGET_APP);
        intent.setAction(ACTION);
        // The connection arrives asynchronously in onServiceConnected.
        boolean result = Mirror.getService().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
        Logs.i(TAG,"bind: bindService=" + result);
    }

    /**
     * Calls unbindService only while the flag is set, because unbinding a connection that is not
     * registered throws IllegalArgumentException.
     */
    public void unBind() {
        if (mBound) {
            Mirror.getService().unbindService(mConnection);
            mBound = false;
        }
        mServerMessenger = null;
        mPictureMessage = null;
        Logs.i(TAG, "unBind: ");
    }

    private void bindAndSendMessage() {
        // Before a connection exists, the message waits in mPictureMessage and is sent by
        // checkWifi once connected.
        if (mServerMessenger == null) {
            bind();
        } else {
            if (mPictureMessage != null && isSupportPictureRelay()) {
                Bundle data = getData(mPictureMessage);
                if (data != null) {
                    sendMessageToServer(data);
                    reportSendMessage(mPictureMessage.type);
                }
            }
        }
    }

    private void checkWifi() {
        //有些wifi未及时连接上，这里停留200ms等待wifi连接
        boolean wifiEnabled = Mirror.getInstance().getWifiManager().isWifiEnabled();
        if (!wifiEnabled) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wifiEnabled = Mirror.getInstance().getWifiManager().isWifiEnabled();
        }
        Logs.i(TAG,"checkWifi wifiEnabled:" + wifiEnabled);

        // A local copy is taken because onServiceDisconnected or unBind may clear the field during
        // the check.
        PictureMessage pictureMessage = mPictureMessage;
        if (wifiEnabled && pictureMessage != null) {
            if (isSupportPictureRelay()) {
                Bundle data = getData(pictureMessage);
                if (data != null) {
                    sendMessageToServer(data);
                    reportSendMessage(pictureMessage.type);
                }
            }
        } else {
            // If Wi-Fi is on but no message is pending, the binding is kept.
            if (!wifiEnabled) {
                unBind();
            }
        }

    }

    /**
     * Returns null when clipData is missing, the file list is empty, or the first file's Uri
     * matches the last one used. Only the first file is forwarded.
     */
    private Bundle getData(PictureMessage pictureMessage) {
        if (pictureMessage == null || (pictureMessage != null && pictureMessage.clipData == null)
                || (pictureMessage.clipData != null && pictureMessage.clipData.fileList.size() <= 0)) {
            return null;
        }
        String fileUrlStr = pictureMessage.clipData.fileList.get(0).url;
        Uri uri = ResourceManagerImpl.get().getMixedUrl(fileUrlStr);
        // Objects.equals handles a null Uri and the initial null mLastUri.
        if (Objects.equals(uri, mLastUri)) {
            Logs.i(TAG, "ignore repeat");
            return null;
        }
        // Updated before the Bundle is built and sent, so the same Uri is skipped later even if
        // sending fails.
        mLastUri = uri;
        String fileName = pictureMessage.clipData.fileList.get(0).name;
        ResourceManagerImpl.get().setPictureData(pictureMessage.clipData);

        //本地路径翻译
        ResourceManagerImpl.get().translateClipDataMessage(pictureMessage.clipData, false);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ORIGIN_PIC_URI,uri);
        bundle.putString(FILE_NAME, fileName);
        bundle.putByteArray(THUMBNAIL, pictureMessage.thumbnail.i());
        bundle.putLong(TIMES_TAMP, pictureMessage.timestamp);
        bundle.putString(TOP_ACTIVITY, pictureMessage.topActivity);

        return bundle;
    }

    private void sendMessageToServer(Bundle bundle) {
        if (mServerMessenger == null || bundle == null) {
            Logs.w(TAG, "sendMessageToServer,mServerMessenger is null");
            return;
        }
        Message message = Message.obtain();
        message.what = 1;
        // Replies go to mClientMessenger, whose handler ignores them.
        message.replyTo = mClientMessenger;
        message.setData(bundle);
        try {
            mServerMessenger.send(message);
            Logs.d(TAG, "sendMessageToServer: ");
        } catch (RemoteException e) {
            Logs.e(TAG, "sendMessageToServer", e);
        }
    }

    /**
     * From SDK 31 up, relay is refused when the device is on some soft AP but the IDM manager does
     * not report a soft AP connection. In all other cases it is allowed.
     */
    private boolean isSupportPictureRelay() {
        if (Build.VERSION.SDK_INT >= 31 && !ConnectionManagerImpl.get().getIDMManager().isSoftApConnected()) {
            if (NetworkUtils.isConnectedSoftAp()) {
                Logs.d(TAG, "connect to softAp.");
                return false;
            }
        }
        return true;
    }

    /**
     * Type 0 is labelled as a screenshot and any other type as a photo. The second event copies
     * the same parameters and adds an action field.
     */
    private void reportSendMessage(int type) {
        Map<String, Object> params = new HashMap<>();
        String operateWay = "拍照";
        //messageType 0是截屏，1是拍照
        if (type == 0) {
            operateWay = "截图";
        }
        params.put("operate_way", operateWay);
        MiReportUtils.recordMapParamsEvent(ConnectionManagerImpl.get().safeGetAndroidTerminal(), "expose", "758.11.8.1.21301", params);

        Map<String, Object> paramsDau = new HashMap<>();
        paramsDau.putAll(params);
        paramsDau.put("action", "expose");
        MiReportUtils.recordMapParamsEvent(ConnectionManagerImpl.get().safeGetAndroidTerminal(), "smarthub_dau", "758.11.8.1.21302", paramsDau);
    }
}
