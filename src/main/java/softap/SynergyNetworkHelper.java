/*
 * Keeps the latest soft AP info reported by the paired terminal and a map from package name to
 * remote callback, and forwards info changes and connection results to those callbacks.
 * connectSoftAp reads the connection's soft AP state and either starts a connection or reports the
 * state. It also records the calling package in SoftApManager so that onConnectSoftApStatus later
 * notifies that package's callback. Callbacks are linked to binder death so they are dropped when
 * their process dies. It also answers Wi-Fi configuration requests with the saved configuration
 * for the current network.
 */
package softap;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.message.SoftApInfoMessage;
import com.xiaomi.mirror.message.WifiConfigurationRequestMessage;
import com.xiaomi.mirror.message.WifiConfigurationResponseMessage;
import com.xiaomi.mirror.SoftApCallback;

import wifi.WifiConfigCompat;
import wifi.WifiManagerCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.mirror.util.FusionUtils;
import app.mirror.util.NetworkUtils;

import app.common.ReportUtils;

public class SynergyNetworkHelper {
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile SynergyNetworkHelper instance;
    public SoftApInfoMessage softApInfo = null;
    /**
     * Package name to CallbackRecord; concurrent because binder-death removals can run while
     * setSoftApInfoMessage iterates.
     */
    public final ConcurrentHashMap callbacks = new ConcurrentHashMap();

    public static class CallbackRecord {
        /**
         * Kept so that unRegisterAppInfoCallback can unlink the same recipient it linked.
         */
        public IBinder.DeathRecipient deathRecipient;
        public SoftApCallback callback;

        public CallbackRecord() {
        }
    }

    public static SynergyNetworkHelper getInstance() {
        if (instance == null) {
            synchronized (SynergyNetworkHelper.class) {
                if (instance == null) {
                    instance = new SynergyNetworkHelper();
                }
            }
        }
        return instance;
    }

    public static void handleWifiConfigRequest(String peer, WifiConfigurationRequestMessage msg) {
        Log.d("SynergyNetworkHelper", "handleWifiConfigurationRequest:" + msg);
        WifiManagerCompat manager = WifiManagerCompat.getInstance(Mirror.getApp());
        WifiInfo currentWifiInfo = NetworkUtils.getCurrentWifiInfo();
        WifiConfigCompat config = null;
        // With no current Wi-Fi the config stays null, yet a response carrying the session id is
        // still sent so the peer gets an answer.
        if (currentWifiInfo != null) {
            config = manager.findConfigFor(currentWifiInfo);
        }
        WifiConfigurationResponseMessage response = WifiConfigurationResponseMessage.newInstance(msg.getSessionId(), config);
        FusionUtils.sendMessage(response, peer);
        Log.d("SynergyNetworkHelper", "responseWifiConfigurationRequest success");
    }

    public Bundle connectSoftAp(String callingPackage) {
        Bundle resultBundle = new Bundle();
        Terminal pcGroupTerminal = ConnectionManagerImpl.getInstance().findPcGroupTerminal();
        if (pcGroupTerminal == null) {
            MirrorLogger.error3("SynergyNetworkHelper", "null phone terminal");
            resultBundle.putInt("softApState", -1);
            return resultBundle;
        }
        int softApState = ConnectionManagerImpl.getInstance().getIdmConnection().getSoftApState();
        // States 0 and 3 start a new connection and report 0. States 1 and 2 are returned
        // unchanged, and any other value, or a missing terminal, gives -1. Example: state 3 starts
        // the connection and returns softApState=0.
        if (softApState == 0 || softApState == 3) {
            ConnectionManagerImpl.getInstance().getIdmConnection().connectSoftAp(pcGroupTerminal);
            // Stored only when a connection starts, so the later status is routed to this
            // package's callback.
            SoftApManager.getInstance().callingPackage = callingPackage;
            resultBundle.putInt("softApState", 0);
        } else if (softApState == 1) {
            resultBundle.putInt("softApState", 1);
        } else if (softApState == 2) {
            resultBundle.putInt("softApState", 2);
        } else {
            resultBundle.putInt("softApState", -1);
        }
        MirrorLogger.debug3("SynergyNetworkHelper", "connectSoftAp ret=" + resultBundle);
        return resultBundle;
    }

    public SoftApInfoMessage getSoftApInfo() {
        // Cached info is hidden once no PC group terminal is present.
        if (ConnectionManagerImpl.getInstance().findPcGroupTerminal() == null) {
            return null;
        }
        return this.softApInfo;
    }

