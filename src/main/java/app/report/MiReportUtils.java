/*
 * Static helpers turn app actions into analytics events by filling a fresh parameter map and
 * passing it to ReportUtils.trackWithTip or ReportUtils.track. Several reports finish work begun
 * elsewhere: they read params cached in EventCache, compute a duration from the stored startTime,
 * send, and then remove that cache entry. The peer-device reports skip sending when the device id
 * is empty or FusionUtils marks it as mirror-supporting or direct. Network type comes from the
 * app's current channel options via getNetMethod. The class only holds statics and is never
 * instantiated here.
 */
package app.report;

import android.text.TextUtils;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.WifiMccManager;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.ReportTimeResponseMessage;
import com.xiaomi.mirror.relay.AppIconInfo;

import java.util.HashMap;
import java.util.Map;

import app.lyra2.ChannelManager;
import app.common.ReportUtils;
import app.common.SettingsUtils;
import app.dragdrop.DragDropCapabilitiesManager;
import app.message3.LyraUtils;
import drariro.setting.SettingHelper;
import app.mirror.util.BluetoothController;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.NetworkUtils;

public abstract class MiReportUtils {

    /**
     * Written by setSessionStartTime and read by getSessionStartTime from any thread; volatile
     * makes the latest write visible, and it stays 0 until first set.
     */
    public static volatile long sessionStartTime = 0;

    public static void reportTemperatureChange(boolean over, boolean warm) {
        // over is tested first, so when both flags are true only the first temperature value is
        // sent. When neither is true, nothing is reported.
        if (over) {
            Map<String, Object> map = new HashMap<>();
            map.put("temperature", 42);
            ReportUtils.trackWithTip("temperature_change", "758.0.0.0.40797", map);
        } else if (warm) {
            Map<String, Object> map = new HashMap<>();
            map.put("temperature", 48);
            ReportUtils.trackWithTip("temperature_change", "758.0.0.0.40797", map);
        }

    }

    public static void reportDisplayDuration(long stopTime) {
        // The cached entry must hold both app_package_name and startTime, otherwise nothing is
        // sent and the entry stays cached. Duration is stopTime minus startTime in the unit
        // startTime was stored in, e.g. 8000 - 5000 = 3000.
        Map event = EventCache.getInstance().getEvent("758.0.0.0.36471");
        if (event == null || event.isEmpty() || !event.containsKey("app_package_name") ||
                !event.containsKey("startTime")) {
            return;
        }
        String app_package_name = (String) event.get("app_package_name");
        long startTime = (long) event.get("startTime");
        long duration = stopTime - startTime;
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", app_package_name);
        map.put("duration", duration);
        ReportUtils.trackWithTip("display", "758.0.0.0.36471", map);
        // Removed only after a successful send, so the next display starts from a fresh entry.
        EventCache.getInstance().removeEvent("758.0.0.0.36471");

    }

    public static void reportDragResult(String dragResult, String dragContent, String packageName) {
        Map<String, Object> map = new HashMap<>();
        map.put("drag_result", dragResult);
        map.put("drag_content", dragContent);
        map.put("app_package_name", packageName);
        ReportUtils.trackWithTip("drag", "758.0.0.0.36204", map);
    }

