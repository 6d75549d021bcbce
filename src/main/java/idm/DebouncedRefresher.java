/*
 * Runs the service-enabled update at once on each trigger, then keeps one trailing rerun two
 * minutes after the latest trigger, on the main thread. It is a lazily built singleton.
 */
package idm;

import android.os.Handler;
import android.os.Looper;

public class DebouncedRefresher
{
    private long lastTriggerTime = -1;
    private static final long DEBOUNCE_INTERVAL = 2 * 60 * 1000; // 2分钟
    private Handler handler;
    private Runnable refreshTask = () -> {
        IdmNotifyServiceManager.getInstance().updateServiceEnabled();
    };

    private DebouncedRefresher()
    {
        handler = new Handler(Looper.getMainLooper());
    }

    private static class InstanceHolder
    {
        private static final DebouncedRefresher INSTANCE = new DebouncedRefresher();
    }

    public static DebouncedRefresher getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Starts at -1, so before any trigger the limit is 119999 ms after the epoch and this returns
     * false; after a trigger at time T it returns true until T + 120000.
     */
    public boolean isWithinCooldown()
    {
        return System.currentTimeMillis() < (lastTriggerTime + DEBOUNCE_INTERVAL);
    }
    public void trigger()
    {
        lastTriggerTime = System.currentTimeMillis();
        IdmNotifyServiceManager.getInstance().updateServiceEnabled();
        // Dropping the pending task first means back-to-back triggers leave only one delayed
        // refresh, timed from the last trigger.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, DEBOUNCE_INTERVAL);

    }
}
