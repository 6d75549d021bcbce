package app.cast;

/**
 * The size CastModeUtils.getDisplaySize resolves for a car display: the encoded size, the real
 * display size, its density and the scale applied to the rounded corners.
 */
public class CastConfig {
    public final int width;
    public final int height;
    public final int realWidth;
    public final int realHeight;
    public final int density;
    public final float cornerScale;

    public CastConfig(int width, int height, int realWidth, int realHeight, int density, float cornerScale) {
        this.width = width;
        this.height = height;
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.density = density;
        this.cornerScale = cornerScale;
    }
}
