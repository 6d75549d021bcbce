/*
 * Receives relay requests from a peer device and opens the matching app, web page or office
 * document locally, and maintains the icon that offers to continue a peer's foreground app on this
 * device. Incoming RelayAppMessages fill mRelayAppIconInfo, and showAppIcon copies either that or
 * the sub-screen info into mCurrentAppIconInfo. updateIconVisibility then decides whether
 * RelayIconManager shows the icon, and updateShowingAppIcon copies the info into
 * mShowingAppIconInfo and supplies a bitmap, decoding it or fetching it from the peer. The action
 * handed to runOnUi posts startAdvRelay to the background handler thread, which sends a sync
 * request over a channel binding, an advanced connection or a cast channel, or falls back to
 * remote mirroring. The four AppIconInfo records, the keyguard map, the icon cache and the pending
 * channel listener are state shared by these paths, reached through the getInstance singleton.
 */
package com.xiaomi.mirror.relay;

import cast.control.DeviceRegistry;
import app.subscreen.IconKeeper;

import app.subscreen.SubScreenInfo;

import app.report.MiReportUtils;

import app.remote.ResourceManagerImpl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.protobuf.ByteString;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.RelayAppIntentMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RelayBrowserMessage;
import com.xiaomi.mirror.message.RelayOfficeMessage;
import com.xiaomi.mirror.message.RemoteSyncDataMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.sink.MirrorController;
import com.xiaomi.mirror.sink.SinkViewController;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import miui.os.Build;

import com.xiaomi.mirror.utils.ToastUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.MediaTypeUtils;
import app.mirror.util.ImageUtils;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.SystemUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.DragDropUtils;
import app.mirror.util.MiscUtils;

import app.lyra.ConnectHelper;
import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;
import app.report.EventCache;
import app.common.ReportUtils;
import app.support.AppSupportUtils;

import car.CarAdapter;

import app.message3.ChannelCreateListener;
import app.message3.DeviceStatus2;
import app.message3.DeviceStatusGenerator;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.message3.RemoteDeviceStatusManager;

public class RelayAppRemoteHelper {
    private static final String TAG = "RelayAppRemoteHelper";
    
    /**
     * Upper bound on iconCache entries: once 200 bitmaps are stored, further icons fetched from a
     * peer are still shown but no longer cached.
     */
    private static final int MAX_ICON_CACHE_SIZE = 200;
    /**
     * Keyguard lock state per peer device id, written by onRemoteKeyguardChanged only for devices
     * LyraUtils does not report as known. isRemoteKeyguardLocked reads it before falling back to
     * RemoteDeviceStatusManager.
     */
    public final Map<String, Boolean> remoteKeyguardStates = new ConcurrentHashMap<>();
    /**
     * Created lazily by getInstance with double-checked locking. It is volatile so that a thread
     * seeing a non-null reference also sees a fully constructed object.
     */
    public static volatile RelayAppRemoteHelper sInstance;
    /**
     * The single cast-server channel callback this class has pending. registerChannelListener
     * replaces it and releaseChannel removes it, so at most one is registered from here at a time.
     */
    public ChannelCreateListener channelListener = null;
    public final RelayIconManager appIconManager;
    /**
     * Bitmaps received from peers, keyed by package name, so showing the same app again skips the
     * icon request. Emptied by clearIconCache.
     */
    public final ConcurrentHashMap<String, Bitmap> iconCache = new ConcurrentHashMap<>();
    /**
     * Bound to a dedicated background HandlerThread. handleSimpleEvent and startAdvRelay do their
     * blocking connection waits on it, keeping those waits off the caller's and the UI thread.
     */
    public final Handler handler;
    /**
     * While true, updateIconVisibility reports the icon as hidden and setFolded stops the icon
     * manager. The constructor seeds it from DeviceStatusGenerator.hasDesktopMode().
     */
    public boolean isFolded = false;
    /**
     * Hand-off switch: updateIconVisibility can only show the icon while this is true.
     */
    public boolean isHandOff;

    /**
     * Info for the sub-screen path. showAppIcon uses it when the sink screen id is positive, and
     * the sub-screen getters read it.
     */
    public final AppIconInfo mSubScreenAppIconInfo = new AppIconInfo();
    /**
     * Filled by handleRelayAppMessage from each accepted RelayAppMessage and used by showAppIcon
     * when there is no positive sink screen id.
     */
    public final AppIconInfo mRelayAppIconInfo = new AppIconInfo();
    /**
     * The app the icon currently represents. showAppIcon copies the chosen source into it, and
     * updateIconVisibility judges visibility from its package, hidden flag and relay flag.
     */
    public final AppIconInfo mCurrentAppIconInfo = new AppIconInfo();
    /**
     * Snapshot handed to the icon manager. updateShowingAppIcon copies into it, and startAdvRelay,
     * executeRelay and sendRelayPacket read its package, process name and connection flags.
     */
    public final AppIconInfo mShowingAppIconInfo = new AppIconInfo();

