/*
 * Collects analytics events into key/value maps and sends them through a OneTrack instance that is
 * created on first use. Every record method first checks mInitialized; if it is false, nothing is
 * sent unless SharedPreferencesUtils.isCTAAgreed returns true, and in that case init is called.
 * init builds the OneTrack configuration, registers a hook that counts EVENT_NAME_DAU as a
 * daily-active event, and starts the OAID lookup. Each sent map carries the caller's tip key and a
 * model_type of "pad" or "phone". The terminal-taking variants also add the peer's platform,
 * manufacturer and device id, or null for each when no terminal is given. The map variants write
 * into the caller's own map, and the many constants are the event names, parameter keys, values
 * and tip keys used with them.
 */
package com.xiaomi.mirror.report;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.utils.DeviceUtils;
import app.mirror.util.NetworkUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.DefaultEventHook;
import com.xiaomi.onetrack.OnMainThreadException;
import com.xiaomi.onetrack.OneTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * 打点上报工具，基于 OneTrack
 */
public class MiReportUtils {
    /**
     * Log tag used for the messages written through Logs in this class.
     */
    public static final String TAG = "Mirror_MiReportUtils";

    /**
     * Set only after init finishes without an exception. It is volatile so that the unsynchronized
     * checks in the record methods see the write made inside the synchronized init. While it stays
     * false, each record call tries init again.
     */
    public static volatile boolean mInitialized = false;

    /**
     * OneTrack 注册的 appId
     */
    public static final String AppID = "ONETRACK_APP_ID_PLACEHOLDER";

    /**
     * 对端设备类型
     */
    public static final String PARAMETER_PEER_DEVICE_TYPE = "peer_device_type";
    /**
     * 对端设备型号
     */
    public static final String PARAMETER_PEER_DEVICE_MODEL = "peer_device_model";
    /**
     * 对端设备ID
     */
    public static final String PARAMETER_PEER_DEVICE_ID = "peer_device_id";

    /**
     * DAU事件名字
     */
    public static final String EVENT_NAME_DAU = "smarthub_dau";

    /**
     * 连接事件名字
     */
    public static final String EVENT_NAME_CONNECT = "connect";
    /**
     * 连接过程-断开参数值
     */
    public static final String EVENT_NAME_DISCONNECT = "disconnect";

    /**
     * 事件名字
     */
    public static final String EVENT_NAME_OPEN = "open";

    /**
     * 曝光事件
     */
    public static final String EVENT_NAME_EXPOSE = "expose";

    public static final String EVENT_NAME_SEND = "send";

    /**
     * Event name under which ResponsMessageReportManager sends every delay report it accepts.
     */
    public static final String EVENT_NAME_TIME_DELAY = "time_delay";

    /**
     * 接続参数值
     */
    public static final String VALUE_CONNECT = "connect";
    /**
     * 断开参数值
     */
    public static final String VALUE_DISCONNECT = "disconnect";

    /**
     * 成功/失败
     */
    public static final String PARAMETER_CONNECT_RESULT = "connect_result";

    /**
     * P2P传输通道
     */
    public static final String PARAMETER_P2P_CHANNEL = "p2p_channel";
    /**
     * 歩行者识别
     */
    public static final String EVENT_NAME_RELAY = "relay";
    public static final String VALUE_RELAY = "relay";

    public static final String VALUE_EXPOSE = "expose";
    public static final String EVENT_NAME_CLICK = "click";
    public static final String VALUE_CLICK = "click";
    /**
     * 成功
     */
    public static final String VALUE_SUCCESS = "成功";
    /**
     * 失败
     */
    public static final String VALUE_FAILED = "失败";
    /**
     * app名称
     */
    public static final String PARAMETER_APP_NAME = "app_name";
    /**
     * app包名
     */
    public static final String PARAMETER_APP_PACKAGE_NAME = "app_package_name";
    /**
     * app包名
     */
    public static final String PARAMETER_APP_RELAY_PACKAGE_NAME = "app_package_name";
    public static final String EVENT_NAME_END_STREAM = "end_stream";

