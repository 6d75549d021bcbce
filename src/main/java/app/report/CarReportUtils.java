/*
 * Builds analytics event maps for connections, display functions, media playback, temperature
 * changes and timing, and sends each one through ReportUtils.trackWithTip with an event name and
 * id. Connect calls store a start time in seconds in a map the caller owns, and the matching
 * disconnect call reads it, reports and removes it, so a disconnect with no earlier connect under
 * the same key reports nothing. Media playback and high-temperature tracking keep their state in
 * static fields, so reportMediaSession and reportTemperatureChange must see every change in order
 * for durations to come out right. Most reports go through fillPeerInfo, which adds peer device
 * fields only when the target matches the Lyra device that is currently connected.
 */
package app.report;

import android.media.session.PlaybackState;
import android.text.TextUtils;

import app.common.ErrorCodeUtils;
import app.common.ReportUtils;
import app.idm.code.ConnectStatus;
import app.lyra3.LyraManager;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.synergy4.DeviceStatusManager;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.message.DeviceStatusMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;

import errors.DisconnectReasons;

import java.util.HashMap;
import java.util.Map;

import mirror.display.DisplayConfig;
import mirror.display.ThermalStateManager;

import networking.DeviceProperty;
import networking.TrustedDeviceManager;

public abstract class CarReportUtils {

    public static String tag = "CarReportUtils";

    //高温开始时间(ms)
    public static long highTemperatureStartTime;

    //播放开始时间(ms)
    public static long playStartTime;
    //上次播放应用包名
    public static String lastPackageName;
    /**
     * -1 means no playback state has been seen yet; reportMediaSession treats it like paused or
     * stopped when it decides whether a PLAYING state starts a new play session, and it overwrites
     * this field at the end of every call.
     */
    public static int lastPlaybackState = -1;

    /**
     * Key for the Lyra connection-time map: the channel id and device id joined by an underscore,
     * e.g. channel 3 on device "abc" gives "3_abc". The connected and disconnected calls must
     * build it from the same channel for the entries to match.
     */
    public static String connectionKey(Channel channel) {
        return channel.getChannelId() + "_" + channel.getDeviceId();
    }

    /**
     * Converts a PlaybackState into the report's control_type: paused gives 2, stopped 1 and
     * playing 3, and any other state gives -1; reportMediaSession uses 4 on its own for an app
     * switch.
     */
    public static int mapControlType(int playbackState) {
        if (playbackState == PlaybackState.STATE_PAUSED) {
            return 2;
        } else if (playbackState == PlaybackState.STATE_STOPPED) {
            return 1;
        } else if (playbackState == PlaybackState.STATE_PLAYING) {
            return 3;
        }
        return -1;
    }

    //性能无忧-耗时功能开启/关闭时长
    public static void reportDurationEvent(String deviceId, long duration, int type) {
        // Duration and type go into the same map that reportTimeConsume fills with peer info
        // before it sends the time_consume event.
        Map<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        map.put("type", type);
        reportTimeConsume(map, deviceId);
    }

    //性能无忧-网络连接
    public static void reportLyraConnectFailure(String deviceId, int reason) {
        Map<String, Object> map = new HashMap<>();
        // Failure result with the numeric reason as a string; unlike the IDM failure reports, this
        // one also gets peer fields for deviceId.
        map.put("connect_result", "\u5931\u8d25");
        map.put("fail_reason", String.valueOf(reason));
        map.put("connect_type", "lyra");
        map.put("temperature", ThermalStateManager.getInstance().getTemperature());
        // model_type is "pad" only when DeviceUtils reports a pad and "phone" otherwise; every
        // connect and disconnect report repeats the same rule.
        String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
        map.put("model_type", modelType);
        fillPeerInfo(map, deviceId);
        ReportUtils.trackWithTip("connect", "758.34.0.1.36458", map);
    }

    public static void reportLyraConnected(Channel channel, HashMap map) {
        Map<String, Object> con_map = new HashMap<>();
        con_map.put("connect_result", "\u6210\u529f");
        con_map.put("connect_type", "lyra");
        con_map.put("temperature", ThermalStateManager.getInstance().getTemperature());
        String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
        con_map.put("model_type", modelType);
        fillPeerInfo(con_map, channel.getDeviceId());
        ReportUtils.trackWithTip("connect", "758.34.0.1.36458", con_map);
        // Records the connect time in whole seconds under this channel's key after the event is
        // sent; reportLyraDisconnected needs this entry to report anything.
        map.put(connectionKey(channel), System.currentTimeMillis() / 1000L);
    }

