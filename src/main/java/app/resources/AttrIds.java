/*
 * Holds two integer attribute resource identifiers, assigned once in the static initializer and
 * read as public constants.
 */
package app.resources;

public abstract class AttrIds {
    public static final int primaryAttr;
    public static final int secondaryAttr;

    static {
        primaryAttr = 2130903065;
        secondaryAttr = 2130903066;
    }
}
