/*
 * A preference that ties a SeekBar to an integer clamped to [min, max], persists the value and can
 * draw a text label on the thumb. onBindViewHolder wires the bar, the key listener and a
 * LabelThumbDrawable. User changes go through seekBarListener to syncValueInternal, which asks the
 * change listeners before committing through setValueInternal; setValue commits and notifies. When
 * liveUpdate is false, a drag only updates the label and the value is committed when touch stops.
 * Non-persistent instances save value, min and max in SavedState across state restore.
 */
package com.xiaomi.mirror.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;

public class BufferSizeSeekBarPreference extends Preference {
    public TextView valueLabel;
    public int min;
    public int max;
    public int increment;
    /**
     * True between the start and stop of a touch drag. While true and liveUpdate is off, progress
     * changes only update the label.
     */
    public boolean tracking;
    public boolean showLabel;
    public boolean liveUpdate;
    public boolean arrowKeysEnabled;
    public SeekBar seekBar;
    public LabelThumbDrawable thumb;
    public int value;

    /**
     * Indexed directly by progress, so the entries must cover every value from 0 to max.
     */
    public String[] valueLabels;

    public SeekBar.OnSeekBarChangeListener
            seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user changes are handled, so programmatic setProgress calls do not loop back
            // into a sync. The bar's range starts at 0 and only max is set on it, so progress
            // below min is snapped back. For example, with min 2, dragging to 0 moves the bar to
            // 2.
            if (fromUser) {
                if (progress < min) {
                    seekBar.setProgress(min);
                    progress = min;
                }
                // Skips the commit during a drag. onStopTrackingTouch commits the final position.
                if (!liveUpdate && tracking) {
                    // If not updating on the fly, show the new progress in the label.
                    updateLabelValue(progress);
                    return;
                }
                syncValueInternal(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            // When live updates already committed the value, the stop event does nothing.
            if (seekBar.getProgress() != value) {
                syncValueInternal(seekBar);
            }
        }
    };

    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key-up and repeat actions are left to other handlers. Only ACTION_DOWN is processed.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (!arrowKeysEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return false;
            }
            // Center and Enter are not consumed. Any other key, including arrows when enabled,
            // goes to the SeekBar's own key handling.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                if (seekBar == null) {
                    Log.e("SeekBarPreference", "SeekBar view is null and hence cannot be adjusted.");
                    return false;
                }
                return seekBar.onKeyDown(keyCode, event);
            }

            return false;
        }
    };

    public BufferSizeSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, miuix.preference.R.styleable.SeekBarPreference,
                defStyleAttr, defStyleRes);
        // min is read before setMax because setMax clamps against min. The increment is set after
        // max because setSeekBarIncrement limits it to max - min.
        min = a.getInt(3, 0);
        setMax(a.getInt(1, 100));
        setSeekBarIncrement(a.getInt(4, 0));
        arrowKeysEnabled =
                a.getBoolean(2, true);
        showLabel = a.getBoolean(5, false);
        liveUpdate = a.getBoolean(6, false);
        a.recycle();
    }

    public BufferSizeSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BufferSizeSeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130970214);
    }

    public BufferSizeSeekBarPreference(Context context) {
        this(context, null);
    }

    public void setValueLabels(String[] labels) {
        valueLabels = labels;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setTextAppearance(R.style.buffer_size_seek_bar_preference_text_appearance);
        holder.itemView.setOnKeyListener(keyListener);
        boolean isRtl = getContext().getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        // A new thumb is built on each bind, and the label side follows the current layout
        // direction. thumb stays null until the first bind, so updateLabelValue skips thumb labels
        // before then.
        thumb = new LabelThumbDrawable(isRtl);
        thumb.setTextColor(0xFFFFFFFF);
        thumb.setTextSize(holder.itemView.getResources().getDimensionPixelSize(
                R.dimen.buffer_size_seek_bar_preference_size));
        seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        seekBar.setThumb(thumb);
        valueLabel = (TextView) holder.findViewById(R.id.seekbar_value);

        // When labels are hidden the field is nulled, so updateLabelValue skips the numeric text.
        if (showLabel) {
            valueLabel.setVisibility(View.VISIBLE);
        } else {
            valueLabel.setVisibility(View.GONE);
            valueLabel = null;
        }

        if (seekBar == null) {
            Log.e("SeekBarPreference", "SeekBar view is null in onBindViewHolder.");
            return;
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        seekBar.setMax(max);
        // An increment of 0 means the bar's own default key step is adopted and remembered.
        if (increment != 0) {
            seekBar.setKeyProgressIncrement(increment);
        } else {
            increment = seekBar.getKeyProgressIncrement();
        }

        seekBar.setProgress(value);
        updateLabelValue(value);
        seekBar.setEnabled(isEnabled());
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState restores the fields. Any other state, such as the plain super
        // state saved when persistent, goes straight to super.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            value = myState.value;
            min = myState.min;
            max = myState.max;
            notifyChanged();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences restore their value from storage, so only the super state is
        // saved.
        if (isPersistent()) {
            return superState;
        } else {
            SavedState myState = new SavedState(superState);
            myState.value = value;
            myState.min = min;
            myState.max = max;
            return myState;
        }
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A missing default becomes 0. getPersistedInt returns the stored value when one exists,
        // otherwise this default.
        if (defaultValue == null) {
            defaultValue = 0;
        }

        setValue(getPersistedInt((Integer) defaultValue));
    }

    /**
     * A max below min is raised to min. notifyChanged runs only on a real change and leads to a
     * rebind, which pushes the new max to the bar.
     */
    public final void setMax(int max) {
        if (max < min) {
            max = min;
        }

        if (max != this.max) {
            this.max = max;
            notifyChanged();
        }
    }

    public void setMin(int min) {
        if (min > max) {
            min = max;
        }

        if (min != this.min) {
            this.min = min;
            notifyChanged();
        }
    }

    public final void setSeekBarIncrement(int seekBarIncrement) {
        if (seekBarIncrement != increment) {
            // Stores the absolute value, capped at the range. With min 0 and max 100, -5 becomes 5
            // and 500 becomes 100.
            increment = Math.min(max - min, Math.abs(seekBarIncrement));
            notifyChanged();
        }
    }

    public void setValue(int seekBarValue) {
        setValueInternal(seekBarValue, true);
    }

    /**
     * Clamps before comparing. With range 0 to 10, 15 is stored as 10. Label, storage and
     * notification change only when the clamped value differs. The drag path passes false because
     * the bar already shows the new position.
     */
    public final void setValueInternal(int seekBarValue, boolean notifyChanged) {
        if (seekBarValue < min) {
            seekBarValue = min;
        }

        if (seekBarValue > max) {
            seekBarValue = max;
        }

        if (seekBarValue != value) {
            value = seekBarValue;
            updateLabelValue(value);
            persistInt(seekBarValue);
            if (notifyChanged) {
                notifyChanged();
            }
        }
    }

    /**
     * If a change listener vetoes the new progress, the bar and label are reset to the committed
     * value.
     */
    public void syncValueInternal(SeekBar seekBar) {
        int seekBarValue = seekBar.getProgress();
        if (seekBarValue != value) {
            if (callChangeListener(seekBarValue)) {
                setValueInternal(seekBarValue, false);
            } else {
                seekBar.setProgress(value);
                updateLabelValue(value);
            }
        }
    }

    /**
     * The thumb text sits half a text size to the side, except at max, where the offset is 0. For
     * example, at text size 24 a value below max gets an offset of 12.
     */
    public void updateLabelValue(int progress) {
        if (valueLabel != null) {
            valueLabel.setText(String.valueOf(progress));
        }

        if (thumb != null && valueLabels != null) {
            thumb.setLabel(valueLabels[progress]);
            thumb.setTextOffset(progress == max ? 0 :
                    (int) (LabelThumbDrawable.getTextPaint(thumb).getTextSize() / 2.0f));
        }
    }

    /**
     * Fields are written and read in the same order (value, min, max). Both sides must change
     * together.
     */
    public static class SavedState extends Preference.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public int value;
        public int min;
        public int max;

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
            min = source.readInt();
            max = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
            dest.writeInt(min);
            dest.writeInt(max);
        }
    }

    public static class LabelThumbDrawable extends LayerDrawable {
        public Paint textPaint;
        public String label;
        public Rect textBounds;
        public int textOffset;
        public boolean isRtl;

        /**
         * Wraps a transparent ColorDrawable so the thumb itself draws nothing but the label text.
         * Flag 1 is Paint.ANTI_ALIAS_FLAG.
         */
        public LabelThumbDrawable(boolean isRtl) {
            super(new Drawable[]{new ColorDrawable(0)});
            textPaint = new Paint(1);
            label = "";
            textBounds = new Rect();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(false);
            this.isRtl = isRtl;
        }

        public static Paint getTextPaint(LabelThumbDrawable drawable) {
            return drawable.textPaint;
        }

        public void setTextOffset(int textOffset) {
            this.textOffset = textOffset;
        }

        /**
         * Text bounds are measured when the label is set, so draw can use its width without
         * measuring again.
         */
        public void setLabel(String label) {
            this.label = label;
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            invalidateSelf();
        }

        public void setTextColor(int color) {
            textPaint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!TextUtils.isEmpty(label)) {
                int saveCount = canvas.save();
                // The text is center-aligned. In LTR its x is left - (width - offset), and in RTL
                // it is right + (width - offset). For example, width 40 and offset 12 put it 28 px
                // left of the thumb. The y value centers the glyphs on the top edge.
                canvas.drawText(label, isRtl ?
                                getBounds().right + (textBounds.width() - textOffset) :
                                getBounds().left - (textBounds.width() - textOffset),
                        getBounds().top - (this.textPaint.descent() + this.textPaint.ascent()) /
                                2.0F, this.textPaint);
                canvas.restoreToCount(saveCount);
            }
        }

        @Override
        public int getAlpha() {
            return textPaint.getAlpha();
        }

        @Override
        public int getIntrinsicHeight() {
            // Returns no intrinsic size, since only the label text is drawn.
            return 0;
        }

        @Override
        public int getIntrinsicWidth() {
            return 0;
        }

        /**
         * Only the text pixels are painted, so the rest of the drawable is transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            textPaint.setColorFilter(colorFilter);
        }

        /**
         * Bounds are measured again after a size change, so draw positions the label from its
         * current width.
         */
        public void setTextSize(float textSize) {
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
        }
    }
}
