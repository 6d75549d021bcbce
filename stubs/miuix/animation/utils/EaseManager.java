// Stand-in for the OS vendor UI library's ease curves (miuix.animation.utils.EaseManager): keeps the
// style number and its factors.
package miuix.animation.utils;

public class EaseManager {
    public static class EaseStyle {
        public final int style;
        public final float[] factors;

        public EaseStyle(int style, float... factors) {
            this.style = style;
            this.factors = factors;
        }
    }

    public static EaseStyle getStyle(int style, float... factors) {
        return new EaseStyle(style, factors);
    }
}
