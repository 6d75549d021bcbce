/*
 * Holds one int constant, set in a static initializer.
 */
package trust;

public abstract class LayoutIds { public static final int layoutMain; static { layoutMain = 2130969721; } }
