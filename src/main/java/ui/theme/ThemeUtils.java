/*
 * Builds a themed Context for views from XML attributes: a themeOverlay style, resolved with the
 * given default attr and style, picks a ContextThemeWrapper, and a theme attribute from the layout
 * is then applied on top of it.
 */
package ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.xiaomi.mirror.R;

public abstract class ThemeUtils {
    /**
     * Index 0 is the platform theme attribute and index 1 the app's own, and resolveThemeResId
     * reads them by those indexes.
     */
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] styleAttrs = {R.attr.themeOverlay};

    public static int resolveThemeResId(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = ta.getResourceId(0, 0);
        int appThemeResId = ta.getResourceId(1, 0);
        ta.recycle();

        // 0 means unset; the platform theme wins when both are present, otherwise the app
        // attribute, which may itself be 0.
        if (themeResId != 0) {
            return themeResId;
        }
        return appThemeResId;
    }

    public static int resolveStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleResId = ta.getResourceId(0, 0);
        ta.recycle();
        return styleResId;
    }

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = resolveStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context already wraps this exact style, so nested views do not
        // stack identical wrappers.
        boolean wrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        if (styleResId != 0 && !wrapped) {
            Context themedContext = new ContextThemeWrapper(context, styleResId);
            int themeResId = resolveThemeResId(context, attrs);
            if (themeResId != 0) {
                Resources.Theme theme = themedContext.getTheme();
                // Forced on top, so the layout's theme overrides values from the overlay style.
                theme.applyStyle(themeResId, true);
            }
            return themedContext;
        }
        // With no overlay style, or when already wrapped, the context comes back unchanged and the
        // layout's theme attribute is not applied.
        return context;
    }
}
