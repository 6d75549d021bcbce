/*
 * Turns the delay data carried by a ReportTimeResponseMessage into time_delay analytics events
 * sent through MiReportUtils. report records the arrival time first, then rejects messages that
 * have no tip or fail verifyParams. It chooses the parameter set by tip: the text-toast delay tip
 * branches again on a stream_type of "URL" or "PHONE", while the dock delay tip always records. A
 * nested holder class keeps the single instance.
 */
package com.xiaomi.mirror.report;

import android.util.Log;

import com.xiaomi.mirror.message.ReportTimeResponseMessage;

import java.util.HashMap;
import java.util.Map;

public class ResponsMessageReportManager {

    public static final String TAG = "ResponsMessageReportManager";


    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private ResponsMessageReportManager() {
    }

    public static ResponsMessageReportManager getInstance() {
        return ResponsMessageReportManagerHolder.INSTANCE;
    }

    public void report(ReportTimeResponseMessage responseMessage) {
        // Read before any checks, so the entire duration ends at the message's arrival rather than
        // after the work below.
        long receiveTime = System.currentTimeMillis();
        String tip = responseMessage.getTip();
        Map otherParameters = responseMessage.otherParameters;
        if (tip == null || !responseMessage.verifyParams()) {
            Log.d(TAG, "report: Invalid ReportTimeResponseMessage");
            return;
        }
        if (MiReportUtils.TIP_TEXT_TOAST_TIME_DELAY.equals(tip)) {
            String stream_type = (String) otherParameters.get(MiReportUtils.PARAMETER_STRING_STREAM_TYPE);
            Map eventMap = new HashMap<>();
            eventMap.put(MiReportUtils.PARAMETER_STRING_STREAM_TYPE,stream_type);
            eventMap.put(MiReportUtils.PARAMETER_STRING_FROM,otherParameters.get(MiReportUtils.PARAMETER_STRING_FROM));
            // Example: startTime 1000, sendTime 1040 and arrival at 1300 give a local duration of
            // 40 ms and an entire duration of 300 ms; the peer duration is copied from the
            // message. Any stream_type other than "URL" or "PHONE" sends nothing.
            if ("URL".equals(stream_type)) {
                eventMap.put(MiReportUtils.PARAMETER_COPY_WEB_ADDRESS_LOCAL_PROCESS_DURATION, (responseMessage.sendTime - responseMessage.startTime));
                eventMap.put(MiReportUtils.PARAMETER_COPY_WEB_ADDRESS_PEER_PROCESS_DURATION, responseMessage.peerProcessDuration);
                eventMap.put(MiReportUtils.PARAMETER_COPY_WEB_ADDRESS_ENTIRE_PROCESS_DURATION, receiveTime - responseMessage.startTime);
                MiReportUtils.recordMapParamsEvent(MiReportUtils.EVENT_NAME_TIME_DELAY, tip, eventMap);
            } else if ("PHONE".equals(stream_type)) {
                eventMap.put(MiReportUtils.PARAMETER_COPY_PHONE_NUMBER_LOCAL_PROCESS_DURATION, responseMessage.sendTime - responseMessage.startTime);
                eventMap.put(MiReportUtils.PARAMETER_COPY_PHONE_NUMBER_PEER_PROCESS_DURATION, responseMessage.peerProcessDuration);
                eventMap.put(MiReportUtils.PARAMETER_COPY_PHONE_NUMBER_ENTIRE_PROCESS_DURATION, receiveTime - responseMessage.startTime);
                MiReportUtils.recordMapParamsEvent(MiReportUtils.EVENT_NAME_TIME_DELAY, tip, eventMap);
            }
        } else if (MiReportUtils.TIP_RELAY_DOCK_TIME_DELAY.equals(tip)) {
            // The dock delay tip has no sub-cases. Any tip other than the two checked here falls
            // through, and nothing is sent.
            Map eventMap = new HashMap<>();
            // Read and written under PARAMETER_APP_RELAY_PACKAGE_NAME, which is the same string as
            // PARAMETER_APP_PACKAGE_NAME.
            Object appPackageName = otherParameters.get(MiReportUtils.PARAMETER_APP_RELAY_PACKAGE_NAME);
            eventMap.put(MiReportUtils.PARAMETER_APP_RELAY_PACKAGE_NAME,appPackageName);
            eventMap.put(MiReportUtils.PARAMETER_RELAY_ICON_DELAY_LOCAL_PROCESS_DURATION, responseMessage.sendTime - responseMessage.startTime);
            eventMap.put(MiReportUtils.PARAMETER_RELAY_ICON_DELAY_PEER_PROCESS_DURATION, responseMessage.peerProcessDuration);
            eventMap.put(MiReportUtils.PARAMETER_RELAY_ICON_DELAY_ENTIRE_PROCESS_DURATION, receiveTime - responseMessage.startTime);
            MiReportUtils.recordMapParamsEvent(MiReportUtils.EVENT_NAME_TIME_DELAY, tip, eventMap); //歩行者时长
        }
    }

    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, so INSTANCE is
     * created lazily and only once without any locking.
     */
    public static class ResponsMessageReportManagerHolder {
        public static final ResponsMessageReportManager INSTANCE = new ResponsMessageReportManager();
    }
}
