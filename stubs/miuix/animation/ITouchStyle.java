// Stand-in for the OS vendor UI library's touch feedback (miuix.animation.ITouchStyle).
package miuix.animation;

import android.view.View;

import miuix.animation.base.AnimConfig;

public interface ITouchStyle {
    enum TouchType { UP, DOWN }

    ITouchStyle setScale(float scale, TouchType... types);

    ITouchStyle setAlpha(float alpha, TouchType... types);

    ITouchStyle setTintMode(int mode);

    void touchDown(AnimConfig... configs);

    void touchUp(AnimConfig... configs);

    void handleTouchOf(View view, AnimConfig... configs);
}
