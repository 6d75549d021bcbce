/*
 * Tracks whether the soft keyboard is showing and pushes changes to InputStateManager while at
 * least one accepted device is registered. startDetecting registers a device id. For the first id
 * it builds a reflection-based invoker and a dedicated HandlerThread whose DetectHandler polls
 * once a second; for later ids it asks the handler to resend the last recorded state.
 * stopDetecting unregisters ids and, when the set empties, quits the thread and clears the
 * invoker, handler and recorded state. All shared state is static: start and stop are synchronized
 * on the class, and imeState is volatile so other threads see what the polling thread writes.
 */
package remote.input;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.InputStateManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.common.Logger2;
import control.input.InputController;
import mirror.relay.AppleCastHelper;

public abstract class ImeStateDetector
{
    /**
     * Created together with the polling thread and set back to null on teardown; while it is null,
     * queryImeShowing yields null and polls report nothing.
     */
    public static ImeStateInvoker invoker;
    public static HandlerThread detectThread;
    public static DetectHandler detectHandler;
    /**
     * Last state sent to InputStateManager; null means nothing has been sent since detection
     * began, so the first non-null poll that passes the pending-count check counts as a change.
     */
    public static volatile Boolean imeState;

    /**
     * Device ids currently registered; when it becomes empty the polling thread is torn down.
     * Being a set, registering the same id twice keeps one entry, so a single stopDetecting call
     * removes it.
     */
    public static final Set activeClients = Collections.synchronizedSet(new HashSet());

    public static Boolean queryImeState()
    {
        return queryImeShowing();
    }

    public static boolean isImeShown()
    {
        return isImeVisible();
    }

    public static Boolean getImeState()
    {
        return ImeStateDetector.imeState;
    }

    public static Boolean setImeState(Boolean state)
    {
        return ImeStateDetector.imeState = state;
    }

    /**
     * Returns null rather than false when no invoker exists, so the poller can tell an unknown
     * state apart from a hidden keyboard.
     */
    public static Boolean queryImeShowing()
    {
        if (ImeStateDetector.invoker == null)
        {
            return null;
        }
        return ImeStateDetector.invoker.isShowing();
    }

