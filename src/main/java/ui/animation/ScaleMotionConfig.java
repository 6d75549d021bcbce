/*
 * Reads scale-motion values on top of the shared timing: start and end scales as plain numbers,
 * and a pivot offset in pixels. The helper below lets a scale be declared either as a float or as
 * a dimension without density scaling.
 */
package ui.animation;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class ScaleMotionConfig extends MotionConfig {
    public final float startScale;
    public final float endScale;
    public final float pivotOffset;

    public ScaleMotionConfig(View view) {
        super(view);
        Resources resources = view.getResources();
        // The scales are read as unitless values; the pivot offset comes back as a density-scaled pixel value.
        startScale = getUnitlessFloat(resources, theme.Dimens.startScale);
        endScale = getUnitlessFloat(resources, theme.Dimens.endScale);
        pivotOffset = resources.getDimension(theme.Dimens.pivotOffset);
    }

    private static float getUnitlessFloat(Resources resources, int id) {
        TypedValue value = new TypedValue();
        // Passing true resolves resource references, so an alias points to the final value.
        resources.getValue(id, value, true);
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // A dimension is unpacked without unit conversion: a scale declared as 1.2dp yields
            // 1.2, not 1.2 multiplied by density.
            return TypedValue.complexToFloat(value.data);
        }
        return value.getFloat();
    }
}
