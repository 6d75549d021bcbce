package com.xiaomi.mirror.cast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cast.control.IslandDisconnectReceiver;
import cast.control.IslandStatus;

import com.xiaomi.mirror.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the connected island open, the island's disconnect broadcast reaches the receiver
 * that IslandUtils registers; it closes the island and releases (unregisters) the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayIslandDisconnectTest {

    @Test
    public void disconnectBroadcastClosesIslandAndReleasesReceiver() {
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        IslandStatus.getInstance().setConnectedIslandOpen(true);
        IslandUtils.ensureController();
        assertNotNull(IslandUtils.islandController);

        RuntimeEnvironment.getApplication().sendBroadcast(IslandDisconnectReceiver.createDisconnectIntent("peer-9"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(IslandStatus.getInstance().getConnectedIslandOpen());
        assertNull(IslandUtils.islandController);
    }
}
