/*
 * Keeps a registry of relay callbacks from app processes and turns relay bundles from those apps
 * into host updates and messages to a peer device. Incoming bundles are queued by handleRelayAck,
 * handleRelaySync and handleRelayCommand as 200 ms delayed messages on a private background
 * handler, which dispatches them to showRelayData, syncRelayData or cancelRelayData. A sync round
 * starts with notifyAppRelay, which records the peer id, process name, session id and start time
 * and asks matching callbacks for data. Those fields then gate later sync bundles, and a 2 second
 * timeout answers the peer if no sync succeeds. File relays to Android phones may first open a
 * separate connection that RelayOfficeCallback completes; the pending-connection field and its
 * timer are changed only on the handler thread.
 */
package com.xiaomi.mirror.relay;

import relaydata.AppIntentRelayData;
import relaydata.BrowserRelayData;
import relaydata.FileRelayData;

import app.remote.ResourceManagerImpl;

import app.support.AppSupportUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RelayCallback;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.RelayAppIntentMessage;
import com.xiaomi.mirror.message.RelayAppMessage;
import com.xiaomi.mirror.message.RelayBrowserMessage;
import com.xiaomi.mirror.message.RelayOfficeMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.os.Build;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiscUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.report.CodeLabel;
import app.report.MiReportUtils;
import app.common.ReportUtils;
import app.subscreen.PermissionHelper;
import mirror.display.TaskStackManager;

/**
 * Tracks app relay callbacks and forwards relay data to the peer device.
 */
public class AppRelayHelper {
    /**
     * Packages skipped only on tablets, because isIgnoredPackage also requires Build.IS_TABLET;
     * the static initializer fills it once.
     */
    public static final List ignoredPackages = new ArrayList<>();
    /**
     * Message codes for RelayHandler, which switches on literal values and uses 2 for sync, so
     * these must stay equal to its cases.
     */
    private static final int SHOW_RELAY_DATA = 1;
    private static final int CANCEL_RELAY_DATA = 3;
    /**
     * Delay applied to every queued relay bundle before the handler processes it.
     */
    private static final long RELAY_MSG_DELAY = 200L;
    /**
     * Read when relay_data_type is absent; the handlers drop the bundle whenever
     * RelayDataTypes.fromValue returns null for the value read.
     */
    private static final int RELAY_DATA_TYPE_NONE = -1;
    /**
     * Codes passed as the dataType argument of RelayHost.updateRelayData.
     */
    private static final int DATA_TYPE_BROWSER = 1;
    private static final int DATA_TYPE_FILE = 2;
    private static final int DATA_TYPE_APP_INTENT = 3;
    private final RelayHandler handler;
    /**
     * Stripped package names, added on a package's first successful registerRelayCallback and
     * removed by unregisterRelayCallback; show, sync and cancel bundles for packages outside this
     * list are dropped.
     */
    private final CopyOnWriteArrayList relayPackages = new CopyOnWriteArrayList();
    private final RelayHost host;
    /**
     * Callbacks registered with their full process name as cookie, which notifyRelayData and
     * isSameRelayMessage match against.
     */
    private final RemoteCallbackList relayCallbacks = new RemoteCallbackList();
    /**
     * Last file bundle that carried a file URI, cached by applyShowRelayData and reused when a
     * later show or sync bundle for the app arrives without one.
     */
    private FileRelayData lastFileRelayData;
    /**
     * True only while notifyAppRelay is notifying callbacks; syncRelayData resets the session
     * fields only when it is false.
     */
    private boolean isSyncing = false;
    /**
     * Session state written by notifyAppRelay: the process asked for data, the peer id used for
     * every outgoing message, the session id copied into each message, and the start time that
     * handleRelaySync measures its 2 second window from.
     */
    private String syncProcessName;
    private String deviceId;
    private long syncSessionId;
    private long syncStartTime;
    /**
     * Latest relay message, set from outside; its stripped process name ties it to a package for
     * the cached-file check, callback upgrades and isRelayedPackage.
     */
    private RelayAppMessage lastRelayMessage;
    /**
     * Runs 2 seconds after notifyAppRelay unless a successful doSyncRelayData removes it first; it
     * sends the peer a sync response event carrying the process name and session id, so a failed
     * or missing sync still gets an answer.
     */
    private final Runnable syncTimeoutRunnable = () -> {
        isSyncing = false;
        SimpleEventMessage msg = new SimpleEventMessage();
        msg.event = SimpleEventMessage.TYPE_SYNC_APP_DATA_TO_CLIENT_RESPONSE;
        msg.strValue = syncProcessName;
        msg.sessionId = syncSessionId;
        FusionUtils.sendMessage(msg, deviceId);
    };
    /**
     * Connection being opened for a file relay to an Android phone; while it is non-null,
     * doSyncRelayData does not start another.
     */
    private AdvConnectionReference pendingWpsConnection;
    /**
     * Releases and clears the pending connection; it is posted 20 seconds out while a connection
     * is pending or in use, and handleRelayResult runs it early once the peer reports completion.
     */
    private final Runnable wpsConnectTimeoutRunnable = () -> {
        if(pendingWpsConnection != null) {
            pendingWpsConnection.release();
        }
        pendingWpsConnection = null;
    };
    static {
        ignoredPackages.add("tv.danmaku.bili");
    }