    public static void reportLyraDisconnected(Channel channel, int errorCode, HashMap map, boolean bluetoothDisableFlag) {
        // A missing entry means no connect was recorded for this channel, or it was already
        // reported, and the method then does nothing.
        Long connectTime = (Long) map.get(connectionKey(channel));
        if (connectTime != null) {
            Map<String, Object> discon_map = new HashMap<>();
            discon_map.put("connect_time", connectTime);
            discon_map.put("connect_type", "lyra");
            // Seconds since the recorded connect, e.g. a connect at 1000 s and a disconnect at
            // 1360 s give 360.
            long duration = System.currentTimeMillis() / 1000L - connectTime;
            discon_map.put("duration", duration);
            // A known error code counts as a normal disconnect unless the caller flags Bluetooth
            // as disabled; an unknown code is always abnormal and carries a reason text.
            if (ErrorCodeUtils.isKnownErrorCode(errorCode)) {
                if (bluetoothDisableFlag) {
                    discon_map.put("disconnect_type", "abnormal");
                    discon_map.put("abnormal_disconnect_reason", "bluetooth disable");
                } else {
                    discon_map.put("disconnect_type", "normal");
                }
            } else {
                discon_map.put("disconnect_type", "abnormal");
                String errorReason = DisconnectReasons.getReasonMessage(Mirror.getApp(), errorCode);
                if (TextUtils.isEmpty(errorReason)) {
                    // Falls back to the raw code when no message is found, e.g. code 7 gives
                    // "ErrorCode_7".
                    errorReason = "ErrorCode_" + errorCode;
                }
                discon_map.put("abnormal_disconnect_reason", errorReason);
            }
            discon_map.put("temperature", ThermalStateManager.getInstance().getTemperature());
            String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
            discon_map.put("model_type", modelType);
            fillPeerInfo(discon_map, channel.getDeviceId());
            ReportUtils.trackWithTip("disconnect", "758.34.0.1.36462", discon_map);
            // Removing the entry turns a second disconnect for the same channel into a no-op.
            map.remove(connectionKey(channel));
        }
    }

    /**
     * Failure report for an IDM connection that carries the status code; no peer fields are added
     * because no device id is passed.
     */
    public static void reportIdmConnectFailure(ConnectStatus status) {
        Map<String, Object> map = new HashMap<>();
        map.put("connect_result", "\u5931\u8d25");
        map.put("fail_reason", String.valueOf(status.getCode()));
        map.put("connect_type", "idm");
        map.put("temperature", ThermalStateManager.getInstance().getTemperature());
        String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
        map.put("model_type", modelType);
        ReportUtils.trackWithTip("connect", "758.34.0.1.36458", map);
    }

    /**
     * Builds the same event and fields as reportIdmConnectFailure.
     */
    public static void reportIdmConnectError(ConnectStatus status) {
        Map<String, Object> map = new HashMap<>();
        map.put("connect_result", "\u5931\u8d25");
        map.put("fail_reason", String.valueOf(status.getCode()));
        map.put("connect_type", "idm");
        map.put("temperature", ThermalStateManager.getInstance().getTemperature());
        String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
        map.put("model_type", modelType);
        ReportUtils.trackWithTip("connect", "758.34.0.1.36458", map);
    }

    public static void reportIdmConnected(String deviceId, HashMap idmConnectionMap) {
        Map<String, Object> idm_con_map = new HashMap<>();
        idm_con_map.put("connect_result", "\u6210\u529f");
        idm_con_map.put("connect_type", "idm");
        idm_con_map.put("temperature", ThermalStateManager.getInstance().getTemperature());
        String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
        idm_con_map.put("model_type", modelType);
        ReportUtils.trackWithTip("connect", "758.34.0.1.36458", idm_con_map);
        // Connect time in seconds, keyed by the plain device id and read back by
        // reportIdmDisconnected.
        idmConnectionMap.put(deviceId, System.currentTimeMillis() / 1000L);
    }

