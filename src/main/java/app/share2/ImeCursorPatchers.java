/*
 * Keeps at most one cursor-position patcher per mirrored display. apply releases any earlier
 * patcher for that display before choosing a mode: edge clamping for devices that support
 * mirroring, fixed per-activity coordinates for displays with a non-zero state, and otherwise no
 * patcher at all.
 */
package app.share2;

import java.util.HashMap;
import java.util.Map;

import app.mirror.util.FusionUtils;

import mirror.display.MirrorDisplay;

public abstract class ImeCursorPatchers {
    public static final Map<MirrorDisplay, ImeCursorPositionPatcher> patchers = new HashMap<>();

    public static void apply(MirrorDisplay info) {
        ImeCursorPositionPatcher old = patchers.get(info);
        if (old != null) {
            old.release();
        }

        ImeCursorPositionPatcher patcher = new ImeCursorPositionPatcher(info);
        if (FusionUtils.isSupportMirror(info.getDeviceKey())) {
            patcher.interceptBottom();
        } else if (info.getState() != 0) {
            patcher.interceptY();
        } else {
            // In this case nothing is installed or stored for the display.
            return;
        }
        patchers.put(info, patcher);
    }

    public static void remove(MirrorDisplay info) {
        ImeCursorPositionPatcher patcher = patchers.remove(info);
        if (patcher != null) {
            patcher.release();
        }
    }
}
