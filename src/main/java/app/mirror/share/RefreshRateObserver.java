/*
 * Watches the user_refresh_rate setting and pushes each new value to a MirrorControlSink as sink
 * option 37. The setting is in Settings.Secure from Android 13 on and in Settings.System before,
 * and both the observed URI and the read follow that split. startObserving registers and stores
 * the sink, onChange reads and forwards on the main handler, and stopObserving unregisters and
 * drops the sink.
 */
package app.mirror.share;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirrorcontrol.MirrorControlSink;

import app.mirror.util.DeviceUtils2;

public class RefreshRateObserver extends ContentObserver {
    public MirrorControlSink mSink;
    public Context mContext;
    public final String key = "user_refresh_rate";
	public final Uri mUri;

    public RefreshRateObserver(Context context) {
        super(Mirror.getApp().getMainHandler());
        this.mContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mUri = Settings.Secure.getUriFor(key);
		} else {
			mUri = Settings.System.getUriFor(key);
		}
	}

    public int readRefreshRate() {
		// The device's maximum refresh rate stays the result when the setting does not exist.
		int refreshRate = DeviceUtils2.getMaxRefreshRate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                refreshRate = Settings.Secure.getInt(Mirror.getApp().getContentResolver(), key);
                MirrorLogger.debug3("RefreshRateObserver", "get Settings Secure UserRefreshRate:" + refreshRate);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                refreshRate = Settings.System.getInt(Mirror.getApp().getContentResolver(), key);
                MirrorLogger.debug3("RefreshRateObserver", "get Settings System UserRefreshRate:" + refreshRate);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return refreshRate;
    }

    public void startObserving(MirrorControlSink sink) {
        MirrorLogger.debug3("RefreshRateObserver", "observe");
        mContext.getContentResolver().registerContentObserver(mUri, false, this);
        // The sink is stored after registering, so a change delivered in between finds no sink and
        // is skipped.
        mSink = sink;
    }

    public void stopObserving() {
        MirrorLogger.debug3("RefreshRateObserver", "unObserve");
        mContext.getContentResolver().unregisterContentObserver(this);
        mSink = null;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
		if (mUri.equals(uri)) {
			int refreshRate = readRefreshRate();
			// Read once into a local so the null check and the call use the same sink even if
			// stopObserving runs meanwhile.
			MirrorControlSink sink = mSink;
			if (sink != null) {
                sink.setMirrorSinkOption(37, refreshRate);
			}
		}
    }
}
