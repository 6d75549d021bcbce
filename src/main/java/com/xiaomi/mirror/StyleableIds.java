package com.xiaomi.mirror;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public final class StyleableIds {

    /** ShadowView: 0 shadowColor, 1 shadowRadius, 2 shadowWidth. */
    public static final int[] attrIdsLoD3 = R.styleable.ShadowView;
}