    /**
     * Starts the background thread before anything can post to the handler, creates the icon
     * manager with the application object, and takes the initial folded flag from the desktop-mode
     * check.
     */
    public RelayAppRemoteHelper() {
        HandlerThread handlerThread = new HandlerThread("RelayAppRemoteHelper",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        appIconManager = new RelayIconManager(Mirror.getApp());
        isFolded = DeviceStatusGenerator.hasDesktopMode();
    }

    /**
     * Listener for a cast-server channel to one peer, registered when the connection must be set
     * up before a relay can be sent. Both outcomes release it 50 ms later on the main handler, but
     * only if it is still the current listener, so an older callback cannot remove a newer
     * registration.
     */
    public class ChannelCallback implements ChannelCreateListener {
        public final String deviceId;

        public ChannelCallback(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void onCreateFailed(int errorCode) {
            MirrorLogger.debug3(TAG, "relay : create Channel failed");
            Mirror.getApp().getMainHandler().postDelayed(()
                    -> releaseChannelIfCurrent(ChannelCallback.this), 50);
        }

        @Override
        public void onChannelCreateSuccess(Channel newChannel) {
            // The deferred relay resumes here. relayFor passes true as executeRelay's hand-off
            // flag, so the request goes through the cast server that has just created the channel.
            RelayAppRemoteHelper.relayFor(RelayAppRemoteHelper.this, true, deviceId);
            Mirror.getApp().getMainHandler().postDelayed(()
                    -> releaseChannelIfCurrent(ChannelCallback.this), 50);
        }
    }

    public static RelayAppRemoteHelper getInstance() {
        if (sInstance == null) {
            synchronized (RelayAppRemoteHelper.class) {
                if (sInstance == null) {
                    sInstance = new RelayAppRemoteHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * True when at least one activity resolves the intent, queried with no extra resolve flags.
     * startViewIntent checks this first, so intents that no activity can receive are never
     * launched.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> result = packageManager.queryIntentActivities(intent, 0);
        return result != null && !result.isEmpty();
    }

    /**
     * Answers a peer's simple event according to intValue. A value of 1 starts mirroring with
     * display type 6, and 2 starts it with type 13 when MirrorController supports the device or
     * type 0 otherwise. Any other value waits on the background thread for an advanced connection.
     * Every branch that finds a terminal or starts mirroring replies over P2P, echoing the
     * request's sessionId with result 1 on success and 0 on failure.
     */
    public void handleSimpleEvent(String deviceId, SimpleEventMessage msg) {
        int event = msg.intValue;
        if (event == 1) {
            if (MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(
                    deviceId, 6, null) >= 0) {
                SimpleEventMessage response;
                // Known devices get a relay-app response and other devices an advanced-connection
                // response. Both carry the same session id and result code.
                if (LyraUtils.isDeviceKnown(deviceId)) {
                    response = SimpleEventMessage.prepareResponseRelayAppMessage(msg.sessionId, 1);
                } else {
                    response = SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 1);
                }
                FusionUtils.sendMessageByP2p(response, deviceId);
            } else {
                // On failure a toast with the intValue is shown, and then the same response kind
                // is sent with result 0.
                ToastUtils.showToastText("开启镜像失败，" + msg.intValue);
                SimpleEventMessage response;
                if (LyraUtils.isDeviceKnown(deviceId)) {
                    response = SimpleEventMessage.prepareResponseRelayAppMessage(msg.sessionId, 0);
                } else {
                    response = SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 0);
                }
                FusionUtils.sendMessageByP2p(response, deviceId);
            }
            return;
        }
        if (event == 2) {
            // Starts as type 0 and becomes 13 only when MirrorController supports the device; the
            // type-2 reply is always an advanced-connection response.
            int displayType = 0;
            if (MirrorController.getInstance().isPackageSupported(deviceId)) {
                displayType = 13;
            }

            if (MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(
                    deviceId, displayType, null) >= 0) {
                SimpleEventMessage response =
                        SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 1);
                FusionUtils.sendMessageByP2p(response, deviceId);
            } else {
                ToastUtils.showToastText("开启镜像失败，" + msg.intValue);
                SimpleEventMessage response =
                        SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 0);
                FusionUtils.sendMessageByP2p(response, deviceId);
            }
            return;
        }
        // The wait below can block for up to 30 seconds, so it runs on the handler thread instead
        // of the caller's.
        handler.post(() -> {
            Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            if (terminal != null) {
                AdvConnectionReference ref =
                        ConnectionManagerImpl.getInstance().getGroupSessionForAdv(terminal);
                // Only state 0 counts as connected; any other value produces a toast and result 0.
                int status = ref.awaitState(30000L);
                if (status == 0) {
                    SimpleEventMessage response =
                            SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 1);
                    FusionUtils.sendMessageByP2p(response, deviceId);
                } else {
                    ToastUtils.showToastText("开启高级连接失败，" + msg.intValue);
                    SimpleEventMessage response =
                            SimpleEventMessage.prepareAdvancedConnectionResponseMessage(msg.sessionId, 0);
                    FusionUtils.sendMessageByP2p(response, deviceId);
                }
            } else {
                // With no terminal for the device, nothing is sent back and the event is only
                // logged.
                MirrorLogger.error3(TAG, "relay intValue=" + msg.intValue + ",deviceId=" + deviceId);
            }
        });
    }

    /**
     * Dispatches one incoming relay message to the matching opener, then reports the outcome to
     * the peer, closes the channel when asked, and records analytics. Only the handled types set
     * sessionId and packageName. Any other message, or a SimpleEventMessage with a different
     * event, leaves them at 0 and null and counts as a failure.
     */
    public void handleRelayMessage(String deviceId,
                                   Message msg, boolean isSendApp, boolean checkClose) {
        boolean isSyncSuccess = false;
        long sessionId = 0;
        String packageName = null;
        if (msg instanceof RelayAppIntentMessage) {
            RelayAppIntentMessage tmpMsg = (RelayAppIntentMessage) msg;
            sessionId = tmpMsg.sessionId;
            packageName = tmpMsg.packageName;
            isSyncSuccess = relayAppIntent(tmpMsg);
        } else if (msg instanceof RelayBrowserMessage) {
            RelayBrowserMessage tmpMsg = (RelayBrowserMessage) msg;
            sessionId = tmpMsg.sessionId;
            packageName = tmpMsg.packageName;
            isSyncSuccess = handleBrowserMessage(tmpMsg);
        } else if (msg instanceof RelayOfficeMessage) {
            RelayOfficeMessage tmpMsg = (RelayOfficeMessage) msg;
            sessionId = tmpMsg.sessionId;
            packageName = tmpMsg.packageName;
            isSyncSuccess = handleOfficeMessage(tmpMsg, deviceId, isSendApp);
        } else if (msg instanceof SimpleEventMessage) {
            SimpleEventMessage tmpMsg = (SimpleEventMessage) msg;
            if (tmpMsg.event == SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE) {
                // For a sync-timeout response, the package name is strValue after
                // MiscUtils.stripTildeSuffix, and the app is opened at its launcher with a timeout
                // start reason.
                packageName = MiscUtils.stripTildeSuffix(tmpMsg.strValue);
                sessionId = tmpMsg.sessionId;
                isSyncSuccess = handleSyncTimeout(packageName);
            }
        }

        ToastUtils.showToastText("收到接力消息! 启动:"+(isSyncSuccess?"success":"fail"));
        MirrorLogger.debug3(TAG, "isSyncSuccess=" + isSyncSuccess
                + ", isSendApp=" + isSendApp + ", sessionId=" + sessionId);

        boolean relayFail = false;

        // On success the icon is stopped. When the peer sent the app and a session id exists, the
        // peer gets result 1; otherwise relayFail marks the channel for closing below. The icon
        // manager then gets progress 1 in both cases.
        if (isSyncSuccess) {
            appIconManager.onStop();
            if (isSendApp && sessionId != 0) {
                FusionUtils.sendMessage(SimpleEventMessage.syncAppDataToServerResponseMessage(sessionId, 1), deviceId);
            } else {
                relayFail = true;
            }
            appIconManager.onProgress(1);
        } else {
            // On failure over a relay connection, the peer gets result -1 if it sent the app;
            // otherwise the channel becomes a candidate for closing. Without a relay connection
            // the app is mirrored instead, with display type 6 when sent and 7 otherwise,
            // targeting packageName.
            if (FusionUtils.isRelayConnected(deviceId)) {
                MirrorLogger.debug3(TAG, "relay app fail " + packageName);
                if (!isSendApp) {
                    relayFail = true;
                } else {
                    FusionUtils.sendMessage(SimpleEventMessage.syncAppDataToServerResponseMessage(
                            sessionId, -1), deviceId);
                }
            } else {
                //打开app失败，创建镜像
                MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(deviceId,
                        isSendApp ? 6 : 7,
                        packageName);
            }
        }

        // Closes only when the caller asked for it and relayFail was set. The second argument is
        // true for office messages or when the package equals the main office package that
        // startOfficeIntent targets.
        if (checkClose && relayFail) {
            FusionUtils.closeChannel(deviceId,
                    msg instanceof RelayOfficeMessage || TextUtils.equals(packageName, "cn.wps.moffice_eng"));
        }

        // The same package and result map goes to the peer report and, with action=relay added, to
        // the local tracking call. packageName may be null here for unhandled messages.
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", packageName);
        map.put("relay_result", isSyncSuccess);
        MiReportUtils.reportPeerEvent(deviceId, "relay", "758.9.0.1.21242", map);

        Map<String, Object> trackMap = new HashMap<>();
        trackMap.putAll(map);
        trackMap.put("action", "relay");
        ReportUtils.trackWithTip("smarthub_dau", "758.9.4.1.21290", trackMap);
    }

