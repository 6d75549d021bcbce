/*
 * Declares native calls for joining team upgrade as a handler, with the team id returned through
 * an OutPut holder, and for leaving by that id.
 */
package com.drariro.kit.upgrade;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.drariro.base.utils.OutPut;

import sdk.core.base.util.BackgroundExecutor;

public final class TeamUpgradeSessionManagerNative {

    @WorkerThread
    public native int joinAsHandler(@NonNull TeamUpgradeHandlerCallback callback,
                                    @NonNull /* OUT */OutPut<String> teamId);

    @WorkerThread
    public native int leaveTeamUpgrade(@NonNull String teamId);

    @WorkerThread
    public native void destructor();

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // The destructor is queued, not run inline; the captured this stays reachable until the
        // task runs.
        BackgroundExecutor.execute(this::destructor);
    }
}
