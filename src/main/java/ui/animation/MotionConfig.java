/*
 * Collects an interpolator and three durations from the view's theme for motion effects, with a
 * fallback passed for each. Subclasses add their own dimension values after calling this
 * constructor, so the view must already have a context.
 */
package ui.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

abstract
public class MotionConfig {
    public final View view;
    public final TimeInterpolator interpolator;
    public final int longDuration;
    public final int mediumDuration;
    public final int shortDuration;

    public MotionConfig(View view) {
        this.view = view;
        Context context = view.getContext();
        // Each lookup is given the context, a theme attribute id and a fallback; the fallback
        // curve is a cubic path with control points (0, 0) and (0, 1).
        interpolator = BitmapBlurUtils.resolveInterpolator(context, theme.Attrs.interpolator, PathInterpolatorCompat.create(0.0f, 0.0f, 0.0f, 1.0f));
        // Fallback durations step down from 300 to 150 to 100 for long, medium and short.
        longDuration = BitmapBlurUtils.resolveDuration(context, theme.Attrs.longDuration, 300);
        mediumDuration = BitmapBlurUtils.resolveDuration(context, theme.Attrs.mediumDuration, 150);
        shortDuration = BitmapBlurUtils.resolveDuration(context, theme.Attrs.shortDuration, 100);
    }
}
