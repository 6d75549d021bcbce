/*
 * Picks the icon and name shown for a mirrored screen and sets a decoder option on one device. On
 * a smart hub with an Android terminal connected, a positive screen id takes the sub-screen app's
 * icon and name from the relay helper, and any other id uses the main-screen icon and the
 * terminal's name. Otherwise the desktop icon and the app name string are returned.
 */
package com.xiaomi.mirror.sink;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirror.utils.BitmapUtils;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.ResourceUtils;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

public class SinkCommonUtil {
    public static Bitmap getCurAppIcon(int screenId) {
        // The desktop icon is decoded up front and returned unchanged unless the smart-hub branch
        // replaces it.
        Bitmap bitmap = BitmapFactory.decodeResource(Mirror.getInstance().getResources(),
                R.drawable.ic_icon_desktop);
        if (DeviceUtils.isSmartHub()) {
            Terminal terminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
            // Without an Android terminal the defaults are kept even on a smart hub.
            if (terminal == null) {
                return bitmap;
            }
            if (screenId > 0) {
                bitmap = RelayAppRemoteHelper.getInstance().getSubScreenAppIcon();
            } else {
                bitmap = BitmapUtils.getBitmapFormDrawable(ResourceUtils.getDrawable(
                        R.drawable.ic_main_screen_icon));
            }
        }
        return bitmap;
    }

    public static String getCurAppName(int screenId) {
        String appName = ResourceUtils.getString(R.string.app_name);
        if (DeviceUtils.isSmartHub()) {
            Terminal terminal = ConnectionManagerImpl.get().safeGetAndroidTerminal();
            if (terminal == null) {
                return appName;
            }
            if (screenId > 0) {
                appName = RelayAppRemoteHelper.getInstance().getSubScreenAppName();
                // The terminal name is appended in parentheses, as in "Notes(Phone)"; a null name
                // from the helper is returned as null.
                if (appName != null) {
                    appName += "(" + terminal.getDisplayName() + ")";
                }
            } else {
                // For the main screen the terminal's display name replaces the app name.
                appName = terminal.getDisplayName();
            }
        }
        return appName;
    }

    public static void setDecoderInfoWhenSelfIsSpecifyProduct(MirrorControlSink mirrorControlSink) {
        // Only when Build.DEVICE equals this string are the two fixed values passed to
        // setVideoSinkOption; on any other device nothing is set.
        if (Build.DEVICE.equals("yunluo")) {
            mirrorControlSink.setVideoSinkOption(275, 30);
        }
    }
}
