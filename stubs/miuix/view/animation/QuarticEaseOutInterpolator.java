// Stand-in for the OS vendor UI library's quartic ease-out curve (miuix.view.animation).
package miuix.view.animation;

import android.view.animation.Interpolator;

public class QuarticEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        float u = t - 1f;
        return 1f - u * u * u * u;
    }
}
