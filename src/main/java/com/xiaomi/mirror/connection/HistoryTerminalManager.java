/*
 * Keeps two histories in memory and mirrors them to shared preferences as JSON. One is a
 * newest-first list of connections to PC-like terminals. The other is a map of device lists keyed
 * by terminal id, where the key "self" holds this device's own records. Both are loaded when an
 * instance is built; addConnectHistory updates them and rewrites storage, sendDeviceHistoryMessage
 * broadcasts the self list, and syncOtherTerminalDeviceHistory stores a list received for another
 * terminal. The getters hand out the live, unsynchronized collections, so all callers share one
 * mutable state.
 */
package com.xiaomi.mirror.connection;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.DeviceHistoryMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.proto.DeviceHistory;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 记录连接历史记录（PC 设备，最近约50条）以及设备历史记录
 */
public class HistoryTerminalManager {

    public static final String TAG = "HistoryTerminalManager";
    /**
     * 最多记录的连接历史记录条目
     */
    public static final int MAX_CONNECT_HISTORY_COUNT = 50;

    /**
     * Volatile so the double-checked read in get() sees a fully built instance.
     */
    public static volatile HistoryTerminalManager sHistoryTerminalManager;
    public ArrayList<ConnectHistoryLog> mConnectHistoryLogs = new ArrayList<>();
    //key = 各个设备的id，self=自身的设备列表
    public HashMap<String, List<DeviceHistoryLog>> mDeviceHistoryLogs = new HashMap<>();

    /**
     * Lazily creates the shared instance. The second null check inside the class lock keeps two
     * threads from both constructing it and loading storage twice.
     */
    public static HistoryTerminalManager get() {
        if (sHistoryTerminalManager == null) {
            synchronized (HistoryTerminalManager.class) {
                if (sHistoryTerminalManager == null) {
                    sHistoryTerminalManager = new HistoryTerminalManager();
                }
            }
        }
        return sHistoryTerminalManager;
    }

    public HistoryTerminalManager() {
        getFromSp();
    }

    /**
     * Each history is parsed in its own try block, so bad JSON in one is logged without stopping
     * the other from loading.
     */
    private void getFromSp() {
        String connectHistory = SharedPreferencesUtils.getConnectHistory(Mirror.getInstance());
        try {
            if (!TextUtils.isEmpty(connectHistory)) {
                Type type = new TypeToken<List<ConnectHistoryLog>>() {
                }.getType();
                List<ConnectHistoryLog> connectHistoryLogs = (List) new Gson().fromJson(connectHistory, type);
                // A null or empty parse result keeps the current list instead of clearing it.
                if (connectHistoryLogs != null && connectHistoryLogs.size() > 0) {
                    mConnectHistoryLogs.clear();
                    mConnectHistoryLogs.addAll(connectHistoryLogs);
                }
            }
        } catch (Exception e) {
            Logs.e(TAG, "parse connect history error", e);
        }
        // Unlike the connect list, the device map is emptied before parsing, so a failed parse
        // leaves it empty.
        mDeviceHistoryLogs.clear();
        String deviceHistory = SharedPreferencesUtils.getDeviceHistory(Mirror.getInstance());
        try {
            if (!TextUtils.isEmpty(deviceHistory)) {
                Type type = new TypeToken<HashMap<String, List<DeviceHistoryLog>>>() {
                }.getType();
                HashMap<String, List<DeviceHistoryLog>> deviceHistoryLogs = (HashMap) new Gson().fromJson(deviceHistory, type);
                mDeviceHistoryLogs.putAll(deviceHistoryLogs);
            }
        } catch (Exception e) {
            Logs.e(TAG, "parse device history error", e);
        }
    }

    private void saveConnectHistoryToSp() {
        SharedPreferencesUtils.setConnectHistory(Mirror.getInstance(), new Gson().toJson(mConnectHistoryLogs));
    }

    private void saveDeviceHistoryToSp() {
        SharedPreferencesUtils.setDeviceHistory(Mirror.getInstance(), new Gson().toJson(mDeviceHistoryLogs));
    }

