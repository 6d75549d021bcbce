/*
 * Process-wide entry point that asks the remote data service to initialise a service id and
 * reports the outcome through a DefaultResultListener. getDataService stores the sync config and
 * builds an "init" call bundle. The bundle's listener turns code 0 into a client from the helper
 * and any other code into null. The call then runs at once when the helper reports a connection;
 * otherwise it is posted to the main looper with one delayed retry.
 */
package app.distdata;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.dist.data.kit.DBServiceHelper;

import callback.listener.DefaultResultListener;

public class DistDataManager {
    private static final String TAG = "dist-data-DistributedDataManager";
    public static volatile DistDataManager instance;
    public final Context appContext;
    public final DBServiceHelper helper;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DistDataManager(Context context){
        appContext = context.getApplicationContext();
        helper = DBServiceHelper.getInstance();
    }
    /**
     * Double-checked locking on the volatile field creates a single instance. Once that instance
     * exists, the context passed to later calls is ignored, and only the first caller's
     * application context is kept.
     */
    public static DistDataManager getInstance(Context context){
        if(instance == null){
            synchronized (DistDataManager.class) {
                if(instance == null){
                    instance = new DistDataManager(context);
                }
            }
        }
        return instance;
    }

    public void getDataService(String serviceId, ServiceFlagHolder serviceFlagHolder, Handler handler, DefaultResultListener callback){
        helper.setSyncConfig(serviceId, serviceFlagHolder);
        // Casting to ISyncCallback makes the lambda implement the one method that interface leaves
        // abstract. Code 0 yields a client from getOrCreateClient, and any other code yields null.
        Bundle bundle = helper.buildCallBundle(serviceId, handler, (DistDataClient.ISyncCallback) (code, msg, extra) -> {
            Log.d(TAG, "onResult: code=" + code + ", msg=" + msg);
            if(code == 0) {
                callback.onCode(code, helper.getOrCreateClient(appContext, serviceId));
            }else{
                callback.onCode(code, null);
            }
        });
        boolean remoteServiceAlive = helper.isConnected();
        Log.d(TAG, "getDataService: remoteServiceAlive=" + remoteServiceAlive);
        if(remoteServiceAlive){
            // On the connected path the call runs synchronously on the caller's thread. A nonzero
            // "dist_data_result" is reported at once, while a null result or 0 reports nothing
            // here.
            BaseBundle result = helper.callProvider(appContext, "init", bundle);
            if(result != null){
                int res = result.getInt("dist_data_result");
                Log.d(TAG, "getDataService: result=" + res);
                if(res != 0){
                    callback.onCode(res, null);
                }
            }
        }else {
            // When not connected, the call goes through the main looper, so it runs after the
            // current main-thread work rather than immediately. Unlike the connected path, any
            // exception from callProvider is caught here.
            Runnable callInit = new Runnable() {
                public boolean hasRetry;
                @Override
                public void run() {
                    Log.d(TAG, "run: start init");
                    try {
                        BaseBundle result = helper.callProvider(appContext, "init", bundle);
                        if (result != null) {
                            int res = result.getInt("dist_data_result");
                            Log.d(TAG, "getDataService: result=" + res);
                            if (res != 0) {
                                callback.onCode(res, null);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "run: error", e);
                        Log.d(TAG, "run: hasRetry=" + hasRetry);
                        // Retry once after 500 ms
                        if (!hasRetry) {
                            hasRetry = true;
                            // Reposts the same Runnable, reusing the same bundle and flag. A
                            // second failure reports a nonzero code to the callback.
                            mainHandler.postDelayed(this, 500L);
                        } else {
                            callback.onCode(-1, null);
                        }
                    }
                }
            };
            mainHandler.post(callInit);
        }

    }
}
