/*
 * Holds two integer sink info codes as interface constants.
 */
package com.xiaomi.mirror.sink;

public interface ISink {
    int SINk_INFO_FIRST_PICDISPLAY = 100002;
    int SINK_INFO_VIDEO_GAMUT_TYPE = 100010;
}