    /**
     * 退出方式
     */
    public static final String EVENT_NAME_QUIT = "quit";
    /**
     * 操作方式
     */
    public static final String PARAMETER_OPERATE_WAY = "operate_way";
    /**
     * 本次镜像流程总时长
     */
    public static final String PARAMETER_DURATION = "duration";

    /**
     * 机型
     */
    public static final String PARAMETER_MODEL_TYPE = "model_type";

    /**
     * 点击事件点击位置
     */
    public static final String PARAMETER_DOCK_CLICK_TYPE = "dock_jump_type";

    /**
     * dock块曝光事件
     */
    public static final String TIP_RELAY_DOCK_EXPOSE = "758.9.1.1.23564";
    /**
     * Key under which every record path stores its tipKey argument, next to the event name passed
     * to OneTrack.track.
     */
    public static final String PARAMETER_TIP = "tip";
    public static final String EXPOSE_TIP_SETTING_SHOW_PHONE = "758.8.1.1.21237";
    public static final String EXPOSE_TIP_SETTING_SHOW_PAD = "758.8.3.1.21284";
    public static final String EXPOSE_TIP_SETTING_SHOW_PC = "758.8.2.1.21240";
    public static final String EXPOSE_TIP_SETTING_CLICK_CONNECT_PHONE = "758.8.3.1.21285";
    public static final String EXPOSE_TIP_SETTING_CLICK_CONNECT_PAD = "758.8.1.1.21239";
    public static final String PARAMETER_MIRROR_SHOW_TYPE = "mirror_show_type";

    public static final String EVENT_NAME_CLICKBOARD = "clipboard_predict";
    public static final String EVENT_CLICK_CONTENT = "click_content";
    public static final String EVENT_CLICK_STATUS = "after_click_status";
    public static final String EVENT_CONNECT_STATUS = "connect_status";
    /**
     * Same string as PARAMETER_STRING_NOTIFY_TYPE, so both constants address one map key.
     */
    public static final String PARAMETER_POPUP_TYPE = "popup_type";

    /**
     * Tip key that reportConnectResult sends with the connect event; TIP_CONNECT_DAU goes with its
     * daily-active copy.
     */
    public static final String TIP_CONNECT = "758.0.0.0.21233";
    public static final String TIP_DISCONNECT = "758.0.0.0.21234";
    public static final String TIP_CONNECT_DAU = "758.0.0.0.21282";
    public static final String TIP_DISCONNECT_DAU = "758.0.0.0.21283";
    public static final String TIP_MIRROR_RELAY_APP = "758.9.0.1.21242";
    public static final String TIP_MIRROR_RELAY_DAU = "758.9.4.1.21290";
    public static final String TIP_MIRROR_MAIN_SCREEN = "758.9.3.1.21289";
    public static final String TIP_MIRROR_SUB_SCREEN = "758.9.2.1.21288";
    public static final String TIP_PC_SINK_APPEND_VIEW = "758.13.1.1.25271";

    /**
     * DOCK栏 镜像事件上报
     */
    public static final String TIP_RELAY_DOCK_CLICK = "758.9.1.1.21286";
    /**
     * DOCK栏 镜像事件DAU上报
     */
    public static final String TIP_RELAY_DOCK_DAU = "758.9.1.1.21287";
    /**
     * DOCK栏 时延上报
     */
    public static final String TIP_RELAY_DOCK_TIME_DELAY = "758.12.1.1.23770";
    /**
     * 镜像传文字  开始镜像
     */
    public static final String TIP_TEXT_LOCAL_START = "758.11.1.1.21244";
    /**
     * 镜像文字内容Toast 事件上报
     */
    public static final String TIP_TEXT_TOAST_CLICK = "758.11.2.1.21246";
    /**
     * 镜像文字内容Toast 事件曝光上报
     */
    public static final String TIP_TEXT_TOAST_SHOW = "758.11.2.1.21245";
    /**
     * 镜像文字内容Toast 事件DAU上报
     */
    public static final String TIP_TEXT_TOAST_DAU = "758.11.2.1.21291";
    /**
     * 镜像文字内容Toast 时延上报
     */
    public static final String TIP_TEXT_TOAST_TIME_DELAY = "758.11.10.1.23772";
    /**
     * 图片传输提示-拍照模式 曝光
     */
    public static final String TIP_PIC_RELAY_SHOW = "758.11.8.1.21301";
    /**
     * 图片传输提示-拍照模式 DAU
     */
    public static final String TIP_PIC_RELAY_DAU = "758.11.8.1.21302";
    /**
     * 通知点击 曝光
     */
    public static final String TIP_MESSAGE_CODE_NOTIFY_SHOW = "758.11.7.1.21299";
    /**
     * 通知点击 DAU
     */
    public static final String TIP_MESSAGE_CODE_NOTIFY_DAU = "758.11.7.1.21300";

