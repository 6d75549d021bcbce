/*
 * Registers a HandoffReceiver with one listener, sends handoff-update broadcasts through
 * LocalBroadcastManager, then unregisters and sends one more. Per the expected list, an intent
 * with only the PC extra calls statusOn(true), one with both extras calls statusOn(false), and the
 * broadcast sent after unregister is not heard.
 */
package com.xiaomi.mirror.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers: the handoff broadcast that the connection service sends reaches the settings
 * pages' listener while it is registered: hand_off wins over hand_off_pc, and nothing after
 * unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoffReceiverTest {

    @Test
    public void handoffBroadcastReachesListenersWhileRegistered() {
        List<String> heard = new ArrayList<>();
        HandoffReceiver receiver = new HandoffReceiver();
        receiver.addListener(new HandoffReceiver.StatusChangedListener() {
            @Override
            public void statusOn(boolean handOffPCOn) {
                heard.add("on pc=" + handOffPCOn);
            }

            @Override
            public void statusOff(boolean handOffOff) {
                heard.add("off");
            }
        });
        receiver.register();
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        local.sendBroadcast(new Intent(HandoffReceiver.ACTION_UPDATE_HANDOFF).putExtra(HandoffReceiver.EXTRA_HANDOFF_PC, 1));
        local.sendBroadcast(new Intent(HandoffReceiver.ACTION_UPDATE_HANDOFF)
                .putExtra(HandoffReceiver.EXTRA_HANDOFF, 1).putExtra(HandoffReceiver.EXTRA_HANDOFF_PC, 1));
        // Local broadcasts are delivered on the main looper, so it is drained before
        // unregistering; otherwise the first two would still be pending at unregister.
        shadowOf(Looper.getMainLooper()).idle();
        receiver.unregister();
        local.sendBroadcast(new Intent(HandoffReceiver.ACTION_UPDATE_HANDOFF).putExtra(HandoffReceiver.EXTRA_HANDOFF_PC, 1));
        // Drained again so a broadcast that reached the listener after unregister would be
        // recorded before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("on pc=true", "on pc=false"), heard);
    }
}
