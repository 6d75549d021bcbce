/*
 * Callback for per-device input: key codes, and x/y motion.
 */
package app.share;

public interface InputEventCallback {
    void onDeviceAction(int deviceId, int key);

    void onDeviceMotion(int deviceId, float x, float y);
}
