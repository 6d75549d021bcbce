/*
 * Tracks two island flags in a shared singleton. islandFirstFloat is cleared by
 * setIslandFirstFloat and returns to true either through restoreIslandFirstFloat or through an
 * exact alarm five seconds later. connectedIslandOpen is a plain flag with a getter and a setter.
 */
package cast.control;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class IslandStatus {
    public boolean islandFirstFloat = true;
    public boolean connectedIslandOpen = false;
    public AlarmManager alarmManager;
    /**
     * Runs when the alarm fires, on the main looper, because setExact is given a null handler.
     */
    public final AlarmManager.OnAlarmListener alarmListener =
            () -> {
                islandFirstFloat = true;
                Log.i("IslandStatus", "Alarm triggered, isIslandFirstFloat = " + islandFirstFloat);
            };

    public IslandStatus() {}

    public static IslandStatus getInstance() {
        return IslandStatusHolder.getInstance();
    }

    public boolean getConnectedIslandOpen() {
        return connectedIslandOpen;
    }

    public synchronized boolean getIslandFirstFloat() {
        return islandFirstFloat;
    }

    public synchronized void restoreIslandFirstFloat() {
        islandFirstFloat = true;
        Log.i("IslandStatus", "restoreIslandFirstFloat called, mIsIslandFirstFloat = " + islandFirstFloat);
        // Before the first setIslandFirstFloat call the manager is null, so restoring only sets
        // the flag.
        if (alarmManager != null) {
            alarmManager.cancel(alarmListener);
        }
    }

    public void setConnectedIslandOpen(boolean isOpen) {
        Log.i("IslandStatus", "setConnectedIslandOpen =" + isOpen);
        connectedIslandOpen = isOpen;
    }

    public synchronized void setIslandFirstFloat(Context context, String callingMethod) {
        islandFirstFloat = false;
        Log.i(
                "IslandStatus", "setIslandFirstFloat called, set isIslandFirstFloat = " + islandFirstFloat + ", callingMethod = " + callingMethod);
        if (alarmManager == null) {
            alarmManager = context.getSystemService(AlarmManager.class);
        }

        // Cancelling first makes repeated calls restart the five-second window instead of leaving
        // an older alarm pending. Example: calls at 0 s and 3 s reset the flag at 8 s, not at 5 s.
        alarmManager.cancel(alarmListener);
        Log.i("IslandStatus", "Island alarm set");
        // Type 3 is AlarmManager.ELAPSED_REALTIME, which matches the SystemClock.elapsedRealtime()
        // base and does not wake the device.
        alarmManager.setExact(
                3,
                SystemClock.elapsedRealtime() + 5000L,
                "IslandStatus",
                alarmListener,
                null);
    }

    /**
     * Holds the single instance, created when this holder is initialized, and getInstance always
     * returns it.
     */
    public abstract static class IslandStatusHolder {
        public static final IslandStatus INSTANCE = new IslandStatus();

        public static IslandStatus getInstance() {
            return INSTANCE;
        }
    }
}