    public static void reportDragApp(String packageName) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", packageName);
        ReportUtils.trackWithTip("drag", "758.0.0.0.36464", map);
    }

    public static void reportFunctionEnableDuration(long endTime) {
        // Same read-compute-remove pattern as reportDisplayDuration, but all four keys must be
        // present before anything is sent or removed.
        Map event = EventCache.getInstance().getEvent("758.0.0.0.36465");
        if (event == null || event.isEmpty() || !event.containsKey("result") ||
                !event.containsKey("app_package_name") || !event.containsKey("enable_type") ||
                !event.containsKey("startTime")) {
            return;
        }
        String result = (String) event.get("result");
        String app_package_name = (String) event.get("app_package_name");
        String enableType = (String) event.get("enable_type");
        long startTime = (long) event.get("startTime");
        long duration = endTime - startTime;
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        map.put("app_package_name", app_package_name);
        map.put("enable_type", enableType);
        map.put("duration", duration);
        ReportUtils.trackWithTip("function_enable", "758.0.0.0.36465", map);
        EventCache.getInstance().removeEvent("758.0.0.0.36465");
    }


    public static void reportImageAppSwitch(String fromApp, long startTime) {
        // An empty package or a non-positive start time means there is no switch to time, so
        // nothing is reported.
        if (TextUtils.isEmpty(fromApp) || startTime <= 0) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // isBack only selects which operate_content text is sent; both branches put the same
        // package and duration.
        boolean isBack = "com.miui.home".equals(fromApp);
        // Integer division truncates to whole seconds, e.g. 65,400 ms elapsed gives 65.
        long duration = (System.currentTimeMillis() - startTime) / 1000;
        if (isBack) {
            map.put("operate_content", "镜像内的应用到后台");
            map.put("app_package_name", fromApp);
            map.put("duration", duration);
        } else {
            map.put("operate_content", "镜像内的应用到前台");
            map.put("app_package_name", fromApp);
            map.put("duration", duration);
        }
        ReportUtils.trackWithTip("operate", "758.0.0.0.40796", map);
    }

    public static void reportTimeDelay(String deviceId, long averageDuration, long p90Duration, String timeDelayType) {
        // Sends only for a non-empty id that FusionUtils marks as neither mirror-supporting nor
        // direct; every other case just logs.
        if (!TextUtils.isEmpty(deviceId) && !FusionUtils.isSupportMirror(deviceId) && !FusionUtils.isDirectDevice(deviceId)) {
            Map<String, Object> map = new HashMap<>();
            map.put("average_duration", averageDuration);
            map.put("P90_duration", p90Duration);
            map.put("time_delay_type", timeDelayType);
            map.put("peer_app_ver", String.valueOf(DragDropCapabilitiesManager.getInstance().getMirrorVersion(deviceId)));
            map.put("peer_device_model", FusionUtils.getMarketName(deviceId));
            map.put("net_method", getNetMethod());
            ReportUtils.trackWithTip("time_delay", "758.0.0.0.41659", map);
        } else {
            MirrorLogger.warn3("Mirror_MiReportUtils", "reportTimeDelay return");
        }
    }

    public static void reportTransmitSuccess(String dragContent) {
        Map<String, Object> map = new HashMap<>();
        map.put("drag_content", dragContent);
        ReportUtils.trackWithTip("transmit_success", "758.0.0.0.37122", map);
    }

    public static void reportRelayExpose(AppIconInfo appIconInfo) {
        Map map = EventCache.getInstance().getEvent("758.9.1.1.23564");
        // Requires exactly five cached entries. recordEventTimes supplies four of them (startTime,
        // sendTime, receiveTime, terminal), so the fifth must be priorAppPackage for this check to
        // pass.
        if (map == null || map.size() != 5) {
            return;
        }
        String priorAppPackage = (String) map.get("priorAppPackage");
        if (priorAppPackage == null) {
            return;
        }
        if (null == appIconInfo || null == appIconInfo.getPackageName()) {
            return;
        }
        // Only a package differing from the prior icon triggers the timing message and the expose
        // event. A matching package sends nothing.
        if (!appIconInfo.getPackageName().equals(priorAppPackage)) {
            //上报：两次图标的包名不一致
            ReportTimeResponseMessage responseMessage = ReportTimeResponseMessage.generateReportTimeResponseMessage("758.12.1.1.23770");
            RemoteDevice terminal = (RemoteDevice) map.get("terminal");
            // These casts assume recordEventTimes stored the values as boxed longs and the
            // terminal as a RemoteDevice.
            long startTime = (long) map.get("startTime");
            long sendTime = (long) map.get("sendTime");
            long receiveTime = (long) map.get("receiveTime");

            responseMessage.startTime = startTime;
            responseMessage.sendTime = sendTime;
            // Peer processing time is measured from when the request was received until now.
            // ResponseMessageReporter later reads startTime, sendTime and this value back from the
            // same message type.
            responseMessage.peerProcessDuration = System.currentTimeMillis() - receiveTime;
            Map<String, String> params = new HashMap<>();
            params.put("app_package_name", appIconInfo.getPackageName());
            responseMessage.otherParameters = params;
            MessageManagerImpl.get().send(responseMessage, terminal, null);
            //上报
            Map<String, Object> exposeMap = new HashMap<>();
            exposeMap.put("app_package_name", appIconInfo.getPackageName());
            ReportUtils.trackWithTip("expose", "758.9.1.1.23564", exposeMap);
        }
    }

    public static void setSessionStartTime(long startTime) {
        sessionStartTime = startTime;
    }

    /**
     * Reads the current channel options and maps them through toNetMethod.
     */
    public static String getNetMethod() {
        ChannelManager.ChannelData channelData = Mirror.getApp().getStatusReporter().getChannelOptions();
        return toNetMethod(channelData);
    }

    public static String toNetMethod(ChannelManager.ChannelData channelData) {
        if (channelData != null) {
            // Only mediumType 32 maps to "p2p" and 128 to "wlan". Any other value, or null channel
            // data, yields an empty string.
            if (channelData.mediumType == 32)
                return "p2p";
            else if (channelData.mediumType == 128)
                return "wlan";
        }
        return "";
    }

    public static long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * Values not listed fall through to "unKnown". The description variable exists only for that default.
     */
    public static String describeRef(int enableRefs) {
        String description = "unKnown";
        switch (enableRefs) {
            case 0:
                return "OPEN_MIRROR_SCREEN_FROM_NONE";
            case 6:
                return "手机应用上推";
            case 7:
                return "平板Docker栏接力";
            case 9:
                return "Pin应用打开";
            case 10:
                return "主屏镜像应用拖动至平板打开";

            case 12:
                return "妙享桌面dock栏";
            case 13:
                return "手机设备中心";
            case 14:
                return "平板设备中心";
            case 16:
                return "手机NFC";
            case 101:
                return "NFCBT连接";
            case 110:
                // 110 and 111 are also the two refs that reportLaunch routes to its alternate
                // event id with a connect_type.
                return "手机-手机设备中心";
            case 111:
                return "手机-手机通知";
        }
        return description;
    }

    public static void reportPeerTip(RemoteDevice peerDevice, String event, String tip) {
        Map<String, Object> map = new HashMap<>();
        // A null device still sends the event, with null for all three peer fields. Here the tip
        // goes inside the map, and plain track is used instead of trackWithTip.
        map.put("peer_device_type", peerDevice == null ? null : peerDevice.getName());
        map.put("peer_device_model", peerDevice == null ? null : peerDevice.getAlias());
        map.put("peer_device_id", peerDevice == null ? null : peerDevice.getTag());
        map.put("tip", tip);
        map.put("model_type", ReportUtils.getDeviceType());
        ReportUtils.track(event, map);
    }

    public static void reportTip(String event, String tip) {
        reportPeerTip(null, event, tip);
    }

    /**
     * 上报P2P事件
     *
     * @param peerId device id
     * @param type   category
     * @param event  event id
     * @param map    parameters
     */
    public static void reportPeerEvent(String peerId, String type, String event, Map map) {
        RemoteDevice remoteDevice = ConnectionManagerImpl.getInstance().findTerminalById(peerId);
        String peerDeviceType;
        String peerDeviceId;
        String peerDeviceModel;

        // A device is described from its own RemoteDevice fields only if it was found and is
        // untrusted. Otherwise the type comes from the device's trusted info (null if none), the
        // id is the given peerId, and the model is a fixed literal.
        if (remoteDevice != null && !remoteDevice.isTrusted()) {
            peerDeviceType = remoteDevice.getName();
            peerDeviceId = remoteDevice.getTag();
            peerDeviceModel = remoteDevice.getAlias();
        } else {
            TrustedDeviceInfo deviceInfo = FusionUtils.getDeviceInfo(peerId);
            peerDeviceType = deviceInfo == null ? null : LyraUtils.platformName(deviceInfo.g());
            peerDeviceId = peerId;
            peerDeviceModel = "examplebrand";
        }

        // Writes into the caller's map, so that map must be mutable. Any existing peer fields in
        // it are replaced.
        map.put("peer_device_type", peerDeviceType);
        map.put("peer_device_model", peerDeviceModel);
        map.put("peer_device_id", peerDeviceId);
        ReportUtils.trackWithTip(type, event, map);
    }

    /**
     * 上报P2P tip事件（额外参数）
     *
     * @param peerDevice peerDevice
     * @param event      event id
     * @param tip        tip
     * @param key        other parameters key
     * @param value      other parameters value
     */
    public static void reportPeerEventWithExtra(RemoteDevice peerDevice, String event, String tip, String key, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put("peer_device_type", peerDevice == null ? null : peerDevice.getName());
        map.put("peer_device_model", peerDevice == null ? null : peerDevice.getAlias());
        map.put("peer_device_id", peerDevice == null ? null : peerDevice.getTag());
        map.put("tip", tip);
        map.put("model_type", ReportUtils.getDeviceType());
        // The extra key is put last, so a key matching a standard field overwrites that field's
        // value.
        map.put(key, value);
        ReportUtils.track(event, map);
    }

    /**
     * 上报Tip额外参数
     */
    public static void reportTipWithExtra(String event, String tip, String key, String value) {
        reportPeerEventWithExtra(null, event, tip, key, value);
    }

    public static void reportConnect(Terminal terminal, long startTime, boolean isSuc) {
        if (terminal == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // The network type is read from the app context at report time, not at connect time.
        map.put("p2p_channel", NetworkUtils.getNetworkType(Mirror.getApp()));
        map.put("connect_result", isSuc ? "成功" : "失败");
        map.put("duration", System.currentTimeMillis() - startTime);
        ReportUtils.trackWithTip("connect", "758.0.0.0.21233", map);

        Map<String, Object> dauMap = new HashMap<>();
        // A separate copy lets the dau event add action without changing the map already sent.
        // reportPeerEvent then adds peer fields to this copy.
        dauMap.putAll(map);
        dauMap.put("action", "connect");
        reportPeerEvent(terminal.getId(), "smarthub_dau", "758.0.0.0.21282", dauMap);
    }

    public static void reportDeviceFind(long duration) {
        // A negative duration cannot be a valid elapsed time, so it is logged and dropped.
        if (duration < 0) {
            MirrorLogger.warn3("Mirror_MiReportUtils", "duration < 0L return");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("duration", duration);
        ReportUtils.trackWithTip("device_find", "758.0.0.0.42215", map);
    }

    public static void reportLagDetail(String peerDeviceId,
                                       long totalLagDuration,
                                       long playTotalDuration,
                                       boolean main,
                                       String handleType,
                                       long useOptimizeProtocol) {
        // Uses the same eligibility gate as reportTimeDelay, but inverted into an early return.
        if (TextUtils.isEmpty(peerDeviceId) ||
            FusionUtils.isSupportMirror(peerDeviceId) ||
            FusionUtils.isDirectDevice(peerDeviceId)) {
            MirrorLogger.warn3("Mirror_MiReportUtils", "reportLagDetail return");
            return;
        }

        Map<String, Object> mapNew = new HashMap<>();
        mapNew.put("total_lag_duration", totalLagDuration);
        mapNew.put("total_use_duration", playTotalDuration);
        mapNew.put("peer_app_ver",
                String.valueOf(DragDropCapabilitiesManager.getInstance().getMirrorVersion(peerDeviceId)));
        mapNew.put("peer_device_model", FusionUtils.getMarketName(peerDeviceId));
        mapNew.put("net_method", MiReportUtils.getNetMethod());
        mapNew.put("buffering_threshold_ms", 200);
        mapNew.put("video_type", main? "main" : "sub");
        mapNew.put("optimize_protocol", useOptimizeProtocol);

        // The zero check avoids division by zero. Integer math truncates, e.g. 300 ms lag over
        // 1200 ms play gives 100*300/1200 = 25, and 1199 ms also gives 25.
        long lagRate = playTotalDuration == 0 ? 0 : 100 * totalLagDuration / playTotalDuration;
        mapNew.put("lag_rate", lagRate);
        // video_desc is only filled for sub video, so handleType is ignored when main is true.
        if (!main) {
            mapNew.put("video_desc", handleType);
        }
        // lag_error flags samples where lag exceeds total play time; otherwise the key is absent.
        if (totalLagDuration > playTotalDuration) {
            mapNew.put("lag_error", 1);
        }
        WifiMccManager wifiManager = WifiMccManager.getInstance(Mirror.getApp().getBaseContext());
        mapNew.put("is_mcc", wifiManager.isMcc() ? 1 : 0);

        ReportUtils.trackWithTip("lag", "758.0.0.0.37592", mapNew);
    }

    public static void reportLaunch(String peerDeviceId,
                                    String result,
                                    int enableRefs,
                                    String stage,
                                    long duration,
                                    String failReason,
                                    long uuid) {

        if (TextUtils.isEmpty(peerDeviceId) ||
                FusionUtils.isSupportMirror(peerDeviceId) ||
                FusionUtils.isDirectDevice(peerDeviceId)) {
            MirrorLogger.warn3("Mirror_MiReportUtils", "reportLaunch return");
            return;
        }

        Map<String, Object> mapNew = new HashMap<>();
        mapNew.put("result", result);
        mapNew.put("ref", describeRef(enableRefs));
        mapNew.put("stage", stage);
        mapNew.put("duration", duration);
        mapNew.put("uuid", String.valueOf(uuid));
        mapNew.put("fail_reason", failReason);
        mapNew.put("peer_app_ver",
                String.valueOf(DragDropCapabilitiesManager.getInstance().getMirrorVersion(peerDeviceId)));
        mapNew.put("peer_device_model", FusionUtils.getMarketName(peerDeviceId));
        mapNew.put("net_method", MiReportUtils.getNetMethod());
        mapNew.put("peer_device_type", DeviceUtils2.getCurrentSessionName());
        String event = "758.0.0.0.41537";
        // 110 and 111 switch the event id and add connect_type main or sub. Every other ref keeps
        // the default event with no connect_type.
        if (enableRefs == 110) {
            event = "758.0.0.0.50774";
            mapNew.put("connect_type", "main");
        } else if (enableRefs == 111) {
            event = "758.0.0.0.50774";
            mapNew.put("connect_type", "sub");
        }
        ReportUtils.trackWithTip("function_enable", event, mapNew);
    }

    /**
     * The outcome of a mirror connect that CallProvider starts (device center, NFC), with the
     * mirror state at that moment, in the same function_enable event.
     */
    public static void reportConnectResult(String result, String reason, String ref, int mirrorState) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        map.put("fail_reason", reason);
        map.put("ref", ref);
        map.put("mirror_state", mirrorState);
        ReportUtils.trackWithTip("function_enable", "758.0.0.0.37267", map);
    }

    public static void reportFunctionEnableStatus(String serviceStatus, String reason, String activeRefForNewEnable, String app_ver) {
        // app_ver is checked through the same id gate as the other peer reports and is sent as
        // peer_device_id.
        if (TextUtils.isEmpty(app_ver) ||
                FusionUtils.isSupportMirror(app_ver) ||
                FusionUtils.isDirectDevice(app_ver)) {
            return;
        }
        Map<String, Object> mapNew = new HashMap<>();
        mapNew.put("result", serviceStatus);
        mapNew.put("fail_reason", reason);
        mapNew.put("ref", activeRefForNewEnable);
        mapNew.put("peer_device_id", app_ver);
        mapNew.put("lyra_version", String.valueOf(DeviceUtils2.getMirrorAppInterfaceVersion()));
        boolean connectivityOn = SettingsUtils.isConnectivityServiceEnabled();
        mapNew.put("hyperconnect_switch_status", connectivityOn ? "开" : "关");
        boolean desktopOn = SettingHelper.getInstance().isDesktopSwitchOn();
        mapNew.put("homescreen_switch_status", desktopOn ? "开" : "关");
        boolean wifiOn = Mirror.getApp().getWifiManager().isWifiEnabled();
        mapNew.put("wifi_enabled_status", wifiOn ? "开" : "关");
        boolean bluetoothOn = BluetoothController.isBluetoothEnabled();
        mapNew.put("bluetooth_enabled_status", bluetoothOn ? "开" : "关");
        boolean hotspotOn = NetworkUtils.isWifiApOn();
        mapNew.put("hotspot_enabled_status", hotspotOn ? "开" : "关");
        mapNew.put("peer_device_type", DeviceUtils2.getCurrentSessionName());

        // The signal level is sent as a string, unlike most numeric fields in this class, which
        // stay as numbers.
        mapNew.put("wifi_signal_strength", String.valueOf(NetworkUtils.getWifiSignalLevel()));
        ReportUtils.trackWithTip("function_enable", "758.0.0.0.37267", mapNew);
    }

    public static void reportLag(long lagDuration) {
        Map<String, Object> map = new HashMap<>();
        map.put("duration", lagDuration);
        ReportUtils.trackWithTip("lag", "758.0.0.0.37592", map);
    }

    public static void reportDisplayRef(String ref, String deviceId) {
        Map<String, Object> map = new HashMap<>();
        map.put("ref", ref);
        map.put("peer_device_id", deviceId);
        ReportUtils.trackWithTip("display", "758.0.0.0.37268", map);
    }

    public static void reportChange(String beforeChange, String afterChange) {
        Map<String, Object> map = new HashMap<>();
        map.put("before_change", beforeChange);
        map.put("after_change", afterChange);
        ReportUtils.trackWithTip("change", "758.0.0.0.50541", map);
    }

    public static void reportDeviceTypeEnable(boolean isPc) {
        Map<String, Object> map = new HashMap<>();
        map.put("peer_device_type", isPc? "电脑" : "平板");
        ReportUtils.trackWithTip("function_enable", "758.15.0.1.29942", map);
    }

    public static void reportNfcSend(String fromPackage, boolean isPc) {
        Map<String, Object> map = new HashMap<>();
        // Only the two listed package names are replaced by display text. Any other package,
        // including null, is sent unchanged.
        if("com.miui.gallery".equals(fromPackage)) {
            fromPackage = "相册";
        } else if("com.android.fileexplorer".equals(fromPackage)) { //文件管理
            fromPackage = "文件管理";
        }
        String type = isPc? "电脑" : "平板";
        map.put("send_task_from", fromPackage);
        map.put("peer_device_type", type);
        ReportUtils.trackWithTip("nfc_send", "758.28.0.01.29457", map);
    }

    public static void reportOpenError() {
        Map<String, Object> map = new HashMap<>();
        map.put("open_error", "open_error");
        ReportUtils.trackWithTip("error", "758.0.0.0.36205", map);
    }

    public static void reportDockClick(String fromApp) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", fromApp);
        ReportUtils.trackWithTip("click", "758.1.0.1.36467", map);
    }

    public static void reportClickApp(String packageName) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", packageName);
        ReportUtils.trackWithTip("click", "758.1.0.1.36470", map);
    }

    public static void reportExposeApp(String packageName) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", packageName);
        ReportUtils.trackWithTip("expose", "758.1.0.1.36466", map);
    }

    public static void reportDockJump(String pkg, String name, boolean isDesktop) {
        Map<String, Object> map = new HashMap<>();
        map.put("app_package_name", pkg);
        map.put("dock_jump_type", isDesktop? "接力" : "副屏镜像");
        map.put("app_name", name);
        ReportUtils.trackWithTip("click", "758.9.1.1.21286", map);

        // The dau copy is sent through trackWithTip directly, not reportPeerEvent, so it carries
        // no peer fields.
        Map<String, Object> dauMap = new HashMap<>();
        dauMap.putAll(map);
        dauMap.put("action", "click");
        ReportUtils.trackWithTip("smarthub_dau","758.9.1.1.21287", dauMap);
    }

    public static void reportScreenId(int screenId) {
        // Negative screen ids are logged and not reported.
        if (screenId < 0) {
            MirrorLogger.warn3("Mirror_MiReportUtils", "screenId < 0 return");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("screen_id", screenId);
        ReportUtils.trackWithTip("display", "758.0.0.0.42214", map);
    }

    public static void reportEndDisplay(long endTime, boolean isDesktop) {
        String event = "758.0.0.0.36473";

        Map cachedEvent;
        // The desktop flag selects which cached event is read, removed and reported. Both paths
        // share the same four required keys.
        if (isDesktop) {
            cachedEvent = EventCache.getInstance().getEvent("758.0.0.0.36472");
        } else {
            cachedEvent = EventCache.getInstance().getEvent("758.0.0.0.36473");
        }
        // Unlike reportDisplayDuration, an incomplete entry is removed here too, so a missing key
        // discards that display session.
        if (cachedEvent == null || cachedEvent.isEmpty() || !cachedEvent.containsKey("ref") ||
                !cachedEvent.containsKey("startTime") || !cachedEvent.containsKey("is_p3") ||
                !cachedEvent.containsKey("is_hdr")) {
            if (isDesktop) {
                EventCache.getInstance().removeEvent("758.0.0.0.36472");
            } else {
                EventCache.getInstance().removeEvent("758.0.0.0.36473");
            }
            return;
        }
        String ref = (String) cachedEvent.get("ref");
        long startTime = (long) cachedEvent.get("startTime");
        // Integer division gives whole seconds, e.g. 9,999 ms counts as 9.
        long duration = (endTime - startTime) / 1000;
        Boolean is_P3 = (Boolean) cachedEvent.get("is_p3");
        boolean isEnabledP3 = is_P3;
        boolean isEnabledHdr = false;
        Boolean is_HDR_ON = (Boolean) cachedEvent.get("is_hdr");
        if (is_HDR_ON) {
            isEnabledHdr = true;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("ref", ref);
        map.put("duration", duration);
        map.put("is_p3", is_P3);
        map.put("is_hdr", is_HDR_ON);
        // The event id sent matches the cache key that was read, and the entry is removed only
        // after sending.
        ReportUtils.trackWithTip("end_display", isDesktop? "758.0.0.0.36472" : event, map);
        if (isDesktop) {
            EventCache.getInstance().removeEvent("758.0.0.0.36472");
        } else {
            EventCache.getInstance().removeEvent("758.0.0.0.36473");
        }
    }
}
