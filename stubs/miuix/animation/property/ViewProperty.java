// Stand-in for the OS vendor UI library's animatable view properties (miuix.animation.property.ViewProperty).
package miuix.animation.property;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewProperty {
    public static final ViewProperty ALPHA = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setAlpha(value); }
    };
    public static final ViewProperty X = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setX(value); }
    };
    public static final ViewProperty Y = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setY(value); }
    };
    public static final ViewProperty TRANSLATION_Y = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setTranslationY(value); }
    };
    public static final ViewProperty SCALE_X = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setScaleX(value); }
    };
    public static final ViewProperty SCALE_Y = new ViewProperty() {
        @Override public void setValue(View v, float value) { v.setScaleY(value); }
    };
    public static final ViewProperty WIDTH = new ViewProperty() {
        @Override public void setValue(View v, float value) { size(v, (int) value, -1); }
    };
    public static final ViewProperty HEIGHT = new ViewProperty() {
        @Override public void setValue(View v, float value) { size(v, -1, (int) value); }
    };

    public abstract void setValue(View view, float value);

    private static void size(View v, int width, int height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            return;
        }
        if (width >= 0) {
            lp.width = width;
        }
        if (height >= 0) {
            lp.height = height;
        }
        v.setLayoutParams(lp);
    }
}
