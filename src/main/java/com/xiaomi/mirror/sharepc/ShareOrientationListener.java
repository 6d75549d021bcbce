package com.xiaomi.mirror.sharepc;

public interface ShareOrientationListener {
    /**
     * Called when the orientation changes.
     */
    void orientationChanged(int orientation);
}
