/*
 * Bound service through which the data service pushes change notifications back into the app.
 * onBind hands out the Binder stub. Its onNotify looks up the listener the helper holds for the
 * service id and dispatches on the bundle's callback type, turning ContentValues payloads into
 * lists of SyncEntity records via buildEntryList.
 */
package app.distdata;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.dist.data.kit.DBServiceHelper;

import callback.listener.PostingResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class DistDataNotifyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return listenerStub.asBinder();
    }

    public final DistDataListener listenerStub = new DistDataListener.Stub() {

        @Override
        public void onNotify(String string, int code, Bundle bundle) {
            Log.d(TAG, "onNotify: serviceId= " + string + ", resultCode=" +code + ", resultData="+bundle);
            DBServiceHelper helper = DBServiceHelper.getInstance();
            // Notifications for a service id that has no listener in the helper are dropped
            // silently.
            PostingResultListener listener = helper.getListener(string);
            if(listener == null){
                return;
            }
            if(bundle == null){
                listener.onStatusChanged(code, null, null);
                return;
            }
            // Only the subscribe and change types are dispatched; any other or missing type is
            // ignored. Neither dispatched branch passes the result code on.
            String type = bundle.getString("dist_data_callback_type");
            if (TextUtils.equals("dist_data_subscribe_callback", type)) {
                String deviceId = bundle.getString("dist_data_remote_device_id");
                listener.onList(deviceId, buildEntryList(deviceId,
                                (ContentValues)bundle.getParcelable("dist_data_update_entity_list")),
                        buildEntryList(deviceId,
                                (ContentValues)bundle.getParcelable("dist_data_delete_entity_list")));
            } else {
                if (TextUtils.equals("dist_data_change_callback", type)) {
                    listener.onMessage(bundle.getString("dist_data_remote_device_id"));
                }
            }
        }

    };
    private static final String TAG = "dist-data-DistributedDataNotifyService";
    /**
     * Returns null, not an empty list, for a null or empty ContentValues. Otherwise each key
     * becomes one SyncEntity holding the given deviceId, the key, and its byte value decoded with
     * the platform default charset. For example, one key "a" holding the bytes of "1" gives a
     * single entry (deviceId, "a", "1"). Entry order follows the key set's iteration.
     */
    public final List buildEntryList(String deviceId, ContentValues content) {
        List entryList;
        if (content == null || content.keySet().isEmpty()) {
            entryList = null;
        } else {
            Set<String> keys = content.keySet();
            entryList = new ArrayList(keys.size());
            for (String key : keys) {
                SyncEntity dataEntry = new SyncEntity();
                dataEntry.setDeviceId(deviceId);
                dataEntry.setKey(key);
                dataEntry.setValue(new String(content.getAsByteArray(key)));
                entryList.add(dataEntry);
            }
        }
        return entryList;
    }
}
