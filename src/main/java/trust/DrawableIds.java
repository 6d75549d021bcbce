/*
 * Four int constants named for icons, fixed once in a static initializer when the class first
 * loads.
 */
package trust;

public abstract class DrawableIds {
    public static final int iconAlert;
    public static final int iconCheck;
    public static final int iconLock;
    public static final int iconShield;

    static {
        iconAlert = 2131231164;
        iconCheck = 2131231166;
        iconLock = 2131231181;
        iconShield = 2131231183;
    }
}
