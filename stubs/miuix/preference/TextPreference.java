// Stand-in for the OS vendor UI library's text preference (miuix.preference.TextPreference): a
// preference that shows a value text at its end (in the widget frame).
package miuix.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TextPreference extends Preference {
    private CharSequence text;

    public TextPreference(Context context) {
        super(context);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(int resId) {
        setText(getContext().getText(resId));
    }

    public void setText(CharSequence text) {
        this.text = text;
        notifyChanged();
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup frame = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        frame.removeAllViews();
        if (text != null) {
            TextView view = new TextView(getContext());
            view.setText(text);
            frame.addView(view);
            frame.setVisibility(android.view.View.VISIBLE);
        }
    }
}
