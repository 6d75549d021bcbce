/*
 * Three int constants named for colors, assigned in a static initializer instead of at
 * declaration.
 */
package trust;

public abstract class ColorIds {
    public static final int colorAccent;
    public static final int colorPrimary;
    public static final int colorSurface;

    static {
        colorAccent = 2131100419;
        colorPrimary = 2131100420;
        colorSurface = 2131101896;
    }
}
