/*
 * Carries one touch event for a screen: an action code, precision values, a pointer count and
 * per-pointer coordinates, mapped to and from ProtoFinger. parse fills an instance taken from
 * MessageFactory.obtain, and fill writes it out, building each Coord from the nested type.
 * onRecycle resets the fields so the instance can be used again.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.Finger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FingerMessage implements SessionMessage, Recyclable {

    long sessionId;
    public int screenId;
    public int action;
    public float xPrecision;
    public float yPrecision;
    /**
     * Kept exactly as received, so it can differ from coords.size().
     */
    public int pointerCount;

    public List<Coord> coords;

    public static class Coord {
        public int pointerId;
        public int x;
        public int y;

        /**
         * Copies the pointer id and position from one wire entry into a new object.
         */
        public static Coord parse(Finger.ProtoFinger.Coord pbCoord) {
            Coord coord = new Coord();
            coord.x = pbCoord.getX();
            coord.y = pbCoord.getY();
            coord.pointerId = pbCoord.getPointerId();
            return coord;
        }

        public void fill(Finger.ProtoFinger.Coord.Builder builder) {
            builder.setX(x).setY(y).setPointerId(pointerId);
        }
    }

    @Override
    public int getClassType() {
        // Fixed type tag for this class.
        return 50;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    public static FingerMessage parse(ByteBuffer buffer) throws IOException {
        Finger.ProtoFinger finger = Finger.ProtoFinger.parseFrom(buffer);
        FingerMessage msg = MessageFactory.obtain(FingerMessage.class);
        msg.action = finger.getAction();
        msg.sessionId = finger.getSessionId();
        msg.screenId = finger.getScreenId();
        msg.xPrecision = finger.getXPrecision();
        msg.yPrecision = finger.getYPrecision();
        msg.pointerCount = finger.getPointerCount();
        // Reads no more entries than both the declared count and the actual list allow, and never
        // a negative number. For example, pointerCount 3 with 2 entries reads 2, and pointerCount
        // -1 reads none.
        int count = Math.max(0, Math.min(finger.getPointerCount(), finger.getCoordsCount()));
        msg.coords = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            msg.coords.add(Coord.parse(finger.getCoords(i)));
        }
        return msg;
    }

    public void fill(Finger.ProtoFinger.Builder builder) {
        builder.setSessionId(sessionId).setScreenId(screenId).setAction(action)
                .setXPrecision(xPrecision).setYPrecision(yPrecision).setPointerCount(pointerCount);
        if (coords != null) {
            // One builder is reused for every entry. coord.fill overwrites all three fields before
            // each build, so no values carry over between pointers.
            Finger.ProtoFinger.Coord.Builder coordBuilder
                    = Finger.ProtoFinger.Coord.newBuilder();
            for (Coord coord : coords) {
                coord.fill(coordBuilder);
                builder.addCoords(coordBuilder.build());
            }
        }
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onRecycle() {
        setSessionId(0);
        screenId = 0;
        action = 0;
        coords = null;
        xPrecision = 0f;
        yPrecision = 0f;
        // Resets to 1, not 0, as the count of a single-pointer event.
        pointerCount = 1;
    }

    @NonNull
    @Override
    public String toString() {
        // Coordinates are left out; only the counts and precisions are printed.
        return "finger{" +
                "sessionId=" + sessionId +
                ", screenId=" + screenId +
                ", action=" + action +
                ", xPrecision=" + xPrecision +
                ", yPrecision=" + yPrecision +
                ", pointerCount=" + pointerCount +
                '}';
    }
}
