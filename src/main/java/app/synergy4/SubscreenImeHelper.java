/*
 * Keeps an input-method session for one mirrored display whose source package was first registered
 * as a subscreen package. On display creation, the session registers two input-method broadcast
 * receivers and a foreground-app listener. It then reports the connection and the display id to
 * the system input method service through raw binder transactions. The visible-height receiver
 * sends an "IME shown" message to the remote device by P2P. The hide receiver starts a background
 * poll that sends an "IME passively hidden" message once the IME is hidden and another app holds
 * the foreground. Only one session exists at a time, held statically, and destroying its display
 * detaches it and reports disconnection.
 */
package app.synergy4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.InputStateMessage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;

import mirror.display.MirrorDisplay;

import app.common.SdkCompatUtils;
import app.common.SettingsUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.SystemUtils;

public abstract class SubscreenImeHelper {
    /**
     * At most one session; it is replaced in onDisplayCreated and cleared in onDisplayDestroyed
     * when the destroyed display matches it.
     */
    public static SubscreenImeSession session;
    /**
     * Concurrent set whose membership gates session creation. A package is removed when any
     * display from it is destroyed, so it must be added again before its next display gets a
     * session.
     */
    public static final Set subscreenPackages = ConcurrentHashMap.newKeySet();
    /**
     * Null until the first isSupported call, then cached for the life of the class.
     */
    public static Boolean supported = null;

    public static class SubscreenImeSession {
        public final int screenId;
        public final String packageName;
        public final String deviceKey;
        /**
         * Taken from the display's getState value. Both receivers drop any broadcast whose display
         * extra differs from it.
         */
        public final int displayId;
        /**
         * Starts as the source package and is updated by the foreground listener. The hide poll
         * only reports once it differs from packageName.
         */
        public String foregroundPackage;
        /**
         * Set by the hide receiver, and cleared by the poll after it reports.
         */
        public boolean imeHidden;
        public BroadcastReceiver visibleHeightReceiver;
        public BroadcastReceiver hideReceiver;
        /**
         * Non-null while a poll is pending, which keeps a second poll from being started.
         */
        public Runnable hideCheckRunnable;
        public IForegroundInfoListener.Stub foregroundListener;

        public class ForegroundListener extends IForegroundInfoListener.Stub {
            @Override // miui.process.IForegroundInfoListener
            public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
                MirrorLogger.debug3("SubscreenImeHelper", "onForegroundInfoChanged: " + foregroundInfo);
                SubscreenImeSession.this.foregroundPackage = foregroundInfo.mForegroundPackageName;
            }
        }

