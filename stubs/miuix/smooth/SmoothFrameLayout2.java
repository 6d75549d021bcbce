// Stand-in for the OS vendor UI library's rounded frame (miuix.smooth.SmoothFrameLayout2): a
// FrameLayout that clips its children to rounded corners.
package miuix.smooth;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class SmoothFrameLayout2 extends FrameLayout {
    private float cornerRadius;

    public SmoothFrameLayout2(Context context) {
        super(context);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateOutline();
    }

    public float getCornerRadius() {
        return cornerRadius;
    }
}
