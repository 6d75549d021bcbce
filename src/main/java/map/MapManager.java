package map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.MapMessage;

/**
 * Receives the map places the peer hands over (a point of interest, a route or a navigation
 * target) and opens the place in this device's map app.
 */
public class MapManager {
    private static final String TAG = "MapManager";
    private static final MapManager INSTANCE = new MapManager();

    public static MapManager getInstance() {
        return INSTANCE;
    }

    /**
     * A message without a place is only logged.
     */
    public void handleMapMessage(RemoteDevice terminal, MapMessage message) {
        MirrorLogger.debug3(TAG, "handleMapMessage from " + (terminal == null ? null : terminal.getId()) + ": " + message);
        if (message == null || TextUtils.isEmpty(message.poi)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(message.poi)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Mirror.getApp().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MirrorLogger.warn3(TAG, "no map app for " + message.eventType);
        }
    }
}
