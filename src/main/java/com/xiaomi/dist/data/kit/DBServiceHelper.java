/*
 * Process-wide singleton that talks to a content provider at SERVICE_URI and keeps per-service
 * state. A caller builds a Bundle with buildCallBundle, which carries the service id, an optional
 * auto-sync flag taken from syncConfigs and a parcel-copied ResultReceiver, then passes it to
 * callProvider. Replies arrive on that receiver, which marks the helper connected, links any
 * returned token binder for death notification and hands a decoded string to the caller's
 * ResultListener. When the linked binder dies, connected and tokenBinder are cleared and every
 * death callback registered at that moment runs once.
 */
package com.xiaomi.dist.data.kit;

import app.distdata.DistDataClient;
import app.distdata.ServiceFlagHolder;

import callback.listener.FallbackResultListener;
import callback.listener.PostingResultListener;
import callback.listener.ResultListener;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBServiceHelper {
  public static final Uri SERVICE_URI = Uri.parse("content://com.xiaomi.dist.data.service"); // content://com.xiaomi.dist.data.service
  /**
   * Keyed by service identifier; a second registerListener call with the same identifier replaces
   * the earlier listener.
   */
  public final Map listeners = new HashMap();
  /**
   * Read by buildCallBundle; an identifier with no entry gets no auto-sync key in its bundle at
   * all.
   */
  public final Map syncConfigs = new HashMap();
  /**
   * Only touched inside the synchronized getOrCreateClient, so each service id maps to one
   * DistDataClient.
   */
  public final Map instances = new HashMap();
  /**
   * Guarded by its own monitor; binderDied copies it under that lock and runs the copies outside
   * it, so callbacks added during a run wait for the next death.
   */
  public final Map deathCallbacks = new HashMap();
  /**
   * Volatile because the receiver's handler thread and the binder death thread write these fields
   * while other threads read them.
   */
  public volatile boolean connected;
  public volatile IBinder tokenBinder;

  /**
   * Holder is initialized once, on first access, so the instance is created lazily without
   * explicit locking.
   */
  public static DBServiceHelper getInstance() {
    return Holder.INSTANCE;
  }

  private DBServiceHelper() {
  }

  /**
   * Wraps the callback and its Handler in a PostingResultListener that getListener later returns.
   */
  public void registerListener(String identifier, Handler handler, FallbackResultListener handlerCallback) {
    PostingResultListener listener = new PostingResultListener(handler, handlerCallback);
    listeners.put(identifier, listener);
  }

  /**
   * Passes a null string argument, so all input travels in extras; the provider's Bundle is
   * returned unchanged.
   */
  public Bundle callProvider(Context context, String method, Bundle extras) {
    Log.d("dist-data-DBServiceHelper", "call: method=" + method + ", bundle=" + extras);
    return context.getContentResolver().call(SERVICE_URI, method, null, extras);
  }

  /**
   * A fresh receiver is made per call, so each provider call reports only to its own
   * handlerCallback.
   */
  public Bundle buildCallBundle(String identifier, Handler handler, ResultListener handlerCallback) {
    Bundle extras = new Bundle();
    extras.putString("dist_data_service_id", identifier);
    extras.putParcelable("dist_data_receiver", createResultReceiver(handler, handlerCallback));
    ServiceFlagHolder syncConfig = (ServiceFlagHolder)syncConfigs.get(identifier);
    if (syncConfig != null)
      extras.putBoolean("dist_data_auto_sync", syncConfig.getFlag());
    return extras;
  }

  /**
   * Synchronized so two callers racing on a new serviceId share one client; the Context of the
   * first caller is the one kept.
   */
  public synchronized DistDataClient getOrCreateClient(Context context, String serviceId) {
    DistDataClient client;
    client = (DistDataClient)instances.get(serviceId);
    if (client == null) {
      client = new DistDataClient(context, serviceId);
      instances.put(serviceId, client);
    }
    return client;
  }

  /**
   * Round-trips the receiver through a Parcel: the result is a plain ResultReceiver holding the
   * original's binder, so results sent to it are forwarded to the anonymous subclass. The parcel
   * is recycled once read.
   */
  public final ResultReceiver copyReceiver(ResultReceiver originalReceiver) {
    Parcel parcel = Parcel.obtain();
    originalReceiver.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    ResultReceiver copiedReceiver = (ResultReceiver)ResultReceiver.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return copiedReceiver;
  }

  public final ResultReceiver createResultReceiver(Handler handler, ResultListener handlerCallback) {
    return copyReceiver(new ResultReceiver(handler) {
          @Override
          public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            Log.d("dist-data-DBServiceHelper", "onReceiveResult: resultCode=" + resultCode + ", resultData=" + resultData);
            // Any reply, success or failure, marks the service as reached.
            DBServiceHelper.this.connected = true;
            if (resultData == null) {
              handlerCallback.onStatusChanged(resultCode, null, null);
              return;
            }
            String msg = resultData.getString("dist_data_result");
            // Only result code 0 makes the entity list and token binder get read; other codes
            // forward just the message.
            if (resultCode == 0) {
              ContentValues entityValues = (ContentValues)resultData.getParcelable("dist_data_entity_list");
              IBinder binder = resultData.getBinder("dist_data_token_binder");
              // Linked before the callback runs, so the death watch is in place when the listener
              // learns of success.
              DBServiceHelper.this.linkTokenBinder(binder);
              handlerCallback.onStatusChanged(resultCode, msg, DBServiceHelper.this.readFirstValueAsString(entityValues));
            } else {
              handlerCallback.onStatusChanged(resultCode, msg, null);
            }
          }
        });
  }

  public PostingResultListener getListener(String identifier) {
    return (PostingResultListener)this.listeners.get(identifier);
  }

  public boolean isConnected() {
    return this.connected;
  }

  /**
   * Only the first non-null binder is linked. Later ones are ignored until binderDied clears the
   * field. A linkToDeath failure is logged and clears the field and the connection state.
   */
  public final void linkTokenBinder(IBinder binder) {
    Log.d("dist-data-DBServiceHelper", "linkToDeath: tokenBinder=" + binder + ", mTokenBinder=" + this.tokenBinder);
    if (binder != null && this.tokenBinder == null) {
      this.tokenBinder = binder;
      try {
        this.tokenBinder.linkToDeath((IBinder.DeathRecipient)new TokenDeathRecipient(), 0);
      } catch (RemoteException e) {
        Log.e("dist-data-DBServiceHelper", "linkToDeath: error ", (Throwable)e);
        this.tokenBinder = null;
        this.connected = false;
      }
    }
  }

  /**
   * Decodes the bytes under whichever key the iterator yields first, with the platform default
   * charset; for {"a": bytes of "x"} the result is "x". A null or empty map gives null, and with
   * several keys the pick follows ContentValues iteration order.
   */
  public final String readFirstValueAsString(ContentValues entityValuesMap) {
    if (entityValuesMap == null)
      return null;
    Iterator iterator = entityValuesMap.keySet().iterator();
    while (iterator.hasNext()) {
      String namespace = (String)iterator.next();
      byte[] data = entityValuesMap.getAsByteArray(namespace);
      return new String(data);
    }
    return null;
  }

  public void setSyncConfig(String identifier, ServiceFlagHolder flagHolder) {
    syncConfigs.put(identifier, flagHolder);
  }

  public void addDeathCallback(String identifier, Runnable callback) {
    synchronized (deathCallbacks) {
      deathCallbacks.put(identifier, callback);
    }
  }

  public class TokenDeathRecipient implements IBinder.DeathRecipient {
    private TokenDeathRecipient() {}

    @Override
    public void binderDied() {
      Log.d("dist-data-DBServiceHelper", "binderDied: ");
      DBServiceHelper.this.connected = false;
      DBServiceHelper.this.tokenBinder.unlinkToDeath(this, 0);
      DBServiceHelper.this.tokenBinder = null;
      Map callbacks;
      synchronized (DBServiceHelper.this.deathCallbacks) {
        callbacks = new HashMap(DBServiceHelper.this.deathCallbacks);
      }
      // Runs after the state is cleared, so a callback that checks isConnected sees false.
      callbacks.forEach((name, callback) -> ((Runnable) callback).run());
    }
  }

  public static abstract class Holder {
    public static final DBServiceHelper INSTANCE = new DBServiceHelper();
  }
}
