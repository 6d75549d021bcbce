/*
 * A non-clickable preference row with an image, built like ImagePreference but with the
 * preference_left_image_view layout. It reads the ImagePreference styleable, so the same image
 * attribute sets both. Every constructor passes through init, and binding sets the drawable on
 * preference_image, makes the background transparent and disables the row's view.
 */
package com.xiaomi.mirror.settings.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

public class LeftImagePreference extends Preference {
    /**
     * Resource id from the shared image attribute, or 0 when it is absent.
     */
    public int mImageRes;
    public LeftImagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public LeftImagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public LeftImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public LeftImagePreference(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_left_image_view);
        // Reuses ImagePreference's attribute set, so no separate styleable is needed for this
        // class.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImagePreference, defStyleAttr, defStyleRes);
        mImageRes = a.getResourceId(R.styleable.ImagePreference_image, 0);
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        itemView.setBackgroundColor(Color.TRANSPARENT);
        // With no image given, the layout's own image view content stays as it is.
        if (mImageRes != 0) {
            ((ImageView) itemView.findViewById(R.id.preference_image)).setImageResource(mImageRes);
        }
        // Disables the view, so the image row cannot be clicked.
        itemView.setEnabled(false);
    }
}
