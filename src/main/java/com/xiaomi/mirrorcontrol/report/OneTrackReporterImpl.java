/*
 * Wraps a single OneTrack instance as the app's Reporter. The first getInstance call builds it
 * with an SDK-mode configuration, and track and getInstanceId forward to that instance.
 */
package com.xiaomi.mirrorcontrol.report;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.Map;
import java.util.Objects;

import reporting.Reporter;

public class OneTrackReporterImpl  implements Reporter {
  private static final  String TAG = "OneTrackReporterImpl";
  private OneTrack onetrack_;
  /**
   * Created once and never replaced; access goes through the synchronized getInstance.
   */
  private static OneTrackReporterImpl instance_;

  private OneTrackReporterImpl(Context context, String channel) {
    initOneTrack(context, channel);
  }

  private Configuration getConfig(String channel) {
    Configuration.Builder builder = new Configuration.Builder();
    builder.setAppId(ConstantCommon.APP_ID);
    builder.setChannel(channel);
    builder.setMode(OneTrack.Mode.SDK);
    builder.setExceptionCatcherEnable(true);  // OneTrack库的异常捕获打开。
    builder.setUseCustomPrivacyPolicy(false);
    return builder.build();
  }

  /**
   * Throws if either argument is null. Once the instance exists, later arguments are ignored, so a
   * different channel has no effect.
   */
  public synchronized static OneTrackReporterImpl getInstance(@NonNull  Context context, @NonNull  String channel) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(channel);
    if (instance_ == null) {
      instance_ = new OneTrackReporterImpl(context, channel);
    }
    return instance_;
  }

  private void initOneTrack(Context context, String channel) {
    Log.i(TAG, "initOneTrack");
    // Must finish before track or getInstanceId is called, because both use onetrack_ directly.
    onetrack_ = OneTrack.createInstance(context, getConfig(channel));
  }

  @Override
  public void track(String eventName, Map<String, Object> properties) {
    Log.d(TAG, "track, eventName: " + eventName);
    onetrack_.track(eventName, properties);
  }

  @Override
  public String getInstanceId() {
    return onetrack_.getInstanceId();
  }
}
