/*
 * Wraps calls to a remote data service for one service id, all routed through the shared
 * DBServiceHelper singleton. The constructor fixes the context and the id. subscribe and sync each
 * pack a call bundle with a handler and a listener and send it to the provider under a method
 * name. setCallback registers a death callback for the same id.
 */
package app.distdata;

import callback.listener.FallbackResultListener;
import callback.listener.ResultListener;

import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.xiaomi.dist.data.kit.DBServiceHelper;

public class DistDataClient {
    public final Context context;
    public final String serviceId;
    public final DBServiceHelper helper;
    public DistDataClient(Context context, String serviceId) {
        this.context = context;
        this.serviceId = serviceId;
        helper = DBServiceHelper.getInstance();
    }


    public void setCallback(Runnable callback){
        helper.addDeathCallback(serviceId, callback);
    }

    public void subscribe(Handler handler, FallbackResultListener listener) {
        Bundle bundle = helper.buildCallBundle(serviceId, handler, listener);
        // The listener is registered with the helper before the provider call, so it is already in
        // place when the "subscribe" call is sent.
        helper.registerListener(serviceId, handler, listener);
        helper.callProvider(context, "subscribe", bundle);
    }

    public void sync(String deviceId, int mode, Handler handler, ISyncCallback listener) {
        // mode and deviceId go into the same bundle as the handler and listener, under fixed keys.
        // Unlike subscribe, nothing is registered with the helper before the call.
        Bundle bundle = helper.buildCallBundle(serviceId, handler, listener);
        bundle.putInt("dist_data_sync_mode", mode);
        bundle.putString("dist_data_remote_device_id", deviceId);
        helper.callProvider(context, "sync", bundle);
    }

    /**
     * Result of a call to the data service: only the status (code, message, value) counts.
     */
    public interface ISyncCallback extends ResultListener {
        @Override
        default void onMessage(String message) {
        }

        @Override
        default void onCode(int code, DistDataClient client) {
        }

        @Override
        default void onList(String countValue, List<String> titles, List<String> items) {
        }
    }
}
