package app.lyra2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.context.PageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection runtime's start broadcast reaches the registered callbacks while one is
 * registered, and no longer once the last one is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class LyraRuntimeStartReceiverTest {

    @Test
    public void startCompletedReachesRegisteredCallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test starts a new app; the receiver an earlier one registered starts again.
        LyraRuntimeStartReceiver.SingletonHolder.instance = new LyraRuntimeStartReceiver();
        // The app's start hands its context to PageCache (Mirror.onCreate).
        PageCache.getInstance().attach(RuntimeEnvironment.getApplication());
        AtomicInteger starts = new AtomicInteger();
        LyraRuntimeStartReceiver.StartCallback callback = starts::incrementAndGet;
        Intent started = new Intent("com.xiaomi.mi_connect_service.ACTION_START_COMPLETED");

        LyraRuntimeStartReceiver.getInstance().registerCallback(callback);
        app.sendBroadcast(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, starts.get());

        LyraRuntimeStartReceiver.getInstance().unRegisterCallback(callback);
        app.sendBroadcast(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, starts.get());
    }
}
