/*
 * Handles the disconnect action that carries one device id. createDisconnectIntent builds an
 * intent with the matching action and the device id as an extra, and register must have run before
 * the receiver gets it. onReceive closes every sub-screen and clears the car icon hide state. It
 * then disconnects P2P and WLAN on the device's channel binding when one is found. Last it marks
 * the island as closed, and in that call's callback it cancels the island notification and
 * releases the island controller.
 */
package cast.control;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.cast.IslandUtils;

import app.lyra2.ChannelBinding;

import app.mirror.util.NotificationUtils;

import app.common.SdkCompatUtils;

import settings.SubScreenCloser;

/**
 * Receiver for island disconnect actions.
 */
public class IslandDisconnectReceiver extends BroadcastReceiver {


    /**
     * The action string and the "device_id" extra name must match what onReceive checks and reads.
     */
    public static Intent createDisconnectIntent(String deviceId) {
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.mirror.ISLAND_DISCONNECT");
        intent.putExtra("device_id", deviceId);
        return intent;
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xiaomi.mirror.ISLAND_DISCONNECT");
        // Registered with RECEIVER_EXPORTED on the application context, so broadcasts with this
        // action from other apps are delivered as well.
        SdkCompatUtils.registerReceiverCompat(
                Mirror.getApp().getApplicationContext(),
                this,
                intentFilter,
                null,
                null,
                Context.RECEIVER_EXPORTED);
    }

    public void unregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this call needs a prior register.
        Mirror.getApp().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("com.xiaomi.mirror.ISLAND_DISCONNECT")) {
            final String deviceIdExtra = intent.getStringExtra("device_id");
            MirrorLogger.debug3("IslandBroadcastReceiver", "Received custom broadcast with deviceid=: " + deviceIdExtra);
            // Sub-screens are closed before the channel lookup, so they close whether or not a
            // channel is found.
            SubScreenCloser.getInstance().closeAllSubScreens();
            SubScreenCloser.getInstance().clearCarIconHideState();
            ChannelBinding channel = DeviceRegistry.getChannelBinding(deviceIdExtra);

            if (channel != null) {
                MirrorLogger.debug3("IslandBroadcastReceiver", "disconnectP2p. deviceId:" + deviceIdExtra);
                channel.disconnectP2pAndWlan();

            } else {
                MirrorLogger.debug3("IslandBroadcastReceiver", "find device fail. deviceId:" + deviceIdExtra);
            }
            IslandUtils.updateIslandStatus(false, () -> {
                MirrorLogger.info3("IslandBroadcastReceiver", "disconnected button clicked, notification canceled");
                ((NotificationManager) context.getSystemService("notification")).cancel(NotificationUtils.getIslandNotificationId());
                NotificationUtils.incrementIslandNotificationId();
                IslandUtils.releaseController();
            });
        }
    }
}
