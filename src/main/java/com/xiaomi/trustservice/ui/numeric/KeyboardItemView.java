/*
 * A single key of the numeric keypad: it inflates a layout with a digit label, a letters label and
 * a CircleView. A tap on the circle hands the KeyItem bound through setNumKeyItem to the item
 * listener. applyLayoutSize switches the size of the key and its text between normal and large
 * dimension resources.
 */
package com.xiaomi.trustservice.ui.numeric;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mirror.R;

import keypad.KeyItem;

public class KeyboardItemView extends LinearLayout {

    /**
     * Null until setNumKeyItem is called, so a tap before binding reports null.
     */
    private KeyItem numKey;
    private TextView primaryText;
    private TextView secondaryText;
    private CircleView circle;
    private View itemRoot;

    private OnItemClickListener itemClickListener;


    public interface OnItemClickListener {
        void onItemClick(KeyItem keyItem);
    }


    public KeyboardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.keyboard_item_view, this, true);
        itemRoot = findViewById(R.id.keyItemRoot);
        primaryText = findViewById(R.id.keyDigit);
        secondaryText = findViewById(R.id.keyLetters);
        circle = findViewById(R.id.keyCircle);

        // Only the circle takes taps, so the touch feedback and the click come from the same view.
        circle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(numKey);
                }
            }
        });
    }

    /**
     * keyItem must not be null, since its label is read at once.
     */
    public void setNumKeyItem(KeyItem keyItem) {
        this.numKey = keyItem;
        primaryText.setText(keyItem.label);
        secondaryText.setText(keyItem.letters);
        // Gives the circle the digit as its accessibility label, because the circle carries no
        // text of its own.
        circle.setContentDescription(keyItem.label);
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    public void applyLayoutSize(boolean isLarge) {

        // Edits the existing params and sets them back so that the new size takes effect on the
        // next layout.
        ViewGroup.LayoutParams itemRootLp = itemRoot.getLayoutParams();
        itemRootLp.height = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyItemHeightLarge : R.dimen.keyItemHeight);
        itemRootLp.width = getResources().getDimensionPixelSize(isLarge ? R.dimen.keyItemWidthLarge : R.dimen.keyItemWidth);
        itemRoot.setLayoutParams(itemRootLp);

        // A pixel-to-pixel applyDimension returns the value unchanged, so the resource's pixel
        // size is set directly and is not scaled again as sp.
        primaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(isLarge ? R.dimen.keyDigitTextSizeLarge : R.dimen.keyDigitTextSize), getResources().getDisplayMetrics()));
        secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(isLarge ? R.dimen.keyLettersTextSizeLarge : R.dimen.keyLettersTextSize), getResources().getDisplayMetrics()));
    }
}
