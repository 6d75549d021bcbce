/*
 * Turns on the device's Wi-Fi on request. When Wi-Fi is off, it asks the user through a
 * confirmation dialog and reports the outcome through a callback. openWifi does its work on the
 * main thread, keeps one dialog showing at a time, and registers a broadcast receiver that reports
 * success once Wi-Fi reaches the enabled state or an extra of 17 arrives on the second watched
 * action. Cancelling the dialog, or setWifiEnabled returning false, removes the receiver and
 * reports failure. openWifiWithLock wraps this in a blocking wait of up to 20 seconds and then
 * runs a task if success was signalled. The dialog, the receiver and the cached WifiManager are
 * fields shared by the single instance.
 */
package app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import app.context.PageCache;

import miuix.appcompat.app.AlertDialog;

/*
 * 打开手机Wi-Fi，未开启时弹窗请求用户确认，并监听Wi-Fi状态变化
 */
public class WifiOpenController {
    private static final String TAG = "WifiOpenController";

    /**
     * The holder creates the single instance when the class loads. All callers share one dialog
     * and one receiver.
     */
    public static abstract class InstanceHolder {
        private static WifiOpenController instance = new WifiOpenController();

        public static WifiOpenController getInstance() {
            return instance;
        }
    }

    public interface OpenCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Set while a dialog from openWifi exists and reset to null by the third callback given to
     * createDialog; with isShowing it stops a second dialog from stacking on the first.
     */
    private AlertDialog dialog = null;
    /**
     * Holds the receiver of the current request. Every finishing path (success, failure, cancel)
     * unregisters it and sets it to null, and onReceive checks for null so a broadcast queued
     * before that is ignored.
     */
    private BroadcastReceiver stateReceiver = null;

    private WifiManager wifiManager;

    public static WifiOpenController getInstance() {
        return InstanceHolder.getInstance();
    }

    private WifiOpenController() {
    }

