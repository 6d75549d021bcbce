/*
 * Caches parameter maps per event key, so values gathered at different moments can be sent
 * together later. Callers add entries with putEventParam, read the live map with getEvent, and
 * drop it with removeEvent once reported.
 */
package app.report;

import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventCache {

    /**
     * Volatile lets the double-checked getInstance publish a fully built instance to other
     * threads.
     */
    public volatile static EventCache instance;

    public Map<String, Map<String, Object>> eventMap = new ConcurrentHashMap<>();

    public EventCache() {
    }

    public static EventCache getInstance() {
        if (instance == null) {
            synchronized (EventCache.class) {
                if (instance == null) {
                    instance = new EventCache();
                }
            }
        }
        return instance;
    }

    public void putEventParam(String event, String key, Object value) {
        // computeIfAbsent creates each inner map atomically, so concurrent writers to one event
        // share a single synchronized map.
        Map<String, Object> paramsMap =
                eventMap.computeIfAbsent(event, k -> Collections.synchronizedMap(new HashMap<>()));
        paramsMap.put(key, value);
    }

    /**
     * Returns the live inner map, not a copy, or null if nothing was put for that event.
     */
    public Map getEvent(String event) {
        return eventMap.get(event);
    }

    public void removeEvent(String event) {
        eventMap.remove(event);
    }

    // 记录接受请求信息
    public void recordEventTimes(String deviceId, long startTime, long sendTime, long receiveTime) {
        RemoteDevice remoteDevice = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
        // Stores nothing for an unknown or trusted device. The four entries go under the event key
        // that reportRelayExpose reads.
        if (remoteDevice == null || remoteDevice.isTrusted()) {
            return;
        }
        putEventParam("758.9.1.1.23564", "startTime", startTime);
        putEventParam("758.9.1.1.23564", "sendTime", sendTime);
        putEventParam("758.9.1.1.23564", "receiveTime", receiveTime);
        putEventParam("758.9.1.1.23564", "terminal", remoteDevice);
    }
}
