/*
 * Holds mutable display settings for the screen cast (offset, aspect ratio, mode, display id and
 * an enabled flag), with plain getters and setters.
 */
package app.ui;

import com.xiaomi.mirror.Mirror;

import app.mirror.util.DeviceUtils2;

/**
 * Configs for the screen cast display.
 */
public class ScreenConfig {
    public int displayOffset = 0;
    public float aspectRatio = 16f / 9f;
    public int displayMode = 1;
    public int displayId = -1;
    public boolean enabled = true;

    public int getDisplayOffset() {
        return displayOffset;
    }

    public int getDisplayId() {
        return displayId;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * A positive stored ratio wins. Zero or a negative ratio falls back to the app's real screen
     * width over height; for example, setAspectRatio(0) on a 2400 by 1080 screen gives about 2.22.
     * Multiplying by 1.0f forces float rather than integer division.
     */
    public float getEffectiveAspectRatio() {
        if (aspectRatio > 0) {
            return aspectRatio;
        } else {
            return (DeviceUtils2.getScreenWidthReal(Mirror.getApp()) * 1.0f) / DeviceUtils2.getScreenHeightReal(Mirror.getApp());
        }
    }

    public void setDisplayOffset(int displayOffset) {
        this.displayOffset = displayOffset;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
