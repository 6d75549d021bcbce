/*
 * Application object that holds the process-wide singleton, caches system services and keeps the
 * managers the rest of the app reaches through static getters. onCreate publishes the instance,
 * wires feature registrations, key and log providers, and calls init only when the user is
 * unlocked. init then, if canInitialize allows it, loads config, starts and binds MainService and
 * SynergyService, and sets up notifications, jobs and trust. createServices builds the connection,
 * resource, display and message managers, and shutdown tears them down again. A secure-setting
 * observer ties the connectivity switch to whether the drariro package owns the connection
 * service.
 */
package com.xiaomi.mirror;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.xiaomi.mirror.connection.ConnectionManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.job.KeepAliveJobService;
import com.xiaomi.mirror.message.MessageManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.trust.TrustRoleManager;
import com.xiaomi.onetrack.OneTrack;

import io.netty.util.AttributeKey;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import miui.os.Build;

import miuix.app.Application;
import miuix.appcompat.app.AlertDialog;
import miuix.autodensity.AutoDensityConfig;
import miuix.autodensity.IDensity;

import app.audio2.AudioSyncManager;
import business.BusinessManager;
import app.context.PageCache;
import app.hooks.HookRegistry;
import app.provider.BytesProvider;
import app.common.DialogManager;
import app.common.Logger2;
import app.common.ReportUtils;
import app.common.SettingsUtils;
import app.remote.ResourceManagerImpl;
import cast.control.RemoteChannelRegistry;
import app.share2.ShareFileHelper;
import idm.IdmNotifyServiceManager;
import settings.CapabilityChecker;
import settings.LogTags;
import app.lyra3.LyraManager;
import app.mirror.notice.DownloadingUiHelper;
import app.notification.ShareNotificationHelper;
import pinapp.PinAppManager;
import com.xiaomi.mirror.job.JobUtils;
import car.cast.EncryptPublicKeyManager;
import mirror.display.DisplayManagerImpl;
import app.share.SharePcFeature;
import talvilin.TalviLinManager;
import app.synergy4.CapabilityManager;
import app.synergy4.SubscreenImeHelper;
import trust.TrustSdk;
import app.mirror.util.BuildSelector;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.EncryptUtils;
import app.common.ExecutorUtils;
import app.mirror.util.MiscUtils;
import app.mirror.util.NotificationUtils;
import app.mirror.util.ScreenEffectUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;

public class Mirror extends Application implements IDensity {
    /**
     * Set in onCreate. getMainService, getSynergyService and the off-main-thread branch of
     * runOnMainThread dereference it, so they throw NullPointerException if used before the
     * application is created.
     */
    public static Mirror instance;
    /**
     * Netty interns attribute keys by name, so valueOf with this name anywhere returns this same
     * key object.
     */
    public static final AttributeKey ATTRIBUTE_KEY = AttributeKey.valueOf("CL");
    /**
     * Mutable list of packages that disableConnectivityService notifies one by one; the static
     * block below fills it once.
     */
    public static final List<String> PACKAGE_WHITELIST_TAG = new ArrayList<>();
    public ConnectionManagerImpl connectionManager;
    public DisplayManagerImpl sessionManager;
    public MessageManagerImpl messageManager;
    public ResourceManagerImpl deviceManager;
    /**
     * Null until setMainService is called; getMainService and its aliases return it as is.
     */
    public MainService mainService;
    /**
     * Set only from the SynergyService bind callback in init, and only when the binder is a
     * LocalBinder; a disconnect does not clear it.
     */
    public SynergyService synergyService;
    /**
     * Pending group: while non-null it lets canInitialize pass without an account, and
     * joinPendingGroup consumes it once.
     */
    public ConnectionInfo groupInfo;
    /**
     * The system service fields below are filled on first use by their getters and reused
     * afterwards; a getter tries again when getSystemService gave null.
     */
    public ActivityManager activityManager;
    public AudioManager audioManager;
    public ClipboardManager clipboardManager;
    public InputManager inputManager;
    public InputMethodManager inputMethodManager;
    public MirrorManager mirrorManager;
    public NotificationManager notificationManager;
    public PowerManager powerManager;
    public StorageManager storageManager;
    public WifiManager wifiManager;
    public WindowManager windowManager;
    public DownloadingUiHelper downloadingHelper;
    public DragListener dragListener;
    public InputListener stateListener;
    public ConnectivityObserver observer;
    public SharePcFeature sharePcFeature;
    public RemoteChannelRegistry mirrorFeature;
    /**
     * Bound to the main looper; runOnMainThread, runOnMainThreadDelayed and scheduleGc post
     * through it.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by init once canInitialize passes, and never reset here, so init runs its body at most
     * once per process.
     */
    public boolean initialized = false;
    /**
     * Written by a worker task started in onCreate and read from other threads, hence volatile; it
     * stays false until that task finishes.
     */
    public volatile boolean fixed = false;

