/*
 * Adds slide distance and offset, read as pixel values scaled by the display metrics, to the
 * shared motion timing.
 */
package ui.animation;

import android.content.res.Resources;
import android.view.View;

public class SlideMotionConfig extends MotionConfig {
    public final float slideDistance;
    public final float slideOffset;

    public SlideMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        slideDistance = resources.getDimension(theme.Dimens.slideDistance);
        slideOffset = resources.getDimension(theme.Dimens.slideOffset);
    }
}
