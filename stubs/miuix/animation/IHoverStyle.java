// Stand-in for the OS vendor UI library's pointer hover effect (miuix.animation.IHoverStyle).
package miuix.animation;

import android.graphics.Point;
import android.view.View;

import miuix.animation.base.AnimConfig;

public interface IHoverStyle {
    enum HoverEffect { NORMAL, FLOATED, FLOATED_WRAPPED }

    IHoverStyle setMagicView(boolean magic);

    IHoverStyle setPointerShapeType(int type);

    IHoverStyle setEffect(HoverEffect effect);

    IHoverStyle setTint(int color);

    IHoverStyle addMagicPoint(Point point);

    void handleHoverOf(View view, AnimConfig... configs);
}