    /**
     * Makes the peer's document reachable through ResourceManagerImpl's clipboard data, then opens
     * it in an office app. When the peer sent the app, or useAdv is 0, it opens at once and
     * returns the real launch result. Otherwise it returns true immediately while an IO task
     * prepares the connection and resource, then opens the document and replies 2 to the peer.
     */
    public final boolean handleOfficeMessage(RelayOfficeMessage msg, String deviceId, boolean isSendApp) {
        // The uri comes from the download URL, while the file name and the MIME type, looked up
        // from the file extension, come from downloadPATH.
        Uri uri = ResourceManagerImpl.getInstance().toUri(msg.downloadURL);
        String fileType = CacheDirUtils.getFileExtension(msg.downloadPATH);
        String type = MediaTypeUtils.getMimeType(fileType);
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
        fileInfo.url = msg.downloadURL;
        fileInfo.size = msg.downloadSize;
        fileInfo.name = CacheDirUtils.getFileName(msg.downloadPATH);
        clipDataMessage.fileList.add(fileInfo);
        // The single-file clipboard message is registered before buildClipData, so the uri opened
        // below is backed by it.
        ResourceManagerImpl.getInstance().onClipboardRequest(clipDataMessage);
        ResourceManagerImpl.getInstance().buildClipData(clipDataMessage, false);
        if (isSendApp || msg.useAdv == 0) {
            Bundle bundle = msg.getProgressBundle();
            return startOfficeIntent(Mirror.getApp(), type, uri, bundle);
        }

        // The connection wait and the resource open block for up to 2 and 20 seconds respectively,
        // so they run on the IO executor instead of the caller's thread.
        Mirror.getIoExecutor().execute(() -> {
            AdvConnectionReference ref = null;
            Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            if (terminal != null) {
                // Holds a local group session for up to 2 seconds while the resource opens; the
                // reference is released in finally whatever happens. Without a terminal, ref stays
                // null and the open proceeds anyway.
                ref = ConnectionManagerImpl.getInstance().getGroupSessionForLocal(terminal);
                ref.awaitState(2000L);
            }
            // Opens the resource read-only and waits up to 20 seconds. The descriptor is not read
            // here and is closed as soon as it arrives; any failure is only printed.
            Future<FileDescriptor> fdFuture = ResourceManagerImpl.getInstance()
                    .openResource(msg.downloadURL, ParcelFileDescriptor.MODE_READ_ONLY);
            FileDescriptor fd = null;
            try {
                fd = fdFuture.get(20000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ref != null) {
                    ref.release();
                }
                if (fd != null) {
                    try {
                        SystemUtils.closeFd(fd);
                    } catch (IOException e) {
                        // closing failure is ignored
                    }
                }
                // The viewer is launched and the peer gets result 2 in finally, so this happens
                // even when the wait for the descriptor failed or timed out.
                Bundle bundle = msg.getProgressBundle();
                startOfficeIntent(Mirror.getApp(), type, uri, bundle);
                FusionUtils.sendMessageByP2pWithChannel(
                        SimpleEventMessage.syncAppDataToServerResponseMessage(msg.sessionId, 2),
                        deviceId, false);
            }
        });
        return true;
    }

    /**
     * Shows a toast, then opens the app's launcher activity with start_reason set to timeout in
     * the extras. Returns whether that launch succeeded.
     */
    public final boolean handleSyncTimeout(String packageName) {
        ToastUtils.showToastText("对端执行超时, " + packageName);
        Bundle dataBundle = new Bundle();
        dataBundle.putString("start_reason", "timeout");
        return startAppHome(packageName, dataBundle);
    }

    public final boolean handleBrowserMessage(RelayBrowserMessage msg) {
        return startBrowserIntent(msg);
    }

    /**
     * Makes two passes over targetPkgs in list order, each accepting a package whose signature
     * hash matches msg.signature or that passes SystemUtils.isMirrorSignature. The first pass
     * opens msg.uri with ACTION_VIEW in the package; the second launches the package's home
     * activity with the message's data bundle. So a deep link in any accepted package is preferred
     * over a launcher start. Returns false when no package accepts either way.
     */
    public static boolean relayAppIntent(RelayAppIntentMessage msg) {
        Mirror app = Mirror.getApp();
        String expectSignature = msg.signature;
        List<String> targetPackageList = msg.targetPkgs;
        Uri uri = Uri.parse(msg.uri);
        MirrorLogger.debug3(TAG, "startAppIntent-> msg:" + msg);
        Map<String, String> signatureCache = new HashMap<>();
        for (String targetPkg : targetPackageList) {
            String targetSignature = DeviceUtils2.getAppSignatureHash(app, targetPkg);
            // Caches each package's hash so the second pass need not look it up again; a null hash
            // is stored as an empty string.
            signatureCache.put(targetPkg, targetSignature != null ? targetSignature : "");
            boolean signEqual = TextUtils.equals(expectSignature, targetSignature);
            if (signEqual || SystemUtils.isMirrorSignature(app, targetPkg)) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setPackage(targetPkg);
                if (startViewIntent(app, viewIntent, "App:" + targetPkg)) {
                    signatureCache.clear();
                    return true;
                }

            } else if (targetSignature != null && expectSignature != null) {
                MirrorLogger.warn3(TAG, "签名错误，" + targetPkg);
            } else {
                MirrorLogger.warn3(TAG, "未找到应用，" + targetPkg);
            }
        }

