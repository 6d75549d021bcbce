package mirror.display;

/**
 * A preset screen size that RequestAppScreenHelper matches an app screen against: width, height,
 * density and the width-to-height ratio it compares.
 */
public class MiuiVersion {
    public final float width;
    public final float height;
    public final int density;
    public final float aspectRatio;

    public MiuiVersion(float width, float height, int density) {
        this.width = width;
        this.height = height;
        this.density = density;
        this.aspectRatio = width / height;
    }
}
