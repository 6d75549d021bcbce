/*
 * Implements TrustService in two ways. Quick-auth, bind, verify, their cancels and support-status
 * calls go straight to the RemoteAuthManager singleton on the caller's thread. Remote password
 * calls and their cancel, password checks, input-listener registration and device status checks
 * are submitted as tasks to a single-thread executor. Each task uses its AIDL binder if one is
 * set; otherwise it queues a continuation and binds one of two Android services, and the
 * continuation reaches an Inner method once the binder arrives. Connection callbacks hop back onto
 * the executor, so this class changes binder, connection and queue state only there.
 */
package trust2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.remoteauth.AuthResult;
import app.remoteauth.AuthServiceListener;
import app.remoteauth.DeviceInfo;
import app.remoteauth.RemoteAuthManager;
import com.xiaomi.trustservice.IMiDeviceStatusCallback;
import com.xiaomi.trustservice.IMiDeviceStatusService;
import com.xiaomi.trustservice.IMiRemoteAuth;
import com.xiaomi.trustservice.IMiRemoteAuthCallback;
import com.xiaomi.trustservice.IMiRemoteAuthUICallback;

import remotepassword.PasswordState;
import remoteauth.AuthRequest;
import remoteauth.AuthType;
import remoteauth.BindRequest;
import remoteauth.QuickAuthState;
import remoteauth.RiskAuthRequest;
import authinput.AuthInputType;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class TrustServiceImpl implements TrustService {
    public final String TAG = "TrustImpl";
    public final Application application;
    /**
     * Remote auth binder proxy. It is null until the bind below connects, and null again after a
     * disconnect. Tasks test it to choose between calling now and binding first.
     */
    public IMiRemoteAuth remoteAuth;
    /**
     * Device status binder proxy, following the same null rules as remoteAuth.
     */
    public IMiDeviceStatusService deviceStatusService;
    /**
     * Non-null from the start of a device status bind until a disconnect or a failed bindService.
     * While it is set, new requests only queue instead of binding again. The callbacks compare
     * against it to ignore a connection that has been replaced.
     */
    public ServiceConnection deviceStatusConnection;
    /**
     * Remote auth counterpart of deviceStatusConnection, following the same rules.
     */
    public ServiceConnection remoteAuthConnection;
    // Continuations waiting for the remote auth bind in progress. Only touched on the executor.
    private final ArrayList<Runnable> pendingRemoteAuthTasks = new ArrayList<>();
    // The same for the device status bind in progress.
    private final ArrayList<Runnable> pendingDeviceStatusTasks = new ArrayList<>();
    /**
     * The callerId from the latest registerPasswordInputListener task. cancelRemotePassword passes
     * it to remoteAuth.cancel; it is null if no registration has run yet.
     */
    public String requestToken;
    /**
     * The callback from the latest checkPassword task. It is read on the binder thread that
     * delivers UI results, and it hears only result code 1.
     */
    public AuthResultCallback passwordCallback;
    /**
     * One worker thread runs submitted tasks in submit order. So a registration submitted before a
     * cancel has already set requestToken by the time the cancel runs.
     */
    public final ExecutorService executor;

    public TrustServiceImpl(Application application) {
        this.application = application;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void callRemotePassword(String callerId, PasswordCallback callback, int businessType, int level) {
        Log.d(TAG, "callRemotePassword");
        // Returns at once. The call to remote auth happens on the executor, after a bind if one is
        // needed. callerId travels as the task's negoId.
        executor.submit(new CallRemotePasswordTask(this, callerId, callback, businessType, level));
    }

    @Override
    public void cancelVerify(String deviceId) {
        Log.i(TAG, "cancelVerify " + deviceId);
        // Runs on the caller's thread, not the executor, so it does not wait behind queued
        // password tasks.
        RiskAuthRequest authRequest = new RiskAuthRequest();
        authRequest.setDeviceId(deviceId);
        RemoteAuthManager.getInstance().authState.cancelRiskAuth(authRequest);
    }


    @Override
    public void bindService(BindListener bindListener) {
        Log.i(TAG, "bindService");
        // A null bindListener still starts the bind. Both callbacks then only log.
        AuthServiceListener listener = new AuthServiceListener() {

            @Override
            public void onServiceDisconnected() {
                Log.d(TAG, "bindAuthService serviceDisConnected");
                if (bindListener == null) {
                    Log.i(TAG, "serviceDisConnected listener is null");
                    return;
                }
                bindListener.onServiceDisconnected();
            }

            @Override
            public void onServiceConnected() {
                Log.d(TAG, "bindAuthService serviceConnected");
                if (bindListener == null) {
                    Log.i(TAG, "serviceConnected listener is null");
                    return;
                }
                // bindMode is read when the connection arrives, not when the bind was requested.
                bindListener.onServiceConnected(RemoteAuthManager.getInstance().bindMode);
            }
        };
        // This bind is held inside RemoteAuthManager; it never sets remoteAuth or the connections
        // kept here.
        RemoteAuthManager.getInstance().bindAuthService(application, listener);
    }

    @Override
    public void getSupportStatus(String deviceId, boolean isQuickMode, SupportStatusListener listener) {
        // A null listener returns before any query is made. By contrast, bind, verify and
        // callRemoteAuth still send their request and only log when the result has nowhere to go.
        if (listener == null) {
            Log.i(TAG, "getSupportStatus listener is null");
            return;
        }
        Log.i(TAG, "getSupportStatus " + deviceId + " quick: " + isQuickMode);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(deviceId);
        deviceInfo.setQuickMode(isQuickMode);
        // The whole AuthResult is mapped by convertSupportStatus, so its errorCode becomes
        // SupportStatus.code.
        RemoteAuthManager.getInstance().queryer.getSupportStatus(deviceInfo, result -> {
            Log.i(TAG, "getSupportStatus code: " + result.errorCode);
            listener.onResult(convertSupportStatus(result));
        });
    }

    @Override
    public void bind(String deviceId, boolean isShowUi, String mainTitle, String sideTitle, CryptoCallback bindListener) {
        Log.i(TAG, "bind " + deviceId + ", unlockUi: " + isShowUi + " title: " + mainTitle + " subtitle: " + sideTitle);
        BindRequest request = new BindRequest();
        request.setDeviceId(deviceId);
        request.setUnlockUi(isShowUi);
        request.setMainTitle(mainTitle);
        request.setSideTitle(sideTitle);
        // Only errorCode reaches the caller's onBindResult; the request is sent even when the
        // listener is null.
        RemoteAuthManager.getInstance().authState.bindRemoteAuth(request, result -> {
            if (bindListener == null) {
                Log.i(TAG, "bind listener is null");
                return;
            }
            bindListener.onBindResult(result.errorCode);
        });
    }

    @Override
    public void checkRemoteDeviceStatus(String deviceId, DeviceStatusListener listener, int businessType, boolean showUI) {
        Log.d(TAG, "checkRemoteDeviceStatus");
        // showUI is stored in the task's quickMode field and ends up as the last argument of
        // getDeviceStatus.
        executor.submit(new CheckRemoteDeviceStatusTask(this, deviceId, listener, businessType, showUI));

    }

    @Override
    public void verify(String deviceId, boolean unlockUi, String mainTitle, String sideTitle, VerifyListener verifyListener) {
        Log.i(TAG, "verify " + deviceId + " unlockUi: " + unlockUi);
        RiskAuthRequest request = new RiskAuthRequest();
        request.setDeviceId(deviceId);
        request.setUnlockUi(unlockUi);
        request.setMainTitle(mainTitle);
        request.setSideTitle(sideTitle);
        // Only the result's errorCode is forwarded, to onVerifyResult.
        RemoteAuthManager.getInstance().authState.callRiskAuth(request, result -> {
            if (verifyListener == null) {
                Log.i(TAG, "verify listener is null");
                return;
            }
            verifyListener.onVerifyResult(result.errorCode);
        });
    }

    @Override
    public void registerAuthUiListener(AuthUiListener uiListener) {
        Log.d(TAG, "registerAuthUiListener");
        // The lambda forwards each code that callQuickAuth reports. With a null uiListener the
        // registration still happens, and codes are only logged.
        RemoteAuthManager.getInstance().authState.callQuickAuth(code -> {
            Log.d(TAG, "onShowUi: code = " + code);
            if (uiListener != null) {
                uiListener.onShowUi(code);
            }
        });
    }

    @Override
    public void registerPasswordInputListener(String callerId, PasswordInputListener listener) {
        Log.d(TAG, "registerPasswordInputListener");
        // When the task runs, callerId is stored as requestToken before any bind, and then the
        // listener is registered with remote auth.
        executor.submit(new RegisterPasswordInputTask(this, callerId, listener));
    }

    @Override
    public void cancelRemoteAuth(String deviceId) {
        Log.i(TAG, "cancelRemoteAuth " + deviceId);
        AuthRequest authRequest = new AuthRequest();
        authRequest.setDeviceId(deviceId);
        // Cancels through RemoteAuthManager on the caller's thread. This is separate from
        // cancelRemotePassword, which goes through the remote auth binder.
        RemoteAuthManager.getInstance().authState.cancelRemoteAuth(authRequest);
    }

    @Override
    public void callRemoteAuth(String negoId, int scene, int level, boolean unlockUi, String subTypes, AuthResultListener authResultListener) {
        Log.i(TAG, "callRemoteAuth " + negoId + " method: " + scene + " minStrength: " + level + " unlockUi: " + unlockUi + " extras: " + subTypes);
        AuthRequest request = new AuthRequest();
        request.setDeviceId(negoId);
        // A scene of zero or more selects that exact auth type, with 1 as its second argument, and
        // ignores level. A negative scene sends level as the minimum strength instead. Example:
        // scene -1 and level 2 give setMinStrength(2) and no auth type.
        if (scene >= 0) {
            request.setAuthType(new AuthType(scene, 1));
        } else {
            request.setMinStrength(level);
        }
        request.setUnlockUi(unlockUi);
        // subTypes is passed on unchanged as additional data.
        request.setAdditionalData(subTypes);

        RemoteAuthManager.getInstance().authState.callRemoteAuth(request, result -> {
            if (authResultListener == null) {
                Log.i(TAG, "callRemoteAuth listener is null");
                return;
            }
            // result.authSuccess arrives as the listener's keyguardStatus argument.
            authResultListener.onResult(result.errorCode, result.authSuccess);
        });
    }

    @Override
    public void startAuthUi(Context context) {
        Log.d(TAG, "startAuthUi");
        // Any Throwable from starting the UI, including errors, is logged and swallowed, so the
        // caller gets no sign of failure.
        try {
            RemoteAuthManager.getInstance().authState.startQuickAuthUi(context);
        } catch (Throwable throwable) {
            Log.e(TAG, "startQuickAuthUIActivity failed", throwable);
        }
    }

    @Override
    public void cancelRemotePassword() {
        Log.d(TAG, "cancelRemotePassword");
        // The cancel is queued behind earlier executor tasks and binds first if needed. Remote
        // auth therefore receives requestToken as it stands when this task runs, not when cancel
        // was called.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        cancelRemotePasswordNow(TrustServiceImpl.this);
                    }
                };
                if (getRemoteAuth(TrustServiceImpl.this) == null) {
                    bindRemoteAuth(TrustServiceImpl.this, runnable);
                } else {
                    runnable.run();
                }
            }
        });

    }

    @Override
    public void cancelBind(String deviceId) {
        Log.i(TAG, "cancelBind " + deviceId);
        BindRequest request = new BindRequest();
        request.setDeviceId(deviceId);
        // Cancels a pending bind through RemoteAuthManager on the caller's thread.
        RemoteAuthManager.getInstance().authState.cancelBindRemote(request);
    }

    @Override
    public void checkPassword(String passwd, AuthResultCallback callback) {
        Log.d(TAG, "checkPassword");
        // The task holds the password string until the binder is ready, and callback becomes
        // passwordCallback before that happens.
        executor.submit(new CheckPasswordTask(this, callback, passwd));
    }

    /**
     * Copies type and strength field for field.
     */
    public static AuthMethod convertAuthType(AuthType authType) {
        AuthMethod method = new AuthMethod();
        method.method = authType.type;
        method.strength = authType.strength;
        return method;
    }

    public static AuthStatus convertAuthStatus(QuickAuthState status) {
        AuthStatus quickAuthStatus = new AuthStatus();
        // An unsupported state gives supportVersion 0 whatever its version, so 0 means unsupported
        // and -1 means never converted. Example: isSupport false with version 3 gives 0.
        if (status.isSupport) {
            quickAuthStatus.supportVersion = status.version;
        } else {
            quickAuthStatus.supportVersion = 0;
        }
        quickAuthStatus.bindStatus = status.bindStatus;
        quickAuthStatus.localRisk = status.localRiskStatus;
        quickAuthStatus.remoteRisk = status.remoteRiskStatus;
        // Each AuthType becomes an AuthMethod, in order, collected into a new ArrayList. An empty
        // authTypes list gives an empty methods list.
        quickAuthStatus.methods = status.authTypes.stream().map(TrustServiceImpl::convertAuthType)
                .collect(Collectors.toCollection(ArrayList::new));
        return quickAuthStatus;
    }

    public static PasswordStatus convertPasswordStatus(PasswordState state) {
        PasswordStatus passwordStatus = new PasswordStatus();
        // Same support rule as convertAuthStatus: an unsupported state gives 0.
        if (state.isSupport) {
            passwordStatus.supportVersion = state.version;
        } else {
            passwordStatus.supportVersion = 0;
        }
        passwordStatus.bindStatus = state.bindStatus;
        passwordStatus.localRisk = state.localRiskStatus;
        passwordStatus.remoteRisk = state.remoteRiskStatus;
        // passwordType is kept as method.
        passwordStatus.method = state.passwordType;
        return passwordStatus;
    }

    public static SupportStatus convertSupportStatus(AuthResult result) {
        SupportStatus status = new SupportStatus();
        // Every field of the new SupportStatus is overwritten, so none of its own -1 defaults
        // survive. Both nested states go through their converters.
        status.code = result.errorCode;
        status.authStatus = convertAuthStatus(result.quickState);
        status.passwordStatus = convertPasswordStatus(result.passwordState);
        status.localKeyguardStatus = result.localStatus;
        status.remoteKeyguardStatus = result.remoteStatus;
        return status;
    }

    /**
     * These static helpers give the task and runnable classes access to instance members. Each one
     * forwards to one Inner method or reads or writes one field, and each setter returns the value
     * it stored.
     */
    public static void callRemotePasswordNow(TrustServiceImpl service, String callerId, PasswordCallback callback, int businessType, int level) {
        service.callRemotePasswordInner(callerId, callback, businessType, level);
    }

    public static IMiRemoteAuth getRemoteAuth(TrustServiceImpl service) {
        return service.remoteAuth;
    }

    public static void checkRemoteDeviceStatusNow(TrustServiceImpl service, String deviceId, DeviceStatusListener listener, int businessType, boolean showUI) {
        service.checkRemoteDeviceStatusInner(deviceId, listener, businessType, showUI);
    }

    public static AuthResultCallback getPasswordCallback(TrustServiceImpl service) {
        return service.passwordCallback;
    }

    public static void cancelRemotePasswordNow(TrustServiceImpl service) {
        service.cancelRemotePasswordInner();
    }

    public static IMiDeviceStatusService getDeviceStatusService(TrustServiceImpl service) {
        return service.deviceStatusService;
    }

    public static void bindDeviceStatus(TrustServiceImpl service, Runnable runnable) {
        service.bindDeviceStatusServiceInner(runnable);
    }

    public static void bindRemoteAuth(TrustServiceImpl service, Runnable runnable) {
        service.bindRemoteAuthServiceInner(runnable);
    }

    public static void registerPasswordInput(TrustServiceImpl service, PasswordInputListener listener) {
        service.registerPasswordInputListenerInner(listener);
    }

    public static AuthResultCallback setPasswordCallback(TrustServiceImpl service, AuthResultCallback callback) {
        service.passwordCallback = callback;
        return callback;
    }

    public static void checkPasswordWith(TrustServiceImpl service, String passwd) {
        service.checkPasswordInner(passwd);
    }

    public static String setRequestToken(TrustServiceImpl service, String callerId) {
        service.requestToken = callerId;
        return callerId;
    }

    public static ExecutorService getExecutor(TrustServiceImpl service) {
        return service.executor;
    }

    public static ServiceConnection setRemoteAuthConnection(TrustServiceImpl service, ServiceConnection remoteAuthConnection) {
        service.remoteAuthConnection = remoteAuthConnection;
        return remoteAuthConnection;
    }

    public static IMiRemoteAuth setRemoteAuth(TrustServiceImpl service, IMiRemoteAuth authService) {
        service.remoteAuth = authService;
        return authService;
    }

    public static IMiDeviceStatusService setDeviceStatusService(TrustServiceImpl service, IMiDeviceStatusService statusService) {
        service.deviceStatusService = statusService;
        return statusService;
    }

    public static ServiceConnection setDeviceStatusConnection(TrustServiceImpl service, ServiceConnection connection) {
        service.deviceStatusConnection = connection;
        return connection;
    }

    /**
     * Must run on the executor. It queues onBound and starts a bind only when none is in progress.
     * Example: two device status checks arrive before the service connects. The first creates the
     * connection and binds, the second only queues, and both run in order on connect.
     */
    public final void bindDeviceStatusServiceInner(final Runnable onBound) {
        Log.d(TAG, "bindDeviceStatusServiceInner");
        pendingDeviceStatusTasks.add(onBound);
        if (deviceStatusConnection != null) {
            // A bind is already in progress; onBound runs when it connects.
            return;
        }
        // A fresh connection object is made for each bind. The callbacks compare it with the field
        // to tell the current bind from a replaced one.
        deviceStatusConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                Log.d(TAG, "DeviceStatusService onServiceConnected: ComponentName = " + name);
                final ServiceConnection connection = this;
                // Android delivers this callback on the main thread, so the work moves to the
                // executor, where the field and queue are otherwise changed.
                getExecutor(TrustServiceImpl.this).submit(new Runnable() {
                    @Override
                    public void run() {
                        // Ignores a connection that is no longer current, such as one cleared
                        // after a disconnect.
                        if (deviceStatusConnection != connection) {
                            return;
                        }
                        // asInterface wraps the raw binder in the generated AIDL proxy.
                        setDeviceStatusService(TrustServiceImpl.this, IMiDeviceStatusService.Stub.asInterface(binder));
                        // Copying and clearing first lets the loop walk a fixed list even if a
                        // task queues more work.
                        ArrayList<Runnable> tasks = new ArrayList<>(pendingDeviceStatusTasks);
                        pendingDeviceStatusTasks.clear();
                        // Queued checks run in the order they were requested, all on this executor
                        // thread.
                        for (Runnable task : tasks) {
                            task.run();
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "DeviceStatusService onServiceDisconnected");
                final ServiceConnection connection = this;
                getExecutor(TrustServiceImpl.this).submit(new Runnable() {
                    @Override
                    public void run() {
                        // Same staleness check as on connect.
                        if (deviceStatusConnection != connection) {
                            return;
                        }
                        // Unbinding and clearing both fields makes the next request start a fresh
                        // bind. The pending queue is left as is.
                        application.unbindService(connection);
                        setDeviceStatusConnection(TrustServiceImpl.this, null);
                        setDeviceStatusService(TrustServiceImpl.this, null);
                    }
                });
            }
        };
        Log.d(TAG, "checkDeviceStatus bind DeviceStatusService");
        Intent intent = new Intent();
        // An action plus an explicit package, since Android requires an explicit intent for
        // bindService.
        intent.setAction("com.xiaomi.trustservice.IMiDeviceStatusService");
        intent.setPackage("com.xiaomi.trustservice");
        // BIND_AUTO_CREATE starts the service if it is not running. If bindService returns false,
        // the connection is reset so a later request can try again. Queued continuations are
        // dropped, so their listeners get no callback.
        if (!application.bindService(intent, deviceStatusConnection, Context.BIND_AUTO_CREATE)) {
            deviceStatusConnection = null;
            pendingDeviceStatusTasks.clear();
        }
    }

    /**
     * Remote auth counterpart of bindDeviceStatusServiceInner, with its own queue. Continuations
     * from callRemotePassword, checkPassword, registerPasswordInputListener and
     * cancelRemotePassword all wait here.
     */
    public final void bindRemoteAuthServiceInner(final Runnable onBound) {
        Log.d(TAG, "bindRemoteAuthServiceInner");
        pendingRemoteAuthTasks.add(onBound);
        if (remoteAuthConnection != null) {
            // A bind is already in progress; onBound runs when it connects.
            return;
        }
        // These callbacks mirror the device status ones. They hop to the executor and ignore a
        // replaced connection. On connect they set the binder and drain the queue; on disconnect
        // they unbind and clear.
        remoteAuthConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, final IBinder binder) {
                Log.d(TAG, "onServiceConnected: ComponentName = " + componentName);
                final ServiceConnection connection = this;
                getExecutor(TrustServiceImpl.this).submit(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteAuthConnection != connection) {
                            return;
                        }
                        setRemoteAuth(TrustServiceImpl.this, IMiRemoteAuth.Stub.asInterface(binder));
                        // The copy is drained in order, so for example a registration queued
                        // before a password check is registered first.
                        ArrayList<Runnable> tasks = new ArrayList<>(pendingRemoteAuthTasks);
                        pendingRemoteAuthTasks.clear();
                        for (Runnable task : tasks) {
                            task.run();
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "onServiceDisconnected");
                final ServiceConnection connection = this;
                getExecutor(TrustServiceImpl.this).submit(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteAuthConnection != connection) {
                            return;
                        }
                        // Clearing remoteAuth makes every later remote auth task bind again before
                        // calling.
                        application.unbindService(connection);
                        setRemoteAuthConnection(TrustServiceImpl.this, null);
                        setRemoteAuth(TrustServiceImpl.this, null);
                    }
                });
            }
        };
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.xiaomi.trustservice.IMiRemoteAuth");
        serviceIntent.setPackage("com.xiaomi.trustservice");
        // On bind failure, the connection is reset and queued continuations are dropped, as for
        // device status.
        if (!application.bindService(serviceIntent, remoteAuthConnection, Context.BIND_AUTO_CREATE)) {
            remoteAuthConnection = null;
            pendingRemoteAuthTasks.clear();
        }
    }

    /**
     * Runs on the executor after remoteAuth is set. Remote auth calls the callback stub on a
     * binder thread, not on the executor. On a RemoteException only a log is written, and callback
     * is never called.
     */
    public final void callRemotePasswordInner(String callerId, final PasswordCallback callback, int businessType, int level) {
        Log.d(TAG, "callRemotePasswordInner");
        try {
            remoteAuth.callRemoteAuth(callerId, new IMiRemoteAuthCallback.Stub() {
                @Override
                public void onCheckResult(int result) {
                    Log.d(TAG, "onCheckResult: code = " + result);
                    // A null callback is allowed; results are then only logged.
                    if (callback != null) {
                        callback.onCheckResult(result);
                    }
                }

                @Override
                public void onCancel(int reason) {
                    Log.d(TAG, "onCancel: code = " + reason);
                    if (callback != null) {
                        callback.onCancel(reason);
                    }
                }
            }, businessType, level);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: RemoteException = " + e);
            e.printStackTrace();
        }
    }

    public final void checkRemoteDeviceStatusInner(String deviceId, final DeviceStatusListener listener, int businessType, boolean showUI) {
        Log.d(TAG, "checkRemoteDeviceStatusInner");
        try {
            deviceStatusService.getDeviceStatus(deviceId, new IMiDeviceStatusCallback.Stub() {
                @Override
                public void onResult(String deviceId, int code, String extraInfo) {
                    // The listener receives the deviceId the service reports back, which shadows
                    // the method's argument.
                    if (listener != null) {
                        listener.onResult(deviceId, code, extraInfo);
                    }
                }
            }, businessType, showUI);
        } catch (RemoteException e) {
            // A RemoteException is only logged; the listener is not called.
            Log.d(TAG, "checkRemoteDeviceStatus: RemoteException = " + e);
            e.printStackTrace();
        }
    }

    public final void cancelRemotePasswordInner() {
        Log.d(TAG, "cancelRemotePasswordInner");
        try {
            // requestToken is null if no registration has run, and it is sent as is.
            remoteAuth.cancel(requestToken);
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: RemoteException = " + e);
            e.printStackTrace();
        }
    }

    public final void registerPasswordInputListenerInner(final PasswordInputListener listener) {
        Log.d(TAG, "registerPasswordInputListenerInner");
        try {
            // Each call registers a new callback stub. Listener events arrive on binder threads,
            // not on the executor.
            remoteAuth.registerUICallback(new IMiRemoteAuthUICallback.Stub() {
                @Override
                public void onShowAuthInputUI(int passwordType, int pinLenth) {
                    Log.d(TAG, "onShowAuthInputUI: passwordType = " + passwordType + " , pinLenth = " + pinLenth);
                    if (listener != null) {
                        // Codes other than 1, 3 and 4 fall through to NONE; for example, 2 gives
                        // NONE.
                        AuthInputType authInputType = AuthInputType.NONE;
                        // type为1: 手势密码
                        // type为3: 数字密码， type为4：字符密码
                        // 其他: NONE
                        switch (passwordType) {
                            case 1: {
                                authInputType = AuthInputType.GESTURE;
                                break;
                            }
                            case 3: {
                                authInputType = AuthInputType.NUMERIC;
                                break;
                            }
                            case 4: {
                                authInputType = AuthInputType.ALPHANUMERIC;
                                break;
                            }
                            default:
                                break;
                        }
                        // pinLenth goes through unchanged as the listener's second argument.
                        listener.onShowInputUi(authInputType, pinLenth);
                    }
                }

                @Override
                public void onResult(int result) {
                    Log.i(TAG, "onResult() code: " + result);
                    if (listener != null) {
                        // Maps result codes: 0 to success, 2 to the error-password input with 0, 3
                        // to lockout, and 1 to wrong password. Any other code, such as 5, calls
                        // nothing.
                        if (result == 0) {
                            listener.onSuccess();
                        } else if (result == 2) {
                            listener.onShowInputUi(AuthInputType.ERROR_PASSWORD, 0);
                        } else if (result == 3) {
                            // The code itself is passed as the argument, so onLockout receives 3
                            // and onWrongPassword receives 1.
                            listener.onLockout(result);
                        } else if (result == 1) {
                            listener.onWrongPassword(result);
                            // Only code 1 is forwarded to the callback stored by the latest
                            // checkPassword task, and only when one has been set.
                            if (getPasswordCallback(TrustServiceImpl.this) != null) {
                                getPasswordCallback(TrustServiceImpl.this).onResult(result);
                            }
                        }
                    }
                }
            });
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: RemoteException = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor after remoteAuth is set. The password is sent as bytes in the platform
     * default charset, which is UTF-8 on Android. The outcome arrives through the UI callback
     * registered by registerPasswordInputListenerInner, not through this call.
     */
    public final void checkPasswordInner(String passwd) {
        Log.d(TAG, "checkPasswordInner");
        try {
            remoteAuth.checkPassword(passwd.getBytes());
        } catch (RemoteException e) {
            Log.e(TAG, "onServiceConnected: RemoteException = " + e);
            e.printStackTrace();
        }
    }
}
