/*
 * Builds analytics parameter maps for trust-unlock events and sends each one through
 * ReportUtils.track. Each report method fills its own fields first. fillCommonParams then adds the
 * tip id, the peer's market name and the phone/pad model type, and tracks a copy of the map. The
 * unlock-type field comes from whether RemoteTrustManager currently reports a fingerprint as
 * available, except in reportUnlock, where the caller supplies it.
 */
package com.xiaomi.mirror.trust;

import android.text.TextUtils;

import app.common.ConfigUtils;
import app.common.ReportUtils;
import app.mirror.util.DeviceUtils2;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.HashMap;
import java.util.Map;

import networking.DeviceProperty;

public abstract class TrustReporter {


  public static void addUnlockType(Map<String, String> params) {
    boolean isFinger = RemoteTrustManager.getInstance().isFingerprintAvailable();
    String unlockType = isFinger ? "指纹" : "密码";
    params.put("unlock_type", unlockType);
  }

  public static void fillCommonParams(String deviceId, String eventName, String tip, Map<String, String> params) {
    params.put("tip", tip);
    String marketName = ConfigUtils.getConfigValue(Mirror.getApp(), deviceId, DeviceProperty.PropMarketName.getIndex());
    params.put("peer_device_model", marketName);
    params.put("model_type", DeviceUtils2.isNotPad() ? "phone" : "pad");
    // The caller's map also gains tip, peer_device_model and model_type, because those puts happen
    // on it before the copy is handed to track.
    ReportUtils.track(eventName, new HashMap<>(params));
  }

  public static void reportExpose(String deviceId) {
    Map<String, String> params = new HashMap<>();
    addUnlockType(params);
    String tips = "758.1.0.1.42802";
    fillCommonParams(deviceId, "expose", tips, params);
  }

  public static void reportUnlock(String deviceId, boolean isFinger, String result) {
    // This takes the caller's flag instead of calling addUnlockType, so the label follows the
    // caller rather than the current fingerprint availability.
    String unlockType = isFinger ? "指纹" : "密码";
    Map<String, String> params = new HashMap<>();
    params.put("unlock_type", unlockType);
    params.put("result", result);
    String tips = "758.0.0.0.42803";
    fillCommonParams(deviceId, "unlock", tips, params);
  }

  public static void reportAuthorize(String deviceId, String result) {
    Map<String, String> params = new HashMap<>();
    addUnlockType(params);
    params.put("result", result);
    String tips = "758.0.0.0.42801";
    fillCommonParams(deviceId, "authorize", tips, params);
  }

  public static void reportClick(String deviceId, boolean isOpen) {
    Map<String, String> params = new HashMap<>();
    addUnlockType(params);
    String result = isOpen ? "启用" : "取消";
    params.put("click_content", result);
    String tips = "758.1.0.1.42800";
    fillCommonParams(deviceId, "click", tips, params);
  }

  public static void reportHomeExpose(String deviceId) {
    Map<String, String> params = new HashMap<>();
    addUnlockType(params);
    String tips = "758.1.0.1.42799";
    fillCommonParams(deviceId, "expose", tips, params);
  }

  public static void reportRiskExpose(String deviceId) {
    int mode = RemoteTrustManager.getInstance().getAuthMode();
    int riskStatus = RemoteTrustManager.getInstance().getRiskStatus();
    String type = "";
    // Checks run in a fixed priority and the first match wins: fingerprint-unlock ability, then
    // auth modes 2 and 4, then risk statuses 4, 3 and 5. For example, mode 2 together with risk
    // status 4 reports only the mode 2 label.
    if (RemoteTrustManager.getInstance().canFingerprintUnlock()) {
      type = "手机已被锁定";
    } else if (mode == 2) {
      type = "公钥哈希或设备类型不一致";
    } else if (mode == 4) {
      type = "公钥过期";
    } else if (riskStatus == 4) {
      type = "健康度异常";
    } else if (riskStatus == 3) {
      type = "近期手机重启";
    } else if (riskStatus == 5) {
      type = "手机长时间未输入锁屏密码";
    }
    // When no case matches, the type stays empty and nothing is tracked.
    if (TextUtils.isEmpty(type)) {
      MirrorLogger.warn3("TrustReport", "reportRiskExpose type is empty");
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("risk_control_type", type);
    String tips = "758.0.0.0.42804";
    fillCommonParams(deviceId, "trigger", tips, params);
  }

}