    static {
        PACKAGE_WHITELIST_TAG.add("com.drariro.service");
        PACKAGE_WHITELIST_TAG.add("com.xiaomi.mirror");
        PACKAGE_WHITELIST_TAG.add("com.android.settings");
        PACKAGE_WHITELIST_TAG.add("com.android.phone");
        PACKAGE_WHITELIST_TAG.add("com.xiaomi.mis");
    }

    public static MainService getMainService() {
        return instance.mainService;
    }

    public static SynergyService getSynergyService() {
        return instance.synergyService;
    }

    /**
     * Reads the secure setting naming the package that owns the connection service; an unset value
     * gives null, which equals treats as a mismatch, so the result is false.
     */
    public static boolean isDrariroConnectionService(Context context) {
        String packageName = Settings.Secure.getString(context.getContentResolver(),
                "pref_key_package_open_connection_service_switch");
        MirrorLogger.debug("Mirror", "changePackagename:" + packageName);
        return "com.drariro.service".equals(packageName);
    }

    /**
     * versionCode stays 0 when the package is missing or the lookup throws, so the check then
     * fails. Example: 150000039 gives false, 150000040 gives true.
     */
    public static boolean isDrariroVersionSupported(Context context) {
        long versionCode = 0L;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.drariro.service", 0);
            String versionName = packageInfo.versionName;
            versionCode = packageInfo.getLongVersionCode();
            MirrorLogger.debug("Mirror", "version:" + versionName + ", versionCode:" + versionCode);
        } catch (Exception e) {
            MirrorLogger.error("Mirror", "get drariro version error", e);
        }
        return versionCode >= 150000040L;
    }

    /**
     * Runs inline when already on the main thread, so the runnable finishes before this returns;
     * from any other thread it is queued on the main handler and runs later.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper().isCurrentThread()) {
            runnable.run();
            return;
        }
        getApp().getMainHandler().post(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
        // Only a zero or negative delay on the main thread runs inline; a positive delay is always
        // posted, even from the main thread.
        if (Looper.getMainLooper().isCurrentThread() && delayMillis <= 0L) {
            runnable.run();
            return;
        }
        getApp().getMainHandler().postDelayed(runnable, delayMillis);
    }

    public static void disableConnectivityService(Context context) {
        int state = Settings.Secure.getInt(context.getContentResolver(), "pref_key_connectivity_service_state", -1);
        MirrorLogger.debug("Mirror", "connectivityServiceState:" + state);
        // Only state 1 is acted on, so a missing setting (-1) or 0 is left alone. Writing 0 fires
        // the observer, which can call back here; that second call sees 0 and stops, so there is
        // no loop.
        if (state == 1) {
            Settings.Secure.putInt(context.getContentResolver(), "pref_key_connectivity_service_state", 0);
            // Each listed package gets its own explicit broadcast.
            for (String packageName : PACKAGE_WHITELIST_TAG) {
                broadcastSwitchStatusChange(context, packageName);
            }
        }
    }

    public static SynergyService setSynergyService(Mirror mirror, SynergyService service) {
        mirror.synergyService = service;
        return service;
    }

    public static void notifyConnectivityChanged(Mirror mirror, Context context) {
        mirror.onConnectivityChanged(context);
    }

    /**
     * The intent is limited to one package, and the permission argument means only receivers
     * holding that permission get it; state is always 0 here.
     */
    public static void broadcastSwitchStatusChange(Context context, String packageName) {
        Intent intent = new Intent("com.drariro.service.connectivity.CONNECTION_SERVICE_CHANGED_OFF");
        MirrorLogger.info("Mirror", "broadcastSwitchStatusChange\uff1a" + intent.getAction() + ", package:" + packageName);
        intent.putExtra("state", 0);
        intent.setPackage(packageName);
        context.sendBroadcast(intent, "miui.permission.USE_INTERNAL_GENERAL_API");
    }

    /**
     * Wraps the runnable in a NamedTask whose base run executes first, then the caller's runnable,
     * on the shared work executor.
     */
    public static void execute(String taskName, Runnable runnable) {
        ExecutorUtils.getExecutor().execute(new ExecutorUtils.NamedTask(taskName) {
            @Override
            public void run() {
                super.run();
                runnable.run();
            }
        });
    }

    /**
     * IO work goes to the download executor and other work to the general executor;
     * getDownloadExecutor and getExecutor map onto these two.
     */
    public static Executor getIoExecutor() {
        return ExecutorUtils.getDownloadExecutor();
    }

    public static Executor getWorkExecutor() {
        return ExecutorUtils.getExecutor();
    }

    public static Mirror getApp() {
        return instance;
    }

    // Names that callers across the tree use for the members above.
    public static final AttributeKey attributeKey = ATTRIBUTE_KEY;
    /**
     * Same key object as ATTRIBUTE_KEY and attributeKey, so a channel attribute set through any of
     * the three reads back through the others.
     */
    public static final AttributeKey ATTR_KEY_CONTENT_LENGTH = ATTRIBUTE_KEY;

    public static Mirror getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static void runNamedTask(String taskName, Runnable runnable) {
        execute(taskName, runnable);
    }

    public static Executor getExecutor() {
        return getWorkExecutor();
    }

    public static Executor getDownloadExecutor() {
        return getIoExecutor();
    }

    public Handler getHandler() {
        return getMainHandler();
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /**
     * The older name of the main service (callers register receivers and bind through it).
     */
    public static MainService getService() {
        return getMainService();
    }

    /**
     * Like getMirrorManagerInterface, this goes through getIMirrorManager and so creates the
     * shared MirrorManager on first use.
     */
    public IMirrorManager getMirrorInputManager() {
        return getIMirrorManager();
    }

    public DownloadingUiHelper getServiceHelper() {
        return getDownloadingHelper();
    }

    /**
     * Unlike the other service getters, this is fetched on every call and not cached.
     */
    public android.app.StatusBarManager getStatusBarManager() {
        return getSystemService(android.app.StatusBarManager.class);
    }

    public boolean isDisplayFixedVersion() {
        return isFixed();
    }

    public void initialize(boolean fromUI) {
        init(fromUI);
    }

    public void setPendingGroupInfo(ConnectionInfo connectionInfo) {
        setGroupInfo(connectionInfo);
    }

    public InputListener getStateListener() {
        return getInputListener();
    }

    public IMirrorManager getMirrorManagerInterface() {
        return getIMirrorManager();
    }

    /**
     * getStatusReporter and getLyraBusiness both return the same RemoteChannelRegistry as
     * getMirrorFeature.
     */
    public RemoteChannelRegistry getStatusReporter() {
        return getMirrorFeature();
    }

    /**
     * getSharePcBusiness and getCapabilityManager both return the same SharePcFeature as
     * getSharePcFeature.
     */
    public SharePcFeature getSharePcBusiness() {
        return getSharePcFeature();
    }

    public DownloadingUiHelper getDownloadingUiHelper() {
        return getDownloadingHelper();
    }

    /**
     * getManagers, getServices and getService all return the main service, which is null until
     * setMainService runs.
     */
    public static MainService getManagers() {
        return getMainService();
    }

    public static MainService getServices() {
        return getMainService();
    }

    public RemoteChannelRegistry getLyraBusiness() {
        return getMirrorFeature();
    }

    public SharePcFeature getCapabilityManager() {
        return getSharePcFeature();
    }

    public Handler getMainHandler() {
        return this.mHandler;
    }

    /**
     * Shares the mirrorManager field with getIMirrorManager, so both hand out the same instance.
     */
    public MirrorManager getMirrorManager() {
        if (this.mirrorManager == null) {
            this.mirrorManager = MirrorManager.get(this);
        }
        return this.mirrorManager;
    }

    public NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = getSystemService(NotificationManager.class);
        }
        return this.notificationManager;
    }

    public PowerManager getPowerManager() {
        if (this.powerManager == null) {
            this.powerManager = getSystemService(PowerManager.class);
        }
        return this.powerManager;
    }

    public SharePcFeature getSharePcFeature() {
        return this.sharePcFeature;
    }

    public StorageManager getStorageManager() {
        if (this.storageManager == null) {
            this.storageManager = getSystemService(StorageManager.class);
        }
        return this.storageManager;
    }

    public WifiManager getWifiManager() {
        if (this.wifiManager == null) {
            this.wifiManager = getSystemService(WifiManager.class);
        }
        return this.wifiManager;
    }

    public WindowManager getWindowManager() {
        if (this.windowManager == null) {
            this.windowManager = getSystemService(WindowManager.class);
        }
        return this.windowManager;
    }

    public void init() {
        init(false);
    }

    public void init(boolean fromUI) {
        // An unsupported model, no account without a pending group, or an earlier init each make
        // this call a no-op.
        if (!canInitialize(fromUI)) {
            return;
        }
        // Marked before any service starts, so a later call returns early even when this call
        // exits on a failed start below.
        this.initialized = true;
        // The crash hook, capability and sync setup and the pref migration all run before either
        // service is started.
        OneTrack.registerCrashHook(this);
        MirrorLogger.debug("Mirror", "init 17.01.20-01.31");
        CapabilityManager.getInstance().init(this);
        LyraManager.getInstance().init();
        AudioSyncManager.getInstance().initStrategy();
        EncryptUtils.migratePrefs(getApp());
        // The managers that MainService creates read these sizes, thread counts and periods; the
        // settings screens and the encoder read the same stored values through GlobalConfig.
        CapabilityChecker.init();
        GlobalConfig.reload();
        try {
            startForegroundService(new Intent(this, MainService.class));
        } catch (Exception e) {
            MirrorLogger.error("Mirror", "startMainService", e);
            return;
        }
        // Flag 1 is Context.BIND_AUTO_CREATE, so the bind keeps the service alive while bound. The
        // callbacks ignore the binder.
        bindService(new Intent(this, MainService.class), new ServiceConnection() {
            @Override // android.content.ServiceConnection
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // MainActivity refreshes once the service is held (getService() is set by then).
                LocalBroadcastManager.getInstance(Mirror.this).sendBroadcast(new Intent("com.xiaomi.mirror.action.MIRROR_SERVICE_BINDED"));
            }

            @Override // android.content.ServiceConnection
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, 1);
        try {
            startService(new Intent(this, SynergyService.class));
        } catch (Exception e) {
            MirrorLogger.error("Mirror", "startSynergyService", e);
            return;
        }
        bindService(new Intent(this, SynergyService.class), new ServiceConnection() {
            @Override // android.content.ServiceConnection
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Only a LocalBinder is accepted; any other binder leaves synergyService as it
                // was.
                if (iBinder instanceof SynergyService.LocalBinder) {
                    Mirror.setSynergyService(Mirror.this, ((SynergyService.LocalBinder) iBinder).getService());
                }
            }

            @Override // android.content.ServiceConnection
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, 1);
        NotificationUtils.createNotificationChannels();
        this.downloadingHelper = new DownloadingUiHelper(this);
        // The keep-alive job is scheduled only when a JobScheduler is available; otherwise only an
        // error is logged.
        if (JobUtils.getJobScheduler(this) != null) {
            JobUtils.setSchedule(this, KeepAliveJobService.createConfig(), false);
        } else {
            MirrorLogger.error("Mirror", "getJobScheduler is null");
        }
        // Reporting starts only after the interconnection privacy terms have been accepted.
        if (SettingsUtils.isInterconnectionPrivacyAccepted(this)) {
            ReportUtils.initialize();
        }
        TrustSdk.getInstance().initialize(this);
        TrustRoleManager.getInstance().bindService();
        PinAppManager.getInstance().sendInitBroadcast();
        ScreenEffectUtils.setScreenEffect(28, -1);
    }

    /**
     * shutdown releases these same four managers and nulls them, so calling this again afterwards
     * builds fresh instances.
     */
    public void createServices() {
        this.connectionManager = new ConnectionManagerImpl(this);
        this.deviceManager = new ResourceManagerImpl(this);
        this.sessionManager = new DisplayManagerImpl(this);
        this.messageManager = new MessageManagerImpl(this);
    }

    public boolean isFixed() {
        return this.fixed;
    }

    public void logLastExitInfo() {
        List<ApplicationExitInfo> list;
        try {
            // Asks for this package's exit records with pid 0, meaning any process, and a limit of
            // 1, so at most the latest exit is logged; an exception from the query skips logging.
            list = getActivityManager().getHistoricalProcessExitReasons(getPackageName(), 0, 1);
        } catch (Exception e) {
            return;
        }
        if (!list.isEmpty()) {
            MirrorLogger.warn("Mirror", "last exit info: " + list.get(0));
        }
    }

    /**
     * Unregisters any previous observer first, so at most one is registered; false means only
     * changes to this exact setting URI notify it.
     */
    public final void registerConnectivityObserver() {
        if (this.observer != null) {
            unregisterConnectivityObserver();
        }
        this.observer = new ConnectivityObserver(this);
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor("pref_key_connectivity_service_state"), false, this.observer);
    }

    /**
     * Only drops the cached reference, so the next getClipboardManager fetches the service again;
     * the clipboard contents are untouched.
     */
    public void clearClipboard() {
        this.clipboardManager = null;
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setInputListener(InputListener listener) {
        this.stateListener = listener;
    }

    public void setGroupInfo(ConnectionInfo connectionInfo) {
        this.groupInfo = connectionInfo;
    }

    public final void initDialogFactory() {
        // Installs the factory DialogManager uses to build its dialog on the application context.
        // BuildSelector picks the title and message per build, and the two buttons, a cancel and a
        // dismiss each run the matching runnable.
        DialogManager.getInstance().setDialogFactory(new DialogManager.DialogFactory() {
            @Override
            public AlertDialog createDialog(Runnable onConfirm, Runnable onCancel, Runnable onDismiss) {
                return new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                        .setTitle(BuildSelector.selectByBuild(R.string.mirror_title_2, R.string.mirror_title))
                        .setMessage(BuildSelector.selectByBuild(R.string.mirror_message_2, R.string.mirror_message))
                        .setPositiveButton(R.string.mirror_positive_button, (dialog, which) -> onConfirm.run())
                        .setNegativeButton(R.string.mirror_negative_button, (dialog, which) -> onCancel.run())
                        .setOnCancelListener(dialog -> onCancel.run())
                        .setOnDismissListener(dialog -> onDismiss.run())
                        .create();
            }
        });
    }

    public void setMainService(MainService service) {
        this.mainService = service;
    }

    /**
     * Releases the key manager first, then the connection, display, message and resource managers.
     * Each is null-checked and nulled, so a repeated call does nothing more and the getters return
     * null afterwards.
     */
    public void shutdown() {
        MirrorLogger.log(LogTags.LogCategory.FLOW, "Mirror", "start shutdown");
        if (EncryptPublicKeyManager.getInstance() != null) {
            EncryptPublicKeyManager.getInstance().release();
        }
        if (this.connectionManager != null) {
            this.connectionManager.shutdown();
            this.connectionManager = null;
        }
        if (this.sessionManager != null) {
            this.sessionManager.destroyAllDisplays();
            this.sessionManager = null;
        }
        if (this.messageManager != null) {
            this.messageManager.shutdown();
            this.messageManager = null;
        }
        if (this.deviceManager != null) {
            this.deviceManager.shutdown();
            this.deviceManager = null;
        }
    }

    public final void scheduleGc() {
        // Posts a single gc request 7 minutes after this runs; it does not repeat.
        getApp().getMainHandler().postDelayed(() -> Runtime.getRuntime().gc(), TimeUnit.MINUTES.toMillis(7L));
    }

    public final void unregisterConnectivityObserver() {
        getContentResolver().unregisterContentObserver(this.observer);
    }

    public ConnectionManagerImpl getConnectionManager() {
        return this.connectionManager;
    }

    // Stops watching once the connection service belongs to drariro, otherwise turns it off
    public final void onConnectivityChanged(Context context) {
        if (!isDrariroConnectionService(context)) {
            disableConnectivityService(context);
            return;
        }
        unregisterConnectivityObserver();
    }

    public DisplayManagerImpl getSessionManager() {
        return this.sessionManager;
    }

    public void joinPendingGroup() {
        // Hands the pending group to ConnectionHelper once and clears it, so a second call does
        // nothing, and non-UI init calls again need an account.
        if (this.groupInfo != null) {
            ConnectionHelper.getInstance().joinGroup(this.groupInfo);
            this.groupInfo = null;
        }
    }

    public MessageManager getMessageManager() {
        return this.messageManager;
    }

    public ResourceManagerImpl getDeviceManager() {
        return this.deviceManager;
    }

    /**
     * force is init's fromUI flag, and the order of checks matters: an unsupported model shows a
     * toast and fails on every call, even after init ran. Example: force false, no account and no
     * pending group gives false; force true skips that check, leaving only the initialized flag to
     * decide.
     */
    public final boolean canInitialize(boolean force) {
        if (!SystemUtils.isModelSupported(this)) {
            MirrorLogger.debug("Mirror", "don't support current device");
            ToastUtils.showToastText("跨屏协同服务不支持该设备");
            return false;
        }
        if (!force && !DeviceUtils2.hasXiaomiAccount(getApp()) && this.groupInfo == null) {
            MirrorLogger.debug("Mirror", "not login and mPendingGroupInfo is null");
            return false;
        }
        return !this.initialized;
    }

    public ActivityManager getActivityManager() {
        if (this.activityManager == null) {
            this.activityManager = getSystemService(ActivityManager.class);
        }
        return this.activityManager;
    }

    public AudioManager getAudioManager() {
        if (this.audioManager == null) {
            this.audioManager = getSystemService(AudioManager.class);
        }
        return this.audioManager;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The helpers get the resources' current configuration and the incoming one, and both run
        // before super passes the change on.
        ShareNotificationHelper.onConfigurationChanged(getResources().getConfiguration(), configuration);
        ShareFileHelper.onConfigurationChanged(getResources().getConfiguration(), configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Mirror", "onCreate");
        // Published before anything else, so code run from here on sees this instance through
        // getApp.
        instance = this;
        PageCache.getInstance().attach(this);
        logLastExitInfo();
        new TalviLinManager().start();
        initDialogFactory();
        this.sharePcFeature = new SharePcFeature(this);
        this.mirrorFeature = new RemoteChannelRegistry(this);
        // Both registrations, both key providers and the log delegate share this try block, so a
        // throw from the first registration skips everything after it.
        try {
            BusinessManager.getInstance().registerBusiness(this.sharePcFeature);
            BusinessManager.getInstance().registerBusiness(this.mirrorFeature);
            BytesProvider.setProvider(new BytesProvider.BytesSupplier() {
                @Override
                public byte[] read() {
                    // The key is fetched on each call, so changes in EncryptPublicKeyManager are picked up
                    // without setting the provider again.
                    return EncryptPublicKeyManager.getInstance().getKeyBytes();
                }
            });
            // HookRegistry gets its own lambda that does the same per-call key lookup.
            HookRegistry.setDataProvider(() -> EncryptPublicKeyManager.getInstance().getKeyBytes());
            // Routes Logger2 output through MirrorLogger with the same tag and message.
            Logger2.delegate = new Logger2.LogDelegate() {
                @Override
                public void error(String tag, String msg) {
                    MirrorLogger.error(tag, msg);
                }

                @Override
                public void debug(String tag, String msg) {
                    MirrorLogger.debug(tag, msg);
                }

                @Override
                public void warn(String tag, String msg) {
                    MirrorLogger.warn(tag, msg);
                }

                @Override
                public void info(String tag, String msg) {
                    MirrorLogger.info(tag, msg);
                }
            };
        } catch (BusinessManager.BusinessRegisterException e) {
            MirrorLogger.error("Mirror", "register business fail. " + e.toString());
        }
        scheduleGc();
        // init and IdmNotifyServiceManager start only once the user is unlocked; before that,
        // onCreate goes on without them.
        if (getSystemService(UserManager.class).isUserUnlocked()) {
            init();
            IdmNotifyServiceManager.getInstance().init();
        }
        NotificationUtils.initIslandNotificationId();
        AutoDensityConfig.init(this);
        // On non-tablet builds, the call relay flag is reset to 0 and the relay marked inactive at
        // every process start.
        if (!Build.IS_TABLET) {
            Settings.Global.putInt(getApp().getContentResolver(), "mirror_call_relay_active", 0);
            CallRelayService.getInstance().setCallRelayActive(false);
        }
        if (DeviceUtils.supportsHidDevice()) {
            // Clears the HID opened flag at start; SubscreenImeHelper is reset under the same
            // check at the end of onCreate.
            Settings.Secure.putInt(getApp().getContentResolver(), "mirror_hid_device_opened", 0);
        }
        // Registers the observer and then runs the check once directly, since the observer fires
        // only on later changes.
        if (MiscUtils.isDisplayModeRom() && isDrariroVersionSupported(this)) {
            MirrorLogger.debug("Mirror", "display mode rom. register settings observer");
            registerConnectivityObserver();
            onConnectivityChanged(this);
        }
        // Runs off the main thread, so isFixed returns false until it finishes.
        execute("get_fix_tag", () -> {
            this.fixed = DeviceUtils.isFixed();
            MirrorLogger.debug("Mirror", "is fixed:" + this.fixed);
        });
        if (DeviceUtils.supportsHidDevice()) {
            SubscreenImeHelper.reset();
        }
    }

    public RemoteChannelRegistry getMirrorFeature() {
        return this.mirrorFeature;
    }

    public ClipboardManager getClipboardManager() {
        if (this.clipboardManager == null) {
            this.clipboardManager = getSystemService(ClipboardManager.class);
        }
        return this.clipboardManager;
    }

    public DownloadingUiHelper getDownloadingHelper() {
        return this.downloadingHelper;
    }

    @Override // miuix.autodensity.IDensity
    public boolean shouldAdaptAutoDensity() {
        return true;
    }

    public DragListener getDragListener() {
        return this.dragListener;
    }

    public InputListener getInputListener() {
        return this.stateListener;
    }

    /**
     * Casts the cached MirrorManager and shares the field with getMirrorManager.
     */
    public IMirrorManager getIMirrorManager() {
        if (this.mirrorManager == null) {
            this.mirrorManager = MirrorManager.get(this);
        }
        return (IMirrorManager) this.mirrorManager;
    }

    public InputManager getInputManager() {
        if (this.inputManager == null) {
            this.inputManager = getSystemService(InputManager.class);
        }
        return this.inputManager;
    }

    public InputMethodManager getInputMethodManager() {
        if (this.inputMethodManager == null) {
            this.inputMethodManager = getSystemService(InputMethodManager.class);
        }
        return this.inputMethodManager;
    }

    /**
     * Watches the connectivity state setting and forwards each change to onConnectivityChanged.
     */
    public class ConnectivityObserver extends ContentObserver {
        public Context context;

        public ConnectivityObserver(Context ctx) {
            // With no handler, onChange is called directly on the thread that delivers the
            // notification, not on the main thread.
            super(null);
            this.context = ctx;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Uses the context given at construction, which registerConnectivityObserver passes as
            // the application itself.
            Mirror.notifyConnectivityChanged(Mirror.this, this.context);
        }
    }
}
