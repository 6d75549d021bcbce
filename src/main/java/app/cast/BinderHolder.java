/*
 * Holds a remote callback together with the death recipient registered on its binder; linkDeath
 * and unlinkDeath must use that same recipient, and sendCommand forwards an int through
 * onTemperatureChanged.
 */
package app.cast;

import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.mirror.TemperatureCallback;

public class BinderHolder {
    public IBinder.DeathRecipient deathRecipient;

    public TemperatureCallback service;

    public BinderHolder(TemperatureCallback service, IBinder.DeathRecipient deathRecipient) {
        this.service = service;
        this.deathRecipient = deathRecipient;

    }

    public IBinder getBinder() {
        return service.asBinder();
    }

    /**
     * Any RemoteException, as thrown when the binder is already dead, is dropped, so the recipient
     * is simply not registered.
     */
    public void linkDeath() {
        try {
            service.asBinder().linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
        }
    }

    public void sendCommand(int command) {
        try {
            service.onTemperatureChanged(command);
        } catch (Exception e) {
        }
    }

    public void unlinkDeath() {
        try {
            service.asBinder().unlinkToDeath(deathRecipient, 0);
        } catch (Exception e) {
        }
    }
}
