/*
 * Carries one stylus sample (position, a state flag, pressure, tilt and orientation) and packs it
 * into the stylus branch of a HIDReport in fill. Values arrive only through the setters, and
 * onRecycle resets position and flag before pooled reuse.
 */
package com.xiaomi.mirror.message;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.HidReport.HIDReport;

public class HidStylusMessage extends HidMessage implements Recyclable {
    /**
     * Position is stored in whatever units the caller supplies; no scaling happens in this class.
     */
    private float x;
    private float y;
    private int flag;
    private float tilt;
    private float orientation;
    private float pressure;

    /**
     * One bit per state for flag, so fill sends whatever combination the caller set. NONE (0) is
     * also the value after recycling.
     */
    public final static int NONE = 0x0;
    public final static int MOVE = 0x1;
    public final static int DOWN = 0x2;
    public final static int UP = 0x4;
    public final static int HOVER_ENTER = 0x8;
    public final static int HOVER_MOVE = 0x10;
    public final static int HOVER_EXIT = 0x20;

    /**
     * Builds a fresh HIDStylus from the current fields on every call, so two calls with no setter
     * in between yield equal reports.
     */
    @Override
    public HIDReport fill() {
        HIDReport.HIDStylus.Builder stylus = HIDReport.HIDStylus.newBuilder();
        stylus.setFlag(flag);
        stylus.setX(x);
        stylus.setY(y);
        stylus.setPressure(pressure);
        stylus.setOrientation(orientation);
        stylus.setTilt(tilt);
        stylus.build();
        HIDReport.Builder builder = HIDReport.newBuilder();
        builder.setStylus(stylus.build());
        return builder.build();
    }

    public int getFlag() {
        return flag;
    }

    public float getOrientation() {
        return orientation;
    }

    public float getPressure() {
        return pressure;
    }

    public float getTilt() {
        return tilt;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public void onRecycle() {
        x = 0;
        y = 0;
        flag = 0;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setOrientation(float orientation) {
        this.orientation = orientation;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    @NonNull
    @Override
    public String toString() {
        return "HidStylusMessage{" +
                "x=" + x +
                ", y=" + y +
                ", flag=" + flag +
                ", pressure=" + pressure +
                ", tiltX=" + orientation +
                ", tiltY=" + tilt +
                '}';
    }
}
