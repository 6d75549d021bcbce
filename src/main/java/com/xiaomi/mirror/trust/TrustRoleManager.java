/*
 * Process-wide holder that owns one LocalTrustManager and one RemoteTrustManager, binds them to
 * the TrustSdk service and routes incoming trust messages between them. Connection changes always
 * go to the remote manager, and to the local manager only on non-pad devices. dispatchMessage
 * sends events to the remote manager, actions to the local manager and misc messages to a toast
 * handler. Devices queued in pendingStatusDevices get one status action sent through
 * sendPendingStatus.
 */
package com.xiaomi.mirror.trust;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.TrustMessage;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;
import trust.TrustSdk;
import trust2.BindListener;

public class TrustRoleManager {
  public volatile boolean bound;

  public static TrustRoleManager instance;

  public static TrustRoleManager getInstance() {
    if (instance == null) {
      synchronized (TrustRoleManager.class) {
        if (instance == null) {
          instance = new TrustRoleManager();
        }
      }
    }
    return instance;
  }

  public final LocalTrustManager sinkManager = new LocalTrustManager();
  public final RemoteTrustManager trustManager = new RemoteTrustManager();

  public final Set<String> pendingStatusDevices = new ConcurrentSkipListSet<>();

  public void bindService() {
    // bound only becomes true in onServiceConnected, so calls made before the connection completes
    // still start a new bind.
    if (this.bound) {
      return;
    }
    MirrorLogger.info3("TrustRoleManager", "bindService start");
    TrustSdk.getInstance().bindService(new BindListener() {
      @Override
      public void onServiceDisconnected() {
        bound = false;
        MirrorLogger.info3("TrustRoleManager", "onServiceDisconnected");
        trustManager.onServiceDisconnected();
        if (DeviceUtils2.isNotPad()) {
          sinkManager.onServiceDisconnected();
        }
      }

      @Override
      public void onServiceConnected(int protocolVersion) {
        bound = true;
        MirrorLogger.info3("TrustRoleManager", "onServiceConnected " + protocolVersion);
        trustManager.onServiceConnected(protocolVersion);
        if (DeviceUtils2.isNotPad()) {
          sinkManager.onServiceConnected(protocolVersion);
        }
      }
    });
    MirrorLogger.info3("TrustRoleManager", "bindService end");
  }

  public LocalTrustManager getSinkManager() {
    return sinkManager;
  }

  public RemoteTrustManager getTrustManager() {
    return trustManager;
  }

  public void dispatchMessage(String deviceId, TrustMessage msg) {
    // isEvent is tested first, so a message that is both event and action goes only to the remote
    // manager.
    if (msg.isEvent()) {
      trustManager.onReceiveMessage(deviceId, msg);
    } else if (msg.isAction()) {
      sinkManager.onMessage(deviceId, msg);
    } else if (msg instanceof TrustMessage.MiscMessage) {
      TrustMessage.MiscMessage miscMessage = (TrustMessage.MiscMessage) msg;
      onMiscMessage(deviceId, miscMessage);
    }
  }

  public void onMiscMessage(String deviceId, TrustMessage.MiscMessage msg) {
    // Only misc type 1 has an effect; any other type is dropped.
    if (msg.type != 1) {
      return;
    }
    ToastUtils.showLongToastResId(R.string.trust_role_manager_toast);
  }

  public void sendPendingStatus(String deviceId) {
    // The device is removed before sending, so each queued entry triggers at most one status
    // action. ConcurrentSkipListSet rejects null, so a null deviceId throws here.
    if (pendingStatusDevices.contains(deviceId)) {
      pendingStatusDevices.remove(deviceId);
      MirrorLogger.info3("TrustRoleManager", "sendPendingStatusAction " + deviceId);
      trustManager.sendStatusAction(deviceId);
    }
  }
}
