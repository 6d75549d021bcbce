/*
 * A text view that limits how far the system font scale can enlarge its text. The constructor
 * reads maxFontScale and maxTextSize from XML attributes. They default to the current system scale
 * and the view's initial pixel size. clampTextSize then works out the unscaled size, applies both
 * caps and stores the scale it actually used in usedFontScale, which later clamps start from.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.xiaomi.mirror.R;


/**
 * The maximum {@code fontScale} = {@code maxFontScale}
 * The maximum {@code textSize} = {@code maxTextSize}
 */
public class ScaledTextView extends AppCompatTextView {

    public float maxFontScale;
    public int maxTextSize;
    public float usedFontScale;

    public ScaledTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScaledTextView, 0, 0);

        float systemFontScale = getResources().getConfiguration().fontScale;
        maxFontScale = typedArray.getFloat(R.styleable.ScaledTextView_maxFontScale, systemFontScale);
        // Read as a plain int and compared against the pixel text size in clampTextSize.
        maxTextSize = typedArray.getInt(R.styleable.ScaledTextView_maxTextSize, (int) getTextSize());
        typedArray.recycle();

        this.usedFontScale = systemFontScale;
        clampTextSize();
    }

    /**
     * Example: 42px text at usedFontScale 1.4 gives 30px unscaled. With maxFontScale 1.2 the
     * target becomes 36px, which stays under a maxTextSize of 40, so usedFontScale becomes 1.2.
     * Each call divides by usedFontScale, so that value must match the current text size.
     */
    public void clampTextSize() {
        float viewInitialTextSize = getTextSize();
        float viewInitialFontScale = viewInitialTextSize / usedFontScale;
        float targetTextSize = viewInitialTextSize;
        if (usedFontScale > maxFontScale) {
            targetTextSize = viewInitialFontScale * maxFontScale;
        }
        if (targetTextSize > maxTextSize) {
            targetTextSize = maxTextSize;
        }
        usedFontScale = targetTextSize / viewInitialFontScale;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
    }

    public float getMaxFontScale() {
        return maxFontScale;
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    public float getUsedFontScale() {
        return usedFontScale;
    }

    /**
     * Re-clamps from the current size, so raising the cap above usedFontScale does not enlarge
     * text that was already reduced.
     */
    public void setMaxFontScale(float scale) {
        maxFontScale = scale;
        clampTextSize();
    }
}
