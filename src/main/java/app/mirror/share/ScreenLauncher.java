/*
 * Sends one peer-to-peer message asking a device to open a remote screen: an SDK-driven open sends
 * a RequestAppScreenMessage with window size, densities and windowing mode, and any other open
 * sends a ScreenActionMessage with only the screen and app ids.
 */
package app.mirror.share;

import app.support.AppSupportUtils;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowMetrics;

import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;

import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

/**
 * Starts mirrors that receive a dedicated remote screen.
 */
public abstract class ScreenLauncher {

	/** Opens a dedicated remote screen. */
	public static void openScreen(String deviceId, int screenId, String appId, Window window, boolean openBySdk, boolean supportSplitScreen, Activity activity) {
		if (openBySdk) {
			WindowMetrics wm = window.getWindowManager().getCurrentWindowMetrics();
			Rect bounds = wm.getBounds();
			int width = bounds.width();
			int height = bounds.height();
			// Portrait bounds are swapped only when split screen is supported, e.g. 1080x2400
			// becomes width 2400, height 1080; landscape bounds pass through unchanged.
			if (width < height) {
				if (supportSplitScreen) {
					// swap width and height so that width is the longer side
					width = bounds.height();
					height = bounds.width();
				}
			}

			// Builtin apps and an empty app id get the local density here; other apps send 0,
			// while the local density is still sent as the next argument.
			int appDPI = (TextUtils.isEmpty(appId) || AppSupportUtils.isBuiltinApp(appId)) ?
					DeviceUtils2.getDensityDpi(activity) : 0;
			RequestAppScreenMessage msg = RequestAppScreenMessage.getRequestAppScreenOpenMessage(appId,
					1, width, height, appDPI,
					DeviceUtils2.getDensityDpi(activity), screenId, SystemUtils.getWindowingMode(activity));
			FusionUtils.sendMessageByP2p(msg, deviceId);
		} else {
			ScreenActionMessage msg = ScreenActionMessage.generateOpenMirrorScreenMsg(screenId, appId);
			FusionUtils.sendMessageByP2p(msg, deviceId);
		}
	}
}
