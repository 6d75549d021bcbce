/*
 * Relays one broadcast action to in-process StartCallback listeners through a single lazily
 * created receiver. registerCallback adds a listener and registers the receiver on first use;
 * unRegisterCallback removes one and unregisters once none remain. Registration needs a context
 * from PageCache, so while none is available the receiver stays unregistered and the next
 * registerCallback tries again.
 */
package app.lyra2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import app.common.Logger2;
import app.common.SdkCompatUtils;

import app.context.PageCache;

public class LyraRuntimeStartReceiver extends BroadcastReceiver {
    /**
     * Flips only after an actual register or unregister call, so a missing context leaves it
     * unchanged and a later call retries.
     */
    public boolean registered;
    public List<StartCallback> callbacks = new ArrayList<>();
    public final Object lock = new Object();

    public static abstract class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which happens on the first getInstance
         * call.
         */
        public static LyraRuntimeStartReceiver instance = new LyraRuntimeStartReceiver();

        public static LyraRuntimeStartReceiver getInstance() {
            return instance;
        }
    }

    public interface StartCallback {
        void onStartCompleted();
    }

    public static LyraRuntimeStartReceiver getInstance() {
        return SingletonHolder.getInstance();
    }

    public final void registerReceiver() {
        Logger2.debug("LyraRuntimeStartReceiver", "register");
        // registerCallback calls this under lock, which keeps the check and the set together.
        if (!this.registered) {
            Context context = PageCache.getInstance().obtainContext(null);
            if (context != null) {
                SdkCompatUtils.registerReceiverCompat(context, this, new IntentFilter("com.xiaomi.mi_connect_service.ACTION_START_COMPLETED"), null, null, 2);
                Logger2.debug("LyraRuntimeStartReceiver", "register impl");
                this.registered = true;
            }
        }
    }

    public void registerCallback(StartCallback callback) {
        Logger2.debug("LyraRuntimeStartReceiver", "registerCallback");
        synchronized (this.lock) {
            // Duplicates are kept: a callback added twice runs twice per broadcast and must be
            // removed twice.
            this.callbacks.add(callback);
            registerReceiver();
        }
    }

    public final void unregisterReceiver() {
        Logger2.debug("LyraRuntimeStartReceiver", "unRegister");
        if (this.registered) {
            Context context = PageCache.getInstance().obtainContext(null);
            if (context != null) {
                context.unregisterReceiver(this);
                Logger2.debug("LyraRuntimeStartReceiver", "unRegister impl");
                this.registered = false;
            }
        }
    }

    public void unRegisterCallback(StartCallback callback) {
        Logger2.debug("LyraRuntimeStartReceiver", "unRegisterCallback");
        synchronized (this.lock) {
            this.callbacks.remove(callback);
            // The receiver stays registered while any callback remains.
            if (this.callbacks.isEmpty()) {
                unregisterReceiver();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("LyraRuntimeStartReceiver", "onReceive action:" + intent.getAction());
        if ("com.xiaomi.mi_connect_service.ACTION_START_COMPLETED".equals(intent.getAction())) {
            // Callbacks run in registration order while the lock is held, on the thread that
            // delivers the broadcast. Iteration runs over a copy, so a callback may add or
            // remove callbacks from here.
            synchronized (this.lock) {
                for (StartCallback callback : new ArrayList<>(this.callbacks)) {
                    callback.onStartCompleted();
                }
            }
        }
    }
}
