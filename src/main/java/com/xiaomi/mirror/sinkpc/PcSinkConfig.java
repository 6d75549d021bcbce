/*
 * Holds mutable settings for a PC connection: duplicate or extend mode, port, aspect ratio, audio
 * source and side position. It has plain getters and setters and does no validation.
 */
package com.xiaomi.mirror.sinkpc;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.DeviceUtils;

/**
 * 连接pc配置信息
 */
public class PcSinkConfig {

    public static final int MODE_DUPLICATE = 0;

    public static final int MODE_EXTEND = 1;

    public static final int POSITION_NONE = 0;

    public static final int POSITION_LEFT = 1;

    public static final int POSITION_RIGHT = 2;

    public static PcSinkConfig mInstance;


    public int mode = MODE_DUPLICATE;

    /**
     * Stays -1 until setPort is called.
     */
    public int port = -1;

    /**
     * Starts at 16:9, about 1.78.
     */
    public float pcRatio = 16f / 9;

    public boolean usePCAudio = true;

    public int position = POSITION_LEFT;

    public int getMode() {
        return mode;
    }

    public int getPort() {
        return port;
    }

    public int getPosition() {
        return position;
    }

    public float getRatio() {
        // A ratio of zero or below, or NaN, falls back to the device's current real screen width
        // over height; the 1f factor forces float division, e.g. 1080 / 2400 gives 0.45 instead of
        // 0.
        if (pcRatio > 0) {
            return pcRatio;
        }
        return 1f * DeviceUtils.getNowRealScreenWidth(Mirror.getInstance()) / DeviceUtils.getNowRealScreenHeight(Mirror.getInstance());
    }

    public boolean isUsePCAudio() {
        return usePCAudio;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPcRatio(float pcRatio) {
        this.pcRatio = pcRatio;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUsePCAudio(boolean usePCAudio) {
        this.usePCAudio = usePCAudio;
    }
}
