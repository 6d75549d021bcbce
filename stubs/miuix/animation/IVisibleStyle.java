// Stand-in for the OS vendor UI library's show/hide animation (miuix.animation.IVisibleStyle).
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IVisibleStyle {
    IVisibleStyle setShowDelay(long delay);

    IVisibleStyle setHide();

    void show(AnimConfig... configs);

    void hide(AnimConfig... configs);
}
