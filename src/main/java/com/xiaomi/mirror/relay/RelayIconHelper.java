/*
 * Keeps the state of one relay icon in a process-wide singleton: app package, bitmap, title,
 * subtitle, device type, remote device id and the relayable flag. It pushes that state to
 * IconKeeper under the "mirror_relay_icon_update" key. Visibility is tracked twice: iconShown in
 * memory, and a "1"/"0" flag in KVKeeper that isIconVisible reads. A click is resolved through a
 * static map from package name to Runnable, filled by registerIconAction. Clicks closer than 500
 * ms apart are ignored.
 */
package com.xiaomi.mirror.relay;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.sink.MirrorController;

import java.util.HashMap;
import java.util.Map;

import app.subscreen.IconKeeper;
import com.xiaomi.mirror.provider.KVKeeper;
import com.xiaomi.mirror.utils.ToastUtils;

public class RelayIconHelper {
    public String packageName;
    public Bitmap icon;
    public String title;
    public String subtitle;
    public int deviceType;
    public String remoteDeviceId;
    public boolean relayable;
    public boolean iconShown;
    /**
     * Time in milliseconds of the last click that performIconClick accepted; starting at 0 lets
     * the first click through.
     */
    public long lastClickTime = 0;

    /**
     * Static, so every instance shares it; it is keyed by package name, and registering the same
     * package again replaces the earlier action.
     */
    public static final Map actions = new HashMap<String, Runnable>();

    /**
     * The instance is built when this holder class is first initialised, which happens on the
     * first getInstance call.
     */
    public abstract static class SingletonHolder {
        public static final RelayIconHelper INSTANCE = new RelayIconHelper();

        public static RelayIconHelper getInstance() {
            return INSTANCE;
        }
    }

    public RelayIconHelper() {
    }

    public static RelayIconHelper getInstance() {
        return SingletonHolder.getInstance();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public void hideIcon() {
        iconShown = false;
        MirrorLogger.debug3("RelayIconHelper", "hideIcon. ");
        // With a sub screen only the dock is notified and the stored flag keeps its value, so
        // isIconVisible can still return true after this call.
        if (MirrorController.getInstance().hasSubScreen()) {
            IconKeeper.notifyDockIconUpdate();
        } else {
            KVKeeper.getInstance().set("mirror_relay_icon_visible", "0");
        }
    }

    public void hideIconForDevice(String deviceId) {
        MirrorLogger.debug3("RelayIconHelper", "hideIcon, deviceId:" + deviceId + ", mRemoteDeviceId:" + remoteDeviceId);
        // A null id never hides the icon. A stored id of null matches any id; otherwise the two
        // ids must be equal, so an error for another device leaves this icon up.
        if(deviceId!=null && (remoteDeviceId==null || TextUtils.equals(deviceId, remoteDeviceId))){
            hideIcon();
        }
    }

    public boolean isIconVisible() {
        // Only the exact string "1" counts; a missing value or "0" gives false.
        return TextUtils.equals("1", KVKeeper.getInstance().get("mirror_relay_icon_visible"));
    }
    public boolean isIconShown(){
        return iconShown;
    }

    public void notifyUpdateIcon() {
        MirrorLogger.debug3("RelayIconHelper", "notifyUpdateIcon-> " + packageName);
        // Re-sends the cached state; nothing is sent until updateIcon has stored a package, or
        // while the bitmap is null or recycled.
        if (packageName == null) {
            return;
        }
        if (icon == null || icon.isRecycled()) {
            return;
        }
        IconKeeper.getInstance().setAppIcon("mirror_relay_icon_update", packageName, icon, this.title, this.subtitle, this.deviceType, this.remoteDeviceId, relayable);
    }

    public void performIconClick(String clickedPackageName) {
        long curClickTime = System.currentTimeMillis();
        // Example: a click at 1000 ms followed by one at 1300 ms gives 300 < 500, so the second is
        // dropped; dropped clicks do not move lastClickTime; abs also covers a clock that went
        // backwards.
        long detTime = Math.abs(curClickTime - lastClickTime);
        if (detTime < 500) {
            MirrorLogger.debug3("RelayIconHelper", "performIconClick double quick.");
            return;
        }
        lastClickTime = curClickTime;
        Runnable action = (Runnable)actions.get(clickedPackageName);
        MirrorLogger.debug3("RelayIconHelper", "performIconClick-> " + action +", packageName:"+clickedPackageName);
        if (action != null) {
            action.run();
            return;
        } else {
            MirrorLogger.debug3("RelayIconHelper", "can not find action.");
        }
        // Reached only when no action is registered for the package: the user is told the app
        // could not be opened and the icon is hidden.
        ToastUtils.showLongToastResId(R.string.mirror_relay_open_failed_for_uninstalled_package);
        hideIcon();
    }

    public void notifyRelayResult(int result) {
        IconKeeper.getInstance().showTempIcon("mirror_relay_result", result);
    }

    public void showIcon() {
        showIconWithSource(true);
    }

    public void showIconWithSource(boolean fromRelay) {
        MirrorLogger.debug3("RelayIconHelper", "showIcon fromRelay："+fromRelay);
        // Only relay-originated calls set iconShown, but every call stores the visible flag as
        // "1".
        if(fromRelay){
            iconShown = true;
        }

        KVKeeper.getInstance().set("mirror_relay_icon_visible", "1");
    }

    public void registerIconAction(Runnable action, String packageName) {
        actions.put(packageName,action);
    }

    public void updateIcon(String packageName, Bitmap icon, String title, String subtitle, int deviceType, String deviceId, boolean relayable) {
        MirrorLogger.debug3("RelayIconHelper", "updateIcon-> " + packageName + ",deviceId="+deviceId);
        this.packageName = packageName;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.deviceType = deviceType;
        this.remoteDeviceId = deviceId;
        this.relayable = relayable;
        IconKeeper.getInstance().setAppIcon("mirror_relay_icon_update", packageName, icon, title, subtitle, deviceType, deviceId, relayable);
    }

    public void updateIconBitmap(String packageName, Bitmap icon) {
        MirrorLogger.debug3("RelayIconHelper", "updateIcon-> " + packageName);
        if (packageName == null) {
            return;
        }
        // Thumbnails for any package other than the one last given to updateIcon are dropped;
        // title, device and relayable fields keep their stored values.
        if (!packageName.equals(this.packageName)) {
            return;
        }
        this.packageName = packageName;
        this.icon = icon;
        IconKeeper.getInstance().setAppIcon("mirror_relay_icon_update", packageName, icon, title, subtitle, deviceType, remoteDeviceId, relayable);
    }
}