    /**
     * True only when InputController reports a pending count of 0 or -1; any other count, such as
     * 2, makes the poller skip reporting for that tick and makes the resend path do nothing.
     */
    public static boolean isImeVisible()
    {
        int state = InputController.getInstance().getPendingCount();
        if (state == 0 || state == -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Looks up the service object and its method once at construction, so each later poll needs
     * only a single reflective invoke.
     */
    public static class ImeStateInvoker
    {
        private final Method isShowingMethod;
        private final Object windowManagerService;

        public ImeStateInvoker()
        {
            Method method = null;
            Object ms = null;
            try
            {
                // Reaches the hidden window manager service to ask whether the IME is showing
                Class clazz = Class.forName("android.view.WindowManagerGlobal");
                Method declaredMethod = clazz.getDeclaredMethod("getWindowManagerService");
                declaredMethod.setAccessible(true);
                ms = declaredMethod.invoke(null);
                Class subClazz = ms.getClass();
                method = subClazz.getDeclaredMethod("isInputMethodShowing");
                method.setAccessible(true);
            }
            catch (Exception e)
            {
                Logger2.error("ImeStateDetector", "ImeStateInvoker: " + e.getMessage());
            }
            // On any lookup failure one or both fields stay null; the object is still built, and
            // isShowing then answers null on every call.
            this.isShowingMethod = method;
            this.windowManagerService = ms;
            Logger2.debug("ImeStateDetector", "ImeStateInvoker: " + this.isShowingMethod + " " + this.windowManagerService);
        }

        public Boolean isShowing()
        {
            if (isShowingMethod == null || windowManagerService == null)
            {
                return null;
            }
            try
            {
                // A failed invoke is logged and mapped to null, the same unknown value a failed
                // lookup gives.
                return (Boolean) (isShowingMethod.invoke(windowManagerService));
            }
            catch (Exception e)
            {
                Logger2.error("ImeStateDetector", "isInputMethodShowing: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Empty ids and ids rejected by the device check return without registering anything.
     */
    public static synchronized void startDetecting(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
        {
            return;
        }
        boolean isTrusted = AppleCastHelper.isDeviceTrusted(deviceId);
        if (!isTrusted)
        {
            return;
        }

        ImeStateDetector.activeClients.add(deviceId);
        MirrorLogger.debug3("ImeStateDetector", "start: " + deviceId + " , size: " + ImeStateDetector.activeClients.size());
        // The thread's existence shows whether polling is running. The first registration creates
        // the invoker before the handler so the first poll can use it. Later ones only request a
        // resend of the current state, and that resend is sent even when the id was already
        // registered.
        if (ImeStateDetector.detectThread == null)
        {
            ImeStateDetector.invoker = new ImeStateInvoker();
            ImeStateDetector.detectThread = new HandlerThread("ImeStateDetector");
            ImeStateDetector.detectThread.start();
            detectHandler = new DetectHandler(detectThread.getLooper());
            detectHandler.startPolling();
        } else
        {
            detectHandler.onTagAdded(deviceId);
        }
    }

    public static synchronized void stopDetecting(String deviceId)
    {
        // Unknown ids return early, so extra stop calls cannot tear down polling that other
        // devices still rely on.
        if (!ImeStateDetector.activeClients.remove(deviceId))
        {
            return;
        }
        MirrorLogger.debug3("ImeStateDetector", "stop: " + deviceId + " , size: " + ImeStateDetector.activeClients.size());
        if (ImeStateDetector.activeClients.isEmpty() && ImeStateDetector.detectThread != null)
        {
            // Quitting the looper discards the pending delayed poll, which ends the loop; clearing
            // imeState makes the next session report its first state afresh.
            ImeStateDetector.invoker = null;
            ImeStateDetector.detectThread.quit();
            ImeStateDetector.detectThread = null;
            ImeStateDetector.detectHandler = null;
            ImeStateDetector.imeState = null;
        }
    }

    public static class DetectHandler extends Handler
    {

        public DetectHandler(Looper looper)
        {
            super(looper);
        }

        public void startPolling()
        {
            this.sendEmptyMessage(0);
        }

        public void onTagAdded(String deviceId)
        {
            this.sendMessage(this.obtainMessage(1, deviceId));
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0 :
                    Boolean _imeState = ImeStateDetector.queryImeState();
                    // A null answer, from a missing invoker or a reflection failure, or a failed
                    // pending-count check skips this tick but still schedules the next one.
                    if (_imeState != null && ImeStateDetector.isImeShown())
                    {
                        // Only a value that differs from the stored one is sent. For example, with
                        // stored false and a poll of true, the state is set, sent with argument 0
                        // and stored; a repeated true sends nothing.
                        if (ImeStateDetector.getImeState() != _imeState)
                        {
                            MirrorLogger.debug3("ImeStateDetector", "DetectHandler: ime state changed:" + _imeState);
                            InputStateManager.getInstance().setInputting(_imeState);
                            InputStateManager.getInstance().sendInputState(0);
                            ImeStateDetector.setImeState(_imeState);
                        }
                    }
                    // Poll again in one second
                    this.sendEmptyMessageDelayed(0, 1000L);
                    break;
                case 1 :
                    String deviceId = (String) msg.obj;
                    // Resends the stored state for a newly added device without querying again;
                    // the stored state stays null until a poll has recorded one.
                    if (!TextUtils.isEmpty(deviceId) && ImeStateDetector.isImeShown())
                    {
                        InputStateManager.getInstance().setInputting(ImeStateDetector.getImeState());
                        InputStateManager.getInstance().sendInputState(0);
                    }
                    break;
            }
        }
    }
}