    /**
     * Fetched on first use and cached, so the context passed on later calls is ignored.
     */
    private WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = context.getSystemService(WifiManager.class);
        }
        return wifiManager;
    }

    /**
     * Returns false when PageCache has no context, so a caller cannot tell "Wi-Fi off" from "no
     * context".
     */
    public boolean isWifiEnabled() {
        Context context = PageCache.getInstance().obtainContext(null);
        if (context == null) {
            Logger2.debug(TAG, "isWifiEnabled but context is null.");
            return false;
        }
        return getWifiManager(context).isWifiEnabled();
    }

    /*
     * 开启Wi-Fi，未开启时弹窗引导用户打开，并在主线程执行
     */
    public void openWifi(final OpenCallback callback) {
        // A call from another thread reposts itself to the main looper and returns, so the dialog
        // and receiver registration below always happen on the main thread.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                openWifi(callback);
            });
            return;
        }

        Context context = PageCache.getInstance().obtainContext(null);
        // Returns without calling either callback.
        if (context == null) {
            Logger2.debug(TAG, "openWifi but context is null.");
            return;
        }
        // Already on, so success is reported at once, with no dialog and no receiver.
        if (getWifiManager(context).isWifiEnabled()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // While a dialog is still showing, a second request returns without any callback; only the
        // first request's callback hears the result.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        Logger2.debug(TAG, "openWifi dialog");
        // The three callbacks are, in order, the confirm action, the cancel action and the reset
        // of the dialog field.
        dialog = DialogManager.getInstance().getDialogFactory().createDialog(
                () -> {
                    Logger2.debug(TAG, "turn on wifi");
                    // A true result reports nothing here; success comes later from the receiver. A
                    // false result reports failure at once.
                    if (!getWifiManager(context).setWifiEnabled(true)) {
                        Logger2.error(TAG, "enable wifi failed");
                        // The receiver is removed before reporting failure, so a later enabled
                        // broadcast cannot also call onSuccess for the same request.
                        if (stateReceiver != null) {
                            context.unregisterReceiver(stateReceiver);
                            stateReceiver = null;
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                },
                () -> {
                    Logger2.debug(TAG, "openWifi onCancel dialog");
                    // Cancelling does the same cleanup as a failed enable and then reports
                    // failure.
                    if (stateReceiver != null) {
                        context.unregisterReceiver(stateReceiver);
                        stateReceiver = null;
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                },
                () -> dialog = null);
        // TYPE_APPLICATION_OVERLAY lets the dialog appear over other apps even from a non-activity
        // context, which needs the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();

        // Drops any receiver left from an earlier request, so only one stays registered.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state
                // at once; skipping it means only changes after the dialog appeared count.
                if (isInitialStickyBroadcast()) {
                    return;
                }

                if (stateReceiver == null) {
                    return;
                }

                String action = intent.getAction();
                Logger2.debug(TAG, "onReceive " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
                if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Only the enabled state counts. Intermediate states leave the receiver
                    // registered and waiting.
                    if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
                        // Success needs the global setting "wifi_slave_on" to read 0, which is
                        // also the default when it is unset. With any other value the receiver
                        // keeps waiting.
                        if (Settings.Global.getInt(context.getContentResolver(), "wifi_slave_on", 0) == 0) {
                            if (stateReceiver != null) {
                                context.unregisterReceiver(stateReceiver);
                                stateReceiver = null;
                            }
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                } else if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == 17) {
                    // Any other action here is the second one in the filter. An extra of 17 on it
                    // counts as success, with the same cleanup.
                    if (stateReceiver != null) {
                        context.unregisterReceiver(stateReceiver);
                        stateReceiver = null;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_SLAVE_STATE_CHANGED");
        // Registered as not exported, so other apps cannot send broadcasts to this receiver.
        SdkCompatUtils.registerReceiverCompat(context, stateReceiver, filter,
                null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 开启Wi-Fi并等待结果，最多等待20秒
     *
     * @param res 默认返回值。
     * @param task Wi-Fi开启后执行的任务
     * @return Wi-Fi开启则返回task值，否则返回默认值
     */
    public int openWifiWithLock(int res, ResultTask task) {
        Logger2.debug(TAG, "openWifiWithLock");
        Context context = PageCache.getInstance().obtainContext(null);
        if (context == null) {
            Logger2.debug(TAG, "openWifiWithLock but context is null.");
            return res;
        }
        // 0 is the success marker in pending, so a default of 0 could not be told apart from
        // success.
        if (res == 0 || task == null) {
            Logger2.error(TAG, "failResult is 0 or callback is null");
            return res;
        }
        // Already on, so the task runs directly on the calling thread and its value is returned.
        if (getWifiManager(context).isWifiEnabled()) {
            return task.run();
        }
        // A one-element array lets the anonymous callbacks write the outcome. It starts at the
        // non-zero default res.
        final int[] pending = {res};
        final Object lock = new Object();
        // openWifi may repost itself to the main thread, so the callbacks can run on a different
        // thread from the waiter below.
        openWifi(new OpenCallback() {
            @Override
            public void onSuccess() {
                // Only success clears pending. Failure and timeout leave the default res in
                // place.
                pending[0] = 0;
                try {
                    synchronized (lock) {
                        lock.notify();
                    }
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                try {
                    synchronized (lock) {
                        lock.notify();
                    }
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            synchronized (lock) {
                // Blocks up to 20000 ms. If the enabled broadcast arrives after 3 s, onSuccess
                // sets pending to 0 and the notify ends the wait early. With no callback, the wait
                // returns after 20 s with pending still equal to res.
                lock.wait(20000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With res = -1: after success the task runs on this thread and its value is returned;
        // otherwise -1 is returned.
        return pending[0] == 0 ? task.run() : pending[0];
    }

    /**
     * Supplies the int that openWifiWithLock returns once Wi-Fi is on.
     */
    public interface ResultTask {
        int run();
    }
}
