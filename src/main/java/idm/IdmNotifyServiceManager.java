/*
 * Switches the notify service component on or off so that it matches whether any terminal is
 * connected, each time updateServiceEnabled runs on a device that supports the non-resident mode.
 * One shared instance remembers the last applied state. That state starts as INVALID, so the first
 * update after init always switches the component. init must be called first, or updates only log
 * an error.
 */
package idm;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.idm.IDMNotifyService;

import app.mirror.util.ComponentSwitcher;
import app.mirror.util.IdmNoResidentUtils;

public class IdmNotifyServiceManager {
    public boolean inited;

    public NotifyState state;

    public enum NotifyState {
        INVALID, DISABLED, ENABLED;

        public static NotifyState[] allStates() {
            return new NotifyState[]{ INVALID, DISABLED, ENABLED };
        }
    }


    public static abstract class InstanceHolder {
        public static final IdmNotifyServiceManager instance = new IdmNotifyServiceManager();

       public static IdmNotifyServiceManager getInstance() {
            return InstanceHolder.instance;
        }
    }

    public IdmNotifyServiceManager() {
        state = NotifyState.INVALID;
        inited = false;
    }

    public static IdmNotifyServiceManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Switches the component by class name through the application context; it does not touch
     * state, so direct calls can make state disagree with the component.
     */
    public final void setServiceEnabled(boolean enabled) {
        Context context = Mirror.getApp().getApplicationContext();
        if (enabled) {
            ComponentSwitcher.enableComponent(context, IDMNotifyService.class.getName());
        } else {
            ComponentSwitcher.disableComponent(context, IDMNotifyService.class.getName());
        }
    }

    public void init() {
        this.inited = true;
        updateServiceEnabled ();
    }

    public void updateServiceEnabled() {
        if (!IdmNoResidentUtils.isSupportNoResident()) {
            return;
        }
        if (!this.inited) {
            Log.e("IDMNotifyServiceManager", "updateIDMNotifyServiceEnabled but not inited");
            return;
        }
        NotifyState toState;
        if (IdmManager.isAnyTerminalConnected()) {
            toState = NotifyState.ENABLED;
        } else toState = NotifyState.DISABLED;
        // The component is switched only when the computed state differs from the last applied
        // one, so repeated calls without a change in connections do nothing.
        if (toState != this.state) {
            this.state = toState;
            setServiceEnabled(toState == NotifyState.ENABLED);
        }
    }
}