    /**
     * Rejects terminals that lack an id or display name and builds a record stamped in seconds.
     * The record enters the connect history only for PC-like terminals. Every accepted terminal,
     * however, is added to or refreshed in the self device list, which is saved on each call.
     */
    public void addConnectHistory(Terminal terminal, int connectType) {
        if (TextUtils.isEmpty(terminal.getId()) || TextUtils.isEmpty(terminal.getDisplayName())) {
            Logs.w(TAG, "id or name is null");
            return;
        }
        ConnectHistoryLog connectHistoryLog = new ConnectHistoryLog();
        connectHistoryLog.id = terminal.getId();
        connectHistoryLog.name = terminal.getDisplayName();
        //转换为秒，
        connectHistoryLog.connectTime = System.currentTimeMillis() / 1000;
        connectHistoryLog.connectType = connectType;
        connectHistoryLog.platform = terminal.getOs();
        connectHistoryLog.manufacturer = terminal.getManufacturer();

        if (terminal.isPcLike()) {
            //如果当前总数大于50则移除掉最后一项
            if (mConnectHistoryLogs.size() > MAX_CONNECT_HISTORY_COUNT) {
                // Trimming happens before insertion and only when the size already exceeds 50.
                // With 51 entries the last is dropped and the new one is added in front, leaving
                // 51, so the list levels off at 51.
                mConnectHistoryLogs.remove(mConnectHistoryLogs.size() - 1);
            }
            // Inserting at index 0 keeps the list newest first, so the tail holds the oldest
            // entry.
            mConnectHistoryLogs.add(0, connectHistoryLog);
            saveConnectHistoryToSp();
            Logs.d(TAG, "add connect history " + connectHistoryLog.id + "," + connectHistoryLog.name + "," + connectType);
        }
        // The self list is created and registered on first use, so later lookups under "self"
        // return the same list edited here.
        List<DeviceHistoryLog> selfLog = mDeviceHistoryLogs.get(DeviceHistoryLog.SELF);
        if (selfLog == null) {
            selfLog = new ArrayList<>();
            mDeviceHistoryLogs.put(DeviceHistoryLog.SELF, selfLog);
        }
        DeviceHistoryLog selfTemp = null;
        for (DeviceHistoryLog log : selfLog) {
            if (TextUtils.equals(log.id, terminal.getId())) {
                selfTemp = log;
                break;
            }
        }
        //未在设备历史记录中则新增
        if (selfTemp == null) {
            // A new device copies id, name, time, platform and manufacturer from the connection
            // record.
            DeviceHistoryLog temp = new DeviceHistoryLog();
            temp.id = connectHistoryLog.id;
            temp.name = connectHistoryLog.name;
            temp.connectTime = connectHistoryLog.connectTime;
            temp.platform = connectHistoryLog.platform;
            temp.manufacturer = connectHistoryLog.manufacturer;
            selfLog.add(temp);
        } else {//更新设备历史记录
            //这里更新一下名称，机型
            selfTemp.name = terminal.getDisplayName();
            // An existing entry gets a fresh name, manufacturer and time, while its id and
            // platform stay as stored.
            selfTemp.manufacturer = terminal.getManufacturer();
            selfTemp.connectTime = connectHistoryLog.connectTime;
        }
        //添加到设备历史记录后则存储
        saveDeviceHistoryToSp();
    }

    /**
     * Returns the internal list rather than a copy, so changes made by callers show up in what
     * later saves write.
     */
    public ArrayList<ConnectHistoryLog> getConnectHistoryLogs() {
        return mConnectHistoryLogs;
    }

    public HashMap<String, List<DeviceHistoryLog>> getDeviceHistoryLogs() {
        return mDeviceHistoryLogs;
    }

    /**
     * Returns null until addConnectHistory creates the self list or stored data supplies one.
     */
    public List<DeviceHistoryLog> getSelfDeviceHistoryLogs() {
        return mDeviceHistoryLogs.get(DeviceHistoryLog.SELF);
    }

    /**
     * 清理连接历史记录
     */
    public void clearConnectHistory() {
        mConnectHistoryLogs.clear();
        saveConnectHistoryToSp();
    }

    /**
     * 清理设备历史记录
     */
    public void clearDeviceHistory() {
        // Clears every key, including lists synced from other terminals, not only the self list.
        mDeviceHistoryLogs.clear();
        saveDeviceHistoryToSp();
    }

    /**
     * Pad devices never broadcast, and nothing is sent when the self list is null or empty.
     * Otherwise the list is packed into one message sent to all terminals.
     */
    public void sendDeviceHistoryMessage() {
        if (DeviceUtils.isPadDevice()) {
            return;
        }
        List<DeviceHistoryLog> selfLog = getSelfDeviceHistoryLogs();
        if (selfLog == null || selfLog.size() == 0) {
            return;
        }
        DeviceHistoryMessage message = DeviceHistoryMessage.generateDeviceHistoryMessage(selfLog);
        MessageManagerImpl.get().broadcastAll(message);
    }

