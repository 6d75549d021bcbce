/*
 * Holds a timing report response: a tip string, start and send times, the peer's processing
 * duration and a map of extra string parameters. It is built from a proto through parse, or
 * created with only a tip by generateReportTimeResponseMessage, then written back with fill and
 * checked with verifyParams.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.ReportTimeResponse;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 上报时延数据的返回消息
 */
public class ReportTimeResponseMessage implements Message {

    public long startTime;
    public long sendTime;
    public long peerProcessDuration;
    public Map<String, String> otherParameters;
    private String tip;

    public static ReportTimeResponseMessage parse(ReportTimeResponse.ProtoReportTimeResponse proto) {
        ReportTimeResponseMessage message = new ReportTimeResponseMessage();
        message.tip = proto.getTip();
        message.otherParameters = proto.getOtherParametersMap();
        message.startTime = proto.getStartTime();
        message.sendTime = proto.getSendTime();
        message.peerProcessDuration = proto.getPeerProcessDuration();
        return message;
    }

    public static ReportTimeResponseMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        return parse(ReportTimeResponse.ProtoReportTimeResponse.parseFrom(buffer));
    }

    /**
     * Starts with an empty, mutable parameter map and zero times, so callers set startTime,
     * sendTime and peerProcessDuration themselves before fill.
     */
    public static ReportTimeResponseMessage generateReportTimeResponseMessage(String tip) {
        ReportTimeResponseMessage message = new ReportTimeResponseMessage();
        message.tip = tip;
        message.otherParameters = new HashMap<>();
        return message;
    }

    public void fill(ReportTimeResponse.ProtoReportTimeResponse.Builder builder) {
        builder.setTip(tip).setStartTime(startTime).setSendTime(sendTime)
                .putAllOtherParameters(otherParameters).setPeerProcessDuration(peerProcessDuration);
    }

    @Override
    public int getClassType() {
        return 64;
    }

    public String getTip() {
        return tip;
    }

    /**
     * Accepts only the two tip values listed; each needs nonzero start and send times, a
     * non-negative peer duration and an exact parameter count, two for the first tip and one for
     * the second, so a map with three entries fails both; any other tip returns false.
     */
    public boolean verifyParams() {
        switch (tip) {
            case "758.11.10.1.23772":
                return otherParameters != null && otherParameters.size() == 2 && startTime != 0 && sendTime != 0 && peerProcessDuration >= 0;
            case "758.12.1.1.23770":
                return otherParameters != null && otherParameters.size() == 1 && startTime != 0 && sendTime != 0 && peerProcessDuration >= 0;
            default:
                return false;
        }
    }

}
