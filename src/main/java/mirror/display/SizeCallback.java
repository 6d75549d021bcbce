/*
 * Single-method callback receiving a new width and height, in that order.
 */
package mirror.display;

@FunctionalInterface
public interface SizeCallback {
    void onSizeChanged(int w, int h);
}