    public static void reportIdmDisconnected(String deviceId, HashMap idmConnectionMap, boolean bluetoothDisableFlag) {
        // Nothing is reported unless a connect time is stored for this device id.
        Long connectTime = (Long) idmConnectionMap.get(deviceId);
        if (connectTime != null) {
            Map<String, Object> idm_discon_map = new HashMap<>();
            idm_discon_map.put("connect_time", connectTime);
            idm_discon_map.put("connect_type", "idm");
            long duration = System.currentTimeMillis() / 1000L - connectTime;
            idm_discon_map.put("duration", duration);
            //区分蓝牙关闭和wifi关闭导致的异常断开
            if (bluetoothDisableFlag) {
                //蓝牙关闭,异常断开
                idm_discon_map.put("disconnect_type", "abnormal");
                idm_discon_map.put("abnormal_disconnect_reason", "bluetooth disable");
            } else if (!Mirror.getApp().getWifiManager().isWifiEnabled()) {
                //wifi关闭,异常断开
                idm_discon_map.put("disconnect_type", "abnormal");
                idm_discon_map.put("abnormal_disconnect_reason", "wifi disable");
            } else {
                //蓝牙wifi都打开了,正常断开
                idm_discon_map.put("disconnect_type", "normal");
            }
            idm_discon_map.put("temperature", ThermalStateManager.getInstance().getTemperature());
            String modelType = DeviceUtils.isNotPad() ? "phone" : "pad";
            idm_discon_map.put("model_type", modelType);
            // The entry is removed before tracking, so a repeated disconnect for the device
            // reports nothing.
            idmConnectionMap.remove(deviceId);
            ReportUtils.trackWithTip("disconnect", "758.34.0.1.36462", idm_discon_map);
        }
    }

    /**
     * function_type is "main" for mirror displays, "pin" when the config's from value is 9 and
     * "sub" otherwise. isShowClick is unboxed, so it must not be null.
     */
    public static void reportMirrorChange(DisplayConfig displayConfig, Boolean isShowClick, String deviceId) {
        Map<String, Object> map = new HashMap<>();
        if (displayConfig.isMirror()) {
            map.put("function_type", "main");
        } else if (displayConfig.getFrom() == 9) {
            map.put("function_type", "pin");
        } else {
            map.put("function_type", "sub");
        }
        map.put("is_show", isShowClick ? 1 : 0);
        fillPeerInfo(map, deviceId);
        ReportUtils.trackWithTip("mirror_change", "758.0.0.0.37135", map);
    }

    /**
     * screenType is passed through unchanged as function_type.
     */
    public static void reportFunctionEnabled(String deviceId, String screenType) {
        Map<String, Object> map = new HashMap<>();
        map.put("function_type", screenType);
        fillPeerInfo(map, deviceId);
        ReportUtils.trackWithTip("function_enable", "758.34.0.1.36459", map);
    }

    public static void reportFunctionEnabledWithApp(DisplayConfig displayConfig, String packageName, int screenId, String deviceId) {
        Map<String, Object> map = new HashMap<>();
        // The package name is sent for pin configs and for any non-zero screen id; screen 0 is
        // reported as main with no package.
        if (displayConfig.getFrom() == 9) {
            map.put("function_type", "pin");
            map.put("app_package_name", packageName);
        } else {
            String screenType = screenId == 0 ? "main" : "sub";
            map.put("function_type", screenType);
            if (screenId != 0) {
                map.put("app_package_name", packageName);
            }
        }
        fillPeerInfo(map, deviceId);
        ReportUtils.trackWithTip("function_enable", "758.34.0.1.36459", map);
    }


    //行为数据-媒体播放
    public static void reportPlaybackStop(int controlType) {
        //播放中断
        if (playStartTime > 0) {
            // Closes the running play session; because nothing happens when playStartTime is 0,
            // the same stop is never reported twice.
            long duration = System.currentTimeMillis() - playStartTime;
            playStartTime = 0;
            Map<String, Object> map = new HashMap<>();
            map.put("app_package_name", lastPackageName);
            map.put("control_type", controlType);
            map.put("duration", duration);
            // No device id is known here, so peer info comes from the connected Lyra device, if
            // there is one.
            fillPeerInfoForNullDevice(map);
            ReportUtils.trackWithTip("event_trigger", "758.0.0.0.40545", map);
        }
    }

