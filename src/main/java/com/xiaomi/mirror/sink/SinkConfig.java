/*
 * Mutable description of one mirrored screen: its id, size, aspect ratio, navigation bar, secure
 * and landscape flags. The copy constructor and setTo copy all seven fields one by one, so a copy
 * shares no state with its source.
 */
package com.xiaomi.mirror.sink;

public class SinkConfig {
    public static final int DEFAULT_WIDTH = 1080;
    public static final int DEFAULT_HEIGHT = 2340;
    /**
     * Equals DEFAULT_HEIGHT divided by DEFAULT_WIDTH, 2340 / 1080 ≈ 2.1666667, a height-over-width
     * ratio.
     */
    public static final float DEFAULT_ASPECT_RATIO = 2.1666667F;

    public int screenId = 0;
    public int width = 0;
    public int height = 0;
    public float aspectRatio = DEFAULT_ASPECT_RATIO;
    public boolean hasNavBar = true;
    public boolean secure = false;

    public boolean isLandscape = false;

    public SinkConfig() {
    }

    public SinkConfig(SinkConfig other) {
        setTo(other);
    }

    public boolean isMainScreen() {
        // Screen id 0 is treated as the main screen.
        return screenId == 0;
    }

    public boolean isPortrait() {
        // Derived from aspectRatio alone, independently of the isLandscape flag.
        return aspectRatio > 1.0f;
    }

    public void setTo(SinkConfig other) {
        // Every field must be listed here, or copies will silently keep stale values.
        screenId = other.screenId;
        width = other.width;
        height = other.height;
        aspectRatio = other.aspectRatio;
        hasNavBar = other.hasNavBar;
        secure = other.secure;
        isLandscape = other.isLandscape;
    }

    @Override
    public String toString() {
        return "SinkConfig{" +
                "screenId=" + screenId +
                ", width=" + width +
                ", height=" + height +
                ", aspectRatio=" + aspectRatio +
                ", hasNavBar=" + hasNavBar +
                ", secure=" + secure +
                ", isLandscape=" + isLandscape +
                '}';
    }

}
