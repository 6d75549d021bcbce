// Stand-in for the OS vendor UI library's animation entry point (miuix.animation.Folme): no physics
// engine, each animation sets the end state it is given on the main looper and calls its listeners.
package miuix.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.WeakHashMap;

public class Folme {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final WeakHashMap<View, FolmeImpl> TARGETS = new WeakHashMap<>();

    public static synchronized IFolme useAt(View... views) {
        View view = views[0];
        FolmeImpl folme = TARGETS.get(view);
        if (folme == null) {
            folme = new FolmeImpl(view);
            TARGETS.put(view, folme);
        }
        return folme;
    }

    public static IFolme use(View view) {
        return useAt(view);
    }

    /** Stops what is pending on the targets; their listeners get onCancel. */
    public static synchronized void clean(Object... targets) {
        for (Object target : targets) {
            FolmeImpl folme = TARGETS.get(target);
            if (folme != null) {
                folme.cancelPending();
            }
        }
    }

    /** Damped follow of a drag past its bound: grows ever slower, never past a third of range. */
    public static float afterFrictionValue(float value, float range) {
        if (range == 0) {
            return 0;
        }
        float t = Math.min(Math.abs(value) / range, 1f);
        float damped = (t * t * t / 3f - t * t + t) * range;
        return value < 0 ? -damped : damped;
    }
}