    /**
     * Turns each media session update into at most one event_trigger report by comparing it with
     * lastPlaybackState and lastPackageName from the previous call. Example: PLAYING after -1
     * starts the timer and reports control_type 3 with no duration; a later PAUSED reports
     * control_type 2 with the elapsed milliseconds and clears the timer; PLAYING of another
     * package while the last state was PLAYING reports control_type 4 with the old package name
     * and its duration, then restarts the timer.
     */
    public static void reportMediaSession(MediaSessionMessage message) {
        if (message == null || message.playbackState == null) {
            return;
        }
        int playbackState = message.playbackState.getState();

        // Only a PLAYING-to-PLAYING update with a different package counts as an app switch; the
        // same package produces no report.
        boolean playAppChanged = playbackState == PlaybackState.STATE_PLAYING
                && lastPlaybackState == PlaybackState.STATE_PLAYING
                && !TextUtils.equals(message.packageName, lastPackageName);

        // Only a PLAYING that follows paused, stopped or no state starts the timer; after any
        // other state, PLAYING included, playStartTime is left as it is.
        boolean startPlay = playbackState == PlaybackState.STATE_PLAYING
                && (lastPlaybackState == PlaybackState.STATE_PAUSED
                || lastPlaybackState == PlaybackState.STATE_STOPPED
                || lastPlaybackState == -1);

        //开始播放
        if (startPlay) {
            playStartTime = System.currentTimeMillis();
        }

        long duration = 0; //播放时长
        int controlType;

        boolean isReport = false; //是否上报
        //控制中断
        if (playStartTime > 0 && (playbackState == PlaybackState.STATE_PAUSED
                || playbackState == PlaybackState.STATE_STOPPED || playAppChanged)) {
            // The duration, in milliseconds, is computed before the timer is reset.
            duration = System.currentTimeMillis() - playStartTime;
            if (playAppChanged) {
                //应用切换, 重置开始时间
                playStartTime = System.currentTimeMillis();
            } else {
                playStartTime = 0;
            }
            isReport = true;
        }

        if (startPlay) {
            isReport = true;
        }

        // Paused and stopped updates are reported even when no timer was running, and then carry
        // no duration.
        isReport = isReport || playbackState == PlaybackState.STATE_PAUSED
                || playbackState == PlaybackState.STATE_STOPPED;

        if (isReport) {
            Map<String, Object> map = new HashMap<>();
            // On an app switch the finished session belongs to the previous package, so that name
            // is the one reported.
            map.put("app_package_name", playAppChanged ? lastPackageName : message.packageName);
            controlType = playAppChanged ? 4 : mapControlType(playbackState);
            map.put("control_type", controlType);
            // A zero duration, as on a start or an untimed pause, leaves the field out.
            if (duration > 0) {
                map.put("duration", duration);
            }
            fillPeerInfoForNullDevice(map);
            ReportUtils.trackWithTip("event_trigger", "758.0.0.0.40545", map);
        }

        // Updated on every call, including calls that report nothing, so the next call compares
        // against this state.
        lastPackageName = message.packageName;
        lastPlaybackState = playbackState;
    }

    //车载高温
    public static void reportHighTemperatureEnd() {
        // Reports the ongoing high-temperature episode only while the current level is still at or
        // above super high and a start time exists. It then clears the start time so that
        // reportTemperatureChange does not report the same episode again when the temperature
        // drops.
        int temperature = ThermalStateManager.getInstance().getTemperature();
        boolean isHighTemperature = DeviceStatusManager.getTemperatureLevel(temperature) >= DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH;
        if (isHighTemperature && highTemperatureStartTime > 0) {
            long duration = System.currentTimeMillis() - highTemperatureStartTime;
            highTemperatureStartTime = 0;
            Map<String, Object> map = new HashMap<>();
            map.put("timestamp", System.currentTimeMillis());
            map.put("temperature", temperature);
            map.put("duration", duration);
            fillPeerInfoForNullDevice(map);
            ReportUtils.trackWithTip("temperature_change", "758.34.0.1.36463", map);
        }
    }

