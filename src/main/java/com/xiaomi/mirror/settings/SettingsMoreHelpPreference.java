/*
 * Shows help tips inside a preference row. Each bind clears a container view and starts a query
 * through TipsDataHelper. The query's callback receives a map of title to message and adds one
 * inflated item per entry. When the map is null or empty, the tips come from two bundled string
 * arrays instead. The helper from the last bind is kept in a field so that a query still running
 * can be cancelled before a new one starts.
 */
package com.xiaomi.mirror.settings;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.xiaomi.mirror.R;
import com.xiaomi.mirror.settings.helper.TipsDataHelper;

import java.util.Map;

/**
* Display tips in settings more help page
*/
public class SettingsMoreHelpPreference extends Preference {
    /**
     * Looked up again on every bind. The callback adds into whichever container the field holds
     * when it runs.
     */
    public LinearLayout mContainer;

    /**
     * Helper created by the most recent bind, or null before the first bind.
     */
    private TipsDataHelper mHelper;

    public SettingsMoreHelpPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SettingsMoreHelpPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsMoreHelpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View itemView = holder.itemView;
        itemView.setBackgroundColor(Color.TRANSPARENT);
        itemView.setEnabled(false);
        mContainer = (LinearLayout)itemView.findViewById(R.id.settings_help_container);
        // Only the previous bind's helper is checked here, and it is cancelled before the
        // container is cleared and refilled.
        if (mHelper != null && mHelper.isQuerying()) {
            mHelper.cancelQuery();
        }
        // Removes the items added by an earlier bind; without this, repeated binds would show each
        // tip several times.
        mContainer.removeAllViews();
        // Each map entry becomes one item, with the key as title and the value as message, in the
        // map's iteration order.
        TipsDataHelper helper = new TipsDataHelper(getContext(), map -> {
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> tipItem : map.entrySet()) {
                    mContainer.addView(createTipsItem(tipItem.getKey(), tipItem.getValue()));
                }
            } else {
                // Fall back to the bundled tips
                Context context = getContext();
                String[] titles;
                String[] messages;
                int i;
                if (context != null) {
                    titles = context.getResources().getStringArray(R.array.settings_tips_title);
                    messages = context.getResources().getStringArray(R.array.settings_tips_message);
                    // The loop is bounded by titles, so settings_tips_message needs at least as
                    // many entries as settings_tips_title, or indexing messages throws.
                    for (i = 0;i < titles.length;i++) {
                        mContainer.addView(createTipsItem(titles[i], messages[i]));
                    }
                }
            }
        });
        // The freshly built helper is stopped first if it reports a query in progress, so
        // startQuery begins from an idle helper.
        if (helper.isQuerying()) {
            helper.cancelQuery();
        }
        helper.startQuery();
        mHelper = helper;
    }

    /**
     * Inflates settings_help_text_view with no parent and fills its help_title and help_message
     * text views.
     */
    private View createTipsItem(String title, String message) {
        View tipsItem = View.inflate(getContext(), R.layout.settings_help_text_view, null);
        ((TextView)tipsItem.findViewById(R.id.help_title)).setText(title);
        ((TextView)tipsItem.findViewById(R.id.help_message)).setText(message);
        return tipsItem;
    }
}
