/*
 * Collects shared session properties from a ReportValueMapper once and merges them into every
 * event sent through the OneTrack-backed Reporter. On international builds the common map stays
 * empty, and both track and updateMetaInfoField return without doing anything. Otherwise track
 * gets the shared reporter, checks the event, adds the common properties and forwards it.
 */
package com.xiaomi.mirrorcontrol.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.xiaomi.mirrorcontrol.ReportValueMapper;

import java.util.HashMap;
import java.util.Map;

import reporting.Reporter;

import miuix.os.Build;

public class CommonReporter {

  private static final  String TAG = "MirrorCommonReporter";
  /**
   * Merged into every event; filled by initCommonMap and changed by updateMetaInfoField.
   */
  private final Map<String, Object> common_map_;
  private boolean is_global_;


  public CommonReporter(ReportValueMapper value_mapper) {
    this.common_map_ = new HashMap<String, Object>();
    Log.i(TAG, "init CommonReporter");

    this.is_global_ = false;
    if (Build.IS_INTERNATIONAL_BUILD) {
      is_global_ = true;
    }

    if (!is_global_) {
      initCommonMap(value_mapper);
    }
  }

  /**
   * Returns the process-wide singleton, so only the first call's context and channel create it.
   */
  private Reporter getReporter(Context context) {
    context.getApplicationContext();
    return OneTrackReporterImpl.getInstance(context, ConstantCommon.CHANNEL_MIRROR);
  }


  private void initCommonMap(ReportValueMapper value_mapper) {
    common_map_.put(ConstantCommon.K_FUNCTION,
        ReportValueMapper.mapFunction(value_mapper.function));
    common_map_.put(ConstantCommon.K_NET_METHOD,
        ReportValueMapper.mapNetMethod(value_mapper.netMethod));
    common_map_.put(ConstantCommon.K_MEDIA_TYPE,
        ReportValueMapper.mapMediaType(value_mapper.mediaType));

    common_map_.put(ConstantCommon.K_AUDIO_DESC,
        ReportValueMapper.mapAudioDesc(value_mapper.audioDesc));
    common_map_.put(ConstantCommon.K_VIDEO_DESC,
        ReportValueMapper.mapVideoDesc(value_mapper.videoDesc));

    common_map_.put(ConstantCommon.K_IS_MCC,
        ReportValueMapper.mapIsMcc(value_mapper.isMcc));
    common_map_.put(ConstantCommon.K_IS_SOURCE,
        ReportValueMapper.mapIsSource(value_mapper.isSource));
    // Unlike the mapped fields around them, the package, peer version, peer id and model are
    // stored as given.
    common_map_.put(ConstantCommon.K_VIDEO_DESC_PACKAGE,
        value_mapper.videoDescPackage);

    common_map_.put(ConstantCommon.K_PEER_APP_VER,
        value_mapper.peerAppVer);

    common_map_.put(ConstantCommon.K_PEER_DEVICE_ID,
        value_mapper.peerDeviceId);

    common_map_.put(ConstantCommon.K_PEER_DEVICE_MODEl,
        value_mapper.peerModel);

    common_map_.put(ConstantCommon.K_PEER_DEVICE_TYPE,
        ReportValueMapper.mapDeviceType(value_mapper.peerDeviceType));

    common_map_.put(ConstantCommon.K_LOCAL_DEVICE_TYPE,
        ReportValueMapper.mapDeviceType(value_mapper.localDeviceType));
  }

  /**
   * Returns 0 after sending, 1 for an empty event name, or 2 for a null or empty map; nothing is
   * sent in the error cases.
   */
  private int trackInner(Reporter reporter, String eventName, Map<String, Object> map) {
    if (TextUtils.isEmpty(eventName)) {
      Log.e(TAG, "trackInner: eventName is empty");
      return ErrorCodeEnum.EVENT_NAME_ERROR.getErrorCode();
    }

    if (map == null || map.isEmpty()) {
      Log.e(TAG, "trackInner: map is empty");
      return ErrorCodeEnum.MAP_ERROR.getErrorCode();
    }

    // The caller's map is changed in place, and common values overwrite caller keys with the same
    // name.
    map.putAll(common_map_);
    reporter.track(eventName, map);
    return ErrorCodeEnum.NORMAL.getErrorCode();
  }

  public int track(@NonNull Context context, @NonNull String eventName,
      Map<String, Object> map) {
    if (is_global_) {
      // This is the same code as a successful report, so callers cannot tell a skipped event from
      // a sent one.
      return 0;
    }

    Reporter reporter = getReporter(context);
    if (reporter == null) {
      Log.e(TAG, ErrorCodeEnum.REPORTER_INIT_ERROR.name());
      return ErrorCodeEnum.REPORTER_INIT_ERROR.getErrorCode();
    }

    return trackInner(reporter, eventName, map);
  }

  public void updateMetaInfoField(Map.Entry<String, Object> entry) {
    if (is_global_) {
      return;
    }

    String key = entry.getKey();
    Object value = entry.getValue();
    // An existing key is replaced, and the value is added to every later event.
    common_map_.put(key, value);
  }

}
