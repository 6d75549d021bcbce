/*
 * Process-wide client of a netbus service reached through ServiceConnector. getInstance creates
 * the single manager, and its constructor starts an async fetch of error-code messages.
 * getResultMessage reads that map, or falls back to fixed text while the map is absent. The
 * fetching flag and resultMessages are guarded by this object's monitor. notifyBinderDied passes
 * service death on to weakly held listeners, and reportTrack forwards events only when a feature
 * flag is supported.
 */
package com.xiaomi.continuity.netbus;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.xiaomi.continuity.netbus.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import connect.service.ServiceConstants;
import connect.service.BinderDeathListener;
import continuity.ContinuityServiceManager;

/**
 * Application will get NetBusManager instance using {@link NetBusManager#getInstance(Context)}.
 */
public final class NetBusManager {
    private static final String TAG = "NetBusManager";

    /**
     * Assigned only inside getInstance, which holds the class lock.
     */
    public static NetBusManager instance;
    public final Context context;
    public final IBinder binder;
    public final String packageName;
    public final ServiceConnector serviceClient;
    /**
     * notifyBinderDied expects each entry to be a WeakReference to a BinderDeathListener.
     */
    public final List deathRecipients = new ArrayList();
    /**
     * Null until a successful fetch; it maps Integer error codes to message strings.
     */
    public Map resultMessages;
    /**
     * True while a registerCallback request is outstanding, so that a second fetch is not started.
     */
    public boolean fetching = false;

    public NetBusManager(Context context) {
        this.context = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setClassName(ServiceConstants.getServicePackage(), "com.xiaomi.continuity.netbus.service.NetBusService");
        // notifyBinderDied is passed as the connector's death callback.
        this.serviceClient = new ServiceConnector(context, intent, TAG, INetBusService.NetBusServiceStub::asInterface, this::notifyBinderDied);
        this.binder = new Binder();
        this.packageName = this.context.getPackageName();
        Log.i(TAG, String.format("sdk versionCode:%s, versionName:%s, isTestEnv:%s", ServiceConstants.getVersionCode(this.context), ServiceConstants.getVersionName(), ServiceConstants.isDebugPackage(context)));

        // Starts the message fetch as soon as the manager exists.
        ensureFetched();
    }

    /**
     * get instance of NetBusManager object
     */
    public static synchronized NetBusManager getInstance(Context context) {
        Objects.requireNonNull(context);

        if (instance == null) {
            instance = new NetBusManager(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized void notifyBinderDied() {
        // Iterates a copy, so a listener that changes deathRecipients during binderDied does not
        // disturb the loop. Null entries and cleared references are skipped.
        List recipients = new ArrayList(this.deathRecipients);
        Iterator iterator = recipients.iterator();

        while (iterator.hasNext()) {
            WeakReference ref = (WeakReference) iterator.next();
            if (ref != null) {
                BinderDeathListener listener = (BinderDeathListener) ref.get();
                if (listener != null) {
                    listener.binderDied();
                }
            }
        }
    }

    public final void ensureFetched() {
        synchronized (this) {
            // Nothing happens if the map is already loaded or a request is pending. fetching is
            // set before the request goes out, so concurrent callers return here.
            if (this.resultMessages != null) {
                return;
            }

            if (fetching) {
                return;
            }

            fetching = true;
            fetchResultMessages();
        }
    }

    public String getResultMessage(int errorCode) {
        String result = null;
        synchronized (this) {
            if (this.resultMessages != null) {
                result = (String) this.resultMessages.get(errorCode);
            } else {
                ensureFetched();
            }
        }

        // With a map of {3: "m"}, code 3 gives "m". Without a loaded map or entry, code 0 gives
        // "success" and code 3 gives "failed". While the map is absent, each call also triggers
        // ensureFetched.
        if (result != null) {
            return result;
        } else if (errorCode == 0) {
            return "success";
        } else {
            return "failed";
        }
    }

    public final void fetchResultMessages() {
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // A nonzero result only clears the flag and leaves resultMessages null, so the
                // next ensureFetched tries again.
                if (resultCode != 0) {
                    synchronized (NetBusManager.this) {
                        fetching = false;
                        return;
                    }
                } else {
                    synchronized (NetBusManager.this) {
                        fetching = false;
                        // The map is replaced as a whole. Each Bundle key is parsed as a decimal
                        // int, and a non-numeric key makes Integer.valueOf throw
                        // NumberFormatException.
                        resultMessages = new HashMap(resultData.size());
                        Iterator iterator = resultData.keySet().iterator();

                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            resultMessages.put(Integer.valueOf(key), resultData.getString(key));
                        }
                        return;
                    }
                }
            }
        };
        this.serviceClient.executeAsync((service) -> ((INetBusService) service).registerCallback(resultReceiver), (e) -> {
            Log.e(TAG, "register result callback failed: " + e);
            // The error path also clears the flag so a later call can retry.
            synchronized (NetBusManager.this) {
                fetching = false;
            }
        });
    }

    /**
     * report track event
     * @param eventName event name
     * @param data event data 2 report
     */
    public void reportTrack(String eventName, Bundle data) {
        Objects.requireNonNull(eventName);
        Objects.requireNonNull(data);

        Log.d(TAG, "report track, eventName = %s", eventName);

        // check feature spport state
        ContinuityServiceManager continuityServiceManager = ContinuityServiceManager.getInstance(context);
        // Checked on every call; when the feature is unsupported, the event is logged and dropped.
        boolean supported = continuityServiceManager.isFeatureSupported("report.SUPPORT_SDK_REPORT");
        if (!supported) {
            Log.e(TAG, "not support sdk report");
            return;
        }

        this.serviceClient.execute((service) -> ((INetBusService) service).sendMessage(eventName, data));
    }
}
