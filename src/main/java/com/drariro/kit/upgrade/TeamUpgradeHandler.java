/*
 * Base for upgrade handlers whose subclasses implement onCreate and the check, start and cancel
 * operations. The constructor hands each instance to a new UpgradeHandlerBinder, and create stores
 * the observer and runs onCreate until it has once returned true.
 */
package com.drariro.kit.upgrade;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import sdk.core.base.util.Logger;
import sdk.core.kit.upgrade.UpgradeHandlerBinder;
import sdk.core.kit.upgrade.UpgradeObserver;

import java.util.Objects;

public abstract class TeamUpgradeHandler {
    public UpgradeObserver observer;
    public boolean created;

    @Keep
    public TeamUpgradeHandler() {
        new UpgradeHandlerBinder(this);
    }

    @WorkerThread
    public abstract boolean onCreate();

    @WorkerThread
    @NonNull
    public abstract UpgradeInfo[] checkUpgrade(@NonNull String[] appIdentifies);

    @WorkerThread
    public abstract void startUpgrade(@NonNull String[] appIdentifies);

    @WorkerThread
    public abstract boolean cancelUpgrade(@NonNull String appIdentify);

    public final boolean create(@NonNull UpgradeObserver observer) {
        // The observer is replaced on every call, even after a successful create; a null observer
        // throws here, outside the try, so it is not caught.
        this.observer = Objects.requireNonNull(observer);
        try {
            if (!created) {
                // A false result leaves created false, so the next create runs onCreate again; a
                // thrown exception also leaves created unchanged and ends in return false.
                created = onCreate();
                Logger.log("TeamUpgradeHandler", "perform TeamUpgradeHandler.OnCreate succ");
                return created;
            }
            return true;
        } catch (Exception e) {
            Logger.logError("TeamUpgradeHandler", e, "perform TeamUpgradeHandler.OnCreate fail");
        }
        return false;
    }
}