    /**
     * Sends a temperature_change event on every call. Duration is non-zero only when this change
     * drops from super high or above to below it while a start time exists. Example: a rise into
     * super high stores the start time, and a later drop reports the milliseconds since then and
     * clears it.
     */
    public static void reportTemperatureChange(int oldTemperature, int currentTemperature) {
        boolean isTemperatureUp = currentTemperature > oldTemperature;
        int oldTemperatureLevel = DeviceStatusManager.getTemperatureLevel(oldTemperature);
        int currentTemperatureLevel = DeviceStatusManager.getTemperatureLevel(currentTemperature);

        long duration = 0;
        //进入高温时记录开始时间
        if (oldTemperatureLevel < DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH && currentTemperatureLevel >= DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH) {
            highTemperatureStartTime = System.currentTimeMillis();
        } else if (oldTemperatureLevel >= DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH && currentTemperatureLevel >= DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH) {
            //车机高温开始时间容错
            if (highTemperatureStartTime == 0) {
                // Covers an episode already under way with no recorded start, such as after
                // reportHighTemperatureEnd cleared it; timing then begins from now.
                highTemperatureStartTime = System.currentTimeMillis();
            }
        }

        //车机高温结束记录耗时
        if (oldTemperatureLevel >= DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH && currentTemperatureLevel < DeviceStatusMessage.TEMPERATURE_LEVEL_SUPER_HIGH && highTemperatureStartTime > 0) {
            duration = System.currentTimeMillis() - highTemperatureStartTime;
            highTemperatureStartTime = 0;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("timestamp", System.currentTimeMillis());
        map.put("temperature", currentTemperature);
        // Equal temperatures count as "down".
        map.put("temperature_change_type", isTemperatureUp ? "up" : "down");
        map.put("duration", duration);
        fillPeerInfoForNullDevice(map);
        ReportUtils.trackWithTip("temperature_change", "758.34.0.1.36463", map);
    }

    /**
     * 上报耗时相关的事件,需要添加业务场景字段来区分
     */
    public static void reportTimeConsume(Map applyMap, String deviceId) {
        // Adds the peer fields into the caller's own map, so the map passed in is changed.
        fillPeerInfo(applyMap, deviceId);
        ReportUtils.trackWithTip("time_consume", "758.0.0.0.41756", applyMap);
    }

    /**
     * Uses the same pin, main and sub rules for function_type and the package as
     * reportFunctionEnabledWithApp, adds duration and type, and sends the result as time_consume.
     */
    public static void reportTimeConsumeWithFunction(String deviceId, long duration, int type, String packageName, DisplayConfig displayConfig, int screenId) {
        Map<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        map.put("type", type);
        if (displayConfig.getFrom() == 9) {
            map.put("function_type", "pin");
            map.put("app_package_name", packageName);
        } else {
            String screenType = screenId == 0 ? "main" : "sub";
            map.put("function_type", screenType);
            if (screenId != 0) {
                map.put("app_package_name", packageName);
            }
        }
        reportTimeConsume(map, deviceId);
    }

    public static void fillPeerInfoForNullDevice(Map applyMap) {
        fillPeerInfo(applyMap, null);
    }

    /**
     * Fields are added only for the connected Lyra device. An empty deviceId falls back to that
     * device's id; a deviceId that names another device, or having no connected device, adds
     * nothing. Peer values come from TrustedDeviceManager properties for deviceId, and
     * peer_app_version comes from the device's getPort value.
     */
    public static void fillPeerInfo(Map applyMap, String deviceId) {
        RemoteDevice device = LyraManager.getInstance().getConnectedDevice();
        if (TextUtils.isEmpty(deviceId)) {
            if (device != null) {
                deviceId = device.getId();
            }

            // Still empty means no id was given and no device is connected, so there is nothing to
            // look up.
            if (TextUtils.isEmpty(deviceId)) {
                MirrorLogger.warn3(tag, "deviceId is null, setPeerInfo failed");
                return;
            }
        }

        // After the fallback deviceId is non-empty, so this check rejects a missing device or an
        // id that differs from the connected one.
        if (device == null || (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(device.getId(), deviceId))) {
            return;
        }

        int appVersion = device.getPort();
        TrustedDeviceManager trustManager = TrustedDeviceManager.getInstance(Mirror.getApp());
        if (trustManager == null) {
            MirrorLogger.warn3(tag, "networkManager is null, setPeerInfo failed");
            return;
        }
        String modelName = trustManager.getProperty(deviceId, DeviceProperty.PropModelName.getIndex());
        String region = trustManager.getProperty(deviceId, DeviceProperty.PropBuildRegion.getIndex());
        String productId = trustManager.getProperty(deviceId, DeviceProperty.PropProductID.getIndex());
        String marketName = trustManager.getProperty(deviceId, DeviceProperty.PropMarketName.getIndex());
        applyMap.put("peer_modelName", modelName);
        applyMap.put("peer_region", region);
        applyMap.put("peer_productId", productId);
        applyMap.put("peer_marketName", marketName);
        applyMap.put("peer_app_version", appVersion);
    }

}
