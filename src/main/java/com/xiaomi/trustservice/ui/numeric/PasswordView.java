package com.xiaomi.trustservice.ui.numeric;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import keypad.DotView;

/**
 * Lightweight password display component.
 * Properties:
 * 1. Displays one dot per PIN digit, vertically centered
 * 2. Horizontal LinearLayout
 * 3. Spacing between dots adjusts to the available width
 */
public class PasswordView extends LinearLayout {
    /**
     * Set in onMeasure, then read in onLayout.
     */
    private int itemSpacing = 0; // Dynamic spacing between items

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setOrientation(HORIZONTAL);
    }

    public void clearDots() {
        removeAllViews();
    }

    /**
     * Fills the first password.length() dots. Characters beyond the dot count from setPinLength
     * have no dot.
     */
    public void setPassword(String password) {

        int passwordLength = password.length();
        int childCount = getChildCount();

        // Update existing dots
        for (int i = 0; i < childCount; i++) {
            // Every child is a DotView, since only setPinLength adds children.
            DotView dotView = (DotView) getChildAt(i);
            dotView.setFilled(i < passwordLength);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed height: 30dp
        int heightSpec = MeasureSpec.makeMeasureSpec(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height is always the fixed 30dp, whatever the parent offered.
        int heightSize = MeasureSpec.getSize(heightSpec);

        // Calculate total width of all child views
        int totalChildWidth = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            totalChildWidth += child.getMeasuredWidth();
        }

        // Calculate available spacing space
        int totalSpacing = widthSize - totalChildWidth;
        int spacingCount = childCount - 1;

        // Default spacing is 20dp, if space is reduced, adjust spacing dynamically
        int defaultSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        // Example with 40 px default spacing: a width of 300 and six 20 px dots give 120 px of
        // dots and 180 px left. Since 180 is not above 5*40, the spacing becomes 180/5 = 36.
        if (totalSpacing > spacingCount * defaultSpacing) {
            // Plenty of space, use default spacing
            itemSpacing = defaultSpacing;
        } else {
            // Insufficient space, dynamically adjust spacing to fill space
            itemSpacing = totalSpacing / spacingCount;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int width = r - l;
        int height = b - t;
        int childCount = getChildCount();

        // Calculate total width of all child views (including spacing)
        int totalWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            totalWidth += child.getMeasuredWidth();
        }
        // Spacing is counted only between dots, not at the ends.
        totalWidth += (childCount - 1) * itemSpacing;

        // Start layout
        int currentLeft = 0;

        // If total width is less than available width, center
        if (totalWidth < width) {
            currentLeft = (width - totalWidth) / 2;
        }

        // Layout each child view
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();

            // Calculate child view position
            int childLeft = currentLeft + i * childWidth + i * itemSpacing;
            int childRight = childLeft + childWidth;

            // Vertical position: centered
            int childTop = (height - child.getMeasuredHeight()) / 2;
            int childBottom = childTop + child.getMeasuredHeight();

            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    public void setPinLength(int length) {
        removeAllViews(); // Clear existing dots
        for (int i = 0; i < length; i++) {
            DotView dot = new DotView(getContext());
            addView(dot);
        }
        // Invalidate layout so we can recalculate it in onMeasure
        requestLayout();
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Starts the dots from last to first with delay index 0 to count-1. The listener runs after
     * count*100 ms, for example 600 ms for six dots.
     */
    public void animateDots(OnAnimationEndListener listener) {
        int count = getChildCount();
        long totalDelay = 0;
        long staggerDelay = 100;
        // Iterate from last to first
        for (int i = 0; i < count; i++) {
            DotView dotView = (DotView) getChildAt(count - 1 - i);
            int delayIndex = i; // i goes from 0 to count-1
            dotView.playAnimation(delayIndex);
            totalDelay += staggerDelay;
        }


        if (listener == null) {
            return;
        }
        // Delay listener
        postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd();
            }
        }, totalDelay);
    }

}
