/*
 * Keeps a view visually still while the soft keyboard animates, then slides it to its new layout
 * position. onPrepare records the view's screen top before the layout changes. onStart measures
 * the top after the new layout and offsets the view back by the difference. onProgress eases that
 * offset to zero with the IME animation's interpolated fraction, and onEnd clears any remaining
 * translation. The callbacks share initialTop and translationOffset, so they rely on being called
 * in that order.
 */
package ime;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

import android.util.MathUtils;

public class ImeTranslationCallback extends WindowInsetsAnimationCompat.Callback {

    public final View view;
    public int translationOffset;
    public int initialTop;

    public final int[] screenLocation = new int[2];

    public ImeTranslationCallback(View v) {
        // DISPATCH_MODE_STOP stops the animation from being dispatched further to child views.
        super(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP);
        view = v;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        view.getLocationOnScreen(screenLocation);
        initialTop = screenLocation[1];
    }

    @NonNull
    @Override
    public WindowInsetsAnimationCompat.BoundsCompat onStart(@NonNull WindowInsetsAnimationCompat animation, @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds) {
        view.getLocationOnScreen(screenLocation);
        int currentTop = screenLocation[1];
        // For example, a top of 1800 before and 1200 after the keyboard shows gives an offset of
        // 600, which draws the view at its old spot.
        translationOffset = initialTop - currentTop;
        view.setTranslationY(translationOffset);
        return bounds;
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
        for (WindowInsetsAnimationCompat animation : runningAnimations) {
            if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
                // A fraction of 0 gives the full offset and 1 gives 0, so halfway with offset 600
                // gives 300. Only the first IME animation in the list drives the view.
                float interpolatedValue = MathUtils.lerp(translationOffset, 0, animation.getInterpolatedFraction());
                view.setTranslationY(interpolatedValue);
                break;
            }
        }
        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        // Clears any translation left if the last progress frame did not reach fraction 1.
        view.setTranslationY(0);
    }
}
