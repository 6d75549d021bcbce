package app.mirror.share;

import com.xiaomi.mirror.R;
import appinfo.AppCatalogEntry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

import appinfo.BitmapConverter;

import app.mirror.util.FusionUtils;
import app.mirror.util.ResourceUtils;
import app.mirror.util.DeviceUtils2;

import app.message3.LyraUtils;

/**
 * Device preview images and display labels for mirror screens.
 */
public abstract class DeviceDisplay {

	/** @return Preview image for the device screen, or the placeholder when the device is unavailable. */
	public static Bitmap loadPreview(String deviceId, int screenId) {
		// The placeholder is returned when the device check fails or no connection manager exists.
		if (DeviceUtils2.alwaysSupported()) {
			ConnectionManagerImpl remote = ConnectionManagerImpl.getInstance();
			if (remote == null) {
				return getPlaceholderBitmap();
			}
			RemoteDevice terminal = remote.findTerminalById(deviceId);
			// A missing terminal is tolerated unless requiresConnectedDevice() says a connected
			// device is needed.
			if (null == terminal && LyraUtils.isLyraUnavailable()) {
				return getPlaceholderBitmap();
			}
			// Any positive screen id counts as a sub-screen and uses the relay's icon; 0 and
			// negative ids get the start-button drawable.
			if (screenId > 0) {
				return RelayAppRemoteHelper.getInstance().getSubScreenIcon();
			}
			Drawable icon = ResourceUtils.getDrawable(R.drawable.btn_mirror_start);
			return BitmapConverter.toBitmap(icon);
		} else {
			return getPlaceholderBitmap();
		}
	}

	/** @return Sub-screen app name, or the catalog name for appId when none is set. */
	public static String getDeviceName(String appId) {
		String appName = RelayAppRemoteHelper.getInstance().getSubScreenAppName();
		// The relay name wins; the catalog is consulted only when it is empty and appId is not.
		// The result may still be null or empty.
		if (TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appId)) {
			AppCatalogEntry entry = LyraUtils.getAppInfoById(appId);
			if (entry != null) {
				appName = entry.getLabel();
			}
		}
		return appName;
	}

	/** @return Device label for the screen, or the unknown label when data is unavailable. */
	public static String getDisplayName(String deviceId, int screenId) {
		return buildDisplayName(deviceId, screenId, null);
	}

	/** @return Device label, "app(device)" for sub-screens, or the unknown label when data is unavailable. */
	public static String buildDisplayName(String deviceId, int screenId, String hmSinkAppId) {
		if (DeviceUtils2.alwaysSupported()) {
			ConnectionManagerImpl remote = ConnectionManagerImpl.getInstance();
			if (remote == null) {
				return getUnknownName();
			}
			RemoteDevice terminal = remote.findTerminalById(deviceId);
			if (null == terminal && LyraUtils.isLyraUnavailable()) {
				return getUnknownName();
			}
			// For a sub-screen the label is "app(device)", e.g. "Notes" on model "X" gives
			// "Notes(X)".
			if (screenId > 0) {
				String appName = RelayAppRemoteHelper.getInstance().getSubScreenAppName();
				if (TextUtils.isEmpty(appName) && !TextUtils.isEmpty(hmSinkAppId)) {
					AppCatalogEntry entry = LyraUtils.getAppInfoById(hmSinkAppId);
					if (entry != null) {
						appName = entry.getLabel();
					}
				}
				// Only a null name yields the unknown label; an empty name still builds "(model)".
				if (appName != null) {
					StringBuilder builder = new StringBuilder(appName + "(");
					if (null != terminal) {
						builder.append(terminal.getModel());
					} else {
						TrustedDeviceInfo deviceInfo = FusionUtils.getDeviceInfo(deviceId);
						if (deviceInfo == null) {
							return getUnknownName();
						} else {
							builder.append(LyraUtils.displayName(deviceInfo));
						}
					}
					builder.append(")");
					return builder.toString();
				} else {
					return getUnknownName();
				}
			} else {
				if (null != terminal) {
					return terminal.getModel();
				} else {
					TrustedDeviceInfo deviceInfo = FusionUtils.getDeviceInfo(deviceId);
					if (deviceInfo != null) {
						return LyraUtils.displayName(deviceInfo);
					} else {
						return getUnknownName();
					}
				}
			}
		} else {
			return getUnknownName();
		}
	}

	/** @return Localized fallback label used when device or application metadata is unavailable. */
	public static String getUnknownName() {
		return ResourceUtils.getString(R.string.unknown_name);
	}

	/** @return Placeholder image from the application resources. */
	public static Bitmap getPlaceholderBitmap() {
		return BitmapFactory.decodeResource(Mirror.getApp().getResources(), R.drawable.bg_mirror_placeholder);
	}

	/** @return The name followed by the device display name in parentheses when one is known. */
	public static String getNameWithSuffix(String name, String deviceId) {
		// An empty or null device name returns the name unchanged; otherwise "Photo" and "Pad"
		// give "Photo(Pad)".
		String deviceName = LyraUtils.getDeviceDisplayName(deviceId);
		if (TextUtils.isEmpty(deviceName)) {
			return name;
		} else {
			return name + "(" + deviceName + ")";
		}
	}

	/** Sets a video sink option on "yunluo" devices. */
	public static void applySinkQuirks(MirrorControlSink sink) {
		// Build.DEVICE is matched exactly; every other device keeps the sink's defaults.
		if (Build.DEVICE.equals("yunluo")) {
			sink.setVideoSinkOption(275, 30);
		}
	}
}
