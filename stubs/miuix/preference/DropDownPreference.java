// Stand-in for the OS vendor UI library's drop-down preference (miuix.preference.DropDownPreference):
// the androidx one; its list shows no icons, so the icons per entry are taken and not kept.
package miuix.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class DropDownPreference extends androidx.preference.DropDownPreference {
    public DropDownPreference(Context context) {
        super(context);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntryIcons(Drawable[] icons) {
    }
}
