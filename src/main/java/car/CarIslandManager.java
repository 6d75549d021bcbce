/*
 * Shows or hides the car island UI only when the connected device supports it, and tracks whether
 * the next open is the first since the car was freed. checkSupport sets the flag, and the other
 * island calls are no-ops while it is false. firstOpen starts true, is reset by
 * CarAdapter.onCarFreeWhenLocalPhone and is cleared by each open.
 */
package car;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.Terminal;

import app.synergy4.MirrorGate;

public class CarIslandManager {
    public static volatile CarIslandManager instance;
    public volatile boolean supported;
    public volatile boolean firstOpen = true;

    public static CarIslandManager getInstance() {
        if (instance == null) {
            synchronized (CarIslandManager.class) {
                if (instance == null) {
                    instance = new CarIslandManager();
                }
            }
        }
        return instance;
    }

    public boolean isSupported(){
        return supported;
    }

    public void checkSupport(String deviceId){
        // Needs both gate support for the id and a non-empty model on the terminal for that id.
        supported = MirrorGate.supportsIsland(deviceId) && !TextUtils.isEmpty(Terminal.forId(deviceId).getModel());
        MirrorLogger.info3("CarIslandManager","isSupportIsland: " + supported);
    }

    public void updateIslandState(String event, int distanceRatio){
        if(!supported){
            return;
        }
        IslandUtils.onLyraDisconnected(event, distanceRatio);
    }

    public void resetFirstOpen(){
        firstOpen = true;
    }

    public void openIsland(Context context,String pkg){
        if(!supported){
            return;
        }
        MirrorLogger.debug3("CarIslandManager","mIsFirstOpenMirror: " + firstOpen);
        // Passes the current first-open flag and then clears it, so later opens within the same
        // connection pass false.
        IslandUtils.showConnectedIsland(false, Mirror.getApp(),pkg, firstOpen);
        firstOpen = false;
    }

    public void closeIsland(){
        if(!supported){
            return;
        }
        IslandUtils.cancelIsland();
    }
}