    /**
     * 开启省电模式 曝光
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_EXP_CLIENT = "758.11.4.1.21292";
    /**
     * 开启省电模式 DAU
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_DAU_CLIENT = "758.11.4.1.21293";
    /**
     * 开启省电模式 点击
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_CLICK_CLIENT = "758.11.4.1.21295";

    /**
     * 省电模式弹窗曝光
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_EXP_SERVER = "758.11.3.1.21296";

    /**
     * 省电模式开启情况
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_OPEN_SERVER = "758.11.3.1.21248";
    /**
     * 手动开启省电模式弹窗曝光
     */
    public static final String TIP_NOTIFY_LOW_BATTERY_EXP_FINISH_CLIENT = "758.11.5.1.21294";


    /**
     * 应用在前台事件 曝光
     */
    public static final String TIP_NOTIFY_AP_SHOW = "758.11.9.1.21303";
    /**
     * 应用在前台未知通知点击  DAU
     */
    public static final String TIP_NOTIFY_AP_DAU = "758.11.9.1.21304";

    /**
     * 省电模式弹窗曝光值
     */
    public static final String VALUE_START_LOW_BATTERY = "开启省电模式";

    /**
     * Like VALUE_SUCCESS and VALUE_FAILED, these values are written into event maps as plain text,
     * not as codes.
     */
    public static final String VALUE_SCREENSHOT = "截图";

    public static final String VALUE_PHOTO = "拍照";

    public static final String VALUE_FULL = "全屏";

    public static final String VALUE_WINDOW = "小窗";

    /**
     * 拍照之后点击提示类型
     */
    public static final String PARAMETER_STRING_NOTIFY_TYPE = "popup_type";
    /**
     * 文字传输内容Toast
     * 弹出类型
     */
    public static final String PARAMETER_STRING_STREAM_TYPE = "stream_type";

    /**
     * 通知的点击 参数
     */
    public static final String PARAMETER_STRING_FROM = "from";

    /**
     * 通知的点击
     * action描述
     */
    public static final String PARAMETER_STRING_ACTION = "action";


    /**
     * 失败的原因
     */
    public static final String PARAMETER_FAIL_REASON = "fail_reason";

    /*
     * 本地端处理时长
     * 接收端向发送端上报  “复制网址镜像流程-由副屏复制主屏续剪”本地端处理时长
     */
    public static final String PARAMETER_COPY_WEB_ADDRESS_LOCAL_PROCESS_DURATION = "copy_web_addres_local_process_duration";
    /*
     * 对端处理时长
     * 发送端向接收端上报  “复制网址镜像流程-由副屏复制主屏续剪”对端处理时长
     */
    public static final String PARAMETER_COPY_WEB_ADDRESS_PEER_PROCESS_DURATION = "copy_web_addres_peer_process_duration";
    /*
     * 整体耗时
     * 接收端向发送端上报  “复制网址镜像流程-由副屏复制主屏续剪”整体耗时
     */
    public static final String PARAMETER_COPY_WEB_ADDRESS_ENTIRE_PROCESS_DURATION = "copy_web_addres_entire_process_duration";

