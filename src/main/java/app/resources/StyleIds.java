/*
 * Holds one integer style resource identifier, assigned once in a static initializer and exposed
 * as a public constant.
 */
package app.resources;

public abstract class StyleIds {
    public static final int defaultStyle;

    static {
        defaultStyle = 2131886600;
    }
}
