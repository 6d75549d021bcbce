// Stand-in for the OS vendor UI library's drop-down preference (miuix.preference.DropDownPreference):
// the androidx one, plus icons per entry.
package miuix.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class DropDownPreference extends androidx.preference.DropDownPreference {
    private Drawable[] entryIcons;

    public DropDownPreference(Context context) {
        super(context);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryIcons(Drawable[] icons) {
        entryIcons = icons;
    }

    public Drawable[] getEntryIcons() {
        return entryIcons;
    }
}
