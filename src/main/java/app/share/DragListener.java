package app.share;

/**
 * onDragStart takes integer coordinates, while onDragMove takes floats after an int.
 */
public interface DragListener {
    void onDragStart(int xf, int yf);
    void onDragMove(int x, float xf, float yf);
    void onDragLeave(int x);
    void onDragData(byte[] data);
    void onDragResult(boolean result);
}