        for (String targetPkg : targetPackageList) {
            String targetSignature = signatureCache.get(targetPkg);
            if (targetSignature == null) {
                targetSignature = DeviceUtils2.getAppSignatureHash(app, targetPkg);
            }
            boolean signEqual = TextUtils.equals(expectSignature, targetSignature);
            if (signEqual || SystemUtils.isMirrorSignature(app, targetPkg)) {
                if (startAppHome(targetPkg, msg.getDataBundle())) {
                    signatureCache.clear();
                    return true;
                }
            }
        }
        signatureCache.clear();
        return false;
    }

    /**
     * Opens the document with ACTION_VIEW and read/write uri grants. It first tries the main
     * office package, but only when the support helper reports it usable, and then tries the lite
     * package unconditionally. It shows a toast and returns false if neither starts.
     */
    public static boolean startOfficeIntent(Context context, String type, Uri uri, Bundle dataBundle) {
        MirrorLogger.debug3(TAG, "startOfficeIntent-> uri:" + uri + " type:" + type);
        Intent officeIntent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces every earlier flag, which is why NEW_TASK is added afterwards rather
        // than before.
        officeIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent
                .FLAG_GRANT_READ_URI_PERMISSION);
        officeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        officeIntent.setDataAndType(uri, type);
        officeIntent.putExtras(dataBundle);
        // The helper's extras are merged after the data bundle, so they replace any same-named
        // keys from it.
        WpsSupportUtil.putWpsExtras(officeIntent);
        officeIntent.setPackage("cn.wps.moffice_eng");
        if (WpsSupportUtil.isWpsSupported(context)) {
            context.grantUriPermission("cn.wps.moffice_eng", uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent
                            .FLAG_GRANT_READ_URI_PERMISSION);
            if (startViewIntent(context, officeIntent, "Office:cn.wps.moffice_eng")) {
                return true;
            }
        }

        // The same intent is reused with only its package changed; the lite package also gets a
        // direct grant on the uri before the launch attempt.
        officeIntent.setPackage("cn.wps.moffice_eng.xiaomi.lite");
        context.grantUriPermission("cn.wps.moffice_eng.xiaomi.lite", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (startViewIntent(context, officeIntent, "Office:cn.wps.moffice_eng.xiaomi.lite")) {
            return true;
        }
        ToastUtils.showToastText("没有找到支持打开该类型文件的应用");
        return false;
    }

    /**
     * For an http or https URL, each target package is tried in order with the data bundle as
     * extras, followed by one last launch of the intent as the loop left it. For any other URL,
     * the first target package whose launcher starts wins. Returns false when nothing starts.
     */
    public static boolean startBrowserIntent(RelayBrowserMessage msg) {
        Bundle dataBundle = msg.getDataBundle();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (URLUtil.isNetworkUrl(msg.url)) {
            viewIntent.setData(Uri.parse(msg.url));
            for (String targetPkg : msg.targetPkgs) {
                viewIntent.setPackage(targetPkg);
                viewIntent.putExtras(dataBundle);
                if (startViewIntent(Mirror.getApp(), viewIntent, "Browser:" + targetPkg)) {
                    return true;
                }
            }
            return startViewIntent(Mirror.getApp(), viewIntent, "Browser");
        }
        for (String targetPkg : msg.targetPkgs) {
            if (startAppHome(targetPkg, dataBundle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches only after canHandleIntent finds a receiver, and turns any exception from
     * startActivity into false so callers can move on to their next candidate. The tag appears
     * only in log lines.
     */
    public static boolean startViewIntent(Context context, Intent intent, String tag) {
        if (intent == null || !canHandleIntent(context, intent)) {
            return false;
        }

        try {
            context.startActivity(intent);
            MirrorLogger.info3(TAG, "startViewIntent " + tag);
            return true;
        } catch (Exception e) {
            MirrorLogger.warn3(TAG, "startViewIntent error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the package's launcher intent, adds start_package with a fixed package name to the
     * given bundle, and starts it through startViewIntent. A null bundle is replaced by a new one;
     * otherwise the caller's bundle is modified in place. Returns false when the package has no
     * launcher intent.
     */
    public static boolean startAppHome(String packageName, Bundle bundle) {
        PackageManager pm = Mirror.getApp().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            MirrorLogger.info3(TAG, "startAppHome fail, intent is null, " + packageName);
            return false;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("start_package", "com.xiaomi.mirror");
        launchIntent.putExtras(bundle);
        return startViewIntent(Mirror.getApp(), launchIntent, "Home:" + packageName);
    }

    /**
     * Re-evaluates the icon only on an actual change. Passing null makes updateIconVisibility use
     * the device the icon manager currently shows.
     */
    public void setHandOff(boolean handOff) {
        if (isHandOff != handOff) {
            isHandOff = handOff;
            refreshAppIcon(null);
        }
    }

    /**
     * Repeats of the current state are ignored. The icon is refreshed only when the change
     * concerns the device the icon currently belongs to, and the showing info is pushed again only
     * when the refresh leaves the icon visible.
     */
    public void onRemoteKeyguardChanged(String deviceId, boolean locked) {
        if (isRemoteKeyguardLocked(deviceId) != locked) {
            // Only devices that LyraUtils does not know are recorded; for known devices
            // isRemoteKeyguardLocked keeps deriving the state from RemoteDeviceStatusManager.
            if (!LyraUtils.isDeviceKnown(deviceId)) {
                remoteKeyguardStates.put(deviceId, locked);
            }
            if (TextUtils.equals(deviceId, appIconManager.getTitle())) {
                if (refreshAppIcon(deviceId)) {
                    updateShowingAppIcon(deviceId, mCurrentAppIconInfo);
                }
            }
        }
    }

    /**
     * The peer's relay switch changed: off takes its relay icon down, on refreshes the icon when it
     * is the device the icon shows.
     */
    public void updateRelayStatus(String deviceId, boolean relayEnabled) {
        if (!relayEnabled) {
            stopRelayFor(deviceId);
        } else if (TextUtils.equals(deviceId, appIconManager.getTitle()) && refreshAppIcon(deviceId)) {
            updateShowingAppIcon(deviceId, mCurrentAppIconInfo);
        }
    }

    /**
     * A visibility check that does not force the icon off. It returns whether the icon is now
     * shown, and callers use that to decide whether to push the showing info.
     */
    public boolean refreshAppIcon(String deviceId) {
        return updateIconVisibility(false, deviceId);
    }

    /**
     * Returns true only when the icon should be shown. mustHideIcon stops the icon outright.
     * Otherwise the icon needs hand-off on, the target keyguard unlocked, no car connected locally
     * or on that device, a non-empty and not-hidden current package, and checkHandOffSupport to
     * pass; after that, Lyra support and the unfolded state are checked. Failing the first group
     * calls onError; failing Lyra or the fold check returns false without touching the icon
     * manager.
     */
    public final boolean updateIconVisibility(boolean mustHideIcon, String deviceId) {
        MirrorLogger.debug3(TAG,
                "mustHideIcon " + mustHideIcon + ", mIsHandOff " + isHandOff + ",deviceId=" + deviceId);
        String targetDeviceId = deviceId;
        boolean isShow = false;
        if (mustHideIcon) {
            appIconManager.onStop();
        } else {
            // A null or empty id falls back to the device the icon manager currently shows, so
            // refreshAppIcon(null) re-checks that device.
            if (TextUtils.isEmpty(deviceId)) {
                targetDeviceId = appIconManager.getTitle();
            }

            boolean remoteKeyGuard = isRemoteKeyguardLocked(targetDeviceId);
            // Car connection counts if CarAdapter reports one locally or if the target device's
            // status exists and has carConnected set.
            boolean isCarConnected = CarAdapter.isCarConnected()
                    || (RemoteDeviceStatusManager.getInstance().getDeviceStatus(targetDeviceId) != null
                    && RemoteDeviceStatusManager.getInstance().getDeviceStatus(targetDeviceId).carConnected);
            MirrorLogger.debug3(TAG, targetDeviceId + ", remoteKeyGuard  "
                    + remoteKeyGuard + ",isCarConnected " + isCarConnected);
            MirrorLogger.debug3(TAG, "mCurrentAppIconInfo " + mCurrentAppIconInfo);
            if (isHandOff && !remoteKeyGuard && !isCarConnected &&
                    !TextUtils.isEmpty(mCurrentAppIconInfo.packageName) &&
                    !mCurrentAppIconInfo.isHideIcon &&
                    checkHandOffSupport(mCurrentAppIconInfo.isRelay)) {
                if (LyraUtils.isLyraSupported()) {
                    if (isFolded) {
                        MirrorLogger.debug3(TAG, "folded state");
                        // This return and the one in the Lyra branch below skip removing the
                        // cached event at the end of the method.
                        return false;
                    }
                    List<SubScreenInfo> subScreenList =
                            IconKeeper.getInstance().getSubScreenInfoList();
                    boolean update = true;
                    if (subScreenList.size() == 2) {
                        // with two sub screens, only refresh when the current app is among them
                        update = false;
                        for (SubScreenInfo info : subScreenList) {
                            if (TextUtils.equals(info.getPackageName(), mCurrentAppIconInfo.packageName)) {
                                MirrorLogger.debug3(TAG, "subScreenList size = 2 , need to update");
                                update = true;
                                break;
                            }
                        }
                    } else {
                        MirrorLogger.debug3(TAG, "subScreenList size != 2 , need to update");
                    }
                    if (update) {
                        // Even when onStart is skipped because the current app is on neither sub
                        // screen, the icon is still reported as shown and its exposure is
                        // reported.
                        appIconManager.onStart();
                    }
                    isShow = true;
                    MiReportUtils.reportRelayExpose(mCurrentAppIconInfo);
                } else {
                    MirrorLogger.debug3(TAG, "handoff switch not enable");
                    isShow = false;
                    return false;
                }
            } else {
                isShow = false;
                // onError receives the resolved id, which is the manager's title when deviceId was
                // empty.
                appIconManager.onError(targetDeviceId);
            }
        }

        // Clears the prior-package parameter that showAppIcon stores before switching the current
        // app, once visibility has been decided.
        EventCache.getInstance().removeEvent("758.9.1.1.23564");
        return isShow;
    }

    /**
     * Screen off forces the icon hidden and screen on re-runs the normal checks. Only the device
     * the icon already belongs to is affected, and the showing info is pushed again only when the
     * icon ends up visible.
     */
    public void updateAppIconFromTopic(String deviceId, boolean screenOn) {
        MirrorLogger.debug3(TAG, "updateAppIconVisibleFromTopic " + deviceId + ", screenOn=" + screenOn
                + ", remoteDeviceId=" + appIconManager.getTitle());
        if (TextUtils.equals(deviceId, appIconManager.getTitle())) {
            if (updateIconVisibility(!screenOn, deviceId)) {
                updateShowingAppIcon(deviceId, mCurrentAppIconInfo);
            }
        }
    }

    /**
     * Folding stops the icon at once. Unfolding does nothing by itself; the icon comes back on the
     * next visibility check.
     */
    public void setFolded(boolean folded) {
        if (isFolded != folded) {
            isFolded = folded;
            if (isFolded) {
                appIconManager.onStop();
            }
        }
    }

    /**
     * A positive presentId selects the sub-screen info, otherwise the relay info. When the chosen
     * info differs from mCurrentAppIconInfo, the method records the prior package on the cached
     * event, copies the info into current, and re-checks visibility with desktopMode as the
     * force-hide flag. Unless the info is hidden, it then pushes it to the showing info and gives
     * runOnUi an action: remote mirroring for the sub-screen, or startAdvRelay on the handler
     * thread for the relay.
     */
    public void showAppIcon(String deviceId, int presentId, boolean desktopMode) {
        if (presentId > 0) {
            MirrorLogger.debug3(TAG, "updateShowAppIcon-> mSubScreenAppIconInfo="
                    + mSubScreenAppIconInfo);
            // Sub-screen info needs both a package name and icon bytes; if either is missing, the
            // method returns with nothing changed.
            if (TextUtils.isEmpty(mSubScreenAppIconInfo.packageName)
                    || mSubScreenAppIconInfo.iconData == null) {
                MirrorLogger.warn3(TAG, "updateShowAppIcon error, mSubScreenAppIconInfo-> "
                        + mSubScreenAppIconInfo);
                return;
            }

            if (Objects.equals(mSubScreenAppIconInfo, mCurrentAppIconInfo)) {
                return;
            }

            EventCache.getInstance().putEventParam(
                    "758.9.1.1.23564", "priorAppPackage",
                    mCurrentAppIconInfo.packageName);
            mCurrentAppIconInfo.copyFrom(mSubScreenAppIconInfo);
            updateIconVisibility(desktopMode, deviceId);

            if (!mSubScreenAppIconInfo.isHideIcon) {
                updateShowingAppIcon(deviceId, mSubScreenAppIconInfo);
                String shownPackage = mShowingAppIconInfo.packageName;
                // Display type 7 mirrors the package captured here, not whatever the showing info
                // holds when the action runs.
                appIconManager.runOnUi(() -> MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(
                        deviceId, 7, shownPackage), shownPackage);
            }
            return;
        }
        MirrorLogger.debug3(TAG, "updateShowAppIcon-> mRelayAppIconInfo="
                + mRelayAppIconInfo);
        // When equals reports a match but the process names differ, both current and showing
        // copies take the new info so a later relay requests the new process. No visibility change
        // or new action follows.
        if (Objects.equals(mRelayAppIconInfo, mCurrentAppIconInfo)) {
            if (!TextUtils.equals(mRelayAppIconInfo.processName, mCurrentAppIconInfo.processName)) {
                mCurrentAppIconInfo.copyFrom(mRelayAppIconInfo);
                mShowingAppIconInfo.copyFrom(mRelayAppIconInfo);
            }
            MirrorLogger.debug3(TAG, "updateShowAppIcon-> equal return");
            return; // equal
        }

        EventCache.getInstance().putEventParam(
                "758.9.1.1.23564", "priorAppPackage",
                mCurrentAppIconInfo.packageName);
        mCurrentAppIconInfo.copyFrom(mRelayAppIconInfo);
        updateIconVisibility(desktopMode, deviceId);

        if (mRelayAppIconInfo.isHideIcon) {
            MirrorLogger.debug3(TAG, "updateShowAppIcon-> isHideIcon return");
            return;
        }

        updateShowingAppIcon(deviceId, mRelayAppIconInfo);
        // Package and name are captured now because the action can run after mShowingAppIconInfo
        // has been overwritten by a newer message.
        String shownPackage = mShowingAppIconInfo.packageName;
        String shownAppName = mShowingAppIconInfo.appName;
        // The action hops to the handler thread because startAdvRelay can block for up to 30
        // seconds waiting for a connection.
        appIconManager.runOnUi(() -> handler.post(() -> {
            startAdvRelay(shownPackage, shownAppName, deviceId);
        }), shownPackage);
    }

    /**
     * Decides between relaying and mirroring. Relaying needs the showing info's isRelay flag, and
     * for one fixed package it also needs that package installed here; international builds never
     * relay. When relaying is not possible, a toast is shown and remote mirroring with display
     * type 7 starts for the package.
     */
    private void startAdvRelay(String shownPackage, String shownAppName, String deviceId) {
        MirrorLogger.info3(TAG, "scheduleRelayApp, mShowingAppIconInfo=" + mShowingAppIconInfo);
        boolean canRelay;
        if (mShowingAppIconInfo.isRelay) {
            if ("com.miui.notes".equals(shownPackage)) {
                try {
                    Mirror.getApp().getPackageManager().getPackageInfo(shownPackage, 0);
                    canRelay = true;
                } catch (PackageManager.NameNotFoundException e) {
                    MirrorLogger.debug3(TAG, "app " + shownPackage + " is not installed, goto sub screen.");
                    canRelay = false;
                }
            } else {
                canRelay = true;
            }
        } else {
            canRelay = false;
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            canRelay = false;
        }

        if (canRelay) {
            MiReportUtils.reportDockJump(shownPackage, shownAppName, canRelay);
            // When DeviceRegistry has a channel binding, the request goes straight through it.
            // Only without one does the code look for a terminal or a Lyra cast device.
            if (!sendRelayPacket(deviceId)) {
                Terminal terminal =
                        ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
                // carActive is evaluated only without a terminal: Lyra must exist and be
                // available, and its cast server must have info for the device.
                boolean carActive = false;
                if (terminal == null) {
                    LyraManager lyraManager = LyraManager.getInstance();
                    carActive = lyraManager != null && lyraManager.isAvailable()
                            && lyraManager.getCastServer().getDeviceInfo(deviceId) != null;
                }
                if (terminal == null && !carActive) {
                    ToastUtils.showToastText("terminal is null, " + shownPackage);
                } else {
                    // For an advanced connection with a terminal, the method waits up to 30
                    // seconds for the group session and stops with a toast on any non-zero state.
                    // Without a terminal, an unconnected cast device gets ChannelCallback
                    // registered and a phone-to-car connection started, and the relay resumes in
                    // onChannelCreateSuccess.
                    if (mShowingAppIconInfo.isAdvConnection) {
                        if (terminal != null) {
                            AdvConnectionReference ref =
                                    ConnectionManagerImpl.getInstance().getGroupSessionForAdv(terminal);
                            int status = ref.awaitState(30000L);
                            if (status != 0) {
                                ToastUtils.showToastText("开启高级连接失败，" + shownPackage);
                                return;
                            }
                        } else if (!LyraManager.getInstance().getCastServer().isDeviceConnected(deviceId)) {
                            registerChannelListener(deviceId);
                            ConnectHelper.getInstance().connectCarFromPhone(deviceId);
                            return;
                        }
                    } else if (carActive
                            && !LyraManager.getInstance().getCastServer().isDeviceConnected(deviceId)) {
                        registerChannelListener(deviceId);
                        LyraManager.getInstance().getCastServer().connectDevice(deviceId, false);
                        return;
                    }
                    // Reached once a connection is ready. carActive selects the cast-server path
                    // in executeRelay and is always false when a terminal exists.
                    executeRelay(carActive, deviceId);
                }
            }
        } else {
            ToastUtils.showToastText("尝试启动镜像");
            MirrorDisplayHelper.getInstance().startRemoteMirrorDisplay(deviceId, 7, shownPackage);
        }
    }

    /**
     * Turns a peer's foreground-app report into mRelayAppIconInfo and shows it. Two guards drop
     * the message: an unregister for the app that the enabled icon already shows for this peer,
     * and, while screen mirroring is disabled, an app that AppSupportUtils does not support on the
     * sub screen.
     */
    public void handleRelayAppMessage(String remoteDeviceId, RelayAppMessage msg, String processName) {
        // The peer's supportPin flag is stored before the guards, so it is updated even for
        // messages that are dropped.
        BooleanFlagStore.setFlag(remoteDeviceId, msg.supportPin);
        String desc;
        String pkgBearString = MiscUtils.stripTildeSuffix(msg.processName);

        if (!TextUtils.isEmpty(pkgBearString) && msg.isRelay && msg.unregisterRelay &&
            appIconManager.isEnabled() &&
            TextUtils.equals(remoteDeviceId, appIconManager.getTitle()) &&
            TextUtils.equals(pkgBearString, appIconManager.getSubtitle())) {
            MirrorLogger.debug3(TAG, "ignore unregister relay message: " + pkgBearString);
            return;
        }

        if (pkgBearString != null
                && !DragDropUtils.isScreenMirrorEnabled()
                && !AppSupportUtils.isSupportSubScreen(pkgBearString)) {
            MirrorLogger.debug3(TAG, "run in old rom,and app not support old whitelist : " + pkgBearString);
            return;
        }
        // An empty description falls back to the app name, so the icon always has a label when
        // appName is set.
        if (TextUtils.isEmpty(msg.description)) {
            desc = msg.appName;
        } else {
            desc = msg.description;
        }
        // The advanced-connection flag is kept only when the local terminal is not an Android
        // phone.
        mRelayAppIconInfo.setAll(remoteDeviceId, 0,
                msg.processName, msg.appName, msg.appIcon,
                msg.isRelay, msg.isHideIcon, msg.isAdvConnection() &&
                        !ConnectionManagerImpl.getInstance().getLocalTerminal().isAndroidPhone(),
                desc, processName, msg.iconBitmap, msg.supportHandoff);

        // One fixed package is always marked hidden, whatever the peer sent, so showAppIcon never
        // pushes it to the icon.
        if ("com.miui.home".equals(mRelayAppIconInfo.packageName)) {
            mRelayAppIconInfo.isHideIcon = true;
        }
        // desktopMode becomes showAppIcon's force-hide flag: on a relay connection, a report of a
        // non-relay app hides the icon.
        boolean desktopMode = FusionUtils.isRelayConnected(remoteDeviceId)
                && !msg.isRelay;
        // record local track time
        if (msg.trackTime != null) {
            // Records the peer's start and send times together with the local receive time, for
            // this device's event timing.
            EventCache.getInstance().recordEventTimes(remoteDeviceId, msg.trackTime.startTime,
                    msg.trackTime.sendTime, msg.receiveTime);
        }
        // The sink screen id decides between the sub-screen and relay handling in showAppIcon.
        showAppIcon(remoteDeviceId, SinkViewController.getInstance().getSinkScreenId(), desktopMode);

        EventCache.getInstance().removeEvent("758.9.1.1.23564");
    }

    /**
     * Copies iconInfo into mShowingAppIconInfo, skipping the copy when the caller passes that
     * object itself, and gives the icon manager a bitmap. It prefers the held bitmap, then the
     * icon bytes, then iconCache by package. If none exists, it shows the icon without a bitmap
     * and asks the peer for one; an empty package name aborts before anything is shown.
     */
    public final void updateShowingAppIcon(String deviceId, AppIconInfo iconInfo) {
        if (iconInfo != mShowingAppIconInfo) {
            mShowingAppIconInfo.copyFrom(iconInfo);
        }
        MirrorLogger.debug3(TAG, "updateShowingAppIcon-> start");
        Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        Bitmap bmp = mShowingAppIconInfo.appIcon;
        MirrorLogger.debug3(TAG, "updateShowingAppIcon-> bmp == null : "
                + (bmp == null));
        if (bmp == null) {
            ByteString icon = mShowingAppIconInfo.iconData;
            if (icon != null && !icon.isEmpty()) {
                bmp = ImageUtils.decodeBytes(mShowingAppIconInfo.iconData);
            } else {
                String pkg = mShowingAppIconInfo.packageName;
                if (TextUtils.isEmpty(pkg)) {
                    MirrorLogger.error3(TAG, "package name is empty.");
                    return;
                }
                bmp = iconCache.get(pkg);
                if (bmp == null) {
                    appIconManager.onShare(mShowingAppIconInfo.packageName, null,
                            mShowingAppIconInfo.description,
                            mShowingAppIconInfo.deviceDisplayName,
                            FusionUtils.getDeviceTypeCode(deviceId), deviceId,
                            mShowingAppIconInfo.isSupportHandoff);
                    // Without a terminal no request is sent, and the icon stays without a bitmap.
                    if (terminal != null) {
                        RemoteSyncDataMessage iconRequest = RemoteSyncDataMessage.getRelayAppIcon(
                                mShowingAppIconInfo.packageName);
                        MessageManagerImpl.get().send(iconRequest, terminal,
                                new MessageManager.SendCallback() {
                                    // Send failures are ignored; the icon simply keeps no bitmap.
                                    @Override
                                    public void onException(RemoteDevice device, Throwable e) {
                                    }

                                    @Override
                                    public void onReply(RemoteDevice device, Message remoteMsg) {
                                        if (remoteMsg instanceof RemoteSyncDataMessage) {
                                            RemoteSyncDataMessage res =
                                                    (RemoteSyncDataMessage) remoteMsg;
                                            if (res.event == RemoteSyncDataMessage.TYPE_GET_RELAY_APP_ICON_RESPONSE) {
                                                // The reply's own package name keys the cache and
                                                // the onThumbnail call, so a late reply still lands
                                                // under the app it was requested for.
                                                String pkg = res.packageName;
                                                Bitmap bmp = ImageUtils.decodeBytes(res.appIcon);
                                                if (bmp != null) {
                                                    // The 200-entry limit only stops caching; the
                                                    // decoded bitmap is passed to the icon manager
                                                    // either way.
                                                    if (getIconCache(RelayAppRemoteHelper.this).size() < MAX_ICON_CACHE_SIZE) {
                                                        getIconCache(RelayAppRemoteHelper.this).put(pkg, bmp);
                                                    }
                                                    appIconManagerOf(RelayAppRemoteHelper.this).onThumbnail(pkg, bmp);
                                                }
                                            }
                                        }
                                    }
                                });
                    }
                    return;
                }
            }
        }
        MirrorLogger.debug3(TAG, "updateShowingAppIcon-> updateIcon");
        appIconManager.onShare(mShowingAppIconInfo.packageName, bmp,
                mShowingAppIconInfo.description,
                mShowingAppIconInfo.deviceDisplayName,
                FusionUtils.getDeviceTypeCode(deviceId), deviceId,
                mShowingAppIconInfo.isSupportHandoff);
    }

    /**
     * Drops every cached peer icon, so the next showing of any app requests its icon again.
     */
    public void clearIconCache() {
        if (iconCache.isEmpty()) {
            return;
        }
        iconCache.clear();
    }

    /**
     * Used by ChannelCallback's delayed release: a callback releases the channel only if no newer
     * listener has replaced it since.
     */
    private void releaseChannelIfCurrent(ChannelCreateListener listener) {
        if (channelListener == listener) {
            releaseChannel();
        }
    }

    /**
     * Unregisters the current listener from the cast server and forgets it; a second call finds
     * null and does nothing.
     */
    public void releaseChannel() {
        if (channelListener != null) {
            LyraManager.getInstance().getCastServer()
                    .removeChannelCallback(channelListener);
            channelListener = null;
        }
    }


    /**
     * 执行接力操作
     */
    public final void executeRelay(boolean isHandOffRelay, String deviceId) {
        ToastUtils.showToastText("执行接力：" + mShowingAppIconInfo.packageName);
        // With the hand-off flag, a sync request for the showing app's process goes through the
        // Lyra cast server; otherwise MessageManagerImpl sends the sync request to the device.
        if (isHandOffRelay) {
            SimpleEventMessage message = SimpleEventMessage.syncAppDataFromRemote(mShowingAppIconInfo.processName);
            if (mShowingAppIconInfo.isAdvConnection) {
                LyraManager.getInstance().getCastServer().sendMessage(message, deviceId);
            } else {
                LyraManager.getInstance().getCastServer().sendMessage(message, deviceId);
            }
        } else {
            MessageManagerImpl.get().sendSyncAppDataMessage(mShowingAppIconInfo.processName, deviceId);
        }
    }

    /**
     * Static bridge used by ChannelCallback. isSendApp is passed on as executeRelay's hand-off
     * flag.
     */
    public static void relayFor(RelayAppRemoteHelper relayAppRemoteHelper,
            boolean isSendApp, final String deviceId) {
        relayAppRemoteHelper.executeRelay(isSendApp, deviceId);
    }

    /**
     * Sends the sync request for the showing process over the device's channel binding, if
     * DeviceRegistry has one. useCar is the inverse of the showing info's advanced-connection
     * flag, and the packet has no send or progress callback. Returns true once the packet is
     * handed to the binding, without waiting for delivery.
     */
    public final boolean sendRelayPacket(final String deviceId) {
        ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
        if (binding != null) {
            boolean useCar = !mShowingAppIconInfo.isAdvConnection;
            final Message message = SimpleEventMessage.syncAppDataFromRemote(mShowingAppIconInfo.processName);
            binding.sendPacketWithOptions(new OutgoingPacket() {
                @Override
                public MessageSendCallback getTarget() {
                    return null;
                }

                @Override
                public Packet getPacket() {
                    // The packet is built from the message lazily, when the binding asks for it.
                    return LyraUtils.packetFromBytes(message);
                }

                @Override
                public PacketTransferProgressCallback getProgressCallback() {
                    return null;
                }

                @Override
                public int getClassType() {
                    return message.getClassType();
                }
            }, useCar, true);
            return true;
        }
        return false;
    }

    /**
     * Static accessor used by the icon-request reply callback to reach the cache of this instance.
     */
    public static ConcurrentHashMap<String, Bitmap> getIconCache(RelayAppRemoteHelper relayAppRemoteHelper) {
        return relayAppRemoteHelper.iconCache;
    }

    public RelayIconManager getAppIconManager() {
        return appIconManager;
    }

    /**
     * Static accessor used by the icon-request reply callback to reach this instance's icon
     * manager.
     */
    public static RelayIconManager appIconManagerOf(RelayAppRemoteHelper relayAppRemoteHelper) {
        return relayAppRemoteHelper.appIconManager;
    }

    /**
     * Prefers the held bitmap and decodes the icon bytes only when there is none; returns null
     * when neither is present.
     */
    public Bitmap getSubScreenIcon() {
        Bitmap res = mSubScreenAppIconInfo.appIcon;
        if (res == null) {
            ByteString icon = mSubScreenAppIconInfo.iconData;
            if (icon != null) {
                res = ImageUtils.decodeBytes(icon);
            }
        }
        return res;
    }

    public String getSubScreenAppName() {
        return mSubScreenAppIconInfo.appName;
    }

    public String getShowingAppName() {
        return mShowingAppIconInfo.appName;
    }

    public String getSubScreenPackage() {
        return mSubScreenAppIconInfo.packageName;
    }

    /**
     * Asks the icon manager to refresh its dock status using the application context.
     */
    public void keepAlive() {
        appIconManager.refreshDockStatus(Mirror.getApp());
    }

    /**
     * Progress 2 marks the relay as in progress; handleRelayMessage sets 1 when a relay finishes
     * successfully.
     */
    public void setRelayState() {
        appIconManager.onProgress(2);
    }

    public void stopRelay() {
        appIconManager.onStop();
    }

    /**
     * Calls onError for the device, the same call updateIconVisibility makes when the icon must
     * not show; updateRelayStatus uses it when a peer turns relay off.
     */
    public void stopRelayFor(String deviceId) {
        appIconManager.onError(deviceId);
    }

    /**
     * Replaces any previous listener so only one pending callback stays registered from here.
     * ChannelCallback releases it 50 ms after either outcome.
     */
    public final void registerChannelListener(String remoteDeviceId) {
        if (channelListener != null) {
            LyraManager.getInstance().getCastServer().removeChannelCallback(channelListener);
            channelListener = null;
        }
        this.channelListener = new ChannelCallback(remoteDeviceId);
        LyraManager.getInstance().getCastServer().addChannelCallback(channelListener);
    }

    /**
     * Devices that DeviceUtils2 does not report as non-pads accept any app; all other devices
     * accept only apps flagged for relay.
     */
    public final boolean checkHandOffSupport(boolean isRelay) {
        if (!DeviceUtils2.isNotPad()) {
            return true;
        }
        return isRelay;
    }

    /**
     * Resolution order: an empty id counts as unlocked, then the local map decides, then the
     * device's keyguardOpenStatus inverted, and a device without status counts as unlocked.
     */
    public boolean isRemoteKeyguardLocked(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(TAG, "remoteKeyguard deviceId is null.");
            return false;
        }
        Boolean locked = remoteKeyguardStates.get(deviceId);
        if (locked != null) {
            return locked;
        }
        DeviceStatus2 status = RemoteDeviceStatusManager.getInstance().getDeviceStatus(deviceId);
        if (status == null) {
            return false;
        }

        return !status.keyguardOpenStatus;
    }
}
