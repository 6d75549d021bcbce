// Stand-in for the OS vendor UI library's animation config (miuix.animation.base.AnimConfig):
// keeps ease, delay, minimum duration and the listeners an animation reports to.
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class AnimConfig {
    public final List<TransitionListener> listeners = new ArrayList<>();
    public EaseManager.EaseStyle ease;
    public long delay;
    public long minDuration;

    public AnimConfig setEase(EaseManager.EaseStyle style) {
        ease = style;
        return this;
    }

    public AnimConfig setEase(int style, float... factors) {
        return setEase(EaseManager.getStyle(style, factors));
    }

    public AnimConfig setDelay(long delay) {
        this.delay = delay;
        return this;
    }

    public AnimConfig setMinDuration(long minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    public AnimConfig addListeners(TransitionListener... added) {
        Collections.addAll(listeners, added);
        return this;
    }
}