    /**
     * Ignores an empty terminal id or an empty list. Otherwise the received list replaces whatever
     * was stored under that id, is saved, and a device broadcast follows.
     */
    public void syncOtherTerminalDeviceHistory(Terminal terminal, List<DeviceHistoryLog> otherDevice) {
        if (TextUtils.isEmpty(terminal.getId()) || otherDevice == null || otherDevice.size() == 0) {
            return;
        }
        mDeviceHistoryLogs.put(terminal.getId(), otherDevice);
        saveDeviceHistoryToSp();
        //通知设备信息改变
        MainService.sendMirrorDevicesBroadcast(Mirror.getInstance(),
                null, 1);
    }

    /**
     * One connection event, serialized by Gson through its public fields; connectTime is in
     * seconds since the epoch.
     */
    public static class ConnectHistoryLog {
        public String id;
        public String name;
        public long connectTime;
        public int connectType;
        public String platform;
        public String manufacturer;

        public long getConnectTime() {
            return connectTime;
        }

        public int getConnectType() {
            return connectType;
        }

        public String getId() {
            return id;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getName() {
            return name;
        }

        public String getPlatform() {
            if (TextUtils.isEmpty(platform)) {
                return "Windows";
            }
            return platform;
        }
    }

    /**
     * One device entry, stored by Gson and converted to and from the protobuf device message by
     * parse and fill.
     */
    public static class DeviceHistoryLog {

        public static final String SELF = "self";

        public String id;
        public String name;
        public long connectTime;
        public String platform;
        public String manufacturer;

        @Override
        public String toString() {
            return "DeviceHistoryLog{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", connectTime=" + connectTime +
                    ", platform='" + platform + '\'' +
                    ", manufacturer='" + manufacturer + '\'' +
                    '}';
        }

        /**
         * Copies the protobuf fields and maps the platform enum to a string. Any value other than
         * the three known ones keeps the "Windows" default.
         */
        public static DeviceHistoryLog parse(DeviceHistory.ProtoDeviceHistory.Device device) {
            DeviceHistoryLog deviceHistoryLog = new DeviceHistoryLog();
            deviceHistoryLog.id = device.getId();
            deviceHistoryLog.name = device.getName();
            deviceHistoryLog.connectTime = device.getLastConnectTime();
            deviceHistoryLog.manufacturer = device.getManufacturer();
            deviceHistoryLog.platform = "Windows";
            DeviceHistory.ProtoDeviceHistory.Platform protoPlatform = device.getPlatform();
            if (protoPlatform == DeviceHistory.ProtoDeviceHistory.Platform.WINDOWS) {
                deviceHistoryLog.platform = "Windows";
            } else if (protoPlatform == DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PHONE) {
                deviceHistoryLog.platform = "AndroidPhone";
            } else if (protoPlatform == DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PAD) {
                deviceHistoryLog.platform = "AndroidPad";
            }
            return deviceHistoryLog;
        }

        /**
         * Reverses parse for platforms: "AndroidPhone" and "AndroidPad" map to their enum values,
         * and any other string, null included, becomes WINDOWS. A round trip therefore turns
         * unknown platforms into "Windows".
         */
        public void fill(DeviceHistory.ProtoDeviceHistory.Device.Builder builder) {
            builder.setId(id);
            builder.setName(name);
            builder.setLastConnectTime(connectTime);
            builder.setManufacturer(manufacturer);
            if (TextUtils.equals("AndroidPhone", platform)) {
                builder.setPlatform(DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PHONE);
            } else if (TextUtils.equals("AndroidPad", platform)) {
                builder.setPlatform(DeviceHistory.ProtoDeviceHistory.Platform.ANDROID_PAD);
            } else {
                builder.setPlatform(DeviceHistory.ProtoDeviceHistory.Platform.WINDOWS);
            }
        }

        public long getConnectTime() {
            return connectTime;
        }

        public String getId() {
            return id;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getName() {
            return name;
        }

        public String getPlatform() {
            if (TextUtils.isEmpty(platform)) {
                return "Windows";
            }
            return platform;
        }
    }
}
