/*
 * Turns a timing reply message into a time-delay event for the two event ids it knows. Each report
 * includes three durations built from the message's fields and the local arrival time: local
 * (sendTime - startTime), peer (peerProcessDuration), and entire (now - startTime). Messages with
 * no tip or failing verifyParams are logged and dropped. A single shared instance is reached
 * through the nested holder.
 */
package app.report;

import android.util.Log;

import com.xiaomi.mirror.message.ReportTimeResponseMessage;

import java.util.HashMap;
import java.util.Map;

import app.common.ReportUtils;

public class ResponseMessageReporter {

    /**
     * The holder's static field is created when Holder is first used, which gives a shared
     * instance without explicit locking.
     */
    public static ResponseMessageReporter getInstance() {
        return Holder.getInstance();
    }

    public ResponseMessageReporter() {
    }


    public void reportResponse(ReportTimeResponseMessage message) {
        // The arrival time is taken before validation so the entire duration covers up to this
        // call. For example, startTime 1000, sendTime 1030 and now 1250 give local 30 and entire
        // 250.
        long now = System.currentTimeMillis();
        String eventid = message.getTip();

        Map<String, String> params = message.otherParameters;

        if (eventid == null || !message.verifyParams()) {
            Log.d("ResponseMessageReportManager", "report: Invalid ReportTimeResponseMessage");
            return;
        }

        //拷贝网址或电话时延
        if ("758.11.10.1.23772".equals(eventid)) {
            String copyType = params.get("stream_type");
            Map<String, Object> map = new HashMap<>();
            map.put("stream_type", copyType);
            map.put("from", params.get("from"));

            // Only the URL and PHONE stream types are reported. Any other copy type builds the map
            // but sends nothing.
            if ("URL".equals(copyType)) {
                map.put("copy_web_addres_local_process_duration", message.sendTime - message.startTime);
                map.put("copy_web_addres_peer_process_duration", message.peerProcessDuration);
                map.put("copy_web_addres_entire_process_duration", now - message.startTime);
                ReportUtils.trackWithTip("time_delay", eventid, map);
            } else if ("PHONE".equals(copyType)) {
                map.put("copy_phone_number_local_process_duration", message.sendTime - message.startTime);
                map.put("copy_phone_number_peer_process_duration", message.peerProcessDuration);
                map.put("copy_phone_number_entire_process_duration", now - message.startTime);
                ReportUtils.trackWithTip("time_delay", eventid, map);
            }
        } else if ("758.12.1.1.23770".equals(eventid)) {
            //接力图标时延
            Map<String, Object> map = new HashMap<>();
            map.put("app_package_name", params.get("app_package_name"));
            map.put("relay_icon_delay_local_process_duration", message.sendTime - message.startTime);
            map.put("relay_icon_delay_peer_process_duration", message.peerProcessDuration);
            map.put("relay_icon_delay_entire_process_duration", now - message.startTime);
            ReportUtils.trackWithTip("time_delay", eventid, map);
        }
    }


    public abstract static class Holder {
        public static final ResponseMessageReporter instance = new ResponseMessageReporter();

        public static ResponseMessageReporter getInstance() {
            return instance;
        }
    }
}
