/*
 * Holds a window's width, height and density, with the aspect ratio computed once at construction.
 */
package mirror.display;

public class WindowSize {
    public float height;

    public float width;

    public int density;

    public float aspectRatio;

    public WindowSize(float width, float height, int density) {
        this.height = height;
        this.width = width;
        this.density = density;
        // Width over height, so 1080 by 2400 gives 0.45. It is not recomputed when the public
        // fields change, and a zero height gives infinity or NaN.
        this.aspectRatio = width / height;
    }

    @Override
    public String toString() {
        return "WindowSize{" +
                "height=" + this.height +
                ", width=" + this.width +
                ", density=" + this.density +
                ", aspectRatio=" + this.aspectRatio +
                '}';
    }
}
