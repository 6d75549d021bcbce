/*
 * Turns Wi-Fi P2P system broadcasts into calls on a Listener. register subscribes to the four P2P
 * actions. onReceive posts each intent to the handler from Mirror.getApp().getMainHandler(), so
 * handleIntent and every listener callback run on that handler's thread after onReceive has
 * returned. handleIntent reads each action's extras and calls the matching listener method;
 * exceptions thrown there are logged, not propagated.
 */
package com.xiaomi.mirror.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

public class WifiP2pReceiver extends BroadcastReceiver {
  public Listener listener;

  public WifiP2pReceiver(Listener receiver) {
    this.listener = receiver;
  }

  public final void handleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        // Default for the state-change case; it is cleared when the reported state is anything
        // other than enabled.
        boolean enabled = true;
        switch (action) {
          case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo extra counts as disconnected; the info and group extras passed
            // to onConnected may be null.
            if (networkInfo != null && networkInfo.isConnected()) {
              this.listener.onConnected((WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO), (WifiP2pGroup) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP));
              return;
            }
            this.listener.onDisconnected();
            return;
          case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
            // A missing extra reads as -1, which is not the enabled state, so it is reported as
            // disabled.
            if (intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
              enabled = false;
            }
            this.listener.onWifiP2pStateChanged(enabled);
            return;
          case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
            // Extras are passed through without checks and may be null.
            this.listener.onPeersChanged((WifiP2pDeviceList) intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST));
            return;
          case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
            this.listener.onThisDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
            return;
          default:
            // Actions other than the four handled ones are only logged.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("other action = ");
            stringBuilder.append(intent.getAction());
            MirrorLogger.info("WifiP2pReceiver", stringBuilder.toString());
            return;
        }
      }
    }
  }

  public void register(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    context.registerReceiver(this, intentFilter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Null actions are skipped before posting; handleIntent repeats the check because it is
    // public.
    if (action != null) {
      MirrorLogger.debug("WifiP2pReceiver", "onReceive start with action: " + action);
      // Handling is deferred, so the "onReceive end" log comes before the listener runs; the try
      // keeps a listener exception from escaping into the handler's looper.
      Mirror.getApp().getMainHandler().post(() -> {
        try {
          handleIntent(intent);
        } catch (Exception e) {
          MirrorLogger.error("WifiP2pReceiver", "handleWifiP2pReceive", e);
        }

      });
      MirrorLogger.debug("WifiP2pReceiver", "onReceive end");
    }
  }

  public interface Listener {
    void onDisconnected();

    void onWifiP2pStateChanged(boolean isEnabled);

    void onConnected(WifiP2pInfo wifiP2pInfo, WifiP2pGroup wifiP2pGroup);

    void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice);

    void onPeersChanged(WifiP2pDeviceList wifiP2pDeviceList);
  }
}