    /**
     * Starts a dedicated background thread whose looper runs every queued show, sync and cancel
     * step plus the timeout runnables, so these steps never run at the same time.
     */
    public AppRelayHelper(RelayHost host) {
        HandlerThread thread = new HandlerThread("AppRelayHelper",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new RelayHandler(thread.getLooper(), this);
        this.host = host;
    }

    /**
     * Holds the helper strongly and hands the Bundle in msg.obj to the private method matching
     * msg.what; codes other than 1, 2 and 3 are ignored.
     */
    public static final class RelayHandler extends Handler {
        final AppRelayHelper helper;

        RelayHandler(Looper looper, AppRelayHelper helper) {
            super(looper);
            this.helper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MirrorLogger.debug3("AppRelayHelper:Handler", "handleMessage-> SHOW_RELAY_DATA");
                    Bundle showBundle = (android.os.Bundle) msg.obj;
                    helper.showRelayData(showBundle);
                    break;
                case 2:
                    MirrorLogger.debug3("AppRelayHelper:Handler", "handleMessage-> SYNC_RELAY_DATA");
                    final Bundle bundle = (Bundle) msg.obj;
                    helper.syncRelayData(bundle);
                    break;
                case 3:
                    MirrorLogger.debug3("AppRelayHelper:Handler", "handleMessage-> CANCEL_RELAY_DATA");
                    Bundle cancelBundle = (android.os.Bundle) msg.obj;
                    helper.cancelRelayData(cancelBundle);
                    break;
            }
        }
    }

    // Accessors used by RelayOfficeCallback.
    Handler getHandler() {
        return handler;
    }

    void setPendingWpsConnection(AdvConnectionReference connection) {
        pendingWpsConnection = connection;
    }

    String getDeviceId() {
        return deviceId;
    }

    Runnable getWpsConnectTimeoutRunnable() {
        return wpsConnectTimeoutRunnable;
    }

    /**
     * On non-tablets every package passes; a null pkg is never ignored because the list holds no
     * null.
     */
    public static boolean isIgnoredPackage(String pkg) {
        return Build.IS_TABLET && ignoredPackages.contains(pkg);
    }