    /*
     * 本地端处理时长
     * 接收端向发送端上报  “复制手机号镜像流程-由副屏复制主屏续剪”本地端处理时长
     */
    public static final String PARAMETER_COPY_PHONE_NUMBER_LOCAL_PROCESS_DURATION = "copy_phone_number_local_process_duration";
    /*
     * 对端处理时长
     * 发送端向接收端上报  “复制手机号镜像流程-由副屏复制主屏续剪”对端处理时长
     */
    public static final String PARAMETER_COPY_PHONE_NUMBER_PEER_PROCESS_DURATION = "copy_phone_number_peer_process_duration";
    /*
     * 整体耗时
     * 接收端向发送端上报  “复制手机号镜像流程-由副屏复制主屏续剪”整体耗时
     */
    public static final String PARAMETER_COPY_PHONE_NUMBER_ENTIRE_PROCESS_DURATION = "copy_phone_number_entire_process_duration";

    /*
     * 本地端处理时长
     * 接收端向发送端上报  “歩行者-识别成功打开app”本地端处理时长
     */
    public static final String PARAMETER_RELAY_ICON_DELAY_LOCAL_PROCESS_DURATION = "relay_icon_delay_local_process_duration";
    /*
     * 对端处理时长
     * 发送端向接收端上报  “歩行者-识别成功打开app”对端处理时长
     */
    public static final String PARAMETER_RELAY_ICON_DELAY_PEER_PROCESS_DURATION = "relay_icon_delay_peer_process_duration";
    /*
     * 整体耗时
     * 接收端向发送端上报  “歩行者-识别成功打开app”整体耗时
     */
    public static final String PARAMETER_RELAY_ICON_DELAY_ENTIRE_PROCESS_DURATION = "relay_icon_delay_entire_process_duration";


    /**
     * onetrack instance
     */
    public static OneTrack sOneTrack;

    /**
     * Written by the background task started in initOAID. It is null until that task assigns it,
     * and it stays null if the lookup throws OnMainThreadException.
     */
    public static String sOaid;

    /**
     * Returns the cached value without doing a lookup, so a caller may get null before, or
     * without, a successful init.
     */
    public static String getOAID() {
        return sOaid;
    }

    /**
     * Synchronized so that concurrent first record calls create only one OneTrack instance; the
     * mInitialized check at entry makes later calls return at once. Any exception is logged and
     * swallowed, which leaves mInitialized false so the next record call retries.
     */
    public synchronized static void init(Context context) {
        if (mInitialized) {
            return;
        }

        try {
            Logs.d(TAG, "init Onetrack");
            Configuration.Builder builder = new Configuration.Builder();
            builder.setAppId(AppID) //注册的appId
                    .setChannel("Default") //渠道号
                    .setExceptionCatcherEnable(true) //是否捕获异常
                    .setUseCustomPrivacyPolicy(false);// 是否使用自定义隐私政策

            Configuration configuration = builder.build();
            // Assigned before the hook is set and the OAID task starts, because both of those use
            // sOneTrack. If a later step throws, sOneTrack keeps this instance but mInitialized
            // stays false.
            sOneTrack = OneTrack.createInstance(context, configuration);
            sOneTrack.setEventHook(new DefaultEventHook() {
                /**
                 * 将 smarthub_dau 事件作为自定义日活事件
                 */
                @Override
                public boolean isCustomDauEvent(String eventName) {
                    // TextUtils.equals treats a null name as different from EVENT_NAME_DAU, so
                    // only that exact name is forced to true; every other name gets the default
                    // hook's answer.
                    if (TextUtils.equals(eventName, EVENT_NAME_DAU)) {
                        return true;
                    }
                    return super.isCustomDauEvent(eventName);
                }
            });
            OneTrack.setDebugMode(false);

            // Started only after sOneTrack has been assigned, because the task calls
            // sOneTrack.getOAID.
            initOAID(context);

            mInitialized = true;
        } catch (Exception e) {
            Logs.e(TAG, "init error ", e);
            e.printStackTrace();
        }
    }