    public SoftApInfoMessage refreshSoftApInfo() {
        ConnectionManagerImpl instance = ConnectionManagerImpl.getInstance();
        if (instance == null) {
            Log.d("SynergyNetworkHelper", "ConnectionManagerImpl not init");
            return null;
        }
        Terminal targetTerminal = instance.findPcGroupTerminal();
        if (targetTerminal == null) {
            return null;
        }
        SimpleEventMessage msgRefreshWifiInfo = new SimpleEventMessage();
        // Asks the terminal to resend its info, while the method returns whatever is cached at
        // this moment rather than a refreshed value.
        msgRefreshWifiInfo.event = 10;
        MessageManagerImpl.get().send(msgRefreshWifiInfo, targetTerminal, null);
        return this.softApInfo;
    }

    public void onConnectSoftApStatus(boolean connected) {
        if (connected) {
            ReportUtils.trackWithTip("connect_success", "758.0.0.0.31533", new HashMap<>());
        }
        MirrorLogger.debug3("SynergyNetworkHelper", "onConnectSoftApStatus " + connected);
        String callback = SoftApManager.getInstance().callingPackage;
        if (callback != null) {
            CallbackRecord record = (CallbackRecord) this.callbacks.get(callback);
            if (record != null) {
                try {
                    MirrorLogger.debug3("SynergyNetworkHelper", "onApConnectedStatusUpdate callback package is: " + callback);
                    if (record.callback != null) {
                        // Status 1 for connected and -1 otherwise, matching SoftApManager's check
                        // for 1.
                        int status = -1;
                        if (connected) {
                            status = 1;
                        }
                        Bundle bundle = null;
                        // A null bundle is passed when no soft AP info is cached.
                        if (this.softApInfo != null) {
                            bundle = this.softApInfo.asBundle();
                        }
                        record.callback.onApConnectedStatusUpdate(status, bundle);
                    }
                } catch (RemoteException e) {
                    MirrorLogger.error2("SynergyNetworkHelper", "onConnectSoftApStatus", e);
                }
            }
        }
    }

    public void registerAppInfoCallback(final String callingPackage, IBinder callback) {
        if (callingPackage == null || callback == null) {
            MirrorLogger.debug3("SynergyNetworkHelper", "registerAppInfoCallback ignore, callingPackage or callback is null.");
            return;
        }
        CallbackRecord record = new CallbackRecord();
        // A later registration for the same package replaces the stored record in the map.
        record.callback = SoftApCallback.SoftApCallbackStub.asInterface(callback);
        // Drop the callback once the remote process dies
        record.deathRecipient = () -> {
            MirrorLogger.debug3("SynergyNetworkHelper", "binderDied " + callingPackage);
            callbacks.remove(callingPackage);
        };
        try {
            // If linking fails the record is still stored, but no death recipient will remove it.
            callback.linkToDeath(record.deathRecipient, 0);
        } catch (RemoteException e) {
            MirrorLogger.error2("SynergyNetworkHelper", "registerAppInfoCallback", e);
        }
        this.callbacks.put(callingPackage, record);
    }

    public void setSoftApInfoMessage(SoftApInfoMessage msg) {
        // Nothing changes or is notified when both values are null or the new message equals the
        // cached one.
        if (msg == null && this.softApInfo == null) {
            return;
        }
        if (msg == null || !msg.equals(this.softApInfo)) {
            MirrorLogger.debug3("SynergyNetworkHelper", "setSoftApInfoMessage " + msg);
            this.softApInfo = msg;
            Iterator iterator = this.callbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                // Each callback has its own try block, so one failing remote does not stop updates
                // to the rest.
                try {
                    Map.Entry<String, CallbackRecord> entry = (Map.Entry) iterator.next();
                    MirrorLogger.debug3("SynergyNetworkHelper", "onApInfoUpdate callback package: " + entry.getKey());
                    SoftApCallback callback = entry.getValue().callback;
                    Bundle bundle = null;
                    if (this.softApInfo != null) {
                        bundle = this.softApInfo.asBundle();
                    }
                    // A null message clears the cache, and every callback then receives a null
                    // bundle.
                    callback.onApInfoUpdate(bundle);
                } catch (RemoteException e) {
                    MirrorLogger.error2("SynergyNetworkHelper", "setSoftApInfoMessage", e);
                }
            }
        }
    }

    public void unRegisterAppInfoCallback(String packName) {
        if (packName == null) {
            MirrorLogger.debug3("SynergyNetworkHelper", "unRegisterAppInfoCallback ignore, callingPackage is null.");
            return;
        }
        // Removing before unlinking keeps the death recipient from firing for a callback that is
        // no longer registered.
        CallbackRecord record = (CallbackRecord) this.callbacks.remove(packName);
        if (record != null) {
            record.callback.asBinder().unlinkToDeath(record.deathRecipient, 0);
        }
    }
}
