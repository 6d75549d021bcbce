/*
 * A bound service that accepts configuration intents over a binder and forwards each one to
 * onNotify on the main thread. onBind returns the callback only for the expected action and null
 * for any other, so other bindings are refused.
 */
package app.notify;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.connection.ipc.IdmStaticConfigService;
import app.log2.Logger2;

import java.util.Objects;

public abstract class MiConnectNotifyService extends Service {
    public final IdmStaticConfigService.Stub notifyCallback = new IdmStaticConfigService.Stub() {

        private final Handler handler = new Handler(Looper.getMainLooper());


        @Override
        public void applyConfig(Intent intent) {
            Logger2.debug(TAG, "onMiConnectNotify:");

            // applyConfig arrives on a binder thread, so the intent is posted to the main looper,
            // and subclasses overriding onNotify run on the main thread.
            handler.post(() -> MiConnectNotifyService.this.onNotify(intent));
        }
    };

    private static final String TAG = "MiConnectNotifyService: ";

    public MiConnectNotifyService() {
    }

    // Called on the main thread; subclasses handle the notification.
    public void onNotify(Intent intent) {

    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Objects.equals tolerates a null action, which falls through to the warning branch.
        if (Objects.equals(intent.getAction(), "com.xiaomi.mi_connect_service.action.STATIC_CONFIG_ACTION")) {
            return notifyCallback;
        } else {
            Logger2.warn(TAG,
                    "onBind: Tried to bind to wrong intent "
                            + intent.getAction()
            );
            return null;
        }
    }
}
