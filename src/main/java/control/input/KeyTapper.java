package control.input;

import com.xiaomi.mirror.Mirror;

/**
 * A key tap on one display: a down and an up key injected through InputController.
 */
public final class KeyTapper {

    private KeyTapper() {
    }

    public static void sendKeyTap(int keyCode, int displayId) {
        InputController.getInstance().injectKey(true, keyCode, 0, displayId);
        InputController.getInstance().injectKey(false, keyCode, 0, displayId);
    }

    public static void sendKeyTapWithDelay(int keyCode, int displayId, long delayMs) {
        Mirror.getApp().getMainHandler().postDelayed(() -> sendKeyTap(keyCode, displayId), delayMs);
    }
}
