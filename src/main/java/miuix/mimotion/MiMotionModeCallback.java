/*
 * A mode callback whose onUpdateMimotionMode ignores every MiMotion mode update.
 */
package miuix.mimotion;

import com.xiaomi.mimotion.MiMotion;

public class MiMotionModeCallback extends MiMotion.ModeCallback {
    @Override
    public void onUpdateMimotionMode(boolean enabled) {
    }
}
