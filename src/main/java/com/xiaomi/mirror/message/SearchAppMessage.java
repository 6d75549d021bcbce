/*
 * Carries a search keyword for a session and converts it to and from the SyncSearch.SearchApp
 * protobuf, using parse to read and fill to write.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.SyncSearch;

import java.nio.ByteBuffer;

public class SearchAppMessage implements Message {
    public long sessionId;
    public String keyword;

    public static SearchAppMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        SyncSearch.SearchApp proto = SyncSearch.SearchApp.parseFrom(data);
        SearchAppMessage msg = new SearchAppMessage();
        msg.sessionId = proto.getSessionId();
        msg.keyword = proto.getKeyword();
        return msg;
    }

    public void fill(SyncSearch.SearchApp.Builder builder) {
        builder.setSessionId(sessionId);
        // A null keyword is skipped, because the protobuf setter rejects null; parse never
        // produces null here.
        if (keyword != null) {
            builder.setKeyword(keyword);
        }
    }

    @Override
    public int getClassType() {
        return 35;
    }

    @Override
    public String toString() {
        return "SearchAppMessage{" +
                "sessionId=" + sessionId +
                ", keyword='" + keyword + '\'' +
                '}';
    }
}
