package com.xiaomi.mirrorcontrol.utils;

/**
 * One limit the native mirror engine asks for: the screen at mIndex is held to mFpsLimit frames
 * per second and mBpsLimit bits per second.
 */
public class MirrorControlLimits {
    public int mIndex;
    public int mFpsLimit;
    public int mBpsLimit;

    @Override
    public String toString() {
        return "MirrorControlLimits{index=" + mIndex + ", fps=" + mFpsLimit + ", bps=" + mBpsLimit + "}";
    }
}
