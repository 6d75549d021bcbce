/*
 * A preference row that uses the preference_feature_image_view layout and shows one image chosen
 * by the image attribute in XML, with a transparent background and the row disabled. Every
 * constructor calls init(), which sets the layout and reads that attribute once into mImageRes.
 * onBindViewHolder() then applies it.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

public class SettingsFeatureImagePreference extends Preference {


    /**
     * Fixed after construction. onBindViewHolder() sets it on the ImageView only when it is
     * non-zero.
     */
    public int mImageRes;

    public SettingsFeatureImagePreference(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    public SettingsFeatureImagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public SettingsFeatureImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SettingsFeatureImagePreference(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.preference_feature_image_view);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.SettingsFeatureImagePreference,
            defStyleAttr,
            defStyleRes);

        // The result is 0 when that attribute is
        // unset. The TypedArray is recycled right after reading.
        mImageRes = typedArray.getResourceId(R.styleable.SettingsFeatureImagePreference_image,
            0);
        typedArray.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view = holder.itemView;
        view.setBackgroundColor(Color.TRANSPARENT);
        // When the value is 0, the ImageView is left untouched. When it is non-zero, the layout
        // must contain R.id.preference_image.
        if(mImageRes != 0) {
            ImageView imageView = view.findViewById(R.id.preference_image);
            imageView.setImageResource(mImageRes);
        }
        // This comes after super.onBindViewHolder(), which sets the row's enabled state from the
        // preference, so the row ends up disabled either way.
        view.setEnabled(false);
    }
}
