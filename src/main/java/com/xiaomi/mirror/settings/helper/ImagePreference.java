/*
 * A non-clickable preference row that shows one image. Every constructor calls init, which sets
 * the preference_image_view layout and reads the image attribute into mImageRes, whichever
 * constructor the inflater uses. Binding puts that drawable on preference_image, makes the
 * background transparent and disables the row's view.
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

/**
 * {@link Preference} class that displays an image view.
 */
public class ImagePreference extends Preference {
    /**
     * Drawable resource id from the image attribute. When it is 0, binding leaves the layout's
     * image view as it is.
     */
    public int mImageRes;

    public ImagePreference(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ImagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public ImagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_image_view);
        // attrs is null for the one-argument constructor, so values can then come only from the
        // default style arguments.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImagePreference, defStyleAttr, defStyleRes);
        // 0 means none was given.
        mImageRes = a.getResourceId(R.styleable.ImagePreference_image, 0);
        // Recycled right after reading; the TypedArray must not be used after this.
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        itemView.setBackgroundColor(Color.TRANSPARENT);
        // Skips the call when no image was given, instead of setting resource 0.
        if (mImageRes != 0) {
            ((ImageView) itemView.findViewById(R.id.preference_image)).setImageResource(mImageRes);
        }
        // Disables the row's view, so the row does not react to clicks.
        itemView.setEnabled(false);
    }
}
