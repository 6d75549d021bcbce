package app.share;

/**
 * onDragStart takes a device id and a pointer count, while onDragMove takes floats after the device id.
 */
public interface DragListener {
    void onDragStart(int deviceId, int pointerCount);
    void onDragMove(int deviceId, float x, float y);
    void onDragLeave(int x);
    void onDragData(byte[] data);
    void onDragResult(boolean result);
}
