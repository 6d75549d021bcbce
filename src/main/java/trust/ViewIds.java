/*
 * Two int constants, assigned once in a static initializer block.
 */
package trust;

public abstract class ViewIds { public static final int viewSubtitle; public static final int viewTitle; static { viewSubtitle = 2131427360; viewTitle = 2131427361; } }
