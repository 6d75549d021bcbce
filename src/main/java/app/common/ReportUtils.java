package app.common;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.DefaultEventHook;
import com.xiaomi.onetrack.OnMainThreadException;
import com.xiaomi.onetrack.OneTrack;

import java.util.Map;

import app.context.PageCache;
import miuix.os.Build;

/**
 * 信息上报工具类
 */
public abstract class ReportUtils {

  private final static String TAG = "BaseReportUtils";

  private static final String APP_ID = "YOUR_ONETRACK_APP_ID";

  private static final String CHANNEL = "Default";

  /**
   * OneTrack instance for events tracking
   */
  private static OneTrack oneTrack;

  /**
   * obtain device type string, Pad/Phone
   */
  public static String getDeviceType() {
    // Returns lowercase "pad" or "phone", which is the value reported as "model_type".
    return DeviceUtils2.isTabletDevice() ? "pad" : "phone";
  }

  /**
   * OAID is an unique identifier of a device,
   * which can be obtained by ReportUtils.getOaid after ReportUtils initialized.
   */
  private static String oaid;

  /**
   * If oaid is not available, maybe you should call initialize() first.
   */
  public static String getOaid() {
    // Stays null until the task posted by fetchOaid has finished, so it can still be null right
    // after initialize() returns true.
    return oaid;
  }

  private static Object lock = false;
  private static volatile boolean initialized = false;

  /**
   * Try to initialize ReportUtils, to surely avoid data track exception.
   *
   * @return true if initialized, false other.
   */
  public static boolean initialize() {
    // International builds never initialize, so track and trackWithTip do nothing there.
    if (Build.IS_INTERNATIONAL_BUILD) {
      return false;
    }
    // Volatile fast path: once initialization has succeeded, later calls skip the checks and the
    // lock.
    if (initialized) {
      return initialized;
    }
    Context context = PageCache.getInstance().obtainContext(null);
    if (context == null) {
      Logger2.debug(TAG, "init but context is null");
      return false;
    }
    // The context and privacy checks run on every call until both pass, so tracking starts on the
    // first call after consent is given.
    if (!SettingsUtils.isInterconnectionPrivacyAccepted(context)) {
      Logger2.debug(TAG, "init but CTA is not agreed");
      return false;
    }
    synchronized (lock) {
      // Checked again under the lock so that only one OneTrack instance is ever created.
      if (initialized) {
        return initialized;
      }
      try {
        Logger2.debug(TAG, "init Onetrack");
        oneTrack = OneTrack.createInstance(context, new Configuration.Builder()
            .setAppId(APP_ID)
            .setChannel(CHANNEL)
            .setExceptionCatcherEnable(true)
            .setUseCustomPrivacyPolicy(false)
            .build());
        oneTrack.setEventHook(new DefaultEventHook() {
          @Override
          public boolean isCustomDauEvent(String eventName) {
            // "smarthub_dau" counts as a DAU event as well as whatever the default hook already
            // counts.
            return TextUtils.equals(eventName, "smarthub_dau")
                || super.isCustomDauEvent(eventName);
          }
        });
        OneTrack.setDebugMode(false);

        fetchOaid(context);
        // Set only after every earlier step succeeds. After an exception it stays false, and the
        // next call tries again.
        initialized = true;
      } catch (Exception e) {
        Logger2.error(TAG, "init error " + e.toString());
        e.printStackTrace();
      }
      return initialized;
    }
  }

  /**
   * fetch oaid on the work handler
   */
  private static void fetchOaid(Context context) {
    // getOAID throws OnMainThreadException on the main thread, so it runs on the work handler.
    ExecutorUtils.getWorkHandler().post(() -> {
      try {
        oaid = oneTrack.getOAID(context);
        Logger2.debug(TAG, "init, getOAID " + "success");
      } catch (OnMainThreadException e) {
        Logger2.debug(TAG, "initOAID fail." + e.toString());
      }
    });
  }

  /**
   * Track an event with a customize tip and device type info, if can.
   * Does nothing on international builds.
   */
  public static void trackWithTip(String eventName, String tip, Map params) {
    if (!initialize()) {
      return;
    }
    // Writes into the caller's map, replacing any existing "tip" or "model_type" entries.
    params.put("tip", tip);
    params.put("model_type", ReportUtils.getDeviceType());
    track(eventName, params);
  }

  /**
   * Track an event, if can.
   * Does nothing on international builds.
   */
  public static void track(String eventName, Map<String, Object> params) {
    if (!initialize()) {
      return;
    }
    oneTrack.track(eventName, params);
  }
}
