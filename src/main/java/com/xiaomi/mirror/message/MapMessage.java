/*
 * Carries a map event (type, a data key, a POI string, a message and a sticky flag). parse
 * converts it from a MapEvent protobuf, and fill writes it to a caller's builder.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.xiaomi.mirror.message.proto.Map.MapEvent;

import java.nio.ByteBuffer;

public class MapMessage implements Message {
    /**
     * Values for eventType. parse takes the raw enum number through getEventTypeValue, so numbers
     * outside these three pass through unchanged.
     */
    public static final int MAP_EVENT_POI = 1;
    public static final int MAP_EVENT_ROUTE = 2;
    public static final int MAP_EVENT_NAV = 3;

    public int eventType;
    public String dataUkey;
    public String poi;
    public String msg;
    public boolean sticky;

    public MapMessage() {
    }

    public static MapMessage parse(ByteBuffer oData) throws InvalidProtocolBufferException {
        MapEvent proto = MapEvent.parseFrom(oData);
        MapMessage message = new MapMessage();
        message.eventType = proto.getEventTypeValue();
        message.dataUkey = proto.getDataUkey();
        message.poi = proto.getPoi();
        message.msg = proto.getMsg();
        message.sticky = proto.getSticky();
        return message;
    }

    /**
     * Null strings are skipped because protobuf string setters reject null. Parsed messages never
     * hold null here, since proto getters return an empty string for unset fields.
     */
    public void fill(MapEvent.Builder protoBuilder) {
        protoBuilder.setEventTypeValue(eventType);
        if (dataUkey != null) {
            protoBuilder.setDataUkey(dataUkey);
        }
        if (poi != null) {
            protoBuilder.setPoi(poi);
        }
        if (msg != null) {
            protoBuilder.setMsg(msg);
        }
        protoBuilder.setSticky(sticky);
    }


    @Override
    public String toString() {
        return "MapMessage{" +
                "eventType=" + eventType +
                ", dataUkey='" + dataUkey + '\'' +
                ", poi='" + poi + '\'' +
                ", msg='" + msg + '\'' +
                ", sticky='" + sticky + '\'' +
                '}';
    }
}
