/*
 * Callback for cursor moves, given a direction value and x and y coordinates.
 */
package com.xiaomi.mirror.sharepc;

public interface CursorListener {
    void onCursorPositionChanged(int direction, float x, float y);
}
