/*
 * Three int constants set in a static block, so they are not compile-time constants.
 */
package trust;

public abstract class AttrIds {
    public static final int attrFirst;
    public static final int attrSecond;
    public static final int attrThird;

    static {
        attrFirst = 2130772033;
        attrSecond = 2130772073;
        attrThird = 2130772076;
    }
}