    /**
     * Calls onConnected or onDisconnected on each registered callback. A RemoteException from one
     * callback is logged and the rest are still called. finishBroadcast still runs.
     */
    public void notifyRelayState(boolean connected) {
        // beginBroadcast and finishBroadcast must be paired and cannot overlap, so broadcasts and
        // registration changes all take this same class lock.
        synchronized (RelayAppLocalHelper.class) {
            int size = relayCallbacks.beginBroadcast();
            for(int i = 0; i < size; i++) {
                try {
                    RelayCallback callback = (RelayCallback) relayCallbacks.getBroadcastItem(i);
                    if (callback != null) {
                        if(connected) {
                            callback.onConnected();
                        } else {
                            callback.onDisconnected();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            relayCallbacks.finishBroadcast();
        }
    }

    /**
     * Sends the peer's platform and id to every callback whose cookie starts with the stripped
     * processName, followed by nothing, '~' or ':'. This reaches each registered process of the
     * app itself.
     */
    public void notifyRelayData(String processName, String deviceId) {
        MirrorLogger.info3("AppRelayHelper", "processName=" + processName +
                "deviceId=" + deviceId);
        // The same bundle object is handed to every matching callback.
        Bundle bundle = new Bundle();
        bundle.putString("device_platform", FusionUtils.getDeviceBrand(
                deviceId));
        bundle.putString("device_id", deviceId);
        String stripProcessName = MiscUtils.stripTildeSuffix(processName);
        synchronized (RelayAppLocalHelper.class) {
            int hostNumbers = relayCallbacks.beginBroadcast();
            MirrorLogger.info3("AppRelayHelper", "relayCallback num=" + hostNumbers);
            for(int i = 0; i < hostNumbers; i++) {
                try {
                    RelayCallback callback = (RelayCallback) relayCallbacks.getBroadcastItem(i);
                    String callbackProcess = (String) relayCallbacks.getBroadcastCookie(i);
                    // Example: with stripped name com.a, cookies com.a, com.a:push and com.a~7
                    // match, while com.ab fails because the character at index 5 is b; the length
                    // test comes first, so charAt never reads past the end.
                    if (callback != null && callbackProcess != null &&
                            callbackProcess.startsWith(stripProcessName) &&
                            (callbackProcess.length() == stripProcessName.length() ||
                            "~:".indexOf(callbackProcess.charAt(stripProcessName.length())) >= 0)) {
                        callback.onRelayData(bundle);
                    }
                } catch (RemoteException e) {
                    // As in notifyRelayState, one failing callback does not stop the rest.
                    e.printStackTrace();
                }
            }
            relayCallbacks.finishBroadcast();
        }
    }

    /**
     * Runs on the handler thread; drops null bundles, ignored packages and unlisted packages
     * before applyShowRelayData checks the foreground app and the data type.
     */
    private void showRelayData(Bundle bundle) {
        if (bundle == null) {
            MirrorLogger.warn3("AppRelayHelper", "showRelayData,bundle is null");
            return;
        }
        String packageName = bundle.getString("relay_package_name");
        if (isIgnoredPackage(packageName)) {
            MirrorLogger.debug3("AppRelayHelper",
                    "showRelayData ignore " + packageName);
            return;
        }
        if (!relayPackages.contains(packageName)) {
            MirrorLogger.debug3("AppRelayHelper", "showRelayData ignore " + packageName +
                    ", not in relay list.");
            return;
        }
        applyShowRelayData(bundle);
    }

    /**
     * Requires the bundle's package to be the host's current running app, then reports the data to
     * the host with isRelaying true; the label is the intent description, the file name or the
     * browser URL.
     */
    private void applyShowRelayData(Bundle bundle) {
        String packageName = bundle.getString("relay_package_name");
        if (!TextUtils.equals(packageName, host.getCurrentRunApp())) {
            MirrorLogger.info3("AppRelayHelper", "showRelayData ignore, packageName=" +
                    packageName + ", currentRunApp=" + host.getCurrentRunApp()
            );
            return;
        }
        RelayDataTypes.DataType dataType = RelayDataTypes.fromValue(bundle
                .getInt("relay_data_type", RELAY_DATA_TYPE_NONE));
        if (dataType == null) {
            MirrorLogger.warn3("AppRelayHelper", "showRelayData ignore, dataType is null");
            return;
        }

        int appPid;
        String app_pkg;
        switch (dataType) {
            case APP_INTENT:
                AppIntentRelayData appIntentData =
                        RelayUtils.parseIntentBundle(bundle);
                MirrorLogger.debug3("AppRelayHelper", "showRelayData-> pkgs:" +
                        appIntentData.targetPkgs
                        + "  description:" + appIntentData.description);
                host.updateRelayData(appIntentData.packageName,
                        appIntentData.pid,
                        DATA_TYPE_APP_INTENT,
                        appIntentData.description,
                        true
                );
                break;
            case FILE:
                FileRelayData wpsData = RelayUtils.parseFileBundle(bundle);
                // A bundle with a URI grants the target package access, looks up the file info for
                // its name (null info gives a null label) and becomes the cached
                // lastFileRelayData.
                if (wpsData.fileUri != null) {
                    appPid = wpsData.pid;
                    app_pkg = wpsData.packageName;
                    ClipDataMessage.FileInfo fileInfo = buildFileInfo(wpsData);
                    host.updateRelayData(app_pkg,
                            appPid,
                            DATA_TYPE_FILE,
                            fileInfo != null ? fileInfo.name : null,
                            true
                    );
                    lastFileRelayData = wpsData;
                } else {
                    // Without a URI, the cache is reused only when lastRelayMessage belongs to
                    // this package and the cached data came from the same pid; otherwise the host
                    // gets no update and only a log line is written.
                    RelayAppMessage lastMessage = lastRelayMessage;
                    if (lastMessage != null && TextUtils.equals(packageName,
                            MiscUtils.stripTildeSuffix(lastMessage.processName))) {
                        FileRelayData lastWpsData = lastFileRelayData;
                        if(lastWpsData != null && lastWpsData.fileUri != null &&
                                lastWpsData.pid == wpsData.pid) {
                            MirrorLogger.debug3(
                                    "AppRelayHelper", "use cache data");
                            ClipDataMessage.FileInfo info = buildFileInfo(lastFileRelayData);
                            host.updateRelayData(wpsData.packageName, lastFileRelayData.pid,
                                    DATA_TYPE_FILE, info != null ? info.name : null,
                                    true
                            );
                            break;
                        }
                    }
                    MirrorLogger.debug3("AppRelayHelper", "fileUri is null");
                }
                break;
            case BROWSER:
                BrowserRelayData browserData =
                        RelayUtils.parseBrowserBundle(bundle);
                int urlType = browserData.urlType;
                // urlType 0 passes the URL as the label; any other type updates the host with a
                // null label.
                if (urlType == 0) {
                    appPid = browserData.pid;
                    app_pkg = browserData.packageName;

                    host.updateRelayData(app_pkg,
                            appPid,
                            DATA_TYPE_BROWSER,
                            browserData.url,
                            true
                    );
                } else {
                    host.updateRelayData(browserData.packageName,
                            browserData.pid,
                            DATA_TYPE_BROWSER,
                            null,
                            true
                    );
                }
        }

    }

    /**
     * Runs on the handler thread and reports the outcome of doSyncRelayData through two analytics
     * events. Ignored or unlisted packages return before anything is reported, while a null bundle
     * is reported as a failure with a null package name.
     */
    private void syncRelayData(Bundle bundle) {
        CodeLabel codeLabel;
        if (bundle == null) {
            MirrorLogger.warn3("AppRelayHelper", "syncRelayData,bundle is null");
            codeLabel = new CodeLabel(CodeLabel.TYPE_FIRST, "syncRelayData,bundle is null");
        } else {
            String packageName = bundle.getString("relay_package_name");
            if (isIgnoredPackage(packageName)) {
                MirrorLogger.debug3("AppRelayHelper",
                        "syncRelayData ignore " + packageName);
                return;
            }
            if (!this.relayPackages.contains(packageName)) {
                MirrorLogger.debug3("AppRelayHelper",
                        "syncRelayData ignore " + packageName + ", not in relay list.");
                return;
            }
            codeLabel = this.doSyncRelayData(bundle);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("app_package_name", bundle == null ? null : bundle.getString("relay_package_name"));
        // A result code of 0 counts as success; any other code is reported as failure, with the
        // label as its reason.
        params.put("relay_result", codeLabel.getCode() == 0 ? "成功" : "失败");
        params.put("fail_reason", codeLabel.getLabel());
        MiReportUtils.reportPeerEvent(this.deviceId, "relay", "758.9.0.1.21242",
                params);
        HashMap<String, String> dauParams = new HashMap<>();
        dauParams.putAll(params);
        dauParams.put("action", "relay");
        ReportUtils.trackWithTip("smarthub_dau", "758.9.4.1.21290",
                dauParams);
        // isSyncing is cleared at the end of startSync, so the session fields are reset after
        // every successful sync. A failed sync keeps them for the timeout message.
        if (!this.isSyncing && codeLabel.getCode() == 0) {
            MirrorLogger.debug3("AppRelayHelper", "reset currentSyncProcess");
            this.syncProcessName = null;
            this.syncStartTime = 0L;
            this.syncSessionId = 0L;
        }
    }

    /**
     * Sends the bundle's data to the peer as the message type matching relay_data_type, tagged
     * with the current session id. Paths that break out of the switch cancel the sync timeout and
     * return a default CodeLabel, including the one that only restarts a pending connection timer.
     * Each failure returns a second-type label and leaves the timeout posted, so the peer still
     * gets the timeout response.
     */
    private CodeLabel doSyncRelayData(Bundle bundle) {
        String packageName = bundle.getString("relay_package_name");
        String stripTildeSuffix = MiscUtils.stripTildeSuffix(this.syncProcessName);
        // The bundle must come from the package named in the current sync session.
        if (!TextUtils.equals(packageName, stripTildeSuffix)) {
            MirrorLogger.info3("AppRelayHelper", "syncRelayData ignore, packageName=" + packageName + ", currentSyncPkg=" + stripTildeSuffix);
            return new CodeLabel(CodeLabel.TYPE_SECOND, "syncRelayData ignore, packageName not equal");
        } else {
            int dataTypeValue = bundle.getInt("relay_data_type", RELAY_DATA_TYPE_NONE);
            RelayDataTypes.DataType dataType = RelayDataTypes.fromValue(dataTypeValue);
            if (dataType == null) {
                MirrorLogger.warn3("AppRelayHelper", "syncRelayData ignore, dataType is null");
                return new CodeLabel(CodeLabel.TYPE_SECOND, "syncRelayData ignore, dataType is null");
            } else {
                switch (dataType) {
                    case APP_INTENT:
                        AppIntentRelayData appIntentData =
                                RelayUtils.parseIntentBundle(bundle);
                        RelayAppIntentMessage intentMessage = new RelayAppIntentMessage();
                        intentMessage.targetPkgs = appIntentData.targetPkgs;
                        intentMessage.signature = appIntentData.signature;
                        // A missing URI is sent as an empty string, not null.
                        intentMessage.uri = appIntentData.uri != null ? appIntentData.uri.toString() : "";
                        intentMessage.sessionId = this.syncSessionId;
                        intentMessage.packageName = packageName;
                        FusionUtils.sendMessage(intentMessage, this.deviceId);
                        break;
                    case FILE:
                        FileRelayData fileData = RelayUtils.parseFileBundle(bundle);
                        MirrorLogger.debug3("AppRelayHelper",
                                "syncRelayData-> fileUri:" + fileData.fileUri + ", pkg:" + fileData.targetPkg);
                        // A bundle without a URI falls back to the cache only when the host
                        // reports it has shown relay data; the cache itself may be null, which the
                        // next check handles.
                        if (fileData.fileUri == null && host.hasShownRelayData()) {
                            fileData = this.lastFileRelayData;
                            MirrorLogger.debug3("AppRelayHelper",
                                    "syncRelayData->LastShowWPSData:" + fileData);
                        }

                        if (fileData != null && fileData.fileUri != null) {
                            // Access is granted before the file info lookup, the same order
                            // buildFileInfo uses.
                            PermissionHelper.grantUriPermission(fileData.fileUri, fileData.targetPkg);
                            ClipDataMessage.FileInfo fileInfo = ResourceManagerImpl.getInstance().getFileInfo(fileData.fileUri);
                            if (fileInfo == null) {
                                MirrorLogger.warn3("AppRelayHelper", "syncRelayData,fileInfo is null");
                                return new CodeLabel(CodeLabel.TYPE_SECOND, "syncRelayData ignore, fileInfo is null");
                            }

                            RelayOfficeMessage wpsMessage = new RelayOfficeMessage();
                            wpsMessage.officeType = fileData.officeType;
                            wpsMessage.downloadPATH = fileData.downloadPath;
                            wpsMessage.downloadURL = fileInfo.url;
                            wpsMessage.downloadSize = fileInfo.size;
                            wpsMessage.progressInt = fileData.progressInt;
                            wpsMessage.progressString = fileData.progressString;
                            wpsMessage.progressType = fileData.progressType;
                            wpsMessage.sessionId = this.syncSessionId;
                            wpsMessage.deviceId = this.deviceId;
                            wpsMessage.packageName = packageName;
                            // 0 marks a plain P2P send; RelayOfficeCallback sets it to 1 when it
                            // sends over the newly opened connection.
                            wpsMessage.useAdv = 0;
                            Terminal terminal =
                                    ConnectionManagerImpl.getInstance()
                                            .findTerminalById(this.deviceId);
                            // A terminal that cannot be found still gets the message over P2P.
                            if (terminal == null) {
                                FusionUtils.sendMessageByP2p(wpsMessage, this.deviceId);
                                break;
                            }

                            // Only Android phones with alwaysSupported true use the extra
                            // connection; other terminals get a direct P2P send.
                            if (terminal.isAndroidPhone() && DeviceUtils2.alwaysSupported()) {
                                // While a connection is still pending, the new request is dropped
                                // after a toast and the 20 second release timer restarts, yet the
                                // method still returns success.
                                if (this.pendingWpsConnection != null) {
                                    ToastUtils.showToastSequence("WPS正在接力中...");
                                    Handler handler = this.handler;
                                    if (handler != null) {
                                        handler.removeCallbacks(this.wpsConnectTimeoutRunnable);
                                        this.handler.postDelayed(this.wpsConnectTimeoutRunnable, 20000L);
                                    }

                                    break;
                                }

                                // The connection stays in pendingWpsConnection until
                                // RelayOfficeCallback clears it on error or the timeout runnable
                                // releases it; the message is sent only from onSuccess.
                                this.pendingWpsConnection = ConnectionManagerImpl.getInstance().getGroupSessionForAdv(terminal);
                                this.pendingWpsConnection.attachCallback(new RelayOfficeCallback(this, wpsMessage));
                            } else {
                                FusionUtils.sendMessageByP2p(wpsMessage, this.deviceId);
                            }
                            break;
                        }

                        MirrorLogger.warn3("AppRelayHelper", "syncRelayData ignore, wpsData.fileUri is null");
                        return new CodeLabel(CodeLabel.TYPE_SECOND, "syncRelayData ignore, wpsData.fileUri is null");
                    case BROWSER:
                        // urlType, URL, cookie and target packages are copied unchanged.
                        BrowserRelayData browserData = RelayUtils.parseBrowserBundle(bundle);
                        RelayBrowserMessage browserMessage = new RelayBrowserMessage();
                        browserMessage.urlType = browserData.urlType;
                        browserMessage.url = browserData.url;
                        browserMessage.cookie = browserData.cookie;
                        browserMessage.targetPkgs = browserData.targetPkgs;
                        browserMessage.sessionId = this.syncSessionId;
                        browserMessage.packageName = packageName;
                        FusionUtils.sendMessage(browserMessage, this.deviceId);
                }

                // Only paths that broke out of the switch reach here, so only they cancel the
                // timeout response.
                this.handler.removeCallbacks(this.syncTimeoutRunnable);
                return new CodeLabel();
            }
        }
    }

    /**
     * Queues the bundle for showRelayData after RELAY_MSG_DELAY; it only posts to the handler, so
     * the work itself runs on the helper's thread.
     */
    public void handleRelayAck(Bundle bundle) {
        sendDelayedMessage(SHOW_RELAY_DATA, bundle);
    }

    /**
     * Message.obtain takes a pooled message, which belongs to the handler once sent.
     */
    private void sendDelayedMessage(int messageType, Object bundle) {
        Message msg = Message.obtain();
        msg.what = messageType;
        msg.obj = bundle;
        handler.sendMessageDelayed(msg, RELAY_MSG_DELAY);
    }

    /**
     * Pre-filters sync bundles before queuing them. The package must match the session's stripped
     * process name, which must be non-null, and if parseTildeInt finds a nonzero number in the
     * process name, relay_app_pid must equal it. Bundles arriving more than 2000 ms after
     * notifyAppRelay are dropped: with a session started at 10,000 ms, a bundle at 12,500 ms gives
     * an elapsed time of 2,500 and is ignored.
     */
    public void handleRelaySync(Bundle bundle) {
        String stripTildeSuffix = MiscUtils.stripTildeSuffix(this.syncProcessName);
        String packageName = bundle.getString("relay_package_name");
        // When both names are null, TextUtils.equals returns true, so the null test is what
        // rejects a bundle when no session exists.
        if (!TextUtils.equals(packageName, stripTildeSuffix) || stripTildeSuffix == null) {
            MirrorLogger.info3("AppRelayHelper", "syncRelayData ignore, packageName=" + packageName + ", currentSyncPkg=" + stripTildeSuffix);
            return;
        }

        int appPid = bundle.getInt("relay_app_pid", 0);
        int parseTildeInt = MiscUtils.parseTildeInt(this.syncProcessName);
        if (parseTildeInt != 0 && parseTildeInt != appPid) {
            MirrorLogger.info3("AppRelayHelper", "syncRelayData ignore, pid=" + appPid + ", currentSyncPid=" + parseTildeInt);
        } else {
            long elapsed = System.currentTimeMillis() - this.syncStartTime;
            if (elapsed > 2000L) {
                MirrorLogger.info3("AppRelayHelper", "syncRelayData ignore, timeout. " + elapsed);
            } else {
                // Code 2 is the sync case in RelayHandler; syncRelayData repeats the package
                // checks 200 ms later, because the session fields may change in between.
                this.sendDelayedMessage(2, bundle);
            }
        }
    }

    /**
     * Grants the target package access to the URI, then returns the file info, which may be null.
     */
    private ClipDataMessage.FileInfo buildFileInfo(FileRelayData wpsData) {
        MirrorLogger.debug3("AppRelayHelper", "showRelayData-> fileUri:" + wpsData.fileUri + ", pkg:" +
                wpsData.targetPkg);
        PermissionHelper.grantUriPermission(wpsData.fileUri, wpsData.targetPkg);
        return ResourceManagerImpl.getInstance().getFileInfo(wpsData.fileUri);
    }

    /**
     * Queues the bundle for cancelRelayData with the same 200 ms delay.
     */
    public void handleRelayCommand(Bundle bundle) {
        sendDelayedMessage(CANCEL_RELAY_DATA, bundle);
    }

    public void setLastRelayMessage(RelayAppMessage lastRelayMessage) {
        MirrorLogger.debug3("AppRelayHelper", "setRelayLastMessage");
        this.lastRelayMessage = lastRelayMessage;
    }

    /**
     * Registers the callback under its full process name but records only the stripped package in
     * relayPackages; ignored packages and those failing the version support check are not
     * registered at all. The first registration of the foreground package, with another device
     * connected and task moves not allowed, resends the relay message; otherwise a
     * lastRelayMessage for the same package is marked as relayed.
     */
    public void registerRelayCallback(String processName, RelayCallback callback) {
        String pkg = MiscUtils.stripTildeSuffix(processName);
        if (isIgnoredPackage(pkg)) {
            MirrorLogger.debug3("AppRelayHelper", "do nothing register " + pkg);
            return;
        }
        if (!AppSupportUtils.isSupportSubScreenWithVersion(pkg)) {
            MirrorLogger.debug3("AppRelayHelper", "no in relay app white list: " + pkg);
            return;
        }
        boolean needSendAgain = false;
        if (!relayPackages.contains(pkg)) {
            relayPackages.add(pkg);
            needSendAgain = true;
        }
        synchronized (RelayAppLocalHelper.class) {
            relayCallbacks.register(callback, processName);
        }
        MirrorLogger.debug3("AppRelayHelper", "registerAppObserver, processName:" + processName +
                ", count:" + relayCallbacks.getRegisteredCallbackCount() + ",needSendAgain " +
                needSendAgain);
        if (ConnectionHelper.getInstance().hasOtherConnectedDevice() && TextUtils.equals(host.getCurrentRunApp(), pkg)
                && needSendAgain &&
                !TaskStackManager.get().isTaskMoveAllowed()) {
            MirrorLogger.debug3("AppRelayHelper", "send relay message again " + pkg);
            // Run through Mirror.runNamedTask, so the caller does not wait for the host.
            Mirror.runNamedTask("RALH-registerRelayCallback", () -> host.sendRelayMessage(pkg, false, false));
        } else if (lastRelayMessage != null &&
                TextUtils.equals(MiscUtils.stripTildeSuffix(lastRelayMessage.processName), pkg)) {
            MirrorLogger.debug3("AppRelayHelper", "upgrade relay message " + pkg);
            lastRelayMessage.isRelay = true;
        } else {
            MirrorLogger.debug3("AppRelayHelper", "do nothing");
        }
    }

    /**
     * Unregisters the callback and removes the package from relayPackages. When the process did
     * not die and a last relay message exists, a foreground package that was listed has its relay
     * message resent with isUnregister true, and a lastRelayMessage for the package is cleared.
     */
    public void unregisterRelayCallback(String processName, RelayCallback callback, boolean isDeath) {
        String pkg = MiscUtils.stripTildeSuffix(processName);
        if (isIgnoredPackage(pkg)) {
            MirrorLogger.debug3("AppRelayHelper", "do nothing unregister " + pkg);
            return;
        }
        // remove reports whether the package was listed; that flag decides the resend below.
        boolean isRelay = relayPackages.remove(pkg);
        MirrorLogger.debug3("AppRelayHelper", "unregisterRelayCallback isRelay = " + isRelay + isDeath);
        synchronized (RelayAppLocalHelper.class) {
            relayCallbacks.unregister(callback);
        }
        MirrorLogger.debug3("AppRelayHelper", "unregisterRelayCallback, processName:" + processName);
        // A dead process skips the resend and keeps lastRelayMessage.
        if (isDeath || lastRelayMessage == null) {
            return;
        }
        if (TextUtils.equals(pkg, host.getCurrentRunApp())) {
            if (isRelay) {
                Mirror.runNamedTask("unregisterRelayCallback", () -> host.sendRelayMessage(pkg, false, true));
            }
        }

        if (TextUtils.equals(MiscUtils.stripTildeSuffix(lastRelayMessage.processName), pkg)) {
            lastRelayMessage = null;
        }

    }

    public RelayAppMessage getLastRelayMessage() {
        return lastRelayMessage;
    }

    public boolean isRelayPackage(String pkg) {
        return relayPackages.contains(pkg);
    }

    /**
     * True only when lastRelayMessage is marked relayed and its stripped process name equals pkg.
     */
    public boolean isRelayedPackage(String pkg) {
        return lastRelayMessage != null && lastRelayMessage.isRelay &&
                TextUtils.equals(MiscUtils.stripTildeSuffix(lastRelayMessage.processName), pkg);

    }

    /**
     * Applies the same filters as showRelayData and the foreground check, then tells the host the
     * relay has stopped: isRelaying is false and the label is null for each data type.
     */
    private void cancelRelayData(Bundle bundle) {
        if (bundle == null) {
            MirrorLogger.debug3("AppRelayHelper", "cancelRelayData bundle is null.");
            return;
        }
        String packageName = bundle.getString("relay_package_name");
        if (isIgnoredPackage(packageName)) {
            MirrorLogger.debug3("AppRelayHelper", "cancelRelayData ignore " + packageName);
            return;
        }
        if (!relayPackages.contains(packageName)) {
            MirrorLogger.debug3("AppRelayHelper",
                    "cancelRelayData ignore " + packageName + ", not in relay list.");
            return;
        }
        if (!TextUtils.equals(packageName, host.getCurrentRunApp())) {
            MirrorLogger.info3("AppRelayHelper",
                    "cancelRelayData ignore, packageName=" + packageName +
                            ", currentRunApp=" + host.getCurrentRunApp()
            );
            return;
        }
        RelayDataTypes.DataType dataType = RelayDataTypes.fromValue(bundle
                .getInt("relay_data_type", RELAY_DATA_TYPE_NONE));
        if (dataType == null) {
            MirrorLogger.warn3("AppRelayHelper", "cancelRelayData ignore, dataType is null");
            return;
        }
        switch (dataType) {
            case APP_INTENT:
                AppIntentRelayData appIntentData =
                        RelayUtils.parseIntentBundle(bundle);
                MirrorLogger.debug3("AppRelayHelper", "cancelRelayData-> pkgs:" + appIntentData.targetPkgs
                        + "  description:" + appIntentData.description);
                host.updateRelayData(appIntentData.packageName,
                        appIntentData.pid,
                        DATA_TYPE_APP_INTENT,
                        null,
                        false
                );
                break;
            case BROWSER:
                BrowserRelayData browserData =
                        RelayUtils.parseBrowserBundle(bundle);
                host.updateRelayData(browserData.packageName,
                        browserData.pid,
                        DATA_TYPE_BROWSER,
                        null,
                        false
                );
                break;
            case FILE:
                FileRelayData wpsData = RelayUtils.parseFileBundle(bundle);
                host.updateRelayData(wpsData.packageName,
                        wpsData.pid,
                        DATA_TYPE_FILE,
                        null,
                        false
                );
        }

    }

    /**
     * Starts a sync session: it cancels any pending timeout from an earlier session and overwrites
     * the session fields before asking callbacks for data, so later sync bundles are checked
     * against this session.
     */
    public void notifyAppRelay(String deviceId, String processName, long sessionId) {
        handler.removeCallbacks(syncTimeoutRunnable);
        MirrorLogger.debug3("AppRelayHelper", "make sure remove mSyncTimeoutRunnable " + syncSessionId);
        syncProcessName = processName;
        this.deviceId = deviceId;
        syncSessionId = sessionId;
        syncStartTime = System.currentTimeMillis();
        // isSyncing is true only across the two notifications below.
        isSyncing = true;
        if (Mirror.getSynergyService() != null) {
            Mirror.getSynergyService().notifyRelaySyncForPackage(processName);
        }
        notifyRelayData(processName, deviceId);
        isSyncing = false;
        // Posted only after callbacks were notified; a successful doSyncRelayData removes it.
        handler.postDelayed(syncTimeoutRunnable, 2000L);
    }

    /**
     * Handles the peer's relay result. A value of 2 on devices with alwaysSupported ends a file
     * relay: after a toast it either closes the channel or, on the handler thread, cancels the
     * release timer and runs it at once, then returns without calling finishRelay. Other values
     * map to a finishRelay reason: 1 gives 1, -1 gives -12, and anything else, including 2 when
     * alwaysSupported is false, gives -8.
     */
    public void handleRelayResult(SimpleEventMessage msg, boolean toDisconnect) {
        if (msg.intValue == 2 && DeviceUtils2.alwaysSupported()) {
            ToastUtils.showToastSequence("完成" + "WPS" + "数据接力");
            if(toDisconnect) {
                FusionUtils.closeChannel(this.deviceId, true);
            }else if(handler != null) {
                // Posted so the pending connection is changed only on the handler thread, like the
                // other paths that change it.
                handler.post(() -> {
                    handler.removeCallbacks(wpsConnectTimeoutRunnable);
                    wpsConnectTimeoutRunnable.run();
                });
            }
            return;
        }
        int reason;
        switch (msg.intValue) {
            case 1:
                reason = 1;
                break;
            case -1:
                reason = -12;
                break;
            case 2:
            default:
                reason = -8;
        }

        host.finishRelay(msg.sessionId, reason);
        if (toDisconnect) {
            FusionUtils.closeChannel(this.deviceId, false);
        }

    }

    /**
     * True only when pkg equals msg's stripped process name and some registered callback has
     * exactly msg's full process name as its cookie. Any exception during the scan is logged and
     * gives false.
     */
    public boolean isSameRelayMessage(String pkg, RelayAppMessage msg) {
        if (msg == null) {
            return false;
        }
        boolean isSame = false;
        String processName = msg.processName;
        boolean isAppEquals = TextUtils.equals(pkg, MiscUtils.stripTildeSuffix(processName));
        if (!isAppEquals) {
            return false;
        }
        synchronized (RelayAppLocalHelper.class) {
            try {
                int hostNumbers = relayCallbacks.getRegisteredCallbackCount();
                for(int i = 0; i < hostNumbers; i++) {
                    String callbackProcess = (String) relayCallbacks.getRegisteredCallbackCookie(i);
                    if(TextUtils.equals(callbackProcess, processName)) {
                        isSame = true;
                        MirrorLogger.debug3("AppRelayHelper",
                                "same relay message:" + callbackProcess);
                        break;
                    }
                }
            }catch(Exception e) {
                MirrorLogger.warn2("AppRelayHelper", "isSameRelayMessage", e);
            }
        }
        return isSame;
    }

    /**
     * True when the last relay message is marked relayed and isPCRelayMessage holds for it.
     */
    public boolean isPcRelayActive() {
        return lastRelayMessage != null && lastRelayMessage.isRelay &&
                lastRelayMessage.isPCRelayMessage();
    }

    /**
     * Tells the synergy service when one is present, then broadcasts onConnected or onDisconnected
     * to the registered callbacks.
     */
    public void setupRelay(Context context, boolean enabled) {
        if (Mirror.getSynergyService() != null) {
            Mirror.getSynergyService().notifyRelayEnabled(enabled);
        }

        notifyRelayState(enabled);
    }
}
