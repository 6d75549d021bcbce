package com.xiaomi.mirror.connection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With Bluetooth off, a peer's join turns it on and goes on once the Bluetooth-state broadcast says it is on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStatusReceiverTest {

    @Test
    public void joinWaitsForBluetoothOn() throws Exception {
        Mirror app = PeerFixture.startApp();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // the system's Bluetooth service: once the app enabled the adapter, it announces the on state
        Thread system = new Thread(() -> {
            try {
                while (!adapter.isEnabled()) {
                    Thread.sleep(20);
                }
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        system.setDaemon(true);
        system.start();
        try (PeerFixture f = PeerFixture.joinPc("pc-bt", "BT PC", true)) {
            assertTrue(adapter.isEnabled());
            assertNotNull(ConnectionManagerImpl.getInstance().findGroupOf(f.terminal));
        }
    }
}
