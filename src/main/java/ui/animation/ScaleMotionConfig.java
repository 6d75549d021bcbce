package ui.animation;

import android.content.res.Resources;
import android.view.View;

/**
 * Adds scale and pivot values to the theme-based motion values.
 */
public class ScaleMotionConfig extends MotionConfig {
    public final float startScale;
    public final float endScale;
    public final float pivotOffset;

    public ScaleMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        // All three use getDimension, so each comes back as a density-scaled pixel value.
        startScale = resources.getDimension(theme.Dimens.startScale);
        endScale = resources.getDimension(theme.Dimens.endScale);
        pivotOffset = resources.getDimension(theme.Dimens.pivotOffset);
    }
}