        public class HideReceiver extends BroadcastReceiver {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                MirrorLogger.debug3("SubscreenImeHelper", "onReceive: " + action);
                if ("miui.intent.action.INPUT_METHOD_HIDE".equals(action)) {
                    boolean booleanExtra = intent.getBooleanExtra("miui.intent.extra.input_method_hide", false);
                    // A missing display extra reads as -1.
                    int intExtra = intent.getIntExtra("miui.intent.extra.input_method_visible_height_display", -1);
                    MirrorLogger.debug3("SubscreenImeHelper", "miui.intent.action.INPUT_METHOD_HIDE ,displayId: " + intExtra + " ,inputMethodHide: " + booleanExtra);
                    if (intExtra != SubscreenImeSession.this.displayId) {
                        MirrorLogger.warn3("SubscreenImeHelper", "mDisplayId is " + SubscreenImeSession.this.displayId + ", but displayId is " + intExtra);
                        return;
                    }
                    // A false value also overwrites the flag, so an IME shown again before the
                    // poll checks keeps the hidden notice from being sent.
                    SubscreenImeSession.this.imeHidden = booleanExtra;
                    if (SubscreenImeSession.this.imeHidden) {
                        SubscreenImeSession.this.scheduleHideCheck();
                    }
                }
            }
        }

        public class VisibleHeightReceiver extends BroadcastReceiver {
            public VisibleHeightReceiver() {
            }

            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                if ("miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED".equals(intent.getAction())) {
                    // A missing height extra reads as 0, which counts as not visible.
                    int intExtra = intent.getIntExtra("miui.intent.extra.input_method_visible_height", 0);
                    int intExtra2 = intent.getIntExtra("miui.intent.extra.input_method_visible_height_display", -1);
                    MirrorLogger.debug3("SubscreenImeHelper", "miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED ,displayId: " + intExtra2 + " ,visibleHeight: " + intExtra);
                    if (intExtra2 != SubscreenImeSession.this.displayId) {
                        MirrorLogger.warn3("SubscreenImeHelper", "mDisplayId is " + SubscreenImeSession.this.displayId + ", but displayId is " + intExtra2);
                        return;
                    }
                    // Every broadcast with a non-zero height for this display sends a message, so
                    // repeated height changes send repeated messages.
                    if (SubscreenImeSession.this.isVisibleHeight(intExtra)) {
                        SubscreenImeSession.this.sendImeShown();
                    }
                }
            }
        }

        public SubscreenImeSession(MirrorDisplay mirrorDisplay) {
            this.packageName = mirrorDisplay.getSourceId();
            this.foregroundPackage = mirrorDisplay.getSourceId();
            this.displayId = mirrorDisplay.getState();
            this.screenId = mirrorDisplay.getScreenId();
            this.deviceKey = mirrorDisplay.getDeviceKey();
        }

        // Polls for up to a second whether the IME was hidden while another app took the foreground.
        private void waitForImeHidden() {
            int i = 0;
            // i steps 0, 50, …, 1000, which gives 21 sleeps of 50 ms, about 1050 ms, before the
            // poll gives up without sending anything.
            while (i <= 1000) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException unused) {
                }
                // Both conditions must hold: with session package A, the message goes out only
                // after the IME is hidden and the listener has reported some package B in the
                // foreground.
                if (this.imeHidden && !TextUtils.equals(this.foregroundPackage, this.packageName)) {
                    this.imeHidden = false;
                    MirrorLogger.debug3("SubscreenImeHelper", "notify input method has been hidden");
                    InputStateMessage inputStateMessage = new InputStateMessage();
                    inputStateMessage.isImePassiveHidden = true;
                    inputStateMessage.screenId = this.screenId;
                    FusionUtils.sendMessageByP2p(inputStateMessage, this.deviceKey);
                    break;
                }
                i += 50;
            }
            // Cleared on both the sent and the timed-out paths, so the next hide broadcast can
            // start a new poll.
            this.hideCheckRunnable = null;
        }

        public void scheduleHideCheck() {
            if (this.hideCheckRunnable == null) {
                // Stored before being handed off, so another hide broadcast arriving meanwhile
                // sees a poll is pending and logs instead of starting one.
                this.hideCheckRunnable = this::waitForImeHidden;
                Mirror.runNamedTask("checkInputMethodVisibleHeightRunnable", this.hideCheckRunnable);
                return;
            }
            MirrorLogger.debug3("SubscreenImeHelper", "checkInputMethodVisibleHeightRunnable has already ran");
        }

        public final boolean isVisibleHeight(int visibleHeight) {
            return visibleHeight != 0;
        }

        public final void sendImeShown() {
            MirrorLogger.debug3("SubscreenImeHelper", "notify input method has been shown");
            InputStateMessage inputStateMessage = new InputStateMessage();
            inputStateMessage.isImeShown = true;
            inputStateMessage.screenId = this.screenId;
            FusionUtils.sendMessageByP2p(inputStateMessage, this.deviceKey);
        }

        private void registerForegroundListener() {
            // The same stub is reused if attach runs again after a detach.
            if (this.foregroundListener == null) {
                this.foregroundListener = new ForegroundListener();
            }
            SystemUtils.registerForegroundInfoListener(this.foregroundListener);
        }

        public void registerHideReceiver(Context context) {
            // Unregistering first keeps an earlier receiver from staying registered when this is
            // called twice.
            unregisterHideReceiver(context);
            this.hideReceiver = new HideReceiver();
            SdkCompatUtils.registerReceiverCompat(context, this.hideReceiver, new IntentFilter("miui.intent.action.INPUT_METHOD_HIDE"), "miui.permission.USE_INTERNAL_GENERAL_API", null, 2);
        }

        public void registerVisibleHeightReceiver(Context context) {
            unregisterVisibleHeightReceiver(context);
            this.visibleHeightReceiver = new VisibleHeightReceiver();
            SdkCompatUtils.registerReceiverCompat(context, this.visibleHeightReceiver, new IntentFilter("miui.intent.action.INPUT_METHOD_VISIBLE_HEIGHT_CHANGED"), "miui.permission.USE_INTERNAL_GENERAL_API", null, 2);
        }

        public void unregisterForegroundListener() {
            IForegroundInfoListener.Stub stub = this.foregroundListener;
            if (stub != null) {
                SystemUtils.unregisterForegroundInfoListener(stub);
                this.foregroundListener = null;
            }
        }

        public void unregisterHideReceiver(Context context) {
            if (this.hideReceiver != null) {
                try {
                    // Context.unregisterReceiver throws IllegalArgumentException for a receiver
                    // that is not registered; this is logged, and the field is still cleared.
                    context.unregisterReceiver(this.hideReceiver);
                } catch (IllegalArgumentException e2) {
                    MirrorLogger.error2("SubscreenImeHelper", "unregisterInputMethodHideChanged failed. ", e2);
                }
                this.hideReceiver = null;
            }
        }

        /**
         * All three registrations use the application context, matching the context detach uses to
         * unregister them.
         */
        public void attach() {
            Context applicationContext = Mirror.getApp().getApplicationContext();
            registerVisibleHeightReceiver(applicationContext);
            registerHideReceiver(applicationContext);
            registerForegroundListener();
        }

        public void detach() {
            Context applicationContext = Mirror.getApp().getApplicationContext();
            unregisterVisibleHeightReceiver(applicationContext);
            unregisterHideReceiver(applicationContext);
            unregisterForegroundListener();
        }

        private void unregisterVisibleHeightReceiver(Context context) {
            if (this.visibleHeightReceiver != null) {
                try {
                    context.unregisterReceiver(this.visibleHeightReceiver);
                } catch (IllegalArgumentException e2) {
                    MirrorLogger.error2("SubscreenImeHelper", "unregisterInputMethodVisibleHeightChanged failed. ", e2);
                }
                this.visibleHeightReceiver = null;
            }
        }
    }

    /**
     * Null or empty names are ignored with a warning.
     */
    public static void addSubscreenPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            MirrorLogger.warn3("SubscreenImeHelper", "packageName is empty!!!");
        } else {
            subscreenPackages.add(packageName);
        }
    }

    public static boolean isSupported() {
        if (supported == null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; a missing
            // setting gives false. Because the result is cached, later changes to the setting are
            // not seen.
            supported = Boolean.valueOf(Boolean.parseBoolean(SettingsUtils.getSecureString(Mirror.getApp(), "ime_support_subscreen")));
        }
        return supported.booleanValue();
    }

    public static void onDisplayCreated(MirrorDisplay mirrorDisplay) {
        String sourceId = mirrorDisplay.getSourceId();
        if (TextUtils.isEmpty(sourceId)) {
            MirrorLogger.warn3("SubscreenImeHelper", "onDisplayCreated appPackageName isEmpty");
        } else if (subscreenPackages.contains(sourceId)) {
            MirrorLogger.debug3("SubscreenImeHelper", "onDisplayCreated:" + sourceId);
            // The old session is detached first so that its receivers and listener do not stay
            // registered next to the new session's.
            if (session != null) {
                session.detach();
            }
            session = new SubscreenImeSession(mirrorDisplay);
            session.attach();
            // Reports the connection first, then the display id; each call does nothing but log
            // when isSupported is false.
            updateConnectStatus(true);
            updateDisplayId(mirrorDisplay.getState());
        } else {
            MirrorLogger.debug3("SubscreenImeHelper", "onDisplayCreated:" + sourceId + " is not in subscreen packages");
        }
    }

    public static void onDisplayDestroyed(MirrorDisplay mirrorDisplay) {
        String sourceId = mirrorDisplay.getSourceId();
        MirrorLogger.debug3("SubscreenImeHelper", "onDisplayDestroyed, appPackageName: " + sourceId);
        if (TextUtils.isEmpty(sourceId)) {
            return;
        }
        // The package is removed even when the destroyed display does not belong to the current
        // session.
        subscreenPackages.remove(sourceId);
        // If the session is on display 5 and display 7 is destroyed, this returns and leaves the
        // session attached and no disconnect is sent.
        if (session != null && session.displayId != mirrorDisplay.getState()) {
            return;
        }
        // With no session, disconnection is still reported.
        if (session != null) {
            session.detach();
            session = null;
        }
        updateConnectStatus(false);
    }

    public static void reset() {
        MirrorLogger.debug3("SubscreenImeHelper", "resetSubscreenIme");
        // Only reports disconnection; the session and the package set are left as they are.
        updateConnectStatus(false);
    }

    public static void updateConnectStatus(boolean connected) {
        if (!isSupported()) {
            MirrorLogger.warn3("SubscreenImeHelper", "update display connect status failed. rom not support");
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            try {
                // getServiceOrThrow throws when the service is not registered. That exception, and
                // any remote exception rethrown by readException, is caught below and logged
                // rather than passed to the caller.
                IBinder service = ServiceManager.getServiceOrThrow("input_method");
                data.writeInterfaceToken("com.android.internal.view.IInputMethodManager");
                data.writeBoolean(connected);
                // The transaction code is sent as given, after the interface token and a single
                // boolean.
                service.transact(16777208, data, reply, 0);
                reply.readException();
                MirrorLogger.debug3("SubscreenImeHelper", "update display connect status success.");
                data.recycle();
                reply.recycle();
            } catch (Exception e2) {
                MirrorLogger.error3("SubscreenImeHelper", "update display connect status failed. " + e2.getMessage());
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            data.recycle();
            reply.recycle();
            throw th;
        }
    }

    /**
     * Same binder pattern as updateConnectStatus, but it writes one int and uses its own
     * transaction code.
     */
    public static void updateDisplayId(int displayId) {
        if (!isSupported()) {
            MirrorLogger.warn3("SubscreenImeHelper", "update display id failed. rom not support");
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            try {
                IBinder service = ServiceManager.getServiceOrThrow("input_method");
                data.writeInterfaceToken("com.android.internal.view.IInputMethodManager");
                data.writeInt(displayId);
                service.transact(16777126, data, reply, 0);
                reply.readException();
                MirrorLogger.debug3("SubscreenImeHelper", "update display id success");
                data.recycle();
                reply.recycle();
            } catch (Exception e2) {
                MirrorLogger.error3("SubscreenImeHelper", "update display id failed. " + e2.getMessage());
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            data.recycle();
            reply.recycle();
            throw th;
        }
    }
}
