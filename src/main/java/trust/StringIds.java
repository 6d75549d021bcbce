/*
 * One int constant, assigned once in a static initializer.
 */
package trust;

public abstract class StringIds { public static final int stringTitle; static { stringTitle = 2131887866; } }
