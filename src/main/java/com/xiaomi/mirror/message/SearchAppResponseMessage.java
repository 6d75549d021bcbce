/*
 * Converts a search-app response between its protobuf form and a mutable message holding a session
 * id, a keyword and a list of app entries. parse reads a serialized SearchAppResponse into an
 * instance from MessageFactory.obtain and appends one AppData per proto entry. fill writes the
 * instance back into a caller's builder. onRecycle resets all three fields, so a reused instance
 * starts with an empty list before parse appends to it.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.SyncSearch;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SearchAppResponseMessage implements Message, Recyclable {

    public static class AppData {
        public String id;
        public String name;
        public ByteString icon;

        /**
         * Copies only the non-null fields, because protobuf builder setters reject null; an entry
         * with a null name yields a proto entry with no name set.
         */
        public void fill(SyncSearch.SearchAppResponse.AppData.Builder appData) {
            if (id != null) {
                appData.setId(this.id);
            }
            if (name != null) {
                appData.setName(this.name);
            }
            if (icon != null) {
                appData.setIcon(this.icon);
            }
        }

        @Override
        public String toString() {
            return "AppData{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", icon=" + icon +
                    '}';
        }
    }

    public long sessionId;
    public List<AppData> appDataList = new ArrayList<>();
    public String keyword;

    /**
     * Proto getters return empty defaults for absent fields, so parsed entries have empty rather
     * than null id, name and icon.
     */
    public static SearchAppResponseMessage parse(ByteBuffer data) throws InvalidProtocolBufferException {
        SyncSearch.SearchAppResponse proto = SyncSearch.SearchAppResponse.parseFrom(data);
        SearchAppResponseMessage msg = MessageFactory.obtain(SearchAppResponseMessage.class);
        msg.sessionId = proto.getSessionId();
        msg.keyword = proto.getKeyword();
        for (SyncSearch.SearchAppResponse.AppData p : proto.getAppListList()) {
            AppData appData = new AppData();
            appData.id = p.getId();
            appData.name = p.getName();
            appData.icon = p.getIcon();
            msg.appDataList.add(appData);
        }
        return msg;
    }

    public void fill(SyncSearch.SearchAppResponse.Builder searchAppResponse) {
        searchAppResponse.setSessionId(this.sessionId);
        SyncSearch.SearchAppResponse.AppData.Builder builder = SyncSearch.SearchAppResponse.AppData.newBuilder();
        for (AppData appData : this.appDataList) {
            // the builder is reused, so drop the previous entry's fields first
            builder.clear();
            appData.fill(builder);
            searchAppResponse.addAppList(builder.build());
        }
        if (keyword != null) {
            searchAppResponse.setKeyword(keyword);
        }
    }

    @Override
    public int getClassType() {
        return 36;
    }

    @Override
    public void onRecycle() {
        // The list is cleared in place rather than replaced, so the field stays non-null for parse
        // and fill.
        this.sessionId = 0;
        this.keyword = null;
        this.appDataList.clear();
    }

    @Override
    public String toString() {
        return "SearchAppResponseMessage{" +
                "sessionId=" + sessionId +
                ", keyword=" + keyword +
                ", appDataList=" + appDataList +
                '}';
    }
}