    /**
     * 获取OAID，需要在非主线程调用，放在线程池中执行
     */
    public static void initOAID(final Context context) {
        // sOaid is written inside this task, so init can return before the OAID value exists.
        Mirror.execute("MRU-initOAID", ()-> {
            try {
                sOaid = sOneTrack.getOAID(context);
                Logs.d(TAG, "init, getOAID success");
            } catch (OnMainThreadException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the event with no peer device: all three peer fields are stored as null.
     */
    public static void recordCountEvent(String eventName, String tipKey) {
        recordCountEvent(null, eventName, tipKey);
    }

    public static void recordCountEvent(Terminal terminal, String eventName, String tipKey) {
        // This is the gate that every record method shares. Before init succeeds, nothing is sent
        // unless isCTAAgreed is true, and then init is tried with Mirror.getInstance() as the
        // context.
        if (!mInitialized) {
            if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
                return;
            }
            init(Mirror.getInstance());
            // Returns only when OneTrack was never created. If init failed after createInstance,
            // sOneTrack is non-null and tracking goes ahead even though mInitialized is still
            // false.
            if (sOneTrack == null) {
                return;
            }
        }
        // A fresh map is built for each call, so no entries carry over from one event to the next.
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(PARAMETER_PEER_DEVICE_TYPE, terminal == null ? null : terminal.getPlatform());
        eventMap.put(PARAMETER_PEER_DEVICE_MODEL, terminal == null ? null : terminal.getManufacturer());
        eventMap.put(PARAMETER_PEER_DEVICE_ID, terminal == null ? null : terminal.getDeviceId());
        eventMap.put(PARAMETER_TIP, tipKey);
        // model_type is "pad" when DeviceUtils.isPadDevice() returns true, and "phone" otherwise.
        eventMap.put(MiReportUtils.PARAMETER_MODEL_TYPE, DeviceUtils.isPadDevice() ? "pad" : "phone");
        sOneTrack.track(eventName, eventMap);
    }

    /**
     * Same as the terminal variant below, with all peer fields set to null.
     */
    public static void recordStringParamsEvent(String eventName, String tipKey, String key, String value) {
        recordStringParamsEvent(null, eventName, tipKey, key, value);
    }

    public static void recordStringParamsEvent(Terminal terminal, String eventName, String tipKey, String key, String value) {
        if (!mInitialized) {
            if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
                return;
            }
            init(Mirror.getInstance());
            if (sOneTrack == null) {
                return;
            }
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(PARAMETER_PEER_DEVICE_TYPE, terminal == null ? null : terminal.getPlatform());
        eventMap.put(PARAMETER_PEER_DEVICE_MODEL, terminal == null ? null : terminal.getManufacturer());
        eventMap.put(PARAMETER_PEER_DEVICE_ID, terminal == null ? null : terminal.getDeviceId());
        eventMap.put(PARAMETER_TIP, tipKey);
        eventMap.put(MiReportUtils.PARAMETER_MODEL_TYPE, DeviceUtils.isPadDevice() ? "pad" : "phone");
        // The caller's key is written last, so a key equal to one of the fixed names, for example
        // "tip", replaces the value stored above.
        eventMap.put(key, value);
        sOneTrack.track(eventName, eventMap);
    }


    /**
     * Unlike the count and string variants, this adds no peer-device fields; the long value is
     * autoboxed into the map, and the caller's key is written last.
     */
    public static void recordLongParamsEvent(String eventName, String tipKey, String key, long value) {
        if (!mInitialized) {
            if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
                return;
            }
            init(Mirror.getInstance());
            if (sOneTrack == null) {
                return;
            }
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(PARAMETER_TIP, tipKey);
        eventMap.put(MiReportUtils.PARAMETER_MODEL_TYPE, DeviceUtils.isPadDevice() ? "pad" : "phone");
        eventMap.put(key, value);
        sOneTrack.track(eventName, eventMap);
    }

    /**
     * Boolean counterpart of recordLongParamsEvent: the same gate, the same fixed keys, no peer
     * fields, and the caller's key written last.
     */
    public static void recordBooleanParamsEvent(String eventName, String tipKey, String key, boolean value) {
        if (!mInitialized) {
            if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
                return;
            }
            init(Mirror.getInstance());
            if (sOneTrack == null) {
                return;
            }
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put(PARAMETER_TIP, tipKey);
        eventMap.put(MiReportUtils.PARAMETER_MODEL_TYPE, DeviceUtils.isPadDevice() ? "pad" : "phone");
        eventMap.put(key, value);
        sOneTrack.track(eventName, eventMap);
    }

    /**
     * 连接结果上报
     */
    public static void reportConnectResult(TerminalImpl terminal, long startTime, boolean isSuccess) {
        // Builds the shared payload once and sends it twice: first as the connect event without
        // peer details, then as a copy under the daily-active event with the terminal's details.
        // The duration is the current clock minus startTime; for example, startTime 1000 and a
        // clock of 3500 give 2500 ms.
        Map<String, Object> eventMap = new HashMap<>();
        //P2P传输在哪个通道
        eventMap.put(MiReportUtils.PARAMETER_P2P_CHANNEL, NetworkUtils.getNetworkType(Mirror.getInstance()));
        //成功/失败
        eventMap.put(MiReportUtils.PARAMETER_CONNECT_RESULT, isSuccess ? MiReportUtils.VALUE_SUCCESS : MiReportUtils.VALUE_FAILED);
        //本次镜像流程总时长
        eventMap.put(MiReportUtils.PARAMETER_DURATION, System.currentTimeMillis() - startTime);
        // This call writes tip and model_type into eventMap itself. If the gate fails, it returns
        // without sending anything.
        MiReportUtils.recordMapParamsEvent(MiReportUtils.EVENT_NAME_CONNECT, MiReportUtils.TIP_CONNECT, eventMap);

        Map<String, Object> dauEventMap = new HashMap<>();
        // Copied after the first send, so the copy already holds TIP_CONNECT and model_type. The
        // second call then overwrites the tip with TIP_CONNECT_DAU and adds the peer fields.
        dauEventMap.putAll(eventMap);
        // Only the daily-active copy carries the action field, set to "connect".
        dauEventMap.put(PARAMETER_STRING_ACTION, EVENT_NAME_CONNECT);
        MiReportUtils.recordMapParamsEvent(terminal, EVENT_NAME_DAU, TIP_CONNECT_DAU, dauEventMap);
    }

    /**
     * Writes the three peer fields into the caller's map, replacing any values already there, and
     * then delegates. The Terminal overload does the same; which one runs depends on the static
     * type of the argument.
     */
    public static void recordMapParamsEvent(TerminalImpl terminal, String eventName, String tipKey, Map<String, Object> eventMap) {
        eventMap.put(PARAMETER_PEER_DEVICE_TYPE, terminal == null ? null : terminal.getPlatform());
        eventMap.put(PARAMETER_PEER_DEVICE_MODEL, terminal == null ? null : terminal.getManufacturer());
        eventMap.put(PARAMETER_PEER_DEVICE_ID, terminal == null ? null : terminal.getDeviceId());
        recordMapParamsEvent(eventName, tipKey, eventMap);
    }

    public static void recordMapParamsEvent(Terminal terminal, String eventName, String tipKey, Map<String, Object> eventMap) {
        eventMap.put(PARAMETER_PEER_DEVICE_TYPE, terminal == null ? null : terminal.getPlatform());
        eventMap.put(PARAMETER_PEER_DEVICE_MODEL, terminal == null ? null : terminal.getManufacturer());
        eventMap.put(PARAMETER_PEER_DEVICE_ID, terminal == null ? null : terminal.getDeviceId());
        recordMapParamsEvent(eventName, tipKey, eventMap);
    }

    /**
     * Changes the caller's map: once the gate passes, the map gains tip and model_type,
     * overwriting any entries under those keys. If the gate fails, this method leaves the map as
     * it was.
     */
    public static void recordMapParamsEvent(String eventName, String tipKey, Map<String, Object> eventMap) {
        if (!mInitialized) {
            if (!SharedPreferencesUtils.isCTAAgreed(Mirror.getInstance())) {
                return;
            }
            init(Mirror.getInstance());
            if (sOneTrack == null) {
                return;
            }
        }
        eventMap.put(PARAMETER_TIP, tipKey);
        eventMap.put(MiReportUtils.PARAMETER_MODEL_TYPE, DeviceUtils.isPadDevice() ? "pad" : "phone");
        sOneTrack.track(eventName, eventMap);
    }

}
